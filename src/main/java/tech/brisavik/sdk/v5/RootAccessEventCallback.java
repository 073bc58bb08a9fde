/*
 * Logs the outcome of sending the root-access event for the user held by the owning
 * RegisterUserLicenseCallback. Both methods only write to the log and pass nothing on to other
 * callers.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class RootAccessEventCallback implements PCGeneralCallback {

    final RegisterUserLicenseCallback outer;

    RootAccessEventCallback(RegisterUserLicenseCallback outer) {
        this.outer = outer;
    }

    @Override
    public void success() {
        Logger.logInfo("PCInteractionManager", "Event about the root access for user " + outer.request.user.userId + " was registered");
    }

    @Override
    public void error(PCError error, PCNetError netError) {
        // The reason is the PCError message if present, otherwise the PCNetError message,
        // otherwise "unknown reason". For example, both null logs "unknown reason".
        Logger.logWarning("PCInteractionManager", "Could not send event about the root access for user " + outer.request.user.userId + ": " + (error == null && netError == null ? "unknown reason" : (error != null ? error.getMessage() : netError.getMessage())));
    }
}
