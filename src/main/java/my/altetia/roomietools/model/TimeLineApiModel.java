/*
 * Gathers one response's menus, chat filters, voice-call settings, contacts, incoming requests,
 * hotel details, labels, redirect, session and translation result into one object with many nested
 * types. Most object getters create a default on first use and keep it, so later calls, and any
 * changes made through them, reach the same instance. getHotel and getLiveChatMenu instead return
 * a new default on each call and do not store it. Missing message labels fall back to app string
 * resources looked up through AltetiaApplication. Most nested types are inner classes tied to an
 * enclosing instance; ChatFilter is static and can be built on its own.
 */
package my.altetia.roomietools.model;

import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.core.AltetiaApplication;

public class TimeLineApiModel {
    private boolean flag;
    private List<Menus> menus;
    private List<ChatFilter> chatFilters;
    private ChatHistoryApiModel.VoiceCall voicecall;
    private Internalchat internalchat;
    private Hotel hotel;

    private LiveChatMenu liveChatMenu;

    private RedirectModel redirect;
    private LangModel labels;
    private String session;

    /**
     * volatile makes an IncomingRequest reference written by one thread visible to other threads
     * that read this model.
     */
    private volatile IncomingRequest incomingRequest;
    private OnlineContact onlineContact;
    private SearchContact searchContact;

    /**
     * translated_text and same_language are returned as stored, so the text may be null and the
     * flag false when absent.
     */
    private String translated_text;
    private boolean same_language;

    private int answerTimeInterval;
    private String nickname;
    private LorveVioData lorveVioData;

    public IncomingRequest getIncomingRequest() {
        if (incomingRequest == null) {
            incomingRequest = new IncomingRequest();
        }
        return incomingRequest;
    }

    public SearchContact getSearchContact() {
        if (searchContact == null) {
            searchContact = new SearchContact();
        }
        return searchContact;
    }

    public OnlineContact getOnlineContact() {
        if (onlineContact == null) {
            onlineContact = new OnlineContact();
        }
        return onlineContact;
    }

    public List<ChatFilter> getChatFilters() {
        if (chatFilters == null) {
            chatFilters = new ArrayList<>();
        }
        return chatFilters;
    }

    /**
     * ChatHistoryApiModel.VoiceCall is created here without an outer instance, so it is a static
     * nested type; the default is kept on this model.
     */
    public ChatHistoryApiModel.VoiceCall getVoicecall() {
        if (voicecall == null) {
            voicecall = new ChatHistoryApiModel.VoiceCall();
        }
        return voicecall;
    }

    public Internalchat getInternalchat() {
        if (internalchat == null) {
            internalchat = new Internalchat();
        }
        return internalchat;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public RedirectModel getRedirect() {
        if (redirect == null){
            redirect = new RedirectModel();
        }
        return this.redirect;
    }

    public LangModel getLabels() {
        if (labels == null) {
            labels = new LangModel();
        }
        return labels;
    }

    /**
     * Unlike getRedirect, this returns null when no session was set.
     */
    public String getSession() {
        return session;
    }

    public List<Menus> getMenus() {
        if (menus == null) {
            menus = new ArrayList<>();
        }
        return menus;
    }

    /**
     * When absent, each call returns a new Hotel, so its getId gives "0" and its getName gives "";
     * nothing is stored.
     */
    public Hotel getHotel() {
        if (hotel == null) {
            return new Hotel();
        }
        return hotel;
    }

    /**
     * When none is set, a new LiveChatMenu is returned, so a setter called on it, such as
     * setEnable_live_chat(true), changes a discarded object and not this model.
     */
    public LiveChatMenu getLiveChatMenu() {
        if (liveChatMenu == null) {
            return new LiveChatMenu();
        }
        return liveChatMenu;
    }

    public String getTranslated_text() {
        return translated_text;
    }

    public boolean isSame_language() {
        return same_language;
    }

    public LorveVioData getLorveVioData() {
        if (lorveVioData == null) {
            lorveVioData = new LorveVioData();
        }
        return lorveVioData;
    }

    /**
     * An int, so an absent value reads as 0.
     */
    public int getAnswerTimeInterval() {
        return answerTimeInterval;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Online contacts as a visibility flag, a url and a contact list; setList replaces the whole
     * list, and the volatile field lets other threads see the new reference.
     */
    public class OnlineContact {
        private boolean show;
        private String url;
        private volatile List<SearchContactListModel> list;

        public boolean isShow() {
            return show;
        }

        public String getUrl() {
            return url;
        }

        public List<SearchContactListModel> getList() {
            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        }

        public void setList(List<SearchContactListModel> list) {
            this.list = list;
        }
    }

    public class SearchContact {
        private boolean show;
        private String url;

        public boolean isShow() {
            return show;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Keeps the incoming request list, which getList creates empty on first use and holds in a
     * volatile field, like OnlineContact's list.
     */
    public class IncomingRequest {
        private volatile List<IncomingRequestModel> list;
        private boolean flag;

        public List<IncomingRequestModel> getList() {
            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        }
    }

    public class LiveChatMenu {
        private boolean enable_live_chat;
        private boolean enable_staff_chat;
        private boolean show;

        public boolean isEnable_live_chat() {
            return enable_live_chat;
        }

        public void setEnable_live_chat(boolean enable_live_chat) {
            this.enable_live_chat = enable_live_chat;
        }

        public boolean isEnable_staff_chat() {
            return enable_staff_chat;
        }

        public void setEnable_staff_chat(boolean enable_staff_chat) {
            this.enable_staff_chat = enable_staff_chat;
        }

        public boolean isShow() {
            return show;
        }
    }

    /**
     * Message texts whose defaults come from string resources rather than from stored data.
     */
    public class MsgLangModel {
        private String error;
        private String no_internet_found;

        public String getNo_internet_found() {
            if (no_internet_found == null) {
                // Resolves R.string.err_no_conn through the application's getCurrActResource and
                // caches the result, so the lookup runs only while the field is still null.
                no_internet_found = AltetiaApplication.getInstance().getCurrActResource(R.string.err_no_conn);
            }
            return no_internet_found;
        }

        public String getError() {
            if (error == null) {
                // Same fallback for error, using R.string.err_other; a value that is already set
                // is returned untouched.
                error = AltetiaApplication.getInstance().getCurrActResource(R.string.err_other);
            }
            return error;
        }
    }

    /**
     * Holds an id, a token and a name; getName stores "" for a null name, getToken can return
     * null, and setId replaces the id.
     */
    public class LorveVioData {
        private int id;
        private String token;
        private String name;

        public String getToken() {
            return token;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            if (name == null) {
                name = "";
            }
            return name;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    /**
     * Static nested type, so filters can be built directly with the six-argument constructor
     * without a TimeLineApiModel instance.
     */
    public static class ChatFilter {
        private int id;
        private String name;
        private String label;
        /**
         * filter and hasChanged are the only mutable flags: setFilter and setHasChanged change
         * them, while id, name, label and subscribe stay as constructed.
         */
        private boolean filter;
        private boolean subscribe;
        private boolean hasChanged;

        public ChatFilter(int id, String name, String label, boolean filter, boolean subscribe, boolean hasChanged) {
            this.id = id;
            this.name = name;
            this.label = label;
            this.filter = filter;
            this.subscribe = subscribe;
            this.hasChanged = hasChanged;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public boolean isFilter() {
            return filter;
        }

        public void setFilter(boolean filter) {
            this.filter = filter;
        }

        public boolean isSubscribe() {
            return subscribe;
        }

        public boolean isHasChanged() {
            return hasChanged;
        }

        public void setHasChanged(boolean hasChanged) {
            this.hasChanged = hasChanged;
        }
    }

    public class Internalchat {
        private boolean show;

        public boolean isShow() {
            return show;
        }
    }

    /**
     * Hotel details, with an int id exposed as text and a name that never comes back null.
     */
    public class Hotel {
        private volatile String bgcolor;
        private int id;
        private String name;
        private String currency_code;
        private boolean is_host;

        public String getId() {
            // String.valueOf turns id 42 into "42", and an unset id gives "0".
            return String.valueOf(id);
        }

        public String getName() {
            if (name == null) {
                return  "";
            }
            return name;
        }

        public String getCurrency_code() {
            return currency_code;
        }

        public boolean isIs_host() {
            return is_host;
        }
    }

    public class LangModel {
        private MsgLangModel messages;

        /**
         * Creates a MsgLangModel on first use and keeps it, so its resource fallbacks are cached
         * on that same instance.
         */
        public MsgLangModel getMessages() {
            if (messages == null) {
                messages = new MsgLangModel();
            }
            return messages;
        }
    }

    /**
     * One menu entry; getName and getModule map null to "", getIcon and getUrl may return null,
     * and setShow lets a caller change its visibility.
     */
    public class Menus {
        private int id;
        private String name;
        private boolean show;
        private String icon;
        private String url;
        private String module;

        public String getIcon() {
            return icon;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            if (name == null) {
                return "";
            }
            return name;
        }

        public boolean getShow() {
            return show;
        }

        public void setShow(boolean show) {
            this.show = show;
        }

        public String getUrl() {
            return url;
        }

        public String getModule() {
            if (module == null) {
                return "";
            }
            return module;
        }
    }
}
