// Stand-in for Smack's OMEMO module (no served smack-omemo fits Smack 4.2): encryption is not rebuilt.
package org.jivesoftware.smackx.omemo.exceptions;

public class CryptoFailedException extends Exception {
    public CryptoFailedException(String message) {
        super(message);
    }
}
