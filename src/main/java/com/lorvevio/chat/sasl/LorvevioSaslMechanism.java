package com.lorvevio.chat.sasl;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.MAC;
import org.jivesoftware.smack.util.StringUtils;

import java.security.InvalidKeyException;

import javax.security.auth.callback.CallbackHandler;

/**
 * The chat's SASL mechanism, X-LORVEVIO. The secret never crosses the wire:
 * <ol>
 * <li>the client starts with the user's JID local part (the user id) as its initial response;</li>
 * <li>the server challenges with a fresh nonce;</li>
 * <li>the client answers with the hex HMAC-SHA1 of the nonce keyed by its secret: the user's
 * password, or the token of one of the user's live sessions of the REST service;</li>
 * <li>the server succeeds when the answer matches the password or such a token, else fails with
 * not-authorized.</li>
 * </ol>
 */
public class LorvevioSaslMechanism extends SASLMechanism {

    public static final String NAME = "X-LORVEVIO";

    /**
     * Set by the first challenge; checkIfSuccessfulOrThrow uses it to refuse a success that
     * skipped the HMAC step.
     */
    private boolean challenged;

    @Override
    protected void authenticateInternal(CallbackHandler cbh) throws SmackException {
        // Callback-based login is refused; the user id and the password or token must be given
        // directly.
        throw new UnsupportedOperationException(NAME + " takes the user id and the password or token, not a callback");
    }

    @Override
    protected byte[] getAuthenticationText() throws SmackException {
        // authenticationId, the user id, is sent as the initial response before the secret is used
        // at all.
        return toBytes(authenticationId);
    }

    @Override
    protected byte[] evaluateChallenge(byte[] challenge) throws SmackException {
        challenged = true;
        if (password == null || password.isEmpty()) {
            throw new SmackException(NAME + " needs a password or token");
        }
        try {
            // The key is the secret's bytes and the answer is hex text, e.g. 40 hex characters for
            // SHA-1's 20 bytes.
            return toBytes(StringUtils.encodeHex(MAC.hmacsha1(toBytes(password), challenge)));
        } catch (InvalidKeyException e) {
            throw new SmackException(e);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Ahead of SCRAM-SHA-1 (110) and the other mechanisms Smack brings; SCRAM-SHA-1-PLUS has 100 too.
     */
    @Override
    public int getPriority() {
        return 100;
    }

    @Override
    public void checkIfSuccessfulOrThrow() throws SmackException {
        if (!challenged) {
            // A success without any challenge means the secret was never checked, so the login is
            // rejected.
            throw new SmackException("The server accepted " + NAME + " without challenging the secret");
        }
    }

    @Override
    protected SASLMechanism newInstance() {
        // Smack takes a new instance for each authentication, so challenged starts false each
        // time.
        return new LorvevioSaslMechanism();
    }
}
