/*
 * Keeps one process-wide pool of bound LDAP connections and lends them to callers through run. The
 * pool is filled on first demand, with its size, server and credentials taken from
 * ConnectionParams. run takes a connection from ConnectionContext or from the pool, exposes it
 * through ConnectionContext while the scope runs, and then closes it. Closing a
 * PooledLdapConnection puts it back in the queue rather than dropping the socket, unless it was
 * marked for release. For that reason, release marks each pooled connection before it unbinds and
 * closes it for real.
 */
package com.qualara.ae.usermanagement.connection;

import com.qualara.utilities.thread.ThreadScope;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ConnectionManager {

	private static final Logger log = Logger.getLogger(ConnectionManager.class);
		
	/**
	 * Built on the first get call; get is synchronized, so only one instance is created.
	 */
	private static ConnectionManager THIS = null;
	
	private volatile boolean initialized = false;
	
	private ConnectionParams params = null;
	
	private BlockingQueue<LdapConnection> pool;

	/**
	 * If the configuration cannot be read, the error is only logged and params stays null.
	 */
	private ConnectionManager() {
		
		try {
			this.params = new ConnectionParams();
		} catch (IOException e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error( "Failed to create Ldap connection manager.", e);
			}
		}
		
	}
	
	public static synchronized ConnectionManager get() {
		if (THIS == null) {
			THIS = new ConnectionManager();
		}
		
		return THIS;
	}
	
	private LdapConnection getConnection() {
		if (!initialized) {
			lazyInitialize();
		}
		
		LdapConnection conn = null;
		
		try {
			// Waits up to the configured timeout (3000 ms by default) and yields null when every
			// connection is lent out.
			conn = pool.poll(params.getTimeout(), TimeUnit.MILLISECONDS);
			
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Error while get Ldap connection.", e);
			}
		}
		
		return conn;
	}

	/**
	 * The check is repeated under the instance lock, and initialized is volatile so the unlocked
	 * check in getConnection sees a finished pool. If one connection fails, release disposes of
	 * those already made and initialized stays false, so the next call starts over with a new
	 * queue.
	 */
	private void lazyInitialize() {
		synchronized (this) {
			if (!initialized) {
				int poolSize = params.getPoolSize();
				pool = new ArrayBlockingQueue<LdapConnection>(poolSize);
				int i = 0;
				while (i < poolSize) {
					try {
						pool.add(createConnection());
					} catch (LdapException e) {
						if (log.isEnabledFor(Level.ERROR)) {
							log.error("Error while creating Ldap connections.", e);
						}
						release();
						return;
					}
					i++;
				}
				
				initialized = true;
			}
		}
	}
	
	private LdapConnection createConnection() throws LdapException {
		LdapConnection conn = new PooledLdapConnection(params.getServer(),
				params.getPort(), params.getUseSsl());
		// On a failed bind, the connection is marked so that close really shuts it instead of
		// adding it to the pool, and then the bind error is rethrown.
		try {
			conn.bind(params.getBindDn(), params.getPassword());
		} catch (LdapException e) {
			((PooledLdapConnection) conn).markAsToReleased();
			try {
				conn.close();
			} catch (IOException ce) {
				if (log.isEnabledFor(Level.WARN)) {
					log.warn("Failed to close Ldap connection.", ce);
				}
			}
			throw e;
		}
		
		return conn;
	}
	
	public <T> T run(final ConnectionScope<T> scope) {
		LdapConnection conn = ConnectionContext.get().getValue();
		
		// A connection already in the context comes from an enclosing run, so only the outermost
		// call closes it, which returns it to the pool.
		boolean reused = true;
		if (conn == null) {
			conn = getConnection();
			reused = false;
			if (conn == null) {
				throw new IllegalStateException("No Ldap connection available.");
			}
		}
		
		try {
			return ConnectionContext.get().doWith(conn, new ThreadScope.Scope<T>() {

				@Override
				public T apply() {
					LdapConnection connection = ConnectionContext.get().getValue();
					
					return scope.wrap(connection);
				}});
		} finally {
			if (!reused) {
				try {
					conn.close();
				} catch (IOException e) {
					if (log.isEnabledFor(Level.ERROR)) {
						log.error(e);;
					}
				}
			}
		}
	}
	
	public void release() {
		Iterator<LdapConnection> it = this.pool.iterator();
		while (it.hasNext()) {
			LdapConnection conn = it.next();
			if (conn instanceof PooledLdapConnection) {
				((PooledLdapConnection) conn).markAsToReleased();
			}
			try {
				conn.unBind();
				conn.close();
			} catch (Exception e) {
				if (!log.isEnabledFor(Level.WARN)) {
					continue;
				}
				log.warn("Failed to close Ldap connection.", e);
			}
		}
		this.pool.clear();
	}
	
	public class PooledLdapConnection extends LdapNetworkConnection {
		
		/**
		 * False for lent connections: close then hands the connection back to the pool, and unBind
		 * does nothing.
		 */
		private boolean toRelease = false;

		public PooledLdapConnection(String server, int port, boolean useSsl) {
			super(server, port, useSsl);
		}
		
		@Override
		public void unBind() throws LdapException {
			if (toRelease) {
				super.unBind();
			}
		}
		
		@Override
		public void close() throws IOException {
			if (toRelease) {
				super.close();
			} else {
				try {
					// add throws when the queue is already full, and the connection is then closed
					// outright.
					pool.add(this);
				} catch (Exception e) {
					if (log.isEnabledFor(Level.ERROR)) {
						log.error("Fail to add Ldap connection back to the pool.", e);
					}
					super.close();
				}
			}
		}
		
		public void markAsToReleased() {
			toRelease = true;
		}
		
	}

}
