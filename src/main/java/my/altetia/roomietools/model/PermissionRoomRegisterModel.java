/*
 * Holds a flag, a RedirectModel and a session with plain accessors; getRedirect and getSession
 * pass null through when unset, with no default put in its place.
 */
package my.altetia.roomietools.model;

public class PermissionRoomRegisterModel {
    private boolean flag;
    private RedirectModel redirect;
    private String session;

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public RedirectModel getRedirect() {
        return redirect;
    }

    public void setRedirect(RedirectModel redirect) {
        this.redirect = redirect;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }


}
