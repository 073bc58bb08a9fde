/*
 * Describes an event with a Type and, for some events, a map of high-risk apps. Each Type constant
 * carries the snake_case string returned by getEventType.
 */
package tech.brisavik.sdk.v5;

import java.util.HashMap;

class PCEvent {
    protected Type type;
    /**
     * Stays null when the single-argument constructor is used.
     */
    protected HashMap highRiskApps;

    PCEvent(Type type) {
        this.type = type;
    }

    PCEvent(Type type, HashMap highRiskApps) {
        this.highRiskApps = highRiskApps;
        this.type = type;
    }

    /**
     * Each constant is bound to a fixed lowercase string given in its constructor.
     */
    protected enum Type {
        KeyDeleted("key_deleted"),
        RootDetected("root_detected"),
        HighRiskAppsDetected("high_risk_apps_detected"),
        PasswordCorrect("password_correct"),
        PasswordChanged("password_changed"),
        PasswordIncorrect("password_incorrect");

        private final String eventType;

        Type(String eventType) {
            this.eventType = eventType;
        }

        protected String getEventType() {
            return eventType;
        }
    }
}
