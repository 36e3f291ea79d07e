package my.altetia.roomietools.impl;

import org.json.JSONObject;

/**
 * Lets each contact-search screen add its own fields (such as its section) to the search request.
 */
public interface SearchOnlineContactsI {

    /**
     * Returns the body to send, which may be postDataJ itself with the screen's fields added.
     */
    JSONObject callSearchOnlineContactsAPIWrapper(JSONObject postDataJ);
}
