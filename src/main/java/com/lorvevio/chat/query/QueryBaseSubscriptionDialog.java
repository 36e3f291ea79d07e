/*
 * Base for dialog subscription queries: targets the dialog's subscribe path and keeps
 * QueryAbsDialog's dialog parsing.
 */
package com.lorvevio.chat.query;

public abstract class QueryBaseSubscriptionDialog extends QueryAbsDialog {
    private final String dialogId;

    QueryBaseSubscriptionDialog(String dialogId) {
        this.dialogId = dialogId;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "Dialog", dialogId, "subscribe");
    }
}
