/*
 * Holds a flag and a contact list; getList creates an empty list when none is set and keeps it, so
 * additions stay on this object.
 */
package my.altetia.roomietools.model;

import java.util.ArrayList;
import java.util.List;

public class SearchContactResult {

    private boolean flag;
    private List<SearchContactListModel> list;

    public boolean isFlag() {
        return flag;
    }

    public List<SearchContactListModel> getList() {
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }
}
