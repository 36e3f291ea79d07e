/*
 * Shows a tickable list of staff loaded from a URL passed in the intent. The user selects members
 * one by one or all at once, then either opens GroupActivity with the selection or, in group-info
 * mode, posts the selected ids to an update URL. Both requests go through one FakeAsyncTask, and
 * APICallback routes each result by task type, 14 for load and 18 for update, into
 * apiStaffListCallback. The adapter, the select-all toggle, the search filter and the floating
 * button all work on staffList, while setupUI keeps countMember and isSelectedAll consistent. The
 * selection reaches other screens through Core's data holder.
 */
package my.altetia.roomietools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.adapter.StaffListAdapter;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.CoreActivity;
import my.altetia.roomietools.core.FakeAsyncTask;
import my.altetia.roomietools.model.GroupStaffModel;
import my.altetia.roomietools.utils.Quadruple;
import my.altetia.roomietools.utils.TextViewPlus;
import my.altetia.roomietools.utils.ToolsUtils;
import my.altetia.roomietools.utils.cloud.ProgressDialogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffListActivity extends CoreActivity {

    private TextViewPlus toolbarTitle;
    private LinearLayout layoutCountStaff, layoutStaffNotFound;
    private ImageView imgSelectAll, menu;
    private TextViewPlus txtCountMember, txtStaffNotFound, txtNotFoundSearch;
    private RecyclerView recyclerView;
    private MaterialSearchView searchView;
    private StaffListAdapter adapter;

    /**
     * The adapter is built on this same list instance, so the load callback's addAll plus
     * notifyDataSetChanged is what fills the rows; the list is only appended to, never reassigned.
     */
    private List<GroupStaffModel.Staffs.StaffModel> staffList = new ArrayList<>();
    private boolean isSelectedAll = false;
    /**
     * Number of ticked staff, changed by one per row toggle and set wholesale by select-all or the
     * load response.
     */
    private int countMember = 0;
    /**
     * Set only in group-info mode from the load response; updateStaffList posts to it.
     */
    private String updateUrl;

    private boolean isGroupInfo;

    /**
     * Created on first use and reused for both the load and the update request.
     */
    FakeAsyncTask memberListAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_list);

        searchView = findViewById(R.id.search_view);
        layoutCountStaff = findViewById(R.id.layout_member_participate);
        LinearLayout layoutSelectAll = findViewById(R.id.layout_select_all);
        layoutStaffNotFound = findViewById(R.id.layout_staff_not_found);
        txtCountMember = findViewById(R.id.txt_count_member);
        txtStaffNotFound = findViewById(R.id.txt_staff_not_found);
        txtNotFoundSearch = findViewById(R.id.txt_not_find_search);
        imgSelectAll = findViewById(R.id.img_select_all);
        menu = findViewById(R.id.fab);

        txtStaffNotFound.setText(lm.getSorry_record_not_found());
        txtNotFoundSearch.setText(lm.getWe_couldnt_find_anything_matching_your_search_please_try_searching_other_keywords());


        recyclerView = findViewById(R.id.recyclerView_member_list);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new StaffListAdapter(staffList, true);
        recyclerView.setAdapter(adapter);

        // Each toggle moves countMember by one, then setupUI(false) derives the select-all icon
        // from the count: with 5 staff and 4 ticked, ticking the fifth gives 5 == 5 and the icon
        // shows ticked.
        adapter.setGroupMemberListener(new StaffListAdapter.GroupMemberListener() {
            @Override
            public void onItemSelected(int position, boolean isSelect) {
                adapter.notifyItemChanged(position);
                countMember = isSelect ? countMember + 1 : countMember - 1;
                setupUI(false);
            }
        });

        // Rows are set to the negation of the old isSelectedAll before setupUI(true) flips it, so
        // this order matters; reversing it would write the wrong value to every row.
        layoutSelectAll.setOnClickListener(view -> {
            for (int a = 0; a < staffList.size(); a++) {
                staffList.get(a).setIs_participant(!isSelectedAll);
            }
            adapter.notifyDataSetChanged();
            setupUI(true);
        });

        // Collects every staff whose participant flag is set, across the full list rather than
        // only the filtered rows.
        menu.setOnClickListener(view -> {
            List<GroupStaffModel.Staffs.StaffModel> selectedStaffList = new ArrayList<>();
            for (GroupStaffModel.Staffs.StaffModel staff : staffList) {
                if (staff.isIs_participant()) {
                    selectedStaffList.add(staff);
                }
            }

            // The selection is stored before either branch. GroupActivity reads it directly; in
            // group-info mode the server's list replaces it once the update is flagged.
            Core.getInstance().getDataHolder().setSelectedStaffList(selectedStaffList);
            // Group-info mode sends the ids to the server and navigates after the response;
            // otherwise GroupActivity opens at once with both edit icons hidden and the count.
            if (isGroupInfo) {
                updateStaffList(selectedStaffList);
            } else {
                Intent intent = new Intent(this, GroupActivity.class);
                intent.putExtra("show_edit_icon_group_name", false);
                intent.putExtra("show_edit_icon_group_staff", false);
                intent.putExtra("count_member", countMember);
                startActivity(intent);
            }
        });

        // Created before getMemberList, which shows it as soon as a request starts.
        progressDialog = new ProgressDialogUtil().setupLoadingDialog(this, lm.getLoading(), false);

        setSearchBarAct();

        // Stays empty when there is no intent, and getMemberList skips the load for an empty URL.
        String url = "";
        if (getIntent() != null) {
            url = getIntent().getStringExtra("staffList_url");
            isGroupInfo = getIntent().getBooleanExtra("is_group_info", false);
            if (isGroupInfo) {
                // Relies on toolbarTitle having been assigned in initToolbar before this point.
                toolbarTitle.setText(Core.getInstance().getDataHolder().getGroupInfoRoom());
            }
        }

        getMemberList(url);

        // Grows the inherited icon by 10 dp in each dimension; if the conversion returns 27.5 px
        // it rounds to 28, so a 60 px icon becomes 88 px. The cast requires the icon's parent to
        // be a LinearLayout.
        float padding = ToolsUtils.convertDpToPixel(10, this);
        int paddingPixel = Math.round(padding);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
        int height = params.height + paddingPixel;
        int width = params.width + paddingPixel;
        params.height = height;
        params.width = width;
        icon.requestLayout();
    }

    private void getMemberList(String url) {
        // An empty URL leaves the list empty and shows no dialog.
        if (!"".equals(url)) {
            progressDialog.show();
            if (memberListAsync == null) {
                memberListAsync = new FakeAsyncTask();
            }
            // Task type 14 carries the URL with no request body; the type comes back in the result
            // so APICallback can route it.
            memberListAsync.executeAsync(new ShareActivity.LongRunningTask(url, null, null, 14), new APICallback());
        }
    }

    private void updateStaffList(List<GroupStaffModel.Staffs.StaffModel> selectedStaffList) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {
            for (GroupStaffModel.Staffs.StaffModel selectedStaff : selectedStaffList) {
                // The ids go in list order; duplicates in the selection would be sent twice.
                jsonArray.put(Integer.valueOf(selectedStaff.getId()));
            }
            // An org.json array, so the body carries "staffs" as an array of ids.
            jsonObject.put("staffs", jsonArray);
            progressDialog.show();
            if (memberListAsync == null) {
                memberListAsync = new FakeAsyncTask();
            }
            // Task type 18 posts the body to updateUrl, which is set only when the load ran in
            // group-info mode.
            memberListAsync.executeAsync(new ShareActivity.LongRunningTask(updateUrl, jsonObject, null, 18), new APICallback());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With isPressSelectAll the stored state is flipped and the count set to all or none;
     * otherwise the state is derived by comparing the count with the list size.
     */
    private void setupUI(boolean isPressSelectAll) {
        int totalCount = staffList.size();

        if (isPressSelectAll) {
            if (isSelectedAll) {
                imgSelectAll.setImageResource(R.drawable.ic_member_not_tick);
                isSelectedAll = false;
            } else {
                imgSelectAll.setImageResource(R.drawable.ic_member_tick);
                isSelectedAll = true;
            }

            if (isSelectedAll) {
                countMember = totalCount;
            } else {
                countMember = 0;
            }

        } else {
            if (countMember == totalCount) {
                imgSelectAll.setImageResource(R.drawable.ic_member_tick);
                isSelectedAll = true;
            } else {
                imgSelectAll.setImageResource(R.drawable.ic_member_not_tick);
                isSelectedAll = false;
            }
        }

        txtCountMember.setText(String.valueOf(countMember));

        // The floating button needs at least two selected members: a count of 1 hides it, 2 shows
        // it.
        if (countMember > 1) {
            menu.setVisibility(View.VISIBLE);
        } else {
            menu.setVisibility(View.GONE);
        }
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        // toolbarTitle is assigned here, and onCreate later overwrites its text in group-info
        // mode.
        toolbarTitle = toolbar.findViewById(R.id.title);

        toolbarTitle.setText(Core.getInstance().getDataHolder().getGroupInfoRoom());
        setIcon(R.drawable.ic_group);
    }

    @Override
    public void setIcon() {
        icon.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_member, menu);

        MenuItem menuItem = menu.findItem(R.id.action_search_member);
        // Binds the search view to the menu's search item so the item opens it.
        searchView.setMenuItem(menuItem);
        searchView.setVisibility(View.VISIBLE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void setSearchBarAct() {

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

                // The query listener is installed each time the search opens, and each text change
                // filters at once; submit is not handled.
                searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        filter(newText);
                        return false;
                    }
                });

            }

            @Override
            public void onSearchViewClosed() {

            }
        });

    }

    /**
     * Matching is a case-insensitive substring test on the full staffList, so deleting characters
     * brings rows back, and empty text matches every name. Only the adapter gets the filtered
     * list; staffList and its tick flags stay intact.
     */
    public void filter(String text) {
        List<GroupStaffModel.Staffs.StaffModel> temp = new ArrayList();
        for (GroupStaffModel.Staffs.StaffModel d : staffList) {
            if (d.getName().toLowerCase().contains(text.toLowerCase())) {
                temp.add(d);
            }
        }

        adapter.updateList(temp);

        showLayoutNoStaff(temp.size());
    }

    /**
     * A count of 0 hides the list and the count bar and shows the not-found layout; any other
     * count reverses this.
     */
    private void showLayoutNoStaff(int staffCount) {
        if (staffCount == 0) {
            layoutStaffNotFound.setVisibility(View.VISIBLE);
            layoutCountStaff.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            layoutStaffNotFound.setVisibility(View.GONE);
            layoutCountStaff.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search and only leaves the screen when no search is open.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    private void apiStaffListCallback(int type, Quadruple result) {

        // The dialog is dismissed before handling either result type, including errors.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        switch (type) {

            case 14:
                // The result carries the parsed model first and the response code third; the
                // second element is the task type used by APICallback.
                Pair<GroupStaffModel, Integer> staffListResult = new Pair<GroupStaffModel, Integer>((GroupStaffModel) result.getFirst(), (Integer) result.getThird());
                int staffListResponse = staffListResult.second;
                if (staffListResponse == 200) {
                    GroupStaffModel groupStaffModel = staffListResult.first;

                    // The full response model is stored in the data holder.
                    Core.getInstance().getDataHolder().setGroupChatModel(groupStaffModel);

                    // An unflagged response triggers the session save and redirect dialog; a
                    // flagged response whose staff block is unflagged only shows the empty-list
                    // layout.
                    if (groupStaffModel.isFlag()) {
                        if (groupStaffModel.getStaffs().isFlag()) {
                            staffList.addAll(groupStaffModel.getStaffs().getList());

                            adapter.notifyDataSetChanged();

                            // The count comes from the server's total, not from counting flags in
                            // the list; setupUI(false) then ticks select-all when that total
                            // equals the list size.
                            countMember = groupStaffModel.getStaffs().getTotal();

                            if (isGroupInfo) {
                                // Only group-info mode reads the update URL from the response.
                                updateUrl = groupStaffModel.getUpdateGroupParticipants().getUrl();
                            }

                            layoutCountStaff.setVisibility(View.VISIBLE);

                            setupUI(false);

                        } else {
                            showLayoutNoStaff(0);
                        }
                    } else {
                        saveSession(groupStaffModel.getSession());
                        doRedirectDialog(this, lm.getOk(), groupStaffModel.getRedirect().getMessage());

                        setRedirectListener(() -> {
                            startAct(0, null);
                        });
                    }
                } else {
                    // Any code other than 200 shows the shared error snackbar.
                    shareApiError(14, staffListResponse);
                }
                break;

            case 18:
                Pair<GroupStaffModel, Integer> updateResult = new Pair<GroupStaffModel, Integer>((GroupStaffModel) result.getFirst(), (Integer) result.getThird());
                int response = updateResult.second;
                if (response == 200) {
                    GroupStaffModel groupStaffModel = updateResult.first;
                    if (groupStaffModel.isFlag()) {
                        // On success the server's list replaces the stored selection.
                        Core.getInstance().getDataHolder().setSelectedStaffList(groupStaffModel.getStaffs().getList());
                    } else {
                        // An unflagged response is handled as in the load: the session is saved
                        // and the redirect dialog's OK starts activity 0.
                        saveSession(groupStaffModel.getSession());
                        doRedirectDialog(this, lm.getOk(), groupStaffModel.getRedirect().getMessage());
                        setRedirectListener(() -> startAct(0, null));
                        // Leaves the switch so the delayed navigation below does not run.
                        break;
                    }
                    // After 1000 ms the screen returns to GroupActivity, bringing an existing
                    // instance to the front, and closes itself; the isFinishing check skips this
                    // if the user already left.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        if (!isFinishing()) {
                            Intent intent = new Intent(this, GroupActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // to reorder activity stack
                            startActivity(intent);
                            finish();
                        }
                    }, 1000);
                } else {
                    shareApiError(18, response);
                }

        }
    }

    private void shareApiError(int type, int code) {
        // Both task types show the same error message, and any other type shows nothing.
        switch (type) {

            case 14:
            case 18:
                showErrorToast(code);
        }
    }

    private void showErrorToast(int code) {
        String err = lm.getError();
        // Code 102 shows the no-internet text; every other code shows the generic error.
        if (code == 102) {
            err = lm.getNo_internet_found();
        }

        Snackbar.make(findViewById(android.R.id.content), err, Snackbar.LENGTH_SHORT)
                .show();
    }

    class APICallback implements FakeAsyncTask.Callback {

        @Override
        public void onComplete(Object resultObject) {
            // Null results and results arriving after the activity is finishing are dropped, so no
            // UI is touched.
            if (resultObject != null && !isFinishing()) {

                Quadruple result = (Quadruple) resultObject;
                int taskType = (Integer) result.getSecond();

                // Only types 14 and 18 are handled; any other type is ignored.
                switch (taskType) {
                    case 14:
                        apiStaffListCallback(14, result);
                        break;
                    case 18:
                        apiStaffListCallback(18, result);
                        break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The data holder's flag is true only while this screen is in the foreground: set on
        // resume, cleared on pause.
        Core.getInstance().getDataHolder().setStaffListOpen(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Core.getInstance().getDataHolder().setStaffListOpen(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
