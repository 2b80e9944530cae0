package de.welnoro.preissuche;

public final class R {

  private R() {}

  public static final class color {
    public static int icon_bg = 0x7f050040;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f070072;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    private mipmap() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f100000;
    private xml() {}
  }
}
