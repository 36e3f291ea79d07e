/*
 * Abstract base activity that adds a toolbar search view, an overflow popup menu, a chat call
 * action and a few background API requests on top of CoreActivity. Menu clicks go through
 * onCustomMenuClicked, which either starts another activity or sends a request through the shared
 * FakeAsyncTask that prepareSearchBarActAsync creates on first use. Each request carries an
 * integer type (1, 4, 5 or 10); APICallback reads that type back from the Quadruple result and
 * apiSearchbarActCallBack uses it to choose how to handle the response. onCreateOptionsMenu fills
 * the lite URL, the staff-list URL and the back label from the timeline menus, so the requests
 * that use them depend on the options menu having been built first. onDestroy shuts the executor
 * down and disconnects the queued search connections.
 */
package my.altetia.roomietools.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.onesignal.OneSignal;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.adapter.CustomMenuDropDownAdapter;
import my.altetia.roomietools.core.CallSetting;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.CoreActivity;
import my.altetia.roomietools.core.FakeAsyncTask;
import my.altetia.roomietools.core.RTCSessionManager;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.impl.SearchBarI;
import my.altetia.roomietools.model.ChatHistoryApiModel;
import my.altetia.roomietools.model.FlagOnlyModel;
import my.altetia.roomietools.model.LiteModel;
import my.altetia.roomietools.model.LogoutModel;
import my.altetia.roomietools.model.PermissionRoomRegisterModel;
import my.altetia.roomietools.model.TimeLineApiModel;
import my.altetia.roomietools.service.ToolsLiteServices;
import my.altetia.roomietools.utils.ChatDBHelper;
import my.altetia.roomietools.utils.PermissionManager;
import my.altetia.roomietools.utils.Quadruple;
import my.altetia.roomietools.utils.TextViewPlus;
import my.altetia.roomietools.utils.ToolsUtils;
import my.altetia.roomietools.utils.cloud.ProgressDialogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SearchBarActivity extends CoreActivity implements SearchBarI {

    /**
     * Does nothing for a null or empty chat id. Otherwise it posts a DB_R_C job to the given
     * handler, so the cursor walk, the notification cancels and the delete run on that handler's
     * thread rather than the caller's.
     */
    public void clearNotif(String from, String chat_id, Handler h_NonUI_DB) {
        if(chat_id != null && !chat_id.isEmpty()) {
            DB_R_C dbClss = new DB_R_C();
            dbClss.setArgs(from, chat_id);
            h_NonUI_DB.post(dbClss);
        }
    }

    /**
     * The body is empty, so calling this has no effect.
     */
    public void preventClicks(View view) {

    }

    /**
     * Runnable that cancels every stored notification for one chat and then deletes its rows.
     * setArgs must run before the job is posted, because run reads chat_id; the from value is
     * stored but run does not read it.
     */
    class DB_R_C implements Runnable {
        String from;
        String chat_id;

        void setArgs(String from, String chat_id) {
            this.from = from;
            this.chat_id = chat_id;
        }

        @Override
        public void run() {
            // Opens the helper on the named SQLite file with the application context instead of
            // the activity, because the job may run on a non-UI thread.
            ChatDBHelper chatDBHelper = new ChatDBHelper(AltetiaApplication.getInstance().getAppContext(), "SQLite_ALTETIA_TOOLS.db");
            Cursor c = chatDBHelper.getAllNotifByChatId(this.chat_id);
            c.moveToFirst();

            // Each row's nid is passed to OneSignal.cancelNotification. An empty cursor cancels
            // nothing, but the delete below still runs.
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    int nid = c.getInt(c.getColumnIndex("nid"));
                    OneSignal.cancelNotification(nid);
                    c.moveToNext();
                }
            }
            c.close();
            // The rows are deleted only after every listed notification has been cancelled, and
            // the cursor is closed before the helper.
            chatDBHelper.deleteAllNotifByChatId(this.chat_id);
            chatDBHelper.close();
        }
    }
    /**
     * Action string for the local broadcast that the type 10 callback sends after a successful
     * chat filter update.
     */
    public static final String BROADCAST_CHAT_FILTER =  "broadcast_chat_filter";

    /**
     * Request code passed to the permission request; onRequestPermissionsResult reacts only to
     * this value.
     */
    public final int CAMERA_PERMISSION = 100;

    /**
     * One shared task runner, created lazily by prepareSearchBarActAsync and reused by every
     * request type. It is volatile because callbacks and the destroy path may read it outside the
     * thread that set it.
     */
    volatile FakeAsyncTask searchBarActAsync;

    public MenuItem callItem;
    /**
     * Kept so setCallItemMenu can find the call item again when it is called before callItem is
     * set.
     */
    private volatile Menu menu;

    /**
     * Anchor for the popup, set when the overflow image is tapped. The chat filter submenu reuses
     * the last stored anchor, so the main menu must have been opened at least once before the
     * submenu.
     */
    public volatile View moreMenuView;

    public PopupWindow popupWindow;

    /**
     * Both stay empty until onCreateOptionsMenu finds a matching module that has a URL. The lite
     * click checks for emptiness; the new group path passes staffListUrl as it is.
     */
    volatile String searchHotelUrl = "";
    volatile String staffListUrl = "";
    private String newGroupLabel;

    MaterialSearchView searchView;
    TextViewPlus not_found_searchV, could_not_find_searchV;

    /**
     * Defaults to "Back" and is replaced by the chat_filter menu's name. It is passed to the
     * submenu adapter as its label.
     */
    private String backText = "Back";
    /**
     * Static, so one value is shared by every instance of every subclass.
     */
    public static boolean showMainMenuAfterApi = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
          // The dialog is built before setSearchBarAct runs, because the request helpers and
          // callbacks show and dismiss this same instance.
          progressDialog = new ProgressDialogUtil().setupLoadingDialog(this, lm.getLoading(), false);
          searchView = findViewById(R.id.search_view);
          not_found_searchV = findViewById(R.id.not_found_search);
          could_not_find_searchV = findViewById(R.id.could_not_find_search);
          // Must follow the findViewById calls, since setSearchBarAct dereferences searchView.
          setSearchBarAct();
    }

    /**
     * When the timeline model enables contact search, the view gets a localized hint and a
     * listener. The query listener is attached only while the search is open and removed when it
     * closes. Otherwise the view is hidden.
     */
    public void setSearchBarAct() {
        if (tm.getSearchContact().isShow()) {
            searchView.setHint(lm.getSearch());
            searchView.setVisibility(View.VISIBLE);
            searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
                @Override
                public void onSearchViewShown() {
                    shareShowSearch();
                    searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
                        // Holds the last query passed to shareStartSearch. An emoji query resets
                        // it to empty, so typing "bob", then "bob" plus an emoji, then "bob" again
                        // starts a fresh search instead of taking the equal-query path.
                        volatile String latestStr = "";

                        @Override
                        public boolean onQueryTextSubmit(String textEntered) {
                            // Returns false, leaving submit handling to the search view; searches
                            // start from text changes, not from submit.
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            if (newText != null) {
                                // Trimmed and lower-cased, so "  Bob " and "bob" count as the same
                                // query in the equality check.
                                String query = newText.trim().toLowerCase();
                                if (query.isEmpty()) {
                                    showSearchEmpty();
                                } else if (latestStr.equals(query)) {
                                    showSearchEqual(query);
                                } else if (ToolsUtils.containsEmoji(query)) {
                                    latestStr = "";
                                    showSearchNotFound();
                                } else {
                                    latestStr = query;
                                    shareStartSearch(query);
                                }
                            }
                            return false;
                        }
                    });
                }

                @Override
                public void onSearchViewClosed() {
                    // Stop listening for query changes once the search view is closed
                    searchView.setOnQueryTextListener(null);
                    shareCloseSearch();

                }
            });
        } else {
            searchView.setVisibility(View.GONE);
        }
        // Forces onCreateOptionsMenu to run again, which is where the search menu item is bound to
        // the view.
        invalidateOptionsMenu();
    }



    @Override
    public void onBackPressed() {
        // Back first closes an open search and leaves the activity only when no search is showing.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    public void shareShowSearch() {

    }

    @Override
    public void initToolbar() {
        // Hides the default title and sets up the back button from CoreActivity.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        initBackButton();
    }


    /**
     * The same executor is reused for every request. apiType tags the task so the callback
     * can pick the branch for the result.
     */
    public void callSearchAPI(String url, JSONObject postDataJ, JSONObject callBackJ, int apiType, APICallback apiCallback) {
        // Passes false, so search requests run without the blocking progress dialog.
        prepareSearchBarActAsync(false, apiType);
        searchBarActAsync.executeAsync(new ShareActivity.LongRunningTask(url, postDataJ, callBackJ, apiType), apiCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when a request was ever prepared. shutdownNow stops the executor, and the queued
        // search connections are disconnected on a separate thread so the disconnects do not run
        // on the main thread.
        if (searchBarActAsync != null) {
            searchBarActAsync.threadPoolExecutor.shutdownNow();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (HttpURLConnection connection : Core.getInstance().getNetConnection().search_conn_queue) {
                        connection.disconnect();
                    }
                }
            }).start();
        }
    }


    /**
     * When the camera permission is already granted, it shows the progress dialog and requests the
     * room-register URL as type 1. Otherwise it asks for the permission, and a grant re-enters
     * this method through onRequestPermissionsResult, where the check then passes.
     */
    private void requestCameraPermission() {
        if (PermissionManager.isHasPermission(this, Manifest.permission.CAMERA)) {
            prepareSearchBarActAsync(true, 1);
            searchBarActAsync.executeAsync(new ShareActivity.LongRunningTask(Core.getInstance().getUrlGenerator().getRoomRegisterURL(), null, null, 1), new APICallback());
        } else {
            PermissionManager.requestPermission(this,
                    Manifest.permission.CAMERA,
                    CAMERA_PERMISSION);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial and shows the snackbar.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            } else {
                Snackbar.make(mScrollView, "Camera permission denied", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Stored for setCallItemMenu, which may run later from outside this method.
        this.menu = menu;
        callItem = menu.findItem(R.id.action_call);

        // The call item is hidden while no chat is visible; otherwise setCallItemMenu decides its
        // visibility from the chat history model.
        if (!Core.getInstance().getDataHolder().isChatVisible()) {
            callItem.setVisible(false);
        } else {
            setCallItemMenu(2);
        }

        // The search menu item is bound to the view only when contact search is enabled, matching
        // setSearchBarAct.
        if (tm.getSearchContact().isShow()) {
            MenuItem item = menu.findItem(R.id.action_search);
            searchView.setMenuItem(item);
            searchView.setVisibility(View.VISIBLE);
        } else {
            searchView.setVisibility(View.GONE);
        }

        // The more item uses a custom action view. Tapping its image records the tapped view as
        // the popup anchor and opens the main menu rather than the submenu.
        ImageView imgBtn = menu.findItem(R.id.action_more).getActionView().findViewById(R.id.dropDowmImageBtn);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreMenuView = v;
                showPopUpWindow(false);
            }
        });


        // Scans every timeline menu each time the menu is built; a later match for the same module
        // overwrites an earlier one. getModule is called without a null check, so every entry
        // needs a module.
        for (TimeLineApiModel.Menus menus : tm.getMenus()) {
            if (menus.getModule().equals("lite") && menus.getUrl() != null) {
                searchHotelUrl = menus.getUrl();
            }
            if (menus.getModule().equals("chat_filter")) {
                backText = menus.getName();
            }
            if (menus.getModule().equals("tts_services") && !tm.getVoicecall().isShow() && menus.getShow()) {
                if (tm.getInternalchat().isShow() && tm.getLiveChatMenu().isShow()) {
                    tm.getLiveChatMenu().isEnable_live_chat();
                }
            }
            // Records the staff-list URL and the label, and also pushes the label into the data
            // holder for the group screens.
            if (menus.getModule().equals("new_group") && menus.getUrl() != null) {
                staffListUrl = menus.getUrl();
                newGroupLabel = menus.getName();
                Core.getInstance().getDataHolder().setGroupInfoRoom(newGroupLabel);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // With a network, it sets call type 2 on the session manager and starts the call setup.
        // Without one, it shows the no-internet snackbar. Either way the item is passed on to
        // super.
        if (id == R.id.action_call) {
            if (haveNetworkConnection()) {
                RTCSessionManager.getInstance().setCallType(2);
                CallSetting.getInstance().setUpCalling(2);
            } else {
                Snackbar.make(findViewById(android.R.id.content), lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Looks the call item up from the stored menu if needed and returns quietly when no menu
     * exists yet. In a staff chat with staff type "2" the item is hidden; in other staff chats it
     * needs a staff id and the voicecall show flag; in a guest chat it needs the guest id and the
     * chat's voicecall show flag.
     */
    public void setCallItemMenu(int from) {
        if (callItem == null) {
            if (this.menu == null) return;
            callItem = this.menu.findItem(R.id.action_call);
        }
        if (Core.getInstance().getDataHolder().isChatVisible()) {
            ChatHistoryApiModel chatHistoryApiModel = Core.getInstance().getDataHolder().getChatHistoryApiModel();
            if (Core.getInstance().getDataHolder().isStaffChat()) {
                if(chatHistoryApiModel.getChatStaff().getChatStaffData().getChat_staff_type().equals("2")) {
                    callItem.setVisible(false);
                }
                else {
                    callItem.setVisible(chatHistoryApiModel.getVoicecall().getStaff_lorvevio_id() != null && chatHistoryApiModel.getVoicecall().isShow());
                }
            }
            else {
                callItem.setVisible(chatHistoryApiModel.getChat().getVoicecall().getGuest_lorvevio_id() != null && chatHistoryApiModel.getChat().getVoicecall().isShow());
            }
        } else {
            callItem.setVisible(false);
        }
    }


    /**
     * Builds a new PopupWindow on every call. With showSubMenu it lists copies of the subscribed
     * chat filters under the back label; otherwise it lists the menus flagged to show, filtered
     * when the current activity is ChatActivity.
     */
    public synchronized void showPopUpWindow(boolean showSubMenu) {
        popupWindow = new PopupWindow(this);

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The copies are built even for the main menu. Because they are new objects, toggles made
        // in the submenu do not touch the timeline model until the dismiss handler sends them.
        final List<TimeLineApiModel.ChatFilter> subscribeChatFilterList = getSubscribeChatFilter();
        CustomMenuDropDownAdapter adapter;
        if (showSubMenu) {
            adapter = new CustomMenuDropDownAdapter(this, subscribeChatFilterList, true, backText);
        } else {
            List<TimeLineApiModel.Menus> menuList = new ArrayList<>();
            for (int i = 0, size = tm.getMenus().size(); i < size; i++) {
                if (tm.getMenus().get(i).getShow()) {
                    // Inside ChatActivity, chat_filter is dropped. new_group is kept only in a
                    // staff chat where the user is admin, and, unless the staff type is "2", the
                    // group info show flag must also be set. For example, a guest chat skips
                    // new_group at the first check.
                    if (AltetiaApplication.getInstance().getCurrAct() instanceof ChatActivity) {
                        if (tm.getMenus().get(i).getModule().equals("chat_filter")) {
                            continue;
                        }
                        if (tm.getMenus().get(i).getModule().equals("new_group")) {
                            if (!Core.getInstance().getDataHolder().isStaffChat()) continue;
                            ChatHistoryApiModel chatHistoryApiModel = Core.getInstance().getDataHolder().getChatHistoryApiModel();
                            if (!chatHistoryApiModel.getChatStaff().getChatStaffData().getChat_staff_type().equals("2")) {
                                if (!chatHistoryApiModel.getInfoGroup().isShow()) continue;
                            }
                            if (!chatHistoryApiModel.isIs_admin()) continue;
                        }
                    }
                    menuList.add(tm.getMenus().get(i));
                }
            }
            adapter = new CustomMenuDropDownAdapter(this, menuList);
        }
        recyclerView.setAdapter(adapter);

        // Focusable, so the popup takes key input and is dismissed by a touch outside it.
        popupWindow.setFocusable(true);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(recyclerView);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
        popupWindow.setElevation(10);
        if (showSubMenu) {
            // The submenu opens only when there is more than one subscribed filter copy. The
            // dismiss listener is attached either way.
            if (subscribeChatFilterList.size() > 1) {
                displayPopUpWindow();
            }

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (haveNetworkConnection()) {
                        // The first copy is removed before the change check, and only the
                        // remaining copies are checked and sent.
                        subscribeChatFilterList.remove(0);
                        JSONObject postData = new JSONObject();
                        JSONArray array = new JSONArray();
                        // Nothing is sent unless at least one copy is flagged as changed. For
                        // example, two remaining filters with one toggled post a data array of two
                        // chat_type/filter objects, sent as type 10 with a null URL and the
                        // progress dialog shown.
                        if (hasChanged(subscribeChatFilterList)) {
                            try {
                                for (TimeLineApiModel.ChatFilter chatFilter : subscribeChatFilterList) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("chat_type", chatFilter.getId());
                                    obj.put("filter", chatFilter.isFilter());
                                    array.put(obj);
                                }
                                postData.put("data", array);
                                prepareSearchBarActAsync(true, 10);
                                searchBarActAsync.executeAsync(new ShareActivity.LongRunningTask(null, postData, null, 10), new APICallback());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else {
            displayPopUpWindow();
        }
    }

    /**
     * Shows the popup at the top end relative to moreMenuView, which must have been set by an
     * overflow tap.
     */
    private synchronized void displayPopUpWindow() {
        // Anchored at the top end of the stored view with offsets 10 and 100, wrapping its content
        // in both width and height.
        popupWindow.showAtLocation(moreMenuView, Gravity.END | Gravity.TOP, 10, 100);
        popupWindow.update(10, 100, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns a new ChatFilter for each subscribed entry, copying id, name, label, filter and
     * subscribe, with a false final argument. An empty filter list gives an empty result.
     */
    public List<TimeLineApiModel.ChatFilter> getSubscribeChatFilter() {
        List<TimeLineApiModel.ChatFilter> temp = new ArrayList<>();
        TimeLineApiModel data = Core.getInstance().getDataHolder().getTimeLineApiModel();
        for (int i = 0, size = data.getChatFilters().size(); i < size; i++) {
            TimeLineApiModel.ChatFilter chatFilter = data.getChatFilters().get(i);
            if (chatFilter.isSubscribe()) {
                temp.add(new TimeLineApiModel.ChatFilter(chatFilter.getId(), chatFilter.getName(), chatFilter.getLabel(), chatFilter.isFilter(), chatFilter.isSubscribe(), false));
            }
        }
        return temp;
    }

    /**
     * Returns at the first changed entry; an empty list gives false, so no request is sent.
     */
    public boolean hasChanged(List<TimeLineApiModel.ChatFilter> subscribeChatFilterList) {
        for (TimeLineApiModel.ChatFilter chatFilter : subscribeChatFilterList) {
            if (chatFilter.isHasChanged()) return true;
        }
        return false;
    }

    /**
     * Every handled module checks the network first and otherwise shows the no-internet snackbar;
     * unknown modules are ignored. For lite, an empty searchHotelUrl also leads to the no-internet
     * snackbar.
     */
    public void onCustomMenuClicked(String module) {
        switch (module) {
            case "logout":
                if (haveNetworkConnection()) {
                    doDialog(lm.getAre_you_sure_you_want_to_sign_out(), null, lm.getYes(), lm.getNo(), null, null, 14);
                    // The logout listener is registered right after the dialog opens; the answer
                    // comes from a later tap. A confirm sends type 5 with no progress dialog and
                    // no URL.
                    setLogoutListener(new ShareActivity.LogoutListener() {
                        @Override
                        public void onLogout(boolean confirm) {
                            if (confirm) {
                                prepareSearchBarActAsync(false, 5);
                                searchBarActAsync.executeAsync(new ShareActivity.LongRunningTask(null, null, null, 5), new APICallback());
                            }
                        }
                    });
                } else {
                    Snackbar.make(mScrollView, lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case "register_room_number":
                if (haveNetworkConnection()) {
                    requestCameraPermission();
                } else {
                    Snackbar.make(mScrollView, lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case "lite":
                if (haveNetworkConnection() && !searchHotelUrl.isEmpty()) {
                    prepareSearchBarActAsync(false, 4);
                    searchBarActAsync.executeAsync(new ShareActivity.LongRunningTask(searchHotelUrl, null, null, 4), new APICallback());
                } else {
                    Snackbar.make(mScrollView, lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case "register_tv_dlna":
                if (haveNetworkConnection()) {
                    startActivity(new Intent(this, RegisterTV_DLNA_Activity.class));
                }else {
                    Snackbar.make(mScrollView, lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case "chat_filter":
                if (haveNetworkConnection()) {
                    showPopUpWindow(true);
                } else {
                    Snackbar.make(mScrollView, lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case "new_group":
                if (haveNetworkConnection()) {
                    // With a chat open, GroupActivity opens as group info with admin rights and
                    // both edit icons. Otherwise the label is stored again and StaffListActivity
                    // opens with the staff-list URL.
                    if(Core.getInstance().getDataHolder().isChatVisible()) {
                        Intent intent = new Intent(getApplicationContext(), GroupActivity.class);
                        intent.putExtra("is_group_info", true);
                        intent.putExtra("show_edit_icon_group_name", true);
                        intent.putExtra("show_edit_icon_group_staff", true);
                        intent.putExtra("is_admin", true);
                        startActivity(intent);
                    }
                    else {
                        Core.getInstance().getDataHolder().setGroupInfoRoom(newGroupLabel);
                        Intent intent = new Intent(getApplicationContext(), StaffListActivity.class);
                        intent.putExtra("staffList_url", staffListUrl);
                        startActivity(intent);
                    }
                } else {
                    Snackbar.make(mScrollView, lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
                }
                break;
        }
    }


    /**
     * Shows the progress dialog only when asked and creates the shared task on first use; later
     * calls reuse the same instance.
     */
    public void prepareSearchBarActAsync(boolean showProgress, Integer from) {
        if (showProgress) {
            progressDialog.show();
        }
        if (searchBarActAsync == null) {
            searchBarActAsync = new FakeAsyncTask();
        }
    }

    /**
     * result.getFirst holds the parsed model and result.getThird the status code. The Integer is
     * unboxed for each comparison, so a null status would throw here.
     */
    public void apiSearchbarActCallBack(Integer target, Quadruple result) {
        switch (target) {

            case 1:
                Pair<PermissionRoomRegisterModel, Integer> roomRegisterPair = new Pair<>((PermissionRoomRegisterModel) result.getFirst(), (Integer) result.getThird());
                // For 200 the session is saved, and the redirect activity starts only when the
                // model's flag is true.
                if (roomRegisterPair.second == 200) {
                    saveSession(roomRegisterPair.first.getSession());
                    if(roomRegisterPair.first.isFlag()) {
                        startAct(1, roomRegisterPair.first.getRedirect().getUrl());
                    }
                } else if (roomRegisterPair.second == 403) {
                    saveSession(roomRegisterPair.first.getSession());
                    switch (roomRegisterPair.first.getRedirect().getModule()) {
                        case "lite":
                            if (roomRegisterPair.first.getRedirect().getMessage().isEmpty()) {
                                startAct(2, roomRegisterPair.first.getRedirect().getUrl());
                            } else {
                                doRedirectDialog(SearchBarActivity.this, lm.getOk(),
                                        lm.getYour_selected_hotel_is_inactive_or_access_denied());
                                setRedirectListener(new ShareActivity.RedirectListener() {
                                    @Override
                                    public void onRedirect() {
                                        startAct(2, roomRegisterPair.first.getRedirect().getUrl());
                                    }
                                });
                            }
                            break;
                        default:
                            // Any other module with 403 saves the session again and starts
                            // activity 0, directly or after the server's message is acknowledged.
                            if (roomRegisterPair.first.getRedirect().getMessage().isEmpty()) {
                                saveSession(roomRegisterPair.first.getSession());
                                startAct(0, null);
                            } else {
                                doRedirectDialog(SearchBarActivity.this, lm.getOk(),
                                        roomRegisterPair.first.getRedirect().getMessage());
                                setRedirectListener(new ShareActivity.RedirectListener() {
                                    @Override
                                    public void onRedirect() {
                                        saveSession(roomRegisterPair.first.getSession());
                                        startAct(0, null);
                                    }
                                });
                            }
                            break;
                    }
                } else {
                    Snackbar.make(mScrollView, lm.getError(), Snackbar.LENGTH_SHORT).show();
                }
                // Reached by every status in this case, so the dialog shown by
                // requestCameraPermission is dismissed whatever the outcome.
                progressDialog.dismiss();
                break;

            case 5:
                Pair<LogoutModel, Integer> logoutPair = new Pair<>((LogoutModel) result.getFirst(), (Integer) result.getThird());

                // A 200 with the flag set saves the session, ends the call setup, stops
                // ToolsLiteServices and starts activity 0. A 200 with the flag false does nothing
                // visible.
                if (logoutPair.second == 200) {
                    if (logoutPair.first.isFlag()) {
                        saveSession(logoutPair.first.getSession());
                        CallSetting.getInstance().terminate();
                        stopService(new Intent(this, ToolsLiteServices.class));
                        startAct(0, null);
                    }
                } else if (logoutPair.second == 102) {
                    Snackbar.make(mScrollView, lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), lm.getError(), Snackbar.LENGTH_SHORT).show();
                }

                break;

            case 4:
                Pair<LiteModel, Integer> litePair = new Pair<>((LiteModel) result.getFirst(), (Integer) result.getThird());
                // Only 303 is handled as a redirect. Its module selects start targets 3 or 4, the
                // shared lite or login handling, or the timeline screen. Any other status shows a
                // snackbar, with the no-internet text for 102.
                if (litePair.second == 303) {
                    saveSession(litePair.first.getSession());
                    switch (litePair.first.getRedirect().getModule()) {
                        case "countrylist":
                            if (litePair.first.getRedirect().getMessage().isEmpty()) {
                                startAct(3, litePair.first.getRedirect().getUrl());
                            } else {
                                doRedirectDialog(SearchBarActivity.this, lm.getOk(), litePair.first.getRedirect().getMessage());
                                setRedirectListener(new ShareActivity.RedirectListener() {
                                    @Override
                                    public void onRedirect() {
                                        startAct(3, litePair.first.getRedirect().getUrl());
                                    }
                                });
                            }
                            break;
                        case "hotellist":
                            if (litePair.first.getRedirect().getMessage().isEmpty()) {
                                startAct(4, litePair.first.getRedirect().getUrl());
                            } else {
                                doRedirectDialog(SearchBarActivity.this, lm.getOk(), litePair.first.getRedirect().getMessage());
                                setRedirectListener(new ShareActivity.RedirectListener() {
                                    @Override
                                    public void onRedirect() {
                                        startAct(4, litePair.first.getRedirect().getUrl());
                                    }
                                });
                            }
                            break;
                        case "lite":
                            shareLiteAction(litePair.first.getRedirect().getMessage(), litePair.first.getRedirect().getUrl());
                            break;
                        case "timeline":
                            // The timeline redirect starts HomeActivity and finishes this one, at
                            // once for an empty message, else after the dialog showing it.
                            ShareActivity.RedirectListener toTimeline = () -> {
                                Intent intent = new Intent(this, HomeActivity.class);
                                intent.putExtra("redirect", true);
                                intent.putExtra("url", litePair.first.getRedirect().getUrl());
                                startActivity(intent);
                                finish();
                            };
                            if (litePair.first.getRedirect().getMessage().isEmpty()) {
                                toTimeline.onRedirect();
                            } else {
                                doRedirectDialog(SearchBarActivity.this, lm.getOk(), litePair.first.getRedirect().getMessage());
                                setRedirectListener(toTimeline);
                            }
                            break;
                        default:
                            shareLoginAction(litePair.first.getRedirect().getMessage());
                            break;
                    }
                } else {
                    String message = litePair.second == 102 ? lm.getNo_internet_found() : lm.getError();
                    Snackbar.make(mScrollView, message, Snackbar.LENGTH_SHORT).show();
                }

                break;

            case 10:
                Pair<FlagOnlyModel, Integer> filterPair = new Pair<>((FlagOnlyModel) result.getFirst(), (Integer) result.getThird());
                // A successful 200 with the flag set tells listeners of BROADCAST_CHAT_FILTER to
                // reload the timeline.
                if (filterPair.second == 200) {
                    if (filterPair.first.isFlag()) {
                        Intent intent = new Intent(BROADCAST_CHAT_FILTER);
                        intent.putExtra("call_timeline", true);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                } else if (filterPair.second == 102) {
                    Snackbar.make(mScrollView, lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), lm.getError(), Snackbar.LENGTH_SHORT).show();
                }
                // The dismiss is delayed by 1500 ms and skipped if the activity is finishing or
                // the dialog is no longer showing.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!SearchBarActivity.this.isFinishing()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                }, 1500);

                break;
        }
    }


    /**
     * Drops null results and results that arrive once the activity is finishing. Otherwise it
     * routes on the type in getSecond; types other than 1, 4, 5 and 10 are ignored.
     */
    class APICallback implements FakeAsyncTask.Callback {
        @Override
        public void onComplete(Object result2) {
            if (result2 != null && !isFinishing()) {
                Quadruple result = (Quadruple) result2;

                switch ((Integer) result.getSecond()) {
                    case 1:
                        apiSearchbarActCallBack(1, result);
                        break;
                    case 5:
                        apiSearchbarActCallBack(5, result);
                        break;
                    case 4:
                        apiSearchbarActCallBack(4, result);
                        break;
                    case 10:
                        apiSearchbarActCallBack(10, result);
                        break;
                }
            }
        }
    }
}
