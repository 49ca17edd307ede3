/*
 * Measures download throughput from a Mac host over a SecureChannel. It sends a hello with a fixed
 * 1920x1080 configuration, then reads control records for up to eight seconds. An authResult that
 * is not accepted aborts the run. Timing starts at the first speedTestChunk and stops at the chunk
 * marked final. The decoded payload bytes are converted to megabits per second.
 */
package com.veldato.android;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public final class SpeedTester {
  private SpeedTester() {}

  public static double run(
      String host,
      int port,
      SecureSession.Identity identity,
      PairedHosts pairedHosts,
      String deviceName,
      String clientID
  ) throws Exception {
    // Connects using only stored trust, passing a null PIN, so no pairing can happen here.
    SecureChannel channel = SecureChannel.open(
        InetAddress.getByName(host),
        port,
        identity,
        null,
        pairedHosts,
        deviceName
    );
    try {
      channel.send(RemoteProtocol.makeHello(
          deviceName,
          clientID,
          RemoteProtocol.makeConfigJSON(1920, 1080, 2.0, 60, 35, false, false),
          true,
          false
      ));
      long started = 0;
      long received = 0;
      long deadline = System.nanoTime() + 8_000_000_000L;
      while (System.nanoTime() < deadline) {
        byte[] record = channel.receive();
        // Control records: a leading kind byte of 1 followed by UTF-8 JSON.
        if (record.length < 2 || record[0] != 1) continue;
        JSONObject envelope = new JSONObject(new String(record, 1, record.length - 1, StandardCharsets.UTF_8));
        if (envelope.has("authResult")) {
          JSONObject result = envelope.getJSONObject("authResult");
          if (!result.optBoolean("accepted", false)) {
            throw new IllegalStateException(result.optString("reason", "Rejected by the Mac"));
          }
          continue;
        }
        if (!envelope.has("speedTestChunk")) continue;
        JSONObject chunk = envelope.getJSONObject("speedTestChunk");
        long now = System.nanoTime();
        // The clock starts at the first chunk, not at send time, so connection setup is excluded.
        if (started == 0) started = now;
        received += Base64.getDecoder().decode(chunk.getString("payload")).length;
        if (chunk.optBoolean("isFinal", false)) {
          // Example: 10,000,000 bytes over 2 s gives 80,000,000 bits / 2 / 1e6 = 40 Mbps. The 15
          // ms floor prevents division by zero when the first chunk is also final.
          double seconds = Math.max(0.015, (now - started) / 1_000_000_000.0);
          return received * 8.0 / seconds / 1_000_000.0;
        }
      }
      throw new IllegalStateException("Speed test timed out.");
    } finally {
      // The channel is closed on every exit path: success, rejection, timeout or a parse error.
      channel.close();
    }
  }
}
