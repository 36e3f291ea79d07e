/*
 * Sends a PUT that updates a dialog, with the changes described by the rules of a
 * RequestUpdateBuilder. getUrl inspects those rules: if any rule targets admins_ids, the whole
 * request goes to the dialog's admins sub-path instead of the dialog itself. setParams adds the
 * base class parameters first, then one parameter per rule, merging rules that resolve to the same
 * parameter name.
 */
package com.lorvevio.chat.query;

import com.lorvevio.chat.model.LorvevioChatDialog;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.request.GenericQueryRule;
import com.lorvevio.core.request.QueryRule;
import com.lorvevio.core.request.RequestUpdateBuilder;
import com.lorvevio.core.rest.RestRequest;

public class QueryUpdateDialog extends QueryBaseCRUDAbsDialog {

    private final RequestUpdateBuilder dialogRequestBuilder;

    public QueryUpdateDialog(LorvevioChatDialog dialog, RequestUpdateBuilder dialogRequestBuilder) {
        super(dialog);
        this.dialogRequestBuilder = dialogRequestBuilder;
    }

    /**
     * Returns true at the first rule named admins_ids. It returns false when the builder is null
     * or holds no such rule.
     */
    private boolean isAdminsIdsRoute() {
        boolean isAdminsIdsRoute = false;
        if (dialogRequestBuilder != null) {
            for (GenericQueryRule genericQueryRule : dialogRequestBuilder.getRules()) {
                if (genericQueryRule.getParamName().equals("admins_ids")) {
                    isAdminsIdsRoute = true;
                    break;
                }
            }
        }

        return isAdminsIdsRoute;
    }


    @Override
    public String getUrl() {
        if (isAdminsIdsRoute()){
            return  buildQueryUrl("chat", "Dialog", dialog.getDialogId(), "admins");
        }
        return buildQueryUrl("chat", "Dialog", dialog.getDialogId());
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.PUT);
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        super.setParams(restRequest);
        //set rules from update dialog request builder
        if (dialogRequestBuilder != null) {
            for (GenericQueryRule genericQueryRule : dialogRequestBuilder.getRules()) {
                // Every rule must be a QueryRule; any other GenericQueryRule makes this cast throw
                // ClassCastException.
                QueryRule rule = (QueryRule) genericQueryRule;
                String paramNameWithOperator = rule.getRulesAsRequestParamUpdateQuery();
                String ruleValue = rule.getRuleAsRequestValue();
                // Rules that map to the same name are merged rather than overwritten. For example,
                // push_all rules on occupants_ids with values 5 and 7 become the single value
                // "5,7".
                Object existingValue = restRequest.getParameters().get(paramNameWithOperator);
                if (existingValue != null) {
                    String combiningIds = existingValue + "," + ruleValue;
                    restRequest.getParameters().put(paramNameWithOperator, combiningIds);
                } else {
                    restRequest.getParameters().put(paramNameWithOperator, ruleValue);
                }
            }
        }
    }
}
