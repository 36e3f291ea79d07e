/*
 * Holds one chat template message; getCt_message maps a null text to an empty string.
 */
package my.altetia.roomietools.model;

public class ChatTemplate {

    private String ct_message;

    public String getCt_message() {
        return ct_message == null ? "" : ct_message;
    }
}
