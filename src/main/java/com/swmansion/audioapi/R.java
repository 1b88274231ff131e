package com.swmansion.audioapi;

public final class R {
  private R() {}

  public static final class drawable {
    public static int logo = 2131165288;
    public static int next = 2131165289;
    public static int pause = 2131165307;
    public static int play = 2131165310;
    public static int previous = 2131165311;
    public static int skip_backward_15 = 2131165315;
    public static int skip_forward_15 = 2131165316;
    public static int stop = 2131165318;

    private drawable() {}
  }
}
