/*
 * Subscribes to a dialog by sending the dialog subscription query as POST; the rest is inherited
 * from QueryBaseSubscriptionDialog.
 */
package com.lorvevio.chat.query;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.rest.RestRequest;

public class QuerySubscribeDialog extends QueryBaseSubscriptionDialog {


    public QuerySubscribeDialog(String dialogId) {
        super(dialogId);
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.POST);
    }
}
