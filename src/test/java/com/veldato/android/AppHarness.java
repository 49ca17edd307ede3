package com.veldato.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldato.stubs.AndroidKeyStoreStandIn;
import com.veldato.stubs.MacHostStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

/** Runs MainActivity as the phone would, against the Mac stand-in on loopback. */
final class AppHarness {
  final MacHostStandIn mac;
  private final String port;
  ActivityController<MainActivity> controller;
  MainActivity activity;

  AppHarness(MacHostStandIn mac) throws Exception {
    this(mac, String.valueOf(mac.controlPort()));
  }

  /** With no in-process Mac, port names one started by its own command. */
  AppHarness(MacHostStandIn mac, String port) throws Exception {
    // The phone's keystore and its hardware HEVC decoder, which a phone has and the JVM lacks.
    AndroidKeyStoreStandIn.install();
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC,
        new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 10, (in, out) -> {}));
    this.mac = mac;
    this.port = port;
    launch();
  }

  void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  void close() throws Exception {
    controller.pause().stop().destroy();
    if (mac != null) mac.close();
  }

  /** A field by its hint, or a button or box by its label. */
  <T extends View> T view(String label) {
    View found = find(activity.getWindow().getDecorView(), view -> view instanceof TextView
        && (label.contentEquals(((TextView) view).getText()) || label.equals(String.valueOf(((TextView) view).getHint()))));
    assertTrue("no view labelled " + label, found != null);
    @SuppressWarnings("unchecked") T view = (T) found;
    return view;
  }

  private static View find(View view, Predicate<View> wanted) {
    if (wanted.test(view)) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), wanted);
      if (found != null) return found;
    }
    return null;
  }

  void type(String label, String text) { this.<TextView>view(label).setText(text); }

  void tap(String label) { view(label).performClick(); }

  void connect(String pin) {
    type("Mac address", "127.0.0.1");
    type("Port", port);
    type("PIN (empty if paired)", pin);
    tap("Connect");
  }

  /** The window system's part: the video view's surface becomes available. */
  TextureView showVideo() {
    TextureView video = (TextureView) find(activity.getWindow().getDecorView(), view -> view instanceof TextureView);
    video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 800);
    return video;
  }

  /** The text of the status line, or of the telemetry line below it. */
  String status() { return statusLine(0); }
  String telemetry() { return statusLine(1); }

  private String statusLine(int offset) {
    TextView type = view("Type");
    ViewGroup form = (ViewGroup) ((View) type.getParent()).getParent();
    int row = form.indexOfChild((View) type.getParent());
    return ((TextView) form.getChildAt(row + 1 + offset)).getText().toString();
  }

  /** Runs the main looper until the condition holds, as the phone's main thread would. */
  void await(String what, BooleanSupplier condition) throws InterruptedException {
    long deadline = System.nanoTime() + 20_000_000_000L;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what + "; status: " + status() + "; Mac printed: " + (mac == null ? "" : mac.printed),
          System.nanoTime() < deadline);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(20);
    }
  }

  boolean macPrinted(String text) {
    return mac.printed.stream().anyMatch(line -> line.contains(text));
  }
}
