/*
 * Uploads contacts to address_book by POST and reads the reply counts into an address book
 * response. Scalar options go into the parameter map, while each contact's fields go into a pair
 * list under repeated keys such as contacts[][phone], since a map holds each key only once. force
 * and each contact's destroy flag are sent as 1 only when true.
 */
package com.lorvevio.users.query;

import android.util.Pair;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.model.LorvevioAddressBookContact;
import com.lorvevio.users.model.LorvevioAddressBookResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QueryUploadAddressBook extends JsonQuery<LorvevioAddressBookResponse> {

    private ArrayList<LorvevioAddressBookContact> contacts;
    private String udid;
    private boolean force;

    public QueryUploadAddressBook(ArrayList<LorvevioAddressBookContact> contacts, String udid, boolean force) {
        this.contacts = contacts;
        this.udid = udid;
        this.force = force;
        // A class literal suffices here because the response type is not generic.
        getParser().setDeserializer(LorvevioAddressBookResponse.class);
    }

    @Override
    protected String getUrl() {
        return buildQueryUrl("address_book");
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        Map<String, Object> parameters = restRequest.getParameters();

        if (udid != null) {
            putValue(parameters, "udid", udid);
        }

        if (force) {
            putValue(parameters, "force", 1);
        }

        if (contacts != null) {
            List<Pair<String, Object>> pairParams = restRequest.getPairParameters();
            // For two contacts that each have a phone and a name, the pairs are contacts[][phone],
            // contacts[][name], contacts[][phone], contacts[][name]; the keys carry no index, so
            // only pair order separates one contact's fields from the next.
            String CONTACTS_PARAM = "contacts";
            for (int i = 0; i < contacts.size(); i++) {
                LorvevioAddressBookContact addressBookContact = contacts.get(i);

                if (addressBookContact.getPhone() != null) {
                    putIdenticalValue(pairParams, String.format(Locale.getDefault(), "%s[][%s]", CONTACTS_PARAM, "phone"), addressBookContact.getPhone());
                }
                if (addressBookContact.getName() != null) {
                    putIdenticalValue(pairParams, String.format(Locale.getDefault(), "%s[][%s]", CONTACTS_PARAM, "name"), addressBookContact.getName());
                }

                // A contact not marked for destroy sends no destroy key at all.
                if (addressBookContact.getIsDestroy()) {
                    putIdenticalValue(pairParams, String.format(Locale.getDefault(), "%s[][%s]", CONTACTS_PARAM, "destroy"), 1);
                }
            }
        }
    }
}
