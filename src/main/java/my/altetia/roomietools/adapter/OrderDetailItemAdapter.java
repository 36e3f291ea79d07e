/*
 * Shows the items of one order in a RecyclerView, one row per DetailOrder. Each bind reads the
 * item's poster, name, price, quantity, remark and status, and turns the item's JSON array of
 * options into a multi-line detail text, each option giving a name and value line followed by the
 * currency and price. The currency string given at construction prefixes every price, and labels
 * from Core supply the wording for status and remarks. Optional parts are hidden when empty: no
 * status, a missing remark, an empty price or blank details.
 */
package my.altetia.roomietools.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.core.Core;
import my.altetia.roomietools.model.DetailOrder;
import my.altetia.roomietools.model.Labels;
import my.altetia.roomietools.utils.TextViewPlus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailItemAdapter extends RecyclerView.Adapter<OrderDetailItemAdapter.ViewHolder> {

    private Context context;
    private List<DetailOrder> orderList;
    /**
     * These fields and the others below it are overwritten on every bind and carry values only
     * within one onBindViewHolder call.
     */
    private String imageUrl;
    private String name;
    private String price;
    private String quantity;
    private String remarks;
    private String status;
    private String currency;
    Labels lm;
    private SpannableStringBuilder itemDetails;

    public OrderDetailItemAdapter(Context context, List<DetailOrder> orderList, String currency) {
        this.context = context;
        this.orderList = orderList;
        this.currency = currency;
        lm = Core.getInstance().getDataHolder().getLiteModel().getLabels().getList();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_detail_list,viewGroup,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        imageUrl = orderList.get(position).getItemPoster();
        name = orderList.get(position).getItemName();
        price = orderList.get(position).getItemPrice();
        quantity = "Quantity " + orderList.get(position).getItemQuantity();
        // The item's JSON array must not be null, since its length is read before the loop starts.
        int jsonLength = orderList.get(position).getJsonArray().length();
        itemDetails = new SpannableStringBuilder();
        JSONArray jsonArray = orderList.get(position).getJsonArray();

        // Example: options [{name:"Size:Large", price:"2"}, {name:"Spicy", price:"0"}] with
        // currency "USD" build "Size : Large\nUSD 2\nSpicy : \nUSD 0"; no newline follows the last
        // entry, so the text ends without a blank line.
        for (int j = 0; j < jsonLength; j++) {

            // An entry without a name or price is logged and skipped, and the rest still append.
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                String jsonName = jsonObject.getString("name");
                String jsonPrice = jsonObject.getString("price");
                // Only the first ":" separates; a name with none, or nothing after it, shows an
                // empty value.
                String[] parts = jsonName.split(":", 2);
                String itemTypeName = parts[0] + " : ";
                String itemDetailsName = parts.length > 1 ? parts[1] : "";
                SpannableStringBuilder itemType = new SpannableStringBuilder(itemTypeName +itemDetailsName);
                itemDetails.append(itemType);
                itemDetails.append(("\n"));
                itemDetails.append(currency + " " + jsonPrice);
                if (j != jsonLength-1)
                {
                    itemDetails.append(("\n"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        remarks = orderList.get(position).getItemOrderRemark();
        // This local int shadows the String field of the same name. Status 1 shows the confirmed
        // label and 3 the cancelled label, each in its own colour; any other value hides the view,
        // which also clears one a recycled row left visible.
        int status = orderList.get(position).getItemOrderStatus();
        switch (status) {
            case 1:
                // Confirmed
                viewHolder.itemStatus.setText(lm.getConfirmed());
                viewHolder.itemStatus.setTextColor(context.getResources().getColor(R.color.chatLinkPageConfirmed));
                viewHolder.itemStatus.setVisibility(View.VISIBLE);
                break;
            case 3:
                // Cancelled
                viewHolder.itemStatus.setText(lm.getCancelled());
                viewHolder.itemStatus.setTextColor(context.getResources().getColor(R.color.chatLinkPageCancelled));
                viewHolder.itemStatus.setVisibility(View.VISIBLE);
                break;
            default:
                //remove field if no status
                viewHolder.itemStatus.setVisibility(View.GONE);
                break;
        }

        // Picasso loads the poster into the image view asynchronously, after this method returns.
        Picasso.get().load(imageUrl).into(viewHolder.imgItem);
        viewHolder.itemName.setText(name);
        viewHolder.itemQuantity.setText(quantity);
        viewHolder.itemDetail.setText(itemDetails);

        // The remark is hidden both for null and for the literal text "null".
        if (remarks == null || remarks.equals("null")) {
            viewHolder.itemRemarks.setVisibility(View.GONE);
        }else {
            viewHolder.itemRemarks.setText("*" + lm.getRemarks() + " : " + remarks);
            viewHolder.itemRemarks.setVisibility(View.VISIBLE);
        }

        // An empty price hides the price view; otherwise the currency is prefixed, turning "12.50"
        // with "USD" into "USD 12.50".
        if (price.equals("")) {
            viewHolder.itemPrice.setVisibility(View.GONE);
        }else {
            price = currency + " " + orderList.get(position).getItemPrice();
            viewHolder.itemPrice.setText(price);
            viewHolder.itemPrice.setVisibility(View.VISIBLE);
        }

        // Trimmed so that details made only of whitespace, as an empty JSON array gives, hide the
        // view.
        if (itemDetails.toString().trim().equals("")) {
            viewHolder.itemDetail.setVisibility(View.GONE);
        }else {
            viewHolder.itemDetail.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imgItem;
        private TextViewPlus itemName;
        private TextViewPlus itemPrice;
        private TextViewPlus itemQuantity;
        private TextViewPlus itemRemarks;
        private TextViewPlus itemStatus;
        private TextViewPlus itemDetail;

        public ViewHolder(View itemView) {
            super(itemView);
            // These ids come from order_detail_list, the only layout onCreateViewHolder inflates.
            imgItem = itemView.findViewById(R.id.img_order_item);
            itemName = itemView.findViewById(R.id.txt_item_name);
            itemPrice = itemView.findViewById(R.id.txt_order_price);
            itemQuantity = itemView.findViewById(R.id.txt_quantity);
            itemDetail = itemView.findViewById(R.id.txt_details);
            itemRemarks = itemView.findViewById(R.id.txt_remarks);
            itemStatus = itemView.findViewById(R.id.txt_order_status);
        }
    }


}
