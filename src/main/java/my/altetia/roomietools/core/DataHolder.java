/*
 * Keeps one session's shared state: response models, ids and strings, websocket counters and
 * screen flags. Screens read and write it through plain getters and setters, and no call order is
 * required. The one exception is setTimeLineApiModel, which also fills the access token. Each
 * field is volatile, so a write on one thread is seen by a read on another. Reading several fields
 * is not one snapshot, though: another thread may change some of them in between.
 */
package my.altetia.roomietools.core;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.altetia.roomietools.model.ChatHistoryApiModel;
import my.altetia.roomietools.model.GroupStaffModel;
import my.altetia.roomietools.model.LiteModel;
import my.altetia.roomietools.model.LoginDataModel;
import my.altetia.roomietools.model.TimeLineApiModel;

/**
 * Process-wide state shared by the screens, owned by Core. The models that screens and adapters read
 * before any response has set them (lite, login data, timeline, chat history, selected staff) start
 * as empty objects, so their readers never see null; the plain ids and strings start as null.
 */
public class DataHolder {

    /**
     * The vendors' auto-start and battery-manager screens; ShareActivity offers the first one that
     * resolves on the device.
     */
    public static final List<Intent> POWERMANAGER_INTENTS = Arrays.asList(
            component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            component("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            component("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            component("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"),
            component("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"));

    /**
     * Builds an explicit Intent aimed at one package and activity class. Nothing here checks that
     * the target exists on the device, so the list is built the same way on every phone.
     */
    private static Intent component(String pkg, String cls) {
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    /**
     * Setters store whatever they are given. Passing null to setLiteModel, setTimeLineApiModel,
     * setChatHistoryApiModel or setSelectedStaffList ends the never-null start these fields have.
     */
    private volatile LiteModel liteModel = new LiteModel();
    /**
     * No setter exists, so this field keeps the object created here for the holder's whole life;
     * callers change its contents, not the reference.
     */
    private volatile LoginDataModel loginData = new LoginDataModel();
    private volatile TimeLineApiModel timeLineApiModel = new TimeLineApiModel();
    private volatile ChatHistoryApiModel chatHistoryApiModel = new ChatHistoryApiModel();
    /**
     * Volatile covers only which list is stored. Adding to or removing from the ArrayList itself
     * gets no cross-thread guarantee from this field.
     */
    private volatile List<GroupStaffModel.Staffs.StaffModel> selectedStaffList = new ArrayList<>();
    /**
     * Unlike the models above, this one starts null and setGroupChatModel accepts null, so readers
     * must check it.
     */
    private volatile GroupStaffModel groupChatModel;

    /**
     * This field has no setter of its own. Its only source is the token inside the timeline model
     * passed to setTimeLineApiModel, so it stays null until that first call.
     */
    private volatile String accessToken;
    private volatile String session;
    private volatile String userId;
    private volatile String chatId;
    private volatile String groupInfoRoom;
    private volatile String timelineURL;

    /**
     * The number fields start at 0 and the flags at false. A reader cannot tell "never set" from a
     * stored 0 or false.
     */
    private volatile long chatNewNotifTime;
    /**
     * Only written here. This class gives no getter for it.
     */
    private volatile long websocketDisconnectMilliseconds;
    private volatile int chat_staff_id;
    /**
     * Volatile does not make a read-modify-write atomic: getWSChatRetry() + 1 passed to
     * setWSChatRetry from two threads at once can lose one step, for example 2 becoming 3 instead
     * of 4.
     */
    private volatile int wSChatRetry;
    private volatile int websocket_chat_connection_id;

    private volatile boolean chatRunnableDelaying;
    private volatile boolean chatVisible;
    private volatile boolean delayRefreshDialog;
    private volatile boolean groupActOpen;
    private volatile boolean justRelaunch;
    private volatile boolean onlineContactsIsOpen;
    private volatile boolean staffChat;
    private volatile boolean staffListOpen;
    private volatile boolean switchAccount;

    /**
     * Package-private, so only classes in the core package can create the holder; elsewhere it is
     * reached through its owner.
     */
    DataHolder() {
    }

    public LiteModel getLiteModel() {
        return liteModel;
    }

    public void setLiteModel(LiteModel liteModel) {
        this.liteModel = liteModel;
    }

    public LoginDataModel getLoginData() {
        return loginData;
    }

    public TimeLineApiModel getTimeLineApiModel() {
        return timeLineApiModel;
    }

    /** The timeline carries the session's socket access token (lorveVioData.token): kept with it. */
    public void setTimeLineApiModel(TimeLineApiModel timeLineApiModel) {
        // The model is stored before the token is read. If the argument is null or
        // getLorveVioData() returns null, the next line throws, leaving this model stored but the
        // old access token kept. Between the two writes, another thread may also see the new model
        // with the previous token.
        this.timeLineApiModel = timeLineApiModel;
        this.accessToken = timeLineApiModel.getLorveVioData().getToken();
    }

    public ChatHistoryApiModel getChatHistoryApiModel() {
        return chatHistoryApiModel;
    }

    public void setChatHistoryApiModel(ChatHistoryApiModel chatHistoryApiModel) {
        this.chatHistoryApiModel = chatHistoryApiModel;
    }

    /**
     * The stored list itself, not a copy: GroupActivity edits it in place.
     */
    public List<GroupStaffModel.Staffs.StaffModel> getSelectedStaffList() {
        return selectedStaffList;
    }

    public void setSelectedStaffList(List<GroupStaffModel.Staffs.StaffModel> selectedStaffList) {
        // Swaps in the given list by reference. Code still holding the list from an earlier
        // getSelectedStaffList call keeps editing that old list, not this one.
        this.selectedStaffList = selectedStaffList;
    }

    public GroupStaffModel getGroupChatModel() {
        return groupChatModel;
    }

    public void setGroupChatModel(GroupStaffModel groupChatModel) {
        this.groupChatModel = groupChatModel;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getGroupInfoRoom() {
        return groupInfoRoom;
    }

    public void setGroupInfoRoom(String groupInfoRoom) {
        this.groupInfoRoom = groupInfoRoom;
    }

    public String getTimelineURL() {
        return timelineURL;
    }

    public void setTimelineURL(String timelineURL) {
        this.timelineURL = timelineURL;
    }

    public long getChatNewNotifTime() {
        return chatNewNotifTime;
    }

    public void setChatNewNotifTime(long chatNewNotifTime) {
        this.chatNewNotifTime = chatNewNotifTime;
    }

    public void setWebsocketDisconnectMilliseconds(long websocketDisconnectMilliseconds) {
        this.websocketDisconnectMilliseconds = websocketDisconnectMilliseconds;
    }

    public int getChat_staff_id() {
        return chat_staff_id;
    }

    public void setChat_staff_id(int chat_staff_id) {
        this.chat_staff_id = chat_staff_id;
    }

    public int getWSChatRetry() {
        return wSChatRetry;
    }

    /**
     * Set-only: raising the count is up to the caller, who reads it first with getWSChatRetry.
     */
    public void setWSChatRetry(int wSChatRetry) {
        this.wSChatRetry = wSChatRetry;
    }

    public int getWebsocket_chat_connection_id() {
        return websocket_chat_connection_id;
    }

    public void setWebsocket_chat_connection_id(int websocket_chat_connection_id) {
        // Like the retry count, this is a plain store; comparing an old connection id with the
        // current one works only if each new connection is given a distinct value.
        this.websocket_chat_connection_id = websocket_chat_connection_id;
    }

    public boolean isChatRunnableDelaying() {
        return chatRunnableDelaying;
    }

    public void setChatRunnableDelaying(boolean chatRunnableDelaying) {
        this.chatRunnableDelaying = chatRunnableDelaying;
    }

    public boolean isChatVisible() {
        return chatVisible;
    }

    public void setChatVisible(boolean chatVisible) {
        this.chatVisible = chatVisible;
    }

    public boolean isDelayRefreshDialog() {
        return delayRefreshDialog;
    }

    public void setDelayRefreshDialog(boolean delayRefreshDialog) {
        this.delayRefreshDialog = delayRefreshDialog;
    }

    public boolean isGroupActOpen() {
        return groupActOpen;
    }

    public void setGroupActOpen(boolean groupActOpen) {
        this.groupActOpen = groupActOpen;
    }

    public boolean isJustRelaunch() {
        return justRelaunch;
    }

    public void setJustRelaunch(boolean justRelaunch) {
        this.justRelaunch = justRelaunch;
    }

    public boolean isOnlineContactsIsOpen() {
        return onlineContactsIsOpen;
    }

    public void setOnlineContactsIsOpen(boolean onlineContactsIsOpen) {
        this.onlineContactsIsOpen = onlineContactsIsOpen;
    }

    public boolean isStaffChat() {
        return staffChat;
    }

    public void setStaffChat(boolean staffChat) {
        this.staffChat = staffChat;
    }

    public boolean isStaffListOpen() {
        return staffListOpen;
    }

    public void setStaffListOpen(boolean staffListOpen) {
        this.staffListOpen = staffListOpen;
    }

    public boolean isSwitchAccount() {
        return switchAccount;
    }

    public void setSwitchAccount(boolean switchAccount) {
        this.switchAccount = switchAccount;
    }
}
