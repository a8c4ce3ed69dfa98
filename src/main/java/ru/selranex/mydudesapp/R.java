package ru.selranex.mydudesapp;

public final class R {
  private R() { }

  public static final class color {
    private color() { }

    public static int black = 2131034145;

    public static int my_dark_primary = 2131034728;

    public static int my_light_primary = 2131034729;

    public static int white = 2131034756;
  }

  public static final class drawable {
    private drawable() { }

    public static int app_ico_background = 2131165304;

    public static int app_ico_foreground = 2131165305;

    public static int empty_pixel = 2131165327;

    public static int ic_launcher_background = 2131165332;

    public static int ic_launcher_foreground = 2131165333;

    public static int mydudes_icon_new = 2131165400;

    public static int notify_ico = 2131165413;

    public static int slide1 = 2131165415;

    public static int slide2 = 2131165416;
  }

  public static final class id {
    private id() { }

    public static int imageView = 2131230937;

    public static int image_slider = 2131230938;

    public static int next_id = 2131231031;

    public static int sliderLayout = 2131231121;

    public static int web_view = 2131231212;
  }

  public static final class layout {
    private layout() { }

    public static int activity_main = 2131427356;
  }

  public static final class mipmap {
    private mipmap() { }

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() { }

    public static int app_name = 2131689500;
  }

  public static final class style {
    private style() { }

    public static int Base_Theme_MyDudes = 2131755122;

    public static int Theme_MyDudes = 2131755619;
  }

  public static final class xml {
    private xml() { }

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;
  }
}
