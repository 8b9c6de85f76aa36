/*
 * Supplies one client certificate chain and RSA private key to SSL sessions as an X509KeyManager.
 * The constructor reads every X.509 certificate from the first stream, records the first one's
 * serial number in Storage.access_card_number, and decodes the second stream as a PKCS#8 RSA key.
 * Every alias query returns the single fixed alias "1", and the key and chain getters return the
 * loaded values for any alias asked.
 */
package tv.evtaro.android;

import java.io.InputStream;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;

import javax.net.ssl.X509KeyManager;

class SimpleKeyManager implements X509KeyManager{
  /**
   * The certificates to be used in the SSL session
   */
  private X509Certificate[] certificateChain;
  /**
   * The key to be used in the SSL Session
   */
  private PrivateKey privateKey;


  /**
   * Class constructor which sets the certificateChain and privateKey.
   */
  public SimpleKeyManager(InputStream isCertificate, InputStream isPrivateKey){


    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      Collection<? extends Certificate> cCollection = cf.generateCertificates(isCertificate);
      certificateChain = cCollection.toArray(new X509Certificate[0]);
      
      // The first certificate is taken as the client's own, and its serial number is stored as a
      // decimal string. An empty stream leaves the array empty, so this index throws, and the
      // catch turns that into IllegalArgumentException.
      X509Certificate c = certificateChain[0];
      Storage.access_card_number = c.getSerialNumber().toString();

      byte[] encodedKey = new byte[isPrivateKey.available()];
      isPrivateKey.read(encodedKey);
      KeyFactory rSAKeyFactory = KeyFactory.getInstance("RSA");
      PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(encodedKey);
      privateKey =  rSAKeyFactory.generatePrivate(pkcs8EncodedKeySpec);

    } catch (Exception e) {
      // Any failure is printed and rethrown, so no manager is built with a null chain or key.
      e.printStackTrace();
      throw new IllegalArgumentException("Could not load client certificate or private key", e);
    }

  }

  @Override
  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return new String[] {"1"};
  }
  @Override
  public PrivateKey getPrivateKey(String alias) {
    return privateKey;
  }
  @Override
  public String[] getClientAliases(String keyType, Principal[] issuers) {
    return new String[] {"1"};
  }
  @Override
  public X509Certificate[] getCertificateChain(String alias) {
    return certificateChain;
  }
  @Override
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    return "1";
  }
  @Override
  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
    return "1";
  }
}
