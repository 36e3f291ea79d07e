/*
 * Pairs a subscription flag with a list of SocialList entries; getList creates an empty list on
 * first access and stores it, so items added to it stay on this object.
 */
package my.altetia.roomietools.model;

import java.util.ArrayList;
import java.util.List;

public class MessageLink {
    private boolean is_subscribe;
    private List<SocialList> list;

    public boolean isIs_subscribe() {
        return is_subscribe;
    }

    public List<SocialList> getList() {
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }
}
