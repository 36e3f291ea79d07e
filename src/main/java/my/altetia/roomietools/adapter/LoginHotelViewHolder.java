/*
 * Holds a hotel row's clickable layout and its name and city/state buttons. They are looked up
 * once at creation, and HotelListAdapter sets their text, selection, colors and listeners.
 */
package my.altetia.roomietools.adapter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import my.altetia.roomietools.R;
import my.altetia.roomietools.utils.ButtonPlus;

class LoginHotelViewHolder extends RecyclerView.ViewHolder {
    /**
     * Takes the tap and long-press and carries the selected state along with both buttons.
     */
    public LinearLayout hotel_name_ly;
    public ButtonPlus hotel_name;
    public ButtonPlus hotel_city_state;

    LoginHotelViewHolder(View itemView) {
        super(itemView);

        if(itemView != null) {
            hotel_name_ly = itemView.findViewById(R.id.hotel_name_ly);
            hotel_name = itemView.findViewById(R.id.hotel_name);
            hotel_city_state = itemView.findViewById(R.id.hotel_city_state);
        }
    }
}
