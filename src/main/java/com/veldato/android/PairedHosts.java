/*
 * Keeps the trusted hosts as a JSON array of name and Base64 key objects in one private
 * preferences string, and answers the handshake's trust check by exact public-key match. Every
 * call reparses the stored string, and add and remove rewrite it whole. All methods lock on the
 * instance, so one read-modify-write never interleaves with another.
 */
package com.veldato.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PairedHosts implements SecureSession.TrustStore {
  private static final String KEY = "pairedHosts";
  private final SharedPreferences prefs;

  public PairedHosts(Context context) {
    prefs = context.getApplicationContext().getSharedPreferences("VeldaToAndroidPairing", Context.MODE_PRIVATE);
  }

  public synchronized List<Host> list() {
    ArrayList<Host> out = new ArrayList<Host>();
    try {
      // A missing entry reads as an empty array; a parse or decode error keeps only the hosts read
      // before it.
      JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
      for (int i = 0; i < array.length(); i++) {
        JSONObject item = array.getJSONObject(i);
        out.add(new Host(item.getString("name"), Base64.getDecoder().decode(item.getString("key"))));
      }
    } catch (Exception ignored) {}
    return out;
  }

  @Override public synchronized boolean isTrusted(byte[] publicKey) {
    for (Host host : list()) {
      if (Arrays.equals(host.publicKey, publicKey)) return true;
    }
    return false;
  }

  /**
   * Drops any host with the same key and appends the new entry last, so re-pairing renames a host
   * instead of duplicating it. Returns false if the write fails.
   */
  public synchronized boolean add(String name, byte[] publicKey) {
    try {
      JSONArray array = new JSONArray();
      for (Host host : list()) {
        if (!Arrays.equals(host.publicKey, publicKey)) {
          array.put(new JSONObject().put("name", host.name).put("key", Base64.getEncoder().encodeToString(host.publicKey)));
        }
      }
      array.put(new JSONObject().put("name", name).put("key", Base64.getEncoder().encodeToString(publicKey)));
      return prefs.edit().putString(KEY, array.toString()).commit();
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * An unknown key still rewrites the same list.
   */
  public synchronized void remove(byte[] publicKey) {
    try {
      JSONArray array = new JSONArray();
      for (Host host : list()) {
        if (!Arrays.equals(host.publicKey, publicKey)) {
          array.put(new JSONObject().put("name", host.name).put("key", Base64.getEncoder().encodeToString(host.publicKey)));
        }
      }
      prefs.edit().putString(KEY, array.toString()).commit();
    } catch (Exception ignored) {}
  }

  public static final class Host {
    public final String name;
    public final byte[] publicKey;
    Host(String name, byte[] publicKey) {
      this.name = name;
      this.publicKey = publicKey;
    }
  }
}
