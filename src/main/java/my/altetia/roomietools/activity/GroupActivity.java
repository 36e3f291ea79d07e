/*
 * Shows one screen in two modes, chosen by the "is_group_info" extra: creating a group from the
 * staff already selected in the data holder, or viewing and editing an existing group's name and
 * participants. In create mode the confirm URL comes from the data holder, and the confirm menu
 * appears once the name field has text. In info mode the group is fetched first, and the response
 * fills the name, the participants, the edit permissions and the URLs. Every request goes through
 * one FakeAsyncTask, and APICallback routes task codes 15 (create), 16 (fetch) and 17 (rename)
 * into apiGroupActCallback. After onStop, onResume reloads the participants from the data holder.
 */
package my.altetia.roomietools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.adapter.StaffListAdapter;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.CoreActivity;
import my.altetia.roomietools.core.FakeAsyncTask;
import my.altetia.roomietools.model.FlagOnlyModel;
import my.altetia.roomietools.model.GroupInfoModel;
import my.altetia.roomietools.model.GroupStaffModel;
import my.altetia.roomietools.utils.EditTextPlus;
import my.altetia.roomietools.utils.Quadruple;
import my.altetia.roomietools.utils.TextViewPlus;
import my.altetia.roomietools.utils.ToolsUtils;
import my.altetia.roomietools.utils.cloud.ProgressDialogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupActivity extends CoreActivity implements View.OnClickListener {

    private LinearLayout layoutGroupProfile, layoutGroupName, layoutCountStaff;
    private View divider;

    private EditTextPlus editTxtGroupName;
    private TextViewPlus toolbarTitle, txtCountMember;
    private ImageView menu, imgEditGroupName, imgEditGroupStaff;
    private RecyclerView recyclerView;
    private StaffListAdapter adapter;

    /**
     * Filled from the data holder's selected staff and given to the adapter. Refreshes change this
     * list in place and then call notifyDataSetChanged rather than building a new adapter.
     */
    private List<GroupStaffModel.Staffs.StaffModel> staffsList;

    /**
     * Created lazily on the first request and reused for every later fetch, create or rename.
     */
    private FakeAsyncTask groupAsync;

    private int countMember;
    /**
     * Both edit-icon flags come from the extras at first and are replaced by the group-info
     * response; isAdmin is only ever read from the extras.
     */
    private boolean isGroupInfo, isAdmin, showEditIconGroupName, showEditIconGroupStaff;
    /**
     * Target of the confirm request: the add-group URL in create mode, and the update-name URL
     * once group info has loaded. editStaffListUrl stays null until then.
     */
    private String confirmUrl, editStaffListUrl;

    /**
     * Set by onStop and cleared by onResume, so participants reload only on a resume that follows
     * a stop, not on the first resume after onCreate.
     */
    private boolean fromBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        layoutGroupProfile = findViewById(R.id.layout_group_profile);
        layoutGroupName = findViewById(R.id.layout_group_name);
        layoutCountStaff = findViewById(R.id.layout_member_participate);
        divider = findViewById(R.id.layout_divider);

        editTxtGroupName = findViewById(R.id.edit_txt_group_name);

        imgEditGroupName = findViewById(R.id.img_edit_group_name);
        imgEditGroupStaff = findViewById(R.id.img_edit_group_staff);

        txtCountMember = findViewById(R.id.txt_count_member);
        menu = findViewById(R.id.menu_create_group);
        staffsList = Core.getInstance().getDataHolder().getSelectedStaffList();

        recyclerView = findViewById(R.id.recyclerView_member_list);
        recyclerView.setHasFixedSize(true);
        // Four participants per row, scrolling vertically.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new StaffListAdapter(staffsList, false);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        imgEditGroupName.setOnClickListener(this);
        imgEditGroupStaff.setOnClickListener(this);
        menu.setOnClickListener(this);

        // With no extras every flag stays false and countMember stays 0, which is create mode.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isGroupInfo = extras.getBoolean("is_group_info", false);
            countMember = extras.getInt("count_member", 0);
            showEditIconGroupName = extras.getBoolean("show_edit_icon_group_name", false);
            showEditIconGroupStaff = extras.getBoolean("show_edit_icon_group_staff", false);
            isAdmin = extras.getBoolean("is_admin", false);
        }

        progressDialog = new ProgressDialogUtil().setupLoadingDialog(this, lm.getLoading(), false);

        // The watcher toggles the menu only in create mode: an empty name hides the confirm
        // button. In info mode setupUI alone controls the menu.
        editTxtGroupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (!isGroupInfo) {
                    if (text.length() > 0) {
                        menu.setVisibility(View.VISIBLE);
                    } else {
                        menu.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Runs before the mode branch, so in info mode the screen first reflects the extras until
        // the fetch response calls setupUI again.
        setupUI(false);

        if (isGroupInfo) {
            getGroupInfo();
        } else {
            confirmUrl = Core.getInstance().getDataHolder().getGroupChatModel().getAddGroup().getUrl();
            layoutVisibility();
        }

        // enlarge icon width and height by 10dp
        int expandDp = Math.round(ToolsUtils.convertDpToPixel(10, this));
        // The cast assumes the inherited icon sits in a LinearLayout. The params are changed in
        // place and applied by requestLayout; at a density of 2, for example, 20 px is added to
        // each side.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
        params.height += expandDp;
        params.width += expandDp;
        icon.requestLayout();
    }

    /**
     * In info mode this runs only after a successful fetch, so the profile, grid, count and
     * divider do not show before data arrives.
     */
    private void layoutVisibility() {
        layoutGroupProfile.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        layoutCountStaff.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
    }

    /**
     * Example of the name-edit cycle: with showEditIconGroupName true the field is read-only and
     * the edit icon shows. A tap flips the flag and calls setupUI(true), which takes the else
     * branch and passes isGroupInfo && !true, so the field becomes editable.
     */
    private void setupUI(boolean isEditMode) {
        txtCountMember.setText(String.valueOf(countMember));
        if (showEditIconGroupName) {
            imgEditGroupName.setVisibility(View.VISIBLE);
            groupNameSetup(true);
        } else {
            // In this branch the count is recomputed from the data holder's list size, overriding
            // the value written just above.
            countMember = Core.getInstance().getDataHolder().getSelectedStaffList().size();
            txtCountMember.setText(String.valueOf(countMember));
            imgEditGroupName.setVisibility(View.GONE);
            groupNameSetup(isGroupInfo && !isEditMode);
        }

        imgEditGroupStaff.setVisibility(showEditIconGroupStaff ? View.VISIBLE : View.INVISIBLE);

        // When neither condition holds, the menu keeps its current visibility; in create mode that
        // is left to the text watcher.
        if (showEditIconGroupName && showEditIconGroupStaff) {
            menu.setVisibility(View.GONE);
        } else if (isGroupInfo && isAdmin) {
            menu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Read-only drops the background and hint and uses 16dp text; editable restores the edit
     * background with 14dp text. setFilters replaces any earlier filter array, so repeated calls
     * do not stack filters.
     */
    private void groupNameSetup(boolean disable) {
        if (disable) {
            layoutGroupName.setBackground(null);
            editTxtGroupName.setHint("");
            editTxtGroupName.setEnabled(false);
            editTxtGroupName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        } else {
            layoutGroupName.setBackground(getDrawable(R.drawable.edit_text_group));
            editTxtGroupName.setEnabled(true);
            editTxtGroupName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }

        editTxtGroupName.setFilters(new InputFilter[]{new ToolsUtils.EmojiExcludeFilter()});
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        toolbarTitle = toolbar.findViewById(R.id.title);
        // Starts from the group name stored in the data holder; setGroupName later keeps this
        // title and the holder in step.
        toolbarTitle.setText(Core.getInstance().getDataHolder().getGroupInfoRoom());

        setIcon(R.drawable.ic_group);
    }

    @Override
    public void setIcon() {
        icon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.img_edit_group_name:
                // Toggling the flag and redrawing with edit mode on switches the name field
                // between read-only and editable.
                showEditIconGroupName = !showEditIconGroupName;
                setupUI(true);
                break;
            case R.id.img_edit_group_staff:
                // When the user comes back, the onStop/onResume pair reloads the participant grid
                // from the data holder.
                intent = new Intent(getApplicationContext(), StaffListActivity.class);
                intent.putExtra("staffList_url", editStaffListUrl);
                intent.putExtra("is_group_info", true);
                startActivity(intent);
                break;
            case R.id.menu_create_group:
                createUpdateGroup();
                break;
        }
    }

    /**
     * Task code 16 fetches the group with no request body; the dialog is dismissed in
     * apiGroupActCallback.
     */
    private void getGroupInfo() {
        String url = Core.getInstance().getDataHolder().getChatHistoryApiModel().getInfoGroup().getUrl();

        progressDialog.show();

        if (groupAsync == null) {
            groupAsync = new FakeAsyncTask();
        }

        groupAsync.executeAsync(new ShareActivity.LongRunningTask(url, null, null, 16), new APICallback());
    }

    private void createUpdateGroup() {
        String groupName = editTxtGroupName.getText().toString().trim();
        // The name is trimmed first, so a name of only spaces becomes "" and is rejected before
        // any request.
        if (groupName.equals("")) {
            Snackbar.make(findViewById(android.R.id.content), "Please enter group name", Snackbar.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", groupName);
            // Only a new group sends its member ids. A rename (info mode) sends just the name.
            if (!isGroupInfo) {
                JSONArray staffs = new JSONArray();
                for (GroupStaffModel.Staffs.StaffModel staff : staffsList) {
                    staffs.put(Integer.valueOf(staff.getId()));
                }
                jsonObject.put("staffs", staffs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 17 renames an existing group through the update-name URL, and 15 creates one through the
        // add-group URL.
        final int taskCode = isGroupInfo ? 17 : 15;

        progressDialog.show();
        if (groupAsync == null) {
            groupAsync = new FakeAsyncTask();
        }

        groupAsync.executeAsync(new ShareActivity.LongRunningTask(confirmUrl, jsonObject, null, taskCode), new APICallback());
    }

    /**
     * Replaces the grid's contents with the server's participants and writes the same list back to
     * the data holder, which onResume later reads from.
     */
    private void afterGroupInfoApiOk(GroupInfoModel groupInfoModel) {
        if (staffsList.size() > 0) {
            staffsList.clear();
        }

        setGroupName(groupInfoModel.getGroupData().getName());

        staffsList.addAll(groupInfoModel.getParticipants().getList());
        adapter.notifyDataSetChanged();

        Core.getInstance().getDataHolder().setSelectedStaffList(groupInfoModel.getParticipants().getList());
        // The count shown comes from the server's total, not from the size of the list.
        countMember = groupInfoModel.getParticipants().getTotal();

        showEditIconGroupName = groupInfoModel.getUpdateGroupName().isShow();
        showEditIconGroupStaff = groupInfoModel.getEditGroupParticipants().isShow();

        // Later confirm taps now rename through this URL, and the staff-edit button opens the
        // participants URL.
        confirmUrl = groupInfoModel.getUpdateGroupName().getUrl();
        editStaffListUrl = groupInfoModel.getEditGroupParticipants().getUrl();

        setupUI(false);
        layoutVisibility();
    }

    private void setGroupName(String groupName) {
        Core.getInstance().getDataHolder().setGroupInfoRoom(groupName);
        toolbarTitle.setText(groupName);
        editTxtGroupName.setText(groupName);
    }

    /**
     * The callback tuple carries the parsed model first, the task code second and a status code
     * third. The dialog is dismissed before any branch.
     */
    private void apiGroupActCallback(int taskCode, Quadruple<?, ?, Integer, String> callback) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        switch (taskCode) {
            case 17:
                Pair<GroupInfoModel.GroupData, Integer> response = new Pair<>((GroupInfoModel.GroupData) callback.getFirst(), (Integer) callback.getThird());
                int renameResult = response.second;
                // With status 200 and a true flag, showEditIconGroupName goes back to true, so the
                // name field returns to read-only with the new name.
                if (renameResult == 200) {
                    if (response.first.isFlag()) {
                        showEditIconGroupName = true;
                        setGroupName(response.first.getName());
                        setupUI(false);
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), "Failed to create group", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    shareApiError(17, renameResult);
                }
                break;
            case 15:
                Pair<FlagOnlyModel, Integer> response2 = new Pair<>((FlagOnlyModel) callback.getFirst(), (Integer) callback.getThird());
                int createGroupResult = response2.second;
                // A status of 200 with a false flag means the server refused. With 200 and a true
                // flag, the app waits 1000 ms and, if the screen is not already finishing, goes to
                // HomeActivity and clears this task's activities.
                if (createGroupResult == 200 && !response2.first.isFlag()) {
                    Snackbar.make(findViewById(android.R.id.content), "Failed to create group", Snackbar.LENGTH_SHORT).show();
                } else if (createGroupResult == 200) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                Intent intent = new Intent(GroupActivity.this, HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                                finishAffinity();
                            }
                        }
                    }, 1000);
                } else {
                    shareApiError(15, createGroupResult);
                }
                break;
            case 16:
                Pair<GroupInfoModel, Integer> pair = new Pair<>((GroupInfoModel) callback.getFirst(), (Integer) callback.getThird());
                GroupInfoModel groupInfoModel = pair.first;
                int groupInfoResult = pair.second;

                if (groupInfoResult == 200) {
                    if (groupInfoModel.isFlag()) {// flag is true
                        afterGroupInfoApiOk(groupInfoModel);
                    } else {
                        // A false flag on a fetch stores the returned session and shows the
                        // redirect message; confirming it calls startAct(0, null).
                        saveSession(groupInfoModel.getSession());
                        doRedirectDialog(this, lm.getOk(), groupInfoModel.getRedirect().getMessage());
                        setRedirectListener(() -> startAct(0, null));
                    }
                } else {
                    shareApiError(16, groupInfoResult);
                }
                break;

            default:
                break;
        }
    }

    private void shareApiError(int taskCode, int errorCode) {
        // Status 102 shows the no-internet text; any other failing status shows the generic error.
        String errorMessage = errorCode == 102 ? lm.getNo_internet_found() : lm.getError();
        Snackbar.make(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_SHORT).show();
    }

    class APICallback implements FakeAsyncTask.Callback {

        @Override
        public void onComplete(Object result) {
            // Results that are null, or that arrive after the activity has started finishing, are
            // dropped, as is any task code other than 15, 16 or 17.
            if (result != null && !isFinishing()) {
                Quadruple<?, ?, Integer, String> data = (Quadruple<?, ?, Integer, String>) result;
                switch ((Integer) data.getSecond()) {
                    case 15:
                        apiGroupActCallback(15, data);
                        break;
                    case 16:
                        apiGroupActCallback(16, data);
                        break;
                    case 17:
                        apiGroupActCallback(17, data);
                        break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the screen as open while it is in the foreground; onPause clears the mark.
        Core.getInstance().getDataHolder().setGroupActOpen(true);
        // Picks up participant edits made on the staff list screen while this one was stopped.
        if (isGroupInfo && fromBackground) {
            if (staffsList.size() > 0) {
                staffsList.clear();
            }
            staffsList.addAll(Core.getInstance().getDataHolder().getSelectedStaffList());
            // Sorts by name, ignoring case, so "bob" comes before "Carol".
            Collections.sort(staffsList, new Comparator<GroupStaffModel.Staffs.StaffModel>() {
                @Override
                public int compare(final GroupStaffModel.Staffs.StaffModel object1, final GroupStaffModel.Staffs.StaffModel object2) {
                    return object1.getName().compareToIgnoreCase(object2.getName());
                }
            });

            // Here the count is the size of the list, not the server total used after a fetch.
            countMember = staffsList.size();
            txtCountMember.setText(String.valueOf(countMember));

            adapter.notifyDataSetChanged();
            fromBackground = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Core.getInstance().getDataHolder().setGroupActOpen(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        fromBackground = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The keyboard is hidden after the base back handling has run.
        hideKeyboard();
    }
}
