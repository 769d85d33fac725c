package io.cloudx.adapter.mintegral;

public final class R {
  private R() {}

  public static final class raw {
    public static int keep = 2131886084;

    private raw() {}
  }
}
