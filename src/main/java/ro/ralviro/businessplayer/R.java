package ro.ralviro.businessplayer;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int now_playing_background = 0x7f070130;

    public static int panel_background = 0x7f070131;
  }

  public static final class id {
    private id() {}

    public static int apiKeyInput = 0x7f080052;

    public static int channelText = 0x7f080074;

    public static int deviceText = 0x7f08009b;

    public static int errorText = 0x7f0800bc;

    public static int forgotPasswordButton = 0x7f0800cf;

    public static int locationIdInput = 0x7f0800fd;

    public static int locationText = 0x7f0800fe;

    public static int loginButton = 0x7f0800ff;

    public static int loginError = 0x7f080100;

    public static int loginPanel = 0x7f080101;

    public static int logoutButton = 0x7f080102;

    public static int nowPlayingText = 0x7f080155;

    public static int passwordInput = 0x7f080172;

    public static int playerPanel = 0x7f080179;

    public static int refreshButton = 0x7f080182;

    public static int serverUrlInput = 0x7f0801a3;

    public static int startButton = 0x7f0801c0;

    public static int stationsContainer = 0x7f0801c7;

    public static int statusText = 0x7f0801c8;

    public static int stopButton = 0x7f0801cb;
  }

  public static final class layout {
    private layout() {}

    public static int activity_instore = 0x7f0b001c;

    public static int activity_main = 0x7f0b001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_RalviRoPlayer = 0x7f1002bd;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f120004;
  }
}
