package my.altetia.roomietools.utils.cloud;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Builds the screens' loading dialog and shows or hides it.
 */
public class ProgressDialogUtil {

    /**
     * A spinner dialog with the message, not yet shown; null when the activity is gone or finishing,
     * as a dialog cannot be shown on it then.
     */
    public ProgressDialog setupLoadingDialog(Activity act, String message, boolean cancelable) {
        if (act == null || act.isFinishing()) {
            return null;
        }
        ProgressDialog dialog = new ProgressDialog(act);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        // Taps outside never close the dialog; when cancelable, the back key still does.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void showProgressBar(ProgressDialog dialog, boolean show) {
        if (dialog == null) {
            return;
        }
        if (show) {
            // The isShowing checks let callers show or hide repeatedly without showing or
            // dismissing twice.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } else if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
