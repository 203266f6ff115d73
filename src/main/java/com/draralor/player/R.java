package com.draralor.player;

public final class R {
  private R() {}

  public static final class drawable {
    public static int banner = 2131034112;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;
    private mipmap() {}
  }

  public static final class style {
    public static int App = 2131558400;
    private style() {}
  }
}
