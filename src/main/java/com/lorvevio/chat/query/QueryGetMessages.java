/*
 * Fetches message history with a GET on the message endpoint and parses the reply as
 * HistoryDialogMessagesWrapLimited, with messages decoded by ChatMessageDeserializer. The dialog
 * passed in only supplies its id as a filter.
 */
package com.lorvevio.chat.query;

import com.lorvevio.chat.model.ChatMessageDeserializer;
import com.lorvevio.chat.model.LorvevioChatDialog;
import com.lorvevio.chat.model.LorvevioChatMessage;
import com.lorvevio.chat.model.HistoryDialogMessagesWrapLimited;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.query.IgnoredCountParameterQuery;
import com.lorvevio.core.rest.RestRequest;

import java.util.ArrayList;
import java.util.Map;

public class QueryGetMessages extends IgnoredCountParameterQuery<ArrayList<LorvevioChatMessage>> {

    private LorvevioChatDialog lorvevioChatDialog;

    public QueryGetMessages(LorvevioChatDialog lorvevioChatDialog) {
        this.lorvevioChatDialog = lorvevioChatDialog;

        JsonParser parser = getParser();
        parser.setDeserializer(HistoryDialogMessagesWrapLimited.class);
        parser.putJsonTypeAdapter(LorvevioChatMessage.class, new ChatMessageDeserializer());
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "Message");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);

        Map<String, Object> parameters = request.getParameters();

        // With a null dialog the request carries no chat_dialog_id, so only the parameters the
        // superclass adds remain. Otherwise the dialog's id is put, even when that id is itself
        // null.
        if (lorvevioChatDialog != null) {
            parameters.put("chat_dialog_id", lorvevioChatDialog.getDialogId());
        }
    }

}
