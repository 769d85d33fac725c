package com.unity3d.reactnative;

public final class R {
  private R() {}

  public static final class drawable {
    public static int badge = 2131230907;

    private drawable() {}
  }

  public static final class id {
    public static int adAdvertiser = 2131361877;
    public static int adAppIcon = 2131361878;
    public static int adBadge = 2131361879;
    public static int adBody = 2131361880;
    public static int adCallToAction = 2131361881;
    public static int adDetailsLayout = 2131361882;
    public static int adMedia = 2131361883;
    public static int adPrice = 2131361884;
    public static int adStore = 2131361885;
    public static int adTextLayout = 2131361886;
    public static int adTitle = 2131361887;
    public static int stackBottomView = 2131362640;
    public static int stackTopView = 2131362641;
    public static int topView = 2131362700;

    private id() {}
  }

  public static final class layout {
    public static int medium_level_play_native_ad_template = 2131558587;
    public static int small_level_play_native_ad_template = 2131558667;

    private layout() {}
  }
}
