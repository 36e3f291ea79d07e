/*
 * Drives the SearchBarActivity popup menu in one of two modes, chosen by which constructor is
 * used. In main mode it shows menu items; tapping one closes the popup and passes the item's
 * module to the activity. The "tts_services" item instead shows a switch that turns text-to-speech
 * on or off. In sub-menu mode it shows chat filters behind a back row. Each switch updates its
 * filter, and going back either reopens the main menu at once or, if any filter changed, sets a
 * flag on the activity. The context must be a SearchBarActivity, because clicks cast it.
 */
package my.altetia.roomietools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.activity.SearchBarActivity;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.model.TimeLineApiModel;

public class CustomMenuDropDownAdapter extends RecyclerView.Adapter<CustomMenuDropDownAdapter.ViewHolder> {

    private Context context;
    private List<TimeLineApiModel.Menus> items;
    /**
     * Decides which list is read. The first constructor leaves chatFilterList null and the second
     * leaves items null, so this must match the constructor that was used.
     */
    public boolean fromSubMenu = false;
    private List<TimeLineApiModel.ChatFilter> chatFilterList;

    public CustomMenuDropDownAdapter(Context context, List<TimeLineApiModel.Menus> items) {
        this.context = context;
        this.items = items;
    }

    public CustomMenuDropDownAdapter(Context context, List<TimeLineApiModel.ChatFilter> chatFilterList, boolean fromSubMenu, String backTitle) {
        this.context = context;
        this.fromSubMenu = fromSubMenu;
        // first row acts as the "back" entry of the sub menu
        chatFilterList.add(0, new TimeLineApiModel.ChatFilter(0,"back",backTitle,false,false, false));
        this.chatFilterList = chatFilterList;
    }

    /**
     * Returns true at the first filter marked as changed. An empty list, or one where no filter is
     * marked, returns false.
     */
    public boolean hasChanged(List<TimeLineApiModel.ChatFilter> subscribeChatFilterList){

        for(TimeLineApiModel.ChatFilter chatFilter:subscribeChatFilterList){
            if(chatFilter.isHasChanged()){
                return true;
            }
        }
        return false;

    }

    /**
     * The application's current activity must be a SearchBarActivity, or the cast throws.
     */
    public void closePopUpWindow(){
        SearchBarActivity sba = (SearchBarActivity)AltetiaApplication.getInstance().getCurrAct();
        if(null != sba && sba.popupWindow != null && sba.popupWindow.isShowing()) {
            sba.popupWindow.dismiss();
            // Cleared after dismissing, so later calls see no open popup.
            sba.popupWindow = null;
        }
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drop_down_item_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if(fromSubMenu){
            final TimeLineApiModel.ChatFilter chatFilter = chatFilterList.get(position);
            holder.textView.setText(chatFilter.getLabel());
            // Position 0 is the back entry inserted by the constructor. It shows the back arrow
            // instead of a switch.
            if(position == 0) {
                holder.btnBack.setVisibility(View.VISIBLE);
            } else{

                holder.btnBack.setVisibility(View.GONE);
                // Set before the new listener is attached; the old listener of a recycled row is
                // dropped first, so it cannot fire for the filter that row showed before.
                holder.switchCompat.setOnCheckedChangeListener(null);
                holder.switchCompat.setChecked(chatFilter.isFilter());
                holder.switchCompat.setVisibility(View.VISIBLE);
            }

            holder.btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backToMainMenu();
                }
            });

            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the back row reacts to a label tap; the other rows change only through
                    // their switch.
                    if(position == 0)
                    backToMainMenu();
                }
            });

            holder.switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    chatFilter.setFilter(isChecked);
                    // The changed mark is toggled rather than set. Turning a switch on and then
                    // off again (false, true, false) leaves the filter unmarked, so hasChanged
                    // ignores round trips.
                    chatFilter.setHasChanged(!chatFilter.isHasChanged());
                }
            });

        }else{
            final TimeLineApiModel.Menus item = items.get(position);
            // When the chat is visible and its group info is shown, the "new_group" item is
            // relabelled "Group Info".
            if(Core.getInstance().getDataHolder().isChatVisible() && Core.getInstance().getDataHolder().getChatHistoryApiModel().getInfoGroup().isShow() && item.getModule().equals("new_group")) {
                holder.textView.setText("Group Info");
            } else {
                holder.textView.setText(item.getName());
            }
            // The TTS switch mirrors the current TTS state. When live chat is disabled, the switch
            // is shown disabled and unchecked.
            if(item.getModule().equals("tts_services")) {
                holder.switchCompat.setChecked(AltetiaApplication.getInstance().getTTS().isTTSEnable());
                holder.switchCompat.setVisibility(View.VISIBLE);
                if(Core.getInstance().getDataHolder().getTimeLineApiModel().getLiveChatMenu().isEnable_live_chat()) {
                    holder.switchCompat.setEnabled(true);
                } else {
                    holder.switchCompat.setEnabled(false);
                    holder.switchCompat.setChecked(false);
                }
            }


            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the TTS row keeps the popup open, since its switch does the work.
                    if(!item.getModule().equals("tts_services")) {
                        closePopUpWindow();
                         ((SearchBarActivity) context).onCustomMenuClicked(item.getModule());
                    }
                }
            });

            holder.switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if(isChecked)
                        AltetiaApplication.getInstance().getTTS().setTTSEnable(true);
                    else
                        AltetiaApplication.getInstance().getTTS().setTTSEnable(false);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // In sub-menu mode the count includes the inserted back row.
        if(fromSubMenu){
            return chatFilterList.size();
        } else {
            return items.size();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout linearLayout;
        TextView textView;
        SwitchCompat switchCompat;
        ImageView btnBack;
        public ViewHolder(View itemView) {
            super(itemView);
            linearLayout = itemView.findViewById(R.id.list_menu_item);
            textView = itemView.findViewById(R.id.dropDownItemName);
            switchCompat = itemView.findViewById(R.id.switch_btn);
            btnBack = itemView.findViewById(R.id.btn_back);
        }
    }

    /**
     * Closes the popup first. If no filter changed, the main menu is reopened right away.
     * Otherwise the static flag on SearchBarActivity is set and reopening is left to the activity.
     */
    private void backToMainMenu() {
        closePopUpWindow();
        if(!hasChanged(chatFilterList)) {
            ((SearchBarActivity) context).showPopUpWindow(false);
        } else {
            SearchBarActivity.showMainMenuAfterApi = true;
        }
    }
}
