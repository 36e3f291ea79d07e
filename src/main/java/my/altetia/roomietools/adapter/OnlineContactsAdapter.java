/*
 * Fills a RecyclerView with contacts from an online search and picks one of four row layouts from
 * two switches: whether the current activity is the home activity, and the is_host flag given at
 * construction. Each bind copies a SearchContactListModel into its row and uses the guest type to
 * choose, through setDeviceNo, a circle background and caption. On the home screen it also adds
 * the time and last-message text. A row tap with a network connection writes the room and device
 * numbers into the shared chat history model held by Core, then passes the ids to the activity's
 * shareAction; without a connection it shows a Snackbar instead.
 */
package my.altetia.roomietools.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.activity.SearchOnlineContactsActivity;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.model.ChatData;
import my.altetia.roomietools.model.ChatStaffData;
import my.altetia.roomietools.model.Labels;
import my.altetia.roomietools.model.SearchContactListModel;
import my.altetia.roomietools.utils.TextViewPlus;

public class OnlineContactsAdapter extends RecyclerView.Adapter<OnlineContactsAdapter.ViewHolder> {

    /**
     * Holds the caller's list by reference, so getItemCount and onBindViewHolder see any change
     * the caller makes to it, and the caller must notify the adapter itself.
     */
    public List<SearchContactListModel> data;
    LayoutInflater inflater;
    /**
     * Label set read once from Core at construction; it supplies the photo caption and the
     * no-internet message.
     */
    Labels lm;
    SearchOnlineContactsActivity act;
    /**
     * Caption colours are resolved once here, so setDeviceNo only assigns ints: toolsColor for
     * room rows, grayColor for social channel, staff and group rows.
     */
    private final int toolsColor;
    private final int grayColor;

    /**
     * When true, rows use the outsource layouts, and onBindViewHolder reads hotelName and clears
     * the room number's font padding only in that case.
     */
    boolean is_host;


    //constructor
    public OnlineContactsAdapter(SearchOnlineContactsActivity act, List<SearchContactListModel> data, boolean is_host) {

        this.act = act;
        this.data = data;
        inflater = LayoutInflater.from(act);
        lm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();
        toolsColor = act.getResources().getColor(R.color.toolsTheme);
        grayColor = act.getResources().getColor(R.color.searchOnlineGuestSocialText);

        this.is_host = is_host;

    }

    @Override
    public OnlineContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is chosen from where the adapter is shown when the holder is created:
        // search_incoming rows on the home activity, online_contacts rows elsewhere, each with an
        // outsource variant when is_host is set. All four are bound through the same ViewHolder
        // ids.
        if (isHomeActivity()) {
            if (is_host) {
                return new OnlineContactsAdapter.ViewHolder(inflater.inflate(R.layout.search_incoming_row_outsource, parent, false));
            } else {
                return new OnlineContactsAdapter.ViewHolder(inflater.inflate(R.layout.search_incoming_row, parent, false));
            }
        } else {
            if (is_host) {
                return new OnlineContactsAdapter.ViewHolder(inflater.inflate(R.layout.online_contacts_row_outsource, parent, false));
            } else {
                return new OnlineContactsAdapter.ViewHolder(inflater.inflate(R.layout.online_contacts_row, parent, false));
            }
        }
    }

    //Bind views with data from the data list
    @Override
    public void onBindViewHolder(final OnlineContactsAdapter.ViewHolder holder, final int position) {
        // Declared final so the click listener set below keeps this row's model even after the
        // holder is reused.
        final SearchContactListModel item = data.get(position);
        if (is_host)
            holder.hotelName.setText(item.getHotel_name());
        holder.roomNo.setText(item.getRoom_no());
        holder.roomNo.setPadding(0, 0, 0, 0);
        if (is_host) holder.roomNo.setIncludeFontPadding(false);

        // The time, last-message and type icon views are used only on the home activity, matching
        // the search_incoming layouts chosen in onCreateViewHolder.
        if(isHomeActivity()) {
            holder.rowTime.setText(item.getTime());
            holder.rowTime.setPadding(0, 0, 0, 0);
            holder.rowTime.setIncludeFontPadding(false);

            // Chat type 25 shows the label lm.getPhoto() with the type icon visible; any other
            // type shows the last chat detail and hides the icon, so a recycled row never keeps
            // the icon from an earlier item.
            if (item.getChat_type() != 25) {
                holder.rowlastMsgType.setVisibility(View.GONE);
                holder.rowLastMsg.setText(item.getLast_chat_detail());
            } else {
                holder.rowlastMsgType.setVisibility(View.VISIBLE);
                holder.rowLastMsg.setText(lm.getPhoto());
            }
        }
        // Example: type 0 with profile "room" and device_no 3 calls setDeviceNo(holder, "3", true,
        // true, false, false), which shows the icon and "3" in toolsColor; with device_no 0 the
        // show flag is false and both caption and icon are hidden.
        switch (item.getGuest_type()) {
            case 0:
                if ("guest".equals(item.getProfile())) {
                    holder.rowProfilePic.setBackgroundResource(R.drawable.guest_circle);
                    setDeviceNo(holder, "", false, false, false, false);

                }
                else if ("room".equals(item.getProfile())) {
                    holder.rowProfilePic.setBackgroundResource(R.drawable.room_circle);
                    setDeviceNo(holder, String.valueOf(item.getDevice_no()), item.getDevice_no() > 0, true, false, false);
                }
                break;

            // Types 1 to 6 each get their own circle and a fixed channel name, shown without the
            // device icon and in grey because isSocial is true.
            case 1:
                holder.rowProfilePic.setBackgroundResource(R.drawable.fb_circle);
                setDeviceNo(holder, "Facebook", true, false, true, false);
                break;

            case 2:
                holder.rowProfilePic.setBackgroundResource(R.drawable.skype_circle);
                setDeviceNo(holder, "Skype", true, false, true, false);
                break;

            case 3:
                holder.rowProfilePic.setBackgroundResource(R.drawable.wechat_circle);
                setDeviceNo(holder, "WeChat", true, false, true, false);
                break;

            case 4:
                holder.rowProfilePic.setBackgroundResource(R.drawable.line_circle);
                setDeviceNo(holder, "LINE", true, false, true, false);
                break;

            case 5:
                holder.rowProfilePic.setBackgroundResource(R.drawable.webchat_circle);
                setDeviceNo(holder, "Web Chat", true, false, true, false);
                break;

            case 6:
                holder.rowProfilePic.setBackgroundResource(R.drawable.whatsapp_circle);
                setDeviceNo(holder, "WhatsApp", true, false, true, false);
                break;

            case 7:
                // Type 7 counts as staff when the profile is "staff" and as a group otherwise; on
                // the home activity the caption is hidden, elsewhere "Staff" or "Group" shows in
                // grey.
                if ("staff".equals(item.getProfile())) {
                    holder.rowProfilePic.setBackgroundResource(R.drawable.staff_circle);
                    if (isHomeActivity()) setDeviceNo(holder, "", false, false, false, true);
                    else setDeviceNo(holder, "Staff", true, false, false, true);
                } else {
                    holder.rowProfilePic.setBackgroundResource(R.drawable.group_circle);
                    if (isHomeActivity()) setDeviceNo(holder, "", false, false, false, true);
                    else setDeviceNo(holder, "Group", true, false, false, true);
                }
                break;

            default:
                // Unknown types clear the background with resource id 0 and hide the caption.
                holder.rowProfilePic.setBackgroundResource(0);
                setDeviceNo(holder, "", false, false, false, false);
                break;
        }

        // A new listener is set on every bind and replaces the one left from the row's previous
        // item.
        holder.incomingLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                if (act != null && act.haveNetworkConnection()) {
                    // Type 7 rows write into the ChatStaffData slot and all others into ChatData;
                    // the object is fetched, updated and set back so the shared model in Core
                    // holds this row's room and device numbers before shareAction runs.
                    if (item.getGuest_type() == 7) {
                        ChatStaffData chatStaffData = Core.getInstance().getDataHolder().getChatHistoryApiModel().getChatStaff().getChatStaffData();
                        chatStaffData.setRoom_no(item.getRoom_no());
                        chatStaffData.setDevice_no(item.getDevice_no());
                        Core.getInstance().getDataHolder().getChatHistoryApiModel().getChatStaff().setChatStaffData(chatStaffData);
                    } else {
                        ChatData chatData = Core.getInstance().getDataHolder().getChatHistoryApiModel().getChat().getChatData();
                        chatData.setRoom_no(item.getRoom_no());
                        chatData.setDevice_no(item.getDevice_no());
                        Core.getInstance().getDataHolder().getChatHistoryApiModel().getChat().setChatData(chatData);
                    }
                    // The hotel name goes into the same shared model; chat and guest ids are
                    // passed as strings, and the hotel id comes from the activity's tm field, not
                    // from the item.
                    Core.getInstance().getDataHolder().getChatHistoryApiModel().getHotel().setHotel_name(item.getHotel_name());
                    act.shareAction(String.valueOf(item.getChat_id()), String.valueOf(item.getGuest_id()),
                            act.tm.getHotel().getId(), item.getProfile(), item.getGuest_type(), item.getChat_staff_id(), item.getStaff_id());
                } else {
                    Snackbar.make(act.mScrollView, lm.getNo_internet_found(), Snackbar.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * msg is the caption text and show decides whether the caption shows at all. icon shows the
     * device icon, and isSocial or isStaff turns the text grey instead of the theme colour.
     */
    private void setDeviceNo(final ViewHolder holder, String msg, boolean show, boolean icon, boolean isSocial, boolean isStaff) {
        if (show) {
            if (icon) holder.rowDeviceNoIcon.setVisibility(View.VISIBLE);
            else holder.rowDeviceNoIcon.setVisibility(View.GONE);

            // Padding and font padding are reset each time the caption is shown, so a recycled
            // view carries none over.
            holder.rowDeviceNoMsg.setPadding(0, 0, 0, 0);
            holder.rowDeviceNoMsg.setIncludeFontPadding(false);
            holder.rowDeviceNoMsg.setText(msg);

            // Grey wins when either flag is set; of the callers that show a caption, only room
            // rows pass both flags false and reach toolsColor.
            if (isSocial || isStaff) {
                holder.rowDeviceNoMsg.setTextColor(grayColor);
            } else {
                holder.rowDeviceNoMsg.setTextColor(toolsColor);
            }

            holder.rowDeviceNoMsg.setVisibility(View.VISIBLE);
        } else {
            // Hiding both views keeps a recycled row from showing an earlier item's caption or
            // icon.
            holder.rowDeviceNoIcon.setVisibility(View.GONE);
            holder.rowDeviceNoMsg.setVisibility(View.GONE);
        }
    }


    //return total item from List
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return data == null ? 0 : data.size();
    }


    //Initializing Views
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextViewPlus roomNo;
        TextViewPlus rowDeviceNoMsg;
        TextViewPlus rowTime;
        TextViewPlus rowLastMsg;
        TextViewPlus hotelName;
        ImageView rowProfilePic;
        ImageView rowDeviceNoIcon;
        ImageView rowlastMsgType;
        LinearLayout incomingLy;

        public ViewHolder(View itemView) {
            super(itemView);
            // Every layout chosen in onCreateViewHolder is looked up with these same ids, so one
            // holder class serves all four.
            incomingLy = itemView.findViewById(R.id.incoming_ly_online_contacts);
            rowProfilePic = itemView.findViewById(R.id.row_profile_pic_online_contacts);
            hotelName = itemView.findViewById(R.id.row_hotel_name_online_contacts_outsource);
            roomNo = itemView.findViewById(R.id.row_room_no_online_contacts);
            rowDeviceNoIcon = itemView.findViewById(R.id.row_device_no_icon_online_contacts);
            rowDeviceNoMsg = itemView.findViewById(R.id.row_device_no_online_contacts);
            rowTime = itemView.findViewById(R.id.row_time);
            rowLastMsg = itemView.findViewById(R.id.row_last_msg);
            rowlastMsgType = itemView.findViewById(R.id.row_last_msg_type);

        }
    }

    private boolean isHomeActivity() {
        // Compares the application's current activity with its home activity by identity; the
        // answer can change between calls, so layout choice and binding each ask again.
        return AltetiaApplication.getInstance().getCurrAct() == AltetiaApplication.getInstance().getHomeAct();
    }

}
