/*
 * Turns a dialog's fields into request parameters and reuses the single-dialog parsing that
 * QueryAbsDialog registers. setParams first lets the superclass fill the request and keeps the
 * request's parameter map in a field. It then copies each non-null plain field and comma-joins the
 * id lists. Last, it passes custom data through the optional name decorator. The private helpers
 * write into that stored map, so they only work after setParams has set it.
 */
package com.lorvevio.chat.query;

import android.text.TextUtils;

import com.lorvevio.chat.model.LorvevioChatDialog;
import com.lorvevio.chat.model.LorvevioDialogCustomData;
import com.lorvevio.core.interfaces.ObjectDecorator;
import com.lorvevio.core.rest.RestRequest;

import java.util.List;
import java.util.Map;

public class QueryBaseCRUDAbsDialog extends QueryAbsDialog {

    /**
     * Renames custom-data keys before they are sent; while it is null, class_name and every custom
     * field are left out of the request.
     */
    private ObjectDecorator<String> absParamDecorator;
    protected LorvevioChatDialog dialog;

    private Map<String, Object> parameters;

    QueryBaseCRUDAbsDialog(LorvevioChatDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Writes nothing when no decorator is set; otherwise the key is rewritten by the decorator and
     * the value is stored through putValue.
     */
    private void addCustomObjectToRequest(Map<String, Object> parameters, String paramName, Object paramValue) {
        if (absParamDecorator != null) {
            String name = absParamDecorator.decorate(paramName, (Object) null);
            putValue(parameters, name, paramValue);
        }
    }

    private Map<String, Object> getCustomDataFields(LorvevioDialogCustomData customData) {
        return customData == null ? null : customData.getFields();
    }

    private void setClassNameIfExist(LorvevioDialogCustomData customData) {
        if (customData != null && customData.getClassName() != null) {
            addCustomObjectToRequest(parameters, "class_name", customData.getClassName());
        }
    }

    /**
     * List values become one comma-joined string, e.g. [3, 7] gives "3,7"; every other value is
     * sent as its toString().
     */
    private void setCustomDataFields(Map<String, Object> customDataFields) {
        for (String key : customDataFields.keySet()) {
            Object value = customDataFields.get(key);
            if (value instanceof List) {
                addCustomObjectToRequest(parameters, key, TextUtils.join(",", (List) value));
            } else {
                addCustomObjectToRequest(parameters, key, value.toString());
            }
        }
    }

    /**
     * class_name is only looked at when the custom data has a fields map; data with a class name
     * but null fields sends neither.
     */
    private void setCustomDataParams() {
        LorvevioDialogCustomData customData = dialog.getCustomData();
        Map<String, Object> customDataFields = getCustomDataFields(customData);

        if (customDataFields != null) {
            setClassNameIfExist(customData);
            setCustomDataFields(customDataFields);
        }
    }

    public ObjectDecorator getAbsParamDecorator() {
        return absParamDecorator;
    }

    public void setAbsParamDecorator(ObjectDecorator<String> absParamDecorator) {
        this.absParamDecorator = absParamDecorator;
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);

        // Kept in the field because setCustomDataParams and its helpers write into this same map.
        parameters = request.getParameters();

        if (dialog != null) {

            if (dialog.getName() != null) {
                parameters.put("name", dialog.getName());
            }

            if (dialog.getPhoto() != null) {
                parameters.put("photo", dialog.getPhoto());
            }

            if (dialog.getDescription() != null) {
                parameters.put("description", dialog.getDescription());
            }

            List<Integer> occupantsIds = dialog.getOccupants();
            // A null or empty list adds no occupants_ids key; otherwise the ids are joined, e.g.
            // [1, 2, 3] becomes "1,2,3". The admin and pinned-message lists below follow the same
            // rule.
            if (occupantsIds != null && occupantsIds.size() > 0) {
                String occsString = TextUtils.join(",", occupantsIds);
                parameters.put("occupants_ids", occsString);
            }

            List<Integer> adminsIds = dialog.getAdminsIds();
            if (adminsIds != null && adminsIds.size() > 0) {
                String adminsString = TextUtils.join(",", adminsIds);
                parameters.put("admins_ids", adminsString);
            }

            List<String> pinnedMessagesIds = dialog.getPinnedMessagesIds();
            if (pinnedMessagesIds != null && pinnedMessagesIds.size() > 0) {
                String pinnedMessagesString = TextUtils.join(",", pinnedMessagesIds);
                parameters.put("pinned_messages_ids", pinnedMessagesString);
            }

            setCustomDataParams();
        }
    }
}
