/*
 * Holds a light response made of a flag, home slide images, a live-chat switch, a session, labels,
 * a redirect and a user id, and lets callers read it without null checks. Getters fill gaps in
 * different ways: getRedirect creates a RedirectModel and keeps it, while getHomeImages and
 * getLabels return a new empty wrapper on each call and do not store it.
 */
package my.altetia.roomietools.model;

import java.util.ArrayList;
import java.util.List;

public class LiteModel {

    private boolean flag;
    private SlideImgModelWrapper homeImages;
    private boolean enable_live_chat;
    private String session;
    private LabelsList labels;
    private RedirectModel redirect;
    private int user_id;

    public boolean isFlag() {
        return flag;
    }

    public SlideImgModelWrapper getHomeImages() {
        // When no images are set, each call builds a new wrapper, so lists added to it are not
        // kept on this model.
        if (homeImages == null) {
            return new SlideImgModelWrapper();
        }
        return homeImages;
    }

    public boolean isEnable_live_chat() {
        return enable_live_chat;
    }

    public void setEnable_live_chat(boolean enable_live_chat) {
        this.enable_live_chat = enable_live_chat;
    }

    /**
     * Non-static inner class, so each wrapper belongs to an enclosing LiteModel; getList creates
     * an empty list on first use and keeps it.
     */
    public class SlideImgModelWrapper {

        private List<SlideImgModel> list;

        public List<SlideImgModel> getList() {
            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        }
    }

    public String getSession() {
        if (session == null) {
            return "";
        }
        return session;
    }

    public RedirectModel getRedirect() {
        if (redirect == null) {
            // The new instance is stored here, so later calls return the same RedirectModel.
            redirect = new RedirectModel();
        }
        return redirect;
    }

    public LabelsList getLabels() {
        if (labels == null) {
            return new LabelsList();
        }
        return labels;
    }

    public class LabelsList {
        private Labels list;

        public Labels getList() {
            if (list == null) {
                return new Labels();
            }
            return list;
        }
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

}
