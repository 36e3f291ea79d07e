/*
 * Holds one on/off flag for a dialog's notifications; the package-private constructor keeps
 * creation inside this package.
 */
package com.lorvevio.chat.model;

public class DialogNotificationSettings {
    private boolean enabled;

    DialogNotificationSettings() {

    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
