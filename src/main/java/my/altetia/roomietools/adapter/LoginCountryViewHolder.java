/*
 * Holds the country-name button of a country row, found once when the row view is created.
 */
package my.altetia.roomietools.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import my.altetia.roomietools.R;
import my.altetia.roomietools.utils.ButtonPlus;

class LoginCountryViewHolder extends RecyclerView.ViewHolder {

    public ButtonPlus tv_name;

    LoginCountryViewHolder(View itemView) {
        super(itemView);

        if(itemView != null) {
            tv_name = itemView.findViewById(R.id.country_name);
        }
    }
}
