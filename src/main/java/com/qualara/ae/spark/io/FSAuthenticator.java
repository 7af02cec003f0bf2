/*
 * Runs callbacks either through HdfsAuth, when the configuration's "hadoop.job.ugi" splits into a
 * user and a ticket, or through a pass-through auth that simply calls the callback.
 */
package com.qualara.ae.spark.io;

import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.hdfs.auth.impl.HdfsAuth;
import com.qualara.ae.security.User;

import org.apache.hadoop.conf.Configuration;

public class FSAuthenticator {
	private String user = null;
	private String ticket = null;
	private FileSystemAuth fauth = null;

	public FSAuthenticator(Configuration conf){
		String ugi = conf.get("hadoop.job.ugi");
		if(ugi != null){
			String[] users = ugi.split(",");
			// Only exactly two comma-separated parts are accepted; "alice" or "a,b,c" leave user
			// null and select the pass-through.
			if(users.length == 2){
				user = users[0];
				ticket = users[1];
			}
		}
		this.fauth = user != null ? (FileSystemAuth) new HdfsAuth() :
				new FileSystemAuth() {
					
					public <T> T auth(User user, Callback<T> c) throws FileSystemException {
						return c.call();
					}

					@Override
					public <T> T auth(String username, String password,
							Callback<T> c) throws FileSystemException {
						return c.call();
					}

					public <T> T nonImpersonatedAuth(User user, Callback<T> c)
							throws FileSystemException {
						return c.call();
					}

					public <T> T nonImpersonatedAuth(String username,
							String password, Callback<T> c)
							throws FileSystemException {
						return c.call();
					}
		};
	}
	
	public <T> T doAs(FileSystemAuth.Callback<T> c){
		// Passes the two parsed parts to the username/password overload; in the pass-through both
		// are null and ignored.
		return  fauth.auth(user, ticket, c);
	}
}
