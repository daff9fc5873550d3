package com.priravan.hoteldesk;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_backspace = 2130771968;
    public static int ic_phone = 2130771969;

    private drawable() {}
  }

  public static final class id {
    public static int main_call = 2130837504;
    public static int main_clock = 2130837505;
    public static int main_dial = 2130837506;
    public static int main_keypad = 2130837507;
    public static int main_root = 2130837508;
    public static int nav_history = 2130837509;
    public static int nav_menu = 2130837510;
    public static int nav_phone = 2130837511;

    private id() {}
  }

  public static final class raw {
    public static int api_cert = 2130903040;

    private raw() {}
  }

  public static final class style {
    public static int AppTheme = 2131034112;
    public static int CallTheme = 2131034113;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131099648;

    private xml() {}
  }
}
