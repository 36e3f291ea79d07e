/*
 * Lists dialogs with a GET on the dialog endpoint, optionally filtered by dialog type. The parser
 * reads the response as DialogsLimited and registers adapters for both dialogs and their custom
 * data, so nested objects are decoded with the same deserializers used elsewhere in this package.
 */
package com.lorvevio.chat.query;

import com.lorvevio.chat.model.LorvevioChatDialog;
import com.lorvevio.chat.model.LorvevioDialogCustomData;
import com.lorvevio.chat.model.LorvevioDialogType;
import com.lorvevio.chat.model.DialogCustomDataDeserializer;
import com.lorvevio.chat.model.DialogDeserializer;
import com.lorvevio.chat.model.DialogsLimited;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.query.IgnoredCountParameterQuery;
import com.lorvevio.core.rest.RestRequest;

import java.util.ArrayList;
import java.util.Map;

public class QueryGetDialogs extends IgnoredCountParameterQuery<ArrayList<LorvevioChatDialog>> {

    private LorvevioDialogType lorvevioDialogType;

    public QueryGetDialogs(LorvevioDialogType lorvevioDialogType) {
        JsonParser parser = getParser();
        parser.setDeserializer(DialogsLimited.class);
        parser.putJsonTypeAdapter(LorvevioDialogCustomData.class, new DialogCustomDataDeserializer());
        parser.putJsonTypeAdapter(LorvevioChatDialog.class, new DialogDeserializer());
        this.lorvevioDialogType = lorvevioDialogType;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "Dialog");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);

        Map<String, Object> parameters = request.getParameters();

        // A null type sends no type filter. Otherwise the type's code, not its name, goes into the
        // type parameter, after the superclass has added its own parameters.
        if (lorvevioDialogType != null) {
            parameters.put("type", lorvevioDialogType.getCode());
        }
    }
}
