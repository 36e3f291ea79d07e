/*
 * Holds a message search result. When none is set, getList returns a fresh SearchMsgResult that is
 * not stored, so getList never returns null.
 */
package my.altetia.roomietools.model;

public class ChatSearchMsgModel {

    private boolean flag;
    private SearchMsgResult list;

    public boolean isFlag() {
        return flag;
    }

    public SearchMsgResult getList() {
        return list == null ? new SearchMsgResult() : list;
    }

    public class SearchMsgResult {
        private boolean flag;

        public boolean isFlag() {
            return flag;
        }
    }
}
