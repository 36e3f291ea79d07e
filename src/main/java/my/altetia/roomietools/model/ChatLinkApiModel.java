/*
 * Holds a titled list of order lines with a flag. getDetailOrder returns the list as stored, so it
 * may be null.
 */
package my.altetia.roomietools.model;

import java.util.List;

public class ChatLinkApiModel {

    private String title;
    private boolean flag;
    private List<DetailOrderModel> detailOrder;

    public boolean isFlag() {
        return flag;
    }

    public String getTitle() {
        return title;
    }

    public List<DetailOrderModel> getDetailOrder() {
        return detailOrder;
    }
}
