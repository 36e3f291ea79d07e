/*
 * Binds a list of chat message objects into RecyclerView rows that share one layout with a
 * received side on the left, a sent side on the right, a centered notice and a date header above
 * each row. onBindViewHolder chooses a branch from the message's integer chat type and its string
 * type, then switches visibility between the sides. Text goes through processMsg, which removes
 * (…) and <…> markers and turns the enclosed ranges into bold or clickable spans. highlightSearch
 * then marks matches of maskOrig. Each date header compares a message's day with the previous
 * item's day, so every bind reads both the current and the previous list entry.
 */
package my.altetia.roomietools.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.activity.ChatActivity;
import my.altetia.roomietools.chat.ChatAppMsgDTO;
import my.altetia.roomietools.chat.ChatLinkPaserLoop;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.model.TimeLineApiModel;
import my.altetia.roomietools.utils.ChatItemUtils;
import my.altetia.roomietools.utils.ImageViewTarget;
import my.altetia.roomietools.utils.TextViewPlus;
import my.altetia.roomietools.utils.ToolsUtils;

/**
 * @Description: 针对在RecyclerView中高效显示数据所建立的一个适配器类
 */

public class ChatAppMsgAdapter extends RecyclerView.Adapter<ChatAppMsgViewHolder> {

    /**
     * Search term that highlightSearch matches against the lower-cased message text, so only a
     * term without upper-case letters can match; the empty string turns highlighting off in every
     * processMsg path.
     */
    public volatile String maskOrig = "";
    /**
     * 存储中间件对象列表 - - 每一项内容都是中间件对象（加载进来的每一条消息）
     */
    private volatile List<ChatAppMsgDTO> msgDtoList = null;
    /**
     * The four marker characters that processMsg looks for; once a marker pair is found, every
     * occurrence of all four is stripped from the shown text, and bracketsBefore counts the same
     * four.
     */
    private char startParen = '(';
    private char closeParen = ')';
    private char startLess = '<';
    private char closeGreater = '>';

    /**
     * Used for resources and as the click target; the see-translation listeners cast it to
     * ChatActivity without an instanceof check, while the link span and image click check first.
     */
    private Context mContext;

    /**
     * Day string given to ChatItemUtils.processDate with each message day; it is set only by the
     * constructor.
     */
    private String today;

    /**
     * Day string in "dd/MM/yyyy" form, set by refreshYesterDay and passed with the "Yesterday"
     * label to processDate.
     */
    private String yesterdayDate;

    /**
     * Passed to ChatItemUtils.setupTTS, and on the sent side it hides the see-translation label on
     * the user's own messages.
     */
    private boolean isStaffChat;
    /**
     * These formats follow the default locale and are not thread safe. This class does not use
     * them.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy");

    TimeLineApiModel.LangModel lgm;

    /**
     * Null until onAttachedToRecyclerView runs; setupAttachment passes it to each image target.
     */
    private RecyclerView mRecyclerView;

    /**
     * The regular face is used for the plain "translated by" label, the semi-bold one for the
     * underlined "see translation" label.
     */
    private Typeface sofia_pro_reg_tf;

    private Typeface sofia_pro_semi_bd_tf;

    /**
     * False until setTranslationSubscription is called; while false, sent rows hide every
     * translation view and received rows hide the see-translation label.
     */
    private boolean isTranslationSubscription;


    /**
     * 构造器
     *
     * @param msgDtoList
     * @param today
     */
    public ChatAppMsgAdapter(List<ChatAppMsgDTO> msgDtoList, String today, Context context, boolean isStaffChat) {
        // The caller's list is kept by reference, so changes to it show after the next notify and
        // bind.
        this.msgDtoList = msgDtoList;
        mContext = context;
        this.today = today;
        this.isStaffChat = isStaffChat;
        // Reads the labels from the Core singleton's data holder, which therefore has to hold a
        // timeline model before this adapter is built.
        lgm = Core.getInstance().getDataHolder().getTimeLineApiModel().getLabels();
        // Both fonts are loaded once here from the app assets and reused on every bind.
        sofia_pro_reg_tf  = Typeface.createFromAsset(mContext.getAssets(),"fonts/Sofia_Pro_Regular.otf");
        sofia_pro_semi_bd_tf = Typeface.createFromAsset(mContext.getAssets(),"fonts/Sofia_Pro_Semi_Bold.otf");
        // Sets yesterdayDate so the first binds can label yesterday's messages.
        refreshYesterDay();
        // Adapter的 getItemId(int position) 的结果作为每一项的ID，每一项的ID必须要唯一
        // Adapter的每一项的ID对应着每一条消息的ID
        setHasStableIds(true);
    }

    /**
     * Only later binds see the new value, so rows already on screen keep their old header until
     * they are bound again.
     */
    public void refreshYesterDay(){
        yesterdayDate = ToolsUtils.getYesterdayDate("dd/MM/yyyy");
    }

    /**
     * onBindViewHolder是用来把具体的数据绑定到某一view上的，通过 position 来获取数据
     * 为每个item赋值
     */
    @Override
    public synchronized void onBindViewHolder(final ChatAppMsgViewHolder holder, final int position) {

        // 根据Holder中绑定的位置来获取数据
        ChatAppMsgDTO msgDto = msgDtoList.get(position);
        // Values 25 (image) and 23 or 24 (notice) are checked before the sent or received string
        // type; any other type is bound by getMsgType.
        int msgChatTypeInt = msgDto.getMsgChatTypeInt();

        // Each branch assigns this. The listener step at the end reads it to decide whether the
        // right see-translation label gets a click listener.
        boolean showRightTranslation;

        if (msgChatTypeInt == 25) { // 图片消息
            // 只显示左边部分，更新左边的图片内容
            if (holder.leftImgLayout.getVisibility() == View.GONE) {
                // Runs only while the image layout is hidden, so a holder that already shows its
                // image is not reloaded. Because the view type equals the position, such a holder
                // only comes back to this same position.
                setupAttachment(holder.leftImgPic, holder.leftImgPicSave, msgDto.getMsgContent(), position);
                holder.leftImgLayout.setVisibility(View.VISIBLE);
                // The listener captures this message's content and opens the large image only when
                // the current activity is a ChatActivity.
                holder.leftImgPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity currAct = AltetiaApplication.getInstance().getCurrAct();
                        if (currAct instanceof ChatActivity) { // 如果是 消息聊天界面 来显示这张图片
                            // 显示大的图片的内容
                            ((ChatActivity) currAct).goToDisplayImg(v, msgDto.getMsgContent());
                        }

                    }
                });
            }

            // holder.leftMsgLayout 装载了 左边部分的所有内容的布局
            holder.leftMsgLayout.setPadding(holder.leftMsgLayout.getPaddingLeft(),
                    0, holder.leftMsgLayout.getPaddingRight(), holder.leftMsgLayout.getPaddingBottom());
            // 图片消息只显示左布局的内容
            holder.rightMsgLayout.setVisibility(View.GONE);

            // A non-first item passes the previous item's day so processDate can compare the two;
            // the first item passes null and true instead.
            if (position != 0) {
                ChatItemUtils.processDate(holder.topDateTextView, msgDto.getMsgDay(), msgDtoList.get(position - 1).getMsgDay(), false, today, "Yesterday",yesterdayDate);
            } else { // 代表是第一条消息
                ChatItemUtils.processDate(holder.topDateTextView, msgDto.getMsgDay(), null, true, today, "Yesterday",yesterdayDate);
            }

            // 图片消息隐藏这些布局
            holder.leftAutoTranslatedMsgTextView.setVisibility(View.GONE);
            holder.dividerLeft.setVisibility(View.GONE);
            holder.leftSeeTranslationTextView.setVisibility(View.GONE);
            // Zero padding and no font padding keep the sender name tight against the image.
            holder.leftRoomTextView.setPadding(0, 0, 0, 0);
            holder.leftRoomTextView.setIncludeFontPadding(false);
            holder.leftRoomTextView.setText(msgDto.getMsgSender());
            holder.leftMsgTextView.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams) holder.leftTimeTextView.getLayoutParams()).leftMargin = 0;
            holder.leftTimeTextView.setText(msgDto.getMsgTime());
            // The final true selects the image variant of the left layout; the received-text
            // branch passes false.
            ChatItemUtils.setupLeftChatLayoutParameter(holder.leftRoomTextView, holder.leftMsgTextView, holder.leftDetailLayout, holder.leftAutoTranslatedMsgTextView, true);
            holder.leftMsgLayout.setVisibility(View.VISIBLE);

            // Only a placeholder, since the listener step at the end is skipped for type 25.
            showRightTranslation = true;

        } else if ( // 移除群组的消息
                msgChatTypeInt == 23 ||
                        msgChatTypeInt == 24) {
            // Sets only the notice text, its visibility and the date header; the left and right
            // layouts keep whatever state the holder had.
            showRightTranslation = true;
            holder.staffRemovedFromGroup.setText(msgDto.getMsgContent());
            holder.staffRemovedFromGroup.setVisibility(View.VISIBLE);
            if (position != 0) {
                ChatItemUtils.processDate(holder.topDateTextView, msgDto.getMsgDay(), msgDtoList.get(position - 1).getMsgDay(), false, today, "Yesterday",yesterdayDate);
            } else { // 第一条消息
                ChatItemUtils.processDate(holder.topDateTextView, msgDto.getMsgDay(), null, true, today, "Yesterday",yesterdayDate);
            }
        } else if ("MSG_TYPE_SENT".equals(msgDto.getMsgType())) { // 1.发送的消息
            // 参数 1:TTS喇叭  |  2:是否员工群聊  |  3:是否启用了TTS语音播报
            ChatItemUtils.setupTTS(holder.imgTTSMsgRight, isStaffChat, msgDto.isTTS());
            // 状态不为100并且已订阅翻译功能
            if (msgDto.getMsgStatus() != ChatItemUtils.CHAT_SENDING && isTranslationSubscription) {
                // 如果当前消息不是我自己发出来的，语言不同，并且有翻译内容，显示自动翻译
                if (!msgDto.isOwnChat() && !msgDto.isSameLanguage()
                        && !"".equals(msgDto.getMsgContentTranslated())) {
                    // The auto translation needs all three: someone else's message, a different
                    // language and non-empty translated text.
                    holder.rightAutoTranslatedMsgTextView.setVisibility(View.VISIBLE);
                    holder.dividerRight.setVisibility(View.VISIBLE);
                } else {
                    holder.rightAutoTranslatedMsgTextView.setVisibility(View.GONE);
                    holder.dividerRight.setVisibility(View.GONE);
                }

                // An empty translation URL gets the plain regular label; any other value gets the
                // underlined semi-bold "see translation" label.
                if ("".equals(msgDto.getMsgTranslationUrl())) {
                    holder.rightSeeTranslationTextView.getPaint().setUnderlineText(false);
                    holder.rightSeeTranslationTextView.setText("translated by ALTETIA");
                    holder.rightSeeTranslationTextView.setTypeface(sofia_pro_reg_tf);
                } else {
                    holder.rightSeeTranslationTextView.getPaint().setUnderlineText(true);
                    holder.rightSeeTranslationTextView.setTypeface(sofia_pro_semi_bd_tf);
                    holder.rightSeeTranslationTextView.setText("see translation");
                }
                // In a staff chat the user's own messages never show the label, even when a
                // translation URL exists.
                if (msgDto.isOwnChat() && isStaffChat) { // 自己在员工群聊中发出的内容
                    // 员工群聊隐藏 "see translation"
                    holder.rightSeeTranslationTextView.setVisibility(View.GONE);
                } else {
                    holder.rightSeeTranslationTextView.setVisibility(View.VISIBLE);
                }
                showRightTranslation = true;
            } else { // msgDto.getMsgStatus() == 100 || !isTranslationSubscription
                // With showRightTranslation false, the listener step clears the right label's
                // listener.
                holder.rightAutoTranslatedMsgTextView.setVisibility(View.GONE);
                holder.dividerRight.setVisibility(View.GONE);
                holder.rightSeeTranslationTextView.setVisibility(View.GONE);
                // 本次消息不需要翻译，那么没有 "see translation"
                showRightTranslation = false;
            }
            ChatItemUtils.setUpMediaSocial(msgDto, holder.img21FacebookLy, holder.img22TripAdvisorLy,
                    holder.img12Facebook, holder.img12TripAdvisor);

            // A message still being sent never shows a date header; otherwise the header follows
            // the same previous-day rule as the other branches.
            if (msgDto.getMsgStatus() == ChatItemUtils.CHAT_SENDING) {
                // 隐藏时间日期显示版
                holder.topDateTextView.setVisibility(View.GONE);
            } else if (position != 0) { // 不是第一条消息
                // 设置该条消息上面的日期文字内容
                ChatItemUtils.processDate(holder.topDateTextView, msgDto.getMsgDay(),
                        msgDtoList.get(position - 1).getMsgDay(), false, today, "Yesterday",yesterdayDate);
            } else { // 第一条消息
                ChatItemUtils.processDate(holder.topDateTextView, msgDto.getMsgDay(), null, true, today, "Yesterday",yesterdayDate);
            }
            holder.rightHotelTextView.setPadding(0, 0, 0, 0);
            holder.rightHotelTextView.setIncludeFontPadding(false);
            // 显示发送者
            holder.rightHotelTextView.setText(msgDto.getMsgSender());
            // 处理消息当中所包含的链接属性
            processMsg(holder.rightMsgTextView, msgDto.getMsgContent(), msgChatTypeInt, msgDto.getMsgUrl());
            // The translated text goes through the same marker and search handling as the
            // original, with the same type and link URL.
            processMsg(holder.rightAutoTranslatedMsgTextView, msgDto.getMsgContentTranslated(), msgChatTypeInt, msgDto.getMsgUrl());
            holder.rightTimeTextView.setText(msgDto.getMsgTime());
            ChatItemUtils.setupRightChatLayoutParameter(holder.rightMsgTextView, holder.rightDetailLayout, holder.rightHotelTextView, holder.rightAutoTranslatedMsgTextView);
            // 显示右边的消息布局
            if (holder.rightMsgLayout.getVisibility() == View.GONE) {
                holder.rightMsgLayout.setVisibility(View.VISIBLE);
            }

            // 隐藏左边的消息布局
            if (holder.leftImgLayout.getVisibility() != View.GONE) {
                holder.leftImgLayout.setVisibility(View.GONE);
            }
            if (holder.leftMsgLayout.getVisibility() != View.GONE) {
                holder.leftMsgLayout.setVisibility(View.GONE);
            }
            ChatItemUtils.setUpChatStatus(holder.imgChatStatus, msgDto.getMsgStatus());

        } else if ("MSG_TYPE_RECEIVED".equals(msgDto.getMsgType())) { // 2.收到的消息
            // 参数 1:TTS喇叭  |  2:是否员工群聊  |  3:是否启用了TTS语音播报
            ChatItemUtils.setupTTS(holder.imgTTSMsgLeft, isStaffChat, msgDto.isTTS());
            // When the language matches or there is no subscription, the translation and divider
            // are hidden. The see-translation label still shows whenever the user is subscribed.
            if (msgDto.isSameLanguage() || !isTranslationSubscription) {
                // 语言相同或者没有订阅自动翻译功能，隐藏对应的内容
                holder.leftAutoTranslatedMsgTextView.setVisibility(View.GONE);
                holder.dividerLeft.setVisibility(View.GONE);
                if (!isTranslationSubscription) {
                    holder.leftSeeTranslationTextView.setVisibility(View.GONE);
                } else {
                    holder.leftSeeTranslationTextView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.leftAutoTranslatedMsgTextView.setVisibility(View.VISIBLE);
                holder.dividerLeft.setVisibility(View.VISIBLE);
                holder.leftSeeTranslationTextView.setVisibility(View.VISIBLE);
            }
            // Empty translated text hides the translation even when the check above showed it.
            if ("".equals(msgDto.getMsgContentTranslated())) { // 如果没有自动翻译的内容隐藏起来
                holder.leftAutoTranslatedMsgTextView.setVisibility(View.GONE);
                holder.dividerLeft.setVisibility(View.GONE);
            }
            // Only an empty URL gives the plain label. A null URL fails this check, so it gets the
            // underlined "see translation" label.
            if (msgDto.getMsgTranslationUrl() != null && msgDto.getMsgTranslationUrl().equals("")) {
                holder.leftSeeTranslationTextView.getPaint().setUnderlineText(false);
                holder.leftSeeTranslationTextView.setTypeface(sofia_pro_reg_tf);
                holder.leftSeeTranslationTextView.setText("translated by ALTETIA");
                holder.leftSeeTranslationTextView.setTextColor(mContext.getResources().getColor(R.color.chatGrayTimeLeft));
            } else {
                // 实现文本下面加下划线的效果
                holder.leftSeeTranslationTextView.getPaint().setUnderlineText(true);
                holder.leftSeeTranslationTextView.setTypeface(sofia_pro_semi_bd_tf);
                holder.leftSeeTranslationTextView.setText("see translation");
                holder.leftSeeTranslationTextView.setTextColor(mContext.getResources().getColor(R.color.toolsTheme));
            }

            if (position != 0) { // 不是第一条消息
                ChatItemUtils.processDate(holder.topDateTextView, msgDto.getMsgDay(), msgDtoList.get(position - 1).getMsgDay(), false, today, "Yesterday",yesterdayDate);
            } else { // 第一条消息
                ChatItemUtils.processDate(holder.topDateTextView, msgDto.getMsgDay(), null, true, today, "Yesterday",yesterdayDate);
            }
            holder.leftRoomTextView.setPadding(0, 0, 0, 0);
            holder.leftRoomTextView.setIncludeFontPadding(false);
            holder.leftRoomTextView.setText(msgDto.getMsgSender());
            // Both texts are processed before the layout parameters are set, as in the sent
            // branch.
            processMsg(holder.leftMsgTextView, msgDto.getMsgContent(), msgChatTypeInt, msgDto.getMsgUrl());
            processMsg(holder.leftAutoTranslatedMsgTextView, msgDto.getMsgContentTranslated(), msgChatTypeInt, msgDto.getMsgUrl());
            holder.leftTimeTextView.setText(msgDto.getMsgTime());
            ChatItemUtils.setupLeftChatLayoutParameter(holder.leftRoomTextView, holder.leftMsgTextView, holder.leftDetailLayout, holder.leftAutoTranslatedMsgTextView, false);

            // A received text row shows only the left text layout, so the image layout and the
            // right side are hidden.
            if (holder.leftImgLayout.getVisibility() != View.GONE) {
                holder.leftImgLayout.setVisibility(View.GONE);
            }
            if (holder.leftMsgLayout.getVisibility() == View.GONE) {
                holder.leftMsgLayout.setVisibility(View.VISIBLE);
            }
            if (holder.rightMsgLayout.getVisibility() != View.GONE) {
                holder.rightMsgLayout.setVisibility(View.GONE);
            }
            showRightTranslation = true;
        } else {
            // Any other type binds no views at all; the flag only lets the listener step run.
            showRightTranslation = true;
        }

        // Listeners are set up for every type except images, including notices and unknown types,
        // and they reflect the message bound last.
        if (msgChatTypeInt != 25) {
            if (null != holder.leftSeeTranslationTextView) {
                // An empty URL removes any listener left on the reused holder, so a stale click
                // cannot translate another message.
                if (msgDto.getMsgTranslationUrl().equals("")) {
                    holder.leftSeeTranslationTextView.setOnClickListener(null);
                    holder.leftSeeTranslationTextView.setClickable(false);
                } else {
                    // The listener captures the position from this bind. It sends the TextView's
                    // shown text, with markers already stripped and "\n" escapes turned into line
                    // breaks, not the raw content.
                    holder.leftSeeTranslationTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 获取文本内容
                            String text = holder.leftMsgTextView.getText().toString();
                            ((ChatActivity) mContext).translateMsg(position, msgDto.getMsgTranslationUrl(), text);
                        }
                    });
                    holder.leftSeeTranslationTextView.setClickable(true);
                }
            }
            if (null != holder.rightSeeTranslationTextView) {
                // showRightTranslation 为 false 时发送的消息不需要翻译
                if (!showRightTranslation || msgDto.getMsgTranslationUrl().equals("")) {
                    holder.rightSeeTranslationTextView.setOnClickListener(null);
                    holder.rightSeeTranslationTextView.setClickable(false);
                } else {
                    holder.rightSeeTranslationTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String text = holder.rightMsgTextView.getText().toString();
                            ((ChatActivity) mContext).translateMsg(position, msgDto.getMsgTranslationUrl(), text);
                        }
                    });
                    holder.rightSeeTranslationTextView.setClickable(true);
                }
            }
        }
    }



    /**
     * Adds a background span for every match of the term, of the term with a leading space and of
     * the term with a trailing space. For "a cat" and "cat", "cat" matches at 2 to 5 and " cat" at
     * 1 to 5, so the word gets two stacked spans.
     */
    private void highlightSearch(String msg, SpannableString ss) {
        if (!maskOrig.isEmpty()) {
            // The match runs on a lower-cased copy; span indexes then assume the copy has the same
            // length as msg and the SpannableString.
            String origSmall = msg.toLowerCase();
            String term1 = maskOrig;
            String term2 = " " + maskOrig;
            String term3 = maskOrig + " ";

            String[] terms = new String[]{term1, term2, term3};

            for (String term : terms) {
                if (!origSmall.contains(term)) {
                    continue;
                }

                int start = origSmall.indexOf(term, 0);
                // Each search restarts one character after the previous match, so overlapping
                // matches each get a span: "aa" in "aaa" matches at 0 and at 1.
                for (int fromIndex = 0; fromIndex < origSmall.length() && start != -1; fromIndex = start + 1) {
                    start = origSmall.indexOf(term, fromIndex);
                    if (start == -1) {
                        break;
                    }
                    // Matches are found in the text given here, so the callers pass the same
                    // string the SpannableString was built from.
                    ss.setSpan(new BackgroundColorSpan(0x99FFFF00),
                            start, start + term.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * 用来对文本上的链接制作点击的样式效果
     *
     * @param msg
     * @param msgType
     */
    private void processMsg(final TextViewPlus tv, final String msg, int msgType, final String msgUrl) {

        // Types 0 and 12 are shown as given: no marker parsing and no "\n" conversion, only the
        // optional search highlight.
        if ((msgType == 0 || msgType == 12)) {
            if (!maskOrig.isEmpty()) {
                SpannableString ss = new SpannableString(msg);
                highlightSearch(msg, ss);
                tv.setText(ss);
            } else {
                tv.setText(msg);
            }
        } else {
            boolean rule1 = (msgType == 21);
            boolean rule2 = (msgType == 22);
            boolean rule34_a = (msgType >= 14);
            boolean rule34_b = (msgType <= 17);
            // Types 21, 22 and 14 to 17 take the same plain path at the end. Every other type
            // except 0 and 12 is parsed for markers.
            if (!(rule1 | rule2 | (rule34_a & rule34_b))) {
                // Turns the two-character sequence backslash-n into a real line break before any
                // index is taken, so every index refers to the converted text.
                String msgOrig = msg.replace("\\n", "\n");

                ArrayList<ChatLinkPaserLoop> chatLinkPaserList = new ArrayList<>();
                int startIdxParen = -1;
                int startIdxParenClose = -1;
                boolean checkLess = false;
                // For type 8 parentheses never open a marker pair, yet they are still counted by
                // bracketsBefore and stripped from the text if an angle pair is found.
                if (msgType != 8) {
                    startIdxParen = msgOrig.indexOf(startParen);
                    // If no "(" exists, indexOf with -1 searches from 0, but the -1 open index
                    // keeps the loop from using that close.
                    startIdxParenClose = msgOrig.indexOf(closeParen, startIdxParen);
                }
                int startIdxLess = msgOrig.indexOf(startLess);
                int startIdxLessClose = msgOrig.indexOf(closeGreater, startIdxLess);

                // Whichever opening character comes first decides the pair type; checkLess marks
                // an angle-bracket pair and is stored with both of its index entries.
                if (startIdxParen >= 0 && startIdxLess >= 0) {
                    if (startIdxLess < startIdxParen) {
                        startIdxParen = startIdxLess;
                        startIdxParenClose = startIdxLessClose;
                        checkLess = true;
                    }
                } else if (startIdxLess >= 0) {
                    startIdxParen = startIdxLess;
                    startIdxParenClose = startIdxLessClose;
                    checkLess = true;
                }

                // Indices are shifted to positions in the text after the brackets are removed.
                // Each bracket character before an index, paired or not, moves it back by 1, and
                // the close moves back by 1 more to name the last character inside the pair. For
                // example, in "a(bc)d(e)", the first pair gives 1 and 4-2=2. In "abcde", the span
                // from 1 to 2+1 covers "bc". The second pair gives 6-2=4 and 8-4=4, which covers
                // "e".
                int plusA = 0;
                // Stops when no further opening bracket is found. The close index is searched from
                // the matching open, so it always comes after it.
                while (startIdxParen >= 0 && startIdxParenClose > 0) {
                    plusA = bracketsBefore(msgOrig, startIdxParen);
                    chatLinkPaserList.add(new ChatLinkPaserLoop(checkLess, startIdxParen - plusA));
                    plusA = bracketsBefore(msgOrig, startIdxParenClose) + 1;
                    chatLinkPaserList.add(new ChatLinkPaserLoop(checkLess, startIdxParenClose - plusA));
                    // Moving one past the current opener makes the next searches skip it; the next
                    // opener may still lie inside the current pair.
                    startIdxParen = startIdxParen + 1;
                    startIdxParenClose = startIdxParenClose + 1;
                    // 从当前位置之后继续查找下一对括号
                    int nextIdxParen = msgOrig.indexOf(startParen, startIdxParen);
                    // The close search starts at the new opener, so a ")" found before it is never
                    // paired with it.
                    int nextIdxParenClose = msgOrig.indexOf(closeParen, nextIdxParen);

                    startIdxLess = msgOrig.indexOf(startLess, startIdxParen);
                    startIdxLessClose = msgOrig.indexOf(closeGreater, startIdxLess);

                    if (nextIdxParen >= 0 && startIdxLess >= 0) {
                        if (startIdxLess < nextIdxParen) {
                            startIdxParen = startIdxLess;
                            startIdxParenClose = startIdxLessClose;
                            checkLess = true;
                        } else {
                            startIdxParen = nextIdxParen;
                            startIdxParenClose = nextIdxParenClose;
                            checkLess = false;
                        }
                    } else if (startIdxLess >= 0) {
                        startIdxParen = startIdxLess;
                        startIdxParenClose = startIdxLessClose;
                        checkLess = true;
                    } else {
                        startIdxParen = nextIdxParen;
                        startIdxParenClose = nextIdxParenClose;
                        checkLess = false;
                    }
                }

                // Entries are always added in open and close pairs, so two or more means at least
                // one marked range exists.
                if (chatLinkPaserList.size() >= 2) {
                    // All four marker characters are removed, including unpaired ones. This
                    // matches the index shift that bracketsBefore applies.
                    final String msgFinal = msgOrig.replace("(", "").replace(")", "").replace("<", "").replace(">", "");
                    // Types above 1 get clickable spans for parenthesis pairs and bold spans for
                    // angle pairs. Types 1 and below make every range bold.
                    if (msgType > 1) {
                        SpannableString ss = new SpannableString(msgFinal);
                        // 设定textview的click事件（关键在于实现基类ClickableSpan的onClick(View widget)）
                        // 点击了文本中包裹着的链接之后的事件
                        for (int i = 0; i < chatLinkPaserList.size(); i = i + 2) {
                            if (chatLinkPaserList.get(i).isBold()) {
                                ss.setSpan(new StyleSpan(Typeface.BOLD), chatLinkPaserList.get(i).getIndex(),
                                        chatLinkPaserList.get(i + 1).getIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                // Every clickable range in a message calls callChatLinkAsync with
                                // the same msgUrl, whatever the range's text.
                                ss.setSpan(new ClickableSpan() {
                                    @Override
                                    public synchronized void onClick(View widget) {
                                        if (mContext instanceof ChatActivity) {
                                            ((ChatActivity) mContext).callChatLinkAsync(msgUrl);
                                        }
                                    }
                                }, chatLinkPaserList.get(i).getIndex(), chatLinkPaserList.get(i + 1).getIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }

                        // The highlight is added after the link spans and works on msgFinal, the
                        // text the spans index into.
                        if (!maskOrig.isEmpty()) { // 执行搜索功能时高亮搜索内容
                            highlightSearch(msgFinal, ss);
                        }

                        // 超链接样式设置
                        tv.setText(ss);
                        // 超链接可点击设置
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        // Focus is turned off while the text and movement method are set, then
                        // restored after 500 ms on the calling thread's looper, unless the
                        // activity is finishing by then.
                        tv.setFocusable(false);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
                                    return;
                                }
                                tv.setFocusable(true);
                            }
                        }, 500);
                    } else {
                        SpannableString ss = new SpannableString(msgFinal);
                        for (int i = 0; i < chatLinkPaserList.size(); i = i + 2) {
                            ss.setSpan(new StyleSpan(Typeface.BOLD), chatLinkPaserList.get(i).getIndex(),
                                    chatLinkPaserList.get(i + 1).getIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        if (!maskOrig.isEmpty()) {
                            highlightSearch(msgFinal, ss);
                        }
                        tv.setText(ss);
                    }
                } else {
                    // With no complete marker pair, the converted text is shown and any stray
                    // marker characters stay visible.
                    if (!maskOrig.isEmpty()) {
                        SpannableString ss = new SpannableString(msgOrig);
                        highlightSearch(msgOrig, ss);
                        tv.setText(ss);
                    } else {
                        tv.setText(msgOrig);
                    }
                }
            } else {
                // The excluded types keep literal backslash-n sequences, because the conversion
                // happens only on the parsing path.
                if (!maskOrig.isEmpty()) {
                    SpannableString ss = new SpannableString(msg);
                    highlightSearch(msg, ss);
                    tv.setText(ss);
                } else {
                    tv.setText(msg);
                }
            }
        }
    }

    /**
     * Counts the bracket characters that processMsg removes from the text before index end.
     */
    private int bracketsBefore(String msg, int end) {
        // For "a(bc)d" with end 4, only the "(" at index 1 lies before it, so the result is 1.
        int count = 0;
        for (int i = 0; i < end; i++) {
            char c = msg.charAt(i);
            if (c == startParen || c == closeParen || c == startLess || c == closeGreater) {
                count++;
            }
        }
        return count;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored so setupAttachment can give the list to each image target; an attachment set up
        // before attaching gets null.
        mRecyclerView = recyclerView;
    }

    public void setupAttachment(ImageViewTarget imgPic, ImageView leftImgPicSave, final String attachmentUrl, final int imgPos) {
        // The save view is hidden on every call and is handed to the target through initVar only
        // when a URL exists.
        leftImgPicSave.setVisibility(View.GONE);
        if (attachmentUrl != null && !"".equals(attachmentUrl)) {
            RelativeLayout.LayoutParams imgLyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The target receives the list, the save view, the URL and the position before Picasso
            // starts loading into its displayImgTarget.
            imgPic.initVar(mRecyclerView, leftImgPicSave, attachmentUrl, imgPos);
            Picasso.get().load(attachmentUrl).into(imgPic.displayImgTarget);
            imgPic.setVisibility(View.VISIBLE);
        } else {
            // A null or empty URL hides the picture and starts no load.
            imgPic.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public ChatAppMsgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 1.使用了自定义布局 - - activity_chat_app_item_view.xml 来让Holder持有在列表中显示的item
        // 2.利用LayoutInflater解析R.layout.activity_chat_app_item_view布局
        // 3.Inflate first parameter: resource
        // 4.Inflate second parameter: view group to expand
        // 5.Inflate third parameter: whether the inflated hierarchy should be attached–or not
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_chat_app_item_view, parent, false);
        // Every view type inflates the same layout; the parent is used only for layout parameters,
        // and the view is not attached to it here.
        return new ChatAppMsgViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // A null list is replaced with an empty one, so the other methods can index the list once
        // a count has been taken.
        if (msgDtoList == null) {
            msgDtoList = new ArrayList<ChatAppMsgDTO>();
        }
        return msgDtoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each position its own view type, so RecyclerView only
        // reuses a holder at the position it was made for.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Stable ids are on, so message ids must be unique within the list. Two equal ids would
        // let RecyclerView mix up their rows.
        return msgDtoList.get(position).getMsgId();
    }

    public void setTranslationSubscription(boolean translationSubscription) {
        // Only rows bound after this call use the new value; rows already on screen change only
        // when they are bound again.
        isTranslationSubscription = translationSubscription;
    }
}
