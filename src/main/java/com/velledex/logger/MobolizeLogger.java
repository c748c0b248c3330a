package com.velledex.logger;

import org.slf4j.Logger;

/**
 * Mobolize logger, based on the SLF4J Logger interface.
 *
 */
public interface MobolizeLogger extends Logger {
}
