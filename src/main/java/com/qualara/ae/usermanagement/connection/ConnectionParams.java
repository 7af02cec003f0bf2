/*
 * Reads the LDAP pool and server settings from Config once at construction and exposes them
 * through getters. The SSL flag and bind DN are fixed in code, and the password is stored only
 * after decryption.
 */
package com.qualara.ae.usermanagement.connection;

import com.qualara.ae.encryption.provider.EncryptKeystorePassword;
import com.qualara.ae.encryption.provider.exception.EncryptionException;
import com.qualara.utilities.config.Config;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ConnectionParams {

	private static final Logger log = Logger.getLogger(ConnectionParams.class); 
	
	private final int poolSize;
	private final String server;
	private final int port;
	private final boolean useSsl;
	private final String bindDn;
	private final String password;
	private final long timeout;
	
	/**
	 * 
	 * get connection properties from config
	 * 
	 * @throws IOException
	 */
	public ConnectionParams() throws IOException {	
		String errorMsg = "Failed to decrypt Embedded ADS password.";
		
		// When unset, pool size defaults to 10 and timeout to 3000 milliseconds.
		poolSize = Config.getInt("embeddedads.pool", 10);
		server = Config.getString("embeddedads.host");
		// A non-numeric port makes parseInt throw NumberFormatException, which is not among the
		// exceptions converted below.
		port = Integer.parseInt(Config.getString("embeddedads.port"));
		useSsl = true;
		bindDn = "uid=admin,ou=system";
		timeout = Config.getInt("embeddedads.timeout", 3000);
		
		// Both decryption failures are logged and rethrown as IOException with the same message,
		// so callers handle only one checked type.
		try {
			password = EncryptKeystorePassword
					.decryptKeystorePassword(Config.getString("embeddedads.password").trim());
		} catch (UnsupportedEncodingException e) {
			
			if (log.isEnabledFor(Level.ERROR)) {
				log.error( errorMsg, e);
			}
			throw new IOException(errorMsg, e);
			
		} catch (EncryptionException e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error( errorMsg, e);
			}
			throw new IOException(errorMsg, e);
		}
	}
	
	public int getPoolSize() {
		return poolSize;
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	public boolean getUseSsl() {
		return useSsl;
	}

	public String getBindDn() {
		return bindDn;
	}

	public String getPassword() {
		return password;
	}

	public long getTimeout() {
		return timeout;
	}
}
