// The local directory: an in-memory LDAP directory on loopback (LDAPS, self-signed) holding the
// embedded directory's tree (ou=user, ou=group) and its admin account; the settings point at it.
import com.unboundid.ldap.listener.*
import com.unboundid.ldap.sdk.schema.Schema
import com.unboundid.util.ssl.*
import com.qualara.utilities.config.Config
import com.qualara.ae.encryption.provider.EncryptKeystorePassword
InMemoryDirectoryServerConfig dirConfig = new InMemoryDirectoryServerConfig("dc=ibm,dc=com")
dirConfig.addAdditionalBindCredentials("uid=admin,ou=system", "admin-secret")
com.unboundid.ldap.sdk.Entry schema = Schema.getDefaultStandardSchema().getSchemaEntry().duplicate()
for (String d : schema.getAttributeValues("objectClasses")) if (d.contains("'groupOfNames'")) schema.removeAttributeValue("objectClasses", d)
schema.addAttribute("objectClasses", "( 2.5.6.9 NAME 'groupOfNames' SUP top STRUCTURAL MUST ( member $ cn ) MAY ( description ) )")
dirConfig.setSchema(new Schema(schema))
var keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("directory", "JKS")
SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond(), "JKS", null), new TrustAllTrustManager())
dirConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", java.net.InetAddress.getLoopbackAddress(), 0, ssl.createSSLServerSocketFactory(), ssl.createSSLSocketFactory()))
InMemoryDirectoryServer directory = new InMemoryDirectoryServer(dirConfig)
directory.add("dn: dc=ibm,dc=com", "objectClass: domain", "dc: ibm")
directory.add("dn: ou=user,dc=ibm,dc=com", "objectClass: organizationalUnit", "ou: user")
directory.add("dn: ou=group,dc=ibm,dc=com", "objectClass: organizationalUnit", "ou: group")
directory.startListening()
java.util.Properties settings = new java.util.Properties()
settings.setProperty("encryption.master.secret", "example-master-secret")
Config.load(settings)
settings.setProperty("embeddedads.host", "localhost")
settings.setProperty("embeddedads.port", "" + directory.getListenPort())
settings.setProperty("embeddedads.password", EncryptKeystorePassword.encryptKeystorePassword("admin-secret"))
settings.setProperty("ldap.host", "localhost")
settings.setProperty("ldap.port", "" + directory.getListenPort())
settings.setProperty("ldap.ssl", "true")
settings.setProperty("ldap.userDnPattern", "cn={0},ou=user,dc=ibm,dc=com")
Config.load(settings)
