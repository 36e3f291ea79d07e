/*
 * Receives notice from EditTextPlus, through onUpdate, when paste is chosen.
 */
package com.miguelcatalan.materialsearchview.utils;

public interface  EditTextListener {

    void onUpdate();
}
