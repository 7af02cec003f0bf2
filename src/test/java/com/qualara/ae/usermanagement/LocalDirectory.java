/*
 * Starts an in-memory LDAP directory that listens over TLS on the loopback address, with a port
 * the system picks and a temporary self-signed certificate. It adds the suffix and its user and
 * group units, then loads the engine settings that point the embedded directory client and the
 * LDAP authentication module at it. The schema is changed so that groupOfNames requires member.
 * The settings are loaded twice: first with the master secret alone, so the admin password can be
 * encrypted, then with every setting.
 */
package com.qualara.ae.usermanagement;

import com.qualara.ae.encryption.provider.EncryptKeystorePassword;
import com.qualara.utilities.config.Config;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

/**
 * The local directory the LDAP tests run against: an in-memory directory on loopback with an
 * LDAPS listener (self-signed), the embedded directory's tree (ou=user and ou=group under the
 * suffix user management uses) and its admin account; the engine settings point at it.
 */
final class LocalDirectory {
    /**
     * The admin bind password; it goes into the settings only in encrypted form.
     */
    static final String ADMIN_PASSWORD = "admin-secret";

    private LocalDirectory() {
    }

    static InMemoryDirectoryServer start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=ibm,dc=com");
        // An extra bind credential lets this admin DN bind even though it has no entry in the
        // tree.
        config.addAdditionalBindCredentials("uid=admin,ou=system", ADMIN_PASSWORD);
        // groupOfNames as RFC 4519 (and the embedded directory) define it: member is required.
        Entry schema = Schema.getDefaultStandardSchema().getSchemaEntry().duplicate();
        // Removes the standard schema's groupOfNames definition so that the one added below
        // replaces it; the directory then refuses a group with no member.
        for (String definition : schema.getAttributeValues("objectClasses")) {
            if (definition.contains("'groupOfNames'")) {
                schema.removeAttributeValue("objectClasses", definition);
            }
        }
        schema.addAttribute("objectClasses", "( 2.5.6.9 NAME 'groupOfNames' SUP top STRUCTURAL MUST ( member $ cn ) "
                + "MAY ( businessCategory $ seeAlso $ owner $ ou $ o $ description ) )");
        config.setSchema(new Schema(schema));
        // Writes the self-signed certificate into a temporary JKS keystore file and returns the
        // file with its password.
        ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate(
                "LocalDirectory", "JKS");
        // The client socket factory trusts any certificate, so the self-signed one is accepted.
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond(), "JKS", null),
                new TrustAllTrustManager());
        // Port 0 lets the system choose a free port, which getListenPort reads back for the
        // settings.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), 0,
                ssl.createSSLServerSocketFactory(), ssl.createSSLSocketFactory()));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The suffix entry is added before its two units, because each entry's parent must already
        // exist.
        server.add("dn: dc=ibm,dc=com", "objectClass: top", "objectClass: domain", "dc: ibm");
        server.add("dn: ou=user,dc=ibm,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: user");
        server.add("dn: ou=group,dc=ibm,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: group");
        server.startListening();

        Properties settings = new Properties();
        // The master secret is loaded first so that encryptKeystorePassword can use it.
        settings.setProperty(EncryptKeystorePassword.MASTER_SECRET, "test-master-secret");
        Config.load(settings);
        settings.setProperty("embeddedads.host", "localhost");
        settings.setProperty("embeddedads.port", String.valueOf(server.getListenPort()));
        settings.setProperty("embeddedads.pool", "2");
        settings.setProperty("embeddedads.password", EncryptKeystorePassword.encryptKeystorePassword(ADMIN_PASSWORD));
        settings.setProperty("ldap.host", "localhost");
        settings.setProperty("ldap.port", String.valueOf(server.getListenPort()));
        settings.setProperty("ldap.ssl", "true");
        // The user's name fills {0}, so a user named dan binds as cn=dan under ou=user.
        settings.setProperty("ldap.userDnPattern", "cn={0},ou=user,dc=ibm,dc=com");
        // The second load carries the master secret again together with all the host, port and
        // password settings.
        Config.load(settings);
        return server;
    }
}
