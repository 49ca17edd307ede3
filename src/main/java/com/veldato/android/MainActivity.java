/*
 * The launcher activity: it creates the device identity, the paired-host list and the streaming
 * engine, and joins them to a form built in code. The form connects, pairs, applies settings live,
 * runs the speed test and forgets paired Macs; the video view shows the stream and turns touches
 * into mouse, scroll and magnify events, and hardware keys and typed text become Mac key presses.
 */
package com.veldato.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;

/**
 * Engine callbacks land in the Listener methods below, which only write the status line, the
 * telemetry line and the paired list.
 */
public final class MainActivity extends Activity implements StreamingEngine.Listener {
  /**
   * Both defaults are the fields' starting text and also the fallback when a field doesn't parse,
   * so a blank field still connects at 20 Mbps and 60 fps.
   */
  private static final int DEFAULT_BITRATE_MBPS = 20;
  private static final int DEFAULT_FRAME_RATE = 60;

  /**
   * Stays null if loadOrCreate throws; onCreate then returns before creating the engine or the
   * form, which is why onDestroy and dispatchKeyEvent check engine for null.
   */
  private SecureSession.Identity identity;
  private PairedHosts pairedHosts;
  private StreamingEngine engine;
  /**
   * Read from private shared preferences, or made and stored there on first start, and sent with
   * every connect and speed test.
   */
  private String clientId;

  private TextView status;
  private TextView telemetry;
  private EditText address, port, pin, bitrate, frameRate, typedText;
  private CheckBox lowLatency, audio, trackpad, altAsCommand;
  private LinearLayout pairedList;
  private TextureView video;
  private ScaleGestureDetector pinch;

  // One touch gesture on the video: the last position, how far one finger moved, and whether a
  // second finger joined.
  private float lastX, lastY, moved;
  /**
   * Set by a second finger and cleared only by the next ACTION_DOWN, so lifting one of two fingers
   * never turns the remaining finger into pointer moves or a click.
   */
  private boolean multiTouch;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    status = new TextView(this);
    try {
      identity = DeviceIdentityStore.loadOrCreate();
    } catch (Exception e) {
      // On this path the status line alone becomes the content view and no form is built.
      status.setText("This phone's identity couldn't be made: " + e.getMessage());
      setContentView(status);
      return;
    }
    pairedHosts = new PairedHosts(this);
    // The activity is passed twice, as the Context and as the Listener whose callbacks below
    // update the form.
    engine = new StreamingEngine(this, this, identity, pairedHosts);
    // The client id stays the same from one start to the next.
    SharedPreferences prefs = getSharedPreferences("VeldaToAndroidClient", MODE_PRIVATE);
    clientId = prefs.getString("clientId", null);
    if (clientId == null) {
      clientId = UUID.randomUUID().toString();
      prefs.edit().putString("clientId", clientId).apply();
    }

    address = field("Mac address", InputType.TYPE_CLASS_TEXT);
    port = field("Port", InputType.TYPE_CLASS_NUMBER);
    port.setText(String.valueOf(RemoteProtocol.DEFAULT_CONTROL_PORT));
    pin = field("PIN (empty if paired)", InputType.TYPE_CLASS_NUMBER);
    bitrate = field("Bitrate (Mbps)", InputType.TYPE_CLASS_NUMBER);
    bitrate.setText(String.valueOf(DEFAULT_BITRATE_MBPS));
    frameRate = field("Frame rate", InputType.TYPE_CLASS_NUMBER);
    frameRate.setText(String.valueOf(DEFAULT_FRAME_RATE));
    lowLatency = box("Low latency", true);
    audio = box("Audio", true);
    // Muting takes effect at once on a running stream; the box's state is also sent with Connect
    // and with Apply.
    audio.setOnCheckedChangeListener((view, checked) -> engine.setAudioMuted(!checked));
    trackpad = box("Trackpad", false);
    altAsCommand = box("Alt as Command", false);
    typedText = field("Text to type", InputType.TYPE_CLASS_TEXT);
    telemetry = new TextView(this);
    pairedList = new LinearLayout(this);
    pairedList.setOrientation(LinearLayout.VERTICAL);

    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    form.addView(row(address, port, pin));
    form.addView(row(bitrate, frameRate, lowLatency, audio));
    form.addView(row(button("Connect", v -> connect()), button("Disconnect", v -> engine.disconnect("Disconnected.")),
        button("Apply", v -> applySettings()), button("Speed test", v -> speedTest())));
    form.addView(row(trackpad, altAsCommand));
    form.addView(row(typedText, button("Type", v -> typeText())));
    form.addView(status);
    form.addView(telemetry);
    form.addView(pairedList);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(form);

    video = new TextureView(this);
    video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Each time the texture becomes available the engine gets a new Surface for it; the
        // destroyed callback detaches it, and returning true lets the TextureView release the
        // SurfaceTexture itself.
        engine.attachSurface(new Surface(texture));
      }
      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        engine.detachSurface();
        return true;
      }
      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}
      @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
    });
    pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override public boolean onScale(ScaleGestureDetector detector) {
        // getScaleFactor is the span ratio since the previous scale event, so each message is an
        // increment rather than the total zoom, and spreading fingers gives values above 1.
        send(RemoteProtocol.makeMagnify(detector.getScaleFactor()));
        return true;
      }
    });
    video.setOnTouchListener(this::onVideoTouch);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // Zero height with weight 1 for both the scrolling form and the video gives each half of the
    // screen.
    root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    root.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    refreshPairedHosts();
  }

  @Override protected void onDestroy() {
    if (engine != null) engine.disconnect(null);
    super.onDestroy();
  }

  private void connect() {
    // Port, bitrate and frame rate fall back to their defaults through number when blank or bad,
    // and the screen's pixel size is sent as the wanted video size.
    DisplayMetrics screen = getResources().getDisplayMetrics();
    engine.connect(address.getText().toString(), number(port, RemoteProtocol.DEFAULT_CONTROL_PORT),
        pin.getText().toString(), Build.MODEL, clientId, screen.widthPixels, screen.heightPixels,
        number(bitrate, DEFAULT_BITRATE_MBPS), number(frameRate, DEFAULT_FRAME_RATE), lowLatency.isChecked(),
        audio.isChecked());
  }

  private void applySettings() {
    DisplayMetrics screen = getResources().getDisplayMetrics();
    // Sends the same size, bitrate, frame-rate, latency and audio values that connect does, but
    // through reconfigureLive and with no address or PIN.
    engine.reconfigureLive(screen.widthPixels, screen.heightPixels, number(bitrate, DEFAULT_BITRATE_MBPS),
        number(frameRate, DEFAULT_FRAME_RATE), lowLatency.isChecked(), audio.isChecked());
  }

  private void speedTest() {
    String host = address.getText().toString().trim();
    int controlPort = number(port, RemoteProtocol.DEFAULT_CONTROL_PORT);
    status.setText("Measuring the connection…");
    // The measurement runs on its own named thread and every result goes back through
    // runOnUiThread, because only the main thread may touch the status and bitrate views.
    new Thread(() -> {
      try {
        double mbps = SpeedTester.run(host, controlPort, identity, pairedHosts, Build.MODEL, clientId);
        int recommended = RemoteProtocol.recommendedBitrateMbps(mbps);
        runOnUiThread(() -> {
          // Writing the recommendation into the bitrate field means the next Connect or Apply uses
          // it.
          bitrate.setText(String.valueOf(recommended));
          status.setText(String.format(Locale.ROOT, "Speed test: %.1f Mbps. Recommended bitrate: %d Mbps.", mbps, recommended));
        });
      } catch (SecureChannel.HandshakeFailure e) {
        // A handshake failure carries its own user-facing text; any other exception shows its
        // message after a prefix.
        runOnUiThread(() -> status.setText(e.userMessage()));
      } catch (Exception e) {
        runOnUiThread(() -> status.setText("Speed test failed: " + e.getMessage()));
      }
    }, "VeldaTo-SpeedTest").start();
  }

  private void typeText() {
    // Each entry is a Mac key code and a shift flag, and characters with no entry produce no keys;
    // "Hi" yields four events, a press and release with Shift for the capital and two with no
    // modifiers.
    for (int[] key : RemoteProtocol.asciiStringToMacKeys(typedText.getText().toString())) {
      int modifiers = key[1] == 1 ? RemoteProtocol.MOD_SHIFT : 0;
      send(RemoteProtocol.makeKey(key[0], true, modifiers));
      send(RemoteProtocol.makeKey(key[0], false, modifiers));
    }
  }

  private void refreshPairedHosts() {
    // Rebuilt from scratch on each call; a Forget tap removes by public key and redraws, and
    // onPaired calls this too.
    pairedList.removeAllViews();
    for (PairedHosts.Host host : pairedHosts.list()) {
      TextView name = new TextView(this);
      name.setText(host.name);
      pairedList.addView(row(name, button("Forget", v -> {
        pairedHosts.remove(host.publicKey);
        refreshPairedHosts();
      })));
    }
  }

  /** Hardware keys go to the Mac while connected; keys with no Mac code go on to the system. */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // Only while the engine reports an active session; ACTION_MULTIPLE events, which bundle
    // repeats or text, are left to the system.
    if (engine != null && engine.isActive() && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
      // The Alt as Command flag changes the Mac code left Alt maps to, and the same flag shapes
      // the modifier bits sent with every key.
      Integer macKey = RemoteProtocol.macKeyCodeForAndroid(event.getKeyCode(), altAsCommand.isChecked());
      if (macKey != null) {
        send(RemoteProtocol.makeKey(macKey, event.getAction() == KeyEvent.ACTION_DOWN,
            RemoteProtocol.modifiersFromKeyEvent(event, altAsCommand.isChecked(), 0)));
        return true;
      }
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * One finger moves the pointer (absolute, or relative with Trackpad) and a tap clicks; two
   * fingers scroll, and a pinch magnifies.
   */
  private boolean onVideoTouch(View view, MotionEvent event) {
    // The detector sees every event first, so isInProgress below already reflects this move.
    pinch.onTouchEvent(event);
    float x = event.getX(), y = event.getY();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        multiTouch = false;
        moved = 0;
        lastX = x;
        lastY = y;
        // Absolute mode jumps the pointer to the touch at once, as fractions of the view: on a
        // 1280×800 view, a touch at (640, 200) sends x=0.5, y=0.25.
        if (!trackpad.isChecked()) send(RemoteProtocol.makeMouseAbsolute(x / view.getWidth(), y / view.getHeight(), 0));
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        multiTouch = true;
        // The two-finger midpoint replaces the one-finger position as the baseline, so the first
        // move scrolls only by how far the midpoint travels.
        lastX = (event.getX(0) + event.getX(1)) / 2;
        lastY = (event.getY(0) + event.getY(1)) / 2;
        break;
      case MotionEvent.ACTION_MOVE:
        // Exactly two pointers scroll; with three or more, or one left after a second lifted,
        // nothing is sent.
        if (event.getPointerCount() == 2) {
          float midX = (event.getX(0) + event.getX(1)) / 2, midY = (event.getY(0) + event.getY(1)) / 2;
          // Scrolling is held back while a pinch is in progress so a zoom doesn't also scroll;
          // both fingers moving from y=50 to y=90 gives dy=40.
          if (!pinch.isInProgress()) send(RemoteProtocol.makeScroll(midX - lastX, midY - lastY, true));
          lastX = midX;
          lastY = midY;
        } else if (!multiTouch) {
          // Travel is summed as |dx| plus |dy|, so a move from (10, 10) to (30, 15) adds 25.
          moved += Math.abs(x - lastX) + Math.abs(y - lastY);
          // Trackpad mode sends the pixel delta since the last event; absolute mode sends the new
          // normalized position.
          send(trackpad.isChecked() ? RemoteProtocol.makeMouseDelta(x - lastX, y - lastY, 0)
              : RemoteProtocol.makeMouseAbsolute(x / view.getWidth(), y / view.getHeight(), 0));
          lastX = x;
          lastY = y;
        }
        break;
      case MotionEvent.ACTION_UP:
        // A gesture that ever had two fingers ends with no click.
        if (multiTouch) break;
        if (!trackpad.isChecked()) {
          // In absolute mode every lift clicks at the lift point, however far the finger moved.
          click(x / view.getWidth(), y / view.getHeight());
        } else if (moved < ViewConfiguration.get(this).getScaledTouchSlop()) {
          click(null, null);
        }
        break;
      default:
        break;
    }
    return true;
  }

  private void click(Float normalizedX, Float normalizedY) {
    // A click is a press and a release of button 0 with a click count of 1, both at the same
    // position or both without one.
    send(RemoteProtocol.makeMouseButton(0, true, 1, normalizedX, normalizedY));
    send(RemoteProtocol.makeMouseButton(0, false, 1, normalizedX, normalizedY));
  }

  private void send(byte[] event) {
    // Every mouse, scroll, magnify and key event leaves through this one call into the engine's
    // control queue.
    engine.enqueueRawControlPayload(event);
  }

  // ---- StreamingEngine.Listener, always on the main thread ----

  @Override public void onConnecting(String text) { status.setText(text); }

  @Override public void onPaired(String hostName) {
    status.setText("Paired with " + hostName + ".");
    // Redraws the paired list so the new Mac appears with its Forget button.
    refreshPairedHosts();
  }

  @Override public void onReconnecting(String text) { status.setText(text); }

  @Override public void onStreamingStarted(String host, int videoWidth, int videoHeight) {
    status.setText("Streaming from " + host + " at " + videoWidth + "×" + videoHeight + ".");
  }

  @Override public void onVideoSizeChanged(int width, int height) {
    status.setText("Video size " + width + "×" + height + ".");
  }

  @Override public void onTelemetry(int fps, double rttMs, double bitrateMbps) {
    // Locale.ROOT keeps a dot as the decimal separator whatever the phone's language.
    telemetry.setText(String.format(Locale.ROOT, "%d fps, %.2f ms round trip, %.1f Mbps", fps, rttMs, bitrateMbps));
  }

  @Override public void onDisconnected(String reason) {
    status.setText(reason == null ? "Disconnected." : reason);
  }

  // ---- Views built in code ----

  private static int number(EditText field, int fallback) {
    try {
      return Integer.parseInt(field.getText().toString().trim());
    } catch (NumberFormatException e) {
      // Empty text, non-digits and values beyond the int range all throw NumberFormatException and
      // give the fallback.
      return fallback;
    }
  }

  private EditText field(String hint, int inputType) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setInputType(inputType);
    return field;
  }

  private CheckBox box(String label, boolean checked) {
    CheckBox box = new CheckBox(this);
    box.setText(label);
    box.setChecked(checked);
    return box;
  }

  private Button button(String label, View.OnClickListener onClick) {
    Button button = new Button(this);
    button.setText(label);
    button.setOnClickListener(onClick);
    return button;
  }

  private LinearLayout row(View... views) {
    LinearLayout row = new LinearLayout(this);
    // Width 0 with weight 1 splits the row equally among its views, whatever their content.
    for (View view : views) row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    return row;
  }
}
