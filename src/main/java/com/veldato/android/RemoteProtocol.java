/*
 * Encodes and decodes the messages exchanged with a Mac receiver: JSON control messages prefixed
 * with byte 0x01, binary input events prefixed with byte 0x02, and UDP datagrams with a fixed
 * 28-byte big-endian header. Outgoing helpers build nested JSONObjects, several wrapping their
 * body under a "_0" key, and pass them to buildJSONFrame, while input events are written straight
 * into fixed-size ByteBuffers. On the receive side, parseDatagram turns a raw datagram into a
 * ParsedDatagram, and MediaReassembler collects the fragments of one frameId into a
 * ReassembledFrame. unpackHEVCToAnnexB then rewrites a frame payload into start-code-delimited
 * bytes for a decoder. Keyboard helpers translate Android key codes, meta state and ASCII text
 * into macOS key codes and the MOD_ bitmask that makeKey sends. Everything is static and stateless
 * except MediaReassembler, whose instances hold per-stream reassembly state behind synchronized
 * methods.
 */
package com.veldato.android;

import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wire protocol: JSON control messages, binary input events, UDP media
 * datagrams and HEVC unpacking.
 */
public final class RemoteProtocol {
    /**
     * Only static members are used, and the private constructor keeps the class from being
     * instantiated.
     */
    private RemoteProtocol() {}

    /** Bonjour service type advertised by the Mac receiver. */
    public static final String BONJOUR_SERVICE_TYPE = "_veldato._tcp.";
    /**
     * Default port numbers for the control channel and for UDP media datagrams; nothing in this
     * class opens them.
     */
    public static final int DEFAULT_CONTROL_PORT = 47990;
    public static final int DEFAULT_UDP_PORT = 47991;

    // ---------------------------------------------------------------------
    // UDP datagram kinds
    // ---------------------------------------------------------------------
    public static final byte KIND_VIDEO_HEVC = 0x01;
    /**
     * Values of the kind byte at offset 2 of a UDP datagram; parseDatagram copies it through
     * unchecked, and buildUDPPunchPacket writes KIND_UDP_PUNCH.
     */
    public static final byte KIND_AUDIO_PCM = 0x02;
    public static final byte KIND_UDP_PUNCH = 0x03;

    // ---------------------------------------------------------------------
    // UDP packet flags
    // ---------------------------------------------------------------------
    public static final int FLAG_KEYFRAME = 1 << 0;
    /**
     * Single bits of the flags byte at offset 3, so several can be combined with |;
     * buildUDPPunchPacket sets only FLAG_END_OF_FRAME, and the reassembler keeps the flags of the
     * first fragment it sees for a frame.
     */
    public static final int FLAG_HAS_PARAM_SETS = 1 << 1;
    public static final int FLAG_END_OF_FRAME = 1 << 2;

    // ---------------------------------------------------------------------
    // Modifier bitmask
    // ---------------------------------------------------------------------
    public static final int MOD_SHIFT = 1 << 0;
    /**
     * Single-bit modifier values combined by modifiersFromKeyEvent and sent as the 16-bit
     * modifiers field of makeKey.
     */
    public static final int MOD_CONTROL = 1 << 1;
    public static final int MOD_OPTION = 1 << 2;
    public static final int MOD_COMMAND = 1 << 3;

    /** Content hash: the first 12 bytes of SHA-256, lowercase hex. */
    public static String contentHash(byte[] bytes) {
        try {
            // SHA-256 always yields 32 bytes, so taking the first 12 cannot go out of range, and
            // the result is always 24 hex characters.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(bytes);
            StringBuilder sb = new StringBuilder(24);
            for (int i = 0; i < 12; i++) {
                // The & 0xff makes each digest byte unsigned before formatting, so a byte of -1
                // prints as "ff" instead of a sign-extended value.
                sb.append(String.format("%02x", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------------
    // Framer
    // ---------------------------------------------------------------------
    public static byte[] buildJSONFrame(JSONObject json) {
        // The frame is one type byte 0x01 followed by the UTF-8 JSON text with no length field;
        // the input-event builders put 0x02 in the same first position.
        byte[] jsonBytes = json.toString().getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[1 + jsonBytes.length];
        data[0] = 0x01;
        System.arraycopy(jsonBytes, 0, data, 1, jsonBytes.length);
        return data;
    }

    // ---------------------------------------------------------------------
    // StreamConfig
    // ---------------------------------------------------------------------
    /**
     * Builds the `streamConfig` sub-object. width/height are rounded down to
     * multiples of 4.
     */
    public static JSONObject makeConfigJSON(int width, int height, double scaleFactor,
                                            int maxFPS, int bitrateMbps, boolean useVirtualDisplay,
                                            boolean audioEnabled) throws Exception {
        JSONObject config = new JSONObject();
        // Clearing the two low bits rounds down to a multiple of 4: 1366 becomes 1364, while 1080
        // stays 1080.
        config.put("width", width & ~3);
        config.put("height", height & ~3);
        config.put("scaleFactor", scaleFactor);
        config.put("maxFPS", maxFPS);
        config.put("bitrateMbps", bitrateMbps);
        config.put("useVirtualDisplay", useVirtualDisplay);
        config.put("audioEnabled", audioEnabled);
        return config;
    }

    // ---------------------------------------------------------------------
    // Handshake messages
    // ---------------------------------------------------------------------
    public static byte[] makeHello(String clientName, String clientID, JSONObject streamConfig,
                                   boolean speedTestOnly, boolean isReconnect) throws Exception {
        // Nests as {"hello":{clientName, clientID, desiredConfig, ...}}, with desiredConfig taking
        // the streamConfig object as given.
        JSONObject inner = new JSONObject();
        inner.put("clientName", clientName);
        inner.put("clientID", clientID);
        inner.put("desiredConfig", streamConfig);
        // The two optional flags are written only when true, so a call with both false sends
        // neither key, rather than sending them as false.
        if (speedTestOnly) inner.put("speedTestOnly", true);
        if (isReconnect) inner.put("isReconnect", true);
        JSONObject hello = new JSONObject();
        hello.put("hello", inner);
        return buildJSONFrame(hello);
    }

    public static byte[] makeHandshakeHello(SecureSession.Hello hello, String deviceName)
            throws Exception {
        // The byte fields of the SecureSession.Hello go out as standard Base64 strings under
        // {"handshakeHello":{"_0":{...},"deviceName":...}}, the same layout parseHandshakeHello
        // reads back.
        Base64.Encoder enc = Base64.getEncoder();
        JSONObject helloInner = new JSONObject();
        helloInner.put("identityPublicKey", enc.encodeToString(hello.identityPublicKey));
        helloInner.put("ephemeralPublicKey", enc.encodeToString(hello.ephemeralPublicKey));
        helloInner.put("nonce", enc.encodeToString(hello.nonce));
        helloInner.put("isPairing", hello.isPairing);
        JSONObject inner = new JSONObject();
        inner.put("_0", helloInner);
        inner.put("deviceName", deviceName);
        JSONObject top = new JSONObject();
        top.put("handshakeHello", inner);
        return buildJSONFrame(top);
    }

    /**
     * The proof bytes are Base64-encoded at handshakeProof._0.data, the path parseHandshakeProof
     * decodes.
     */
    public static byte[] makeHandshakeProof(byte[] proof) throws Exception {
        JSONObject inner = new JSONObject();
        inner.put("data", Base64.getEncoder().encodeToString(proof));
        JSONObject body = new JSONObject();
        body.put("_0", inner);
        JSONObject top = new JSONObject();
        top.put("handshakeProof", body);
        return buildJSONFrame(top);
    }

    /**
     * Expects the object under the handshakeHello key (the one holding "_0"), not the whole
     * message; a missing key throws a JSONException and bad Base64 throws
     * IllegalArgumentException, so nothing here returns null.
     */
    public static SecureSession.Hello parseHandshakeHello(JSONObject body) throws Exception {
        JSONObject helloInner = body.getJSONObject("_0");
        Base64.Decoder dec = Base64.getDecoder();
        return new SecureSession.Hello(dec.decode(helloInner.getString("identityPublicKey")),
                dec.decode(helloInner.getString("ephemeralPublicKey")),
                dec.decode(helloInner.getString("nonce")), helloInner.getBoolean("isPairing"));
    }

    /**
     * Same contract as parseHandshakeHello: it takes the handshakeProof body and throws on a
     * missing field or invalid Base64.
     */
    public static byte[] parseHandshakeProof(JSONObject body) throws Exception {
        return Base64.getDecoder().decode(body.getJSONObject("_0").getString("data"));
    }

    // ---------------------------------------------------------------------
    // Adaptive quality reports and messages
    // ---------------------------------------------------------------------
    public static byte[] makeReceiverReport(double lossFraction, long rttMicros, int receivedKbps)
            throws Exception {
        // Reports loss, round-trip time and received rate under receiverReport._0; all three are
        // passed in already measured, and nothing here computes them.
        JSONObject inner = new JSONObject();
        inner.put("lossFraction", lossFraction);
        inner.put("rttMicros", rttMicros);
        inner.put("receivedKbps", receivedKbps);
        JSONObject message = new JSONObject();
        message.put("_0", inner);
        JSONObject top = new JSONObject();
        top.put("receiverReport", message);
        return buildJSONFrame(top);
    }

    public static int recommendedBitrateMbps(double throughputMbps) {
        // Takes 65% of the input, rounds to the nearest multiple of 5 and clamps to 5..100: 40
        // gives 26/5 = 5.2, rounded to 5, times 5 = 25; 3 gives 0 and is raised to 5; 200 gives
        // 130 and is capped at 100.
        int target = (int) (Math.round(throughputMbps * 0.65 / 5.0) * 5L);
        return Math.max(5, Math.min(100, target));
    }

    /**
     * Wraps a stream config object, the same kind makeHello sends as desiredConfig, under
     * configureStream._0.
     */
    public static byte[] makeConfigureStream(JSONObject streamConfig) throws Exception {
        JSONObject inner = new JSONObject();
        inner.put("_0", streamConfig);
        JSONObject top = new JSONObject();
        top.put("configureStream", inner);
        return buildJSONFrame(top);
    }

    /**
     * The message carries no fields: its body is an empty JSON object under the requestKeyframe
     * key.
     */
    public static byte[] makeRequestKeyframe() throws Exception {
        JSONObject top = new JSONObject();
        top.put("requestKeyframe", new JSONObject());
        return buildJSONFrame(top);
    }

    /**
     * The timestamp is whatever value the caller passes; this method reads no clock itself.
     */
    public static byte[] makePing(long timestampMicros) throws Exception {
        JSONObject inner = new JSONObject();
        inner.put("timestampMicros", timestampMicros);
        JSONObject top = new JSONObject();
        top.put("ping", inner);
        return buildJSONFrame(top);
    }

    public static byte[] makeDisconnect(String reason) throws Exception {
        JSONObject inner = new JSONObject();
        inner.put("reason", reason);
        JSONObject top = new JSONObject();
        top.put("disconnect", inner);
        return buildJSONFrame(top);
    }

    public static byte[] makeClipboardText(String text) throws Exception {
        // The hash covers the UTF-8 bytes of the text, so equal strings always give the same
        // 24-character hash; the message nests as clipboardUpdate._0.text, with the text itself
        // under another "_0".
        String hash = contentHash(text.getBytes(StandardCharsets.UTF_8));
        JSONObject item = new JSONObject();
        item.put("_0", text);
        item.put("contentHash", hash);
        JSONObject kind = new JSONObject();
        kind.put("text", item);
        JSONObject top = new JSONObject();
        top.put("_0", kind);
        JSONObject update = new JSONObject();
        update.put("clipboardUpdate", top);
        return buildJSONFrame(update);
    }

    // ---------------------------------------------------------------------
    // Input events - framer byte 0x02 followed by a compact binary event
    // ---------------------------------------------------------------------
    private static final byte EV_MOUSE_DELTA = 0x01;
    /**
     * Second byte of every input event: it follows the 0x02 frame byte and selects which field
     * layout comes next.
     */
    private static final byte EV_MOUSE_ABSOLUTE = 0x02;
    private static final byte EV_SCROLL = 0x03;
    private static final byte EV_KEY = 0x04;
    private static final byte EV_MOUSE_BUTTON = 0x05;
    private static final byte EV_MAGNIFY = 0x06;

    public static byte[] makeMouseDelta(float dx, float dy, int buttonMask) {
        // Layout is 11 bytes: 0x02, the event type, dx and dy as big-endian IEEE floats, then the
        // low 8 bits of buttonMask, so mask bits above 255 are lost.
        ByteBuffer buf = ByteBuffer.allocate(11).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) 0x02);
        buf.put(EV_MOUSE_DELTA);
        buf.putFloat(dx);
        buf.putFloat(dy);
        buf.put((byte) (buttonMask & 0xff));
        return buf.array();
    }

    public static byte[] makeMouseAbsolute(float normalizedX, float normalizedY, int buttonMask) {
        // Same 11-byte layout as makeMouseDelta, with the position in place of the deltas; values
        // are sent as given, with no clamping to 0..1.
        ByteBuffer buf = ByteBuffer.allocate(11).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) 0x02);
        buf.put(EV_MOUSE_ABSOLUTE);
        buf.putFloat(normalizedX);
        buf.putFloat(normalizedY);
        buf.put((byte) (buttonMask & 0xff));
        return buf.array();
    }

    public static byte[] makeScroll(float dx, float dy, boolean isPrecise) {
        // Same 11-byte shape as the mouse events; the last byte is 1 for precise scrolling and 0
        // otherwise.
        ByteBuffer buf = ByteBuffer.allocate(11).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) 0x02);
        buf.put(EV_SCROLL);
        buf.putFloat(dx);
        buf.putFloat(dy);
        buf.put((byte) (isPrecise ? 1 : 0));
        return buf.array();
    }

    public static byte[] makeKey(int macKeyCode, boolean isDown, int modifiers) {
        // 7 bytes: 0x02, EV_KEY, the key code as a 16-bit value, a down flag, then the 16-bit
        // modifier mask; both numbers are cut to their low 16 bits.
        ByteBuffer buf = ByteBuffer.allocate(7).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) 0x02);
        buf.put(EV_KEY);
        buf.putShort((short) (macKeyCode & 0xffff));
        buf.put((byte) (isDown ? 1 : 0));
        buf.putShort((short) (modifiers & 0xffff));
        return buf.array();
    }

    public static byte[] makeMouseButton(int button, boolean isDown, int clickCount,
                                         Float normalizedX, Float normalizedY) {
        // A location is sent only when both coordinates are non-null; if just one is null, the
        // event goes out with no location at all.
        boolean hasLocation = normalizedX != null && normalizedY != null;
        // 14 bytes with a location (5 header bytes, a marker 1 and two 4-byte floats) or 6 without
        // (5 header bytes and a marker 0).
        ByteBuffer buf = ByteBuffer.allocate(hasLocation ? 14 : 6).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) 0x02);
        buf.put(EV_MOUSE_BUTTON);
        buf.put((byte) (button & 0xff));
        buf.put((byte) (isDown ? 1 : 0));
        buf.put((byte) (clickCount & 0xff));
        if (hasLocation) {
            buf.put((byte) 1);
            // Unboxes the Float values, which hasLocation has already proved non-null.
            buf.putFloat(normalizedX);
            buf.putFloat(normalizedY);
        } else {
            buf.put((byte) 0);
        }
        return buf.array();
    }

    public static byte[] makeMagnify(float scale) {
        // 6 bytes: the frame byte, EV_MAGNIFY and one big-endian float scale.
        ByteBuffer buf = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) 0x02);
        buf.put(EV_MAGNIFY);
        buf.putFloat(scale);
        return buf.array();
    }

    // ---------------------------------------------------------------------
    // UDP packet layout:
    //   ASCII magic "MR" | kind:UInt8 | flags:UInt8 | sessionToken:UInt64 |
    //   frameID:UInt32 | fragmentIndex:UInt16 | fragmentCount:UInt16 |
    //   timestampMicros:UInt64 | payload...
    // ---------------------------------------------------------------------
    public static byte[] buildUDPPunchPacket(long sessionToken) {
        // 29 bytes: the 28-byte header that parseDatagram reads, plus a one-byte payload, sent as
        // the single fragment (index 0 of 1) of frame 0.
        ByteBuffer buf = ByteBuffer.allocate(29).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) 'M');
        buf.put((byte) 'R');
        buf.put(KIND_UDP_PUNCH);
        buf.put((byte) FLAG_END_OF_FRAME);  // flags
        buf.putLong(sessionToken);  // sessionToken
        buf.putInt(0);              // frameID
        buf.putShort((short) 0);    // fragmentIndex
        buf.putShort((short) 1);    // fragmentCount
        // System.nanoTime is a monotonic clock with an arbitrary origin, so this value can only be
        // compared with other nanoTime-based values from the same JVM.
        buf.putLong(System.nanoTime() / 1000L);  // timestampMicros
        buf.put((byte) 1);          // marker payload: AQ==
        return buf.array();
    }

    /**
     * Holds one header-decoded datagram; flags, fragmentIndex and fragmentCount are widened to
     * unsigned ranges, while frameId and timestampMicros keep the raw signed bit pattern of the
     * unsigned wire fields.
     */
    public static final class ParsedDatagram {
        public final byte kind;
        public final int flags;
        public final long sessionToken;
        public final int frameId;
        public final int fragmentIndex;
        public final int fragmentCount;
        public final long timestampMicros;
        public final byte[] payload;

        public ParsedDatagram(byte kind, int flags, long sessionToken, int frameId, int fragmentIndex,
                       int fragmentCount, long timestampMicros, byte[] payload) {
            this.kind = kind; this.flags = flags; this.sessionToken = sessionToken;
            this.frameId = frameId; this.fragmentIndex = fragmentIndex;
            this.fragmentCount = fragmentCount; this.timestampMicros = timestampMicros;
            this.payload = payload;
        }
    }

    /** Returns null on anything malformed (short packet, bad magic, bad counts). */
    public static ParsedDatagram parseDatagram(byte[] data, int length) {
        // 28 is the fixed header size (2+1+1+8+4+2+2+8), so a header-only datagram with valid
        // counts parses to an empty payload.
        if (length < 28) return null;
        if (data[0] != 'M' || data[1] != 'R') return null;
        // Only the first length bytes are read, so a receive buffer larger than the datagram can
        // be passed together with its received length.
        ByteBuffer buf = ByteBuffer.wrap(data, 0, length).order(ByteOrder.BIG_ENDIAN);
        buf.getShort();                          // magic (already checked)
        byte kind = buf.get();
        int flags = buf.get() & 0xff;
        long sessionToken = buf.getLong();
        int frameId = buf.getInt();
        // Masking with 0xffff reads the 16-bit counts as unsigned, so 0xFFFF becomes 65535 instead
        // of -1.
        int fragmentIndex = buf.getShort() & 0xffff;
        int fragmentCount = buf.getShort() & 0xffff;
        long timestampMicros = buf.getLong();
        // Rejecting a zero count and any index at or past the count lets MediaReassembler index
        // its fragment array with fragmentIndex once the counts match.
        if (fragmentCount <= 0 || fragmentIndex >= fragmentCount) return null;
        // The payload is copied into a new array, so the caller may reuse data for the next
        // receive.
        byte[] payload = new byte[length - 28];
        buf.get(payload);
        return new ParsedDatagram(kind, flags, sessionToken, frameId, fragmentIndex,
                fragmentCount, timestampMicros, payload);
    }

    // ---------------------------------------------------------------------
    // HEVC frame payload:
    //   paramSetCount:UInt8 | [paramSetLen:UInt16(BE) | paramSetData]... |
    //   [nalLen:UInt32(BE) | nalData]...
    // ---------------------------------------------------------------------
    private static final byte[] START_CODE = {0x00, 0x00, 0x00, 0x01};

    /**
     * Result of unpackHEVCToAnnexB: the parameter sets joined with start codes (or null), and the
     * slice data with its length prefixes replaced in place.
     */
    public static final class UnpackedHEVC {
        public final byte[] annexBConfig;   // null when no parameter sets were sent
        public final byte[] annexBSlices;

        public UnpackedHEVC(byte[] annexBConfig, byte[] annexBSlices) {
            this.annexBConfig = annexBConfig;
            this.annexBSlices = annexBSlices;
        }
    }

    /**
     * Converts a frame payload (parameter sets followed by length-prefixed NAL
     * units) into Annex B bytes, ready to hand to MediaCodec. Returns null on
     * malformed input.
     */
    public static UnpackedHEVC unpackHEVCToAnnexB(byte[] payload) {
        // Payload byte 0 is the number of parameter sets; 0 means none were sent, and annexBConfig
        // stays null.
        if (payload == null || payload.length < 1) return null;
        int pos = 0;
        int count = payload[pos++] & 0xff;
        byte[] cfg = null;
        if (count > 0) {
            ByteArrayOutputStream cfgOut = new ByteArrayOutputStream(128);
            for (int i = 0; i < count; i++) {
                // Each parameter set is a 2-byte big-endian length plus its data, and a prefix or
                // body running past the end rejects the whole payload; for example, 01 00 03 a b c
                // followed by slices gives the config 00 00 00 01 a b c.
                if (pos + 2 > payload.length) return null;
                int len = ((payload[pos] & 0xff) << 8) | (payload[pos + 1] & 0xff);
                pos += 2;
                if (pos + len > payload.length) return null;
                cfgOut.write(START_CODE, 0, 4);
                cfgOut.write(payload, pos, len);
                pos += len;
            }
            cfg = cfgOut.toByteArray();
        }
        // Whatever follows the parameter sets is the slice data; 4 bytes or fewer leaves no room
        // for a length prefix plus a NAL body, so the frame is rejected.
        int sliceLen = payload.length - pos;
        if (sliceLen <= 4) return null;

        // Only rewrite prefixes without growing the buffer.
        byte[] slices = new byte[sliceLen];
        System.arraycopy(payload, pos, slices, 0, sliceLen);
        int i = 0;
        // A 4-byte length prefix and a 4-byte start code are the same size, so each prefix is
        // overwritten where it stands: 00 00 00 05 plus 5 bytes becomes 00 00 00 01 plus the same
        // 5 bytes, and the walk jumps 9 bytes to the next prefix.
        while (i + 4 <= slices.length) {
            int nalLen = ((slices[i] & 0xff) << 24) | ((slices[i + 1] & 0xff) << 16) |
                    ((slices[i + 2] & 0xff) << 8) | (slices[i + 3] & 0xff);
            // The walk stops at the first length that is zero, negative when read as signed
            // 32-bit, or past the end; bytes from there on are returned unchanged.
            if (nalLen <= 0 || nalLen > slices.length - i - 4) break;
            slices[i] = 0; slices[i + 1] = 0; slices[i + 2] = 0; slices[i + 3] = 1;
            i += 4 + nalLen;
        }
        return new UnpackedHEVC(cfg, slices);
    }

    // ---------------------------------------------------------------------
    // macOS key codes + Android key translation
    // ---------------------------------------------------------------------
    private static final Map<Integer, Integer> KEY_MAP = new HashMap<>();

    static {
        // Keys are Android KeyEvent key codes, and values are macOS key codes; this static block is
        // the only place the map is written, at class initialization.
        KEY_MAP.put(KeyEvent.KEYCODE_A, 0x00);
        KEY_MAP.put(KeyEvent.KEYCODE_B, 0x0B);
        KEY_MAP.put(KeyEvent.KEYCODE_C, 0x08);
        KEY_MAP.put(KeyEvent.KEYCODE_D, 0x02);
        KEY_MAP.put(KeyEvent.KEYCODE_E, 0x0E);
        KEY_MAP.put(KeyEvent.KEYCODE_F, 0x03);
        KEY_MAP.put(KeyEvent.KEYCODE_G, 0x05);
        KEY_MAP.put(KeyEvent.KEYCODE_H, 0x04);
        KEY_MAP.put(KeyEvent.KEYCODE_I, 0x22);
        KEY_MAP.put(KeyEvent.KEYCODE_J, 0x26);
        KEY_MAP.put(KeyEvent.KEYCODE_K, 0x28);
        KEY_MAP.put(KeyEvent.KEYCODE_L, 0x25);
        KEY_MAP.put(KeyEvent.KEYCODE_M, 0x2E);
        KEY_MAP.put(KeyEvent.KEYCODE_N, 0x2D);
        KEY_MAP.put(KeyEvent.KEYCODE_O, 0x1F);
        KEY_MAP.put(KeyEvent.KEYCODE_P, 0x23);
        KEY_MAP.put(KeyEvent.KEYCODE_Q, 0x0C);
        KEY_MAP.put(KeyEvent.KEYCODE_R, 0x0F);
        KEY_MAP.put(KeyEvent.KEYCODE_S, 0x01);
        KEY_MAP.put(KeyEvent.KEYCODE_T, 0x11);
        KEY_MAP.put(KeyEvent.KEYCODE_U, 0x20);
        KEY_MAP.put(KeyEvent.KEYCODE_V, 0x09);
        KEY_MAP.put(KeyEvent.KEYCODE_W, 0x0D);
        KEY_MAP.put(KeyEvent.KEYCODE_X, 0x07);
        KEY_MAP.put(KeyEvent.KEYCODE_Y, 0x10);
        KEY_MAP.put(KeyEvent.KEYCODE_Z, 0x06);
        KEY_MAP.put(KeyEvent.KEYCODE_1, 0x12);
        KEY_MAP.put(KeyEvent.KEYCODE_2, 0x13);
        KEY_MAP.put(KeyEvent.KEYCODE_3, 0x14);
        KEY_MAP.put(KeyEvent.KEYCODE_4, 0x15);
        KEY_MAP.put(KeyEvent.KEYCODE_5, 0x17);
        KEY_MAP.put(KeyEvent.KEYCODE_6, 0x16);
        KEY_MAP.put(KeyEvent.KEYCODE_7, 0x1A);
        KEY_MAP.put(KeyEvent.KEYCODE_8, 0x1C);
        KEY_MAP.put(KeyEvent.KEYCODE_9, 0x19);
        KEY_MAP.put(KeyEvent.KEYCODE_0, 0x1D);
        KEY_MAP.put(KeyEvent.KEYCODE_ENTER, 0x24);
        KEY_MAP.put(KeyEvent.KEYCODE_ESCAPE, 0x35);
        KEY_MAP.put(KeyEvent.KEYCODE_DEL, 0x33); // Delete -> Backspace
        KEY_MAP.put(KeyEvent.KEYCODE_FORWARD_DEL, 0x75);
        KEY_MAP.put(KeyEvent.KEYCODE_TAB, 0x30);
        KEY_MAP.put(KeyEvent.KEYCODE_SPACE, 0x31);
        KEY_MAP.put(KeyEvent.KEYCODE_MINUS, 0x1B);
        KEY_MAP.put(KeyEvent.KEYCODE_EQUALS, 0x18);
        KEY_MAP.put(KeyEvent.KEYCODE_LEFT_BRACKET, 0x21);
        KEY_MAP.put(KeyEvent.KEYCODE_RIGHT_BRACKET, 0x1E);
        KEY_MAP.put(KeyEvent.KEYCODE_BACKSLASH, 0x2A);
        KEY_MAP.put(KeyEvent.KEYCODE_SEMICOLON, 0x29);
        KEY_MAP.put(KeyEvent.KEYCODE_APOSTROPHE, 0x27);
        KEY_MAP.put(KeyEvent.KEYCODE_GRAVE, 0x32);
        KEY_MAP.put(KeyEvent.KEYCODE_COMMA, 0x2B);
        KEY_MAP.put(KeyEvent.KEYCODE_PERIOD, 0x2F);
        KEY_MAP.put(KeyEvent.KEYCODE_SLASH, 0x2C);
        KEY_MAP.put(KeyEvent.KEYCODE_DPAD_LEFT, 0x7B);
        KEY_MAP.put(KeyEvent.KEYCODE_DPAD_RIGHT, 0x7C);
        KEY_MAP.put(KeyEvent.KEYCODE_DPAD_DOWN, 0x7D);
        KEY_MAP.put(KeyEvent.KEYCODE_DPAD_UP, 0x7E);
        KEY_MAP.put(KeyEvent.KEYCODE_MOVE_HOME, 0x73);
        KEY_MAP.put(KeyEvent.KEYCODE_MOVE_END, 0x77);
        KEY_MAP.put(KeyEvent.KEYCODE_PAGE_UP, 0x74);
        KEY_MAP.put(KeyEvent.KEYCODE_PAGE_DOWN, 0x79);
        KEY_MAP.put(KeyEvent.KEYCODE_F1, 0x7A);
        KEY_MAP.put(KeyEvent.KEYCODE_F2, 0x78);
        KEY_MAP.put(KeyEvent.KEYCODE_F3, 0x63);
        KEY_MAP.put(KeyEvent.KEYCODE_F4, 0x76);
        KEY_MAP.put(KeyEvent.KEYCODE_F5, 0x60);
        KEY_MAP.put(KeyEvent.KEYCODE_F6, 0x61);
        KEY_MAP.put(KeyEvent.KEYCODE_F7, 0x62);
        KEY_MAP.put(KeyEvent.KEYCODE_F8, 0x64);
        KEY_MAP.put(KeyEvent.KEYCODE_F9, 0x65);
        KEY_MAP.put(KeyEvent.KEYCODE_F10, 0x6D);
        KEY_MAP.put(KeyEvent.KEYCODE_F11, 0x67);
        KEY_MAP.put(KeyEvent.KEYCODE_F12, 0x6F);
        KEY_MAP.put(KeyEvent.KEYCODE_CTRL_LEFT, 0x3B);
        KEY_MAP.put(KeyEvent.KEYCODE_CTRL_RIGHT, 0x3E);
        KEY_MAP.put(KeyEvent.KEYCODE_SHIFT_LEFT, 0x38);
        KEY_MAP.put(KeyEvent.KEYCODE_SHIFT_RIGHT, 0x3C);
        KEY_MAP.put(KeyEvent.KEYCODE_ALT_LEFT, 0x3A); // Left Alt -> Option
        KEY_MAP.put(KeyEvent.KEYCODE_ALT_RIGHT, 0x3D);
        KEY_MAP.put(KeyEvent.KEYCODE_META_LEFT, 0x37); // Left Meta/Windows -> Command
        KEY_MAP.put(KeyEvent.KEYCODE_META_RIGHT, 0x36);
    }

    /** Translates an Android keyCode to a macOS key code, or null if unmapped. */
    public static Integer macKeyCodeForAndroid(int keyCode, boolean isMetaAsCommand) {
        // With isMetaAsCommand, Alt and Meta swap roles: each returns the code that KEY_MAP gives
        // the other key on the same side (Left Alt gets Left Meta's 0x37), so
        // modifiersFromKeyEvent should get the same flag to keep key codes and MOD_ bits in
        // agreement.
        if (isMetaAsCommand) {
            if (keyCode == KeyEvent.KEYCODE_ALT_LEFT) return 0x37;   // Left Alt -> Left Command
            if (keyCode == KeyEvent.KEYCODE_META_LEFT) return 0x3A;  // Left Meta -> Option
            if (keyCode == KeyEvent.KEYCODE_ALT_RIGHT) return 0x36;  // Right Alt -> Right Command
            if (keyCode == KeyEvent.KEYCODE_META_RIGHT) return 0x3D; // Right Meta -> Option
        }
        // An unmapped key code returns null from the map lookup, never a default code.
        return KEY_MAP.get(keyCode);
    }

    /** Builds the modifier bitmask from an Android KeyEvent's meta state. */
    public static int modifiersFromKeyEvent(KeyEvent event, boolean isMetaAsCommand,
                                            int additionalModifiers) {
        // Starts from additionalModifiers, so bits the caller passes are always kept and only ORed
        // with the event's meta state.
        int modifiers = additionalModifiers;
        if (event.isShiftPressed()) modifiers |= MOD_SHIFT;
        if (event.isCtrlPressed()) modifiers |= MOD_CONTROL;
        boolean alt = event.isAltPressed();
        boolean meta = event.isMetaPressed();
        // Mirrors the key swap in macKeyCodeForAndroid: with isMetaAsCommand, Alt sets MOD_COMMAND
        // and Meta sets MOD_OPTION; with both pressed, the result is MOD_COMMAND | MOD_OPTION
        // either way.
        if (isMetaAsCommand) {
            if (alt) modifiers |= MOD_COMMAND;
            if (meta) modifiers |= MOD_OPTION;
        } else {
            if (alt) modifiers |= MOD_OPTION;
            if (meta) modifiers |= MOD_COMMAND;
        }
        return modifiers;
    }

    /**
     * Converts ASCII text to (macKeyCode, shift) pairs, shift being 1 or 0.
     * Unmapped characters are skipped; uppercase letters carry shift.
     */
    public static List<int[]> asciiStringToMacKeys(String text) {
        List<int[]> out = new ArrayList<>();
        // Works one char at a time; characters that match no case, such as tab or a carriage
        // return, add nothing to the list.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Shift starts from the character's case, and punctuation then overrides it: "A!"
            // gives {0x00,1} and {0x12,1}, while "a1" gives {0x00,0} and {0x12,0}.
            boolean shift = Character.isUpperCase(ch);
            char base = Character.toLowerCase(ch);
            int key = -1;
            switch (base) {
                case 'a': key = 0x00; break; case 's': key = 0x01; break;
                case 'd': key = 0x02; break; case 'f': key = 0x03; break;
                case 'h': key = 0x04; break; case 'g': key = 0x05; break;
                case 'z': key = 0x06; break; case 'x': key = 0x07; break;
                case 'c': key = 0x08; break; case 'v': key = 0x09; break;
                case 'b': key = 0x0B; break; case 'q': key = 0x0C; break;
                case 'w': key = 0x0D; break; case 'e': key = 0x0E; break;
                case 'r': key = 0x0F; break; case 'y': key = 0x10; break;
                case 't': key = 0x11; break; case 'o': key = 0x1F; break;
                case 'u': key = 0x20; break; case 'i': key = 0x22; break;
                case 'p': key = 0x23; break; case 'l': key = 0x25; break;
                case 'j': key = 0x26; break; case 'k': key = 0x28; break;
                case 'n': key = 0x2D; break; case 'm': key = 0x2E; break;
                case '1': key = 0x12; break; case '2': key = 0x13; break;
                case '3': key = 0x14; break; case '4': key = 0x15; break;
                case '5': key = 0x17; break; case '6': key = 0x16; break;
                case '7': key = 0x1A; break; case '8': key = 0x1C; break;
                case '9': key = 0x19; break; case '0': key = 0x1D; break;
                case ' ': key = 0x31; break; case '\n': key = 0x24; break;
                case '-': key = 0x1B; shift = false; break;
                case '=': key = 0x18; shift = false; break;
                case '[': key = 0x21; shift = false; break;
                case ']': key = 0x1E; shift = false; break;
                case '\\': key = 0x2A; shift = false; break;
                case ';': key = 0x29; shift = false; break;
                case '\'': key = 0x27; shift = false; break;
                case ',': key = 0x2B; shift = false; break;
                case '.': key = 0x2F; shift = false; break;
                case '/': key = 0x2C; shift = false; break;
                case '`': key = 0x32; shift = false; break;
                // shifted symbols
                case '!': key = 0x12; shift = true; break;
                case '@': key = 0x13; shift = true; break;
                case '#': key = 0x14; shift = true; break;
                case '$': key = 0x15; shift = true; break;
                case '%': key = 0x17; shift = true; break;
                case '^': key = 0x16; shift = true; break;
                case '&': key = 0x1A; shift = true; break;
                case '*': key = 0x1C; shift = true; break;
                case '(': key = 0x19; shift = true; break;
                case ')': key = 0x1D; shift = true; break;
                case '_': key = 0x1B; shift = true; break;
                case '+': key = 0x18; shift = true; break;
                case ':': key = 0x29; shift = true; break;
                case '"': key = 0x27; shift = true; break;
                case '?': key = 0x2C; shift = true; break;
                default: break;
            }
            // key stays -1 when no case matched, so the character is dropped and the output can be
            // shorter than the text.
            if (key >= 0) {
                out.add(new int[]{key, shift ? 1 : 0});
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // Video reassembly
    // ---------------------------------------------------------------------
    public static final class ReassembledFrame {
        /**
         * For a multi-fragment frame, flags and timestampMicros come from the first fragment seen;
         * for a single-fragment frame, they come from that packet.
         */
        public final int frameId;
        public final int flags;
        public final long timestampMicros;
        public final byte[] data;
        /** True when frames were skipped since the last delivered one. */
        public final boolean gapDetected;

        public ReassembledFrame(int frameId, int flags, long timestampMicros, byte[] data, boolean gapDetected) {
            this.frameId = frameId; this.flags = flags; this.timestampMicros = timestampMicros;
            this.data = data; this.gapDetected = gapDetected;
        }
    }

    /** Reassembles fragmented frames. */
    public static final class MediaReassembler {
        /**
         * Incomplete frames keyed by frameId; every access happens inside a synchronized method of
         * this instance.
         */
        private final Map<Integer, Partial> partials = new HashMap<>();
        /**
         * frameId of the last frame returned, null until the first delivery and again after reset;
         * packets at or before it are discarded.
         */
        private Integer lastDeliveredId = null;

        /**
         * Clears both the partial frames and the delivery cursor, so the next packet is accepted
         * whatever its frameId, as if the stream had just started.
         */
        public synchronized void reset() {
            partials.clear();
            lastDeliveredId = null;
        }

        /** Feeds one packet; returns a frame once all its fragments arrived, else null. */
        public synchronized ReassembledFrame ingest(ParsedDatagram pk) {
            // The difference is taken as signed 32-bit, so ordering survives wrap-around: with
            // lastDeliveredId 2147483647, frameId -2147483648 gives a difference of 1 and is
            // accepted, while a repeat of 2147483647 gives 0 and is dropped.
            if (lastDeliveredId != null && (int) (pk.frameId - lastDeliveredId) <= 0) {
                return null; // stale or duplicate (signed 32-bit wrap math)
            }
            // A single fragment is already a complete frame: it is returned at once, and partials
            // is touched only by pruning.
            if (pk.fragmentCount == 1) {
                boolean gap = advanceAndCheckGap(pk.frameId);
                prune(pk.frameId);
                return new ReassembledFrame(pk.frameId, pk.flags, pk.timestampMicros, pk.payload, gap);
            }
            Partial partial = partials.get(pk.frameId);
            if (partial == null) {
                partial = new Partial(pk.flags, pk.timestampMicros, pk.fragmentCount);
                partials.put(pk.frameId, partial);
            }
            // The array was sized from the first fragment seen for this frameId; a later packet
            // claiming a different count is dropped, and the existing partial is kept.
            if (pk.fragmentCount != partial.frags.length) {
                return null; // fragment count disagrees with the frame's first fragment
            }
            // A duplicate fragment neither overwrites the first copy nor counts twice, so received
            // reaches frags.length only once every index has arrived.
            if (partial.frags[pk.fragmentIndex] == null) {
                partial.frags[pk.fragmentIndex] = pk.payload;
                partial.received++;
            }
            // The entry is removed before assembly, and the cursor then moves to this frameId, so
            // a late duplicate hits the stale check instead of starting a new partial.
            if (partial.received == partial.frags.length) {
                partials.remove(pk.frameId);
                int total = 0;
                // Fragments are joined in index order whatever their arrival order: sizes 1200,
                // 1200 and 300 give a 2700-byte frame.
                for (byte[] f : partial.frags) total += f.length;
                byte[] full = new byte[total];
                int offset = 0;
                for (byte[] f : partial.frags) {
                    System.arraycopy(f, 0, full, offset, f.length);
                    offset += f.length;
                }
                // The cursor advances first, so the prune call can then drop every partial at or
                // before this frame, none of which could complete any longer.
                boolean gap = advanceAndCheckGap(pk.frameId);
                prune(pk.frameId);
                return new ReassembledFrame(pk.frameId, partial.flags, partial.timestampMicros, full, gap);
            }
            // Above 14 pending partials, prune(null) removes only entries older than 65 ms, so
            // newer partials remain even when their number stays above 14.
            if (partials.size() > 14) prune(null);
            return null;
        }

        /**
         * Reports a gap when this frame is not exactly one after the last delivered one: after 5,
         * frame 6 gives false and frame 8 gives true. The first frame after construction or reset
         * never reports a gap, and the +1 wraps, so -2147483648 right after 2147483647 is not a
         * gap.
         */
        private boolean advanceAndCheckGap(int frameId) {
            boolean gap = lastDeliveredId != null && frameId != lastDeliveredId + 1;
            lastDeliveredId = frameId;
            return gap;
        }

        /**
         * Removes partials whose frameId is at or before newestFrameId (the same signed 32-bit
         * comparison as in ingest) or that were created more than 65,000,000 ns (65 ms) ago; with
         * null, only the age test applies.
         */
        private void prune(Integer newestFrameId) {
            long nowNs = System.nanoTime();
            Iterator<Map.Entry<Integer, Partial>> iterator = partials.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Partial> e = iterator.next();
                boolean stale = newestFrameId != null && (int) (e.getKey() - newestFrameId) <= 0;
                boolean expired = nowNs - e.getValue().createdAtNs > 65_000_000L;
                if (stale || expired) iterator.remove();
            }
        }

        /**
         * State for one incomplete frame: the first fragment's flags and timestamp, one slot per
         * fragment index, and the number of filled slots.
         */
        private static final class Partial {
            final int flags;
            final long timestampMicros;
            final byte[][] frags;
            int received = 0;
            /**
             * Set when the partial is created from the first fragment seen; the 65 ms age test in
             * prune measures from this moment.
             */
            final long createdAtNs = System.nanoTime();

            Partial(int flags, long timestampMicros, int fragmentCount) {
                this.flags = flags; this.timestampMicros = timestampMicros;
                this.frags = new byte[fragmentCount][];
            }
        }
    }
}
