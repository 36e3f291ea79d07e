/*
 * Carries a login result: uuid, success flag, session and message, with each string starting as
 * "". getSession and getMessage still map a null field to "", while getUuid returns whatever
 * setUuid last stored, including null.
 */
package my.altetia.roomietools.model;

public class LoginDataModel {
    private String uuid = "";
    private boolean flag;
    private String session = "";
    private String message = "";

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isFlag() {
        return flag;
    }

    public String getSession() {
        if (session == null) {
            return "";
        }
        return session;
    }

    public String getMessage() {
        if (message == null) {
            return "";
        }
        return message;
    }

}
