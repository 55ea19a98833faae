/*
 * Compares two dotted version strings and throws NotSupportedCCException, or its major-number
 * subtype, when the CC-SG version does not fit the common jar's version.
 */
package com.cydavik.ccsgnet;

public class VersionChecker {
    
    private VersionChecker() {
    }
    
    /**
     * Both strings need at least two dot-separated parts, and every compared part must parse as an
     * int, otherwise NotSupportedCCException is thrown.
     */
    public static void checkSupportedCcsgVersion(String commonVersion, String ccsgVersion) throws NotSupportedCCException {
        final String sep = "\\.";
        String[] commonVerTokens = commonVersion.split(sep);
        String[] ccsgVerTokens = ccsgVersion.split(sep);
        if (commonVerTokens.length < 2) {
            throw new NotSupportedCCException("Common jar version length is to small", commonVersion, ccsgVersion);
        }
        if (ccsgVerTokens.length < 2) {
            throw new NotSupportedCCException("CC-SG version length is to small", commonVersion, ccsgVersion);
        }
        try {
            int commonJarMajor = Integer.parseInt(commonVerTokens[0]);
            int ccsgMajor = Integer.parseInt(ccsgVerTokens[0]);
            if (commonJarMajor != ccsgMajor) {
                throw new MajorNotSupportedCCException("Common jar and CC-SG have different major numbers", 
                        commonVersion, ccsgVersion);
            }
            // Only the shared prefix is compared. "7.1.5" against "7.1" passes, "7.1.0" against
            // "7.2" passes because 2 > 1 stops the loop, and "7.1.5" against "7.1.3" throws at 3 <
            // 5.
            int size = Math.min(commonVerTokens.length, ccsgVerTokens.length);
            for (int i = 1; i < size; ++i) {
                int jarNum = Integer.parseInt(commonVerTokens[i]);
                int ccsgNum = Integer.parseInt(ccsgVerTokens[i]);
                if (ccsgNum > jarNum) {
                    // Higher minor versions are accepted
                    break;
                } else if (ccsgNum < jarNum) {
                    throw new NotSupportedCCException("CC-SG version is lower then common jar version", commonVersion, ccsgVersion);
                }
            }
        } catch (NumberFormatException e) {
            // The parse failure is kept as the cause.
            throw new NotSupportedCCException("Unable to parse version", commonVersion, ccsgVersion, e);
        }
    }
}
