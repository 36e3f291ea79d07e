/*
 * Builds the create-dialog request as a POST with the base CRUD parameters plus the dialog's
 * numeric type code.
 */
package com.lorvevio.chat.query;

import com.lorvevio.chat.model.LorvevioChatDialog;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.rest.RestRequest;

/**
 * Creates a dialog: POST chat/Dialog with the base fields and the dialog's type code.
 */
public class QueryCreateDialog extends QueryBaseCRUDAbsDialog {

    public QueryCreateDialog(LorvevioChatDialog dialog) {
        super(dialog);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        // A null dialog or a null type sends no type parameter; PRIVATE, for example, sends
        // type=3.
        if (dialog != null && dialog.getType() != null) {
            request.getParameters().put("type", dialog.getType().getCode());
        }
    }
}
