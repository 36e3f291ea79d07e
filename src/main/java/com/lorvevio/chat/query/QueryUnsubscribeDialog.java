/*
 * Unsubscribes from a dialog by sending the dialog subscription query as DELETE; the rest is
 * inherited from QueryBaseSubscriptionDialog.
 */
package com.lorvevio.chat.query;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.rest.RestRequest;

public class QueryUnsubscribeDialog extends QueryBaseSubscriptionDialog {


    public QueryUnsubscribeDialog(String dialogId) {
        super(dialogId);
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.DELETE);
    }
}
