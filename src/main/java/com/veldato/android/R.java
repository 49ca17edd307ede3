package com.veldato.android;

public final class R {
  public static final class drawable {
    public static final int ic_launcher = 0x7f010000;
    public static final int ic_launcher_background = 0x7f010001;
    public static final int ic_launcher_foreground = 0x7f010002;
  }

  public static final class string {
    public static final int app_name = 0x7f020000;
  }
}
