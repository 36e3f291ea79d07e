/*
 * Holds one shared instance: createBaseService builds it once after the settings init check, and
 * getBaseService hands it out, so creation must come first.
 */
package com.lorvevio.auth.session;

import com.lorvevio.core.exception.BaseServiceException;

public class BaseService {
    private static BaseService baseService;

    protected BaseService() {
    }

    protected static synchronized void createBaseService() {
        if (baseService == null) {
            LorvevioSettings.getInstance().checkInit();
            baseService = new BaseService();
        }
    }

    /**
     * Throws instead of creating the instance, so any use before createBaseService fails with a
     * message telling the developer to create a session first.
     */
    public static synchronized BaseService getBaseService() throws BaseServiceException {
        if (baseService == null) {
            throw new BaseServiceException("\n" +
                    "You have missed the authorization call.\n" +
                    "Please insert following code inside your application:\n" +
                    "    LorvevioAuth.createSession(new EntityCallback() { ... });\n" +
                    "before any other code, that uses our service. Thank you.");
        }

        return baseService;
    }
}
