package com.qualara.ae.security.cred;

import com.qualara.ae.security.Consumer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Credentials made of a plain user name and password. The entity name is the user name.
 */
public class UserPasswordCredentials implements Credentials {
  private Consumer consumer;
  private String userName;
  private String password;
  private String trustedSource = null;
  private String ivUserRealm = null;
  private static final Logger log = Logger.getLogger(UserPasswordCredentials.class);

  /**
   * Constructor used when only a userName and Password are present.
   *
   * @param consumer
   * @param userName
   * @param password
   */
  public UserPasswordCredentials(Consumer consumer, String userName, String password) {
    // This constructor leaves trustedSource and the realm null, so getTrustedSource and getRealm
    // return null.
    this.consumer = consumer;
    this.userName = userName;
    this.password = password;
  }

  public UserPasswordCredentials(Consumer consumer, String userName, String password, String trustedSource, String userRealm) {
      this.consumer = consumer;
      this.userName = userName;
      this.password = password;
      this.trustedSource = trustedSource;
      this.ivUserRealm = userRealm;
  }
  
  /* (non-Javadoc)
   * @see com.qualara.ae.security.cred.Credentials#getRealm()
   */
  @Override
  public String getRealm() {
      // The level check skips building the message string when debug logging is off.
      if(log.isEnabledFor(Level.DEBUG)) {
          log.debug("UserPasswordCredentials.getRealm: ivUserRealm="+ivUserRealm);
      }
      return ivUserRealm;
  }
  
  /* (non-Javadoc)
   * @see com.qualara.ae.security.cred.Credentials#getEntityName()
   */
  @Override
  public String getEntityName() {
      return userName;
  }

  /**
   * Returns the password exactly as it was passed to the constructor.
   */
  public String getPassword() {
      return password;
  }
  
  /* (non-Javadoc)
   * @see com.qualara.ae.security.cred.Credentials#getConsumer()
   */
  @Override
  public Consumer getConsumer() {
      return consumer;
  }

  /**
   * Returns the source from which the credentials were obtained.
   *
   * @return The trusted source
   */
  @Override
  public String getTrustedSource() {
    return trustedSource;
  }
  
}
