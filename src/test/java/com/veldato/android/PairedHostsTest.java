/*
 * Checks that paired hosts are kept per public key and are seen by a new PairedHosts instance.
 */
package com.veldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PairedHostsTest {
  @Test public void repairingRenamesAndRemoveDropsOnlyThatKey() {
    PairedHosts hosts = new PairedHosts(RuntimeEnvironment.getApplication());
    byte[] office = {1, 2}, home = {3, 4};
    assertTrue(hosts.add("Office", office));
    assertTrue(hosts.add("Home", home));
    // Adding the office key again under a new name replaces the name instead of adding a third
    // entry.
    assertTrue(hosts.add("Studio", office));
    List<PairedHosts.Host> list = new PairedHosts(RuntimeEnvironment.getApplication()).list();
    assertEquals(2, list.size());
    assertEquals("Home", list.get(0).name);
    assertEquals("Studio", list.get(1).name);
    assertTrue(hosts.isTrusted(new byte[] {1, 2}));
    // Keys match by content, not array identity, and removing an unknown key leaves both entries.
    hosts.remove(new byte[] {9});
    assertEquals(2, hosts.list().size());
    hosts.remove(office);
    assertFalse(hosts.isTrusted(office));
    assertTrue(hosts.isTrusted(home));
  }
}
