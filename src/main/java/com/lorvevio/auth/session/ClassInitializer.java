/*
 * Loads a class named by a string and runs its static initializers; if the class is missing, the
 * error is only logged.
 */
package com.lorvevio.auth.session;

import com.lorvevio.core.helper.Lo;

class ClassInitializer {
    static void initClass(String clazz) {
        try {
            Class.forName(clazz, true, ClassInitializer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            Lo.g("initClass exception " + e.getLocalizedMessage());
        }
    }
}
