package com.veldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AdaptiveIconDrawable;

import com.veldato.stubs.MacHostStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity launched as Android launches it, paired with the Mac stand-in and
 * streaming. With -Dmac.port=PORT -Dmac.pin=PIN it uses a Mac stand-in started by its own command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private AppHarness app;

  @Before public void start() throws Exception {
    String port = System.getProperty("mac.port");
    app = port == null ? new AppHarness(new MacHostStandIn("123456", 0, 0)) : new AppHarness(null, port);
  }

  @After public void stop() throws Exception { app.close(); }

  @Test public void pairsAndStreamsTheMacScreen() throws Exception {
    assertEquals("VeldaTo", app.activity.getString(R.string.app_name));
    assertTrue(app.activity.getApplicationInfo().loadIcon(app.activity.getPackageManager()) instanceof AdaptiveIconDrawable);
    app.connect(System.getProperty("mac.pin", "123456"));
    app.await("pairing", () -> app.status().startsWith("Paired with Mac stand-in"));
    app.showVideo();
    app.await("streaming", () -> app.status().startsWith("Streaming from 127.0.0.1") || app.status().startsWith("Video size"));
    // The pattern needs a leading digit from 1 to 9, so a telemetry line reading "0 fps" doesn't
    // count as decoded frames.
    app.await("decoded frames", () -> app.telemetry().matches("[1-9]\\d* fps.*"));
    assertTrue(app.telemetry(), app.telemetry().contains("20.0 Mbps"));
  }
}
