/*
 * Adds one extra onUpdate callback to the search view's edit-text listener.
 */
package my.altetia.roomietools.utils;

public interface EditTextListener extends com.miguelcatalan.materialsearchview.utils.EditTextListener {
    void onUpdate();
}
