/*
 * Shows staff names in one of two layouts chosen by a constructor flag: a list layout with a tick
 * image per row that toggles that member's participant flag, or a grid layout that shows only
 * names. In list mode a row tap flips is_participant on the model object in place, then reports
 * the position and new value through GroupMemberListener; the tick image changes only on the next
 * bind. updateList replaces the backing list and redraws every row.
 */
package my.altetia.roomietools.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.model.GroupStaffModel;

public class StaffListAdapter extends RecyclerView.Adapter<StaffListAdapter.ViewHolder> {

    private List<GroupStaffModel.Staffs.StaffModel> staffList;
    GroupMemberListener groupMemberListener;
    /**
     * Fixed at construction; decides which layout is inflated, whether the tick image is looked up
     * and whether binds wire the row tap.
     */
    private boolean fromStaffListAct;

    public StaffListAdapter(List<GroupStaffModel.Staffs.StaffModel> staffList, boolean fromStaffListAct) {
        this.staffList = staffList;
        this.fromStaffListAct = fromStaffListAct;
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowMemberLayout;
        public TextView textView;
        public ImageView imgTick;
        public ViewHolder(View itemView, boolean fromStaffListAct) {
            super(itemView);
            rowMemberLayout = itemView.findViewById(R.id.row_member_layout);
            textView = itemView.findViewById(R.id.row_staff_name);
            // The tick view is looked up only in the list layout; in grid mode imgTick stays null,
            // and onBindViewHolder never touches it then.
            if (fromStaffListAct) {
                imgTick = itemView.findViewById(R.id.row_img_tick);
            }
        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public StaffListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (fromStaffListAct) {
            view = inflater.inflate(R.layout.staff_list_item, parent, false);
        } else {
            view = inflater.inflate(R.layout.staff_list_item_grid, parent, false);
        }
        return new StaffListAdapter.ViewHolder(view, fromStaffListAct);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final StaffListAdapter.ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.textView.setText(staffList.get(position).getName());

        if (fromStaffListAct) {
            // The image follows the model's current flag, so a rebind after a tap shows the new
            // state.
            holder.imgTick.setImageResource(staffList.get(position).isIs_participant() ? R.drawable.ic_member_tick : R.drawable.ic_member_not_tick);
            holder.rowMemberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model value is flipped before the callback, so the listener receives the
                    // new state: a member at false becomes true and onItemSelected(position, true)
                    // is called.
                    staffList.get(position).setIs_participant(!staffList.get(position).isIs_participant());
                    // setGroupMemberListener must be called before any tap in list mode, since the
                    // listener is used without a check.
                    groupMemberListener.onItemSelected(position, staffList.get(position).isIs_participant());
                }
            });
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return staffList.size();
    }

    public void setGroupMemberListener(GroupMemberListener listener) {
        this.groupMemberListener = listener;
    }

    public interface GroupMemberListener {
        void onItemSelected(int position, boolean isSelect);
    }

    /**
     * The new list replaces the old reference rather than being copied into it, and
     * notifyDataSetChanged rebinds all rows, picking up the new tick states.
     */
    public void updateList(List<GroupStaffModel.Staffs.StaffModel> staffList) {
        this.staffList = staffList;
        notifyDataSetChanged();
    }

}
