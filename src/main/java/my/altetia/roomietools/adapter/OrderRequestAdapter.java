/*
 * Binds a list of DetailOrder rows into order request cards, each showing a name with every
 * space-separated word capitalized, a currency-prefixed price, a quantity, a poster image loaded
 * through Picasso and, when the row's JSON array has entries, a block of extra lines with bold
 * titles and regular values. The tick and X images reflect whether a row is treated and, if so,
 * selected. Taps on them go to the registered OrderRequestListener with the tapped position and
 * true for tick or false for X. Only the last row can show a remarks box, and only while
 * haveItemCanceled is set; what is typed there is copied into remarks, which the host reads
 * through getRemarks.
 */
package my.altetia.roomietools.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.model.DetailOrder;
import my.altetia.roomietools.model.Labels;
import my.altetia.roomietools.utils.CustomTypefaceSpan;
import my.altetia.roomietools.utils.EditTextPlus;
import my.altetia.roomietools.utils.TextViewPlus;
import my.altetia.roomietools.utils.ToolsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderRequestAdapter extends RecyclerView.Adapter<OrderRequestAdapter.ViewHolder> {

    /**
     * Read only when a row is bound, so after changing it the last row must be rebound before the
     * remarks box appears or disappears.
     */
    private boolean haveItemCanceled;
    private List<DetailOrder> orderList;
    private Context context;
    /**
     * Scratch values shared by all rows and overwritten on each bind; they hold meaning only
     * during one onBindViewHolder call.
     */
    private String itemName, itemPrice, itemQuantity, imageUrl;
    private SpannableStringBuilder itemDetails;
    private String remarks;
    private OrderRequestListener clickListener;
    /**
     * Set in onAttachedToRecyclerView and used by the X tap to scroll the list.
     */
    RecyclerView recyclerView;
    private String currency;
    Labels lm;


    public OrderRequestAdapter(Context context, List<DetailOrder> orderList, String currency) {
        this.context = context;
        this.orderList = orderList;
        this.currency = currency;
        // Labels are fetched once here; every ViewHolder constructor reads lm for the remarks
        // hint, so it must be set before any holder is created.
        lm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView view){
        super.onAttachedToRecyclerView(view);
        recyclerView = view;
    }

    public boolean isHaveItemCanceled() {
        return haveItemCanceled;
    }

    public void setHaveItemCanceled(boolean haveItemCanceled) {
        this.haveItemCanceled = haveItemCanceled;
    }

    @Override
    public OrderRequestAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_request_list, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // An empty price string hides the price view; its text is still set further down.
        if(orderList.get(position).getItemPrice().equals("")){
            viewHolder.txtItemPrice.setVisibility(View.GONE);
        } else {
            viewHolder.txtItemPrice.setVisibility(View.VISIBLE);
        }

        // Every branch sets both images, so a recycled holder never keeps an icon from another
        // row. Untreated rows show both neutral icons; treated rows show the confirmed tick when
        // selected, otherwise the cancelled X.
        if(!orderList.get(position).isTreated()){
            viewHolder.imgTick.setImageDrawable(context.getResources().getDrawable(R.drawable.order_tick));
            viewHolder.imgX.setImageDrawable(context.getResources().getDrawable(R.drawable.order_x));
        } else {
            if (orderList.get(position).isSelected()){
                viewHolder.imgTick.setImageDrawable(context.getResources().getDrawable(R.drawable.button_confirmed));
                viewHolder.imgX.setImageDrawable(context.getResources().getDrawable(R.drawable.order_x));

            } else {
                viewHolder.imgX.setImageDrawable(context.getResources().getDrawable(R.drawable.button_cancelled));
                viewHolder.imgTick.setImageDrawable(context.getResources().getDrawable(R.drawable.order_tick));
            }
        }



        itemName = orderList.get(position).getItemName();
        // capitalize every word
        StringBuilder sb = new StringBuilder();
        // A space is appended to each token before slicing, so an empty token from a double space
        // becomes " " and substring(0, 1) cannot fail; "fresh  ORANGE" yields "Fresh  Orange "
        // with a trailing space.
        for (String s : itemName.split(" ")){
            s = s + " ";
            sb.append(s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase());
        }
        itemName = sb.toString();
        // With currency "USD" and price "12.00" this gives "USD 12.00"; quantity 3 gives "X3" on
        // the next line.
        itemPrice = currency + " " + orderList.get(position).getItemPrice();
        itemQuantity = "X" + orderList.get(position).getItemQuantity();
        imageUrl = orderList.get(position).getItemPoster();
        System.out.println(itemPrice);
        System.out.println(itemName);

        viewHolder.txtItemName.setText(itemName);
        viewHolder.txtItemPrice.setText(itemPrice);
        viewHolder.txtItemQuantity.setText(itemQuantity);
        Picasso.get().load(imageUrl).into(viewHolder.imgItem);

        final int jsonLength = orderList.get(position).getJsonArray().length();
        // Both fonts are loaded from assets on every bind and used by the spans built in the loop
        // below.
        final Typeface fontBold = Typeface.createFromAsset(context.getAssets(), "fonts/Sofia_Pro_Semi_Bold.otf");
        final Typeface fontReg = Typeface.createFromAsset(context.getAssets(), "fonts/Sofia_Pro_Regular.otf");

        // A row without extra entries hides the whole extras layout instead of showing empty text.
        if (jsonLength == 0){
            viewHolder.extraLayout.setVisibility(View.GONE);
        } else {
            viewHolder.extraLayout.setVisibility(View.VISIBLE);
            itemDetails = new SpannableStringBuilder();
            JSONArray array = orderList.get(position).getJsonArray();
            // Each entry adds two lines, "Title : Detail" and then "<currency> <price>"; entries
            // are joined by a newline with none after the last one.
            for(int i =0;i<jsonLength;i++) {
                try {
                    JSONObject checkedChilds = array.getJSONObject(i);
                    String details = checkedChilds.getString("name");
                    // Only the first ':' separates; a name with none, or nothing after it, shows
                    // an empty detail. An empty detail or price is left as it is.
                    String[] extraDetails = details.split(":", 2);
                    String title=extraDetails[0]+" : ";
                    String detail=extraDetails.length > 1 ? extraDetails[1] : "";

                    // The title always ends with " : ", so it is never empty, even for a name
                    // starting with ':'. "SIZE" becomes "Size : ".
                    title = title.substring(0, 1).toUpperCase() + title.substring(1).toLowerCase();
                    detail = ToolsUtils.capital(detail.toLowerCase());

                    SpannableStringBuilder ss1=  new SpannableStringBuilder(title+detail);
                    // The bold span covers the title including " : ", and the regular span covers
                    // the rest of the line.
                    ss1.setSpan (new CustomTypefaceSpan("", fontBold), 0, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    ss1.setSpan (new CustomTypefaceSpan("", fontReg), title.length(), ss1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    itemDetails.append(ss1);
                    itemDetails.append("\n");
                    String price = checkedChilds.getString("price");
                    String priceInStr = currency + " ";
                    price = ToolsUtils.capital(price.toLowerCase());

                    SpannableStringBuilder ss2=  new SpannableStringBuilder(priceInStr+price);
                    // The same split as above: the currency prefix with its space is bold, and the
                    // price is regular.
                    ss2.setSpan (new CustomTypefaceSpan("", fontBold), 0, priceInStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    ss2.setSpan (new CustomTypefaceSpan("", fontReg), priceInStr.length(), ss2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    itemDetails.append(ss2);
                    if (i!=jsonLength-1) {
                        itemDetails.append("\n");
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
            viewHolder.txtItemDetails.setText(itemDetails);
        }

        // Only the last position can hold the remarks box; both other branches hide it, so
        // recycled holders don't carry it into other rows.
        if (position == orderList.size()-1) {
            if (isHaveItemCanceled()) {
                viewHolder.editText.setVisibility(View.VISIBLE);
                // A new watcher is added on every bind of the last row; the one this row's box had
                // from an earlier bind is removed first, so only one writes into remarks.
                viewHolder.editText.removeTextChangedListener(viewHolder.remarksWatcher);
                viewHolder.editText.addTextChangedListener(viewHolder.remarksWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each change overwrites remarks with the box's full text; the value stays
                        // on the adapter even after the box is hidden.
                        remarks = String.valueOf(s);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            } else {
                viewHolder.editText.setVisibility(View.GONE);
            }
        } else {
            viewHolder.editText.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    public void setClickListener(OrderRequestListener listener) {
        this.clickListener = listener;
    }

    public interface OrderRequestListener {
        void onClickListener(int position, boolean tick);
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Not static, so holders read the adapter's lm, orderList, recyclerView and clickListener
     * directly.
     */
    public class ViewHolder extends
            RecyclerView.ViewHolder implements View.OnClickListener {

        private EditTextPlus editText;
        private TextViewPlus txtItemName, txtItemPrice, txtItemQuantity, txtItemDetails;
        private ImageView imgX, imgTick, imgItem;
        private LinearLayout extraLayout;
        /**
         * Kept per holder so the next bind of the last row can remove this watcher before adding a
         * new one.
         */
        private TextWatcher remarksWatcher;

        public ViewHolder(View itemView) {
            super(itemView);
            txtItemName = itemView.findViewById(R.id.txt_item_name);
            txtItemPrice = itemView.findViewById(R.id.txt_item_price);
            txtItemQuantity = itemView.findViewById(R.id.txt_item_quantity);
            txtItemDetails = itemView.findViewById(R.id.txt_item_details_name);
            imgItem = itemView.findViewById(R.id.img_item);
            imgX = itemView.findViewById(R.id.img_x);
            imgTick = itemView.findViewById(R.id.img_tick);
            editText = itemView.findViewById(R.id.edit_remarks);
            extraLayout = itemView.findViewById(R.id.extra_layout);

            editText.setHint(lm.getRemarks());
            imgX.setOnClickListener(this);
            imgTick.setOnClickListener(this);

            // While a finger is on the remarks box, the parent is asked not to intercept touches
            // so the box can scroll its own text; ACTION_UP gives interception back. Returning
            // false leaves normal EditText handling in place.
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() == R.id.edit_remarks) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK){
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }
                    return false;
                }
            });

        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_x:
                    // Tapping X on the last row scrolls to the end so that row, which holds the
                    // remarks box, is brought into view.
                    if (getAdapterPosition() == getItemCount()-1) {
                        recyclerView.smoothScrollToPosition(orderList.size()-1);
                    }
                    // clickListener is called directly, so setClickListener must run before any
                    // tap. The position is read at tap time, not captured at bind.
                    clickListener.onClickListener(getAdapterPosition(),false);
                    break;
                case R.id.img_tick:
                    clickListener.onClickListener(getAdapterPosition(),true);
                    break;
            }
        }
    }

}
