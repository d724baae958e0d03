package pl.mb.montana;

public final class R
{
  private R()
  {
  }

  public static final class array
  {
    private array()
    {
    }

    public static int houers = 0x7F030000;
  }

  public static final class color
  {
    private color()
    {
    }

    public static int black = 0x7F060021;
    public static int ic_launcher_background = 0x7F06006F;
    public static int purple_200 = 0x7F06030C;
    public static int purple_500 = 0x7F06030D;
    public static int purple_700 = 0x7F06030E;
    public static int teal_200 = 0x7F06031B;
    public static int teal_700 = 0x7F06031C;
    public static int white = 0x7F06031F;
  }

  public static final class drawable
  {
    private drawable()
    {
    }

    public static int bel = 0x7F08007D;
    public static int bel2 = 0x7F08007E;
    public static int bel3 = 0x7F08007F;
    public static int c0 = 0x7F080088;
    public static int c1 = 0x7F080089;
    public static int c2 = 0x7F08008A;
    public static int c3 = 0x7F08008B;
    public static int c4 = 0x7F08008C;
    public static int c5 = 0x7F08008D;
    public static int c6 = 0x7F08008E;
    public static int c7 = 0x7F08008F;
    public static int c8 = 0x7F080090;
    public static int c9 = 0x7F080091;
    public static int csep = 0x7F0800A5;
    public static int f = 0x7F0800AB;
    public static int help = 0x7F0800AE;
    public static int ic_clock = 0x7F0800B7;
    public static int ic_close = 0x7F0800B9;
    public static int ic_launcher_background = 0x7F0800BC;
    public static int ic_launcher_foreground = 0x7F0800BD;
    public static int ic_small = 0x7F0800C6;
    public static int icon = 0x7F0800C7;
    public static int m1 = 0x7F0800C9;
    public static int m2 = 0x7F0800CA;
    public static int m3 = 0x7F0800CB;
    public static int m4 = 0x7F0800D7;
    public static int m5 = 0x7F0800D8;
    public static int m6 = 0x7F0800D9;
    public static int m7 = 0x7F0800DA;
    public static int m8 = 0x7F0800DB;
    public static int m9 = 0x7F0800DC;
    public static int montana = 0x7F0800E7;
    public static int montana0 = 0x7F0800E8;
    public static int montana2 = 0x7F0800E9;
  }

  public static final class id
  {
    private id()
    {
    }

    public static int ads = 0x7F090046;
    public static int button1 = 0x7F090061;
    public static int button2 = 0x7F090062;
    public static int frameLayout = 0x7F0900BC;
    public static int imageButton1 = 0x7F0900D2;
    public static int imageButton2 = 0x7F0900D3;
    public static int imageButton3 = 0x7F0900D4;
    public static int imageButton4 = 0x7F0900D5;
    public static int imageButton5 = 0x7F0900D6;
    public static int imageButton6 = 0x7F0900D7;
    public static int imageButton7 = 0x7F0900D8;
    public static int imageButton8 = 0x7F0900D9;
    public static int imageButton9 = 0x7F0900DA;
    public static int imageView1 = 0x7F0900DC;
    public static int item1 = 0x7F0900E2;
    public static int item2 = 0x7F0900E3;
    public static int linearLayout1 = 0x7F0900F1;
    public static int linearLayout2 = 0x7F0900F2;
    public static int linearLayout3 = 0x7F0900F3;
    public static int linearLayout4 = 0x7F0900F4;
    public static int montana1 = 0x7F090113;
    public static int scrollView1 = 0x7F09017B;
    public static int textView1 = 0x7F0901C0;
    public static int textView2 = 0x7F0901C1;
    public static int textView3 = 0x7F0901C2;
    public static int textView4 = 0x7F0901C3;
  }

  public static final class layout
  {
    private layout()
    {
    }

    public static int about = 0x7F0C001C;
    public static int help = 0x7F0C0030;
    public static int main = 0x7F0C0038;
    public static int main_w = 0x7F0C0039;
    public static int main_w22 = 0x7F0C003A;
  }

  public static final class menu
  {
    private menu()
    {
    }

    public static int menu = 0x7F0E0000;
  }

  public static final class mipmap
  {
    private mipmap()
    {
    }

    public static int ic_launcher = 0x7F0F0000;
    public static int ic_launcher_foreground = 0x7F0F0001;
    public static int ic_launcher_round = 0x7F0F0002;
  }

  public static final class raw
  {
    private raw()
    {
    }

    public static int h = 0x7F110000;
    public static int m1 = 0x7F110001;
    public static int m2 = 0x7F110002;
    public static int m3 = 0x7F110003;
    public static int m4 = 0x7F110004;
    public static int m5 = 0x7F110005;
    public static int m6 = 0x7F110006;
    public static int m7 = 0x7F110007;
    public static int pik = 0x7F110008;
  }

  public static final class string
  {
    private string()
    {
    }

    public static int about_title = 0x7F12001B;
    public static int about_txt = 0x7F12001C;
    public static int another = 0x7F12001E;
    public static int app_name = 0x7F12001F;
    public static int app_name22 = 0x7F120020;
    public static int app_name33 = 0x7F120021;
    public static int author = 0x7F120023;
    public static int chanel_service_desc = 0x7F120031;
    public static int chanel_service_name = 0x7F120032;
    public static int comment_thanks = 0x7F120037;
    public static int help_txt = 0x7F120053;
    public static int is_houer = 0x7F120056;
    public static int menu_about = 0x7F12007E;
    public static int menu_help = 0x7F12007F;
    public static int news = 0x7F1200C1;
    public static int news_title = 0x7F1200C2;
    public static int no_tts = 0x7F1200C3;
    public static int thanks = 0x7F1200E7;
    public static int trial = 0x7F1200E8;
    public static int trial_comment = 0x7F1200E9;
    public static int trial_no = 0x7F1200EA;
    public static int trial_title = 0x7F1200EB;
    public static int trial_yes = 0x7F1200EC;
    public static int ver = 0x7F1200ED;
    public static int vote = 0x7F1200EE;
  }

  public static final class style
  {
    private style()
    {
    }

    public static int Theme_Montana = 0x7F130276;
  }

  public static final class xml
  {
    private xml()
    {
    }

    public static int backup_rules = 0x7F150000;
    public static int data_extraction_rules = 0x7F150001;
    public static int provider = 0x7F150004;
    public static int provider22 = 0x7F150005;
  }
}
