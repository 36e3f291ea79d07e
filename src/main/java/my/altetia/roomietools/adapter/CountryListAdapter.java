/*
 * Lists countries and lets the user pick one by tap or long press. Picking marks the row as
 * selected with the theme color. It then restores the previously picked row to white and starts
 * the hotel list slideshow with the country's URL, finishing the country activity. Both listeners
 * share prevClickedPos to remember which row to restore. Colors are resolved against the
 * application's current activity.
 */
package my.altetia.roomietools.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.activity.CountryListSlideShowActivity;
import my.altetia.roomietools.activity.HotelListSlideShowActivity;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.model.CountriesModel;
import my.altetia.roomietools.utils.EditTextPlus;

public class CountryListAdapter extends RecyclerView.Adapter<LoginCountryViewHolder> {
    private List<CountriesModel> itemList=null;
    private EditTextPlus ctv;
    private RecyclerView countryRecyclerView;
    /**
     * Adapter position of the last picked row; -1 means nothing has been picked yet.
     */
    private volatile int prevClickedPos = -1;
    CountryListSlideShowActivity clssAct;

    public CountryListAdapter(List<CountriesModel> itemList, EditTextPlus ctv, RecyclerView countryRecyclerView,CountryListSlideShowActivity clssAct) {
        this.itemList = itemList;
        this.ctv = ctv;
        this.countryRecyclerView = countryRecyclerView;
        this.clssAct = clssAct;
    }

    @Override
    public synchronized void onBindViewHolder(final LoginCountryViewHolder holder, final int position) {
        // Rows whose name is null are hidden rather than bound, and get no click listeners. A
        // recycled row hidden that way is shown again for a named country.
        final CountriesModel item = itemList.get(position);
        if (item.getName() != null) {
            holder.tv_name.setVisibility(View.VISIBLE);
            holder.tv_name.setIncludeFontPadding(false);
            holder.tv_name.setText(item.getCaptialName());
            holder.tv_name.setIncludeFontPadding(false);
            holder.tv_name.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // findViewHolderForAdapterPosition returns null when that row is not currently
                    // laid out, so an off-screen previous row is not restored here.
                    if(prevClickedPos > -1) {
                        LoginCountryViewHolder loginCountryViewHolder = (LoginCountryViewHolder) countryRecyclerView.findViewHolderForAdapterPosition(prevClickedPos);
                        if(loginCountryViewHolder != null) {
                            loginCountryViewHolder.tv_name.setSelected(false);
                            loginCountryViewHolder.tv_name.setTextColor(ContextCompat.getColorStateList(AltetiaApplication.getInstance().getCurrAct(), R.color.White));
                        }
                    }
                    // The holder's live adapter position is stored, not the captured position, so
                    // it stays correct if rows have moved. An unbound holder yields -1, which the
                    // check above treats as no selection.
                    prevClickedPos = holder.getAdapterPosition();
                    holder.tv_name.setSelected(true);
                    holder.tv_name.setTextColor(ContextCompat.getColorStateList(AltetiaApplication.getInstance().getCurrAct(), R.color.toolsTheme));
                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire.
                    startAct(item.getUrl());
                    return true;
                }
            });
            // Repeats the long-press steps for a normal tap. Both paths leave the same selection
            // state.
            holder.tv_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View v) {
                    if(prevClickedPos > -1) {
                        LoginCountryViewHolder loginCountryViewHolder = (LoginCountryViewHolder) countryRecyclerView.findViewHolderForAdapterPosition(prevClickedPos);
                        if(loginCountryViewHolder != null) {
                            loginCountryViewHolder.tv_name.setSelected(false);
                            loginCountryViewHolder.tv_name.setTextColor(ContextCompat.getColorStateList(AltetiaApplication.getInstance().getCurrAct(), R.color.White));
                        }
                    }
                    prevClickedPos = holder.getAdapterPosition();
                    holder.tv_name.setSelected(true);
                    holder.tv_name.setTextColor(ContextCompat.getColorStateList(AltetiaApplication.getInstance().getCurrAct(), R.color.toolsTheme));
                    startAct(item.getUrl());
                }
            });


        }else {
            holder.tv_name.setVisibility(View.GONE);
        }

    }

    /**
     * Starts the hotel list with the country URL under "back_url" and a flag marking the country
     * click. It then finishes the country activity so it is removed from the back stack.
     */
    private void startAct(String url){
        Intent intent = new Intent(clssAct, HotelListSlideShowActivity.class);
        intent.putExtra("back_url",url);
        intent.putExtra("from_country_clicked",true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        clssAct.startActivity(intent);
        clssAct.finish();
    }

    @Override
    public LoginCountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_country_list_item_view, parent, false);
        return new LoginCountryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list is replaced by an empty one, so the count becomes 0.
        if(itemList == null)
            itemList = new ArrayList<>();
        return itemList.size();
    }

}
