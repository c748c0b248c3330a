package com.velledex.utilities;

public interface NamedObject {
  /**
   * Gets object name to identify it in debugging messages.
   */
  String getObjectName();		
}
