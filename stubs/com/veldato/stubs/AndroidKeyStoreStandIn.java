/*
 * Stand-in for the phone's "AndroidKeyStore" provider, which is a device facility that the JVM and
 * Robolectric do not have. It offers only what DeviceIdentityStore calls: a KeyStore that loads,
 * answers containsAlias, getKey and getCertificate, and an EC KeyPairGenerator that takes the alias
 * and curve from a KeyGenParameterSpec and makes a real software key pair, kept under that alias for
 * the life of the process. Whatever runs the app off the phone calls install() first.
 */
package com.veldato.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {
  /**
   * Keys live only in this static map for the life of the process, whereas the phone's keystore
   * keeps them across app launches.
   */
  private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

  private AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "Stand-in for the phone's keystore");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Store(); }
    });
    putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Generator(); }
    });
  }

  /** Puts the stand-in where the phone's provider would be; a second call changes nothing. */
  public static synchronized void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
  }

  private static final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override public void initialize(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("initialize with a KeyGenParameterSpec");
    }

    @Override public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator software = KeyPairGenerator.getInstance("EC");
        software.initialize(spec.getAlgorithmParameterSpec());
        // Only the alias and curve from the spec are used, and any other settings in it are
        // ignored; the private key is an ordinary exportable software key, unlike the phone's
        // keystore, which doesn't hand out its private key bytes.
        KeyPair pair = software.generateKeyPair();
        KEYS.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }

  private static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}

    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

    @Override public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = KEYS.get(alias);
      return pair == null ? null : pair.getPrivate();
    }

    @Override public Certificate engineGetCertificate(String alias) {
      KeyPair pair = KEYS.get(alias);
      if (pair == null) return null;
      // The phone's keystore gives a generated key pair a self-signed X.509 certificate; this one
      // carries only the public key, and its encoding and verification throw.
      return new Certificate("X.509") {
        @Override public PublicKey getPublicKey() { return pair.getPublic(); }
        @Override public byte[] getEncoded() { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "keystore stand-in certificate for " + alias; }
      };
    }

    // The rest of KeyStoreSpi is not called by the app.
    @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
    @Override public int engineSize() { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
    @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
    @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }
}
