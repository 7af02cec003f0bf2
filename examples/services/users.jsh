// User management and LDAP authentication against the local directory of directory.jsh.
import com.qualara.utilities.services.ServiceRegistrar
import com.qualara.ae.security.Consumer
import com.qualara.ae.security.cred.UserPasswordCredentials
import com.qualara.ae.security.provider.manager.SecurityProviderManager
import com.qualara.ae.usermanagement.UserManagementProvider
new com.qualara.ae.security.provider.manager.SecurityProviderManagerModule().boot()
new com.qualara.ae.ldapsecurity.LDAPAuthenticationModule().boot()
new com.qualara.ae.usermanagement.AdsUserManagementModule().boot()
UserManagementProvider users = ServiceRegistrar.get().getService(UserManagementProvider.class)
users.createUser("ann", "pw-ann", new ArrayList<String>())
users.createGroup("analysts", new ArrayList<String>(List.of("ann")))
users.createUser("bob", "pw-bob", new ArrayList<String>(List.of("analysts")))
System.out.println("users: " + users.getAllUsers() + ", analysts: " + users.getGroup("analysts"))
System.out.println("signed in: " + SecurityProviderManager.getInstance().authenticate(new UserPasswordCredentials(new Consumer(null), "bob", "pw-bob")))
try { SecurityProviderManager.getInstance().authenticate(new UserPasswordCredentials(new Consumer(null), "bob", "guess")); } catch (Exception e) { System.out.println("refused: " + e.getMessage()); }
com.qualara.ae.usermanagement.connection.ConnectionManager.get().release()
directory.shutDown(true)
/exit
