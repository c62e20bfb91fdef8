package autos.docar.talleres;

public final class R {
  private R() {}

  public static final class color {
    public static int docar_launcher_red = 0x7f06003b;
    private color() {}

  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f080077;
    private drawable() {}

  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
    private mipmap() {}

  }

  public static final class style {
    public static int Theme_DocarTalleres = 0x7f0f010e;
    private style() {}

  }

  public static final class xml {
    public static int file_paths = 0x7f110000;
    private xml() {}

  }
}
