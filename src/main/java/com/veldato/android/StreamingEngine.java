/*
 * Runs one remote-display connection: a control thread opens the secure channel, sends a hello and
 * reads host messages, while one writer thread drains a bounded queue onto that channel. An
 * accepted auth result starts the UDP media loop, the audio track, a once-a-second telemetry and
 * watchdog thread, and clipboard sync. Video is reassembled and fed to an HEVC decoder guarded by
 * codecLock. Every thread captures a generation number and stops once it no longer matches, and
 * all failures pass through handleDrop, which retries from a backoff table or reports a final
 * disconnect.
 */
package com.veldato.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Orchestrates one connection: the encrypted control channel plus the encrypted
 * UDP media path (HEVC video + PCM audio). Blocking I/O lives on private threads.
 */
public final class StreamingEngine {

    /** Events are marshaled onto the main looper. */
    public interface Listener {
        /**
         * Every callback is posted through mainHandler, so implementations run on the main thread
         * and never on the I/O threads.
         */
        void onConnecting(String status);
        void onPaired(String hostName);
        void onReconnecting(String status);
        void onStreamingStarted(String host, int videoWidth, int videoHeight);
        void onVideoSizeChanged(int width, int height);
        void onTelemetry(int fps, double rttMs, double bitrateMbps);
        /**
         * Also used by notifyError for validation failures and by disconnect, where reason is null
         * when connect tears down a previous session.
         */
        void onDisconnected(String reason);
    }

    // Silence watchdogs for the control channel and the media path.
    private static final long CONTROL_SILENCE_NANOS = 5_000_000_000L;
    /**
     * Both are checked only on the one-second telemetry tick, so a drop is noticed between 5 and
     * about 6 seconds (control) or 3.5 and about 4.5 seconds (media) after the last packet.
     */
    private static final long MEDIA_SILENCE_NANOS = 3_500_000_000L;

    // Backoff schedule for dropped connections.
    private static final double[] RECONNECT_DELAYS =
            {0.5, 1, 2, 4, 6, 8, 8}; // seconds

    /**
     * The application context is held rather than the caller's, so the engine does not keep an
     * activity alive.
     */
    private final Context appContext;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SecureSession.Identity identity;
    private final PairedHosts pairedHosts;

    private final AtomicBoolean active = new AtomicBoolean(false);
    // Monotonic attempt generation: any stale callback (a dying socket's read loop,
    // a retry scheduled before a disconnect) sees a mismatch and self-silences.
    private final AtomicInteger sessionGen = new AtomicInteger(0);
    /**
     * Each media loop captures the value when it starts and exits once the counter moves on.
     * Incrementing it retires the current loop without touching sessionGen, which lets the
     * watchdog restart only the UDP path.
     */
    private final AtomicInteger udpEpoch = new AtomicInteger(0);
    // PLI coalescing: storms collapse into one keyframe request per 180 ms.
    private final AtomicLong lastPliNanos = new AtomicLong(0);

    /**
     * Counts frames rendered from the decoder. The telemetry thread reads it and resets it to zero
     * once a second, so the value it reports is frames per second.
     */
    private final AtomicInteger decodedFpsCounter = new AtomicInteger(0);
    /**
     * Stamped on every control payload received and media datagram accepted. The watchdog compares
     * both against System.nanoTime().
     */
    private final AtomicLong lastControlNanos = new AtomicLong(0);
    private final AtomicLong lastMediaNanos = new AtomicLong(0);
    /**
     * Written by the control read thread on pong and bitrateChanged messages, and read by the
     * telemetry thread, hence volatile.
     */
    private volatile double latestRttMs = 0.0;
    private volatile double adaptiveMbps = 0.0;

    private volatile SecureChannel channel;
    private volatile DatagramSocket udpSocket;
    private volatile InetAddress remoteInetAddress;
    /**
     * Default only; replaced by udpServerPort from each accepted auth result before the media loop
     * connects.
     */
    private int remoteUdpPort = RemoteProtocol.DEFAULT_UDP_PORT;
    /**
     * Zero means no authenticated session: sendUdpPunch refuses to send with it, and
     * releaseConnectionResources resets it to zero.
     */
    private volatile long sessionToken = 0;

    // Connection parameters.
    private String host = "";
    private int port = RemoteProtocol.DEFAULT_CONTROL_PORT;
    private volatile String pairingPin;
    private int reconnectAttempt = 0;
    /**
     * Kept so a reconnect hello carries the latest settings, including ones applied through
     * reconfigureLive.
     */
    private volatile JSONObject currentDesiredConfig;
    private String deviceName = "Android";
    private String clientUuid = "";
    private int streamWidth = 1920, streamHeight = 1200;

    // Decoder state — created lazily on csd change, rebuilt on parameter sets.
    private volatile Surface renderSurface;
    private MediaCodec videoCodec;
    /**
     * The parameter sets the running decoder was built with. A keyframe whose config differs byte
     * for byte forces a rebuild, and releaseCodecLocked clears this so the next config always
     * rebuilds.
     */
    private byte[] configuredCsd;
    /**
     * Guards videoCodec, configuredCsd and writes to renderSurface, so decoding on the media
     * thread cannot overlap a surface change or codec release from another thread.
     */
    private final Object codecLock = new Object();

    private AudioTrack audioTrack;
    private volatile boolean audioMuted = false;

    private ClipboardManager clipboardManager;
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = this::pushLocalClipboardIfChanged;
    /**
     * Shared by both directions: text received from the host stores its hash here, so when the
     * local clipboard listener then fires for that same text, it is not sent back if the hashes
     * are equal.
     */
    private String lastSyncedClipboardHash = "";

    public StreamingEngine(Context context, Listener listener,
                           SecureSession.Identity identity, PairedHosts pairedHosts) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        this.identity = identity;
        this.pairedHosts = pairedHosts;
        // May be null. Every clipboard path checks for null before use.
        this.clipboardManager = (ClipboardManager)appContext.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public boolean isActive() { return active.get(); }
    public void setAudioMuted(boolean muted) { this.audioMuted = muted; }

    // ---- Render surface lifecycle ----

    public void attachSurface(Surface surface) {
        synchronized (codecLock) {
            renderSurface = surface;
            // With no codec yet, only the surface is recorded, and the next parameter set builds a
            // decoder against it.
            if (videoCodec != null && surface != null && surface.isValid()) {
                try {
                    videoCodec.setOutputSurface(surface); // seamless re-attach
                    // A decoder moved to a new surface has no reference frame to show, so a
                    // keyframe is requested to repaint quickly.
                    requestKeyframeThrottled();
                } catch (Exception ignore) {
                    releaseCodecLocked(); // rebuilt from config data on the next csd
                    requestKeyframeThrottled();
                }
            }
        }
    }

    public void detachSurface() {
        synchronized (codecLock) {
            renderSurface = null;
            // Dropping the decoder here also clears configuredCsd, so decoding resumes only after
            // a re-attach and a fresh parameter set.
            releaseCodecLocked(); // never decode against a dying surface
        }
    }

    // ---- Public control surface ----

    public void connect(String host, int port, String pin, String deviceName, String clientUuid,
                        int videoWidth, int videoHeight, int videoMaxBitrateMbps, int videoMaxFrameRate,
                        boolean lowLatency, boolean spatialAudioEnabled) {
        // Tears down any earlier session first and advances sessionGen, so old threads and pending
        // retries go quiet before new state is written.
        disconnect(null);

        String normalizedPin = pin == null ? "" : pin.trim();
        // An empty PIN means connect to an already paired host. Anything else must be exactly six
        // ASCII digits, so a value like " 12345 " fails after trimming.
        if (!normalizedPin.isEmpty() && !normalizedPin.matches("\\d{6}")) {
            notifyError("The pairing PIN is 6 digits. Leave it empty to reconnect to a Mac you've already paired with.");
            return;
        }

        try {
            this.pairingPin = normalizedPin.isEmpty() ? null : normalizedPin;
            this.host = host.trim();
            this.port = port;
            this.deviceName = deviceName;
            this.clientUuid = clientUuid;
            // Rounds down to a multiple of 4, then applies the floor. For example 1366 becomes
            // 1364 and stays, while 1000 becomes 1280. Height works the same way with a floor of
            // 800.
            this.streamWidth = Math.max(1280, videoWidth & ~0x3);
            this.streamHeight = Math.max(800, videoHeight & ~0x3);
            // Muting follows the spatial-audio flag: with it off, PCM packets are still received
            // but never written to the track.
            this.audioMuted = !spatialAudioEnabled;
            this.currentDesiredConfig = RemoteProtocol.makeConfigJSON(
                    this.streamWidth, this.streamHeight, 2.0,
                    videoMaxFrameRate, videoMaxBitrateMbps, lowLatency, spatialAudioEnabled);
        } catch (Exception e) {
            notifyError("Invalid configuration: " + e.getMessage());
            return;
        }

        // Set only after validation succeeds, because enqueueRawControlPayload drops everything
        // while inactive.
        active.set(true);
        reconnectAttempt = 0;
        sendQueue.clear();
        mainHandler.post(() -> listener.onConnecting("Connecting to " + this.host + ":" + this.port + "…"));
        startAttempt(false);
    }

    public void disconnect(String reason) {
        // getAndSet makes the disconnect callback fire at most once per active period, even if a
        // user stop and a failure-driven stop happen together.
        boolean wasActive = active.getAndSet(false);
        sessionGen.incrementAndGet(); // invalidate every live attempt and scheduled retry
        sendQueue.clear(); // don't resend config from a dead session on reconnect
        // Listener removal is posted to the main thread, the same thread where startClipboardSync
        // adds it, so add and remove stay in order.
        mainHandler.post(() -> {
            if (clipboardManager != null) {
                try { clipboardManager.removePrimaryClipChangedListener(clipListener); } catch (Exception ignore) { }
            }
        });
        releaseConnectionResources();
        if (wasActive) {
            mainHandler.post(() -> listener.onDisconnected(reason));
        }
    }

    // ---- Control channel sending ----

    // Capacity-bounded queue drained by one writer thread, so caller threads never
    // block on the wire and a wedged socket can't grow an unbounded backlog.
    // When full, the oldest payload is dropped.
    private final BlockingDeque<byte[]> sendQueue = new LinkedBlockingDeque<>(512);

    /**
     * Ignored when inactive or when payload is null. When the queue already holds 512 entries, the
     * head is polled and the new payload offered again, so the newest messages survive a stalled
     * writer.
     */
    public void enqueueRawControlPayload(byte[] payload) {
        if (!active.get() || payload == null) return;
        if (!sendQueue.offer(payload)) { sendQueue.poll(); sendQueue.offer(payload); }
    }

    /** Apply settings live to an established session. */
    public void reconfigureLive(int width, int height, int videoMaxBitrateMbps,
                                int videoMaxFrameRate, boolean lowLatency, boolean spatialAudioEnabled) {
        // Takes effect at once on the receive side, whatever the host does with the new config.
        this.audioMuted = !spatialAudioEnabled;
        try {
            JSONObject config = RemoteProtocol.makeConfigJSON(
                    width, height, 2.0, videoMaxFrameRate, videoMaxBitrateMbps,
                    lowLatency, spatialAudioEnabled);
            this.currentDesiredConfig = config;
            // Errors while building or queueing the config are swallowed, leaving the live session
            // as it was while the stored config still changes if building succeeded.
            enqueueRawControlPayload(RemoteProtocol.makeConfigureStream(config));
        } catch (Exception ignore) { }
    }

    // 180 ms coalescing window: one dropped frame shouldn't trigger an IDR storm.
    public void requestKeyframeThrottled() {
        long now = System.nanoTime();
        long previous = lastPliNanos.get();
        // For example, a request at 0 ms is queued, one at 100 ms returns here, and one at 200 ms
        // is queued again.
        if (now - previous < 180_000_000L) return;
        // compareAndSet lets only one of several racing threads win a given window, so
        // simultaneous gap detections and surface changes produce a single request.
        if (lastPliNanos.compareAndSet(previous, now)) {
            try { enqueueRawControlPayload(RemoteProtocol.makeRequestKeyframe()); } catch (Exception ignore) { }
        }
    }

    /**
     * True only while the engine is active and no later attempt, retry or disconnect has advanced
     * the generation past gen.
     */
    private boolean isCurrent(int gen) {
        return active.get() && sessionGen.get() == gen;
    }

    // ---- Reconnection ----

    private void startAttempt(boolean isReconnect) {
        // Each attempt gets a new generation, and every thread it spawns receives that number and
        // checks it with isCurrent.
        int gen = sessionGen.incrementAndGet();
        Thread t = new Thread(() -> runControlLoop(gen, isReconnect), "VeldaTo-Control");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Any failure on the control channel lands here. Recoverable drops schedule a
     * reconnect from the backoff schedule; rejections and host disconnects, or an
     * exhausted schedule, stop cleanly instead.
     */
    private synchronized void handleDrop(int gen, String reason, boolean canReconnect) {
        // Several threads of one attempt (reader, writer, watchdog) can fail together. They take
        // turns on the engine's lock, and only the first to arrive while the generation is still
        // current acts, because each branch below moves sessionGen forward.
        if (!isCurrent(gen)) return;
        releaseConnectionResources();
        sendQueue.clear();

        // The table has seven delays summing to 29.5 seconds. reconnectAttempt returns to zero
        // only when an auth result is accepted, so a run of failures without reaching auth uses up
        // the schedule.
        if (canReconnect && reconnectAttempt < RECONNECT_DELAYS.length) {
            double delaySeconds = RECONNECT_DELAYS[reconnectAttempt];
            long delayMillis = (long)(delaySeconds * 1000);
            reconnectAttempt++;
            int attempt = reconnectAttempt;
            // Retiring this generation now means the failing attempt's other threads return early
            // from handleDrop. The delayed task then starts a new attempt only if no disconnect or
            // other drop moved the counter in the meantime.
            int retryGen = sessionGen.incrementAndGet(); // this attempt is dead; start its heir
            mainHandler.post(() -> listener.onReconnecting("Connection lost (" + reason
                    + "). Reconnecting, attempt " + attempt + " of " + RECONNECT_DELAYS.length + "…"));
            mainHandler.postDelayed(() -> {
                if (!active.get() || sessionGen.get() != retryGen) return; // user cancelled
                startAttempt(true);
            }, delayMillis);
        } else {
            // Out of retries or not retryable: stop cleanly.
            disconnect(canReconnect ? ("Couldn't reconnect: " + reason) : reason);
        }
    }

    private void runControlLoop(int gen, boolean isReconnect) {
        SecureChannel ch;
        try {
            // remoteInetAddress is assigned while the arguments are evaluated, before the
            // handshake. A name resolution failure throws UnknownHostException into the generic
            // catch below, which is retried.
            ch = SecureChannel.open(
                    remoteInetAddress = InetAddress.getByName(host), port, identity, pairingPin, pairedHosts, deviceName);
        } catch (SecureChannel.HandshakeFailure e) {
            // Handshake failures are retried only during a reconnect and only for timeouts. On a
            // first connect, or for any other kind, the session stops with the failure's own
            // message.
            handleDrop(gen, e.userMessage(),
                    isReconnect && e.kind == SecureChannel.HandshakeFailure.Kind.TIMEOUT);
            return;
        } catch (Exception e) {
            handleDrop(gen, describe(e), true);
            return;
        }

        // A disconnect may have happened during the handshake. The new channel is then closed
        // instead of being published.
        if (!isCurrent(gen)) { ch.close(); return; }
        channel = ch;
        lastControlNanos.set(System.nanoTime());

        if (ch.wasPairing) {
            boolean saved = pairedHosts.add(ch.hostName, ch.hostPublicKey);
            // Cleared even if saving failed, so later retries of this session connect as a paired
            // host rather than sending the PIN again.
            pairingPin = null; // never reuse a single-use PIN for auto-reconnect
            mainHandler.post(() -> listener.onPaired(ch.hostName));
            if (!saved) {
                mainHandler.post(() -> listener.onConnecting(
                        "Paired, but this phone couldn't save the pairing, so you'll need to pair again next time."));
            }
        }

        startWriter(gen, ch);

        try {
            // Queued rather than sent directly so that all writes go through the writer thread.
            // The reconnect flag tells the host whether this is a resumed session.
            enqueueRawControlPayload(RemoteProtocol.makeHello(deviceName, clientUuid, currentDesiredConfig, false, isReconnect));
            // Control read loop.
            while (isCurrent(gen)) {
                byte[] payload = ch.receive();
                lastControlNanos.set(System.nanoTime());
                handleControlPayload(gen, ch, payload);
            }
        } catch (Exception e) {
            handleDrop(gen, describe(e), true);
        }
    }

    /** The single thread allowed to write to the control socket. */
    private void startWriter(int gen, SecureChannel ch) {
        Thread t = new Thread(() -> {
            try {
                while (isCurrent(gen)) {
                    // Blocks until a payload arrives. The check after take keeps a writer from a
                    // superseded attempt from sending that payload on its old channel; it hands the
                    // payload back to the front of the queue for the current attempt's writer.
                    byte[] payload = sendQueue.take();
                    if (!isCurrent(gen)) { sendQueue.offerFirst(payload); return; }
                    ch.send(payload);
                }
            } catch (Exception e) {
                handleDrop(gen, describe(e), true);
            }
        }, "VeldaTo-CtrlWriter");
        // Control messages such as keyframe requests and pings are latency-sensitive, so the
        // writer runs at the highest Java thread priority.
        t.setPriority(Thread.MAX_PRIORITY);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Turns common socket errors into short phrases for the reconnect and disconnect text. Any
     * other exception falls back to its message, or to its class name when the message is null or
     * empty.
     */
    private static String describe(Exception e) {
        String msg = e.getMessage();
        if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
            return "can't reach the Mac";
        }
        if (e instanceof EOFException) return "the Mac closed the connection";
        if (e instanceof UnknownHostException) return "unknown host";
        return msg != null && !msg.isEmpty() ? msg : e.getClass().getSimpleName();
    }

    private void handleControlPayload(int gen, SecureChannel ch, byte[] payload) throws Exception {
        // Host feedback: a type byte of 1 followed by UTF-8 JSON.
        if (payload.length >= 2 && payload[0] == 1) {
            String json = new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8);
            JSONObject object = new JSONObject(json);

            if (object.has("authResult")) {
                JSONObject result = object.getJSONObject("authResult");
                if (!result.optBoolean("accepted", false)) {
                    String reason = result.optString("reason", "The Mac refused the connection.");
                    handleDrop(gen, reason, false); // rejection: do not retry
                    return;
                }

                // Read the session token from the raw text as an unsigned 64-bit value.
                Pattern tokenPattern = Pattern.compile("\"sessionToken\"\\s*:\\s*(\\d+)");
                Matcher matcher = tokenPattern.matcher(json);
                if (!matcher.find()) throw new IllegalStateException("authResult without session token");
                sessionToken = Long.parseUnsignedLong(matcher.group(1));
                remoteUdpPort = result.optInt("udpServerPort", RemoteProtocol.DEFAULT_UDP_PORT);

                reconnectAttempt = 0; // a healthy session resets the retry budget
                JSONObject activeConfig = result.optJSONObject("activeConfig");
                if (activeConfig != null) {
                    streamWidth = activeConfig.optInt("width", streamWidth);
                    streamHeight = activeConfig.optInt("height", streamHeight);
                }

                // Resetting the media watchdog here gives the new UDP path a full 3.5 seconds to
                // deliver before it is restarted.
                lastMediaNanos.set(System.nanoTime());
                // Order matters: the audio track must exist before the media loop can write PCM,
                // and the session token and UDP port above must be set before the loop captures
                // and uses them.
                startAudioTrack();
                startUdpMediaLoop(gen, ch);
                startTelemetryAndKeepaliveLoop(gen, ch);
                startClipboardSync();

                int startedWidth = streamWidth, startedHeight = streamHeight;
                mainHandler.post(() -> listener.onStreamingStarted(remoteInetAddress.getHostAddress(), startedWidth, startedHeight));
            }
            else if (object.has("streamReconfigured")) {
                JSONObject payloadObj = object.getJSONObject("streamReconfigured").optJSONObject("_0");
                if (payloadObj != null) {
                    int w = payloadObj.optInt("width", streamWidth);
                    int h = payloadObj.optInt("height", streamHeight);
                    streamWidth = w; streamHeight = h;
                    mainHandler.post(() -> listener.onVideoSizeChanged(w, h));
                }
            }
            else if (object.has("pong")) {
                // Pings carry System.nanoTime() in microseconds, and the host echoes it back. For
                // example, sent 1,000,000 and now 1,012,500 gives 12.5 ms. Missing or future
                // timestamps leave the last value unchanged.
                long sentMicros = object.getJSONObject("pong").optLong("clientTimestampMicros", 0);
                long nowMicros = System.nanoTime() / 1000L;
                if (sentMicros > 0 && nowMicros >= sentMicros) {
                    latestRttMs = (nowMicros - sentMicros) / 1000.0;
                }
            }
            else if (object.has("bitrateChanged")) {
                int kbps = object.getJSONObject("bitrateChanged").optInt("kbps", 0);
                // Converted from kbps, so 8500 becomes 8.5 Mbps. The value is only reported
                // through telemetry.
                adaptiveMbps = kbps / 1000.0;
            }
            else if (object.has("clipboardUpdate")) {
                JSONObject payloadObj = object.getJSONObject("clipboardUpdate").optJSONObject("_0");
                if (payloadObj != null && payloadObj.has("text")) {
                    JSONObject textObj = payloadObj.getJSONObject("text");
                    String text = textObj.optString("_0", "");
                    String hash = textObj.optString("contentHash", "");
                    // Empty text is ignored, and a hash equal to the last one synced is skipped so
                    // repeated updates don't rewrite the clipboard.
                    if (!text.isEmpty() && !hash.equals(lastSyncedClipboardHash)) {
                        lastSyncedClipboardHash = hash;
                        mainHandler.post(() -> {
                            if (clipboardManager != null) {
                                // Setting the clipboard also triggers the local change listener,
                                // and the stored hash is what stops that text from going straight
                                // back out.
                                clipboardManager.setPrimaryClip(ClipData.newPlainText("Mac-Control", text));
                            }
                        });
                    }
                }
            }
            else if (object.has("disconnect")) {
                String reason = object.getJSONObject("disconnect").optString("reason", "Disconnected by host.");
                handleDrop(gen, reason, false); // clean shutdown: do not retry
            }
        }
    }

    // ---- UDP media path ----

    private void startUdpMediaLoop(int gen, SecureChannel ch) {
        // Incrementing first retires any earlier media loop for this session, such as the one the
        // watchdog is replacing.
        int epoch = udpEpoch.incrementAndGet();
        SecureSession.MediaCipher cipher = ch.mediaCipher;
        // Captured once, so datagrams from an earlier session token are dropped even if the field
        // changes later.
        long token = sessionToken;

        Thread t = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            RemoteProtocol.MediaReassembler reassembler = new RemoteProtocol.MediaReassembler();
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                // A large receive buffer absorbs bursts of video fragments while a frame is being
                // decoded on this same thread.
                socket.setReceiveBufferSize(4 * 1024 * 1024);
                socket.setTrafficClass(0x10); // IPTOS_LOWDELAY
                socket.connect(remoteInetAddress, remoteUdpPort);
                // Checked after setup, because the watchdog or a disconnect may have moved on
                // while the socket was being created. Publishing a superseded socket would replace
                // the one the current loop owns.
                if (udpEpoch.get() != epoch || !isCurrent(gen)) { socket.close(); return; }
                udpSocket = socket;

                // Punch first so the Mac learns our source address.
                sendUdpPunch();

                // 1500 bytes per datagram. Larger datagrams would be truncated by DatagramPacket
                // and then fail authentication in cipher.open.
                byte[] buffer = new byte[1500];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                while (isCurrent(gen) && udpEpoch.get() == epoch && !socket.isClosed()) {
                    socket.receive(packet);
                    byte[] opened = cipher.open(packet.getData(), packet.getLength());
                    // Packets that fail decryption are skipped rather than ending the loop, so
                    // stray or corrupted datagrams cost nothing else.
                    if (opened == null) continue; // failed authentication
                    RemoteProtocol.ParsedDatagram parsed =
                            RemoteProtocol.parseDatagram(opened, opened.length);
                    if (parsed == null || parsed.sessionToken != token) continue;

                    // Only packets that decrypt, parse and carry the current token count as media
                    // activity for the watchdog.
                    lastMediaNanos.set(System.nanoTime());
                    if (parsed.kind == RemoteProtocol.KIND_VIDEO_HEVC) {
                        RemoteProtocol.ReassembledFrame frame = reassembler.ingest(parsed);
                        if (frame != null) {
                            boolean isKeyframe = (frame.flags & RemoteProtocol.FLAG_KEYFRAME) != 0;
                            if (frame.gapDetected && !isKeyframe) {
                                requestKeyframeThrottled(); // hole → ask for an IDR
                            }
                            // Decoding runs synchronously on this receive thread, so a slow
                            // decoder delays reading the next datagrams.
                            decodeHevcFrame(frame.data, frame.timestampMicros, isKeyframe);
                        }
                    }
                    else if (parsed.kind == RemoteProtocol.KIND_AUDIO_PCM) {
                        playPcmPacket(parsed.payload);
                    }
                }
            } catch (Exception ignore) {
                // Socket close during stop/epoch change is expected termination.
            } finally {
                // A socket published in udpSocket is left for releaseConnectionResources or the
                // watchdog to close. Only a socket that was never published, or was already
                // replaced, is closed here.
                if (socket != null && udpSocket != socket) socket.close();
            }
        }, "VeldaTo-UDP-Media");
        t.setDaemon(true);
        t.start();
    }

    /** A small datagram that opens our NAT/firewall path toward the host. */
    private void sendUdpPunch() {
        // Reads each shared field once into a local, because a disconnect can null them at any
        // moment. Sending is skipped until a session token exists.
        DatagramSocket socket = udpSocket;
        SecureChannel ch = channel;
        long token = sessionToken;
        if (socket == null || socket.isClosed() || ch == null || token == 0) return;
        try {
            byte[] sealed = ch.mediaCipher.seal(RemoteProtocol.buildUDPPunchPacket(token));
            socket.send(new DatagramPacket(sealed, sealed.length));
        } catch (Exception ignore) { }
    }

    // ---- Video decode ----

    private void decodeHevcFrame(byte[] hvcc, long timestampMicros, boolean isKeyframe) {
        RemoteProtocol.UnpackedHEVC unpacked = RemoteProtocol.unpackHEVCToAnnexB(hvcc);
        if (unpacked == null) return;

        synchronized (codecLock) {
            Surface surface = renderSurface;
            // While there is no valid surface, frames are dropped without requesting keyframes.
            // attachSurface asks for one when a surface returns.
            if (surface == null || !surface.isValid()) return; // backgrounded: drop until re-attach

            // New parameter sets → rebuild the decoder.
            if (unpacked.annexBConfig != null) {
                // Parameter sets that match the running decoder are reused, so a normal keyframe
                // does not restart decoding.
                boolean newConfig = videoCodec == null || !Arrays.equals(unpacked.annexBConfig, configuredCsd);
                if (newConfig) {
                    if (!rebuildHevcDecoderLocked(surface, unpacked.annexBConfig)) {
                        requestKeyframeThrottled();
                        return;
                    }
                }
            }
            // With no decoder and no parameter sets, only a keyframe can restart decoding, so one
            // is requested (throttled).
            if (videoCodec == null) { requestKeyframeThrottled(); return; } // waiting for parameter sets

            try {
                // Waits at most 4 ms (the timeout is in microseconds). If no input buffer frees
                // up, this frame is dropped, but output is still drained below.
                int index = videoCodec.dequeueInputBuffer(4_000);
                if (index >= 0) {
                    ByteBuffer input = videoCodec.getInputBuffer(index);
                    if (input != null) {
                        input.clear();
                        // On keyframes the parameter sets are placed ahead of the slices in the
                        // same buffer, so the decoder sees them inline as well as in csd-0.
                        if (isKeyframe && unpacked.annexBConfig != null) input.put(unpacked.annexBConfig);
                        input.put(unpacked.annexBSlices);
                        videoCodec.queueInputBuffer(index, 0, input.position(), timestampMicros,
                                isKeyframe ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    }
                }
                drainDecoderOutputLocked();
            } catch (Exception e) {
                // Any codec error throws away the decoder. Recovery needs new parameter sets,
                // which the keyframe request brings.
                releaseCodecLocked(); // rebuilt from the next csd, plus a PLI
                requestKeyframeThrottled();
            }
        }
    }

    /**
     * Must be called with codecLock held. On any failure it leaves videoCodec null, so the caller
     * requests a keyframe and tries again on the next parameter sets.
     */
    private boolean rebuildHevcDecoderLocked(Surface surface, byte[] annexBConfig) {
        releaseCodecLocked();
        try {
            // The current stream size is only a starting hint. The real size comes back through
            // INFO_OUTPUT_FORMAT_CHANGED in drainDecoderOutputLocked.
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, streamWidth, streamHeight);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(annexBConfig));
            format.setInteger(MediaFormat.KEY_OPERATING_RATE, 120);
            format.setInteger(MediaFormat.KEY_PRIORITY, 0); // realtime
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1); // Android 11+ standard key
            }
            // Vendor-specific low-latency keys. Unknown keys are simply not used by decoders that
            // don't support them.
            format.setInteger("vendor.qti-ext-dec-low-latency.enable", 1); // Snapdragon
            format.setInteger("vendor.rtc-ext-dec-low-latency.enable", 1);
            format.setInteger("vendor.sec-dec-output-Immediately.enable", 1); // Samsung Exynos
            MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
            codec.configure(format, surface, null, 0);
            codec.start();
            videoCodec = codec;
            // Stored only after start succeeds, so a failed build leaves no record that would
            // block the next attempt.
            configuredCsd = annexBConfig;
            return true;
        } catch (Exception e) {
            releaseCodecLocked();
            return false;
        }
    }

    private void drainDecoderOutputLocked() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // A zero timeout makes this non-blocking, so the loop empties every frame that is
            // ready and returns as soon as none is.
            int index = videoCodec.dequeueOutputBuffer(info, 0);
            if (index >= 0) {
                videoCodec.releaseOutputBuffer(index, true); // render now
                decodedFpsCounter.incrementAndGet();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = videoCodec.getOutputFormat();
                // Crop bounds are inclusive, so crop-left 0 and crop-right 1919 give a width of
                // 1920. Without crop keys, the coded width and height are used.
                int width = format.containsKey("crop-right")
                        ? format.getInteger("crop-right") - format.getInteger("crop-left") + 1
                        : format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.containsKey("crop-bottom")
                        ? format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1
                        : format.getInteger(MediaFormat.KEY_HEIGHT);
                if (width > 0 && height > 0) {
                    streamWidth = width; streamHeight = height;
                    mainHandler.post(() -> listener.onVideoSizeChanged(width, height));
                }
            } else {
                break; // TRY_AGAIN_LATER / buffers changed
            }
        }
    }

    /**
     * Must be called with codecLock held. stop and release failures are ignored so the reference
     * is always cleared.
     */
    private void releaseCodecLocked() {
        if (videoCodec != null) {
            try { videoCodec.stop(); } catch (Exception ignore) { }
            try { videoCodec.release(); } catch (Exception ignore) { }
            videoCodec = null;
        }
        configuredCsd = null;
    }

    // ---- Audio ----

    private void startAudioTrack() {
        stopAudioTrack();
        try {
            int channelMask = AudioFormat.CHANNEL_OUT_STEREO;
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            int sampleRate = 48_000;
            int minBuffer = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding);
            // 480 stereo 16-bit frames take 1920 bytes, so 19,200 bytes is 4800 frames, or 100 ms
            // at 48 kHz. The platform minimum wins if it is larger.
            int bufferSize = Math.max(minBuffer, 480 * 4 * 10); // ≥100 ms margin

            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(encoding)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelMask)
                            .build())
                    .setBufferSizeInBytes(bufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .build();
            track.play();
            audioTrack = track;
        } catch (Exception ignore) { }
    }

    private void stopAudioTrack() {
        // The field is cleared before stopping, so the media thread's next read sees null and
        // stops writing to a track being released.
        AudioTrack track = audioTrack;
        audioTrack = null;
        if (track != null) {
            try { track.stop(); track.release(); } catch (Exception ignore) { }
        }
    }

    private void playPcmPacket(byte[] payload) {
        AudioTrack track = audioTrack;
        // Packets of four bytes or fewer are ignored, because the header takes four bytes and
        // nothing would be left to play.
        if (audioMuted || track == null || payload.length <= 4) return;
        // Only packets tagged 'H', 2 carry PCM; the 4-byte header is skipped.
        if (!((payload[0] == 'H') && (payload[1] == 2))) return;

        try {
            // A non-blocking write drops whatever does not fit in the track's buffer, so a backlog
            // cannot delay the receive thread or build up latency.
            track.write(payload, 4, payload.length - 4, AudioTrack.WRITE_NON_BLOCKING);
        } catch (Exception ignore) { }
    }

    // ---- Telemetry & keepalive ----

    private void startTelemetryAndKeepaliveLoop(int gen, SecureChannel ch) {
        Thread t = new Thread(() -> {
            // Counts completed one-second ticks, so the UDP punch runs on ticks 4, 8, 12 and so
            // on.
            int secondTick = 0;
            while (isCurrent(gen)) {
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                if (!isCurrent(gen)) return;
                try {
                    // getAndSet(0) gives the frame count for the last second and starts the next
                    // count from zero at once.
                    int frames = decodedFpsCounter.getAndSet(0);
                    double rtt = latestRttMs, mbps = adaptiveMbps;
                    mainHandler.post(() -> listener.onTelemetry(frames, rtt, mbps));

                    enqueueRawControlPayload(RemoteProtocol.makePing(System.nanoTime() / 1000L));
                    sendReceiverReport(ch);
                    secondTick++;
                    if (secondTick % 4 == 0) sendUdpPunch(); // ~4 s pinhole refresh

                    long now = System.nanoTime();
                    // A silent control channel counts as a lost connection and goes through the
                    // reconnect schedule. Media silence is handled more lightly, by rebuilding
                    // only the UDP path.
                    if (now - lastControlNanos.get() > CONTROL_SILENCE_NANOS) {
                        handleDrop(gen, "no response from the Mac", true);
                        return;
                    } else if (now - lastMediaNanos.get() > MEDIA_SILENCE_NANOS) {
                        // Resetting the stamp means a host that still sends nothing triggers the
                        // next rebuild only after another full 3.5 seconds, not on every tick.
                        lastMediaNanos.set(now); // back off before the next attempt
                        DatagramSocket stale = udpSocket;
                        udpSocket = null;
                        if (stale != null) stale.close();
                        // The new loop increments udpEpoch, so the old loop exits even if closing
                        // its socket did not break its receive.
                        startUdpMediaLoop(gen, ch); // re-open with a fresh punch
                    }
                } catch (Exception ignore) { }
            }
        }, "VeldaTo-Telemetry");
        t.setDaemon(true);
        t.start();
    }

    /** Receiver report from the channel's media tallies. */
    private void sendReceiverReport(SecureChannel ch) throws Exception {
        // The stats are consumed, so each report covers roughly the one second since the previous
        // one.
        SecureSession.MediaStats stats = ch.mediaCipher.consumeReceiveStats();
        // RTT goes out in microseconds and throughput in kilobits, for example 250,000 bytes
        // becomes 2000 kilobits.
        enqueueRawControlPayload(RemoteProtocol.makeReceiverReport(
                stats.lossFraction(), (long)(latestRttMs * 1000.0),
                (stats.bytes * 8) / 1000)); // bytes → kilobits
    }

    // ---- Clipboard sync ----

    private void startClipboardSync() {
        // Posted to the main thread to match the removal in disconnect. It is added on each
        // accepted auth result.
        mainHandler.post(() -> {
            if (clipboardManager == null) return;
            clipboardManager.removePrimaryClipChangedListener(clipListener); // one registration across reconnects
            clipboardManager.addPrimaryClipChangedListener(clipListener);
        });
    }

    private void pushLocalClipboardIfChanged() {
        // Called on the main thread by the clipboard service. Only the first item's text is sent,
        // and empty or non-text clips are ignored.
        if (!active.get() || clipboardManager == null) return;
        if (!clipboardManager.hasPrimaryClip()) return;
        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return;
        CharSequence cs = clip.getItemAt(0).getText();
        if (cs == null || cs.length() == 0) return;
        String text = cs.toString();

        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        String hash = RemoteProtocol.contentHash(utf8);
        // Skips text whose hash equals the last one synced in either direction, which stops the
        // host's own update from bouncing back.
        if (hash.equals(lastSyncedClipboardHash)) return;
        lastSyncedClipboardHash = hash;
        try { enqueueRawControlPayload(RemoteProtocol.makeClipboardText(text)); } catch (Exception ignore) { }
    }

    /**
     * Used by disconnect and by every drop. Bumping udpEpoch stops the media loop, and the codec
     * is released under codecLock so an in-progress decode finishes first.
     */
    private void releaseConnectionResources() {
        SecureChannel ch = channel;
        channel = null;
        if (ch != null) ch.close();
        // The epoch moves before the socket closes, so the media loop's blocked receive fails into
        // a loop that is already marked stale.
        udpEpoch.incrementAndGet();
        DatagramSocket socket = udpSocket;
        udpSocket = null;
        if (socket != null) socket.close();
        sessionToken = 0;
        stopAudioTrack();
        synchronized (codecLock) {
            releaseCodecLocked();
        }
    }

    private void notifyError(String message) {
        // Errors reach the listener through the same onDisconnected callback as a finished
        // session, without changing any engine state.
        mainHandler.post(() -> listener.onDisconnected(message));
    }
}
