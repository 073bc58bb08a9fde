/*
 * Logs the outcome of sending the high-risk-apps event for the user held by the owning
 * RegisterUserLicenseCallback. Both methods only write to the log and report to no one else.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class HighRiskAppsEventCallback implements PCGeneralCallback {

    final RegisterUserLicenseCallback outer;

    HighRiskAppsEventCallback(RegisterUserLicenseCallback outer) {
        this.outer = outer;
    }

    @Override
    public void success() {
        Logger.logInfo("PCInteractionManager", "Event about high risk apps for user " + outer.request.user.userId + " was registered");
    }

    @Override
    public void error(PCError error, PCNetError netError) {
        // The logged reason is the PCError message if present, otherwise the PCNetError message,
        // otherwise "unknown reason". For example, a null error with a non-null netError logs
        // netError.getMessage().
        Logger.logWarning("PCInteractionManager", "Could not send event about high risk apps for user " + outer.request.user.userId + ": " + (error == null && netError == null ? "unknown reason" : (error != null ? error.getMessage() : netError.getMessage())));
    }
}
