package my.altetia.roomietools.core;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

public class NotificationHelper extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(final OSNotificationReceivedResult notification) {

        // Return true if we want to manually display the notification.
        return false;

    }

}
