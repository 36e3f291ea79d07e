/*
 * Binds incoming chat requests to rows, and when is_host is set it inflates an alternate row
 * layout and fills in a hotel name. Each row shows the room number, the last message (a photo icon
 * and label for chat type 25), the time, and an avatar background chosen by guest type. It also
 * shows a progress level mapped from the status and an unread count capped at "+99". Labels are
 * read once from Core's data holder in the constructor. A tap with a network connection writes the
 * room and device data into the shared chat-history model, then calls the activity's shareAction
 * with the row's ids. Without a connection, a snackbar is shown instead.
 */
package my.altetia.roomietools.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.activity.HomeActivity;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.model.ChatData;
import my.altetia.roomietools.model.ChatStaffData;
import my.altetia.roomietools.model.IncomingRequestModel;
import my.altetia.roomietools.model.Labels;
import my.altetia.roomietools.utils.TextViewPlus;

public class IncomingRequestAdapter extends RecyclerView.Adapter<IncomingRequestAdapter.ViewHolder> {

    /**
     * Supplies the inflater context, the network check, the scroll view for snackbars and the
     * shareAction target.
     */
    HomeActivity act;
    /**
     * Rows are read by position from this list; getItemCount treats null as empty.
     */
    public List<IncomingRequestModel> data;
    LayoutInflater inflater;
    Labels lm;
    boolean is_host;

    public IncomingRequestAdapter(HomeActivity act, List<IncomingRequestModel> data, boolean is_host) {
        this.act = act;
        this.data = data;
        inflater=LayoutInflater.from(act);
        // Labels are taken once here and reused for the photo text and the no-internet message on
        // every bind.
        lm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();
        this.is_host = is_host;
    }

    @Override
    public IncomingRequestAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is chosen once per holder from is_host, and the hotelName view is written
        // only in the is_host branch below.
        if(is_host){
            return new IncomingRequestAdapter.ViewHolder(inflater.inflate(R.layout.incoming_request_row_outsource, parent, false));
        }
        else {
            return new IncomingRequestAdapter.ViewHolder(inflater.inflate(R.layout.incoming_request_row, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(IncomingRequestAdapter.ViewHolder holder, final int position) {
        final IncomingRequestModel item = data.get(position);

        //to implement outsource
        if(is_host) {
            holder.hotelName.setText(item.getHotel_name());
        }

        holder.roomNo.setText(item.getRoom_no());
        holder.roomNo.setPadding(0, 0, 0, 0);

        // Both branches set the icon's visibility because rows are recycled; a row reused after a
        // photo message would otherwise keep the icon.
        if(item.getChat_type() != 25) {
            holder.rowlastMsgType.setVisibility(View.GONE);
            holder.rowLastMsg.setText(item.getLast_chat_detail());
        }
        else {
            holder.rowlastMsgType.setVisibility(View.VISIBLE);
            holder.rowLastMsg.setText(lm.getPhoto());
        }

        holder.rowTime.setText(item.getTime());
        holder.rowTime.setPadding(0, 0, 0, 0);
        holder.rowTime.setIncludeFontPadding(false);

        // Each guest type picks an avatar background and decides the device-number area. Types 1–6
        // and 7 show that area with an empty message and no icon. The default case clears the
        // background and hides the area.
        switch (item.getGuest_type()){
            case 0:
                if("guest".equals(item.getProfile())) {
                    holder.rowProfilePic.setBackgroundResource(R.drawable.guest_circle);
                    setDeviceNo(holder, "", false, false);
                }else if("room".equals(item.getProfile())) {
                    holder.rowProfilePic.setBackgroundResource(R.drawable.room_circle);
                    // For a room profile the device number is shown with its icon only when it is
                    // above 0; e.g. 3 shows "3", while 0 hides the area.
                    setDeviceNo(holder, String.valueOf(item.getDevice_no()), item.getDevice_no() > 0, true);
                }
                break;

            case 1:
                holder.rowProfilePic.setBackgroundResource(R.drawable.fb_circle);
                setDeviceNo(holder, "", true, false);
                break;

            case 2:
                holder.rowProfilePic.setBackgroundResource(R.drawable.skype_circle);
                setDeviceNo(holder, "", true, false);
                break;

            case 3:
                holder.rowProfilePic.setBackgroundResource(R.drawable.wechat_circle);
                setDeviceNo(holder, "", true, false);
                break;

            case 4:
                holder.rowProfilePic.setBackgroundResource(R.drawable.line_circle);
                setDeviceNo(holder, "", true, false);
                break;

            case 5:
                holder.rowProfilePic.setBackgroundResource(R.drawable.webchat_circle);
                setDeviceNo(holder, "", true, false);
                break;

            case 6:
                holder.rowProfilePic.setBackgroundResource(R.drawable.whatsapp_circle);
                setDeviceNo(holder, "", true, false);
                break;

            case 7:
                if("staff".equals(item.getProfile())) {
                    holder.rowProfilePic.setBackgroundResource(R.drawable.staff_circle);
                    setDeviceNo(holder, "", true, false);
                }else {
                    holder.rowProfilePic.setBackgroundResource(R.drawable.group_circle);
                    setDeviceNo(holder, "", true, false);
                }
                break;

            default:
                holder.rowProfilePic.setBackgroundResource(0);
                setDeviceNo(holder, "", false, false);
                break;
        }

        // Lower non-zero status codes fill more of the bar: 4→25, 3→50, 2→75, 1→100. Status 0
        // hides the bar but keeps its space. Any other value shows an empty bar.
        switch (item.getStatus()) {
            case 0:
                holder.rowProgress.setVisibility(View.INVISIBLE);
                break;
            case 4:
                holder.rowProgress.setProgress(25);
                holder.rowProgress.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.rowProgress.setProgress(50);
                holder.rowProgress.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.rowProgress.setProgress(75);
                holder.rowProgress.setVisibility(View.VISIBLE);
                break;
            case 1:
                holder.rowProgress.setProgress(100);
                holder.rowProgress.setVisibility(View.VISIBLE);
                break;

            default:
                holder.rowProgress.setProgress(0);
                holder.rowProgress.setVisibility(View.VISIBLE);
                break;
        }

        // E.g. 150 shows "+99" on ge_count_bg, 7 shows "7" on the two-digit background, and 0 or a
        // negative count hides the badge and clears its text.
        int count = item.getCount();
        if (count > 0){
            holder.rowCount.setIncludeFontPadding(false);
            if (count > 99) {
                holder.rowCount.setText("+99");
                holder.rowCount.setBackgroundResource(R.drawable.ge_count_bg);
            }else {
                holder.rowCount.setText(""+count);
                holder.rowCount.setBackgroundResource(R.drawable.ge_count_bg_2_digits);
            }
            holder.rowCount.setVisibility(View.VISIBLE);
        }else {
            holder.rowCount.setVisibility(View.INVISIBLE);
            holder.rowCount.setText("");
        }

        // The listener is replaced on every bind, so a recycled row always acts on the item it
        // currently shows.
        holder.incomingLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                if(act != null && act.haveNetworkConnection()) {

                    // Type 7 fills the staff-chat record, including the staff chat type; every
                    // other type fills the guest chat record. Each record is read from the shared
                    // model, changed, and stored back.
                    if(item.getGuest_type() == 7) {
                        ChatStaffData chatStaffData = Core.getInstance().getDataHolder().getChatHistoryApiModel().getChatStaff().getChatStaffData();
                        chatStaffData.setRoom_no(item.getRoom_no());
                        chatStaffData.setDevice_no(item.getDevice_no());
                        chatStaffData.setChat_staff_type(item.getChat_staff_type());
                        Core.getInstance().getDataHolder().getChatHistoryApiModel().getChatStaff().setChatStaffData(chatStaffData);
                    }else {
                        ChatData chatData = Core.getInstance().getDataHolder().getChatHistoryApiModel().getChat().getChatData();
                        chatData.setRoom_no(item.getRoom_no());
                        chatData.setDevice_no(item.getDevice_no());
                        Core.getInstance().getDataHolder().getChatHistoryApiModel().getChat().setChatData(chatData);
                    }

                    // The hotel name is set for both kinds of chat before shareAction runs.
                    Core.getInstance().getDataHolder().getChatHistoryApiModel().getHotel().setHotel_name(item.getHotel_name());

                    // Chat and guest ids are passed as strings. The hotel id comes from the
                    // timeline model, not from the row.
                    act.shareAction(String.valueOf(item.getChat_id()), 
                            String.valueOf(item.getGuest_id()), 
                            Core.getInstance().getDataHolder().getTimeLineApiModel().getHotel().getId(),
                            item.getProfile(),
                            item.getGuest_type(),
                            item.getChat_staff_id(),
                            item.getStaff_id());
                    
                }else{
                    Snackbar.make(act.mScrollView, lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * When show is false, both the icon and the message are hidden and msg is ignored. When show
     * is true, the message is shown, and the icon is shown only if show_icon is set.
     */
    private void setDeviceNo(ViewHolder holder, String msg, boolean show, boolean show_icon){
        if(show) {
            if(show_icon)
                holder.rowDeviceNoIcon.setVisibility(View.VISIBLE);
            else
                holder.rowDeviceNoIcon.setVisibility(View.GONE);

            holder.rowDeviceNoMsg.setPadding(0, 0, 0, 0);
            holder.rowDeviceNoMsg.setIncludeFontPadding(false);
            holder.rowDeviceNoMsg.setText(msg);
            holder.rowDeviceNoMsg.setVisibility(View.VISIBLE);
        }else {
            holder.rowDeviceNoIcon.setVisibility(View.GONE);
            holder.rowDeviceNoMsg.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports no rows, so no row is bound from it.
        return (data==null) ? 0 : data.size();
    }

    /**
     * Looks up every row view once when the row is inflated, so binding sets fields directly
     * instead of searching the view tree.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView rowProfilePic;
        ProgressBar rowProgress;
        TextViewPlus hotelName;
        TextViewPlus roomNo;
        TextViewPlus rowLastMsg;
        ImageView rowlastMsgType;
        ImageView rowDeviceNoIcon;
        TextViewPlus rowDeviceNoMsg;
        TextViewPlus rowTime;
        TextViewPlus rowCount;
        LinearLayout incomingLy;

        public ViewHolder(View itemView) {
            super(itemView);
            incomingLy = itemView.findViewById(R.id.incoming_ly);
            rowProfilePic = itemView.findViewById(R.id.row_profile_pic);
            rowProgress = itemView.findViewById(R.id.row_progress);
            hotelName = itemView.findViewById(R.id.row_hotel_name);
            roomNo = itemView.findViewById(R.id.row_room_no);
            rowLastMsg = itemView.findViewById(R.id.row_last_msg);
            rowlastMsgType = itemView.findViewById(R.id.row_last_msg_type);
            rowDeviceNoIcon = itemView.findViewById(R.id.row_device_no_icon);
            rowDeviceNoMsg = itemView.findViewById(R.id.row_device_no);
            rowTime = itemView.findViewById(R.id.row_time);
            rowCount = itemView.findViewById(R.id.row_count);
        }
    }
}
