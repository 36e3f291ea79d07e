/*
 * Reads or changes a dialog's notification setting on the dialog's notifications path. It returns
 * a Boolean parsed by its own JsonParser, built around the settings wrapper type. The one-argument
 * constructor makes a read; the two-argument one makes a write.
 */
package com.lorvevio.chat.query;

import com.lorvevio.chat.model.DialogNotificationSettings;
import com.lorvevio.chat.model.DialogNotificationSettingsDeserializer;
import com.lorvevio.chat.model.DialogNotificationSettingsWrap;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;

import java.util.Map;

public class QueryDialogNotifications extends JsonQuery<Boolean> {

    private String dialogId;
    /**
     * -1 means no value was given, so setMethod picks GET and setParams leaves out enabled;
     * otherwise the field holds 1 or 0.
     */
    private int isEnabled = -1;

    public QueryDialogNotifications(String dialogId) {
        this.dialogId = dialogId;

        JsonParser parser = new JsonParser(this);
        parser.initParser(DialogNotificationSettingsWrap.class, DialogNotificationSettings.class, new DialogNotificationSettingsDeserializer());

        setParser(parser);
    }

    public QueryDialogNotifications(String dialogId, boolean isEnable) {
        this(dialogId);
        // For example, passing false gives a PUT with enabled=0.
        this.isEnabled = isEnable ? 1 : 0;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "Dialog", dialogId, "notifications");
    }


    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(isEnabled == -1 ? RestMethod.GET : RestMethod.PUT);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);

        Map<String, Object> parameters = request.getParameters();

        if (isEnabled != -1) {
            parameters.put("enabled", isEnabled);
        }
    }
}
