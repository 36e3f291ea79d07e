package com.lorvevio.core.account.model;

/**
 * An account's own settings, as a LorvevioSettingsSaver stores and restores them.
 */
public class LorvevioAccountSettings {
}
