/*
 * Fetches a single dialog by putting its id as the last segment of the address.
 */
package com.lorvevio.chat.query;

/**
 * Reads one dialog: GET chat/Dialog/{id}.
 */
public class QueryGetDialog extends QueryAbsDialog {

    private final String dialogId;

    public QueryGetDialog(String dialogId) {
        this.dialogId = dialogId;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "Dialog", dialogId);
    }
}
