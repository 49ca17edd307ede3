/*
 * Stand-in for the Mac host, a server that can't be had here. It speaks the app's own protocol with
 * the app's own SecureSession (HOST role) and RemoteProtocol: PIN pairing (the PIN works once) and
 * signed reconnects by trusted phones; authResult, pong, streamReconfigured, bitrateChanged and the
 * speed test's chunks; synthetic HEVC-shaped video frames and a PCM tone over sealed UDP after the
 * phone's punch. It prints every message and input event it receives. Its console takes
 * "clip TEXT", "disconnect REASON" and "drop".
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.veldato.stubs.MacHostStandIn [-Dexec.args="--pin 123456 --port 47990 --udp-port 47991"]
 */
package com.veldato.stubs;

import com.veldato.android.RemoteProtocol;
import com.veldato.android.SecureSession;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class MacHostStandIn implements SecureSession.TrustStore {
  private static final int MAX_SEALED_DATAGRAM = 1500;
  private static final int MAX_PAYLOAD = MAX_SEALED_DATAGRAM - SecureSession.MediaCipher.OVERHEAD
      - SecureSession.MediaCipher.HEADER_SIZE;
  private static final SecureRandom RNG = new SecureRandom();

  /** Every line the stand-in printed, so a test can read what reached the Mac. */
  public final List<String> printed = new CopyOnWriteArrayList<>();
  public final String pin;
  private volatile boolean pinUsed;
  private final Set<String> trusted = ConcurrentHashMap.newKeySet();
  private final SecureSession.Identity identity;
  private final ServerSocket server;
  private final DatagramSocket udp;
  private volatile Session current;

  public MacHostStandIn(String pin, int controlPort, int udpPort) throws Exception {
    this.pin = pin != null ? pin : String.format("%06d", RNG.nextInt(1_000_000));
    identity = SecureSession.Identity.generate();
    InetAddress loopback = InetAddress.getLoopbackAddress();
    server = new ServerSocket(controlPort, 8, loopback);
    udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
    daemon(this::acceptLoop, "mac-accept");
    daemon(this::punchLoop, "mac-udp");
  }

  public int controlPort() { return server.getLocalPort(); }
  public int udpPort() { return udp.getLocalPort(); }

  public static void main(String[] args) throws Exception {
    String pin = null;
    int port = RemoteProtocol.DEFAULT_CONTROL_PORT, udpPort = RemoteProtocol.DEFAULT_UDP_PORT;
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (args[i].equals("--pin")) pin = args[i + 1];
      else if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
      else if (args[i].equals("--udp-port")) udpPort = Integer.parseInt(args[i + 1]);
    }
    MacHostStandIn mac = new MacHostStandIn(pin, port, udpPort);
    mac.print("Mac stand-in: PIN " + mac.pin + ", TCP port " + mac.controlPort() + ", UDP port " + mac.udpPort()
        + " on " + InetAddress.getLoopbackAddress().getHostAddress());
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = console.readLine()) != null; ) {
      try {
        mac.command(line);
      } catch (Exception failed) {
        mac.print("command failed: " + failed);
      }
    }
    Thread.currentThread().join();
  }

  @Override public boolean isTrusted(byte[] identityPublicKey) {
    return trusted.contains(Base64.getEncoder().encodeToString(identityPublicKey));
  }

  /** The console: clip TEXT, disconnect REASON, drop. */
  public void command(String line) throws Exception {
    Session session = current;
    String[] words = line.trim().split(" ", 2);
    String rest = words.length > 1 ? words[1] : "";
    if (session == null) { print("no phone connected"); return; }
    if (words[0].equals("clip")) session.send(RemoteProtocol.makeClipboardText(rest));
    else if (words[0].equals("disconnect")) session.send(RemoteProtocol.makeDisconnect(rest));
    else if (words[0].equals("drop")) session.socket.close();
    else print("commands: clip TEXT, disconnect REASON, drop");
  }

  public void close() throws IOException {
    server.close();
    udp.close();
    Session session = current;
    if (session != null) session.socket.close();
  }

  private void print(String line) {
    printed.add(line);
    System.out.println(line);
  }

  private void acceptLoop() {
    try {
      while (true) {
        Socket socket = server.accept();
        daemon(() -> new Session(socket).run(), "mac-session");
      }
    } catch (IOException closed) { }
  }

  /** The phone's sealed punch tells where its media goes. */
  private void punchLoop() {
    byte[] buffer = new byte[MAX_SEALED_DATAGRAM];
    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
    try {
      while (true) {
        udp.receive(packet);
        Session session = current;
        if (session == null || session.media == null) continue;
        byte[] opened = session.media.open(packet.getData(), packet.getLength());
        RemoteProtocol.ParsedDatagram punch = opened == null ? null : RemoteProtocol.parseDatagram(opened, opened.length);
        if (punch != null && punch.kind == RemoteProtocol.KIND_UDP_PUNCH && punch.sessionToken == session.token) {
          session.phoneMedia = packet.getSocketAddress();
        }
      }
    } catch (IOException closed) { }
  }

  private static void daemon(Runnable body, String name) {
    Thread thread = new Thread(body, name);
    thread.setDaemon(true);
    thread.start();
  }

  private final class Session {
    final Socket socket;
    DataOutputStream out;
    SecureSession.SessionCipher cipher;
    volatile SecureSession.MediaCipher media;
    volatile long token;
    volatile SocketAddress phoneMedia;
    volatile JSONObject config;
    volatile boolean keyframeRequested = true;

    Session(Socket socket) { this.socket = socket; }

    void run() {
      try {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        if (!handshake(in)) return;
        while (true) {
          byte[] plain = cipher.open(readFrame(in));
          if (plain[0] == 1) onMessage(json(plain));
          else if (plain[0] == 2) print(describeEvent(ByteBuffer.wrap(plain, 1, plain.length - 1)));
        }
      } catch (Exception ended) {
        if (current == this) print("session ended: " + ended);
      } finally {
        if (current == this) current = null;
        try { socket.close(); } catch (IOException ignored) { }
      }
    }

    /** Refusals close the connection without a word, as the Mac does. */
    private boolean handshake(DataInputStream in) throws Exception {
      JSONObject hello = json(readFrame(in)).getJSONObject("handshakeHello");
      SecureSession.Handshake handshake = new SecureSession.Handshake(
          SecureSession.Handshake.Role.HOST, identity, pinUsed ? null : pin, MacHostStandIn.this);
      try {
        handshake.receiveHello(RemoteProtocol.parseHandshakeHello(hello));
        writeFrame(RemoteProtocol.makeHandshakeHello(handshake.hostReply(), "Mac stand-in"));
        handshake.verifyProof(RemoteProtocol.parseHandshakeProof(json(readFrame(in)).getJSONObject("handshakeProof")));
      } catch (SecureSession.HandshakeException refused) {
        print("refused " + hello.optString("deviceName") + ": " + refused.kind);
        return false;
      }
      writeFrame(RemoteProtocol.makeHandshakeProof(handshake.makeProof()));
      if (handshake.isPairingHandshake()) {
        pinUsed = true;
        trusted.add(Base64.getEncoder().encodeToString(handshake.peerIdentityPublicKey()));
        print("paired with " + hello.optString("deviceName"));
      }
      cipher = handshake.deriveSessionCipher();
      media = handshake.deriveMediaCipher();
      return true;
    }

    private void onMessage(JSONObject message) throws Exception {
      String kind = message.keys().next();
      JSONObject body = message.getJSONObject(kind);
      if (!kind.equals("ping")) print(kind + " " + body);
      if (kind.equals("hello")) {
        config = body.getJSONObject("desiredConfig");
        token = RNG.nextLong() | 1;
        JSONObject active = new JSONObject().put("width", config.getInt("width")).put("height", config.getInt("height"));
        send(RemoteProtocol.buildJSONFrame(new JSONObject().put("authResult", new JSONObject()
            .put("accepted", true).put("reason", "")
            .put("sessionToken", new BigInteger(Long.toUnsignedString(token)))
            .put("udpServerPort", udpPort()).put("activeConfig", active))));
        if (body.optBoolean("speedTestOnly")) {
          speedTest();
          return;
        }
        // The newest streaming session is the one the console and the media path serve.
        Session previous = current;
        current = this;
        if (previous != null) previous.socket.close();
        send(bitrateChanged());
        daemon(this::sendVideo, "mac-video");
        daemon(this::sendAudio, "mac-audio");
      } else if (kind.equals("ping")) {
        send(RemoteProtocol.buildJSONFrame(new JSONObject().put("pong",
            new JSONObject().put("clientTimestampMicros", body.getLong("timestampMicros")))));
      } else if (kind.equals("configureStream")) {
        config = body.getJSONObject("_0");
        JSONObject size = new JSONObject().put("width", config.getInt("width")).put("height", config.getInt("height"));
        send(RemoteProtocol.buildJSONFrame(new JSONObject().put("streamReconfigured", new JSONObject().put("_0", size))));
        send(bitrateChanged());
      } else if (kind.equals("requestKeyframe")) {
        keyframeRequested = true;
      }
    }

    private byte[] bitrateChanged() throws Exception {
      return RemoteProtocol.buildJSONFrame(new JSONObject().put("bitrateChanged",
          new JSONObject().put("kbps", config.getInt("bitrateMbps") * 1000)));
    }

    private void speedTest() throws Exception {
      byte[] chunk = new byte[256 * 1024];
      for (int i = 1; i <= 16; i++) {
        RNG.nextBytes(chunk);
        send(RemoteProtocol.buildJSONFrame(new JSONObject().put("speedTestChunk", new JSONObject()
            .put("payload", Base64.getEncoder().encodeToString(chunk)).put("isFinal", i == 16))));
      }
    }

    synchronized void send(byte[] plain) throws Exception {
      writeFrame(cipher.seal(plain));
    }

    /** Every frame is a 4-byte big-endian length and a body. */
    private synchronized void writeFrame(byte[] body) throws IOException {
      out.writeInt(body.length);
      out.write(body);
      out.flush();
    }

    private byte[] readFrame(DataInputStream in) throws IOException {
      byte[] body = new byte[in.readInt()];
      in.readFully(body);
      return body;
    }

    /** A control body: 0x01 and UTF-8 JSON. */
    private JSONObject json(byte[] body) throws Exception {
      return new JSONObject(new String(body, 1, body.length - 1, StandardCharsets.UTF_8));
    }

    /** One synthetic HEVC frame per 1/maxFPS s: parameter sets on keyframes, NAL units by the bitrate. */
    private void sendVideo() {
      int frameId = 0;
      while (current == this) {
        JSONObject now = config;
        int fps = Math.max(1, now.optInt("maxFPS", 60));
        try {
          if (phoneMedia != null) {
            boolean keyframe = keyframeRequested;
            keyframeRequested = false;
            int flags = keyframe ? RemoteProtocol.FLAG_KEYFRAME | RemoteProtocol.FLAG_HAS_PARAM_SETS : 0;
            int bytes = Math.max(16, now.optInt("bitrateMbps", 20) * 1_000_000 / 8 / fps);
            sendFragments(RemoteProtocol.KIND_VIDEO_HEVC, flags, frameId++, hevcFrame(keyframe, bytes));
          }
          Thread.sleep(1000 / fps);
        } catch (Exception stopped) { return; }
      }
    }

    /**
     * Each NAL body is random bytes behind a fixed first byte, so the phone gets frames with a
     * real frame's layout and size but no picture, whereas the Mac sends its encoded screen.
     */
    private byte[] hevcFrame(boolean keyframe, int bytes) {
      byte[][] parameterSets = keyframe
          ? new byte[][] {{0x40, 0x01, 0x0c}, {0x42, 0x01, 0x01}, {0x44, 0x01, (byte) 0xc0}}
          : new byte[0][];
      int nalCount = (bytes + 65535) / 65536;
      int nalSize = Math.max(1, bytes / nalCount);
      ByteBuffer frame = ByteBuffer.allocate(1 + parameterSets.length * 5 + nalCount * (4 + nalSize));
      frame.put((byte) parameterSets.length);
      for (byte[] set : parameterSets) frame.putShort((short) set.length).put(set);
      for (int i = 0; i < nalCount; i++) {
        byte[] nal = new byte[nalSize];
        RNG.nextBytes(nal);
        nal[0] = (byte) (keyframe ? 0x26 : 0x02);
        frame.putInt(nalSize).put(nal);
      }
      return frame.array();
    }

    /** A 440 Hz stereo tone, 5 ms a packet, while the phone asked for audio. */
    private void sendAudio() {
      int frames = 240;
      long sample = 0;
      while (current == this) {
        try {
          if (phoneMedia != null && config.optBoolean("audioEnabled")) {
            ByteBuffer pcm = ByteBuffer.allocate(4 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
            pcm.put((byte) 'H').put((byte) 2).put((byte) 0).put((byte) 0);
            for (int i = 0; i < frames; i++, sample++) {
              short value = (short) (6000 * Math.sin(2 * Math.PI * 440 * sample / 48_000.0));
              pcm.putShort(value).putShort(value);
            }
            sendFragments(RemoteProtocol.KIND_AUDIO_PCM, RemoteProtocol.FLAG_END_OF_FRAME, (int) (sample / frames), pcm.array());
          }
          Thread.sleep(5);
        } catch (Exception stopped) { return; }
      }
    }

    private void sendFragments(byte kind, int flags, int frameId, byte[] payload) throws Exception {
      int count = Math.max(1, (payload.length + MAX_PAYLOAD - 1) / MAX_PAYLOAD);
      long micros = System.nanoTime() / 1000;
      for (int index = 0; index < count; index++) {
        int from = index * MAX_PAYLOAD, length = Math.min(MAX_PAYLOAD, payload.length - from);
        ByteBuffer datagram = ByteBuffer.allocate(SecureSession.MediaCipher.HEADER_SIZE + length);
        datagram.put((byte) 'M').put((byte) 'R').put(kind)
            .put((byte) (index == count - 1 ? flags | RemoteProtocol.FLAG_END_OF_FRAME : flags))
            .putLong(token).putInt(frameId).putShort((short) index).putShort((short) count).putLong(micros)
            .put(payload, from, length);
        byte[] sealed = media.seal(datagram.array());
        udp.send(new DatagramPacket(sealed, sealed.length, phoneMedia));
      }
    }
  }

  /** One line per input event, with its kind and fields (layouts as RemoteProtocol writes them). */
  static String describeEvent(ByteBuffer event) {
    byte type = event.get();
    switch (type) {
      case 1: return String.format(Locale.ROOT, "mouseDelta dx=%.1f dy=%.1f buttons=%d", event.getFloat(), event.getFloat(), event.get());
      case 2: return String.format(Locale.ROOT, "mouseAbsolute x=%.3f y=%.3f buttons=%d", event.getFloat(), event.getFloat(), event.get());
      case 3: return String.format(Locale.ROOT, "scroll dx=%.1f dy=%.1f precise=%b", event.getFloat(), event.getFloat(), event.get() == 1);
      case 4: return String.format(Locale.ROOT, "key code=0x%02x down=%b modifiers=%d", event.getShort(), event.get() == 1, event.getShort());
      case 5: {
        String line = String.format(Locale.ROOT, "mouseButton button=%d down=%b clicks=%d", event.get(), event.get() == 1, event.get());
        return event.get() == 1 ? line + String.format(Locale.ROOT, " x=%.3f y=%.3f", event.getFloat(), event.getFloat()) : line;
      }
      case 6: return String.format(Locale.ROOT, "magnify scale=%.3f", event.getFloat());
      default: return "unknown event " + type;
    }
  }
}
