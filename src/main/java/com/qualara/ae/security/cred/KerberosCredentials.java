package com.qualara.ae.security.cred;

import com.qualara.ae.security.Consumer;
import com.qualara.ae.security.asn1.Asn1;
import com.qualara.ae.security.asn1.Asn1Decoder;
import com.qualara.ae.security.asn1.Asn1Exception;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

// Creates a new instance of KerberosCredentials, or initializes the ticketGrantingTicket with a
// Spnego token passed from the client tier.
public class KerberosCredentials implements Credentials {
  /**
   * The consumer that made this request.
   */
  private Consumer consumer;

  /**
   * Kerberos ticket grant ticket
   */
  private byte[] ticketGrantingTicket = null;

  /**
   * The source from which the credentials were obtained.
   */
  private String trustedSource = null;

  /**
   * The realm in which the user is authenticated.
   */
  private String ivRealm = null;

  /* Well known OIDs */
  private static final String SpnegoOidString = "1.3.6.1.5.5.2"; /* 1.3.6.1.5.5.2 - SPNEGO */
  private static final String KRB5OidString = "1.2.840.113554.1.2.2"; /* 1.2.840.113554.1.2.2 krb5 */
  
  // setting the preferred mech to krb5
  private static final String preferredMech = KRB5OidString; 
  private static final Logger log = Logger.getLogger(KerberosCredentials.class);
  
  /**
   * Constructor used when a Kerberos Token has been provided..
   *
   * @param consumer
   * @param ticketGrantingTicket
   * @param realm
   */
  public KerberosCredentials(Consumer consumer, byte[] ticketGrantingTicket, String realm) {
      // The array is stored as given, not copied, so later changes by the caller show through
      // getKerberosTGT.
      this.consumer = consumer;
      this.ticketGrantingTicket = ticketGrantingTicket;
      this.ivRealm = realm;
  }
 
  /**
   * Constructor used when a Spnego Token has been provided..
   *
   * @param consumer
   * @param spnegoToken
   * @param genTicket True to generate a ticket-granting ticket, else False.
   */
  public KerberosCredentials(Consumer consumer, byte[] spnegoToken, boolean genTicket) {
    this.consumer = consumer;
    if (genTicket) {
        // With genTicket false the ticket stays null. This constructor never sets the realm, so
        // getRealm returns null until setRealm is called.
        this.ticketGrantingTicket = getTgtFromSpengoToken(spnegoToken); 
    }
  }
  
  /* (non-Javadoc)
   * @see com.qualara.ae.security.cred.Credentials#getRealm()
   */
  @Override
  public String getRealm() {
      // The level check skips building the message string when debug logging is off.
      if(log.isEnabledFor(Level.DEBUG)) {
          log.debug("KerberosCredentials.getRealm: ivRealm="+ivRealm);
      }
      return ivRealm;
  }
  
  /**
   * Sets the realm in which the user is authenticated.
   *
   * @param realmName the realm name
   */
  public void setRealm(String realmName) {
      if(log.isEnabledFor(Level.DEBUG)) {
          log.debug("KerberosCredentials.setRealm: realmName="+realmName);
      }
      this.ivRealm = realmName;
  }
  
  /* (non-Javadoc)
   * @see com.qualara.ae.security.cred.Credentials#getEntityName()
   */
  @Override
  public String getEntityName() {
    return null;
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

  /**
   * To get Kerberos Ticket Grant Ticket
   * @return ticketGrantingTicket
   */
  public byte[] getKerberosTGT() {
    return ticketGrantingTicket;
  }
  
  /**
   * Asn1Exception is caught here, so a malformed token never fails the constructor and leaves the
   * ticket null instead.
   */
  private byte[] getTgtFromSpengoToken(byte[] spnegoToken) {
      byte[] tgtToken = null;
      try {
          tgtToken = unwrapKerberosToken(spnegoToken);
      } catch (Asn1Exception e) {
          e.printStackTrace();
      }
      
      return tgtToken;
  }
  
  /**
   * Unwrap the kerberos token from the negotiation token.
   *
   * @param arrayByte the negotiation token (SPNEGO token)
   *
   * @return the kerberos token (TGT) or null.
   */
  private static byte[] unwrapKerberosToken(byte[] arrayByte) throws Asn1Exception { 
    // if the OID is SPNEGO then extract the kerberos token, a plain krb5 token is returned as is,
    // otherwise ticket can't be validated and we return null
    boolean spnegoEncapsulation = false;

    // parse the token buffer    
    Asn1 Asn1Sequence = Asn1Decoder.readImplicitSequence(arrayByte, 0x40, 0);
    String OidStr = Asn1Sequence.getOid();

    // if the Oid is the SPNEGO oid, which is a sequence of mech types and a kerberos token
    // then check if it offers the mech type that we prefer (ie. krb5).  If it doesn't offer it,
    // then we have not been able to extract the kerberos token.
    spnegoEncapsulation = OidStr.equals(SpnegoOidString);

    // A token tagged with the krb5 OID is returned as the same array it came in as. Any other OID
    // that is not SPNEGO yields null.
    if (!spnegoEncapsulation) {
        if (OidStr.equals(KRB5OidString)) {
            // this is a krb5 mech type token, just return the incoming byte array
            return arrayByte;
        }
        else {
            // if this token is not the krb5 mech type or encapsulated token we won't be able to
            // validate it.
            return null;
        }
    }
    
    // From here on, Asn1Sequence is the first element inside the SPNEGO wrapper, and both the mech
    // list and the token are read from it.
    Asn1Sequence = Asn1Sequence.getSequence(0);

    // Stays false when the mech list is absent or empty, which makes the method return null.
    boolean offersPreferredMech = false;
    
    // the mech types list must be present
    if (Asn1Sequence.nextTag(0x80, 0) ) {
        //now get the sequence of mechTypes
        byte[] mechListReceived = Asn1Sequence.getDEREncoding(0);
        Asn1 mechListIter = Asn1Decoder.readSequence(mechListReceived);

        //walk the sequence of received mech types looking for a match
        while (mechListIter.hasNext()){
            // Stops at the first krb5 entry, so where it sits in the list does not matter.
            String oidStr = mechListIter.getOid();
            // if it's one of our preferred then flag it and quit looking
            if ( matchesPreferredMech(oidStr)) {
                offersPreferredMech = true;
                break;
            }
        }
    }

    // if it doesn't offer the mech type we want return null.
    if (!offersPreferredMech) {
        // Even if a token is bundled, it is dropped when krb5 is not among the offered mechs.
        return null;
    }

    // if we're here then we know we have a sequence and the sequence contains the kerb oid we want (ie. krb5)
    byte[] kerberosToken = null;

    // next check if the token is bundled
    if( Asn1Sequence.nextTag(0x80, 2) )  {
        // get the kerberos token
        kerberosToken = Asn1Sequence.getOctetString(2);
    }
    // Null when krb5 is offered but no token is bundled.
    return kerberosToken;
  }
  
  /**
   * With preferredMech equal to KRB5OidString, this is true only for the krb5 OID. A null OidStr
   * throws NullPointerException.
   */
  private static boolean matchesPreferredMech(String OidStr) {
      return (OidStr.equals(KRB5OidString) ||
                  (preferredMech.equals(KRB5OidString) && KRB5OidString.equals(OidStr)));  
  }

    @Override
    public String toString() {
        return "KerberosCredentials: ivRealm=" + ivRealm + ", ticketGrantingTicket="
                + ticketGrantingTicket;
    }  
}
