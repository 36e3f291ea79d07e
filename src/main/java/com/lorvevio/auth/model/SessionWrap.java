/*
 * Gson target for JSON with a top-level session object; getEntity and getSession both return that
 * one field, so LorvevioEntityWrap callers get the session.
 */
package com.lorvevio.auth.model;

import com.lorvevio.auth.session.LorvevioSession;
import com.lorvevio.core.model.LorvevioEntityWrap;
import com.google.gson.annotations.SerializedName;

public class SessionWrap implements LorvevioEntityWrap<LorvevioSession> {

    @SerializedName("session")
    LorvevioSession session;

    @Override
    public LorvevioSession getEntity() {
        return session;
    }

    public LorvevioSession getSession() {
        return session;
    }

    public void setSession(LorvevioSession session) {
        this.session = session;
    }
}
