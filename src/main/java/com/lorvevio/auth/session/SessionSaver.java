package com.lorvevio.auth.session;

/**
 * Keeps the active session across runs.
 */
interface SessionSaver {

    /**
     * Null when nothing is saved.
     */
    LorvevioSession restore();

    /**
     * Saving null clears what was saved.
     */
    void save(LorvevioSession session);

    /**
     * Drops what was saved; restore then returns null.
     */
    void clear();
}
