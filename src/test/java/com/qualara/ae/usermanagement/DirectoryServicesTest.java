/*
 * Boots the LDAP authentication module, the security provider manager and the user management
 * module against the directory LocalDirectory starts. It then adds users and groups through the
 * user management provider and signs in through SecurityProviderManager. All tests share one
 * directory and one set of booted modules, so each test uses user and group names of its own. The
 * provider is looked up from ServiceRegistrar on every call, and the manager is reached through
 * getInstance.
 */
package com.qualara.ae.usermanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.ldapsecurity.LDAPAuthenticationModule;
import com.qualara.ae.security.Consumer;
import com.qualara.ae.security.User;
import com.qualara.ae.security.cred.KerberosCredentials;
import com.qualara.ae.security.cred.UserPasswordCredentials;
import com.qualara.ae.security.provider.manager.SecurityProviderManager;
import com.qualara.ae.security.provider.manager.SecurityProviderManagerModule;
import com.qualara.ae.usermanagement.connection.ConnectionManager;
import com.qualara.utilities.services.ServiceRegistrar;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * User management and LDAP authentication booted as the engine boots them, against a local
 * directory: users added through user management sign in through the security provider manager.
 */
class DirectoryServicesTest {
    /**
     * Started once before all tests and shut down after the last one.
     */
    private static InMemoryDirectoryServer directory;
    private static SecurityProviderManagerModule managerModule = new SecurityProviderManagerModule();
    private static LDAPAuthenticationModule ldapModule;
    private static AdsUserManagementModule userModule = new AdsUserManagementModule();

    @BeforeAll
    static void start() throws Exception {
        // start also loads the engine settings that point at the directory, so it runs before any
        // module boots.
        directory = LocalDirectory.start();
        ldapModule = new LDAPAuthenticationModule();
        ldapModule.boot();
        managerModule.boot();
        userModule.boot();
    }

    @AfterAll
    static void stop() {
        // The connection manager and the modules are released before the directory stops;
        // shutDown(true) also closes any connection still open.
        ConnectionManager.get().release();
        userModule.release();
        ldapModule.release();
        managerModule.release();
        directory.shutDown(true);
    }

    private static UserManagementProvider users() {
        return ServiceRegistrar.get().getService(UserManagementProvider.class);
    }

    @Test
    void usersAddedToTheDirectoryAreListedWithTheirGroups() {
        users().createUser("ann", "pw-ann", new ArrayList<String>());
        // The group analysts is created with ann, who already exists, as its member.
        users().createGroup("analysts", new ArrayList<String>(Arrays.asList("ann")));
        // bob is created with one existing group and one that does not exist. He is still created,
        // and only analysts lists him, as the asserts below show.
        users().createUser("bob", "pw-bob", new ArrayList<String>(Arrays.asList("analysts", "nosuchgroup")));

        assertTrue(users().getAllUsers().containsAll(Arrays.asList("ann", "bob")));
        assertEquals(Arrays.asList("ann", "bob"), sorted(users().getGroup("analysts")));
        // getUser returns the user's groups, and null for a name not in the directory.
        assertEquals(Arrays.asList("analysts"), new ArrayList<String>(users().getUser("bob")));
        assertNull(users().getUser("nobody"));
        assertNull(users().getGroup("nosuchgroup"));

        // The last member of a group is not deleted; the others are.
        users().createGroup("solo", new ArrayList<String>(Arrays.asList("cid")));
        // The group solo is created naming cid before cid exists, so cid becomes its only member.
        users().createUser("cid", "pw-cid", new ArrayList<String>());
        // Deleting cid alone fails with a RuntimeException because cid is the last member of solo.
        assertThrows(RuntimeException.class, () -> users().deleteUser("cid"));
        // deleteUsers deletes the users it can, here bob, and returns the names it could not
        // delete, here cid.
        assertEquals(Arrays.asList("cid"), users().deleteUsers(Arrays.asList("bob", "cid")));
        assertEquals(Arrays.asList("ann"), sorted(users().getGroup("analysts")));
        assertTrue(users().getAllUsers().contains("cid") && !users().getAllUsers().contains("bob"));
    }

    @Test
    void aRenamedUserKeepsItsGroups() {
        users().createUser("fay", "pw-fay", new ArrayList<String>());
        users().createGroup("editors", new ArrayList<String>(Arrays.asList("fay")));
        // Only the new name is given. The asserts show the old name is gone and the group now
        // lists the new one.
        users().updateUser("fay", "fiona", null, null, null);

        assertNull(users().getUser("fay"));
        assertEquals(Arrays.asList("editors"), new ArrayList<String>(users().getUser("fiona")));
        assertEquals(Arrays.asList("fiona"), sorted(users().getGroup("editors")));
    }

    @Test
    void aUserOfTheDirectorySignsInAndAWrongPasswordIsRefused() throws Exception {
        users().createUser("dan", "pw-dan", new ArrayList<String>());
        SecurityProviderManager manager = SecurityProviderManager.getInstance();
        Consumer consumer = new Consumer("acme");

        // A successful sign-in returns the User for the consumer and the name.
        User dan = manager.authenticate(new UserPasswordCredentials(consumer, "dan", "pw-dan"));
        assertEquals(new User(consumer, "dan"), dan);
        assertThrows(FailedLoginException.class,
                () -> manager.authenticate(new UserPasswordCredentials(consumer, "dan", "wrong")));
        // An unknown name is refused with the same FailedLoginException as a wrong password.
        assertThrows(FailedLoginException.class,
                () -> manager.authenticate(new UserPasswordCredentials(consumer, "eve", "pw-dan")));
        // An empty password would be an unauthenticated bind, which the directory accepts.
        assertThrows(FailedLoginException.class,
                () -> manager.authenticate(new UserPasswordCredentials(consumer, "dan", "")));
        // The realm names the provider configuration; LDAP takes no Kerberos ticket.
        assertEquals(dan, manager.authenticate(new UserPasswordCredentials(consumer, "dan", "pw-dan", null, "ldap")));
        // The realm "other" names no provider configuration, so sign-in fails with a
        // LoginException.
        assertThrows(LoginException.class,
                () -> manager.authenticate(new UserPasswordCredentials(consumer, "dan", "pw-dan", null, "other")));
        // A Kerberos ticket is refused with a LoginException, since LDAP takes only a name and
        // password.
        assertThrows(LoginException.class,
                () -> manager.authenticate(new KerberosCredentials(consumer, new byte[] { 1 }, null)));
    }

    @Test
    void aPasswordWithSpacesAtItsEndsSignsInAsGiven() throws Exception {
        // Spaces at the ends of the password are part of it; it is stored and checked without
        // trimming.
        users().createUser("gus", " pw gus ", new ArrayList<String>());
        User gus = SecurityProviderManager.getInstance()
                .authenticate(new UserPasswordCredentials(new Consumer("acme"), "gus", " pw gus "));
        assertEquals(new User(new Consumer("acme"), "gus"), gus);
    }

    @Test
    void aGroupListsAMemberWithACommaInItsNameAsGiven() {
        // The comma in this name must be escaped wherever the name becomes part of a DN, yet the
        // group lists the name as it was given.
        users().createUser("Smith, John", "pw-john", new ArrayList<String>());
        users().createGroup("clerks", new ArrayList<String>(Arrays.asList("Smith, John")));

        assertEquals(Arrays.asList("Smith, John"), new ArrayList<String>(users().getGroup("clerks")));
        // getAllGroups yields pairs whose second element is the list of member names.
        assertTrue(users().getAllGroups().stream().anyMatch(g -> g._2().equals(Arrays.asList("Smith, John"))));
    }

    private static ArrayList<String> sorted(java.util.Collection<String> names) {
        // Copies the names before sorting, since membership comes back in no fixed order.
        ArrayList<String> list = new ArrayList<String>(names);
        Collections.sort(list);
        return list;
    }
}
