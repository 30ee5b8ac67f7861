package com.syroro.thuyetminhviet;

/** Application resource IDs, generated from res/. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int bar_bg = 0x7f020000;
    public static int bar_line = 0x7f020001;
    public static int brand_teal = 0x7f020002;
    public static int brand_teal_dark = 0x7f020003;
    public static int state_error = 0x7f020008;
    public static int state_off = 0x7f020009;
    public static int state_prep = 0x7f02000a;
    public static int state_read = 0x7f02000b;
    public static int text_primary = 0x7f02000c;
    public static int text_secondary = 0x7f02000d;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_close = 0x7f040000;
    public static int ic_stat_play = 0x7f040001;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f090000;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0a0000;
    public static int OptionsDialog = 0x7f0a0001;
    public static int PanelDialog = 0x7f0a0002;
  }

  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 0x7f0c0000;
  }
}
