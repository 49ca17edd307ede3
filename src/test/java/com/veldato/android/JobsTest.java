/*
 * Drives MainActivity end to end as a user would: each test types into the form's fields, taps its
 * buttons or sends touches and keys to the video view, then waits on the status or telemetry line
 * or on what MacHostStandIn printed. A fresh harness, test Mac and activity are made before every
 * test and closed after it, and tests pair using the PIN 123456 given to the test Mac. Most tests
 * begin with stream, which connects and waits for the Streaming from status set by
 * onStreamingStarted.
 */
package com.veldato.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.TextView;

import com.veldato.stubs.MacHostStandIn;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** One test a job, through MainActivity as a user drives it, against the Mac stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  private AppHarness app;

  @Before public void start() throws Exception {
    app = new AppHarness(new MacHostStandIn("123456", 0, 0));
  }

  @After public void stop() throws Exception { app.close(); }

  private void stream(String pin) throws Exception {
    app.connect(pin);
    app.await("streaming", () -> app.status().startsWith("Streaming from 127.0.0.1"));
  }

  /**
   * Relaunching destroys the activity but keeps app storage, so the second connect succeeds with
   * an empty PIN only because the pairing and the device identity both survived; the key bytes
   * must match before and after.
   */
  @Test public void connectsToAPairedMacWithoutPinAfterARelaunch() throws Exception {
    stream("123456");
    byte[] identity = DeviceIdentityStore.loadOrCreate().publicKey;
    app.controller.pause().stop().destroy();
    app.launch();
    stream("");
    assertEquals(65, identity.length);
    assertArrayEquals(identity, DeviceIdentityStore.loadOrCreate().publicKey);
  }

  /**
   * Three refusals in turn: a five-digit PIN, an empty PIN while unpaired, and the wrong six-digit
   * PIN; none may leave a paired host stored.
   */
  @Test public void showsRefusals() throws Exception {
    app.connect("12345");
    app.await("bad PIN", () -> app.status().startsWith("The pairing PIN is 6 digits."));
    app.connect("");
    app.await("unpaired", () -> app.status().startsWith("This phone isn't paired with that Mac yet."));
    app.connect("654321");
    app.await("wrong PIN", () -> app.status().startsWith("Pairing was refused. Check the PIN"));
    assertTrue(new PairedHosts(app.activity).list().isEmpty());
  }

  @Test public void playsTheMacsSoundUntilMuted() throws Exception {
    // Counts the bytes every AudioTrack write hands to the shadow, first waiting for more than
    // 48,000 of them to show sound is playing.
    AtomicInteger written = new AtomicInteger();
    ShadowAudioTrack.addAudioDataListener((track, audio, format) -> written.addAndGet(audio.length));
    stream("123456");
    app.await("sound", () -> written.get() > 48_000);
    // Unchecking Audio calls setAudioMuted(true); the 200 ms pause lets writes already under way
    // finish before the count is taken, and no byte may follow in the next 300 ms.
    app.tap("Audio");
    Thread.sleep(200);
    int muted = written.get();
    Thread.sleep(300);
    assertEquals(muted, written.get());
  }

  @Test public void showsRoundTripTime() throws Exception {
    stream("123456");
    // The pattern follows onTelemetry's format; 20.0 is the default bitrate, and a round trip of
    // 0.00 ms fails the check.
    Pattern line = Pattern.compile("\\d+ fps, (\\d+\\.\\d+) ms round trip, 20\\.0 Mbps");
    app.await("round trip", () -> {
      Matcher telemetry = line.matcher(app.telemetry());
      return telemetry.matches() && Double.parseDouble(telemetry.group(1)) > 0;
    });
  }

  @Test public void changesStreamSettingsLive() throws Exception {
    app.type("Bitrate (Mbps)", "12");
    app.type("Frame rate", "30");
    stream("123456");
    assertTrue(app.mac.printed.toString(), app.macPrinted("\"maxFPS\":30,\"bitrateMbps\":12"));
    app.type("Bitrate (Mbps)", "8");
    app.type("Frame rate", "24");
    app.tap("Apply");
    DisplayMetrics screen = app.activity.getResources().getDisplayMetrics();
    // The expected size is the screen size with its low two bits cleared, so a width of 1081
    // becomes 1080; the status text comes from onVideoSizeChanged.
    String size = (screen.widthPixels & ~3) + "×" + (screen.heightPixels & ~3);
    app.await("the Mac's new size", () -> app.status().equals("Video size " + size + "."));
    assertTrue(app.macPrinted("configureStream {\"_0\":{\"width\":" + (screen.widthPixels & ~3)));
    assertTrue(app.macPrinted("\"maxFPS\":24,\"bitrateMbps\":8"));
  }

  @Test public void syncsTheClipboardBothWays() throws Exception {
    stream("123456");
    ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // This command puts text on the test Mac's clipboard, which must then appear on the phone's.
    app.mac.command("clip from the Mac");
    app.await("the Mac's clipboard", () -> clipboard.hasPrimaryClip()
        && "from the Mac".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));
    clipboard.setPrimaryClip(ClipData.newPlainText("note", "from the phone"));
    app.await("the phone's clipboard", () -> app.macPrinted("\"_0\":\"from the phone\""));
    // The text that came from the Mac must not have been sent back to it.
    assertFalse(app.macPrinted("\"_0\":\"from the Mac\""));
  }

  @Test public void controlsTheMac() throws Exception {
    stream("123456");
    TextureView video = app.showVideo();
    float w = video.getWidth(), h = video.getHeight();
    // A tap at half the width and a quarter of the height, in absolute mode, must give the
    // normalized position 0.5, 0.25 for both the move and the click.
    touch(video, MotionEvent.ACTION_DOWN, w / 2, h / 4);
    touch(video, MotionEvent.ACTION_UP, w / 2, h / 4);
    app.await("touch", () -> app.macPrinted("mouseAbsolute x=0.500 y=0.250 buttons=0")
        && app.macPrinted("mouseButton button=0 down=false clicks=1 x=0.500 y=0.250"));

    // In trackpad mode the 20, 5 move arrives as a pixel delta and the still tap afterwards clicks
    // with no position, matched exactly by contains; no absolute move with an x starting 0.0 may
    // appear.
    app.tap("Trackpad");
    touch(video, MotionEvent.ACTION_DOWN, 10, 10);
    touch(video, MotionEvent.ACTION_MOVE, 30, 15);
    touch(video, MotionEvent.ACTION_UP, 30, 15);
    touch(video, MotionEvent.ACTION_DOWN, 30, 15);
    touch(video, MotionEvent.ACTION_UP, 30, 15);
    app.await("trackpad", () -> app.macPrinted("mouseDelta dx=20.0 dy=5.0 buttons=0")
        && app.mac.printed.contains("mouseButton button=0 down=true clicks=1") && !app.macPrinted("mouseAbsolute x=0.0"));

    // A second apart from the taps, so the next touch is no double tap (which starts a quick scale).
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Both fingers start 100 px apart on y=50 and move to y=90, a midpoint change of 40 for the
    // scroll; the loop then spreads them 40 px wider each step up to 500 px, and the pattern wants
    // a magnify scale between 1.05 and 2.
    touch(video, MotionEvent.ACTION_DOWN, 100, 50);
    touch(video, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 50, 200, 50);
    touch(video, MotionEvent.ACTION_MOVE, 100, 90, 200, 90);
    for (int spread = 20; spread <= 200; spread += 20) touch(video, MotionEvent.ACTION_MOVE, 100 - spread, 90, 200 + spread, 90);
    app.await("scroll and pinch", () -> app.macPrinted("scroll dx=0.0 dy=40.0 precise=true")
        && app.mac.printed.stream().anyMatch(line -> line.matches("magnify scale=1\\.[1-9]\\d*|magnify scale=1\\.0[5-9]\\d*")));

    // Checking Alt as Command changes how this C press with Alt meta bits is sent; typing Hi then
    // gives the capital's key modifiers=1 from typeText's Shift and the lowercase key none.
    app.tap("Alt as Command");
    long now = SystemClock.uptimeMillis();
    app.activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0,
        KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON));
    app.type("Text to type", "Hi");
    app.tap("Type");
    app.await("keys", () -> app.macPrinted("key code=0x08 down=true modifiers=8")
        && app.macPrinted("key code=0x04 down=false modifiers=1") && app.macPrinted("key code=0x22 down=true modifiers=0"));
  }

  /**
   * Builds one finger pointer per x, y pair with ids from 0 and dispatches the event to the video
   * view, so onVideoTouch handles it as it would a real touch.
   */
  private static void touch(TextureView video, int action, float... xy) {
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    long now = SystemClock.uptimeMillis();
    video.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  /**
   * The recommendation shown must equal recommendedBitrateMbps of the measured figure and must
   * also have been written into the bitrate field.
   */
  @Test public void measuresSpeedAndRecommendsABitrate() throws Exception {
    stream("123456");
    app.tap("Speed test");
    app.await("speed", () -> app.status().startsWith("Speed test: "));
    Matcher result = Pattern.compile("Speed test: ([\\d.]+) Mbps\\. Recommended bitrate: (\\d+) Mbps\\.").matcher(app.status());
    assertTrue(app.status(), result.matches());
    assertTrue(Double.parseDouble(result.group(1)) > 0);
    assertEquals(String.valueOf(RemoteProtocol.recommendedBitrateMbps(Double.parseDouble(result.group(1)))), result.group(2));
    assertEquals(result.group(2), app.<TextView>view("Bitrate (Mbps)").getText().toString());
  }

  @Test public void forgetsAPairedMac() throws Exception {
    stream("123456");
    app.view("Mac stand-in");
    app.tap("Forget");
    assertTrue(new PairedHosts(app.activity).list().isEmpty());
    app.tap("Disconnect");
    // With the key forgotten, the PIN-less connect is refused with a message unlike the
    // never-paired one in showsRefusals.
    app.connect("");
    app.await("forgotten", () -> app.status().startsWith("That Mac isn't one this phone has paired with."));
  }

  @Test public void disconnectsReconnectsAndStopsWhenTheMacEnds() throws Exception {
    stream("123456");
    app.tap("Disconnect");
    app.await("disconnect", () -> app.status().equals("Disconnected."));
    stream("");
    // A drop from the Mac side starts the reconnect attempts, the first of seven shown in the
    // status; the new connection must be flagged as a reconnect in what the test Mac prints, and a
    // reason the Mac sends is shown verbatim.
    app.mac.command("drop");
    app.await("reconnecting", () -> app.status().startsWith("Connection lost (the Mac closed the connection). Reconnecting, attempt 1 of 7"));
    app.await("reconnected", () -> app.status().startsWith("Streaming from") && app.macPrinted("\"isReconnect\":true"));
    app.mac.command("disconnect The Mac is going to sleep.");
    app.await("the Mac's end", () -> app.status().equals("The Mac is going to sleep."));
  }
}
