package com.cydavik.ccsgnet;

/**
 * The server major version differs from the common jar major version.
 */
public class MajorNotSupportedCCException extends NotSupportedCCException {

  public MajorNotSupportedCCException(String msg, String commonVersion, String ccsgVersion) {
    super(msg, commonVersion, ccsgVersion);
  }
}
