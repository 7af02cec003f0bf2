package com.qualara.ae.security.cred;

import com.qualara.ae.security.Consumer;

/**
 * What a client hands in to be authenticated: who it claims to be (an entity name, a ticket ...)
 * within a consumer and a realm. A security provider checks them and gives the engine's user.
 */
public interface Credentials {

    /**
     * @return the realm the entity is authenticated in, or null for the default one
     */
    String getRealm();

    /**
     * @return the name the credentials claim (a user name), or null when the credentials carry
     *         no name of their own (a Kerberos ticket names its principal inside)
     */
    String getEntityName();

    /**
     * @return the consumer that made the request
     */
    Consumer getConsumer();

    /**
     * @return the source the credentials were obtained from, or null
     */
    String getTrustedSource();
}
