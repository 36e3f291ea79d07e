package my.altetia.roomietools.utils;

/**
 * Callback invoked when an edit text changes.
 */
public interface EditTextListener {
    void onUpdate();
}
