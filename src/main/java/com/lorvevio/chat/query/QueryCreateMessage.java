/*
 * Builds a POST that creates a chat message and parses the reply into one message through
 * ChatMessageDeserializer, which the constructor registers. setParams lets the superclass fill the
 * request, then adds the dialog id, body and recipient when present. It then merges the message's
 * custom properties and sets the send_to_chat and markable flags. Last, it flattens every
 * attachment into indexed bracket keys. All of these share one parameter map, so a later put
 * replaces an earlier value with the same key.
 */
package com.lorvevio.chat.query;

import com.lorvevio.chat.model.ChatMessageDeserializer;
import com.lorvevio.chat.model.LorvevioAttachment;
import com.lorvevio.chat.model.LorvevioChatMessage;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;

import java.util.List;
import java.util.Map;

/**
 * Posts a new chat message; the response is parsed as one LorvevioChatMessage.
 */
public class QueryCreateMessage extends JsonQuery<LorvevioChatMessage> {

    private LorvevioChatMessage message;
    /**
     * Defaults to true, so the one-argument constructor always sends send_to_chat=1; only the
     * two-argument form can turn it off.
     */
    private boolean sendToDialog = true;

    public QueryCreateMessage(LorvevioChatMessage message) {
        this.message = message;

        JsonParser parser = getParser();
        // Both constructors pass through here, so every instance gets the message deserializer
        // before it runs.
        parser.setDeserializer(LorvevioChatMessage.class);
        parser.putJsonTypeAdapter(LorvevioChatMessage.class, new ChatMessageDeserializer());
    }

    public QueryCreateMessage(LorvevioChatMessage message, boolean sendToDialog) {
        this(message);
        this.sendToDialog = sendToDialog;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "Message");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);

        // This is the map the superclass just filled; everything below adds to it or overwrites
        // entries in it.
        Map<String, Object> parameters = request.getParameters();

        if (message.getDialogId() != null) {
            parameters.put("chat_dialog_id", message.getDialogId());
        }
        if (message.getBody() != null) {
            parameters.put("message", message.getBody());
        }
        if (message.getRecipientId() != null) {
            parameters.put("recipient_id", message.getRecipientId());
        }

        if (message.getProperties() != null) {
            // Properties go in after the standard fields, so a property named message or
            // chat_dialog_id replaces them. send_to_chat and markable are written later, so they
            // win over properties with those names.
            parameters.putAll(message.getProperties());
        }

        if (sendToDialog) {
            parameters.put("send_to_chat", 1);
        }

        if (message.isMarkable()) {
            parameters.put("markable", 1);
        }

        // add attachments
        if (message.getAttachments() != null) {

            List<LorvevioAttachment> attachments = (List<LorvevioAttachment>) message.getAttachments();
            // One key builder serves every field and is cleared with setLength(0) before each use;
            // attachmentBuilder holds the prefix for one attachment.
            StringBuilder keyBuilder = new StringBuilder();
            StringBuilder attachmentBuilder;
            LorvevioAttachment attachment;

            for (int i = 0; i < attachments.size(); i++) {
                attachment = attachments.get(i);

                attachmentBuilder = new StringBuilder();
                // The prefix uses the list position, so the first attachment gives attachments[0]
                // and its id key becomes attachments[0][id].
                attachmentBuilder.append("attachments").append("[").append(i).append("]");

                if (attachment.getId() != null) {
                    keyBuilder.setLength(0);
                    keyBuilder.append(attachmentBuilder.toString()).append("[").append("id").append("]");
                    parameters.put(keyBuilder.toString(), attachment.getId());
                }

                if (attachment.getType() != null) {
                    keyBuilder.setLength(0);
                    keyBuilder.append(attachmentBuilder.toString()).append("[").append("type").append("]");
                    parameters.put(keyBuilder.toString(), attachment.getType());
                }

                if (attachment.getUrl() != null) {
                    keyBuilder.setLength(0);
                    keyBuilder.append(attachmentBuilder.toString()).append("[").append("url").append("]");
                    parameters.put(keyBuilder.toString(), attachment.getUrl());
                }

                if (attachment.getName() != null) {
                    keyBuilder.setLength(0);
                    keyBuilder.append(attachmentBuilder.toString()).append("[").append("name").append("]");
                    parameters.put(keyBuilder.toString(), attachment.getName());
                }

                if (attachment.getContentType() != null) {
                    keyBuilder.setLength(0);
                    keyBuilder.append(attachmentBuilder.toString()).append("[").append("content-type").append("]");
                    // The key keeps the hyphen, e.g. attachments[2][content-type] for the third
                    // attachment.
                    parameters.put(keyBuilder.toString(), attachment.getContentType());
                }

                // The numeric fields are sent only when positive; a size, width, height or
                // duration of 0 or below leaves that key out.
                if (attachment.getSize() > 0) {
                    keyBuilder.setLength(0);
                    keyBuilder.append(attachmentBuilder.toString()).append("[").append("size").append("]");
                    parameters.put(keyBuilder.toString(), attachment.getSize());
                }

                if (attachment.getWidth() > 0) {
                    keyBuilder.setLength(0);
                    keyBuilder.append(attachmentBuilder.toString()).append("[").append("width").append("]");
                    parameters.put(keyBuilder.toString(), attachment.getWidth());
                }

                if (attachment.getHeight() > 0) {
                    keyBuilder.setLength(0);
                    keyBuilder.append(attachmentBuilder.toString()).append("[").append("height").append("]");
                    parameters.put(keyBuilder.toString(), attachment.getHeight());
                }

                if (attachment.getDuration() > 0) {
                    keyBuilder.setLength(0);
                    keyBuilder.append(attachmentBuilder.toString()).append("[").append("duration").append("]");
                    parameters.put(keyBuilder.toString(), attachment.getDuration());
                }

                if (attachment.getData() != null) {
                    keyBuilder.setLength(0);
                    keyBuilder.append(attachmentBuilder.toString()).append("[").append("data").append("]");
                    parameters.put(keyBuilder.toString(), attachment.getData());
                }
            }
        }
    }
}
