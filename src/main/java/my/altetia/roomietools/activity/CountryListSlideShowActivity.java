/*
 * Shows a searchable list of countries over a slideshow background, loading the list and the slide
 * images in background tasks. onCreate sets up the search box and pull-to-refresh, then starts
 * GetCountryList. On status 200 that task saves the session, fills the image URL queue, starts a
 * DownloadImg chain and calls drawCountries; on status 303 it sends the user to Splash or
 * LoginSlideShowActivity. cm_l holds the full list and cm_l_adapater the filtered rows shown by
 * the adapter, and both the search watcher and drawCountries rebuild that filtered list in place.
 * imgDownload marks the one download chain whose results are still used.
 */
package my.altetia.roomietools.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.adapter.CountryListAdapter;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.model.CountriesModel;
import my.altetia.roomietools.model.CountryListModel;
import my.altetia.roomietools.model.Labels;
import my.altetia.roomietools.utils.EditTextPlus;
import my.altetia.roomietools.utils.TextViewPlus;
import my.altetia.roomietools.utils.ToolsUtils;

public class CountryListSlideShowActivity extends SlideShowActivity {
    /**
     * Handed to every background task so that it can reach the activity without holding it; each
     * onPostExecute checks for a cleared reference before touching the screen.
     */
    public final WeakReference<CountryListSlideShowActivity> weakAct = new WeakReference<CountryListSlideShowActivity>(this);
    boolean passwdVisible = false;
    Labels lm;
    volatile boolean loginInProgress = false;
    /**
     * Full country list from the last successful load; it is replaced by reference on each status
     * 200 response, and the search always filters from it.
     */
    volatile List<CountriesModel> cm_l = new ArrayList<CountriesModel>();
    /**
     * Filtered rows given to the adapter when it is created. It is created in drawCountries and
     * then only cleared and refilled, so the adapter keeps seeing the same list object.
     */
    volatile List<CountriesModel> cm_l_adapater;
    CountryListAdapter clAdapter;
    TextViewPlus cl_err_body;
    TextViewPlus cl_err_head;
    LinearLayout cl_err_ly;
    SwipeRefreshLayout sr_ly;
    String back_url;
    /**
     * Set to true by each drawCountries call.
     */
    volatile boolean drawCountryOnce;
    /**
     * Queue of slide image URLs. The head is downloaded next, a success removes it, and a failure
     * moves it to the back.
     */
    public volatile List<String> downloadRequiredImgs = new ArrayList<>();
    /**
     * The newest DownloadImg; results from any other instance are ignored in onPostExecute.
     */
    DownloadImg imgDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These inherited slideshow fields are assigned after super.onCreate and before the layout
        // is inflated.
        MODULE_ID = 2;
        modulePref = "slideShowImagesCountry";
        staticWallpaper = R.drawable.country_list_default;
        Bundle in = getIntent().getExtras();
        if (in != null) {
            // Null when the extra is absent; GetCountryList passes it to the country list request.
            back_url = in.getString("back_url", null);
        }
        setContentView(R.layout.activity_country_list_slideshow);
        lm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();
        cl_err_ly = findViewById(R.id.country_search_err_msg_ly);
        cl_err_head = findViewById(R.id.country_search_err_msg_head);
        cl_err_body = findViewById(R.id.country_search_err_msg_body);
        cl_err_head.setText(lm.getSorry_country_not_found());
        cl_err_body.setText(lm.getWe_couldnt_find_anything_matching_your_search_please_try_searching_other_keywords());
        EditTextPlus searchEdit = findViewById(R.id.country_list_search);
        if (searchEdit != null) {
            searchEdit.setIncludeFontPadding(false);
            // The emoji filter is applied to the query as it is typed.
            searchEdit.setFilters(new InputFilter[]{new ToolsUtils.EmojiExcludeFilter()});
            searchEdit.setHint(lm.getSearch_country());

            Drawable searchIcon = ContextCompat.getDrawable(CountryListSlideShowActivity.this, R.drawable.country_list_magnifier);
            // The icon is a square of 55% of the line height, e.g. a 40 px line gives round(22.0)
            // = 22 px per side.
            int height = (int) Math.round(searchEdit.getLineHeight() * 0.55);
            if (searchIcon != null) {
                searchIcon.setBounds(0, 0, height, height);
                searchEdit.setCompoundDrawables(searchIcon, null, null, null);
            }

            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public synchronized void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The query is trimmed and lowercased, and getName() gives the country name in
                    // lower case, so the match ignores case.
                    String text = editable.toString().trim().toLowerCase();
                    // clAdapter exists only after drawCountries has created cm_l_adapater, so this
                    // check also keeps the clear below from running on a null list. Without a
                    // loaded list, any change in the text shows the not-found message, even when
                    // the text is empty.
                    if (clAdapter != null && cm_l.size() > 0) {
                        List<CountriesModel> tempList = new ArrayList<>();
                        // Empty text restores every country and hides the message.
                        if (text.isEmpty()) {
                            tempList.addAll(cm_l);
                            cl_err_ly.setVisibility(View.GONE);
                        } else {
                            for (CountriesModel suggestion : cm_l) {
                                String country_name = suggestion.getName();
                                if (country_name.contains(text)) {
                                    tempList.add(suggestion);
                                }
                            }
                            if (tempList.size() > 0) {
                                cl_err_ly.setVisibility(View.GONE);
                            } else {
                                cl_err_ly.setVisibility(View.VISIBLE);
                            }
                        }
                        // The list is refilled in place rather than replaced, because the adapter
                        // holds this exact object.
                        cm_l_adapater.clear();
                        cm_l_adapater.addAll(tempList);
                        clAdapter.notifyDataSetChanged();
                    } else {
                        cl_err_ly.setVisibility(View.VISIBLE);
                    }

                }
            });
        }

        sr_ly = findViewById(R.id.pull_to_refresh_ly);
        sr_ly.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh passes true, so a redirect response navigates at once instead of
                // showing a dialog.
                new GetCountryList(weakAct, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // The first load passes false, so a redirect is first announced in a dialog.
        new GetCountryList(weakAct, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void doAsyncDownlaod(boolean first) {
        // The newest download is the only chain that goes on: an older one, still running when a
        // refresh starts a new chain, drops its result.
        imgDownload = new DownloadImg(weakAct, first);
        imgDownload.execute();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    static class GetCountryList extends AsyncTask<Void, Void, Void> {
        WeakReference<CountryListSlideShowActivity> weakAct;
        Pair<CountryListModel, Integer> countryModelIntegerPair;
        private boolean fromPullToRefresh;

        private GetCountryList(WeakReference<CountryListSlideShowActivity> weakAct, boolean fromPullToRefresh) {
            this.weakAct = weakAct;
            this.fromPullToRefresh = fromPullToRefresh;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // just above background priority
            android.os.Process.setThreadPriority(9);
            // Blocking request on the worker thread. The pair holds the parsed model and a status
            // code, which onPostExecute checks on the main thread.
            countryModelIntegerPair = Core.getInstance().getAppService().getCountryList(weakAct.get().back_url);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            boolean pullToRefreshDisable = false;
            CountryListSlideShowActivity countryAct = weakAct.get();
            // If the activity is gone, the result is dropped and no UI is touched.
            if (countryAct != null) {
                if (countryModelIntegerPair.second == 200) {
                    // The session is saved before the list is used.
                    countryAct.saveSession(countryModelIntegerPair.first.getSession());
                    List<String> downloadRequiredImgs = countryModelIntegerPair.first.getCountryImages().getList();
                    countryAct.cm_l = countryModelIntegerPair.first.getCountry().getList();
                    // The queue is replaced before the new chain starts, so its first download
                    // reads the new head. Because first is true, the first image that arrives
                    // clears the old slides.
                    countryAct.downloadRequiredImgs.clear();
                    countryAct.downloadRequiredImgs.addAll(downloadRequiredImgs);
                    countryAct.doAsyncDownlaod(true);
                    // drawCountries also stops the refresh spinner, but only when the search box
                    // and recycler view are found.
                    countryAct.drawCountries(countryAct.cm_l);
                } else {
                    // Every non-200 status stops the spinner. Only 303 gets further handling, and
                    // any other status leaves the current list as it is.
                    pullToRefreshDisable = true;
                    switch (countryModelIntegerPair.second) {
                        case 303:
                            String redirectLocation = countryModelIntegerPair.first.getRedirect().getModule();
                            // A module of "lite" goes back to Splash with the redirect URL; any
                            // other module goes to the login slideshow.
                            switch (redirectLocation) {
                                case "lite":
                                    if (fromPullToRefresh) {
                                        Intent intent = new Intent(countryAct, Splash.class);
                                        intent.putExtra("FORCE_HOME", true);
                                        intent.putExtra("back_url", countryModelIntegerPair.first.getRedirect().getUrl());
                                        // NEW_TASK together with CLEAR_TASK empties the back
                                        // stack, so Splash becomes the only screen.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        countryAct.startActivity(intent);
                                        countryAct.finish();
                                        break;
                                    } else {
                                        // The dialog shows the redirect message with an OK label,
                                        // and navigation waits until the listener's onRedirect
                                        // runs.
                                        countryAct.doRedirectDialog(countryAct, countryAct.lm.getOk(), countryModelIntegerPair.first.getRedirect().getMessage());
                                        countryAct.setRedirectListener(new ShareActivity.RedirectListener() {
                                            @Override
                                            public void onRedirect() {
                                                Intent intent = new Intent(countryAct, Splash.class);
                                                intent.putExtra("FORCE_HOME", true);
                                                intent.putExtra("back_url", countryModelIntegerPair.first.getRedirect().getUrl());
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                countryAct.startActivity(intent);
                                                countryAct.finish();
                                            }
                                        });
                                    }
                                    break;
                                default:
                                    if (fromPullToRefresh) {
                                        Intent intent = new Intent(countryAct, LoginSlideShowActivity.class);
                                        // Only NEW_TASK is set here, so the back stack is kept and
                                        // only this activity finishes.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        countryAct.startActivity(intent);
                                        countryAct.finish();
                                    } else {
                                        countryAct.doRedirectDialog(countryAct, countryAct.lm.getOk(), countryModelIntegerPair.first.getRedirect().getMessage());
                                        countryAct.setRedirectListener(new ShareActivity.RedirectListener() {
                                            @Override
                                            public void onRedirect() {
                                                Intent intent = new Intent(countryAct, LoginSlideShowActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                countryAct.startActivity(intent);
                                                countryAct.finish();
                                            }
                                        });
                                    }
                                    break;
                            }
                            break;
                    }
                }
                if (pullToRefreshDisable) {
                    countryAct.sr_ly.setRefreshing(false);
                }
            }
        }
    }


    /**
     * Rebuilds cm_l_adapater from the given list, reapplying any text already in the search box so
     * that a refresh keeps the user's filter. For example, with the query "ind" and the names
     * india, indonesia and iran, two rows remain and the not-found message is hidden. The adapter
     * is created on the first call and only notified on later ones.
     */
    public void drawCountries(List<CountriesModel> cm_l) {
        drawCountryOnce = true;
        RecyclerView countryRv;
        countryRv = findViewById(R.id.countries_recycler_view);
        EditTextPlus searchEdit = findViewById(R.id.country_list_search);
        if (searchEdit != null) {
            Editable searchEditText = searchEdit.getText();
            String tempSearchedText = null;
            if (searchEditText != null) {
                // Trimmed and lowercased as in the text watcher.
                tempSearchedText = searchEditText.toString().trim().toLowerCase();
            }
            if (countryRv != null) {
                // A null or blank query falls through to the branch that shows the whole list.
                if (tempSearchedText != null && !tempSearchedText.isEmpty()) {
                    List<CountriesModel> tempList = new ArrayList<>();
                    if (cm_l_adapater == null) {
                        cm_l_adapater = new ArrayList<>();
                    } else {
                        cm_l_adapater.clear();
                    }
                    for (CountriesModel item : cm_l) {
                        if (item.getName().contains(tempSearchedText)) {
                            tempList.add(item);
                        }
                    }
                    cm_l_adapater.addAll(tempList);
                    if (cm_l_adapater.size() > 0) {
                        cl_err_ly.setVisibility(View.GONE);
                    } else {
                        cl_err_ly.setVisibility(View.VISIBLE);
                    }
                } else {
                    // An empty server list also shows the not-found message.
                    if (cm_l_adapater == null) {
                        cm_l_adapater = new ArrayList<>();
                        cm_l_adapater.addAll(cm_l);
                    } else {
                        cm_l_adapater.clear();
                        cm_l_adapater.addAll(cm_l);
                    }
                    if (cm_l_adapater.size() > 0) {
                        cl_err_ly.setVisibility(View.GONE);
                    } else {
                        cl_err_ly.setVisibility(View.VISIBLE);
                    }
                }
                if (clAdapter == null) {
                    // The adapter is built once around cm_l_adapater, which is why every later
                    // change refills that same list.
                    clAdapter = displayLoginCountries(cm_l_adapater, searchEdit, countryRv, this);
                } else {
                    clAdapter.notifyDataSetChanged();
                }
                // The spinner stops after a successful redraw, whether the load came from onCreate
                // or from a pull.
                sr_ly.setRefreshing(false);
            }
        }
    }

    /**
     * DownloadImg downloads the queued images one at a time. Each successful download schedules
     * the next, so at most one download is in flight per chain, and a new chain replaces the old.
     */
    static class DownloadImg extends AsyncTask<Void, Void, Bitmap> {
        WeakReference<CountryListSlideShowActivity> weakAct;
        String img_url;
        boolean first;

        private DownloadImg(WeakReference<CountryListSlideShowActivity> weakAct, boolean first) {
            this.weakAct = weakAct;
            this.first = first;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                // Only the head of the queue is read here. It is removed in onPostExecute after a
                // bitmap arrives; a failed URL moves to the back of the queue and is retried.
                if (weakAct.get().downloadRequiredImgs.size() > 0) {
                    img_url = weakAct.get().downloadRequiredImgs.get(0);
                    // Picasso's get() loads synchronously, which is allowed here because this runs
                    // on the worker thread; any exception leaves the result null.
                    return Picasso.get().load(img_url).get();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            CountryListSlideShowActivity countryAct = weakAct.get();
            // A chain that has been replaced by a newer doAsyncDownlaod call stops here without
            // changing the slides or the queue.
            if (countryAct != null && countryAct.imgDownload == this) {
                try {
                    if (!countryAct.isFinishing()) {
                        if (bitmap != null) {
                            weakAct.get().downloadRequiredImgs.remove(0);
                            // Only the first image of a new chain clears the slides already shown,
                            // so old images stay visible until a replacement arrives.
                            if (first) {
                                Iterator<Bitmap> iter = countryAct.imgFL.iterator();
                                while (iter.hasNext()) {
                                    iter.next();
                                    iter.remove();
                                }
                            }
                            countryAct.imgFL.add(bitmap);
                            // firstImgSet is reset only when this bitmap is the only slide, which
                            // is always the case after a first-image clear.
                            if (countryAct.imgFL.size() == 1) {
                                countryAct.firstImgSet = false;
                            }
                            if (first) {
                                countryAct.animStarted = false;
                            }
                            countryAct.tryAnim(img_url);
                            countryAct.setSlideVisible();
                            // Later downloads in the chain pass false, so they append slides
                            // instead of clearing them.
                            if (countryAct.downloadRequiredImgs.size() > 0) {
                                countryAct.doAsyncDownlaod(false);
                            }
                        } else {
                            // A failed or empty download is retried after 5000 ms with the same
                            // first flag, the failed URL behind the others. The retry stops once
                            // the activity is finishing or the queue is empty.
                            if (countryAct.downloadRequiredImgs.remove(img_url)) {
                                countryAct.downloadRequiredImgs.add(img_url);
                            }
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CountryListSlideShowActivity countryAct = weakAct.get();
                                    // The retry goes ahead only if this task is still the current
                                    // chain, which stops an old chain from restarting after a
                                    // refresh.
                                    if (countryAct != null && !countryAct.isFinishing() && countryAct.imgDownload == DownloadImg.this && countryAct.downloadRequiredImgs.size() > 0) {
                                        countryAct.doAsyncDownlaod(first);
                                    }
                                }
                            }, 5000);
                        }
                    }
                } catch (IndexOutOfBoundsException e) {

                }
            }
        }
    }

    /**
     * The body is empty and super is not called, so the back key does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
