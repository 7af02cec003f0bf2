/*
 * Manages users and groups in an LDAP directory through the Apache Directory client API. Every
 * public method runs its work inside a ConnectionScope handed to ConnectionManager, which supplies
 * the LdapConnection. Entry names are built by escaping a name into a cn RDN under a fixed user or
 * group branch. Users are person entries, and groups are groupOfNames entries whose member values
 * hold user DNs, so renames, deletes and group edits must keep those member values in step. Read
 * methods turn member DNs back into plain names, and batch deletes return the names that failed.
 */
package com.qualara.ae.usermanagement;

import com.qualara.ae.usermanagement.connection.ConnectionManager;
import com.qualara.ae.usermanagement.connection.ConnectionScope;
import com.qualara.utilities.functional.Tuple2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.DefaultEntry;
import org.apache.directory.api.ldap.model.entry.DefaultModification;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Modification;
import org.apache.directory.api.ldap.model.entry.ModificationOperation;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapNoSuchAttributeException;
import org.apache.directory.api.ldap.model.exception.LdapSchemaViolationException;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.ldap.model.name.Rdn;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AdsUserManagementProvider implements UserManagementProvider {
	private final static Logger log = Logger.getLogger(AdsUserManagementProvider.class);
	/**
	 * Builds the group entry from an alternating list of attribute specs and values handed to
	 * DefaultEntry. The ObjectClass strings are LDIF-style lines, while cn and each member are an
	 * attribute id followed by its UTF-8 bytes. For users ["ann", "bob"] the list gains two
	 * "member" pairs, cn=ann,ou=user,... and cn=bob,ou=user,...; with no users it holds no member
	 * value. Only an LdapException is rethrown, as a RuntimeException, which updateGroup relies on
	 * to restore the old entry; other exceptions are only logged.
	 */
	public void createGroup(String groupName, final ArrayList<String> users) {
		ConnectionManager.get().run(new ConnectionScope<Void>(){
            public Void wrap(LdapConnection connection) {
		   try {
			      List<Object> strings=new ArrayList<Object>();
		 		 strings.add("ObjectClass: top");
		 		 strings.add("ObjectClass: groupOfNames");
		 		 strings.add("cn");
		 		 strings.add(groupName.getBytes("UTF-8"));
		 		 for(int i = 0;i<users.size();i++){
		 			 String uName = users.get(i);
		 			 String member = "cn="+Rdn.escapeValue(uName)+",ou=user,dc=ibm,dc=com";
		 			 strings.add("member");
		 			 strings.add(member.getBytes("UTF-8"));
		 		 }
		         String sDn = "cn="+Rdn.escapeValue(groupName)+",ou=group,dc=ibm,dc=com";
				 connection.add(new DefaultEntry(sDn, strings.toArray()));
			} catch (LdapException e) {
				if (log.isEnabledFor(Level.ERROR)) {
	              log.error(e);
				}
				e.printStackTrace();
				throw new RuntimeException(e);
			} catch (Exception e) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error(e);
				}
				e.printStackTrace();
			} 
            return null;
					
            }
        });
	}

	/**
	 * Removes the group entry by its DN. Any failure, including a missing group, is logged and not
	 * reported to the caller.
	 */
	public void deleteGroup(final String groupName) {
		ConnectionManager.get().run(new ConnectionScope<Void>() {
	            public Void wrap(LdapConnection connection) {
				try {
					connection.delete("cn="+Rdn.escapeValue(groupName)+",ou=group,dc=ibm,dc=com");
				} catch (LdapException e) {
					if (log.isEnabledFor(Level.ERROR)) {
		              log.error(e);
					}
					e.printStackTrace();
				}
				catch (Exception e) {
					if (log.isEnabledFor(Level.ERROR)) {
						log.error(e);
					}
					e.printStackTrace();
	                }
	            return null;
	            }
	        });
	}

    /**
     * Deletes each named group on one connection, continuing past failures, and returns the names
     * whose delete threw. A null input returns null without touching the directory, and an empty
     * list returns an empty list.
     */
    public List<String> deleteGroups(final List<String> groupsToDelete){
	if(groupsToDelete == null){
		if(log.isEnabledFor(Level.ERROR)) {
        		log.error("usermanagement batch delete group, input is null.");
    		}
		return null;
	}

	return ConnectionManager.get().run(new ConnectionScope<List<String>>() {
            public List<String> wrap(LdapConnection connection) {
		List<String> groupsFailedToDel = new ArrayList<String>();
		 
		if(log.isEnabledFor(Level.INFO)) {
        		log.info("batch delete groups, total number "+groupsToDelete.size());
    		}
		for (int i = 0; i < groupsToDelete.size(); i++) {
    			String sDelGroupName = groupsToDelete.get(i);
			try {
				connection.delete("cn="+Rdn.escapeValue(sDelGroupName)+",ou=group,dc=ibm,dc=com");
			} catch (LdapException e) {
				groupsFailedToDel.add(sDelGroupName);
				if (log.isEnabledFor(Level.ERROR)) {
              		log.error(e);
				}
				e.printStackTrace();
				
			}
			catch (Exception e) {
				groupsFailedToDel.add(sDelGroupName);
				if (log.isEnabledFor(Level.ERROR)) {
					log.error(e);
				}
				e.printStackTrace();
	                }
		}
	            return groupsFailedToDel;
            }
        });
    }
	
	/**
	 * Replaces a group by deleting and recreating it, because its cn is the RDN and a new name
	 * means a new DN. The OBJECT-scope search yields the current entry only if it exists, so an
	 * unknown indexName changes nothing. The found entry is kept in memory, and if createGroup
	 * throws it is added back so the old group survives. A null groupName keeps the old name.
	 * deleteGroup and createGroup each run their own ConnectionManager scope rather than this
	 * connection.
	 */
	public void updateGroup(final String indexName, final String groupName, final ArrayList<String> users) {
		ConnectionManager.get().run(new ConnectionScope<Void>() {
	            public Void wrap(LdapConnection connection) {
	            try {
	            	String sDN = "cn="+Rdn.escapeValue(indexName)+",ou=group,dc=ibm,dc=com";
	            	EntryCursor cursor = connection.search(sDN, "(objectclass=*)", SearchScope.OBJECT, new String[0]);
	            	for (Entry entry : cursor) {
	            		String gName = groupName;
	            		if(gName==null){
	            			gName = indexName;
	            		}
	            		deleteGroup(indexName);
	            		try {
			         	createGroup(gName, users);
	            		} catch (RuntimeException e) {
	            			connection.add(entry);
	            			throw e;
	            		}
	            	}
	            	cursor.close();
	            } catch (LdapException e) {
    	        		if (log.isEnabledFor(Level.ERROR)) {
                	log.error(e);
	            		}
	            	e.printStackTrace();
		      } catch (RuntimeException e) {
		    	  throw e;
		      } catch (Exception e) {
	        		if (log.isEnabledFor(Level.ERROR)) {
                	log.error(e);
	            		}
	            		e.printStackTrace();
	            }
	            return null;
		    }
        });
	}   

	/**
	 * Reads the member attribute of one group and returns the user names, or returns null when the
	 * OBJECT-scope search yields no entry, so a missing group is told apart from an existing one.
	 * Any LDAP or other failure is rethrown as a RuntimeException.
	 */
	public Collection<String> getGroup(final String groupName) {
		return ConnectionManager.get().run(new ConnectionScope<Collection<String>>() {
            public Collection<String> wrap(LdapConnection connection) {
            List<String> strings=new ArrayList<String>();
            boolean bGroupExist = false;
            try {
            	String sDN = "cn="+Rdn.escapeValue(groupName)+",ou=group,dc=ibm,dc=com";
            	EntryCursor cursor = connection.search(sDN, "(objectclass=*)", SearchScope.OBJECT, new String[0]);
            	for (Entry entry : cursor) {
            		bGroupExist = true;
            		Attribute attriMember = entry.get("member");
            		Iterator<Value<?>> iter = attriMember.iterator();
					
					while(iter.hasNext()) {
                        String str =  iter.next().getString();
						// member DN "cn=<user>,ou=user,..." -> "<user>"
            			String sNew = new Dn(str).getRdn().getNormValue();
						strings.add(sNew);
                    }
	            }
            	cursor.close();
            } catch (LdapException e) {
	        		if (log.isEnabledFor(Level.ERROR)) {
            	    log.error(e);
	        		}
		        e.printStackTrace();
		        throw new RuntimeException(e);
		    } catch (Exception e) {
	        		if (log.isEnabledFor(Level.ERROR)) {
            	    log.error(e);
	        		}
	        		e.printStackTrace();
	        		throw new RuntimeException(e);
		    }
          if (!bGroupExist)
            return null;
          else
            return strings;
            }
        });
    }

    /**
     * Lists every direct child of the group branch as a pair of its cn and its member user names,
     * using the same DN-to-name conversion as getGroup. Unlike getGroup, errors are logged and the
     * pairs gathered so far are returned, so a failure part-way yields a partial list rather than
     * an exception.
     */
    public List<Tuple2<String, List<String>>> getAllGroups(){
    	return ConnectionManager.get().run(new ConnectionScope<List<Tuple2<String, List<String>>>>() {
            public List<Tuple2<String, List<String>>> wrap(LdapConnection connection) {
               List<Tuple2<String, List<String>>> infoGroups=new ArrayList<Tuple2<String, List<String>>>();
	       try { 
		  	EntryCursor cursor = connection.search("ou=group,dc=ibm,dc=com", "(objectclass=*)", SearchScope.ONELEVEL, new String[0]);
        	  	for (Entry entry : cursor) {
			     Attribute groupName = entry.get("cn");  
			     Attribute attriMember = entry.get("member");
			     Iterator<Value<?>> iter = attriMember.iterator();
			     List<String> listMember = new ArrayList<String>();
			     while(iter.hasNext()) {
				String str =  iter.next().getString();
				// member DN "cn=<user>,ou=user,..." -> "<user>"
            			String sNew = new Dn(str).getRdn().getNormValue();
				listMember.add(sNew);
                   	      }
        	      	      
		              Tuple2<String, List<String>> tpGroup = new Tuple2<String, List<String>>(groupName.getString(), listMember);
			      infoGroups.add(tpGroup);
		    	    }
			    cursor.close();
			}catch (LdapException e) {
		        	if (log.isEnabledFor(Level.ERROR)) {
                   		log.error(e);
			      	}
		        	e.printStackTrace();
			} catch (Exception e) {
				if (log.isEnabledFor(Level.ERROR)) {
                    			log.error(e);
               			}
		            	e.printStackTrace();
			}
             return infoGroups;
            }
        });
    }

	
	 /**
	  * Adds a person entry whose cn and userPassword are stored as UTF-8 bytes and whose sn is a
	  * fixed value, then adds the new DN as a member of each listed group. Each group is looked up
	  * with an OBJECT-scope search and modified only when it exists, so unknown group names are
	  * skipped. The user entry is added before any group change, so an LdapException in a later
	  * group step leaves the user in place while the call throws a RuntimeException.
	  */
	 public void createUser(final String userName, final String userPassword,final ArrayList<String> groups) {
		 ConnectionManager.get().run(new ConnectionScope<Void>() {
	        	public Void wrap(LdapConnection connection) {
		        try {
		            String sDN = "cn="+Rdn.escapeValue(userName)+",ou=user,dc=ibm,dc=com";
					connection.add(new DefaultEntry(sDN,
									 "ObjectClass: top",
									 "ObjectClass: organizationalPerson",
									 "ObjectClass: person",
									 "cn", userName.getBytes("UTF-8"),
		                             "sn: as",
		                             "userPassword", userPassword.getBytes("UTF-8")));
		           
		            String groupName=null;
		            for(int i=0;i<groups.size();i++){
		            	groupName = groups.get(i);
		            	String groupDN = "cn="+Rdn.escapeValue(groupName)+",ou=group,dc=ibm,dc=com";
		            	EntryCursor cursor = connection.search(groupDN, "(objectclass=*)", SearchScope.OBJECT, new String[0]);
		            	for (Entry entry : cursor) {
		            		Modification updateUser = new DefaultModification(ModificationOperation.ADD_ATTRIBUTE,"member",new String[]{sDN});
		                    connection.modify(groupDN, updateUser);
		            	}
		            	cursor.close();
		            }
		        } catch (LdapException e) {
	        		if (log.isEnabledFor(Level.ERROR)) {
                		log.error(e);
	            	}
		            e.printStackTrace();
		            throw new RuntimeException(e);
		        } catch (Exception e) {
	        		if (log.isEnabledFor(Level.ERROR)) {
            	    	log.error(e);
	        		}
			            e.printStackTrace();
			    }
	            return null;
	        	}
        	});
    }

    /**
     * Strips the user's DN from the member values of every group, then deletes the user entry. A
     * group that does not hold the user raises LdapNoSuchAttributeException, which is ignored for
     * that group. groupOfNames requires at least one member, so removing a group's last member
     * raises a schema violation. That stops the method before the user entry is deleted and
     * surfaces as a RuntimeException, while groups already changed in the loop keep their change.
     * Other LDAP or I/O failures are only logged.
     */
    public void deleteUser(final String userName){
    	ConnectionManager.get().run(new ConnectionScope<Void>() {
            public Void wrap(LdapConnection connection) {
	        try {
	        	EntryCursor cursor = connection.search("ou=group,dc=ibm,dc=com", "(objectclass=*)", SearchScope.ONELEVEL, new String[0]);
	        	for (Entry entry : cursor) {
			     Attribute attriGroupName = entry.get("cn");
	        	      // The group DN is rebuilt from its cn rather than read from the entry, which
	        	      // assumes every child of the group branch is named by cn.
	        	      String groupDN = "cn="+Rdn.escapeValue(attriGroupName.getString())+",ou=group,dc=ibm,dc=com";
	        	      Modification updateUser = new DefaultModification(ModificationOperation.REMOVE_ATTRIBUTE,"member",new String[]{"cn="+Rdn.escapeValue(userName)+",ou=user,dc=ibm,dc=com"});
	        	      try{
	        	    	  connection.modify(groupDN, updateUser);
				     }catch(LdapNoSuchAttributeException e){
						
					 }
			    }
				cursor.close();
				connection.delete("cn="+Rdn.escapeValue(userName)+",ou=user,dc=ibm,dc=com");
			} catch (LdapSchemaViolationException e) {
				throw new RuntimeException("User "+ userName + " iz the only one user in its gorup."); 
			} catch (LdapException e) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error(e);
				}
				e.printStackTrace();
			} catch (IOException e) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error(e);
				}
				e.printStackTrace();
			}
	        return null;
	        	}
		});
   	 }

	/**
	 * Batch form of deleteUser on one connection. For each user, membership removal runs first,
	 * and the user entry is deleted only if that step threw no LDAP error. A failed name is added
	 * to the returned list and the loop moves on; because of the continue statements, each failed
	 * user is listed once. A null input returns null. An IOException while closing the cursor is
	 * logged, and the delete still proceeds.
	 */
	public List<String> deleteUsers(final List<String> usersToDelete){
		if(usersToDelete == null){
			if(log.isEnabledFor(Level.ERROR)) {
                		log.error("usermanagement batch delete, input is null.");
            		}
			return null;
		}

	    return ConnectionManager.get().run(new ConnectionScope<List<String>>() {
            public List<String> wrap(LdapConnection connection) {
		List<String> usersFailedToDel = new ArrayList<String>();
		if(log.isEnabledFor(Level.INFO)) {
                	log.info("batch delete users, total number "+usersToDelete.size());
            	}
            
		for (int i = 0; i < usersToDelete.size(); i++) {
			String userName = usersToDelete.get(i);
			if(log.isEnabledFor(Level.INFO)) {
                		log.info("delete user: "+userName);
            	}
			try{
				EntryCursor cursor = connection.search("ou=group,dc=ibm,dc=com", "(objectclass=*)", SearchScope.ONELEVEL, new String[0]);
        			for (Entry entry : cursor) {
					Attribute attriGroupName = entry.get("cn");
        				String groupDN = "cn="+Rdn.escapeValue(attriGroupName.getString())+",ou=group,dc=ibm,dc=com";
        				Modification updateUser = new DefaultModification(ModificationOperation.REMOVE_ATTRIBUTE,"member",new String[]{"cn="+Rdn.escapeValue(userName)+",ou=user,dc=ibm,dc=com"});
					try{
					    connection.modify(groupDN, updateUser);
					}catch(LdapNoSuchAttributeException e){
						
					}
        			}
				cursor.close();
			}catch (LdapSchemaViolationException e) {
				// the user is the last member of a group
				usersFailedToDel.add(userName); 
				continue;
			}catch (LdapException e) {
				usersFailedToDel.add(userName);
				if (log.isEnabledFor(Level.ERROR)) {
					log.error(e);
				}
				e.printStackTrace();				
				continue;
			}catch(IOException e) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error(e);
				}
				e.printStackTrace();	
			}
			
			try{
				connection.delete("cn="+Rdn.escapeValue(userName)+",ou=user,dc=ibm,dc=com");
			}catch(LdapException e) {
				usersFailedToDel.add(userName);
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("delete user failed, user: "+userName);
				}
				e.printStackTrace();
			}			
        	}
		return usersFailedToDel;
		}
   		});
    	}

   	/**
   	 * Applies optional changes to one user in this order: rename, password, group adds, group
   	 * removals. Each change is skipped when its argument is null. A rename moves the entry to a
   	 * new cn RDN and then rewrites the member value in every group that held the old DN. Later
   	 * steps use sDN, which by then points at the renamed entry.
   	 */
   	public void updateUser(final String indexName, final String userName, final String userPassword, final ArrayList<String> addGroups,final ArrayList<String> delGroups) {
   		ConnectionManager.get().run(new ConnectionScope<Void>() {
            public Void wrap(LdapConnection connection) {
	            try {
	            	String sDN = "cn="+Rdn.escapeValue(indexName)+",ou=user,dc=ibm,dc=com";
	            	if(userName!=null){
	            		if(!indexName.equals(userName)){
				            String oldDN = sDN;
				            connection.rename(oldDN, "cn="+Rdn.escapeValue(userName));
				            sDN = "cn="+Rdn.escapeValue(userName)+",ou=user,dc=ibm,dc=com";
				            EntryCursor cursor = connection.search("ou=group,dc=ibm,dc=com", "(objectclass=*)", SearchScope.ONELEVEL, new String[0]);
				            for (Entry entry : cursor) {
				            	if (entry.contains("member", oldDN)) {
				            		String groupDN = "cn="+Rdn.escapeValue(entry.get("cn").getString())+",ou=group,dc=ibm,dc=com";
				            		// Adding the new DN before removing the old one, in a single
				            		// request, keeps the member value that groupOfNames requires
				            		// present when the user is the group's only member.
				            		connection.modify(groupDN, new DefaultModification(ModificationOperation.ADD_ATTRIBUTE,"member",new String[]{sDN}), new DefaultModification(ModificationOperation.REMOVE_ATTRIBUTE,"member",new String[]{oldDN}));
				            	}
				            }
				            cursor.close();
	            		}
	            	}
	            	if(userPassword!=null){
	            		// The password is replaced as a string value here, whereas createUser
	            		// stores it as UTF-8 bytes.
	            		Modification updateUser = new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE,"userPassword",new String[]{userPassword});
			            connection.modify(sDN, updateUser);
	            	}
	            	if(addGroups!=null){
	            		String groupName = null;
		            	for(int i=0;i<addGroups.size();i++){
			            	groupName = addGroups.get(i);
			            	String groupDN = "cn="+Rdn.escapeValue(groupName)+",ou=group,dc=ibm,dc=com";
	    		    		Modification updateUser = new DefaultModification(ModificationOperation.ADD_ATTRIBUTE,"member",new String[]{sDN});
			                connection.modify(groupDN, updateUser);
		            	}
	            	}
	            	if(delGroups!=null){
		            	String groupName = null;
		            	for(int i=0;i<delGroups.size();i++){
			            	groupName = delGroups.get(i);
			            	String groupDN = "cn="+Rdn.escapeValue(groupName)+",ou=group,dc=ibm,dc=com";
	    		    		Modification updateUser = new DefaultModification(ModificationOperation.REMOVE_ATTRIBUTE,"member",new String[]{sDN});
				    		// A group that lacks the user is skipped. A schema violation, from
				    		// removing the last member, escapes the loop to the outer handler,
				    		// becomes a RuntimeException and stops later removals. Other LDAP
				    		// errors are logged, and the next group is tried.
				    		try{
		    		    		connection.modify(groupDN, updateUser);
		    		    	}catch(LdapNoSuchAttributeException e){
			    	    	} catch (LdapSchemaViolationException e) {
								throw e; 
						    }catch (LdapException e) {
					        	if (log.isEnabledFor(Level.ERROR)) {
                                			log.error(e);
			      			}
		        			e.printStackTrace();
			    		} 
			         }
		            }
            	} catch (LdapSchemaViolationException e) {
					throw new RuntimeException("User "+ userName + " iz the only one user in its gorup."); 
			   } catch (LdapException e) {
	        		if (log.isEnabledFor(Level.ERROR)) {
                		log.error(e);
	            		}
	            	e.printStackTrace();
		       } catch (Exception e) {
	        		if (log.isEnabledFor(Level.ERROR)) {
                		log.error(e);
	            		}
	            	e.printStackTrace();
	    	   }
           return null;
            }
        });
    }      

    		/**
    		 * Returns the names of the groups that hold the user, or returns null when the user
    		 * entry is not found. Membership is a text test on the member attribute's printed
    		 * form: the escaped cn followed by a comma must appear, so user ann matches
    		 * cn=ann,ou=user,... but not cn=anna,ou=user,.... Failures are rethrown as
    		 * RuntimeException.
    		 */
    		public Collection<String> getUser(final String userName) {
    			return ConnectionManager.get().run(new ConnectionScope<Collection<String>>() {
    	            public Collection<String> wrap(LdapConnection connection) {
                    	List<String> strings=new ArrayList<String>();
    		        try {
						boolean bIsExisted = false;
						String sDN = "cn="+Rdn.escapeValue(userName)+",ou=user,dc=ibm,dc=com";
						EntryCursor cursorUser = connection.search(sDN, "(objectclass=*)", SearchScope.OBJECT, new String[0]);
						for(Entry entryUser : cursorUser) {
							bIsExisted = true;
						}
						cursorUser.close();
						
						if (bIsExisted) {
							EntryCursor cursor = connection.search("ou=group,dc=ibm,dc=com", "(objectclass=*)", SearchScope.ONELEVEL, new String[0]);
						
							for (Entry entry : cursor) {
								Attribute attriGroupName = entry.get("cn");
								Attribute attriMember = entry.get("member");
								String sMembers = attriMember.toString();
								if(sMembers.contains("cn="+Rdn.escapeValue(userName)+",")){
									strings.add(attriGroupName.getString());
								}
							}
					
							cursor.close();
							return strings;
						}
						else{
							return null;
						}
		        	}catch (LdapException e) {
		        		if (log.isEnabledFor(Level.ERROR)) {
                    		log.error(e);
						}
		        		e.printStackTrace();
		        		throw new RuntimeException(e);
			    	} catch (Exception e) {
		        		if (log.isEnabledFor(Level.ERROR)) {
                    		log.error(e);
						}
		            	e.printStackTrace();
		            	throw new RuntimeException(e);
			    	}
    	            }
    	        });
    	    }

		    /**
		     * Returns the cn of every direct child of the user branch. On error it logs and
		     * returns the names read so far.
		     */
		    public List<String> getAllUsers(){
    		return ConnectionManager.get().run(new ConnectionScope<List<String>>() {
                public List<String> wrap(LdapConnection connection) {
    			List<String> strings=new ArrayList<String>();
		    	try {
					EntryCursor cursor = connection.search("ou=user,dc=ibm,dc=com", "(objectclass=*)", SearchScope.ONELEVEL, new String[0]);
					for (Entry entry : cursor) {
						Attribute attriUserName = entry.get("cn");
					    strings.add(attriUserName.getString());
					}
					cursor.close();
				}catch (LdapException e) {
		        	if (log.isEnabledFor(Level.ERROR)) {
                    	log.error(e);
			      	}
		        	e.printStackTrace();
		    	} catch (Exception e) {
		        	if (log.isEnabledFor(Level.ERROR)) {
                    	log.error(e);
			      	}
		            e.printStackTrace();
			    }
			    return strings;
    		   }
    		});
    	    }
    }
