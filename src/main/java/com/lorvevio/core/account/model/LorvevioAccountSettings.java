package com.lorvevio.core.account.model;

import com.google.gson.annotations.SerializedName;

/**
 * The endpoints an account is served from, as a LorvevioSettingsSaver keeps them.
 */
public class LorvevioAccountSettings {

    @SerializedName("api_endpoint")
    private String apiEndpoint;

    @SerializedName("chat_endpoint")
    private String chatEndpoint;

    public String getApiEndpoint() {
        return apiEndpoint;
    }

    public String getChatEndpoint() {
        return chatEndpoint;
    }

    public void setApiEndpoint(String apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
    }

    public void setChatEndpoint(String chatEndpoint) {
        this.chatEndpoint = chatEndpoint;
    }
}
