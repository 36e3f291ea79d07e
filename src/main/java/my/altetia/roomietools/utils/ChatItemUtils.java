/*
 * Static helpers that fill in each chat bubble in a list: the delivery-status icon, width rules
 * for the left and right message layouts, social-media badge visibility, date-group headers, time
 * labels and the text-to-speech icon. They also manage the error dialog for failed sends. A
 * boolean in the altetia_chat preferences requests the dialog, checkChatError shows it on the
 * current activity, and dismissing it clears both that preference and the in-memory
 * chatErrorShowing guard. The layout helpers measure views unconstrained, then use post to check
 * line counts after layout.
 */
package my.altetia.roomietools.utils;

import static android.content.Context.MODE_PRIVATE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.chat.ChatAppMsgDTO;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.core.AltetiaDialogs;
import my.altetia.roomietools.model.SocialList;
import my.altetia.roomietools.model.SocialMedia;

public class ChatItemUtils {

    /**
     * Codes 0 to 3 and CHAT_SENDING (100) each map to a distinct icon in setUpChatStatus.
     */
    private static final int CHAT_DELIVERED = 0;
    private static final int CHAT_READ = 1;
    private static final int CHAT_SENT_TO_SERVER = 2;
    private static final int CHAT_NOT_DELIVERED = 3;
    public static final int CHAT_SENDING = 100;
    /**
     * True while the send-error bottom sheet is open. It is raised after show and cleared in
     * onDismiss, which keeps a second dialog from stacking on the first.
     */
    public static boolean chatErrorShowing;

    public static void setUpChatStatus(ImageView imgChatStatus, int chatStatus) {
        // A status outside these five cases leaves whatever image the view already had.
        switch (chatStatus) {
            case CHAT_DELIVERED:
                imgChatStatus.setImageResource(R.drawable.chat_status_delivered);
                break;

            case CHAT_READ:
                imgChatStatus.setImageResource(R.drawable.chat_status_read);
                break;

            case CHAT_SENT_TO_SERVER:
                imgChatStatus.setImageResource(R.drawable.chat_status_sent_server);
                break;

            case CHAT_NOT_DELIVERED:
                imgChatStatus.setImageResource(R.drawable.chat_status_not_delivered);
                break;
            case CHAT_SENDING:
                imgChatStatus.setImageResource(R.drawable.chat_status_sending);
                break;
        }
    }

    /**
     * measure(0, 0) passes an UNSPECIFIED spec, so each width is the view's natural width, not its
     * laid-out width. The detail row hugs its content only when it is at least as wide as the room
     * name, the message and the translation. For example, message 120, room 80 and translation 0
     * against a row of 150 gives wrap_content; a message of 180 makes the row match_parent and
     * right-aligned.
     */
    public static void setupLeftChatLayoutParameter(final TextViewPlus leftRoomTextView, final TextViewPlus leftMsgTextView, final LinearLayout leftDetailLayout, final TextViewPlus leftAutoTranslatedMsgTextView, boolean fromImg) {
        leftRoomTextView.measure(0, 0);
        int widthRoom = leftRoomTextView.getMeasuredWidth();
        leftMsgTextView.measure(0, 0);
        final int widthMsg = leftMsgTextView.getMeasuredWidth();
        leftAutoTranslatedMsgTextView.measure(0, 0);
        int widthAutoTranslatedMsg = leftAutoTranslatedMsgTextView.getMeasuredWidth();
        leftDetailLayout.measure(0, 0);
        final int widthLy = leftDetailLayout.getMeasuredWidth();
        final LinearLayout.LayoutParams layoutMatchParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout.LayoutParams layoutWrapContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Image messages always stretch the detail row and push it right, whatever the widths.
        if (fromImg) {
            leftDetailLayout.setLayoutParams(layoutMatchParent);
            leftDetailLayout.setGravity(Gravity.RIGHT);
        }else if (widthMsg <= widthLy && widthRoom <= widthLy && widthAutoTranslatedMsg <= widthLy) {
            leftDetailLayout.setLayoutParams(layoutWrapContent);
        } else {
            leftDetailLayout.setLayoutParams(layoutMatchParent);
            leftDetailLayout.setGravity(Gravity.RIGHT);
        }

        if (!leftMsgTextView.getText().toString().isEmpty()) {
            // Posted so that getLineCount reads the laid-out text; before layout it reports 0.
            leftMsgTextView.post(new Runnable() {
                @Override
                public void run() {
                    // Only wrapped messages change; single-line ones keep their params. A wrapped
                    // message narrower than the row fills the width, otherwise it wraps its
                    // content, and the translation follows the same choice.
                    if (leftMsgTextView.getLineCount() > 1) {
                        if (widthMsg <= widthLy) {
                            leftMsgTextView.setLayoutParams(layoutMatchParent);
                            leftAutoTranslatedMsgTextView.setLayoutParams(layoutMatchParent);
                        } else {
                            leftMsgTextView.setLayoutParams(layoutWrapContent);
                            leftAutoTranslatedMsgTextView.setLayoutParams(layoutWrapContent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Applies the same width rules as the left side, without the image case. The whole measurement
     * is posted through a Handler bound to the calling thread's looper, so the caller needs a
     * thread with a Looper. synchronized covers only the posting, not the deferred run.
     */
    public synchronized static void setupRightChatLayoutParameter(final TextViewPlus msgTextView, final LinearLayout detailLayout, final TextViewPlus hotelTextView, final TextViewPlus rightAutoTranslatedMsgTextView) {


        new Handler().post(new Runnable() {
            @Override
            public void run() {

                hotelTextView.measure(0, 0);
                final int widthHotel = hotelTextView.getMeasuredWidth();

                msgTextView.measure(0, 0);
                final int widthRightMsg = msgTextView.getMeasuredWidth();

                rightAutoTranslatedMsgTextView.measure(0, 0);
                int widthAutoTranslatedMsg = rightAutoTranslatedMsgTextView.getMeasuredWidth();

                detailLayout.measure(0, 0);
                final int widthDetails = detailLayout.getMeasuredWidth();

                final LinearLayout.LayoutParams layoutMatchParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                final LinearLayout.LayoutParams layoutWrapContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (widthRightMsg <= widthDetails && widthHotel <= widthDetails && widthAutoTranslatedMsg <= widthDetails) {
                    detailLayout.setLayoutParams(layoutWrapContent);
                    // NO_GRAVITY clears a RIGHT gravity that an earlier call on the same view may
                    // have set.
                    detailLayout.setGravity(Gravity.NO_GRAVITY);
                } else {
                    detailLayout.setLayoutParams(layoutMatchParent);
                    detailLayout.setGravity(Gravity.RIGHT);
                }

                if (!msgTextView.getText().toString().isEmpty()) {
                    // The second post waits for the layout that follows the param change above
                    // before reading the line count.
                    msgTextView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (msgTextView.getLineCount() > 1) {
                                if (widthRightMsg <= widthDetails) {
                                    msgTextView.setLayoutParams(layoutMatchParent);
                                    rightAutoTranslatedMsgTextView.setLayoutParams(layoutMatchParent);
                                } else {
                                    msgTextView.setLayoutParams(layoutWrapContent);
                                    rightAutoTranslatedMsgTextView.setLayoutParams(layoutWrapContent);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The flags are 0/1 ints. A message of type 21 or 22 whose link is marked shown turns on the
     * matching large badge. Only when neither badge is on is the attached social-media list
     * scanned; each "facebook" or "tripadvisor" entry (exact, case-sensitive match) turns on its
     * small icon. All four visibilities are overwritten at the end of every call.
     */
    public static void setUpMediaSocial(ChatAppMsgDTO msgDto, LinearLayout img21FacebookLy, LinearLayout img22TripAdvisorLy, ImageView img12Facebook, ImageView img12TripAdvisor) {
        int show21Facebook = 0;
        int show22TripAdvisor = 0;
        int showFacebook = 0;
        int showTripAdvisor = 0;

        // IMG 21 & 22
        if (msgDto.getMessage_link() != null) {
            SocialList message_link = msgDto.getMessage_link();
            switch (msgDto.getMsgChatTypeInt()) {
                case 21:
                    if (message_link.isShow()) {
                        show21Facebook = 1;
                    }
                    break;

                case 22:
                    if (message_link.isShow()) {
                        show22TripAdvisor = 1;
                    }
                    break;
            }
        }

        // IMG 12
        if ((show21Facebook == 0) && (show22TripAdvisor == 0)) { // get facebook & tripadvisor only when 21 & 22 not show
            if (msgDto.getMsgSocialMedia() != null) {
                List<SocialMedia> socialLinkList = msgDto.getMsgSocialMedia();
                for (SocialMedia socialMedia : socialLinkList) {
                    switch (socialMedia.getType()) {
                        case "facebook":
                            showFacebook = 1;
                            break;
                        case "tripadvisor":
                            showTripAdvisor = 1;
                            break;
                    }
                }
            }
        }
        img21FacebookLy.setVisibility((show21Facebook != 0) ? VISIBLE : GONE);
        img22TripAdvisorLy.setVisibility((show22TripAdvisor != 0) ? VISIBLE : GONE);
        img12Facebook.setVisibility((showFacebook != 0) ? VISIBLE : GONE);
        img12TripAdvisor.setVisibility((showTripAdvisor != 0) ? VISIBLE : GONE);
    }

    /**
     * Decides whether an item shows its date header. The first item always does. Later items show
     * it when their date is null or differs, ignoring case, from dateAPICompareStr, and hide it
     * when the two match. For example, two consecutive items with the same dd/MM/yyyy string hide
     * the second header.
     */
    public static void processDate(TextViewPlus tv, String dateAPIStr, String dateAPICompareStr, boolean isFirstItem, String today, String yesterday, String yesterdayDate) {
        if (isFirstItem) {
            groupChatItemDate(tv, dateAPIStr, today, yesterday, yesterdayDate);
        } else {
            if (dateAPIStr == null || !dateAPIStr.equalsIgnoreCase(dateAPICompareStr)) {
                groupChatItemDate(tv, dateAPIStr, today, yesterday, yesterdayDate);
            } else {
                tv.setVisibility(GONE);
            }
        }
    }

    private static void groupChatItemDate(TextViewPlus tv, String dateAPIStr, String today, String yesterday, String yesterdayDate) {
        // Parses with the default locale and time zone and lenient rules, so out-of-range fields
        // roll over instead of failing.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        Date date;

        // A null or empty date skips everything and leaves the view's visibility as it was.
        if (dateAPIStr != null && !dateAPIStr.equals("")) {
            try {
                date = df.parse(dateAPIStr);
                long dateMilliSecond = date.getTime();

                // isToday compares against the device's current day. Yesterday is found by string
                // equality, so yesterdayDate must use the same dd/MM/yyyy form.
                if (DateUtils.isToday(dateMilliSecond)) {
                    tv.setText(today);
                } else {
                    if (yesterdayDate.equals(dateAPIStr)) {
                        tv.setText(yesterday);
                    } else {
                        tv.setText(dateAPIStr);
                    }
                }

                tv.setIncludeFontPadding(false);

                tv.setVisibility(VISIBLE);

            } catch (ParseException e) {
                // An unparsable date hides the header instead of showing raw text.
                e.printStackTrace();
                tv.setVisibility(GONE);
            }
        }
    }

    /**
     * Shows the send-error dialog when the altetia_chat flag is set. With no current activity
     * nothing happens, and the flag stays for a later call.
     */
    public static void checkChatError() {
        Activity act = AltetiaApplication.getInstance().getCurrAct();
        if (act != null){
            SharedPreferences pref = act.getSharedPreferences("altetia_chat", MODE_PRIVATE);
            if (pref.getBoolean("showChatErrorDialog", false)){
                errorSendChatDialog();
            }
        }
    }

    public static void errorSendChatDialog() {
        // The static guard stops repeated calls from stacking dialogs while one is open.
        if (!chatErrorShowing) {
            Activity currentAct = AltetiaApplication.getInstance().getCurrAct();
            if (currentAct != null) {
                AltetiaDialogs altetiaDialogs = Core.getInstance().getAltetiaDialogs(false);
                // 21: error dialog type
                BottomSheetDialog bottomDialog= altetiaDialogs.bottomDialog(currentAct,
                        currentAct.getWindow().getContext(),
                        Core.getInstance().getDataHolder().getLiteModel().getLabels().getList().getOk(),
                        null, null, "System encounter an error to send the message. Please try again later",
                        null, 21,  new AltetiaDialogs.BottomSheetListener() {
                    @Override
                    public void onButton1Clicked(BottomSheetDialog dialog) {
                    }
                    @Override
                    public void onButton2Clicked(BottomSheetDialog dialog) {
                    }
                    @Override
                    public void onButton3Clicked(BottomSheetDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onDismiss(BottomSheetDialog dialog) {
                        // This dismiss callback clears the persisted flag, so checkChatError won't
                        // reopen the dialog, and lowers the guard.
                        SharedPreferences pref = currentAct.getSharedPreferences("altetia_chat", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("showChatErrorDialog", false);
                        editor.apply();
                        chatErrorShowing = false;
                    }
                });
                // The guard is raised only if a dialog was built; a null result leaves the
                // preference flag set for the next check.
                if (bottomDialog != null) {
                    bottomDialog.show();
                    chatErrorShowing = true;
                }
            }
        }
    }

    /**
     * Reformats dd/MM/yyyy HH:mm into HH:mm; for example, a value whose time part is 09:05 returns
     * "09:05". Null or unparsable input returns "". Parsing reads from the start of the string, so
     * any text after the minutes is ignored.
     */
    public static String getChatTime(String chatDateTime) {
        String time = "";
        SimpleDateFormat sdfSource = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");

        if (chatDateTime != null) {
            try {
                time = dateFormatter.format(sdfSource.parse(chatDateTime));
                return time;

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    public static void setupTTS(ImageView imgTTSMsg, boolean isStaffChat, boolean isTTS) {
        // The speech icon appears only on staff messages when TTS is on.
        if (isStaffChat && isTTS) {
            imgTTSMsg.setVisibility(VISIBLE);
        }else {
            imgTTSMsg.setVisibility(GONE);
        }
    }

}
