/*
 * Wraps a Smack roster group, converting between LorvevioRosterEntry and Smack's RosterEntry and
 * between integer user ids and XMPP JIDs through JIDHelper. Reads and changes go straight to the
 * wrapped group, so the mutating methods raise Smack's connection and response exceptions
 * unchanged.
 */
package com.lorvevio.chat.model;

import com.lorvevio.chat.JIDHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.roster.RosterEntry;

public class RosterGroup
{
    private org.jivesoftware.smack.roster.RosterGroup rosterGroup;

    public RosterGroup(org.jivesoftware.smack.roster.RosterGroup rosterGroup) {
        this.rosterGroup = rosterGroup;
    }

    public void addEntry(LorvevioRosterEntry entry) throws
            XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException,
            InterruptedException {

        rosterGroup.addEntry(entry.getRosterEntry());
    }

    public boolean contains(int entry) {
        // Looks the id up as a JID and treats a non-null result as membership.
        return rosterGroup.getEntry(JIDHelper.INSTANCE.getJidXmpp(entry)) != null;
    }

    public boolean contains(LorvevioRosterEntry entry) {
        return rosterGroup.contains(entry.getRosterEntry());
    }

    public java.util.Collection<LorvevioRosterEntry> getEntries() {
        // Each call builds new wrappers and returns them as a read-only view of a fresh HashSet,
        // so later roster changes are not reflected in it.
        Set<LorvevioRosterEntry> entries = new HashSet<LorvevioRosterEntry>();
        java.util.Collection<RosterEntry> rawEntries = rosterGroup.getEntries();

        for (RosterEntry entry : rawEntries) {
            entries.add(new LorvevioRosterEntry(entry));
        }

        return Collections.unmodifiableCollection(entries);
    }

    public LorvevioRosterEntry getEntry(int entry) {
        RosterEntry rosterEntry = rosterGroup.getEntry(JIDHelper.INSTANCE.getJidXmpp(entry));
        // The result is never null: an id not in the group still yields a wrapper around a null
        // entry, so check contains(int) first.
        return new LorvevioRosterEntry(rosterEntry);
    }

    public int getEntryCount() {
        return rosterGroup.getEntryCount();
    }

    public String getName() {
        return rosterGroup.getName();
    }

    public void removeEntry(LorvevioRosterEntry entry) throws
            XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException,
            InterruptedException {

        rosterGroup.removeEntry(entry.getRosterEntry());
    }

    public void setName(String name) throws
            SmackException.NotConnectedException, XMPPException.XMPPErrorException, SmackException.NoResponseException,
            InterruptedException {

        rosterGroup.setName(name);
    }
}
