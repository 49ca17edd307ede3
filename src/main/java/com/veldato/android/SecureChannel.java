/*
 * open connects and runs a client handshake in two plaintext rounds: it sends a hello, reads the
 * host's hello, sends a proof, then reads and verifies the host's proof. Only after that does it
 * build a channel holding the derived session and media ciphers. Every frame is a 4-byte
 * big-endian length followed by the body. Failures during open become HandshakeFailure kinds, and
 * the socket is closed. After open, send may be called from any thread, but receive takes no lock,
 * so only one thread should read.
 */
package com.veldato.android;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One established, encrypted, authenticated TCP connection to a Mac host.
 * Only the handshake hello/proof frames are sent in plaintext.
 */
public final class SecureChannel {
  /**
   * Read timeout for each handshake frame; it is reset to zero (no timeout) once the handshake
   * succeeds, so an idle session is not cut.
   */
  public static final int HANDSHAKE_TIMEOUT_MS = 10_000;

  private static final int MAX_FRAME = 32 * 1024 * 1024; // 32 MiB ceiling for sealed frames.
  /**
   * Limit for plaintext hello and proof frames, checked before their buffer is allocated.
   */
  private static final int MAX_HANDSHAKE_FRAME = 4 * 1024;

  private final Socket socket;
  private final DataInputStream in;
  private final OutputStream out;
  /**
   * Only writers take this lock; receive reads without it.
   */
  private final Object writeLock = new Object();
  private final SecureSession.SessionCipher cipher;
  public final SecureSession.MediaCipher mediaCipher;
  public final byte[] hostPublicKey;
  public final String hostName;
  public final boolean wasPairing;

  private SecureChannel(Socket socket, OutputStream out, DataInputStream in,
                        SecureSession.SessionCipher cipher, SecureSession.MediaCipher mediaCipher,
                        byte[] hostPublicKey, String hostName, boolean wasPairing) {
    this.socket = socket;
    this.out = out;
    this.in = in;
    this.cipher = cipher;
    this.mediaCipher = mediaCipher;
    this.hostPublicKey = hostPublicKey;
    this.hostName = hostName;
    this.wasPairing = wasPairing;
  }

  // One connect and handshake attempt; a non-null pairingPin means this is a pairing.
  public static SecureChannel open(InetAddress address, int port,
                                   SecureSession.Identity identity,
                                   String pairingPin,
                                   SecureSession.TrustStore trustStore,
                                   String deviceName) throws Exception {
    boolean pairing = pairingPin != null;
    Socket socket = new Socket();
    socket.setTcpNoDelay(true);
    socket.setKeepAlive(true);
    // IPTOS_LOWDELAY marks the traffic as interactive.
    socket.setTrafficClass(0x10);
    try {
      socket.connect(new InetSocketAddress(address, port), 5_000);
      socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
      DataInputStream input = new DataInputStream(socket.getInputStream());
      OutputStream output = socket.getOutputStream();
      SecureSession.Handshake handshake = new SecureSession.Handshake(
          SecureSession.Handshake.Role.CLIENT, identity, pairingPin, trustStore);
      writePlain(output, RemoteProtocol.makeHandshakeHello(handshake.makeHello(), deviceName));
      JSONObject hello = readPlain(input, pairing);
      if (!hello.has("handshakeHello")) {
        throw new HandshakeFailure(HandshakeFailure.Kind.PROTOCOL, pairing, "expected hello");
      }
      JSONObject helloBody = hello.getJSONObject("handshakeHello");
      String hostName = helloBody.optString("deviceName", "Mac");
      try {
        handshake.receiveHello(RemoteProtocol.parseHandshakeHello(helloBody));
      } catch (SecureSession.HandshakeException error) {
        // Only an untrusted peer key becomes UNKNOWN_HOST; any other rejection of the hello is
        // PROTOCOL.
        HandshakeFailure.Kind kind = error.kind == SecureSession.HandshakeException.Kind.UNTRUSTED_PEER
            ? HandshakeFailure.Kind.UNKNOWN_HOST : HandshakeFailure.Kind.PROTOCOL;
        throw new HandshakeFailure(kind, pairing, error.getMessage());
      }
      writePlain(output, RemoteProtocol.makeHandshakeProof(handshake.makeProof()));
      JSONObject proof = readPlain(input, pairing);
      if (!proof.has("handshakeProof")) {
        throw new HandshakeFailure(HandshakeFailure.Kind.PROTOCOL, pairing, "expected proof");
      }
      try {
        handshake.verifyProof(RemoteProtocol.parseHandshakeProof(proof.getJSONObject("handshakeProof")));
      } catch (SecureSession.HandshakeException error) {
        // Any failure to verify the host's proof is BAD_PROOF, whose user message points to the
        // PIN.
        throw new HandshakeFailure(HandshakeFailure.Kind.BAD_PROOF, pairing, error.getMessage());
      }
      socket.setSoTimeout(0);
      // Both ciphers and the peer key come from the same finished handshake, and the handshake
      // streams stay in use.
      return new SecureChannel(socket, output, input, handshake.deriveSessionCipher(),
          handshake.deriveMediaCipher(), handshake.peerIdentityPublicKey(), hostName, pairing);
    } catch (SocketTimeoutException error) {
      closeQuietly(socket);
      throw new HandshakeFailure(HandshakeFailure.Kind.TIMEOUT, pairing, "timeout");
    } catch (Exception error) {
      closeQuietly(socket);
      throw error;
    }
  }

  private static void writePlain(OutputStream out, byte[] body) throws IOException {
    ByteBuffer frame = ByteBuffer.allocate(4 + body.length);
    frame.putInt(body.length);
    frame.put(body);
    out.write(frame.array());
    out.flush();
  }

  private static JSONObject readPlain(DataInputStream in, boolean pairing) throws Exception {
    int length;
    try {
      // A host that closes or resets instead of replying is reported as HOST_REJECTED.
      length = in.readInt();
    } catch (EOFException error) {
      throw new HandshakeFailure(HandshakeFailure.Kind.HOST_REJECTED, pairing, "closed");
    } catch (SocketException error) {
      throw new HandshakeFailure(HandshakeFailure.Kind.HOST_REJECTED, pairing, "reset");
    }
    // The length covers the tag byte plus at least one JSON byte, so fewer than 2 is rejected, as
    // is anything over 4 KiB.
    if (length < 2 || length > MAX_HANDSHAKE_FRAME) {
      throw new HandshakeFailure(HandshakeFailure.Kind.PROTOCOL, pairing, "bad frame");
    }
    byte[] frame = new byte[length];
    // A close in the middle of the body is not mapped here and propagates as the raw exception.
    in.readFully(frame);
    // Byte 0 must be tag 1, and the remaining length-1 bytes are parsed as UTF-8 JSON; for
    // example, length 20 gives 19 bytes of JSON text.
    if (frame[0] != 1) {
      throw new HandshakeFailure(HandshakeFailure.Kind.PROTOCOL, pairing, "bad tag");
    }
    return new JSONObject(new String(frame, 1, length - 1, StandardCharsets.UTF_8));
  }

  // One sealed, length-prefixed frame per call; serialized so frames never interleave.
  public void send(byte[] plain) throws Exception {
    synchronized (writeLock) {
      // Sealing happens inside the lock, so frames reach the stream in the same order the cipher
      // sealed them.
      byte[] sealed = cipher.seal(plain);
      ByteBuffer frame = ByteBuffer.allocate(4 + sealed.length);
      frame.putInt(sealed.length);
      frame.put(sealed);
      out.write(frame.array());
      out.flush();
    }
  }

  // Reads and opens the next sealed frame.
  public byte[] receive() throws Exception {
    int length = in.readInt();
    // Sizes outside 24 bytes to 32 MiB are refused before allocating; a peer closing mid-stream
    // surfaces as EOFException from readInt or readFully.
    if (length < 24 || length > MAX_FRAME) throw new IOException("Invalid frame size: " + length);
    byte[] frame = new byte[length];
    in.readFully(frame);
    return cipher.open(frame);
  }

  public InetAddress remoteAddress() {
    return socket.getInetAddress();
  }

  public void close() {
    // Closing the socket also makes a thread blocked in receive throw.
    closeQuietly(socket);
  }

  private static void closeQuietly(Socket socket) {
    try { socket.close(); } catch (Exception ignored) {}
  }

  /** Why a connect attempt failed, phrased so the phone can tell the user. */
  public static final class HandshakeFailure extends Exception {
    /**
     * HOST_REJECTED means the host closed or reset before replying, UNKNOWN_HOST an untrusted key,
     * BAD_PROOF a failed proof, TIMEOUT a connect or read timeout, and PROTOCOL a malformed frame.
     */
    public enum Kind { HOST_REJECTED, UNKNOWN_HOST, BAD_PROOF, TIMEOUT, PROTOCOL }
    public final Kind kind;
    public final boolean pairing;

    HandshakeFailure(Kind kind, boolean pairing, String message) {
      super(message);
      this.kind = kind;
      this.pairing = pairing;
    }

    /** Message to show to the user. */
    public String userMessage() {
      switch (kind) {
        case HOST_REJECTED:
          // The same refusal reads as a PIN problem when pairing, and as a not-yet-paired phone
          // otherwise.
          return pairing
              ? "Pairing was refused. Check the PIN, and that \"Pair New Device…\" is open on the Mac (PINs last 5 minutes and work once)."
              : "This phone isn't paired with that Mac yet. On the Mac choose \"Pair New Device…\", then enter the PIN here.";
        case UNKNOWN_HOST:
          return "That Mac isn't one this phone has paired with. Enter a PIN from \"Pair New Device…\" to pair.";
        case BAD_PROOF:
          return "The Mac didn't prove its identity. If you just entered a PIN, check it and try again.";
        case TIMEOUT:
          return "The Mac didn't answer in time.";
        default:
          return "Unexpected reply from the Mac.";
      }
    }
  }
}
