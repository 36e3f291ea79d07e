/*
 * Searches contacts as the user types: it first filters cached data on the device and shows
 * matches at once, then posts the same query to a search endpoint whose answer can replace those
 * results. shareStartSearch picks the cached list by section (online contacts or incoming
 * requests) and matches by room number, profile and, for hosts, hotel name. It passes matches to
 * shareSetSearch, or calls showSearchNotFound when nothing matches. It then sends the request
 * through callSearchAPIWrapper, and the inner APICallback sends request code 2 replies to
 * apiSearchOnlineContactsActCallBack. refreshTimeline separately limits a forced-refresh dialog to
 * one per 3 seconds; confirming it restarts the app through Splash.
 */
package my.altetia.roomietools.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.adapter.OnlineContactsAdapter;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.impl.SearchBarI;
import my.altetia.roomietools.impl.SearchOnlineContactsI;
import my.altetia.roomietools.model.ChatSearchContactModel;
import my.altetia.roomietools.model.IncomingRequestModel;
import my.altetia.roomietools.model.SearchContactListModel;
import my.altetia.roomietools.model.SearchContactResult;
import my.altetia.roomietools.utils.Quadruple;
import my.altetia.roomietools.utils.ToolsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SearchOnlineContactsActivity extends SearchBarActivity implements SearchBarI, SearchOnlineContactsI {
    RelativeLayout searchLy;
    PaddingTopItemDecoration ptti;
    /**
     * Read by refreshTimeline; when true, the refresh dialog is shown at once instead of being
     * deferred.
     */
    volatile boolean isHomeFocus = false;
    /**
     * elapsedRealtime value of the last refresh dialog, used for the 3000 ms limit in
     * refreshTimeline.
     */
    private volatile long mLastRefreshAppDialogTime = 0;
    RecyclerView searchRecy;
    /**
     * Value 1 searches the cached online contacts; any other value searches incoming requests.
     */
    int section;
    /**
     * Taken from the hotel at creation; when true, local search also matches hotel names.
     */
    boolean is_host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        is_host = tm.getHotel().isIs_host();
        // Converts 5dp to whole pixels for the first row's top gap, e.g. 10 px on a screen with
        // density 2.
        ptti = new PaddingTopItemDecoration(Math.round(ToolsUtils.convertDpToPixel(5f, this)));
        searchLy = findViewById(R.id.search_ly);
        searchRecy = findViewById(R.id.search_recyclerView);
        searchRecy.setHasFixedSize(true);
        searchRecy.setLayoutManager(new LinearLayoutManager(this));
        searchRecy.setItemAnimator(new DefaultItemAnimator());
        final RecyclerView.ItemAnimator itemAnimator = searchRecy.getItemAnimator();
        // Turning off change animations stops rows from cross-fading when an item is rebound in
        // place.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        searchRecy.removeItemDecoration(ptti);
        searchRecy.addItemDecoration(ptti);
    }

    @Override
    public void shareCloseSearch() {
        if (searchLy != null) searchLy.setVisibility(View.GONE);
    }

    /**
     * Shows results only when set_adapter is true and the list is not empty; any other case shows
     * the not-found state. Each call installs a new adapter, with the host flag read again from
     * the hotel.
     */
    private void shareSetSearch(List<SearchContactListModel> searchList, boolean set_adapter) {
        final int size = searchList.size();
        if(set_adapter && size > 0) {
            RecyclerView RV = findViewById(R.id.search_recyclerView);
            not_found_searchV.setVisibility(View.GONE);
            could_not_find_searchV.setVisibility(View.GONE);

            searchLy.setVisibility(View.VISIBLE);
            RV.setVisibility(View.VISIBLE);
            RV.setAdapter(new OnlineContactsAdapter(this, searchList, tm.getHotel().isIs_host()));
        }else {
            showSearchNotFound();
        }

    }

    public void inputBackToBlank() {

    }

    /**
     * Handles request codes 2 and 6. The Quadruple holds the response model first, the status code
     * third and the posted JSON fourth. For code 2 with status 200, results are shown only if the
     * posted query still equals the search field text, trimmed and lowercased. For example, a late
     * reply for "ab" is dropped once the field reads "abc". Code 6 goes to isOk whatever its
     * status.
     */
    public void apiSearchOnlineContactsActCallBack(Integer apiCode, Quadruple returnObj) {
        if (apiCode == 2 || apiCode == 6) {
            Pair<ChatSearchContactModel, Integer> dataPair = new Pair<>((ChatSearchContactModel) returnObj.getFirst(), (Integer) returnObj.getThird());
            if (dataPair.second == 200) {
                if (apiCode == 6) {
                    isOk(returnObj);
                } else {
                    final SearchContactResult searchContactResultModel = dataPair.first.getList();
                    final String search_text = searchView.getText().trim().toLowerCase();
                    final JSONObject jsonObjectPost = (JSONObject) returnObj.getFourth();
                    try {
                        // Only show results that still match the current search text
                        if (search_text.equals(jsonObjectPost.getString("q"))) {
                            // The result's flag decides whether the list is shown; false shows the
                            // not-found state even when the list has items.
                            shareSetSearch(searchContactResultModel.getList(), searchContactResultModel.isFlag());
                        }
                    } catch (JSONException e) {
                        // If the posted JSON has no "q", the reply is dropped and the current
                        // results stay.
                        e.printStackTrace();
                    }
                }
            } else {
                if (apiCode == 6) {
                    isOk(returnObj);
                }
            }
        }
    }

    @Override
    public void showSearchNotFound() {
        // INVISIBLE hides the list but keeps its layout space, and both localized not-found texts
        // are filled in before they are shown.
        RecyclerView RV = findViewById(R.id.search_recyclerView);
        could_not_find_searchV.setText(lm.getWe_couldnt_find_anything_matching_your_search_please_try_searching_other_keywords());
        not_found_searchV.setText(lm.getSorry_record_not_found());
        RV.setVisibility(View.INVISIBLE);
        searchLy.setVisibility(View.VISIBLE);
        could_not_find_searchV.setVisibility(View.VISIBLE);
        not_found_searchV.setVisibility(View.VISIBLE);
    }

    @Override
    public void shareAction(String chat_id, String guest_id, String hotel_id, String profile, int guest_type, int chat_staff_id, int staff_id) {
        // After the parent handles the chosen contact, the search bar is closed if it is still
        // open.
        super.shareAction(chat_id, guest_id, hotel_id, profile, guest_type, chat_staff_id, staff_id);
        if (searchView.isSearchOpen()) searchView.closeSearch();
    }

    @Override
    public void callSearchAPIWrapper(JSONObject jsonObjectPost, JSONObject jsonObjectCallBack) {
        // Request code 2 must match the code APICallback checks, or replies are never shown.
        callSearchAPI(Core.getInstance().getUrlGenerator().getSearchContactURL(), callSearchOnlineContactsAPIWrapper(jsonObjectPost), jsonObjectCallBack,
                2, new SearchOnlineContactsActivity.APICallback());
    }

    @Override
    public void shareStartSearch(String query) {
        final List<SearchContactListModel> dataList = Core.getInstance().getDataHolder().getTimeLineApiModel().getOnlineContact().getList();
        // A null query shows the not-found state, but the network block below still runs and sends
        // the request.
        if (query == null) {
            showSearchNotFound();
        } else {
            final String queryLower = query.toLowerCase();
            // Each model is added at most once because the checks are chained with else-if. Room
            // number is tested first, then profile, and, for hosts only, hotel name.
            if (section == 1) {
                if (dataList.size() > 0) {
                    final List<SearchContactListModel> searchTypeList = new ArrayList<>();
                    if (is_host) {
                        for (final SearchContactListModel model : dataList) {
                            if (model.getRoom_no_toLowerCase().contains(queryLower)) {
                                searchTypeList.add(model);
                            } else if (model.getProfile_toLowerCase().contains(queryLower) ||
                                    model.getHotel_name_toLowerCase().contains(queryLower)) {
                                searchTypeList.add(model);
                            }
                        }
                    } else {
                        for (final SearchContactListModel model : dataList) {
                            if (model.getRoom_no_toLowerCase().contains(queryLower)) {
                                searchTypeList.add(model);
                            } else if (model.getProfile_toLowerCase().contains(queryLower)) {
                                searchTypeList.add(model);
                            }
                        }
                    }
                    if (searchTypeList.size() > 0) {
                        shareSetSearch(searchTypeList, true);
                    } else {
                        showSearchNotFound();
                    }
                } else {
                    showSearchNotFound();
                }
            } else {
                // Incoming requests are copied into SearchContactListModel with the same fields,
                // so the same adapter can show both sections.
                final List<SearchContactListModel> searchTypeList = new ArrayList<>();
                final List<IncomingRequestModel> dataList2 = tm.getIncomingRequest().getList();
                if (dataList2.size() > 0) {
                    if (is_host) {
                        for (final IncomingRequestModel model : dataList2) {
                            if (model.getRoom_no_toLowerCase().contains(queryLower) ||
                                    model.getProfile_toLowerCase().contains(queryLower) ||
                                    model.getHotel_name_toLowerCase().contains(queryLower)) {
                                searchTypeList.add(new SearchContactListModel(model.getChat_id(), model.getDevice_no(), model.getGuest_id(),
                                        model.getChat_type(), model.getGuest_type(), model.getId(), model.getProfile(), model.getRoom_no(),
                                        model.getStatus(), model.getTime(), model.getHotel_name(), model.getChat_staff_id(), model.getStaff_id(), model.getLast_chat_detail()));
                            }
                        }
                    } else {
                        for (final IncomingRequestModel model : dataList2) {
                            if (model.getRoom_no_toLowerCase().contains(queryLower) ||
                                    model.getProfile_toLowerCase().contains(queryLower)) {
                                searchTypeList.add(new SearchContactListModel(model.getChat_id(), model.getDevice_no(), model.getGuest_id(),
                                        model.getChat_type(), model.getGuest_type(), model.getId(), model.getProfile(), model.getRoom_no(),
                                        model.getStatus(), model.getTime(), model.getHotel_name(), model.getChat_staff_id(), model.getStaff_id(), model.getLast_chat_detail()));
                            }
                        }
                    }
                }
                if (searchTypeList.size() > 0) {
                    shareSetSearch(searchTypeList, true);
                } else {
                    showSearchNotFound();
                }
            }
        }
        // This runs after the local results are drawn, so the server reply can later replace them.
        // Offline, a snackbar is shown and the local results stay.
        if (haveNetworkConnection()) {
            final JSONObject jsonObjectPost = new JSONObject(), callBackJ = new JSONObject();
            try {
                // The raw query is posted without lowercasing; the callback compares it with the
                // trimmed, lowercased field text.
                jsonObjectPost.put("q", query);
                jsonObjectPost.put("hotel_id", tm.getHotel().getId());
                callBackJ.put("q", query);
                callSearchAPIWrapper(jsonObjectPost, callBackJ);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Snackbar.make(mScrollView, lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showSearchEmpty() {
        // Acts only while the layout is visible or invisible. It calls the inputBackToBlank hook,
        // which does nothing in this class, then hides the layout.
        if (searchLy.getVisibility() != View.GONE) {
            inputBackToBlank();
            searchLy.setVisibility(View.GONE);
        }
    }

    @Override
    public void showSearchEqual(String query) {
        // Only makes the search layout visible; the results already shown are kept.
        searchLy.setVisibility(View.VISIBLE);
    }

    class APICallback extends SearchBarActivity.APICallback {
        @Override
        public void onComplete(Object retObj) {
            // Replies that arrive after the activity starts finishing, or that are null, are
            // ignored so no views are touched.
            if (isFinishing() || retObj == null) return;
            final Quadruple returnObj = (Quadruple) retObj;
            // The second element is the request code; only code 2 is forwarded, so this callback
            // never reaches the code 6 branch.
            if (((Integer) returnObj.getSecond()).intValue() == 2) {
                apiSearchOnlineContactsActCallBack(2, returnObj);
            }
        }
    }

    /**
     * Synchronized so two threads cannot both pass the time check. The dialog shows if home has
     * focus, initReal is set, or the online contacts, staff list or group screen is open.
     * Otherwise the delay flag is set. Calls at 10000 and 12500 ms show only one dialog; a call at
     * 13000 shows another.
     */
    protected synchronized void refreshTimeline(boolean initReal) {
        final boolean onlineContactsOpen = Core.getInstance().getDataHolder().isOnlineContactsIsOpen(), staff_list = Core.getInstance().getDataHolder().isStaffListOpen(), group_act = Core.getInstance().getDataHolder().isGroupActOpen();
        // When no relevant screen is in focus, the refresh dialog is deferred
        if (isHomeFocus || initReal || onlineContactsOpen || staff_list || group_act) {
            final long elapsedRealtime = SystemClock.elapsedRealtime();
            if (elapsedRealtime - mLastRefreshAppDialogTime < 3000) return;
            mLastRefreshAppDialogTime = elapsedRealtime;
            // Clears the deferred flag because the dialog is being shown now.
            Core.getInstance().getDataHolder().setDelayRefreshDialog(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is shown on whichever activity is current, which may not be this
                    // one.
                    doDoneDialog(4, AltetiaApplication.getInstance().getCurrAct(), null, lm.getThe_app_will_refresh_now_for_chat_updates(), getDrawable(R.drawable.popup_opss));
                    setRefreshListener(new RefreshListener() {
                        @Override
                        public void onRefreshOutsource() {
                            // On confirmation, the home activity is torn down and Splash starts
                            // with FORCE_HOME, replacing the whole task.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Core.getInstance().getDataHolder().setDelayRefreshDialog(false);
                                    HomeActivity homeAct = AltetiaApplication.getInstance().getHomeAct();
                                    if (homeAct != null && !homeAct.isFinishing()) {
                                        homeAct.shareDestory();
                                    }
                                    Activity currAct = AltetiaApplication.getInstance().getCurrAct();
                                    if (currAct != null) {
                                        Intent intent = new Intent(currAct, Splash.class);
                                        intent.putExtra("FORCE_HOME", true);
                                        // NEW_TASK together with CLEAR_TASK removes the existing
                                        // back stack, so Back cannot return to an old screen.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        currAct.startActivity(intent);
                                        currAct.finish();
                                    }
                                }
                            });

                        }
                    });

                }
            });
        } else {
            Core.getInstance().getDataHolder().setDelayRefreshDialog(true);
        }
    }

    /**
     * Adds top space above the first adapter item only, leaving gaps between other rows unchanged.
     */
    class PaddingTopItemDecoration extends RecyclerView.ItemDecoration {
        private final int size;


        public PaddingTopItemDecoration(int size) {
            this.size = size;
        }

        @Override
        public void getItemOffsets(
                Rect outRect,
                View view,
                RecyclerView parent,
                RecyclerView.State state
        ) {
            super.getItemOffsets(outRect, view, parent, state);
            // Views no longer in the adapter report NO_POSITION (-1) here, so they get no extra
            // padding.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top += this.size;
            }
        }
    }
}
