package my.altetia.roomietools.model;

/**
 * Answer to an order confirmation; a true flag with the status "failed" carries the message to show.
 */
public class ConfirmOrderModels {

    private boolean flag;
    private String status;
    private String message;

    public boolean isFlag() {
        return flag;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        // Never null: a missing message becomes "", so callers can show it without a check.
        if (message == null) {
            return "";
        }
        return message;
    }
}
