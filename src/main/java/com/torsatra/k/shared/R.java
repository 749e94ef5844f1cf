package com.torsatra.k.shared;

public final class R {
  private R() {}
}
