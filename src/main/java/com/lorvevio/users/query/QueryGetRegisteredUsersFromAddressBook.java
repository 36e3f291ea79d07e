/*
 * Asks, by GET, the address_book/registered_users endpoint for the registered users among the
 * address book contacts. The parser reads the reply as a user page whose StringifyArrayList fields
 * accept either a JSON array or one comma-separated string. udid and compact are optional filters
 * added only when set.
 */
package com.lorvevio.users.query;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.helper.StringifyArrayList;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.deserializer.StringifyArrayListDeserializer;
import com.lorvevio.users.model.LorvevioUser;
import com.lorvevio.users.model.LorvevioUserPaged;

import java.util.ArrayList;
import java.util.Map;

public class QueryGetRegisteredUsersFromAddressBook extends JsonQuery<ArrayList<LorvevioUser>> {

    /**
     * Null means the udid parameter is left out of the request.
     */
    private final String udid;
    private final boolean isCompact;

    public QueryGetRegisteredUsersFromAddressBook(String udid, boolean isCompact) {
        this.udid = udid;
        this.isCompact = isCompact;
        // Reads a LorvevioUserPaged and parses StringifyArrayList fields with the
        // comma-splitting deserializer.
        getParser().initParser(LorvevioUserPaged.class, StringifyArrayList.class, new StringifyArrayListDeserializer());
    }

    @Override
    protected String getUrl() {
        return buildQueryUrl("address_book", "registered_users");
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        Map<String, Object> parameters = restRequest.getParameters();

        if (udid != null) {
            putValue(parameters, "udid", udid);
        }

        // compact is sent as 1 only when true; when false the key is omitted rather than sent as
        // 0.
        if (isCompact) {
            putValue(parameters, "compact", 1);
        }
    }
}
