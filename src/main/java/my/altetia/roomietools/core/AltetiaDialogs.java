/*
 * Inflates three bottom sheet layouts and routes their button presses and dismissals to a
 * BottomSheetListener: a general prompt with one or two buttons, a done notice that has an OK
 * button or reports itself dismissed after a timer, and an order confirmation. Each builder stores
 * its new dialog and listener in the shared fields before wiring handlers, then returns the dialog
 * without calling show. An int flag selects per-screen layout tweaks such as a hidden image, extra
 * padding views, a grayed second button or a non-cancelable sheet. The builders are synchronized
 * on the instance, so one runs at a time per object.
 */
package my.altetia.roomietools.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import my.altetia.roomietools.R;
import my.altetia.roomietools.utils.ButtonPlus;
import my.altetia.roomietools.utils.MyEditText;
import my.altetia.roomietools.utils.TextViewPlus;

/**
 * Builds the app's bottom sheet dialogs. Each builder replaces mBottomSheetDialog and mListener,
 * and the click and dismiss listeners read these fields when they fire. A dialog built earlier
 * therefore reports the newest dialog to the newest listener once another builder has run (the
 * done dialog's timer keeps its own).
 */
public class AltetiaDialogs {

    private BottomSheetDialog mBottomSheetDialog;
    public MyEditText edittext = null;
    private BottomSheetListener mListener;

    /**
     * Tints the login_submit drawable with the button_no color using SRC_ATOP, which keeps the
     * drawable's shape and alpha but replaces its colors, then makes it the button background;
     * bottomDialog applies this to the second button for flags 14 and 17.
     */
    private void btnToGray(ButtonPlus button, Context context) {
        Drawable drawableBtnYes = context.getResources().getDrawable(R.drawable.login_submit);
        drawableBtnYes.setColorFilter(ContextCompat.getColor(context, R.color.button_no), PorterDuff.Mode.SRC_ATOP);
        button.setBackground(drawableBtnYes);
    }

    /**
     * Sets the title view's margins from the qr_dialog margin2 dimensions and makes the passed
     * params wrap their content; both callers pass the message view's params, so only the message
     * width changes. The title's params must be MarginLayoutParams or the cast throws
     * ClassCastException.
     */
    private void shareAdjustText(Activity activity, TextViewPlus textViewPlus, ViewGroup.LayoutParams layoutParams) {
        ViewGroup.MarginLayoutParams marginLayoutParams3 = (ViewGroup.MarginLayoutParams) textViewPlus.getLayoutParams();
        marginLayoutParams3.topMargin = activity.getResources().getDimensionPixelOffset(R.dimen.qr_dialog_top_margin2);
        marginLayoutParams3.leftMargin = activity.getResources().getDimensionPixelOffset(R.dimen.qr_dialog_left_margin2);
        marginLayoutParams3.rightMargin = activity.getResources().getDimensionPixelOffset(R.dimen.qr_dialog_right_margin2);
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Builds the general prompt. Padding views are only ever switched to VISIBLE here, never back,
     * so the checks below add up: flag 16 with a null message shows padding_bottom from both the
     * message check and the flag check.
     */
    public synchronized BottomSheetDialog bottomDialog(final Activity activity, final Context context, final String positiveBtn, final String negativeBtn, String title_dialog, String message_dialog, Drawable image_dialog, final int flag, BottomSheetListener onItemClickedListener) {

        ButtonPlus btn_single;
        View padding_bottom;

        setBottomSheetListener(onItemClickedListener);

        mBottomSheetDialog = new BottomSheetDialog(context);
        mBottomSheetDialog.setOwnerActivity(activity);

        View sheet_view = LayoutInflater.from(context).inflate(R.layout.bottomsheetdialog_general, null);
        mBottomSheetDialog.setContentView(sheet_view);

        btn_single = sheet_view.findViewById(R.id.bottomsheetdialog_single_btn3);
        TextViewPlus TV1 = sheet_view.findViewById(R.id.tv1);
        TextViewPlus TV2 = sheet_view.findViewById(R.id.tv2);
        ButtonPlus BTN1 = sheet_view.findViewById(R.id.btn1);
        ButtonPlus BTN2 = sheet_view.findViewById(R.id.btn2);
        View pading_top = sheet_view.findViewById(R.id.single_msg_padding_top);
        padding_bottom = sheet_view.findViewById(R.id.single_msg_padding_bottom);
        View padding_bottom_one = sheet_view.findViewById(R.id.single_msg_padding_bottom1);
        View padding_bottom_any = sheet_view.findViewById(R.id.single_msg_padding_bottom2);
        ImageView IV = sheet_view.findViewById(R.id.iv);

        // Flags 14, 19 and 18 exclude each other here, but flag 17 is tested separately below.
        // Flag 14 hides the image, yet a non-null image_dialog is still set on the hidden view. It
        // also makes the sheet non-cancelable, so back presses and outside touches do not close
        // it.
        if (flag == 14) {
            IV.setVisibility(View.GONE);
            TV1.setTextSize(16);
            TV1.setMaxLines(2);
            btnToGray(BTN2, context);
            mBottomSheetDialog.setCancelable(false);
        }  else if (flag == 19) {
            ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams) TV1.getLayoutParams();
            marginLayoutParams2.topMargin = activity.getResources().getDimensionPixelOffset(R.dimen.qr_dialog_top_margin);
            padding_bottom_one.setVisibility(View.VISIBLE);
        }else if (flag == 18) {
            ViewGroup.MarginLayoutParams marginLayoutParams1 = (ViewGroup.MarginLayoutParams) TV2.getLayoutParams();
            shareAdjustText(activity, TV1, marginLayoutParams1);
        }

        // Flag 17 hides the image and ignores image_dialog; for any other flag a null image_dialog
        // keeps the layout's own image.
        if (flag == 17){
            IV.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) TV2.getLayoutParams();
            shareAdjustText(activity, TV1, marginLayoutParams);
            padding_bottom_one.setVisibility(View.VISIBLE);
            btnToGray(BTN2, context);
        }else if (image_dialog != null) {
            IV.setImageDrawable(image_dialog);
        }

        // With no title, flag 1 uses padding_bottom2 where every other flag uses padding_bottom.
        if (title_dialog == null) {    //Use it if you don't want to display tv1
            TV1.setVisibility(View.GONE);
            pading_top.setVisibility(View.VISIBLE);

            if (flag == 1) {
                padding_bottom_any.setVisibility(View.VISIBLE);
            } else {
                padding_bottom.setVisibility(View.VISIBLE);
            }
        } else {
            TV1.setText(title_dialog);
        }
        if (message_dialog == null) { //Use it if you don't want to display tv2
            TV2.setVisibility(View.GONE);
            padding_bottom.setVisibility(View.VISIBLE);
            pading_top.setVisibility(View.VISIBLE);
        } else {
            TV2.setText(message_dialog);
        }
        // Worked through: flags 16, 18, 20 and 21 add padding_bottom; flag 17 adds nothing here,
        // having shown padding_bottom1 above; any other flag adds padding_bottom2 only when title
        // and message are both set, so flag 0 with both texts gets padding_bottom2.
        if (flag == 16) {
            padding_bottom.setVisibility(View.VISIBLE);
        } else if (
                flag != 18 &&
                        flag != 21 &&
                        flag != 20 &&
                        flag != 17) {
            if (title_dialog != null && message_dialog != null) {
                padding_bottom_any.setVisibility(View.VISIBLE);
            }
        }else if (flag != 17){
            padding_bottom.setVisibility(View.VISIBLE);
        }


        // If either label is null, both paired buttons are hidden and the single button takes
        // positiveBtn, so passing only a negative label shows one button whose text is the null
        // positiveBtn.
        if (positiveBtn != null && negativeBtn != null) {
            BTN1.setText(positiveBtn);
            BTN2.setText(negativeBtn);
        } else {
            BTN1.setVisibility(View.GONE);
            BTN2.setVisibility(View.GONE);
            btn_single.setText(positiveBtn);
            btn_single.setVisibility(View.VISIBLE);
        }

        // No click handler here closes the dialog; that is left to the listener. BTN1, BTN2 and
        // the single button map to onButton1Clicked, onButton2Clicked and onButton3Clicked.
        BTN1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onButton1Clicked(mBottomSheetDialog);
                }
            }
        });

        BTN2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onButton2Clicked(mBottomSheetDialog);
                }
            }
        });

        btn_single.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onButton3Clicked(mBottomSheetDialog);
                }
            }
        });

        BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Dismissing here runs the dismiss listener set below, so a hidden sheet still
                // reaches onDismiss.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    mBottomSheetDialog.dismiss();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        };

        // expand the sheet, keep it from being hidden and dismiss the dialog if it ever is
        BottomSheetBehavior.from((View) sheet_view.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
        BottomSheetBehavior.from((View) sheet_view.getParent()).setHideable(false);
        BottomSheetBehavior.from((View) sheet_view.getParent()).setBottomSheetCallback(mBottomSheetCallback);

        mBottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });

        // Runs on every close of this dialog, including a cancel by back press or outside touch,
        // because Dialog.cancel ends in dismiss.
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onDismiss(mBottomSheetDialog);
                }
            }
        });

        return mBottomSheetDialog;
    }

    /**
     * Builds the done notice. Flag 2 gives a non-cancelable sheet with an OK button that calls
     * onButton1Clicked. Any other flag hides the button, shows detail1 and posts a timer that
     * calls onDismiss without closing the dialog itself. No dismiss listener is set, so closing
     * the sheet by hand reports nothing, and the timer fires even if the sheet has already closed.
     */
    public synchronized BottomSheetDialog bottomDialogDone(final Activity activity, final Context context, final String detail1, String title, Drawable drawable, final int flag, final BottomSheetListener onItemClickedListener) {

        setBottomSheetListener(onItemClickedListener);
        long time = 3000;

        mBottomSheetDialog = new BottomSheetDialog(context);
        mBottomSheetDialog.setOwnerActivity(activity);

        View sheet_view = LayoutInflater.from(context).inflate(R.layout.bottomsheetdialog_success, null);
        mBottomSheetDialog.setContentView(sheet_view);

        ImageView IV = sheet_view.findViewById(R.id.img_dialog);
        TextViewPlus txt_title = sheet_view.findViewById(R.id.txt_title);
        TextViewPlus txt_detail_1 = sheet_view.findViewById(R.id.txt_detail_1);

        ButtonPlus btn_ok = sheet_view.findViewById(R.id.btn_ok);

        IV.setImageDrawable(drawable);
        txt_title.setText(title);

        if (flag == 2) {
            mBottomSheetDialog.setCancelable(false);

            btn_ok.setText(Core.getInstance().getDataHolder().getLiteModel().getLabels().getList().getOk());
            btn_ok.setVisibility(View.VISIBLE);
            txt_detail_1.setVisibility(View.GONE);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onButton1Clicked(mBottomSheetDialog);
                }
            });
        } else {

            // Flag 4 fits a longer title: two padding views, size 16, at most two lines ending in
            // an ellipsis, and 5000 ms instead of 3000.
            if (flag == 4) {
                View pading_top_one = sheet_view.findViewById(R.id.single_msg_padding_top_one);
                pading_top_one.setVisibility(View.VISIBLE);
                View padding_bottom_one = sheet_view.findViewById(R.id.single_msg_padding_bottom_one);
                padding_bottom_one.setVisibility(View.VISIBLE);
                txt_title.setTextSize(16);
                txt_title.setMaxLines(2);
                txt_title.setEllipsize(TextUtils.TruncateAt.END);
                time = 5000;
            }

            btn_ok.setVisibility(View.GONE);
            txt_detail_1.setText(detail1);

            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one. The delay starts when the dialog is built, not when it is
            // shown. It reports this dialog to its own listener, even if another was built since.
            final BottomSheetDialog doneDialog = mBottomSheetDialog;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the callback once the activity is finishing.
                    if (!activity.isFinishing()) {
                        onItemClickedListener.onDismiss(doneDialog);
                    }
                }
            }, time);
        }

        return mBottomSheetDialog;
    }

    /**
     * Builds the order confirmation. Yes calls onButton1Clicked and edit calls onDismiss, and
     * neither handler closes the sheet. No dismiss listener is set, so a back press or outside
     * touch closes it without notice.
     */
    public synchronized BottomSheetDialog confirmOrder(final Activity activity, final Context context, final String title, final String btn_yes, final String btn_edit, final BottomSheetListener onItemClickedListener) {
        setBottomSheetListener(onItemClickedListener);

        mBottomSheetDialog = new BottomSheetDialog(context);
        mBottomSheetDialog.setOwnerActivity(activity);

        View sheet_view = LayoutInflater.from(context).inflate(R.layout.bottomsheetdialog_order_request, null);
        mBottomSheetDialog.setContentView(sheet_view);

        TextViewPlus title_ = sheet_view.findViewById(R.id.txt_confirm_order_title);
        ButtonPlus btn_yes_ = sheet_view.findViewById(R.id.btn_yes);
        ButtonPlus btn_edit_ = sheet_view.findViewById(R.id.btn_edit);

        title_.setText(title);
        btn_yes_.setText(btn_yes);
        btn_edit_.setText(btn_edit);

        btn_yes_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onButton1Clicked(mBottomSheetDialog);
            }
        });

        btn_edit_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDismiss(mBottomSheetDialog);
            }
        });

        return mBottomSheetDialog;
    }

    /**
     * onButton1Clicked comes from BTN1, the done notice's OK button and the yes button;
     * onButton2Clicked and onButton3Clicked come only from the general prompt; onDismiss comes
     * from the general prompt's dismissal, the done timer and the edit button.
     */
    public interface BottomSheetListener {
        void onButton1Clicked(BottomSheetDialog bottomSheetDialog);

        void onButton2Clicked(BottomSheetDialog bottomSheetDialog);

        void onButton3Clicked(BottomSheetDialog bottomSheetDialog);

        void onDismiss(BottomSheetDialog bottomSheetDialog);
    }

    /**
     * Plain assignment that accepts null, in which case the general prompt's handlers do nothing.
     */
    private void setBottomSheetListener(BottomSheetListener onItemClickedListener) {
        mListener = onItemClickedListener;
    }

}
