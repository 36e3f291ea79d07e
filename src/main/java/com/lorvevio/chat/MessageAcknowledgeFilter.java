/*
 * Accepts a Message only if it has a non-empty body or at least one ChatMessageExtension with a
 * non-empty attachments collection. FlexibleStanzaTypeFilter performs the type check and cast to
 * Message before acceptSpecific runs.
 */
package com.lorvevio.chat;

import android.text.TextUtils;

import com.lorvevio.chat.model.ChatMessageExtension;
import com.lorvevio.core.helper.CollectionUtils;

import java.util.Collection;

import org.jivesoftware.smack.filter.FlexibleStanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;

/**
 * Filter which accepts messages that have a body or attachments.
 */
class MessageAcknowledgeFilter extends FlexibleStanzaTypeFilter<Message> {
    @Override
    protected boolean acceptSpecific(Message message) {
        // TextUtils.isEmpty treats null and the empty string alike, so a message with either still
        // goes on to the attachment check.
        if (!TextUtils.isEmpty(message.getBody())) {
            return true;
        }

        Collection<ExtensionElement> extensions = message.getExtensions();
        for (ExtensionElement extension : extensions) {
            if (extension instanceof ChatMessageExtension) {
                if (!CollectionUtils.isEmpty(((ChatMessageExtension) extension).getAttachments())) {
                    return true;
                }
            }
        }

        return false;
    }
}
