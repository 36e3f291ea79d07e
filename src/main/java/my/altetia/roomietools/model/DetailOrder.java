/*
 * Holds one order line for display and selection: id, name, status, remark, description, price,
 * quantity, poster, a raw JSONArray, and selected and treated flags. The constructor sets every
 * field except itemDetails, which stays null until setItemDetails is called. The JSONArray is
 * stored as the same reference that was passed in, so changes made to it elsewhere show here too.
 */
package my.altetia.roomietools.model;

import java.util.List;

import org.json.JSONArray;

public class DetailOrder {
    private int itemOrderId;
    private String itemName;
    private int itemOrderStatus;
    private String itemOrderRemark;
    private String itemDescription;
    /**
     * Not set by the constructor, so treat getItemDetails as possibly null.
     */
    private List<ChatOrderItemDetails> itemDetails;
    /**
     * The price is kept as the String it was given; nothing here parses it as a number.
     */
    private String itemPrice;
    private int itemQuantity;
    private String itemPoster;


    /**
     * Held beside itemDetails as a separate raw form; nothing in this class converts between the
     * two.
     */
    private JSONArray jsonArray;

    /**
     * Two independent flags, set at construction and changed through setSelected and setTreated;
     * neither depends on itemOrderStatus.
     */
    private boolean isSelected;
    private boolean isTreated;

    /**
     * Argument order matters. itemOrderStatus and itemQuantity are both int, and itemName,
     * itemOrderRemark, itemDescription, itemPrice and itemPoster are all String, so swapped
     * arguments still compile.
     */
    public DetailOrder(int itemOrderId,
                String itemName,
                int itemOrderStatus,
                String itemOrderRemark,
                String itemDescription,
                       JSONArray jsonArray,
                String itemPrice,
                int itemQuantity,
                String itemPoster,
                boolean isSelected, boolean isTreated) {
        this.itemOrderId = itemOrderId;
        this.itemName = itemName;
        this.itemOrderStatus = itemOrderStatus;
        this.itemOrderRemark = itemOrderRemark;
        this.itemDescription = itemDescription;
        this.jsonArray = jsonArray;
        this.itemPrice = itemPrice;
        this.itemQuantity = itemQuantity;
        this.itemPoster = itemPoster;
        this.isSelected = isSelected;
        this.isTreated = isTreated;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public void setItemDetails(List<ChatOrderItemDetails> itemDetails) {
        this.itemDetails = itemDetails;
    }

    public int getItemOrderId() {
        return itemOrderId;
    }

    public void setItemOrderId(int itemOrderId) {
        this.itemOrderId = itemOrderId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getItemOrderStatus() {
        return itemOrderStatus;
    }

    public void setItemOrderStatus(int itemOrderStatus) {
        this.itemOrderStatus = itemOrderStatus;
    }

    public String getItemOrderRemark() {
        return itemOrderRemark;
    }

    public void setItemOrderRemark(String itemOrderRemark) {
        this.itemOrderRemark = itemOrderRemark;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public List<ChatOrderItemDetails> getItemDetails() {
        return itemDetails;
    }


    public String getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(String itemPrice) {
        this.itemPrice = itemPrice;
    }

    public int getItemQuantity() {
        return itemQuantity;
    }

    public void setItemQuantity(int itemQuantity) {
        this.itemQuantity = itemQuantity;
    }

    public String getItemPoster() {
        return itemPoster;
    }

    public void setItemPoster(String itemPoster) {
        this.itemPoster = itemPoster;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isTreated() {
        return isTreated;
    }

    public void setTreated(boolean treated) {
        isTreated = treated;
    }
}
