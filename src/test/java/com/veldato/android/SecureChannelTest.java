/*
 * Runs SecureChannel.open against a scripted fake Mac on a loopback socket and checks which
 * HandshakeFailure kind and user message each kind of misbehaviour produces. The failure helper
 * starts a thread that accepts one connection and runs a Host script on it. It then expects open
 * to throw and joins the thread before returning the failure. read and write speak length-prefixed
 * frames, and reply plays a real host handshake up to its hello, so a script can stop or misbehave
 * at any later step. JUnit builds a new instance for each test, so the phone and Mac key pairs are
 * fresh in every test.
 */
package com.veldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.veldato.android.SecureChannel.HandshakeFailure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

/** Each way a Mac can fail the handshake, and what the phone tells its user. */
public class SecureChannelTest {
  /**
   * A scripted Mac that gets the accepted socket's streams; anything it throws is swallowed, so a
   * script that ends early just closes the socket, which the phone sees as the Mac hanging up.
   */
  interface Host { void run(DataInputStream in, DataOutputStream out) throws Exception; }

  private final SecureSession.Identity phone = SecureSession.Identity.generate();
  private final SecureSession.Identity mac = SecureSession.Identity.generate();

  /**
   * The constructor must declare Exception because the field initialisers call Identity.generate,
   * and Java makes every constructor declare the checked exceptions its instance initialisers
   * throw.
   */
  public SecureChannelTest() throws Exception {}

  private HandshakeFailure failure(String pin, boolean phoneTrustsMac, Host host) throws Exception {
    // Port 0 lets the system pick a free port, and binding to loopback keeps the test local;
    // try-with-resources closes the server even when assertThrows fails.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread thread = new Thread(() -> {
        try (Socket socket = server.accept()) {
          host.run(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
        } catch (Exception ignored) { }
      });
      thread.start();
      // The trust callback ignores the key it is given and answers phoneTrustsMac for whatever Mac
      // key arrives.
      HandshakeFailure failure = assertThrows(HandshakeFailure.class,
          () -> SecureChannel.open(server.getInetAddress(), server.getLocalPort(), phone, pin, key -> phoneTrustsMac, "phone"));
      // Scripts such as the silent Mac block in read until the phone's side closes, so this join
      // returns only once open has given up and closed its socket.
      thread.join();
      return failure;
    }
  }

  /**
   * A frame is a big-endian 4-byte length and a body; the body's first byte is a type tag that is
   * skipped before the rest is parsed as UTF-8 JSON, so an empty body throws.
   */
  private static JSONObject read(DataInputStream in) throws Exception {
    byte[] body = new byte[in.readInt()];
    in.readFully(body);
    return new JSONObject(new String(body, 1, body.length - 1, StandardCharsets.UTF_8));
  }

  private static void write(DataOutputStream out, byte[] body) throws Exception {
    out.writeInt(body.length);
    out.write(body);
  }

  /** A Mac that pairs with PIN 123456 and trusts every phone, up to its hello. */
  private SecureSession.Handshake reply(DataInputStream in, DataOutputStream out) throws Exception {
    // This host trusts every key and holds PIN 123456, so each failure depends only on the phone's
    // own PIN and trust answer.
    SecureSession.Handshake handshake = new SecureSession.Handshake(SecureSession.Handshake.Role.HOST, mac, "123456", key -> true);
    // The host must take in the phone's hello before hostReply can be built; returning the
    // handshake lets a script carry on to the proof exchange.
    handshake.receiveHello(RemoteProtocol.parseHandshakeHello(read(in).getJSONObject("handshakeHello")));
    write(out, RemoteProtocol.makeHandshakeHello(handshake.hostReply(), "Mac"));
    return handshake;
  }

  @Test public void aMacThatClosesIsARefusal() throws Exception {
    // The Mac reads the hello and hangs up without a reply; with a PIN this counts as
    // HOST_REJECTED and the message points at the PIN.
    HandshakeFailure pairing = failure("123456", false, (in, out) -> read(in));
    assertEquals(HandshakeFailure.Kind.HOST_REJECTED, pairing.kind);
    assertTrue(pairing.userMessage().startsWith("Pairing was refused. Check the PIN"));
    // The same silent hang-up without a PIN gives a message about the phone not being paired, so
    // the wording depends on whether pairing was tried.
    HandshakeFailure unpaired = failure(null, true, (in, out) -> read(in));
    assertTrue(unpaired.userMessage().startsWith("This phone isn't paired with that Mac yet."));
  }

  @Test public void anUntrustedMacIsUnknown() throws Exception {
    // Here the Mac answers properly, but with no PIN and a trust callback that answers false the
    // phone refuses the Mac's key as UNKNOWN_HOST.
    HandshakeFailure failure = failure(null, false, (in, out) -> reply(in, out));
    assertEquals(HandshakeFailure.Kind.UNKNOWN_HOST, failure.kind);
    assertTrue(failure.userMessage().startsWith("That Mac isn't one this phone has paired with."));
  }

  @Test public void aMacWithoutProofFailsIt() throws Exception {
    // With a PIN the phone goes on past the untrusted key and sends its proof, which the host
    // verifies, but the host then answers with 32 bytes that were not made by makeProof.
    HandshakeFailure failure = failure("123456", false, (in, out) -> {
      SecureSession.Handshake handshake = reply(in, out);
      handshake.verifyProof(RemoteProtocol.parseHandshakeProof(read(in).getJSONObject("handshakeProof")));
      write(out, RemoteProtocol.makeHandshakeProof(new byte[32]));
    });
    assertEquals(HandshakeFailure.Kind.BAD_PROOF, failure.kind);
    assertTrue(failure.userMessage().startsWith("The Mac didn't prove its identity."));
  }

  @Test public void malformedRepliesAreProtocolErrors() throws Exception {
    // Three bad answers to the hello: a proof message sent where a hello belongs, a body tagged 2
    // that holds an empty JSON object, and a 5000-byte length with nothing after it.
    Host[] hosts = {
      (in, out) -> { read(in); write(out, RemoteProtocol.makeHandshakeProof(new byte[1])); },
      (in, out) -> { read(in); write(out, new byte[] {2, '{', '}'}); },
      (in, out) -> { read(in); out.writeInt(5000); },
    };
    for (Host host : hosts) {
      HandshakeFailure failure = failure("123456", false, host);
      assertEquals(HandshakeFailure.Kind.PROTOCOL, failure.kind);
      assertEquals("Unexpected reply from the Mac.", failure.userMessage());
    }
  }

  @Test public void aSilentMacTimesOut() throws Exception {
    // The script reads the hello and then blocks without answering, so only the phone's own wait
    // limit can end the handshake.
    HandshakeFailure failure = failure(null, true, (in, out) -> { read(in); in.read(); });
    assertEquals(HandshakeFailure.Kind.TIMEOUT, failure.kind);
    assertEquals("The Mac didn't answer in time.", failure.userMessage());
  }
}
