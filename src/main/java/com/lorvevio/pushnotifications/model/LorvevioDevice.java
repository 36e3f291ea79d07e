/*
 * Holds a device identifier and platform for Gson, serialized as "udid" and "platform", and is
 * marked deprecated. It can be built empty for Gson, from an Android Context, or from explicit
 * values.
 */
package com.lorvevio.pushnotifications.model;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.annotations.SerializedName;

@Deprecated
public class LorvevioDevice {

    @SerializedName("udid")
    String id;
    @SerializedName("platform")
    LorvevioPlatform platform;

    public LorvevioDevice() {
    }

    /**
     * Reads the ANDROID_ID settings value through the context's content resolver, and always sets
     * the platform to ANDROID.
     */
    public LorvevioDevice(Context context) {
        this.id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.platform = LorvevioPlatform.ANDROID;
    }

    public LorvevioDevice(LorvevioPlatform platform, String id) {
        this.id = id;
        this.platform = platform;
    }

    public String getId() {
        return id;
    }

    public LorvevioPlatform getPlatform() {
        return platform;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPlatform(LorvevioPlatform platform) {
        this.platform = platform;
    }

    /**
     * Prints the platform before the id, the reverse of field order.
     */
    @Override
    public String toString() {
        return "LorvevioDevice{" +
                "platform=" + platform +
                ", id='" + id + '\'' +
                '}';
    }
}
