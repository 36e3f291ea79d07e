package my.altetia.roomietools.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's name for the search view's EditTextPlus: the same field, with the customFont attribute
 * and the paste listeners (addListener).
 */
public class EditTextPlus extends com.miguelcatalan.materialsearchview.utils.EditTextPlus {

    /**
     * Only the XML constructor exists, so the field is meant to be inflated from layouts.
     */
    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
