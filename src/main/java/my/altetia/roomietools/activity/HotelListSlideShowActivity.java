/*
 * Shows a searchable hotel list next to images downloaded for the inherited slideshow, loading the
 * list from the app service on a background task and acting on the server's status code.
 * GetHotelList stores the full result in cm_l and passes it to drawHotels, which filters it by the
 * current search text into cm_l_adapater, the list the adapter is built from; the search box's
 * watcher refilters the same two lists as the user types. A successful load also fills
 * downloadRequiredImgs with image URLs, and DownloadImg tasks fetch them one at a time, each task
 * starting the next, with imgDownload marking the only chain allowed to go on. Redirect answers
 * open other screens, and timeline requests go through callAPI, whose results APICallback handles
 * by command number. Back navigation opens the country list with the back URL the server last
 * returned.
 */
package my.altetia.roomietools.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.adapter.HotelListAdapter;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.FakeAsyncTask;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.model.HotelListModel;
import my.altetia.roomietools.model.HotelsModel;
import my.altetia.roomietools.model.Labels;
import my.altetia.roomietools.model.TimeLineApiModel;
import my.altetia.roomietools.utils.EditTextPlus;
import my.altetia.roomietools.utils.Quadruple;
import my.altetia.roomietools.utils.TextViewPlus;
import my.altetia.roomietools.utils.ToolsUtils;

import org.json.JSONObject;

public class HotelListSlideShowActivity extends SlideShowActivity {
    /**
     * Handed to every background task so that none of them holds the activity strongly; their
     * onPostExecute skips its work when get() returns null.
     */
    public final WeakReference<HotelListSlideShowActivity> weakAct = new WeakReference<>(this);
    /**
     * Queue of image URLs still to fetch, head first; refilled on a 200 load, cleared on a 204
     * load, and drained by DownloadImg one entry per successful download.
     */
    public volatile List<String>                           downloadRequiredImgs = new ArrayList<>();
    /**
     * Back URL from the launching intent, sent unchanged to getHotelList on every load, including
     * pull-to-refresh.
     */
    String back_url;
    /**
     * Back URL from the latest server answer; onBackPressed passes it to the country list, and an
     * empty value goes with a hidden back button.
     */
    volatile String real_back_url;
    HotelListAdapter   clAdapter;
    TextViewPlus       cl_err_head;
    TextViewPlus       cl_err_body;
    LinearLayout       cl_err_ly;
    Button             backBtn;
    Labels             lgm;
    volatile boolean                                       drawCountryOnce;
    volatile boolean                                       loginInProgress = false;
    /**
     * Forwarded to the service only on the first load; GetHotelList sends false for
     * pull-to-refresh loads.
     */
    boolean from_country_clicked;
    /**
     * Full, unfiltered hotel list from the last load; both search paths filter from it and never
     * change it.
     */
    volatile List<HotelsModel>   cm_l = new ArrayList<>();
    /**
     * Filtered list the adapter was created with; null until the first drawHotels call, then only
     * cleared and refilled in place so it stays the same object.
     */
    volatile List<HotelsModel>   cm_l_adapater;
    SwipeRefreshLayout sr_ly;
    /**
     * Created on the first callAPI and reused for every later request.
     */
    FakeAsyncTask      hotelSlideShowAsync;
    /**
     * Latest DownloadImg started; older tasks compare themselves with it and drop their result
     * when they no longer match.
     */
    DownloadImg        imgDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MODULE_ID = 3;
        modulePref = "slideShowImagesCountry";
        staticWallpaper = R.drawable.country_list_default;

        // Both extras are optional: with no bundle, back_url stays null and from_country_clicked
        // stays false.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            back_url = bundle.getString("back_url", null);
            from_country_clicked = bundle.getBoolean("from_country_clicked", false);
        }

        setContentView(R.layout.activity_country_list_slideshow);
        // The labels must be loaded before the error texts and search hint below are set, and
        // every later message in this class reads from them.
        lgm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();

        backBtn = findViewById(R.id.back_btn);
        RelativeLayout.LayoutParams downParams = (RelativeLayout.LayoutParams) backBtn.getLayoutParams();
        // Places the button below the status bar plus a 5 dp gap, so the layout must give it
        // RelativeLayout parameters.
        downParams.topMargin = getStatusBarHeight() + Math.round(ToolsUtils.convertDpToPixel(5f, this));
        backBtn.setLayoutParams(downParams);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(v -> onBackPressed());
        final View parent = (View) backBtn.getParent();
        // Enlarge the back button's touch area
        parent.post(() -> {
            // Posting waits until layout has run so getHitRect returns real bounds; each side then
            // grows by 100 px, so a 48x48 px button answers touches over a 248x248 px area.
            Rect bounds = new Rect();
            backBtn.getHitRect(bounds);
            bounds.top -= 100;
            bounds.left -= 100;
            bounds.bottom += 100;
            bounds.right += 100;
            parent.setTouchDelegate(new TouchDelegate(bounds, backBtn));
        });

        cl_err_ly = findViewById(R.id.country_search_err_msg_ly);
        cl_err_head = findViewById(R.id.country_search_err_msg_head);
        cl_err_body = findViewById(R.id.country_search_err_msg_body);

        cl_err_head.setText(lgm.getSorry_hotel_not_found());
        cl_err_body.setText(lgm.getWe_couldnt_find_anything_matching_your_search_please_try_searching_other_keywords());

        EditTextPlus cl_search = findViewById(R.id.country_list_search);
        if (cl_search != null) {
            cl_search.setIncludeFontPadding(false);
            // Emoji are filtered out as they are typed, so the lowercase name match below only
            // ever sees the remaining characters.
            cl_search.setFilters(new InputFilter[]{new ToolsUtils.EmojiExcludeFilter()});
            cl_search.setHint(lgm.getSearch_hotel());
            Drawable searchIcon = ContextCompat.getDrawable(this, R.drawable.country_list_magnifier);
            // Keeps the magnifier square at 55% of one text line, e.g. a 40 px line height gives a
            // 22x22 px icon.
            int height = (int) Math.round(cl_search.getLineHeight() * 0.55);
            if (searchIcon != null) {
                searchIcon.setBounds(0, 0, height, height);
                cl_search.setCompoundDrawables(searchIcon, null, null, null);
            }
            cl_search.addTextChangedListener(new TextWatcher() {
                @Override
                public synchronized void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Matching is case-insensitive and ignores outer spaces, so "  Grand " becomes
                    // "grand" and matches "The Grand Hotel".
                    String text = editable.toString().trim().toLowerCase();

                    // Before the first draw the adapter is null, and after a load with no hotels
                    // there is nothing to filter; either way only the error panel is shown and the
                    // displayed list is left as it is.
                    if (clAdapter == null || cm_l.size() <= 0) {
                        cl_err_ly.setVisibility(View.VISIBLE);
                        return;
                    }

                    final List<HotelsModel> filteredModelList = new ArrayList<>();

                    // An empty query restores the whole list and hides any earlier "not found"
                    // panel.
                    if (text.isEmpty()) {
                        filteredModelList.addAll(cm_l);
                        cl_err_ly.setVisibility(View.GONE);
                    } else {
                        for (HotelsModel bean : cm_l) {
                            boolean matches = bean.getName().toLowerCase().contains(text);
                            if (matches) {
                                filteredModelList.add(bean);
                            }
                        }

                        if(filteredModelList.size() > 0){
                            cl_err_ly.setVisibility(View.GONE);
                        }else{
                            cl_err_head.setText(lgm.getSorry_hotel_not_found());
                            cl_err_body.setText(lgm.getWe_couldnt_find_anything_matching_your_search_please_try_searching_other_keywords());
                            cl_err_ly.setVisibility(View.VISIBLE);
                        }
                    }
                    // Changing the adapter's list in place, then notifying, refreshes the rows
                    // without building a new adapter.
                    cm_l_adapater.clear();
                    cm_l_adapater.addAll(filteredModelList);
                    clAdapter.notifyDataSetChanged();
                }
            });
        }


        sr_ly = findViewById(R.id.pull_to_refresh_ly);
        // Each pull starts a new load with fromPullToRefresh set, which drops from_country_clicked
        // and suppresses redirect dialogs for that load.
        sr_ly.setOnRefreshListener(() -> new GetHotelList(weakAct, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

        // First load, sending from_country_clicked as received in the intent.
        new GetHotelList(weakAct, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void doAsyncDownlaod(boolean first) {
        // The newest download is the only chain that goes on: an older one, still running when a
        // refresh starts a new chain, drops its result.
        imgDownload = new DownloadImg(weakAct, first);
        // Runs on the default serial AsyncTask executor, unlike the list loads, which use the
        // thread pool.
        imgDownload.execute();
    }

    public void doAsyncTimeline(String url) {
        callAPI(24, url, null, null);
    }

    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Looks up the platform's own status bar dimension by name; when it is not found the id is
        // 0 and the height stays 0, so the back button gets only the 5 dp margin.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Applies the current search text to the given list, fills cm_l_adapater, shows or hides the
     * "not found" panel, then creates the adapter on the first call or notifies it later and stops
     * the refresh spinner. Nothing happens unless both the search field and the recycler view are
     * found.
     */
    public void drawHotels(List<HotelsModel> cm_l) {
        drawCountryOnce = true;
        RecyclerView rv = findViewById(R.id.countries_recycler_view);
        EditTextPlus cl_search = findViewById(R.id.country_list_search);
        if (cl_search != null) {
            String text = null;
            Editable searchText = cl_search.getText();
            if(searchText != null){
                text = searchText.toString().trim().toLowerCase();
            }

            if (rv != null) {
                // Reloads keep the user's query applied, e.g. query "sea" with a new list
                // [Seaside, Hilltop] shows only Seaside, the same rule the text watcher uses.
                if (text != null && !text.isEmpty()) {
                    final List<HotelsModel> filteredModelList = new ArrayList<>();
                    if(cm_l_adapater == null){
                        cm_l_adapater = new ArrayList<>();
                    }else {
                        cm_l_adapater.clear();
                    }

                    for (HotelsModel bean : cm_l) {
                        boolean matches = bean.getName().toLowerCase().contains(text);
                        if (matches) {
                            filteredModelList.add(bean);
                        }
                    }

                    cm_l_adapater.addAll(filteredModelList);
                    if(cm_l_adapater.size() > 0){
                        cl_err_ly.setVisibility(View.GONE);
                    }else{
                        cl_err_head.setText(lgm.getSorry_hotel_not_found());
                        cl_err_body.setText(lgm.getWe_couldnt_find_anything_matching_your_search_please_try_searching_other_keywords());
                        cl_err_ly.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With no query, the shown list becomes a copy of the whole list; an empty
                    // result still shows the "not found" panel.
                    if(cm_l_adapater == null){
                        cm_l_adapater = new ArrayList<>();
                        cm_l_adapater.addAll(cm_l);
                    }else {
                        cm_l_adapater.clear();
                        cm_l_adapater.addAll(cm_l);
                    }

                    if(cm_l_adapater.size() > 0){
                        cl_err_ly.setVisibility(View.GONE);
                    }else{
                        cl_err_head.setText(lgm.getSorry_hotel_not_found());
                        cl_err_body.setText(lgm.getWe_couldnt_find_anything_matching_your_search_please_try_searching_other_keywords());
                        cl_err_ly.setVisibility(View.VISIBLE);
                    }
                }
                
                if (clAdapter == null) {
                    // The adapter is built once from cm_l_adapater; later draws rely on refilling
                    // that same list and notifying.
                    clAdapter = displayLoginHotels(cm_l_adapater, cl_search, rv, this);
                } else {
                    clAdapter.notifyDataSetChanged();
                }
                
                sr_ly.setRefreshing(false);
            }
        }
    }

    /**
     * Wraps the request in a ShareActivity.LongRunningTask tagged with flag, which comes back as
     * the command number APICallback switches on: 24 from doAsyncTimeline and 25 from the timeline
     * redirect in GetHotelList.
     */
    public void callAPI(int flag, String url, JSONObject postDataJ, JSONObject callBackJ) {
        if (hotelSlideShowAsync == null) {
            hotelSlideShowAsync = new FakeAsyncTask();
        }
        ShareActivity.LongRunningTask longRunningTask = new ShareActivity.LongRunningTask(url,postDataJ,callBackJ,flag);
        FakeAsyncTask.Callback taskCallback = new APICallback();
        hotelSlideShowAsync.executeAsync(longRunningTask,taskCallback);
    }

    /**
     * Handles results of callAPI on whichever HotelListSlideShowActivity is the application's
     * current activity, which need not be the instance that sent the request.
     */
    class APICallback implements FakeAsyncTask.Callback {

        @Override
        public void onComplete(Object result) {
            // A null result or a finishing activity means nothing is done, not even clearing
            // loginInProgress.
            if(result != null && !isFinishing()){
                Activity currAct = AltetiaApplication.getInstance().getCurrAct();
                if (! (currAct instanceof HotelListSlideShowActivity))
                    return;

                final HotelListSlideShowActivity hotelSlideShowAct = (HotelListSlideShowActivity) currAct;
                // The result is read as the response model first, the command number second and
                // the HTTP-like status third; the fourth slot is not used here.
                Quadruple<TimeLineApiModel , Integer, Integer, Integer> q_result = (Quadruple<TimeLineApiModel, Integer, Integer, Integer>) result;
                int cmd = q_result.getSecond();

                switch (cmd) {
                    case 24:
                        Pair<TimeLineApiModel, Integer> pair = new Pair<>(q_result.getFirst(), q_result.getThird());
                        // Success stores the timeline model and session and opens HomeActivity
                        // while leaving this screen in place.
                        if (pair.second == 200) {
                            Core.getInstance().getDataHolder().setTimeLineApiModel(pair.first);
                            hotelSlideShowAct.saveSession(pair.first.getSession());
                            hotelSlideShowAct.startActivity(new Intent(hotelSlideShowAct, HomeActivity.class));
                        }else if (pair.second == 403){
                            // An empty redirect module only informs the user; no navigation
                            // follows.
                            if (pair.first.getRedirect().getModule().isEmpty()) {
                                hotelSlideShowAct.doOopsDialog(hotelSlideShowAct, hotelSlideShowAct.lgm.getOk(),
                                        hotelSlideShowAct.lgm.getYour_selected_hotel_is_inactive_or_access_denied(), true, false);
                            } else if (pair.first.getRedirect().getModule().equals("lite")) {
                                if (pair.first.getRedirect().getMessage().isEmpty()) {
                                    Intent intent = new Intent(hotelSlideShowAct, Splash.class);
                                    intent.putExtra("FORCE_HOME", true);
                                    intent.putExtra("back_url", pair.first.getRedirect().getUrl());
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    hotelSlideShowAct.startActivity(intent);
                                    hotelSlideShowAct.finish();
                                } else {
                                    hotelSlideShowAct.doRedirectDialog(hotelSlideShowAct, hotelSlideShowAct.lgm.getOk(),
                                            hotelSlideShowAct.lgm.getYour_selected_hotel_is_inactive_or_access_denied());
                                    hotelSlideShowAct.setRedirectListener(new ShareActivity.RedirectListener() {
                                        @Override
                                        public void onRedirect() {
                                            Intent intent = new Intent(hotelSlideShowAct, Splash.class);
                                            intent.putExtra("FORCE_HOME", true);
                                            intent.putExtra("back_url", pair.first.getRedirect().getUrl());
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            hotelSlideShowAct.startActivity(intent);
                                            hotelSlideShowAct.finish();
                                        }
                                    });
                                }
                            } else {
                                // Any other module opens the login screen, again right away when
                                // there is no message or after the dialog otherwise.
                                if (pair.first.getRedirect().getMessage().isEmpty()) {
                                    Intent intent = new Intent(hotelSlideShowAct, LoginSlideShowActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    hotelSlideShowAct.startActivity(intent);
                                    hotelSlideShowAct.finish();
                                } else {
                                    hotelSlideShowAct.doRedirectDialog(hotelSlideShowAct, hotelSlideShowAct.lgm.getOk(),
                                            hotelSlideShowAct.lgm.getYour_selected_hotel_is_inactive_or_access_denied());
                                    hotelSlideShowAct.setRedirectListener(new ShareActivity.RedirectListener() {
                                        @Override
                                        public void onRedirect() {
                                            Intent intent = new Intent(hotelSlideShowAct, LoginSlideShowActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            hotelSlideShowAct.startActivity(intent);
                                            hotelSlideShowAct.finish();
                                        }
                                    });
                                }
                            }
                        }

                        break;
                    case 25:
                        // The login request has answered, so the flag is cleared before any
                        // branch, including the error ones.
                        hotelSlideShowAct.loginInProgress = false;
                        Pair<TimeLineApiModel, Integer> pair1 = new Pair<>(q_result.getFirst(), q_result.getThird());
                        if (pair1.second == 200) {
                            Core.getInstance().getDataHolder().setTimeLineApiModel(pair1.first);
                            hotelSlideShowAct.saveSession(pair1.first.getSession());
                            // HomeActivity is given empty or default values for every notification
                            // extra, and this screen is finished.
                            Intent intent = new Intent(hotelSlideShowAct, HomeActivity.class);
                            intent.putExtra("notification",false);
                            intent.putExtra("notification_url", "");
                            intent.putExtra("notification_module", "");
                            intent.putExtra("notification_module_name", "");
                            intent.putExtra("notification_module_icon", "");
                            intent.putExtra("notification_module_type", "");
                            intent.putExtra("notification_module_chat_id", "");
                            intent.putExtra("notification_module_guest_id", "");
                            intent.putExtra("notification_module_hotel_id", "");
                            intent.putExtra("notification_module_profile", "");
                            intent.putExtra("notification_module_guest_type",-1);
                            intent.putExtra("notification_module_chat_staff_id",0);
                            intent.putExtra("notification_module_staff_id",0);
                            hotelSlideShowAct.startActivity(intent);
                            hotelSlideShowAct.finish();
                        }else if (pair1.second == 303) {
                            // A 303 saves the new session first, then opens the screen named by
                            // the redirect module.
                            hotelSlideShowAct.saveSession(pair1.first.getSession());
                            switch(pair1.first.getRedirect().getModule()){
                                case "hotellist":
                                    Intent intent = new Intent(hotelSlideShowAct, HotelListSlideShowActivity.class);
                                    intent.putExtra("back_url", pair1.first.getRedirect().getUrl());
                                    hotelSlideShowAct.startActivity(intent);
                                    hotelSlideShowAct.finish();
                                    break;
                                case "countrylist":
                                    intent = new Intent(hotelSlideShowAct, CountryListSlideShowActivity.class);
                                    intent.putExtra("back_url", pair1.first.getRedirect().getUrl());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    hotelSlideShowAct.startActivity(intent);
                                    hotelSlideShowAct.finish();
                                    break;
                                // Any other module reopens this same screen without a back URL.
                                default:
                                    hotelSlideShowAct.startActivity(new Intent(hotelSlideShowAct, HotelListSlideShowActivity.class));
                                    hotelSlideShowAct.finish();
                                    break;
                            }
                        }else{
                            // Status 102 shows the no-internet label; every other status, 101
                            // included, shows the generic error label.
                            String errorMsg = hotelSlideShowAct.lgm.getError();
                            if (pair1.second == 102){
                                errorMsg = hotelSlideShowAct.lgm.getNo_internet_found();
                            }else if (pair1.second != 101){
                                errorMsg = hotelSlideShowAct.lgm.getError();
                            }
                            Snackbar.make(hotelSlideShowAct.rootView, errorMsg, Snackbar.LENGTH_SHORT).show();
                        }
                        break;
                }

            }
        }
    }

    /**
     * Loads the hotel list in the background and applies the server's answer on the main thread.
     * The status code in the second slot of the pair picks the branch: 200 shows the list, 204
     * shows the empty-listing message, and 303 follows a redirect. Any other code only stops the
     * refresh spinner.
     */
    static class GetHotelList extends AsyncTask<Void, Void, Void> {
        /**
         * Weak reference to the activity that started the load.
         */
        WeakReference<HotelListSlideShowActivity>                  weakAct;
        /**
         * True for loads started by the swipe gesture; it turns off from_country_clicked and
         * redirect dialogs.
         */
        boolean fromPullToRefresh;
        /**
         * Service answer: the hotel list model and the status code onPostExecute switches on.
         */
        Pair<HotelListModel, Integer>              pair;
        private GetHotelList(WeakReference<HotelListSlideShowActivity> weakAct, boolean fromPullToRefresh) {
            this.weakAct = weakAct;
            this.fromPullToRefresh = fromPullToRefresh;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Background priority raised one step toward foreground, so the load runs ahead of
            // plain background work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);

            boolean from_country_clicked = false;
            // The flag goes to the service only on the first load; e.g. a pull-to-refresh after
            // arriving from a country tap sends false.
            if (!fromPullToRefresh && weakAct.get().from_country_clicked) {
                from_country_clicked = true;
            }

            // Blocking service call on the pool thread; its result is only read on the main thread
            // in onPostExecute.
            pair = Core.getInstance().getAppService().getHotelList(weakAct.get().back_url, from_country_clicked);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // If the activity has been collected, the answer is dropped.
            HotelListSlideShowActivity hotelSlideShowAct = weakAct.get();
            if (hotelSlideShowAct != null) {
                boolean listDrawn = false;
                // 200: store the session, reset the image queue and start a fresh download chain,
                // then draw the new list.
                if (pair.second == 200) {
                    hotelSlideShowAct.saveSession(pair.first.getSession());
                    hotelSlideShowAct.backBtn.setVisibility(View.VISIBLE);
                    hotelSlideShowAct.real_back_url = pair.first.getBack_url();

                    List<String> items = pair.first.getCountryImages().getList();
                    // Replaces the full list, so search now filters over the new hotels.
                    hotelSlideShowAct.cm_l = pair.first.getHotels().getList();
                    hotelSlideShowAct.downloadRequiredImgs.clear();
                    hotelSlideShowAct.downloadRequiredImgs.addAll(items);
                    // The new chain replaces imgDownload, so any older download still running
                    // discards its bitmap when it completes.
                    hotelSlideShowAct.doAsyncDownlaod(true);

                    hotelSlideShowAct.drawHotels(hotelSlideShowAct.cm_l);

                    listDrawn = true;
                }else if (pair.second == 204) {
                    hotelSlideShowAct.saveSession(pair.first.getSession());
                    hotelSlideShowAct.downloadRequiredImgs.clear();
                    // Hotels listed by an earlier load are gone from the list and the search.
                    hotelSlideShowAct.cm_l = new ArrayList<>();
                    hotelSlideShowAct.drawHotels(hotelSlideShowAct.cm_l);

                    hotelSlideShowAct.saveSession(pair.first.getSession());
                    hotelSlideShowAct.real_back_url = "";
                    hotelSlideShowAct.cl_err_head.setText(hotelSlideShowAct.lgm.getSorry_hotel_not_found());
                    hotelSlideShowAct.cl_err_body.setText(hotelSlideShowAct.lgm.getThere_is_no_hotel_in_your_listing_please_create_and_add_hotel_to_proceed());
                    hotelSlideShowAct.cl_err_ly.setVisibility(View.VISIBLE);
                    hotelSlideShowAct.backBtn.setVisibility(View.INVISIBLE);
                }else if (pair.second == 303) {
                    hotelSlideShowAct.saveSession(pair.first.getSession());
                    hotelSlideShowAct.real_back_url = pair.first.getBack_url();

                    if (!pair.first.getRedirect().getModule().toLowerCase().isEmpty()) {
                        // Java matches case labels by value, so "timeline" and "countrylist" are
                        // still reached although they are written after default.
                        switch (pair.first.getRedirect().getModule().toLowerCase()) {
                            case"lite":
                                if (!fromPullToRefresh && !pair.first.getRedirect().getMessage().isEmpty()) {
                                    hotelSlideShowAct.doRedirectDialog(hotelSlideShowAct,
                                            hotelSlideShowAct.lgm.getOk(),
                                            pair.first.getRedirect().getMessage());
                                    hotelSlideShowAct.setRedirectListener(new ShareActivity.RedirectListener() {
                                        @Override
                                        public void onRedirect() {
                                            Intent intent = new Intent(hotelSlideShowAct, Splash.class);
                                            intent.putExtra("FORCE_HOME", true);
                                            intent.putExtra("back_url", pair.first.getRedirect().getUrl());
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            hotelSlideShowAct.startActivity(intent);
                                            hotelSlideShowAct.finish();
                                        }
                                    });
                                } else {
                                    Intent intent = new Intent(hotelSlideShowAct, Splash.class);
                                    intent.putExtra("FORCE_HOME", true);
                                    intent.putExtra("back_url", pair.first.getRedirect().getUrl());
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    hotelSlideShowAct.startActivity(intent);
                                    hotelSlideShowAct.finish();
                                }
                                break;
                            // Any module other than the three named ones goes to the login screen.
                            default:
                                if (!fromPullToRefresh && !pair.first.getRedirect().getMessage().isEmpty()) {
                                    hotelSlideShowAct.doRedirectDialog(hotelSlideShowAct,
                                            hotelSlideShowAct.lgm.getOk(),
                                            pair.first.getRedirect().getMessage());
                                    hotelSlideShowAct.setRedirectListener(new ShareActivity.RedirectListener() {
                                        @Override
                                        public void onRedirect() {
                                            Intent intent = new Intent(hotelSlideShowAct, LoginSlideShowActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            hotelSlideShowAct.startActivity(intent);
                                            hotelSlideShowAct.finish();
                                        }
                                    });
                                } else {
                                    Intent intent = new Intent(hotelSlideShowAct, LoginSlideShowActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    hotelSlideShowAct.startActivity(intent);
                                    hotelSlideShowAct.finish();
                                }
                                break;
                            case "timeline":
                                if (!fromPullToRefresh && !pair.first.getRedirect().getMessage().isEmpty()) {
                                    hotelSlideShowAct.doRedirectDialog(hotelSlideShowAct,
                                            hotelSlideShowAct.lgm.getOk(),
                                            pair.first.getRedirect().getMessage());
                                    hotelSlideShowAct.setRedirectListener(new ShareActivity.RedirectListener() {
                                        @Override
                                        public void onRedirect() {
                                            // Command 25 is handled by APICallback, which opens
                                            // HomeActivity or follows a further redirect.
                                            hotelSlideShowAct.callAPI(25, pair.first.getRedirect().getUrl(), null, null);
                                        }
                                    });
                                } else {
                                    hotelSlideShowAct.callAPI(25, pair.first.getRedirect().getUrl(), null, null);
                                }
                                break;
                            // Opens the country list with the redirect's URL as its back URL.
                            case "countrylist":
                                if (!fromPullToRefresh && !pair.first.getRedirect().getMessage().isEmpty()) {
                                    hotelSlideShowAct.doRedirectDialog(hotelSlideShowAct,
                                            hotelSlideShowAct.lgm.getOk(),
                                            pair.first.getRedirect().getMessage());
                                    hotelSlideShowAct.setRedirectListener(new ShareActivity.RedirectListener() {
                                        @Override
                                        public void onRedirect() {
                                            Intent intent = new Intent(hotelSlideShowAct, CountryListSlideShowActivity.class);
                                            intent.putExtra("back_url", pair.first.getRedirect().getUrl());
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            hotelSlideShowAct.startActivity(intent);
                                            hotelSlideShowAct.finish();
                                        }
                                    });
                                } else {
                                    Intent intent = new Intent(hotelSlideShowAct, CountryListSlideShowActivity.class);
                                    intent.putExtra("back_url", pair.first.getRedirect().getUrl());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    hotelSlideShowAct.startActivity(intent);
                                    hotelSlideShowAct.finish();
                                }
                                break;
                        }
                    }
                }

                // For 200, 204 and 303 this block has the final say on the back button: e.g. a 204
                // answer with a non-empty back URL makes it visible again after it was hidden
                // above.
                if (pair.second == 200 || pair.second == 204 || pair.second == 303) {
                    if (pair.first.getBack_url().isEmpty()) {
                        hotelSlideShowAct.real_back_url = "";
                        hotelSlideShowAct.backBtn.setVisibility(View.INVISIBLE);
                    } else {
                        hotelSlideShowAct.real_back_url = pair.first.getBack_url();
                        hotelSlideShowAct.backBtn.setVisibility(View.VISIBLE);
                    }
                }


                // A 200 result has its refresh spinner stopped by drawHotels; every other result
                // stops it here.
                if (!listDrawn) {
                    // Handles 204, 303 and any other status, including codes with no branch above.
                    hotelSlideShowAct.sr_ly.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Fetches the image at the head of downloadRequiredImgs and adds it to the inherited image
     * list; on success it starts the next download and on failure retries after 5 seconds. first
     * marks the download that begins a new chain, which trims the image list to its first entry
     * before adding.
     */
    static class DownloadImg extends AsyncTask<Void, Void, Bitmap> {
        WeakReference<HotelListSlideShowActivity> weakAct;
        String                 img_url;
        boolean first;

        private DownloadImg(WeakReference<HotelListSlideShowActivity> weakAct, boolean first) {
            this.weakAct = weakAct;
            this.first = first;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                // With an empty queue no download is tried, img_url stays null and the task
                // returns null.
                if(weakAct.get().downloadRequiredImgs.size() >0){
                    img_url = weakAct.get().downloadRequiredImgs.get(0);
                    // Picasso's get() loads synchronously, which is allowed here because
                    // doInBackground runs off the main thread.
                    return Picasso.get().load(img_url).get();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap imageBitmap) {
            super.onPostExecute(imageBitmap);
            HotelListSlideShowActivity slideShowAct = weakAct.get();
            // Results are used only by the newest task of the newest chain; a task replaced by a
            // refresh, or by the next link of its own chain, does nothing.
            if (slideShowAct != null && slideShowAct.imgDownload == this) {
                try {
                    if (!slideShowAct.isFinishing()) {
                        if (imageBitmap != null) {
                            // The URL is removed from the queue only after its bitmap arrives. A
                            // failed download moves it to the back, so the retry fetches the
                            // next image and this one again later. If the queue was cleared in the
                            // meantime, remove(0) throws IndexOutOfBoundsException, which the
                            // catch below swallows.
                            weakAct.get().downloadRequiredImgs.remove(0);

                            // A new chain keeps only the first entry of imgFL and drops the rest,
                            // e.g. [a, b, c] becomes [a], and then holds two entries once the new
                            // bitmap is added.
                            if (first) {
                                int i = 0;
                                Iterator it = slideShowAct.imgFL.iterator();
                                while (it.hasNext()) {
                                    it.next();
                                    if (i != 0) {
                                        it.remove();
                                    }
                                    i++;
                                }
                            }
                            slideShowAct.imgFL.add(imageBitmap);

                            // Two entries means the first downloaded image now sits beside the
                            // kept first entry.
                            if (slideShowAct.imgFL.size() == 2) {
                                slideShowAct.firstImgSet = false;
                            }

                            // A new chain marks the animation as not started so tryAnim below can
                            // begin again with the new images.
                            if (first) {
                                slideShowAct.animStarted = false;
                            }

                            slideShowAct.tryAnim(img_url);

                            slideShowAct.setSlideVisible();

                            // Each success starts the next download with first false, so later
                            // images are appended without trimming.
                            if(slideShowAct.downloadRequiredImgs.size() > 0){
                                slideShowAct.doAsyncDownlaod(false);
                            }
                        }else{
                            // Retry the download after a delay, the failed URL behind the others
                            if (slideShowAct.downloadRequiredImgs.remove(img_url)) {
                                slideShowAct.downloadRequiredImgs.add(img_url);
                            }
                            // The Handler is created in onPostExecute, on the main thread, so the
                            // retry runs there after 5000 ms.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HotelListSlideShowActivity slideShowAct = weakAct.get();
                                    // The retry goes ahead only if the activity is alive, not
                                    // finishing, still on this chain and the queue is not empty;
                                    // first is kept, so a failed first download retries as first.
                                    if (slideShowAct != null && !slideShowAct.isFinishing() && slideShowAct.imgDownload == DownloadImg.this) {
                                        if(slideShowAct.downloadRequiredImgs.size() > 0){
                                            slideShowAct.doAsyncDownlaod(first);
                                        }
                                    }
                                }
                            }, 5000);
                        }
                    }
                }catch (IndexOutOfBoundsException e){return;}
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the back button is hidden, which is the case whenever the last
        // answer had an empty back URL.
        if (findViewById(R.id.back_btn).getVisibility() != View.VISIBLE)
            return;
        // The inherited back handling runs first, then the country list is opened in a new task
        // with the latest server back URL.
        super.onBackPressed();
        Intent intent = new Intent(this, CountryListSlideShowActivity.class);
        intent.putExtra("back_url", real_back_url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
