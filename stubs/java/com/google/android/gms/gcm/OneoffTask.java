// Stand-in for Google Play services' one-off GCM Network Manager task (play-services-gcm, not served).
package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Every builder setter here drops its argument, unlike the Play services builder, which keeps them
 * on the built task.
 */
public class OneoffTask extends Task {

    public static class Builder {
        public Builder setService(Class<? extends GcmTaskService> service) {
            return this;
        }

        public Builder setTag(String tag) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask();
        }
    }
}
