/**
 * Stand-in for the licensing client, which is outside code and not part of this project.
 * The real client asks the licence server at url whether this copy may run; this stand-in does
 * no network and always refuses, so the licence check in LicenseChecker stays in force (with the
 * demo flag on, the game runs as the demo; otherwise "Access Denied" is shown).
 */
public class LicenseValidator {
    public LicenseValidator(String url, String productId, String version, String vendor,
            String channel, GHERO6 midlet) {
        // nothing to keep: the stand-in never connects
    }

    /** -1: refused (LicenseChecker treats 1 and -1 as a refusal). */
    public int validate() {
        return -1;
    }
}
