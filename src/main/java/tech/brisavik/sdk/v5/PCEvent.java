/*
 * Package-private event that pairs a Type with an optional map of high-risk apps; the one-argument
 * constructor leaves the map null. Each Type keeps a snake_case string that getEventType returns.
 */
package tech.brisavik.sdk.v5;

import java.util.HashMap;

class PCEvent {
    protected PCEvent.Type type;
    protected HashMap<String, String> highRiskApps;

    PCEvent(PCEvent.Type type) {
        this.type = type;
    }

    /**
     * The raw HashMap parameter means its keys and values are not checked to be strings when
     * stored in the typed field.
     */
    PCEvent(PCEvent.Type type, HashMap highRiskApps) {
        this.highRiskApps = highRiskApps;
        this.type = type;
    }

    protected enum Type {
        KeyDeleted("key_deleted"),
        RootDetected("root_detected"),
        HighRiskAppsDetected("high_risk_apps_detected"),
        PasswordCorrect("password_correct"),
        PasswordChanged("password_changed"),
        PasswordIncorrect("password_incorrect");

        private final String eventType;

        Type(final String eventType) {
            this.eventType = eventType;
        }

        protected String getEventType() {
            return this.eventType;
        }
    }
}
