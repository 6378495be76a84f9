/*
 * Holds the outcome of one update check in five final fields that the constructor sets once and
 * the getters only read, so a result cannot change after it is built.
 */
package org.raltaria.modernHDV.Utils.UpdateChecker;

/**
 * Outcome of one update check: whether it succeeded, both versions, and the error when it failed.
 */
public class UpdateCheckResult {

    private final boolean success;
    private final String currentVersion;
    private final String latestVersion;
    /**
     * This flag comes from the caller and is not worked out here: nothing in this class compares
     * currentVersion with latestVersion.
     */
    private final boolean updateAvailable;
    private final String errorMessage;

    public UpdateCheckResult(boolean success, String currentVersion, String latestVersion, boolean updateAvailable, String errorMessage) {
        this.success = success;
        this.currentVersion = currentVersion;
        this.latestVersion = latestVersion;
        this.updateAvailable = updateAvailable;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() { return success; }
    public String getCurrentVersion() { return currentVersion; }
    public String getLatestVersion() { return latestVersion; }
    public boolean isUpdateAvailable() { return updateAvailable; }
    public String getErrorMessage() { return errorMessage; }
}
