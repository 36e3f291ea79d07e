package my.altetia.roomietools.model;

/**
 * Answer to a room registration. The session stays null when absent (a null session is not saved);
 * the redirect is never null.
 */
public class RoomRegisterModel {

    private boolean flag;
    private String session;
    private String message;
    private RedirectModel redirect;

    public boolean isFlag() {
        return flag;
    }

    public String getSession() {
        return session;
    }

    public String getMessage() {
        if (message == null) {
            return "";
        }
        return message;
    }

    public RedirectModel getRedirect() {
        // A missing redirect is created once and kept, so later calls return the same object.
        if (redirect == null) {
            redirect = new RedirectModel();
        }
        return redirect;
    }
}
