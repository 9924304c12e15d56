package com.selralin.keyless;

public final class R {
  private R() {}

  public static final class string {
    public static final int library_name = 2131689573;

    private string() {}
  }
}
