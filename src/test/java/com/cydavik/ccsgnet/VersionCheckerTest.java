package com.cydavik.ccsgnet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks the second version against the first: the same major with an equal or higher minor
 * passes, while a lower minor, another major or a malformed version throws NotSupportedCCException
 * or its subclass.
 */
public class VersionCheckerTest {

  @Test
  public void acceptsSameOrHigherMinor() throws Exception {
    VersionChecker.checkSupportedCcsgVersion("7.0.1", "7.0.1");
    // 7.2.0 passes against 7.1.5 because its minor 2 exceeds 1.
    VersionChecker.checkSupportedCcsgVersion("7.1.5", "7.2.0");
  }

  @Test
  public void refusesLowerMinorOrOtherMajor() {
    NotSupportedCCException e = assertThrows(NotSupportedCCException.class,
      () -> VersionChecker.checkSupportedCcsgVersion("7.1", "7.0.9"));
    assertTrue(e.getMessage().contains("7.0.9"));
    // A lower minor throws the base NotSupportedCCException, not the major subclass.
    assertFalse(e instanceof MajorNotSupportedCCException);
    assertThrows(MajorNotSupportedCCException.class,
      () -> VersionChecker.checkSupportedCcsgVersion("7.0", "8.0"));
  }

  @Test
  public void refusesMalformedVersions() {
    // A version with no minor part is refused on either side.
    assertThrows(NotSupportedCCException.class, () -> VersionChecker.checkSupportedCcsgVersion("7.0", "7"));
    assertThrows(NotSupportedCCException.class, () -> VersionChecker.checkSupportedCcsgVersion("7", "7.0"));
    NotSupportedCCException e = assertThrows(NotSupportedCCException.class,
      () -> VersionChecker.checkSupportedCcsgVersion("7.0", "7.x"));
    // A non-numeric minor surfaces as the cause, a NumberFormatException.
    assertTrue(e.getCause() instanceof NumberFormatException);
  }
}
