package com.velledex.web.http;

import java.io.InputStream;

import org.slf4j.Logger;

/**
 * A trivial implementation of the {@link IncrementalBodyHandlerAPI} that
 * simply allows the normal processing to proceed.
 */
public enum DefaultIncrementalBodyHandler implements IncrementalBodyHandlerAPI {
    /**
     * Stateless singleton. Its before-hooks always return true, and readBodyNotChunked never
     * touches the stream.
     */
    INSTANCE;

    @Override
    public HttpRequest getHttpRequest() {
        return null;
    }

    @Override
    public boolean beforeReadBodyNotChunked(IncrementalWorkVars ignore) {
        return true;
    }

    @Override
    public int readBodyNotChunked(InputStream ignore, Logger ignore2) {
        return 0;
    }

    @Override
    public boolean beforeWriteBody(IncrementalWorkVars ignore) {
        return true;
    }
}
