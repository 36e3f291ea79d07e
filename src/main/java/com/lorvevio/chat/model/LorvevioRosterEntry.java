package com.lorvevio.chat.model;

import org.jivesoftware.smack.roster.RosterEntry;

/**
 * A contact of the roster; two entries are equal when they name the same JID.
 */
public class LorvevioRosterEntry {

    private final RosterEntry rosterEntry;

    public LorvevioRosterEntry(RosterEntry rosterEntry) {
        this.rosterEntry = rosterEntry;
    }

    public RosterEntry getRosterEntry() {
        return rosterEntry;
    }

    @Override
    public boolean equals(Object other) {
        // Only the JID counts, so entries that differ in name or groups are equal and a set keeps
        // one per JID.
        return other instanceof LorvevioRosterEntry
                && rosterEntry.getJid().equals(((LorvevioRosterEntry) other).rosterEntry.getJid());
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals; a null rosterEntry makes both throw.
        return rosterEntry.getJid().hashCode();
    }
}
