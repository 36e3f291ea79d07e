/*
 * Registers a TV for DLNA in a room. The user enters a room number, an IP address and an optional
 * MAC address. The register button checks them and posts them with the hotel id as JSON through a
 * FakeAsyncTask, and APICallback hands the result to apiRegisterDLNAActCallBack. That method reads
 * the status code and then clears the form, marks duplicate fields or shows a snackbar. Each input
 * field's tag (0 or 1) is state shared by shareSetOrig, shareSetErr and the text watchers, which
 * restore the normal look on the first edit after an error.
 */
package my.altetia.roomietools.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.snackbar.Snackbar;

import my.altetia.roomietools.R;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.CoreActivity;
import my.altetia.roomietools.core.FakeAsyncTask;
import my.altetia.roomietools.model.FlagOnlyModel;
import my.altetia.roomietools.utils.ButtonPlus;
import my.altetia.roomietools.utils.EditTextPlus;
import my.altetia.roomietools.utils.Quadruple;
import my.altetia.roomietools.utils.TextViewPlus;
import my.altetia.roomietools.utils.cloud.ProgressDialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTV_DLNA_Activity extends CoreActivity {

    private ImageView btnImgBack;

    /**
     * Each input field is paired with the error label below it, and each call to shareSetOrig or
     * shareSetErr takes the two together.
     */
    EditTextPlus dlnaRoomNo;
    TextViewPlus dlnaRoomNoErr;
    EditTextPlus dlnaIp;
    TextViewPlus dlnaIpErr;
    EditTextPlus dlnaMac;
    TextViewPlus dlnaMacErr;

    /**
     * Created on the first register tap that has both required fields and a network connection,
     * then reused for later requests.
     */
    FakeAsyncTask dlnaActAsync;

    // Rejects input containing OTHER_LETTER (5) or SURROGATE (19) characters
    InputFilter ipMacFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
            // One rejected character anywhere in the inserted range rejects the whole range, so
            // the loop only records that fact and keeps scanning.
            boolean rejectInput = false;
            while (start < end) {
                int type = Character.getType(charSequence.charAt(start));
                if (type == Character.OTHER_LETTER || type == Character.SURROGATE) {
                    rejectInput = true;
                }
                start += 1;
            }
            if (rejectInput) {
                return "";
            }
            return null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register_tv_dlna);
        super.onCreate(savedInstanceState);
        /*---------------------------------------------------Variable-------------------------------------------------------------*/
        progressDialog = new ProgressDialogUtil().setupLoadingDialog(this, lm.getLoading(), false);
        /*---------------------------------------------------Layout---------------------------------------------------------------*/
        TextViewPlus title = findViewById(R.id.title2);
        title.setText(lm.getRegister_tv_dlna());
        ImageView titleIcon = findViewById(R.id.toolbar_icon2);
        titleIcon.setImageDrawable(getResources().getDrawable(R.drawable.register_room));

        dlnaRoomNoErr = findViewById(R.id.dlna_room_no_err);
        dlnaIpErr = findViewById(R.id.dlna_ip_err);
        dlnaMacErr = findViewById(R.id.dlna_mac_err);

        dlnaRoomNo = findViewById(R.id.dlna_room_no);
        dlnaRoomNo.setIncludeFontPadding(false);
        dlnaRoomNo.setHint(lm.getRoom_number());
        // Called before the watchers below are added so that each field's tag is already 0. Their
        // (int) cast of getTag would throw on a null tag.
        shareSetOrig(dlnaRoomNo, dlnaRoomNoErr);
        dlnaIp = findViewById(R.id.dlna_ip);
        // setFilters replaces any filters the field already had, so this is the only filter on the
        // IP and MAC fields.
        dlnaIp.setFilters(new InputFilter[]{ipMacFilter});
        dlnaIp.setIncludeFontPadding(false);
        dlnaIp.setHint(lm.getTv_ip_address());
        shareSetOrig(dlnaIp, dlnaIpErr);
        dlnaMac = findViewById(R.id.dlna_mac);
        dlnaMac.setFilters(new InputFilter[]{ipMacFilter});
        dlnaMac.setIncludeFontPadding(false);
        dlnaMac.setHint(lm.getTv_mac_address());
        shareSetOrig(dlnaMac, dlnaMacErr);

        dlnaRoomNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Tag 1 means the field is showing an error. The first change after that restores
                // the normal look and sets the tag to 0, so later keystrokes skip this.
                if ((int) dlnaRoomNo.getTag() == 1) {
                    shareSetOrig(dlnaRoomNo, dlnaRoomNoErr);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        dlnaIp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ((int) dlnaIp.getTag() == 1) {
                    shareSetOrig(dlnaIp, dlnaIpErr);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        dlnaMac.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ((int) dlnaMac.getTag() == 1) {
                    shareSetOrig(dlnaMac, dlnaMacErr);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ButtonPlus dlnaRegisterBtn = findViewById(R.id.dlna_register_btn);
        dlnaRegisterBtn.setText(lm.getRegister());
        dlnaRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both required fields are checked before either result is used, so an empty room
                // number and an empty IP are flagged together in one tap.
                String roomNo = "";
                String ip = "";
                String mac = "";
                //room no check
                Editable dlnaRoomNoText = dlnaRoomNo.getText();
                if (dlnaRoomNoText != null) {
                    roomNo = dlnaRoomNoText.toString().trim();
                }
                if (roomNo.isEmpty()) {
                    shareSetErr(dlnaRoomNo, dlnaRoomNoErr, lm.getThis_field_is_required());
                }
                //end
                //ip address check
                Editable dlnaIpText = dlnaIp.getText();
                if (dlnaIpText != null) {
                    ip = dlnaIpText.toString().trim();
                }
                if (ip.isEmpty()) {
                    shareSetErr(dlnaIp, dlnaIpErr, lm.getThis_field_is_required());
                }
                //end
                //mac address check
                if (!roomNo.isEmpty() && !ip.isEmpty()) {
                    Editable dlnaMacText = dlnaMac.getText();
                    if (dlnaMacText != null) {
                        mac = dlnaMacText.toString().trim();
                    }
                    if (haveNetworkConnection()) {
                        progressDialog.show();
                        if (dlnaActAsync == null) dlnaActAsync = new FakeAsyncTask();
                        JSONObject jsonObject = new JSONObject();
                        // flags records which identifiers went into the request. It is passed
                        // along with the task and read back on a 409 to decide which fields to
                        // mark as duplicates.
                        JSONObject flags = new JSONObject();
                        try {
                            jsonObject.put("hotel_id", tm.getHotel().getId());
                            jsonObject.put("room_no", roomNo);
                            jsonObject.put("ip_address", ip);
                            flags.put("got_ip", true);
                            shareSetOrig(dlnaIp, dlnaIpErr);
                            // An empty MAC is left out of the request body entirely rather than
                            // sent as an empty string.
                            if (!mac.isEmpty()) {
                                jsonObject.put("mac_address", mac);
                                flags.put("got_mac", true);
                            } else {
                                flags.put("got_mac", false);
                            }
                            shareSetOrig(dlnaMac, dlnaMacErr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        // The request runs outside the click handler. Its result reaches
                        // apiRegisterDLNAActCallBack through APICallback, which also takes down
                        // the loading dialog shown above unless the activity is finishing.
                        dlnaActAsync.executeAsync(new ShareActivity.LongRunningTask(Core.getInstance().getUrlGenerator().getRegisterDLNAURL(), jsonObject, flags, 8), new APICallback());
                    } else {
                        Snackbar.make(mScrollView, lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
                    }
                } //end
            }
        });
    }

    class APICallback implements FakeAsyncTask.Callback {
        public void onComplete(Object o) {
            // Results that arrive after the activity starts finishing are ignored, so no views or
            // dialogs are touched then. A request that failed without a result still takes the
            // loading dialog down.
            if (o != null && !isFinishing()) {
                Quadruple result = (Quadruple) o;
                apiRegisterDLNAActCallBack(8, result);
            } else if (isFinishing()) {

            } else {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Restores the normal colours and border, clears the error text and sets the tag to 0, which
     * the text watchers read as no error showing.
     */
    public void shareSetOrig(EditTextPlus ed, TextViewPlus edErr) {
        ed.setHintTextColor(getResources().getColor(R.color.searchHint));
        ed.setTextColor(getResources().getColor(R.color.dlnaEditTextColor));
        ed.setBackgroundResource(R.drawable.dlna_border);
        edErr.setText("");
        ed.setTag(0);
    }

    /**
     * Counterpart of shareSetOrig: it gives a red hint, red text and a warning border, puts the
     * message under the field, and sets tag 1 so that the next edit clears the error.
     */
    public void shareSetErr(EditTextPlus ed, TextViewPlus edErr, String errStr) {
        ed.setHintTextColor(getResources().getColor(R.color.Red));
        ed.setTextColor(getResources().getColor(R.color.Red));
        ed.setBackgroundResource(R.drawable.warning_border);
        edErr.setText(errStr);
        ed.setTag(1);
    }

    /**
     * Hides the external toolbar, makes the second toolbar from this layout the action bar, then
     * wires its back button.
     */
    @Override
    public void initToolbar() {
        /*-----------------------------------------------------------external toolbar-----------------------------------------------------------------------------*/
        toolbar_extern.setVisibility(View.GONE);

        /*-----------------------------------------------------------toolbar-----------------------------------------------------------------------------*/
        toolbar = findViewById(R.id.toolbar2);
        toolbar.setBackgroundColor(getResources().getColor(R.color.altetiaColor));

        setSupportActionBar(toolbar);
        initBackButton();
    }

    @Override
    public void initBackButton() {
        btnImgBack = findViewById(R.id.toolbar_back2);
        final View parent = (View) btnImgBack.getParent();
        // Posting to the parent runs this after layout, when getHitRect returns real bounds. Run
        // at once, the rect could still be empty.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                btnImgBack.getHitRect(bounds);
                // Each side grows by 100 pixels in the parent's coordinates, so a 48 by 48 hit
                // rect becomes 248 by 248 and the small back icon is easier to tap.
                bounds.top -= 100;
                bounds.left -= 100;
                bounds.bottom += 100;
                bounds.right += 100;
                // A view holds only one TouchDelegate, so this replaces any other delegate on the
                // parent.
                parent.setTouchDelegate(new TouchDelegate(bounds, btnImgBack));
            }
        });
        btnImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    //call back
    public void apiRegisterDLNAActCallBack(Integer flag, Quadruple result) {
        // The Quadruple's first element is read as the response model and its third as the status
        // code. The second element is not used here.
        Pair<FlagOnlyModel, Integer> pack = new Pair<FlagOnlyModel, Integer>(
                (FlagOnlyModel) result.getFirst(), (Integer) result.getThird());
        if (pack.second == 200) {
            doDoneDialog(3, this, lm.getTv_has_been_successfully_registered(), lm.getSuccessful(), getDrawable(R.drawable.popup_success));
            // On success the form is emptied for the next TV. Clearing the text fires the
            // watchers, which reset any field still tagged 1.
            dlnaRoomNo.setText("");
            dlnaIp.setText("");
            dlnaMac.setText("");
        } else if (pack.second == 409) {
            JSONObject flags;
            // The fourth element is read as the flags object, so only identifiers that were
            // actually sent are marked. With no MAC sent, got_mac is false and only the IP field
            // turns red.
            flags = (JSONObject) result.getFourth();
            try {
                if (flags.getBoolean("got_ip")) {
                    shareSetErr(dlnaIp, dlnaIpErr, lm.getRecord_already_exists());
                }
                if (flags.getBoolean("got_mac")) {
                    shareSetErr(dlnaMac, dlnaMacErr, lm.getRecord_already_exists());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Snackbar.make(mScrollView, lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
            }
        } else {
            // 102 (no connection) shows the no-internet message; any other status the error one.
            Snackbar.make(mScrollView, pack.second == 102 ? lm.getNo_internet_found() : lm.getError(), Snackbar.LENGTH_SHORT).show();
        }
        // Reached after every status, so the loading dialog comes down whether registration
        // succeeded, hit a conflict or failed.
        progressDialog.dismiss();
    }

}
