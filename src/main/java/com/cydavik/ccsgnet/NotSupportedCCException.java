package com.cydavik.ccsgnet;

/**
 * The server version is not supported by this common jar version.
 */
public class NotSupportedCCException extends Exception {

  public NotSupportedCCException(String msg, String commonVersion, String ccsgVersion) {
    super(msg + " (common jar: " + commonVersion + ", server: " + ccsgVersion + ")");
  }

  public NotSupportedCCException(String msg, String commonVersion, String ccsgVersion, Throwable cause) {
    this(msg, commonVersion, ccsgVersion);
    initCause(cause);
  }
}
