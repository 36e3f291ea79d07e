// Stand-in for Smack's OMEMO module (no served smack-omemo fits Smack 4.2): encryption is not rebuilt.
package org.jivesoftware.smackx.omemo.exceptions;

public class CorruptedOmemoKeyException extends Exception {
    public CorruptedOmemoKeyException(String message) {
        super(message);
    }
}
