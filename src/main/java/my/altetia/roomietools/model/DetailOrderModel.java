/*
 * Holds one ordered item's status, remark, name, poster, price, quantity and detail list. It has
 * only getters, so nothing in the class sets its values, and any unset field reads as null or 0.
 */
package my.altetia.roomietools.model;

import java.util.List;

//JSON parsing
public class DetailOrderModel {
    private int item_order_status;
    private String item_order_remark;
    private String item_name;
    private String item_poster;
    private String item_price;
    private int item_quantity;
    private List<ChatOrderItemDetails> item_details;

    public String getItem_name() {
        return item_name;
    }

    public String getItem_order_remark() {
        return item_order_remark;
    }

    public int getItem_order_status() {
        return item_order_status;
    }

    public String getItem_poster() {
        return item_poster;
    }

    public String getItem_price() {
        return item_price;
    }

    public int getItem_quantity() {
        return item_quantity;
    }

    public List<ChatOrderItemDetails> getItem_details() {
        return item_details;
    }
}
