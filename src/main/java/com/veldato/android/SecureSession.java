/*
 * Runs a mutually authenticated ECDH handshake on P-256 and derives AES-GCM keys for a control
 * channel and a media channel. Each side builds a Handshake, trades Hello messages, then trades
 * proofs: an HMAC keyed by the PIN when pairing, otherwise an ECDSA signature over the shared
 * transcript. The steps must run in order: client makeHello, host receiveHello and hostReply,
 * client receiveHello, client makeProof, host verifyProof, host makeProof, client verifyProof.
 * Only after the peer's proof is verified can SessionCipher and MediaCipher be derived. Static
 * helpers supply HKDF, X9.63 point encoding and DER/raw signature conversion.
 */
package com.veldato.android;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureSession {
  private static final SecureRandom RNG = new SecureRandom();

  public static final class Identity {
    public final PrivateKey privateKey;
    public final byte[] publicKey;

    public Identity(PrivateKey privateKey, byte[] publicKey) {
      this.privateKey = privateKey;
      this.publicKey = publicKey;
    }

    public static Identity generate() throws Exception {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      KeyPair keyPair = generator.generateKeyPair();
      return new Identity(keyPair.getPrivate(), encodeX963((ECPublicKey) keyPair.getPublic()));
    }

    /**
     * Converts the DER signature to a fixed 64-byte r||s form, so proofs on the wire always have
     * the same length that verifyProof checks.
     */
    byte[] sign(byte[] message) throws Exception {
      Signature signature = Signature.getInstance("SHA256withECDSA");
      signature.initSign(privateKey);
      signature.update(message);
      return derToRaw(signature.sign());
    }
  }

  public interface TrustStore {
    boolean isTrusted(byte[] identityPublicKey);
  }

  public static final class Hello {
    public final byte[] identityPublicKey;
    public final byte[] ephemeralPublicKey;
    public final byte[] nonce;
    public final boolean isPairing;

    public Hello(byte[] identityPublicKey, byte[] ephemeralPublicKey, byte[] nonce, boolean isPairing) {
      this.identityPublicKey = identityPublicKey;
      this.ephemeralPublicKey = ephemeralPublicKey;
      this.nonce = nonce;
      this.isPairing = isPairing;
    }

    /**
     * Yields 65 + 65 + 32 + 1 = 163 bytes for well-formed keys. Both sides hash these exact bytes
     * into the transcript, so field order and the single flag byte must not change.
     */
    byte[] canonical() {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      output.write(identityPublicKey, 0, identityPublicKey.length);
      output.write(ephemeralPublicKey, 0, ephemeralPublicKey.length);
      output.write(nonce, 0, nonce.length);
      output.write(isPairing ? 1 : 0);
      return output.toByteArray();
    }
  }

  public static final class HandshakeException extends Exception {
    public enum Kind {
      MALFORMED,
      WRONG_STATE,
      PAIRING_NOT_ALLOWED,
      UNTRUSTED_PEER,
      PROOF_INVALID
    }

    public final Kind kind;

    public HandshakeException(Kind kind) {
      super(kind.name());
      this.kind = kind;
    }
  }

  public static final class Handshake {
    public enum Role { CLIENT, HOST }

    private final Role role;
    private final Identity identity;
    private final String pin;
    private final TrustStore trust;
    private final KeyPair ephemeral;
    private Hello myHello;
    private Hello peerHello;
    /**
     * Set only by a successful verifyProof. It gates the host's own proof and every key
     * derivation.
     */
    private boolean proofVerified;

    public Handshake(Role role, Identity identity, String pin, TrustStore trust) throws Exception {
      this.role = role;
      this.identity = identity;
      // A null PIN means this side does not pair. It trusts only identities that the TrustStore
      // accepts.
      this.pin = pin == null ? null : pin.trim();
      this.trust = trust;
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      // A fresh ephemeral key is made for each handshake, so each session gets a new ECDH secret.
      this.ephemeral = generator.generateKeyPair();
    }

    public byte[] peerIdentityPublicKey() {
      return peerHello == null ? null : peerHello.identityPublicKey;
    }

    public boolean isPairingHandshake() {
      // The client's own Hello chooses the mode. The host copies that flag into its reply, so both
      // sides read the client's choice.
      Hello decidedHello = role == Role.CLIENT ? myHello : peerHello;
      return decidedHello != null && decidedHello.isPairing;
    }

    public Hello makeHello() throws Exception {
      byte[] nonce = new byte[32];
      RNG.nextBytes(nonce);
      myHello = new Hello(
          identity.publicKey,
          encodeX963((ECPublicKey) ephemeral.getPublic()),
          nonce,
          role == Role.CLIENT && pin != null
      );
      return myHello;
    }

    public void receiveHello(Hello hello) throws Exception {
      // A host may receive first. A client must already have sent its Hello. A second Hello is
      // always rejected.
      if (peerHello != null || (myHello == null && role != Role.HOST)) {
        throw new HandshakeException(HandshakeException.Kind.WRONG_STATE);
      }
      if (hello.nonce.length != 32) throw new HandshakeException(HandshakeException.Kind.MALFORMED);
      // The decoded keys are thrown away. The calls only reject encodings that are not valid
      // points on P-256.
      decodeX963(hello.identityPublicKey);
      decodeX963(hello.ephemeralPublicKey);
      if (role == Role.HOST) {
        // A pairing request gets past the trust check, but only if the host holds a PIN. The PIN
        // then becomes the secret that the proofs test.
        if (hello.isPairing) {
          if (pin == null) throw new HandshakeException(HandshakeException.Kind.PAIRING_NOT_ALLOWED);
        } else if (!trust.isTrusted(hello.identityPublicKey)) {
          throw new HandshakeException(HandshakeException.Kind.UNTRUSTED_PEER);
        }
        peerHello = hello;
        byte[] nonce = new byte[32];
        RNG.nextBytes(nonce);
        // The host's reply echoes the client's pairing flag, so both transcripts record the same
        // mode.
        myHello = new Hello(
            identity.publicKey,
            encodeX963((ECPublicKey) ephemeral.getPublic()),
            nonce,
            hello.isPairing
        );
      } else {
        // The host's echoed flag must match this client's own mode.
        if (hello.isPairing != (pin != null)) {
          throw new HandshakeException(HandshakeException.Kind.MALFORMED);
        }
        if (pin == null && !trust.isTrusted(hello.identityPublicKey)) {
          throw new HandshakeException(HandshakeException.Kind.UNTRUSTED_PEER);
        }
        peerHello = hello;
      }
    }

    public Hello hostReply() throws Exception {
      if (role != Role.HOST || myHello == null || peerHello == null) {
        throw new HandshakeException(HandshakeException.Kind.WRONG_STATE);
      }
      return myHello;
    }

    public byte[] makeProof() throws Exception {
      if (peerHello == null || myHello == null) {
        throw new HandshakeException(HandshakeException.Kind.WRONG_STATE);
      }
      // The host proves only after the client's proof has verified, so the client always commits
      // first.
      if (role == Role.HOST && !proofVerified) {
        throw new HandshakeException(HandshakeException.Kind.WRONG_STATE);
      }
      byte[] label = label(role);
      // In pairing mode the proof is an HMAC under a key derived from the PIN. Otherwise it is an
      // identity signature over the role label plus the transcript.
      if (isPairingHandshake()) return mac(label);
      return identity.sign(concat(label, transcript()));
    }

    public void verifyProof(byte[] proof) throws Exception {
      if (peerHello == null || myHello == null) {
        throw new HandshakeException(HandshakeException.Kind.WRONG_STATE);
      }
      // The proof being checked used the peer's role label. This stops a side's own proof from
      // being reflected back and accepted as the peer's.
      byte[] peerLabel = label(role == Role.CLIENT ? Role.HOST : Role.CLIENT);
      boolean valid;
      if (isPairingHandshake()) {
        // MessageDigest.isEqual compares in constant time and returns false when lengths differ.
        valid = MessageDigest.isEqual(mac(peerLabel), proof);
      } else {
        valid = false;
        try {
          Signature verifier = Signature.getInstance("SHA256withECDSA");
          verifier.initVerify(decodeX963(peerHello.identityPublicKey));
          verifier.update(concat(peerLabel, transcript()));
          // Any decoding or verification exception is treated the same as a failed signature.
          valid = proof.length == 64 && verifier.verify(rawToDer(proof));
        } catch (Exception ignored) {}
      }
      if (!valid) throw new HandshakeException(HandshakeException.Kind.PROOF_INVALID);
      proofVerified = true;
    }

    public SessionCipher deriveSessionCipher() throws Exception {
      byte[][] keys = directionalKeys("VeldaTo-Session-v2");
      return new SessionCipher(keys[0], keys[1]);
    }

    public MediaCipher deriveMediaCipher() throws Exception {
      byte[][] keys = directionalKeys("VeldaTo-Media-v2");
      return new MediaCipher(keys[0], keys[1]);
    }

    private byte[][] directionalKeys(String context) throws Exception {
      if (!proofVerified) throw new HandshakeException(HandshakeException.Kind.WRONG_STATE);
      // Produces 64 bytes. Bytes 0 to 31 key client-to-host traffic and bytes 32 to 63 key
      // host-to-client traffic. The transcript is the salt, and the context string keeps the
      // session keys apart from the media keys.
      byte[] output = hkdf(sharedSecret(), transcript(), context.getBytes(StandardCharsets.UTF_8), 64);
      byte[] clientToHost = new byte[32];
      byte[] hostToClient = new byte[32];
      System.arraycopy(output, 0, clientToHost, 0, 32);
      System.arraycopy(output, 32, hostToClient, 0, 32);
      // Each role gets back [send, receive], so the client's send key is the host's receive key.
      return role == Role.CLIENT
          ? new byte[][] {clientToHost, hostToClient}
          : new byte[][] {hostToClient, clientToHost};
    }

    private static byte[] label(Role proofRole) {
      return (proofRole == Role.CLIENT ? "VeldaTo-v2-client" : "VeldaTo-v2-host")
          .getBytes(StandardCharsets.UTF_8);
    }

    private byte[] transcript() throws Exception {
      // Hellos are always hashed client first, then host, so both roles compute the same digest.
      Hello clientHello = role == Role.CLIENT ? myHello : peerHello;
      Hello hostHello = role == Role.HOST ? myHello : peerHello;
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update("VeldaTo-Handshake-v2".getBytes(StandardCharsets.UTF_8));
      digest.update(clientHello.canonical());
      digest.update(hostHello.canonical());
      return digest.digest();
    }

    private byte[] sharedSecret() throws Exception {
      KeyAgreement exchange = KeyAgreement.getInstance("ECDH");
      exchange.init(ephemeral.getPrivate());
      exchange.doPhase(decodeX963(peerHello.ephemeralPublicKey), true);
      return exchange.generateSecret();
    }

    private byte[] pairingKey() throws Exception {
      // Mixing the trimmed PIN into the ECDH secret means both sides get the same key only if they
      // typed the same PIN. The transcript salt ties the key to this handshake.
      return hkdf(
          concat(sharedSecret(), pin.getBytes(StandardCharsets.UTF_8)),
          transcript(),
          "VeldaTo-Pair-v2".getBytes(StandardCharsets.UTF_8),
          32
      );
    }

    private byte[] mac(byte[] label) throws Exception {
      Mac hmac = Mac.getInstance("HmacSHA256");
      hmac.init(new SecretKeySpec(pairingKey(), "HmacSHA256"));
      return hmac.doFinal(concat(label, transcript()));
    }
  }

  public static final class SessionCipher {
    private final byte[] sendKey;
    private final byte[] receiveKey;
    /**
     * The first seal uses counter 1. Zero is never sent, so lastReceived starting at 0 accepts the
     * first record.
     */
    private long sendCounter = 0;
    private long lastReceived = 0;

    SessionCipher(byte[] sendKey, byte[] receiveKey) {
      this.sendKey = sendKey;
      this.receiveKey = receiveKey;
    }

    public synchronized byte[] seal(byte[] plaintext) throws Exception {
      long counter = ++sendCounter;
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.ENCRYPT_MODE,
          new SecretKeySpec(sendKey, "AES"),
          new GCMParameterSpec(128, controlNonce(counter))
      );
      byte[] encrypted = cipher.doFinal(plaintext);
      // Record layout: 8-byte big-endian counter, then ciphertext with its 16-byte GCM tag
      // appended.
      ByteBuffer output = ByteBuffer.allocate(8 + encrypted.length).order(ByteOrder.BIG_ENDIAN);
      output.putLong(counter);
      output.put(encrypted);
      return output.array();
    }

    public synchronized byte[] open(byte[] record) throws Exception {
      // 24 = 8-byte counter + 16-byte tag, the size of a record with an empty plaintext.
      if (record.length < 24) throw new IllegalArgumentException("malformed record");
      long counter = ByteBuffer.wrap(record, 0, 8).order(ByteOrder.BIG_ENDIAN).getLong();
      // Counters must strictly increase. For example, after 7 has been accepted, a record with 7
      // or 5 is rejected before any decryption work.
      if (Long.compareUnsigned(counter, lastReceived) <= 0) {
        throw new IllegalStateException("replay or reorder");
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.DECRYPT_MODE,
          new SecretKeySpec(receiveKey, "AES"),
          new GCMParameterSpec(128, controlNonce(counter))
      );
      byte[] plain = cipher.doFinal(record, 8, record.length - 8);
      // The counter advances only after GCM authentication succeeds, so a forged record cannot
      // move the replay floor.
      lastReceived = counter;
      return plain;
    }

    private static byte[] controlNonce(long counter) {
      // Nonce = four zero bytes + 8-byte counter. It is unique for each record under one send key.
      return ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN).putInt(0).putLong(counter).array();
    }
  }

  public static final class MediaCipher {
    /**
     * The first 28 bytes of each datagram travel in clear but are authenticated as GCM associated
     * data.
     */
    public static final int HEADER_SIZE = 28;
    public static final int REPLAY_WINDOW = 4096;
    /**
     * 8-byte sequence + 16-byte GCM tag added by seal.
     */
    public static final int OVERHEAD = 24;
    private final byte[] sendKey;
    private final byte[] receiveKey;
    private long sendSeq = 0;

    /**
     * Each slot holds the last sequence that mapped to index sequence % 4096. Because sequence 0
     * is never accepted, the initial zeros never match a real sequence.
     */
    private final long[] slots = new long[REPLAY_WINDOW];
    private long highestSeq = 0;

    private long statsBaseSeq = 0;
    private int statsReceived = 0;
    private int statsBytes = 0;

    MediaCipher(byte[] sendKey, byte[] receiveKey) {
      this.sendKey = sendKey;
      this.receiveKey = receiveKey;
    }

    public byte[] seal(byte[] datagram) throws Exception {
      if (datagram.length < HEADER_SIZE) throw new IllegalArgumentException("short datagram");
      long sequence;
      synchronized (this) {
        sequence = ++sendSeq;
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.ENCRYPT_MODE,
          new SecretKeySpec(sendKey, "AES"),
          new GCMParameterSpec(128, mediaNonce(sequence))
      );
      cipher.updateAAD(datagram, 0, HEADER_SIZE);
      byte[] encrypted = cipher.doFinal(datagram, HEADER_SIZE, datagram.length - HEADER_SIZE);

      // Output layout: clear header, 8-byte sequence, ciphertext and tag. That is HEADER_SIZE +
      // OVERHEAD bytes larger than the plaintext body.
      ByteBuffer output = ByteBuffer.allocate(HEADER_SIZE + 8 + encrypted.length)
          .order(ByteOrder.BIG_ENDIAN);
      output.put(datagram, 0, HEADER_SIZE);
      output.putLong(sequence);
      output.put(encrypted);
      return output.array();
    }

    /**
     * Returns null for every rejected datagram: too short, sequence 0, replayed, too old or
     * failing authentication. Only the first length bytes of the buffer are read.
     */
    public byte[] open(byte[] datagram, int length) {
      if (length < HEADER_SIZE + OVERHEAD) return null;
      long sequence = ByteBuffer.wrap(datagram, HEADER_SIZE, 8)
          .order(ByteOrder.BIG_ENDIAN)
          .getLong();
      // This early replay check saves a decryption. It does not hold a lock across decryption, so
      // markSeen checks again afterwards.
      if (sequence == 0 || isReplay(sequence)) return null;
      byte[] plain;
      try {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            new SecretKeySpec(receiveKey, "AES"),
            new GCMParameterSpec(128, mediaNonce(sequence))
        );
        cipher.updateAAD(datagram, 0, HEADER_SIZE);
        plain = cipher.doFinal(datagram, HEADER_SIZE + 8, length - HEADER_SIZE - 8);
      } catch (Exception e) {
        return null;
      }
      // Re-checked under the lock because another thread may have accepted the same sequence
      // during decryption.
      if (!markSeen(sequence, length)) return null;
      byte[] output = new byte[HEADER_SIZE + plain.length];
      System.arraycopy(datagram, 0, output, 0, HEADER_SIZE);
      System.arraycopy(plain, 0, output, HEADER_SIZE, plain.length);
      return output;
    }

    public synchronized MediaStats consumeReceiveStats() {
      // Expected is the span of highest sequences since the last call. For example, base 100 and
      // highest 200 give expected 100; with 95 received, the loss is 0.05.
      long span = highestSeq - statsBaseSeq;
      MediaStats stats = new MediaStats(
          statsReceived,
          (int) Math.max(0, Math.min(Integer.MAX_VALUE, span)),
          statsBytes
      );
      // Each call resets the counters, so every report covers only the interval since the previous
      // call.
      statsBaseSeq = highestSeq;
      statsReceived = 0;
      statsBytes = 0;
      return stats;
    }

    private synchronized boolean isReplay(long sequence) {
      // Sequences at or below highest minus 4096 are too old. For example, with highest 5000,
      // sequence 904 is rejected and 905 is checked against slot 905.
      if (highestSeq >= REPLAY_WINDOW && sequence <= highestSeq - REPLAY_WINDOW) return true;
      return slots[(int) Math.floorMod(sequence, (long) REPLAY_WINDOW)] == sequence;
    }

    private synchronized boolean markSeen(long sequence, int length) {
      if (highestSeq >= REPLAY_WINDOW && sequence <= highestSeq - REPLAY_WINDOW) return false;
      int slot = (int) Math.floorMod(sequence, (long) REPLAY_WINDOW);
      if (slots[slot] == sequence) return false;
      slots[slot] = sequence;
      if (sequence > highestSeq) highestSeq = sequence;
      // Late packets from before the last stats reset are still accepted but not counted, so the
      // current interval's received count is not inflated.
      if (sequence > statsBaseSeq) {
        statsReceived++;
        statsBytes += length;
      }
      return true;
    }

    private static byte[] mediaNonce(long sequence) {
      // A fixed four-byte prefix plus the sequence keeps media nonces distinct from control nonces
      // of the form zero prefix + counter.
      return ByteBuffer.allocate(12)
          .order(ByteOrder.BIG_ENDIAN)
          .put((byte) 'M').put((byte) 'E').put((byte) 'D').put((byte) 'I')
          .putLong(sequence)
          .array();
    }
  }

  public static final class MediaStats {
    public final int received;
    public final int expected;
    public final int bytes;

    MediaStats(int received, int expected, int bytes) {
      this.received = received;
      this.expected = expected;
      this.bytes = bytes;
    }

    public double lossFraction() {
      if (expected <= 0) return 0;
      // Clamped to [0, 1], so a received count larger than the expected span never yields a
      // negative loss.
      return Math.max(0, Math.min(1, 1 - ((double) received / expected)));
    }
  }

  private SecureSession() {}

  /**
   * HKDF-SHA256: extract with salt, then expand with T(i) = HMAC(PRK, T(i-1) || label || i) until
   * length bytes exist. For example, 64 bytes take two blocks.
   */
  public static byte[] hkdf(byte[] input, byte[] salt, byte[] label, int length) throws Exception {
    Mac extract = Mac.getInstance("HmacSHA256");
    // An empty salt becomes 32 zero bytes, the HMAC block-size default from RFC 5869.
    extract.init(new SecretKeySpec(salt.length == 0 ? new byte[32] : salt, "HmacSHA256"));
    byte[] pseudoRandomKey = extract.doFinal(input);
    Mac expand = Mac.getInstance("HmacSHA256");
    expand.init(new SecretKeySpec(pseudoRandomKey, "HmacSHA256"));
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] previous = new byte[0];
    int counter = 1;
    while (output.size() < length) {
      expand.update(previous);
      expand.update(label);
      // The counter is a single byte, which limits the output to 255 blocks of 32 bytes.
      expand.update((byte) counter++);
      previous = expand.doFinal();
      output.write(previous, 0, previous.length);
    }
    byte[] exact = new byte[length];
    System.arraycopy(output.toByteArray(), 0, exact, 0, length);
    return exact;
  }

  static byte[] concat(byte[] first, byte[] second) {
    byte[] output = new byte[first.length + second.length];
    System.arraycopy(first, 0, output, 0, first.length);
    System.arraycopy(second, 0, output, first.length, second.length);
    return output;
  }

  private static ECParameterSpec p256Params() throws Exception {
    AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
    parameters.init(new ECGenParameterSpec("secp256r1"));
    return parameters.getParameterSpec(ECParameterSpec.class);
  }

  /**
   * Uncompressed X9.63 form: 0x04 followed by 32-byte X and 32-byte Y, 65 bytes in total.
   */
  public static byte[] encodeX963(ECPublicKey key) {
    byte[] x = unsigned32(key.getW().getAffineX());
    byte[] y = unsigned32(key.getW().getAffineY());
    byte[] output = new byte[65];
    output[0] = 0x04;
    System.arraycopy(x, 0, output, 1, 32);
    System.arraycopy(y, 0, output, 33, 32);
    return output;
  }

  public static PublicKey decodeX963(byte[] encoded) throws Exception {
    if (encoded == null || encoded.length != 65 || encoded[0] != 0x04) {
      throw new HandshakeException(HandshakeException.Kind.MALFORMED);
    }
    BigInteger x = new BigInteger(1, Arrays.copyOfRange(encoded, 1, 33));
    BigInteger y = new BigInteger(1, Arrays.copyOfRange(encoded, 33, 65));
    try {
      KeyFactory factory = KeyFactory.getInstance("EC");
      // Any failure to build a key from the point is reported as MALFORMED, so callers see one
      // error kind for every bad encoding.
      return factory.generatePublic(new ECPublicKeySpec(new ECPoint(x, y), p256Params()));
    } catch (Exception ignored) {
      throw new HandshakeException(HandshakeException.Kind.MALFORMED);
    }
  }

  private static byte[] unsigned32(BigInteger value) {
    // toByteArray may add a leading sign byte, giving 33 bytes, or drop leading zeros. Both cases
    // are normalised to exactly 32 bytes.
    byte[] minimal = value.toByteArray();
    byte[] output = new byte[32];
    if (minimal.length > 32) {
      System.arraycopy(minimal, minimal.length - 32, output, 0, 32);
    } else {
      System.arraycopy(minimal, 0, output, 32 - minimal.length, minimal.length);
    }
    return output;
  }

  static byte[] derToRaw(byte[] der) {
    // Skips the SEQUENCE tag and its length. With a long-form length, the low seven bits count the
    // extra length bytes to skip.
    int offset = (der[1] & 0x80) != 0 ? 2 + (der[1] & 0x7f) : 2;
    int rLength = der[offset + 1] & 0xff;
    byte[] r = Arrays.copyOfRange(der, offset + 2, offset + 2 + rLength);
    offset += 2 + rLength;
    int sLength = der[offset + 1] & 0xff;
    byte[] s = Arrays.copyOfRange(der, offset + 2, offset + 2 + sLength);
    byte[] raw = new byte[64];
    // Each INTEGER may be 33 bytes with a zero sign byte or shorter. unsigned32 fits each into its
    // fixed 32-byte half.
    System.arraycopy(unsigned32(new BigInteger(1, r)), 0, raw, 0, 32);
    System.arraycopy(unsigned32(new BigInteger(1, s)), 0, raw, 32, 32);
    return raw;
  }

  static byte[] rawToDer(byte[] raw) {
    byte[] r = derInteger(Arrays.copyOfRange(raw, 0, 32));
    byte[] s = derInteger(Arrays.copyOfRange(raw, 32, 64));
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(0x30);
    output.write(r.length + s.length);
    output.write(r, 0, r.length);
    output.write(s, 0, s.length);
    return output.toByteArray();
  }

  private static byte[] derInteger(byte[] value) {
    int start = 0;
    while (start < value.length - 1 && value[start] == 0) start++;
    int length = value.length - start;
    // A set high bit would read as negative in DER, so a 0x00 byte is prepended. For example, 32
    // bytes starting with 0x80 encode as length 33.
    boolean pad = (value[start] & 0x80) != 0;
    byte[] output = new byte[2 + length + (pad ? 1 : 0)];
    output[0] = 0x02;
    output[1] = (byte) (length + (pad ? 1 : 0));
    System.arraycopy(value, start, output, 2 + (pad ? 1 : 0), length);
    return output;
  }
}
