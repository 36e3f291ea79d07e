package com.lorvevio.core;

/**
 * Zone of applications.
 */
public enum ServiceZone {
    /**
     * Plain constants; renaming one changes the string used by name() and valueOf().
     */
    AUTOMATIC,
    PRODUCTION,
    DEVELOPMENT,
    STAGE
}
