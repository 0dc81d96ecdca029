package app.lorveza.android;

/** Application-specific resources for brand "lorveza" */
public final class R {
  private R() {}
  public static final class color {
    private color() {}

    public static int black = 0x7f050020;
    public static int ic_launcher_background = 0x7f050035;
    public static int purple_200 = 0x7f05004d;
    public static int purple_500 = 0x7f05004e;
    public static int purple_700 = 0x7f05004f;
    public static int teal_200 = 0x7f05005c;
    public static int teal_700 = 0x7f05005d;
    public static int white = 0x7f050062;
  }
  public static final class drawable {
    private drawable() {}

    public static int ic_close = 0x7f070065;
    public static int ic_launcher_foreground = 0x7f070066;
    public static int ic_logo = 0x7f070067;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }
  public static final class string {
    private string() {}

    public static int add = 0x7f0d001b;
    public static int add_server_to_continue = 0x7f0d001c;
    public static int app_name = 0x7f0d001e;
    public static int cancel = 0x7f0d0026;
    public static int delete_server = 0x7f0d002c;
    public static int delete_server_question = 0x7f0d002d;
    public static int error_loading_server = 0x7f0d002f;
    public static int file_saved = 0x7f0d0031;
    public static int invalid_url = 0x7f0d0034;
    public static int no = 0x7f0d0036;
    public static int powered_by_x = 0x7f0d003b;
    public static int reload = 0x7f0d003f;
    public static int save_to = 0x7f0d0040;
    public static int server_is_invalid = 0x7f0d0043;
    public static int server_url = 0x7f0d0044;
    public static int servers_list = 0x7f0d0045;
    public static int this_server_can_not_be_added = 0x7f0d004b;
    public static int yes = 0x7f0d004e;
  }
  public static final class style {
    private style() {}

    public static int Theme_Lorveza = 0x7f0e012c;
  }
  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;
  }
}
