/*
 * Fetches the occupants of one dialog with a GET on its occupants path. The parser is set to read
 * a paged user response and to decode StringifyArrayList values with a dedicated deserializer.
 */
package com.lorvevio.chat.query;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.helper.StringifyArrayList;
import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.query.IgnoredCountParameterQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.deserializer.StringifyArrayListDeserializer;
import com.lorvevio.users.model.LorvevioUser;
import com.lorvevio.users.model.LorvevioUserPaged;

import java.util.ArrayList;

public class QueryGetDialogOccupants extends IgnoredCountParameterQuery<ArrayList<LorvevioUser>> {

    private String dialogID;

    public QueryGetDialogOccupants(String dialogID) {
        JsonParser parser = getParser();
        // The parser is set up before the id is stored; getUrl reads dialogID only later, so this
        // order has no effect.
        parser.initParser(LorvevioUserPaged.class, StringifyArrayList.class, new StringifyArrayListDeserializer());

        this.dialogID = dialogID;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "Dialog", dialogID, "occupants");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }
}
