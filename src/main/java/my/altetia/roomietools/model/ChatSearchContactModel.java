/*
 * Holds contact search results and online contacts. When a field is null, its getter returns a new
 * empty SearchContactResult that is not stored.
 */
package my.altetia.roomietools.model;

public class ChatSearchContactModel {

    private boolean flag;
    private SearchContactResult list, onlineContact;

    public boolean isFlag() {
        return flag;
    }

    public SearchContactResult getList() {
        return list == null ? new SearchContactResult() : list;
    }

    public SearchContactResult getOnlineContact() {
        return onlineContact == null ? new SearchContactResult() : onlineContact;
    }
}
