/*
 * Tests SecureSession's handshake, record cipher, media cipher and signature conversion directly,
 * with no sockets. The handshake helper wires a client and a host Handshake together in sequence:
 * the host takes the client's hello, the client takes the host's reply, the host verifies the
 * client's proof and then the client verifies the host's. The tests vary PINs and trust answers,
 * call steps out of order and tamper with hellos. They also replay, reorder and forge sealed
 * records and datagrams. Ciphers are derived only after both proofs verify, and each side's cipher
 * must open what the other side's seals.
 */
package com.veldato.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.veldato.android.SecureSession.Handshake;
import com.veldato.android.SecureSession.HandshakeException;

import java.nio.charset.StandardCharsets;
import java.security.Signature;

import org.junit.Test;

public class SecureSessionTest {
  private final SecureSession.Identity phone, mac;

  /**
   * The identities are made in the constructor because generate throws checked exceptions.
   */
  public SecureSessionTest() throws Exception {
    phone = SecureSession.Identity.generate();
    mac = SecureSession.Identity.generate();
  }

  /**
   * Fails the test both when step throws nothing or some other exception type and when the
   * HandshakeException carries a different kind.
   */
  private static void expect(HandshakeException.Kind kind, org.junit.function.ThrowingRunnable step) {
    assertEquals(kind, assertThrows(HandshakeException.class, step).kind);
  }

  /** Runs the handshake in order up to the host's proof; returns {client, host}. */
  private Handshake[] handshake(String clientPin, String hostPin, boolean hostTrusts, boolean clientTrusts) throws Exception {
    // Each trust callback ignores the key and returns a fixed answer, and the PINs are passed
    // separately so a test can make them disagree.
    Handshake client = new Handshake(Handshake.Role.CLIENT, phone, clientPin, key -> clientTrusts);
    Handshake host = new Handshake(Handshake.Role.HOST, mac, hostPin, key -> hostTrusts);
    // The host proves itself only after verifying the client, so a failure at any step throws
    // before the pair is returned.
    host.receiveHello(client.makeHello());
    client.receiveHello(host.hostReply());
    host.verifyProof(client.makeProof());
    client.verifyProof(host.makeProof());
    return new Handshake[] {client, host};
  }

  /**
   * Each call derives fresh ciphers, and sealing in both directions shows that the two sides agree
   * on the keys for each direction, not only for one.
   */
  private static void assertChannelsMatch(Handshake client, Handshake host) throws Exception {
    byte[] text = "hello".getBytes(StandardCharsets.UTF_8);
    assertArrayEquals(text, host.deriveSessionCipher().open(client.deriveSessionCipher().seal(text)));
    assertArrayEquals(text, client.deriveSessionCipher().open(host.deriveSessionCipher().seal(text)));
    byte[] datagram = RemoteProtocol.buildUDPPunchPacket(7);
    // The media open takes the number of sealed bytes to read, because a packet buffer can be
    // longer than its datagram; here that count is the datagram length plus 24.
    byte[] opened = client.deriveMediaCipher().open(host.deriveMediaCipher().seal(datagram), datagram.length + 24);
    assertArrayEquals(datagram, opened);
  }

  @Test public void pairingAndSignedModesAgreeOnKeys() throws Exception {
    // Neither side trusts the other, so only the PIN proves identity, and a host PIN padded with
    // spaces still matches "123456".
    Handshake[] pairing = handshake("123456", " 123456 ", false, false);
    assertTrue(pairing[1].isPairingHandshake());
    assertArrayEquals(phone.publicKey, pairing[1].peerIdentityPublicKey());
    assertChannelsMatch(pairing[0], pairing[1]);
    Handshake[] signed = handshake(null, null, true, true);
    assertChannelsMatch(signed[0], signed[1]);
  }

  @Test public void refusesWrongPinUntrustedKeysAndReflectedProofs() throws Exception {
    // The cases are a wrong PIN, a client without a PIN whose key the host doesn't trust (the
    // host's PIN doesn't help), a client that doesn't trust the host, and a client that asks to
    // pair with a host that holds no PIN.
    expect(HandshakeException.Kind.PROOF_INVALID, () -> handshake("654321", "123456", false, false));
    expect(HandshakeException.Kind.UNTRUSTED_PEER, () -> handshake(null, "123456", false, true));
    expect(HandshakeException.Kind.UNTRUSTED_PEER, () -> handshake(null, null, true, false));
    expect(HandshakeException.Kind.PAIRING_NOT_ALLOWED, () -> handshake("123456", null, true, true));

    // A signed handshake that stops after the client has made its proof but before the host has
    // checked it.
    Handshake client = new Handshake(Handshake.Role.CLIENT, phone, null, key -> true);
    Handshake host = new Handshake(Handshake.Role.HOST, mac, null, key -> true);
    host.receiveHello(client.makeHello());
    client.receiveHello(host.hostReply());
    byte[] clientProof = client.makeProof();
    // The host can't prove itself before it has verified the client's proof.
    expect(HandshakeException.Kind.WRONG_STATE, host::makeProof);
    // Handing the client its own proof fails, so a proof that is reflected back is not taken as
    // the host's.
    expect(HandshakeException.Kind.PROOF_INVALID, () -> client.verifyProof(clientProof));
    // No cipher is given before the handshake completes, and a second hello is refused.
    expect(HandshakeException.Kind.WRONG_STATE, client::deriveSessionCipher);
    expect(HandshakeException.Kind.WRONG_STATE, () -> client.receiveHello(host.hostReply()));
  }

  @Test public void refusesAPairingFlagThatDoesNotMatch() throws Exception {
    // The client asks to pair, but the host receives a copy of its hello with the last flag
    // cleared; the host's reply then disagrees with the client's own flag, and the client rejects
    // it as MALFORMED.
    Handshake client = new Handshake(Handshake.Role.CLIENT, phone, "123456", key -> true);
    Handshake host = new Handshake(Handshake.Role.HOST, mac, null, key -> true);
    SecureSession.Hello hello = client.makeHello();
    host.receiveHello(new SecureSession.Hello(hello.identityPublicKey, hello.ephemeralPublicKey, hello.nonce, false));
    expect(HandshakeException.Kind.MALFORMED, () -> client.receiveHello(host.hostReply()));
    // decodeX963 reports bytes it can't accept as a HandshakeException of kind MALFORMED rather
    // than as some other exception.
    expect(HandshakeException.Kind.MALFORMED, () -> SecureSession.decodeX963(new byte[65]));
  }

  @Test public void refusesReplayedReorderedAndForgedRecords() throws Exception {
    Handshake[] pair = handshake(null, null, true, true);
    SecureSession.SessionCipher sender = pair[0].deriveSessionCipher(), receiver = pair[1].deriveSessionCipher();
    // Three records are sealed in order; the receiver opens the second first, so a forward gap is
    // accepted.
    byte[] first = sender.seal(new byte[] {1}), second = sender.seal(new byte[] {2}), third = sender.seal(new byte[] {3});
    byte[] forged = third.clone();
    forged[forged.length - 1] ^= 1;
    receiver.open(second);
    // After the second record, both a repeat of it and the older first record are refused, so
    // opened sequence numbers must rise.
    assertThrows(IllegalStateException.class, () -> receiver.open(second));
    assertThrows(IllegalStateException.class, () -> receiver.open(first));
    // A forged record throws rather than returning data, and the genuine third record still opens
    // afterwards, so a failed forgery doesn't block what follows.
    assertThrows(Exception.class, () -> receiver.open(forged));
    assertArrayEquals(new byte[] {3}, receiver.open(third));
  }

  @Test public void mediaReplayWindowAndLossStats() throws Exception {
    Handshake[] pair = handshake(null, null, true, true);
    // These locals shadow the identity fields of the same names: the Mac side seals and the phone
    // side opens.
    SecureSession.MediaCipher mac = pair[1].deriveMediaCipher(), phone = pair[0].deriveMediaCipher();
    byte[] datagram = RemoteProtocol.buildUDPPunchPacket(7);
    // REPLAY_WINDOW plus 10 datagrams, so the last one moves the window well past the early ones.
    byte[][] sealed = new byte[SecureSession.MediaCipher.REPLAY_WINDOW + 10][];
    for (int i = 0; i < sealed.length; i++) sealed[i] = mac.seal(datagram);
    int length = sealed[0].length;
    byte[] topBitSequence = sealed[1].clone();
    // A copy of datagram 1 with the byte at offset HEADER_SIZE replaced is refused with null, and
    // refusing it leaves the window alone, since datagram 0 still opens next.
    topBitSequence[SecureSession.MediaCipher.HEADER_SIZE] = (byte) 0x80;
    assertNull(phone.open(topBitSequence, length));
    assertNotNull(phone.open(sealed[0], length));
    assertNull(phone.open(sealed[0], length));
    assertNotNull(phone.open(sealed[3], length));
    assertNotNull(phone.open(sealed[2], length));
    // Datagrams 0, 3 and 2 were accepted while 0 to 3 were expected, so 3 of 4 arrived and the
    // loss is 1/4 = 0.25; the refused copies don't count as received.
    SecureSession.MediaStats stats = phone.consumeReceiveStats();
    assertEquals(3, stats.received);
    assertEquals(4, stats.expected);
    assertEquals(0.25, stats.lossFraction(), 1e-9);
    // With W as REPLAY_WINDOW, the newest index is now W+9; index 5 is W+4 behind it and outside
    // the window, while index 20 is only W−11 behind it and still inside.
    assertNotNull(phone.open(sealed[sealed.length - 1], length));
    assertNull(phone.open(sealed[5], length));
    assertNotNull(phone.open(sealed[20], length));
    byte[] tampered = sealed[21].clone();
    // A tampered datagram gives null rather than an exception, unlike the session cipher above,
    // which throws.
    tampered[4] ^= 1;
    assertNull(phone.open(tampered, length));
  }

  @Test public void signaturesConvertBetweenDerAndRaw() throws Exception {
    // Raw form is r then s, 32 bytes each; r's top byte 0x80 needs a leading zero byte in DER, and
    // s = 5 shrinks to a single byte.
    byte[] raw = new byte[64];
    raw[0] = (byte) 0x80;
    raw[63] = 5;
    byte[] der = SecureSession.rawToDer(raw);
    // DER is 0x30, length, 0x02 and r's length, so r's length sits at offset 3 as 33, and s's
    // length sits after r's 33 bytes and its 0x02 tag, at offset 38.
    assertEquals(33, der[3]);
    assertEquals(1, der[2 + 2 + 33 + 1]);
    assertArrayEquals(raw, SecureSession.derToRaw(der));
    // Converting the raw signature from sign to DER lets the JDK's SHA256withECDSA verifier accept
    // it with the key from decodeX963.
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(SecureSession.decodeX963(phone.publicKey));
    verifier.update(new byte[] {9});
    assertTrue(verifier.verify(SecureSession.rawToDer(phone.sign(new byte[] {9}))));
  }
}
