/*
 * Binds a list of hotels to rows that show the hotel name and "city,state", and collapses any row
 * whose hotel has no name. A tap or a long-press on a row selects it and resets the row that was
 * selected before. The previous row is found through prevClickedPos and the RecyclerView, then
 * cleared back to white text. The new row is highlighted in the theme color, and the hotel's url
 * is passed to the activity's doAsyncTimeline. Both listeners share prevClickedPos, so only one
 * row carries the highlight when both rows are on screen.
 */
package my.altetia.roomietools.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.activity.HotelListSlideShowActivity;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.model.HotelsModel;
import my.altetia.roomietools.utils.EditTextPlus;

public class HotelListAdapter extends RecyclerView.Adapter<LoginHotelViewHolder> {

    private List<HotelsModel> itemList = null;
    /**
     * Adapter position of the row selected last, or -1 before any selection. Both listeners read
     * it to clear that row and then overwrite it with the new position.
     */
    private volatile int prevClickedPos = -1;
    private EditTextPlus ctv;
    /**
     * Used only to look up the previous row's holder by its position, not to change the list.
     */
    private RecyclerView hotelRecyclerView;
    HotelListSlideShowActivity clssAct;

    public HotelListAdapter(List<HotelsModel> itemList, EditTextPlus ctv, RecyclerView hotelRecyclerView, HotelListSlideShowActivity clssAct) {
        this.itemList = itemList;
        this.ctv = ctv;
        this.hotelRecyclerView = hotelRecyclerView;
        this.clssAct = clssAct;
    }

    @Override
    public synchronized void onBindViewHolder(final LoginHotelViewHolder holder, int position) {
        final HotelsModel item = itemList.get(position);
        if (item.getName() != null) {
            // A recycled row hidden for a nameless hotel is shown again.
            holder.hotel_name_ly.setVisibility(View.VISIBLE);
            holder.hotel_name.setText(item.getCaptialName());
            // City and state are joined by a comma with no space, e.g. city "Ipoh" and state
            // "Perak" give "Ipoh,Perak".
            holder.hotel_city_state.setText(item.getCity() + "," + item.getState());

            holder.hotel_name.setIncludeFontPadding(false);
            holder.hotel_city_state.setIncludeFontPadding(false);

            // Returning true from this handler consumes the long-press, so the click listener
            // below does not also fire for the same touch.
            holder.hotel_name_ly.setOnLongClickListener(new View.OnLongClickListener() {
                      @Override
                      public boolean onLongClick(View v) {

                          if(prevClickedPos > -1){
                              // This lookup returns null when the previous row is not laid out,
                              // for example when it is scrolled off screen. In that case its
                              // highlight is left as it is here.
                              LoginHotelViewHolder holder1 = (LoginHotelViewHolder) hotelRecyclerView.findViewHolderForAdapterPosition(prevClickedPos);
                              if(holder1 != null){
                                  holder1.hotel_name_ly.setSelected(false);
                                  holder1.hotel_name.setSelected(false);
                                  holder1.hotel_city_state.setSelected(false);

                                  holder1.hotel_name.setTextColor(ContextCompat.getColorStateList(AltetiaApplication.getInstance().getCurrAct(), R.color.White));
                                  holder1.hotel_city_state.setTextColor(ContextCompat.getColorStateList(AltetiaApplication.getInstance().getCurrAct(), R.color.White));
                              }
                          }

                          // The position is stored before the url is handed on, so the next
                          // selection can find this row. If the holder has no adapter position
                          // this stores -1, and the next selection then clears nothing.
                          prevClickedPos = holder.getAdapterPosition();

                          {
                              holder.hotel_name_ly.setSelected(true);
                              holder.hotel_name.setSelected(true);
                              holder.hotel_city_state.setSelected(true);

                              holder.hotel_name.setTextColor(ContextCompat.getColorStateList(AltetiaApplication.getInstance().getCurrAct(), R.color.toolsTheme));
                              holder.hotel_city_state.setTextColor(ContextCompat.getColorStateList(AltetiaApplication.getInstance().getCurrAct(), R.color.toolsTheme));

                              // Hands the hotel's url to the activity, which starts the async
                              // timeline work for it.
                              startAct(item.getUrl());
                          }

                          return true;
                      }
                  }
            );

            // A plain tap runs the same clear, store and highlight steps as the long-press, then
            // opens the same url.
            holder.hotel_name_ly.setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View v) {

                    if(prevClickedPos > -1){
                        LoginHotelViewHolder holder1 = (LoginHotelViewHolder) hotelRecyclerView.findViewHolderForAdapterPosition(prevClickedPos);
                        if(holder1 != null){
                            holder1.hotel_name_ly.setSelected(false);
                            holder1.hotel_name.setSelected(false);
                            holder1.hotel_city_state.setSelected(false);

                            holder1.hotel_name.setTextColor(ContextCompat.getColorStateList(AltetiaApplication.getInstance().getCurrAct(), R.color.White));
                            holder1.hotel_city_state.setTextColor(ContextCompat.getColorStateList(AltetiaApplication.getInstance().getCurrAct(), R.color.White));
                        }
                    }

                    prevClickedPos = holder.getAdapterPosition();

                    {
                        holder.hotel_name_ly.setSelected(true);
                        holder.hotel_name.setSelected(true);
                        holder.hotel_city_state.setSelected(true);

                        holder.hotel_name.setTextColor(ContextCompat.getColorStateList(AltetiaApplication.getInstance().getCurrAct(), R.color.toolsTheme));
                        holder.hotel_city_state.setTextColor(ContextCompat.getColorStateList(AltetiaApplication.getInstance().getCurrAct(), R.color.toolsTheme));

                        startAct(item.getUrl());
                    }

                }
            });

        }
        else {
            // A hotel with a null name gets no text and no listeners; its row simply takes no
            // space.
            holder.hotel_name_ly.setVisibility(View.GONE);
        }
    }

    /**
     * Delegates to the activity passed to the constructor, so that activity must still be alive
     * when a row is tapped.
     */
    private void startAct(String url) {
        clssAct.doAsyncTimeline(url);
    }

    @Override
    public LoginHotelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_hotel_list_item_view, parent, false);
        return new LoginHotelViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list is replaced by an empty one, so the count is 0 and onBindViewHolder is not
        // called for it.
        if (itemList == null) {
            itemList = new ArrayList<HotelsModel>();
        }

        return (null != itemList ? itemList.size() : 0);
    }
}
