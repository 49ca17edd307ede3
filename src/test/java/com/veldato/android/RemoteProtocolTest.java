/*
 * Unit tests of RemoteProtocol's pure functions: frame reassembly from fragments, datagram
 * parsing, HEVC unpacking into start-code form, bitrate recommendation and key mapping. Each test
 * feeds hand-built inputs and compares the results with literal expected values.
 */
package com.veldato.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.veldato.android.RemoteProtocol.MediaReassembler;
import com.veldato.android.RemoteProtocol.ParsedDatagram;
import com.veldato.android.RemoteProtocol.ReassembledFrame;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class RemoteProtocolTest {
  /**
   * Every fragment of a test frame shares the frame id, and only index 0 carries the keyframe
   * flag.
   */
  private static ParsedDatagram fragment(int frameId, int index, int count, byte... payload) {
    return new ParsedDatagram(RemoteProtocol.KIND_VIDEO_HEVC, index == 0 ? RemoteProtocol.FLAG_KEYFRAME : 0, 7, frameId, index, count, frameId, payload);
  }

  @Test public void reassemblesFragmentsInIndexOrderOnce() {
    MediaReassembler reassembler = new MediaReassembler();
    // Fragments arrive out of order: a repeat of index 2 with other bytes and a fragment claiming
    // a count of 2 are both ignored, and the frame comes back in index order only when the last
    // missing index arrives.
    assertNull(reassembler.ingest(fragment(1, 2, 3, (byte) 3)));
    assertNull(reassembler.ingest(fragment(1, 0, 3, (byte) 1)));
    assertNull(reassembler.ingest(fragment(1, 2, 3, (byte) 9)));
    assertNull(reassembler.ingest(fragment(1, 1, 2, (byte) 9)));
    ReassembledFrame frame = reassembler.ingest(fragment(1, 1, 3, (byte) 2));
    assertArrayEquals(new byte[] {1, 2, 3}, frame.data);
    assertEquals(0, frame.flags);
    // A fragment of a frame already returned yields nothing.
    assertNull(reassembler.ingest(fragment(1, 0, 3, (byte) 1)));
  }

  @Test public void dropsStaleFramesAcrossTheWrapAndFlagsGaps() {
    MediaReassembler reassembler = new MediaReassembler();
    assertFalse(reassembler.ingest(fragment(5, 0, 1, (byte) 0)).gapDetected);
    assertFalse(reassembler.ingest(fragment(6, 0, 1, (byte) 0)).gapDetected);
    // Frame 8 after 6 is delivered but flagged because 7 never came; 7 arriving later is stale,
    // and 8 again is a repeat.
    assertTrue(reassembler.ingest(fragment(8, 0, 1, (byte) 0)).gapDetected);
    assertNull(reassembler.ingest(fragment(7, 0, 1, (byte) 0)));
    assertNull(reassembler.ingest(fragment(8, 0, 1, (byte) 0)));
    reassembler.reset();
    // After reset, MIN_VALUE counts as the frame right after MAX_VALUE with no gap, so ids compare
    // across the int wrap, and MAX_VALUE is then stale.
    assertFalse(reassembler.ingest(fragment(Integer.MAX_VALUE, 0, 1, (byte) 0)).gapDetected);
    assertFalse(reassembler.ingest(fragment(Integer.MIN_VALUE, 0, 1, (byte) 0)).gapDetected);
    assertNull(reassembler.ingest(fragment(Integer.MAX_VALUE, 0, 1, (byte) 0)));
  }

  @Test public void parsesDatagramsAndRefusesMalformedOnes() {
    byte[] punch = RemoteProtocol.buildUDPPunchPacket(-2L);
    ParsedDatagram parsed = RemoteProtocol.parseDatagram(punch, punch.length);
    assertEquals(RemoteProtocol.KIND_UDP_PUNCH, parsed.kind);
    assertEquals(-2L, parsed.sessionToken);
    assertArrayEquals(new byte[] {1}, parsed.payload);
    // The length argument, not the array's, bounds the parse, so 27 bytes is refused.
    assertNull(RemoteProtocol.parseDatagram(punch, 27));
    // Each copy changes one byte of a valid punch packet and must be refused.
    byte[] badMagic = punch.clone();
    badMagic[1] = 'X';
    assertNull(RemoteProtocol.parseDatagram(badMagic, badMagic.length));
    byte[] indexPastCount = punch.clone();
    indexPastCount[17] = 1;
    assertNull(RemoteProtocol.parseDatagram(indexPastCount, indexPastCount.length));
    byte[] noCount = punch.clone();
    noCount[19] = 0;
    assertNull(RemoteProtocol.parseDatagram(noCount, noCount.length));
  }

  @Test public void unpacksHevcToAnnexB() {
    byte[] frame = {2, 0, 1, 0x40, 0, 2, 0x42, 0x43, 0, 0, 0, 2, 0x26, 1, 0, 0, 0, 1, 0x02};
    RemoteProtocol.UnpackedHEVC unpacked = RemoteProtocol.unpackHEVCToAnnexB(frame);
    assertArrayEquals(new byte[] {0, 0, 0, 1, 0x40, 0, 0, 0, 1, 0x42, 0x43}, unpacked.annexBConfig);
    assertArrayEquals(new byte[] {0, 0, 0, 1, 0x26, 1, 0, 0, 0, 1, 0x02}, unpacked.annexBSlices);
    // Each unit gets a four-byte start code; a frame with no config units gives a null config,
    // while input that fails to unpack gives null as a whole.
    assertNull(RemoteProtocol.unpackHEVCToAnnexB(new byte[] {0, 0, 0, 0, 1, 5}).annexBConfig);
    byte[] hugeLength = {0, 0x7f, (byte) 0xff, (byte) 0xff, (byte) 0xfd, 1, 2, 3, 4};
    // An oversized length field is not refused: the expected slices are the input after its first
    // byte, unchanged.
    assertArrayEquals(Arrays.copyOfRange(hugeLength, 1, 9), RemoteProtocol.unpackHEVCToAnnexB(hugeLength).annexBSlices);
    assertNull(RemoteProtocol.unpackHEVCToAnnexB(new byte[] {1, 0, 9, 0x40, 0, 0, 0, 1, 2}));
    assertNull(RemoteProtocol.unpackHEVCToAnnexB(new byte[] {0, 0, 0, 1, 2}));
  }

  @Test public void clampsTheRecommendedBitrate() {
    // A measured 3 gives 5, 200 gives 100, and 40 gives 25.
    assertEquals(5, RemoteProtocol.recommendedBitrateMbps(3));
    assertEquals(25, RemoteProtocol.recommendedBitrateMbps(40));
    assertEquals(100, RemoteProtocol.recommendedBitrateMbps(200));
  }

  @Test public void typesShiftedAndUnshiftedCharacters() {
    int[][] keys = RemoteProtocol.asciiStringToMacKeys("A!-\t").toArray(new int[0][]);
    // Each entry pairs a key code with a shift flag; the tab adds none, so four characters give
    // three keys.
    assertArrayEquals(new int[][] {{0x00, 1}, {0x12, 1}, {0x1B, 0}}, keys);
    assertEquals(Integer.valueOf(0x37), RemoteProtocol.macKeyCodeForAndroid(KeyEvent.KEYCODE_ALT_LEFT, true));
    assertEquals(Integer.valueOf(0x3A), RemoteProtocol.macKeyCodeForAndroid(KeyEvent.KEYCODE_ALT_LEFT, false));
    // With no Mac code for Home, dispatchKeyEvent passes it on to the system.
    assertNull(RemoteProtocol.macKeyCodeForAndroid(KeyEvent.KEYCODE_HOME, false));
    ByteBuffer key = ByteBuffer.wrap(RemoteProtocol.makeKey(0x1_0008, true, RemoteProtocol.MOD_COMMAND));
    assertArrayEquals(new byte[] {2, 4, 0, 8, 1, 0, 8}, key.array());
  }
}
