/*
 * Builds a GET request to the address_book endpoint, with a udid parameter when one is given, and
 * reads the reply as a list of address book contacts.
 */
package com.lorvevio.users.query;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.model.LorvevioAddressBookContact;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class QueryGetAddressBook extends JsonQuery<ArrayList<LorvevioAddressBookContact>> {

    private String udid;

    public QueryGetAddressBook(String udid) {
        this.udid = udid;
        // The anonymous TypeToken subclass keeps the generic list type, which a plain class
        // literal cannot express, so Gson knows each element is a contact.
        getParser().setDeserializer(new TypeToken<ArrayList<LorvevioAddressBookContact>>() {}.getType());
    }

    @Override
    protected String getUrl() {
        return buildQueryUrl("address_book");
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        if (udid != null) {
            putValue(restRequest.getParameters(), "udid", udid);
        }
    }
}
