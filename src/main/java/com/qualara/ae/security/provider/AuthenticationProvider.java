package com.qualara.ae.security.provider;

import com.qualara.ae.security.User;
import com.qualara.ae.security.cred.Credentials;

import javax.security.auth.login.LoginException;

/**
 * Checks credentials against a user store (a directory, a Kerberos realm ...).
 */
public interface AuthenticationProvider {

    /**
     * @return the user the credentials prove to be
     * @throws javax.security.auth.login.FailedLoginException when the store refuses them (a wrong
     *         password, an unknown user)
     * @throws LoginException when they cannot be checked (credentials of a kind the provider does
     *         not take, the store cannot be reached)
     */
    User authenticate(Credentials credentials) throws LoginException;
}
