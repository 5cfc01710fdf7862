/*
 * Authentication failure for client sessions, built from a message, a cause or both; as an
 * AuthenticationException it can pass through Spring Security's handling.
 */
package co.melnoria.plantview.api.client.session;

import org.springframework.security.core.AuthenticationException;

@SuppressWarnings("serial")
public class ClientSessionException extends AuthenticationException {

    public ClientSessionException(String msg) {
        super(msg);
    }

    public ClientSessionException(Throwable t) {
        super(null, t);
    }

    public ClientSessionException(String msg, Throwable t) {
        super(msg, t);
    }
}
