package my.altetia.roomietools.model;

import java.util.List;

/**
 * Answer to an order link. The detailOrder list is not parsed by Gson (its JSON keys do not match
 * DetailOrder); AppService builds it from the raw JSON and sets it.
 */
public class OrderRequestModel {

    private boolean flag;
    private String title;
    private int statusOrder;
    private String url;
    private String invoice_id;
    /**
     * transient keeps Gson from reading or writing this field, so it stays null until
     * setDetailOrder is called.
     */
    private transient List<DetailOrder> detailOrder;

    public boolean isFlag() {
        return flag;
    }

    public String getTitle() {
        // A missing title becomes "". The url and invoice_id below stay null when absent.
        if (title == null) {
            return "";
        }
        return title;
    }

    public int getStatusOrder() {
        return statusOrder;
    }

    public String getUrl() {
        return url;
    }

    public String getInvoice_id() {
        return invoice_id;
    }

    public List<DetailOrder> getDetailOrder() {
        return detailOrder;
    }

    public void setDetailOrder(List<DetailOrder> detailOrder) {
        this.detailOrder = detailOrder;
    }
}
