package com.qualara.ae.hadoopcommon;

import com.qualara.ae.codes.ApplicationCode;
import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.security.User;
import com.qualara.ae.security.tokens.KerberosAuthenticationToken;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedExceptionAction;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Hands out the {@link FileSystemAuth} that runs file system work as a user, for the
 * authentication a Hadoop configuration asks for (hadoop.security.authentication):
 * <ul>
 * <li>simple (the default): work for a named user runs as that Hadoop remote user (the name the
 * file system sees; no password is checked, as with Hadoop's simple authentication); work without
 * a user, and non-impersonated work, runs as the process user.</li>
 * <li>kerberos: a registered FileSystemAuth service is used when there is one. Otherwise the
 * account logs in from its keytab (the password names the keytab file) or from a serialized
 * ticket ("user,token" or "token", see KerberosAuthenticationToken), and work for a user runs as a
 * proxy user of the process's Kerberos login.</li>
 * </ul>
 */
public final class HdfsAuthenticator {
    private static final Logger log = Logger.getLogger(HdfsAuthenticator.class);

    public static final String HADOOP_SECURITY_AUTHENTICATION = "hadoop.security.authentication"; //$NON-NLS-1$
    public static final String KERBEROS = "kerberos"; //$NON-NLS-1$

    private static final HdfsAuthenticator INSTANCE = new HdfsAuthenticator();

    private HdfsAuthenticator() {
    }

    public static HdfsAuthenticator getInstance() {
        return INSTANCE;
    }

    /**
     * @return whether the configuration asks for Kerberos authentication
     */
    public boolean isKerberos(Configuration conf) {
        return conf != null && KERBEROS.equalsIgnoreCase(conf.get(HADOOP_SECURITY_AUTHENTICATION));
    }

    /**
     * @return the authenticator for the configuration's kind of authentication
     */
    public FileSystemAuth getFileSystemAuthenticator(Configuration conf) {
        if (isKerberos(conf)) {
            FileSystemAuth registered = ServiceRegistrar.get().getServiceOrNull(FileSystemAuth.class);
            if (registered != null) {
                return registered;
            }
            UserGroupInformation.setConfiguration(conf);
            return new KerberosAuth();
        }
        return new SimpleAuth();
    }

    /**
     * @return the ticket-granting ticket among the subject's private credentials, or null
     */
    public KerberosTicket getKerberosTicket(Subject subject) {
        if (subject == null) {
            return null;
        }
        Set<KerberosTicket> tickets = subject.getPrivateCredentials(KerberosTicket.class);
        for (KerberosTicket ticket : tickets) {
            KerberosPrincipal server = ticket.getServer();
            if (server != null && server.getName().startsWith("krbtgt/")) { //$NON-NLS-1$
                return ticket;
            }
        }
        return null;
    }

    /**
     * Runs the callback as the Hadoop user; the callback's own failures pass through unchanged.
     */
    static <T> T runAs(UserGroupInformation ugi, final FileSystemAuth.Callback<T> callback) {
        if (ugi == null) {
            return callback.call();
        }
        try {
            return ugi.doAs(new PrivilegedExceptionAction<T>() {
                @Override
                public T run() {
                    return callback.call();
                }
            });
        } catch (UndeclaredThrowableException e) {
            throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new FileSystemException(ApplicationCode.UNKNOWN_ERROR, e);
        }
    }

    /**
     * Simple authentication: the user's name is all the file system needs.
     */
    static final class SimpleAuth implements FileSystemAuth {

        public <T> T auth(User user, Callback<T> callback) {
            return auth(user == null ? null : user.getName(), null, callback);
        }

        public <T> T auth(String username, String password, Callback<T> callback) {
            if (username == null || username.isEmpty()) {
                return callback.call();
            }
            return runAs(UserGroupInformation.createRemoteUser(username), callback);
        }

        public <T> T nonImpersonatedAuth(User user, Callback<T> callback) {
            return callback.call();
        }

        public <T> T nonImpersonatedAuth(String username, String password, Callback<T> callback) {
            return callback.call();
        }
    }

    /**
     * Kerberos authentication through Hadoop's login of the process (keytab or ticket cache).
     */
    static final class KerberosAuth implements FileSystemAuth {

        public <T> T auth(User user, Callback<T> callback) {
            return auth(user == null ? null : user.getName(), null, callback);
        }

        public <T> T auth(String username, String password, Callback<T> callback) {
            if (username == null || username.isEmpty()) {
                return callback.call();
            }
            try {
                UserGroupInformation ugi;
                if (password == null || password.isEmpty()) {
                    ugi = UserGroupInformation.createProxyUser(username, UserGroupInformation.getLoginUser());
                } else {
                    ugi = login(username, password);
                    if (!username.equals(ugi.getShortUserName()) && !username.equals(ugi.getUserName())) {
                        ugi = UserGroupInformation.createProxyUser(username, ugi);
                    }
                }
                return runAs(ugi, callback);
            } catch (IOException e) {
                throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE, e);
            }
        }

        public <T> T nonImpersonatedAuth(User user, Callback<T> callback) {
            try {
                return runAs(UserGroupInformation.getLoginUser(), callback);
            } catch (IOException e) {
                throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE, e);
            }
        }

        public <T> T nonImpersonatedAuth(String username, String password, Callback<T> callback) {
            try {
                if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
                    return runAs(UserGroupInformation.getLoginUser(), callback);
                }
                return runAs(login(username, password), callback);
            } catch (IOException e) {
                throw new FileSystemException(ApplicationCode.FILESYSTEM_CANNOT_INITIALIZE, e);
            }
        }

        /**
         * Logs in from a keytab file or a serialized ticket.
         */
        private UserGroupInformation login(String username, String credential) throws IOException {
            if (new File(credential).isFile()) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("HdfsAuthenticator: keytab login for " + username); //$NON-NLS-1$
                }
                return UserGroupInformation.loginUserFromKeytabAndReturnUGI(username, credential);
            }
            String token = credential.substring(credential.lastIndexOf(',') + 1);
            KerberosTicket ticket = KerberosAuthenticationToken.deserialize(token);
            Subject subject = new Subject();
            subject.getPrincipals().add(ticket.getClient());
            subject.getPrivateCredentials().add(ticket);
            return UserGroupInformation.getUGIFromSubject(subject);
        }
    }
}
