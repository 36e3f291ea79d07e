package com.lorvevio.chat.query;

import com.lorvevio.chat.model.LorvevioChatDialog;
import com.lorvevio.chat.model.DialogDeserializer;
import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.query.JsonQuery;

/**
 * Base for dialog queries: every subclass parses the response as a single LorvevioChatDialog
 * through DialogDeserializer, registered in this constructor.
 */
public abstract class QueryAbsDialog extends JsonQuery<LorvevioChatDialog> {

    public QueryAbsDialog() {
        JsonParser parser = getParser();
        parser.setDeserializer(LorvevioChatDialog.class);
        parser.putJsonTypeAdapter(LorvevioChatDialog.class, new DialogDeserializer());
    }

    @Override
    public String getUrl() {
        // Resolves to the chat/Dialog collection; subclasses that target one dialog override this.
        return buildQueryUrl("chat", "Dialog");
    }
}
