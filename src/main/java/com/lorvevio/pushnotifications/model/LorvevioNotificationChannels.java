/*
 * Deprecated list of notification channels that can be built from one or many channels and turned
 * into a list of their string forms.
 */
package com.lorvevio.pushnotifications.model;

import java.util.ArrayList;
import java.util.Arrays;

@Deprecated
public class LorvevioNotificationChannels extends ArrayList<LorvevioNotificationChannel> {

    public LorvevioNotificationChannels(LorvevioNotificationChannel channel) {
        super();
        this.add(channel);
    }

    /**
     * A call with exactly one channel resolves to the single-channel constructor, because Java
     * tries non-varargs overloads first.
     */
    public LorvevioNotificationChannels(LorvevioNotificationChannel... channel) {
        super();
        this.addAll(Arrays.asList(channel));
    }

    /**
     * Captions come from each channel's toString, in list order.
     */
    public ArrayList<String> getCaptions() {
        ArrayList<String> list = new ArrayList<String>();
        for (LorvevioNotificationChannel o : this) {
            list.add(o.toString());
        }
        return list;
    }

}
