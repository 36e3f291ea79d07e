/*
 * Deletes a single dialog by wrapping its id in a one-item list for the shared delete query.
 */
package com.lorvevio.chat.query;

import com.lorvevio.core.helper.StringifyArrayList;

public class QueryDeleteDialog extends QueryBaseDeleteDialog<Void> {

    public QueryDeleteDialog(String dialogID, boolean forceDelete) {
        super(new StringifyArrayList<>(), forceDelete);
        dialogIDs.add(dialogID);
    }
}
