package com.lorvevio.auth.session;

/**
 * Keeps the signed-in user's session parameters across runs.
 */
interface SessionParametersSaver {

    /**
     * Null when nothing is saved.
     */
    LorvevioSessionParameters restore();

    /**
     * Saving null clears what was saved.
     */
    void save(LorvevioSessionParameters sessionParameters);

    /**
     * Drops what was saved; restore then returns null.
     */
    void clear();
}
