/*
 * Caches the views of one chat row so that a RecyclerView adapter can fill them without looking
 * them up on every bind. The constructor first finds the date header, the group-removal notice and
 * two message panes, one left and one right. Every other view is then looked up inside one of
 * those panes, so the pane lookups must come first. If the row layout lacks either pane id, the
 * later nested lookups throw. Both "see translation" labels get their underline once here, so
 * binding never has to set it.
 */
package my.altetia.roomietools.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import my.altetia.roomietools.R;
import my.altetia.roomietools.utils.ImageViewTarget;
import my.altetia.roomietools.utils.TextViewPlus;

class ChatAppMsgViewHolder extends RecyclerView.ViewHolder {

    TextViewPlus topDateTextView;
    TextViewPlus staffRemovedFromGroup;
    RelativeLayout leftMsgLayout;
    RelativeLayout rightMsgLayout;
    /**
     * Container for an image message. It is found inside the left pane, so only left-side messages
     * can show a picture.
     */
    RelativeLayout leftImgLayout;
                /*
             left msg object
             */
    ImageViewTarget leftImgPic;
    /**
     * Save button drawn over the left picture.
     */
    ImageView leftImgPicSave;
    /**
     * The text-to-speech icons are looked up in their own side's pane: the right icon in the right
     * pane, the left icon in the left pane.
     */
    ImageView imgTTSMsgRight;
    ImageView imgTTSMsgLeft;
    // Right Msg
    LinearLayout chatRightMsgBoxLy;
    LinearLayout rightDetailLayout;
    TextViewPlus rightMsgTextView,rightHotelTextView;
    TextViewPlus rightTimeTextView;
    TextViewPlus rightSeeTranslationTextView;
    TextViewPlus rightAutoTranslatedMsgTextView;
    View dividerRight;
    /**
     * Social review buttons in the right pane, each with its layout and its icon.
     */
    LinearLayout img21FacebookLy, img22TripAdvisorLy;
    ImageView img12Facebook, img12TripAdvisor;
    ImageView imgChatStatus;
    // left Msg
    LinearLayout leftDetailLayout;
    TextViewPlus leftMsgTextView,leftRoomTextView;
    TextViewPlus leftTimeTextView;
    TextViewPlus leftSeeTranslationTextView;
    TextViewPlus leftAutoTranslatedMsgTextView;
    View dividerLeft;


    ChatAppMsgViewHolder(View itemView) {
        super(itemView);
        topDateTextView = itemView.findViewById(R.id.chat_top_date);
        staffRemovedFromGroup = itemView.findViewById(R.id.staff_removed_from_group);
        leftMsgLayout = itemView.findViewById(R.id.chat_left_msg_layout);
        rightMsgLayout = itemView.findViewById(R.id.chat_right_msg_layout);

        /* left Img Msg */
        leftImgLayout = leftMsgLayout.findViewById(R.id.chat_left_img_layout);
        // The picture and its save button are searched within the image layout, not the whole
        // pane, so their ids need only be unique inside that layout.
        leftImgPic = leftImgLayout.findViewById(R.id.left_img_pic);
        leftImgPicSave = leftImgLayout.findViewById(R.id.img_save);
        imgTTSMsgRight = rightMsgLayout.findViewById(R.id.img_tts_right);
        imgTTSMsgLeft = leftMsgLayout.findViewById(R.id.img_tts_left);

        // right msg object
        chatRightMsgBoxLy = rightMsgLayout.findViewById(R.id.chat_right_msg_box_ly);
        rightDetailLayout = rightMsgLayout.findViewById(R.id.right_detail_layout);
        rightMsgTextView = rightMsgLayout.findViewById(R.id.chat_right_msg_text_view);
        rightHotelTextView = rightMsgLayout.findViewById(R.id.chat_right_hotel);
        rightTimeTextView = rightMsgLayout.findViewById(R.id.chat_right_time);
        rightSeeTranslationTextView = rightMsgLayout.findViewById(R.id.chat_right_see_translation);
        // The underline is set through the paint flag at creation time. A recycled row keeps it,
        // so the adapter never has to restore it.
        rightSeeTranslationTextView.getPaint().setUnderlineText(true);
        rightAutoTranslatedMsgTextView = rightMsgLayout.findViewById(R.id.chat_right_autotranslated_msg_text_view);
        dividerRight = rightMsgLayout.findViewById(R.id.divider_right);
        img21FacebookLy = rightMsgLayout.findViewById(R.id.img_social_review_chattype21_fb_ly);
        img22TripAdvisorLy = rightMsgLayout.findViewById(R.id.img_social_review_chattype22_tripadvisor_ly);
        img12Facebook = rightMsgLayout.findViewById(R.id.img_facebook);
        img12TripAdvisor = rightMsgLayout.findViewById(R.id.img_tripadvisor);
        imgChatStatus = rightMsgLayout.findViewById(R.id.img_chat_status);
        // left msg object
        leftDetailLayout = leftMsgLayout.findViewById(R.id.left_detail_layout);
        // The left-side views mirror the right-side ones, apart from the room label where the
        // right side has a hotel label.
        leftMsgTextView = leftMsgLayout.findViewById(R.id.chat_left_msg_text_view);
        leftRoomTextView = leftMsgLayout.findViewById(R.id.chat_left_room);
        leftTimeTextView = leftMsgLayout.findViewById(R.id.chat_left_time);
        leftSeeTranslationTextView = leftMsgLayout.findViewById(R.id.chat_see_translation);
        leftSeeTranslationTextView.getPaint().setUnderlineText(true);
        leftAutoTranslatedMsgTextView = leftMsgLayout.findViewById(R.id.chat_left_autotranslated_msg_text_view);
        dividerLeft = leftMsgLayout.findViewById(R.id.divider_left);

    }
}
