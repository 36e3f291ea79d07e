/*
 * Wraps an online-contact reply as a flag plus a nested result object.
 */
package my.altetia.roomietools.model;

public class OnlineContactApiModel {
    private boolean flag;
    private SearchContactResult list;

    public boolean isFlag() {
        return flag;
    }

    public SearchContactResult getList() {
        if (list == null) {
            return new SearchContactResult();
        }
        return list;
    }

    /**
     * Inside this file the name means this nested class, which hides the package-level
     * SearchContactResult that carries a contact list; this one holds only a flag.
     */
    public class SearchContactResult{
        private boolean flag;

        public boolean isFlag() {
            return flag;
        }
    }
}
