/*
 * Reports a logout result as a flag plus a session string, and getSession turns a missing session
 * into "".
 */
package my.altetia.roomietools.model;

public class LogoutModel {

    private boolean flag;

    private String session;


    public boolean isFlag() {
        return flag;
    }

    public String getSession() {
        if (session == null) {
            return "";
        }
        return session;
    }
}
