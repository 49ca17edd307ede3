/*
 * Gives the device one lasting signing identity: the first call generates a P-256 signing key in
 * the Android keystore, and every call reads that key back and pairs the private key with the
 * encoded public key.
 */
package com.veldato.android;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

/**
 * The app-global identity of this device: an EC key pair kept in the Android
 * keystore, created on first use.
 */
public final class DeviceIdentityStore {
  private static final String ALIAS = "veldato.device.identity";

  private DeviceIdentityStore() {}

  /**
   * Synchronized so that two first-time callers cannot both find the alias missing and generate
   * twice.
   */
  public static synchronized SecureSession.Identity loadOrCreate() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (!ks.containsAlias(ALIAS)) {
      KeyPairGenerator gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
      gen.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
          .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .build());
      // The returned pair is dropped; the keystore keeps it under ALIAS, so the reads below find
      // it.
      gen.generateKeyPair();
    }
    PrivateKey key = (PrivateKey) ks.getKey(ALIAS, null);
    Certificate cert = ks.getCertificate(ALIAS);
    return new SecureSession.Identity(key, SecureSession.encodeX963((ECPublicKey) cert.getPublicKey()));
  }
}
