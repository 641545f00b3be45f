// Stand-in for webMethods Integration Server: an IS package, known by its name.
package com.wm.lang.ns;

public final class NSPackage {
  private final String name;

  public NSPackage(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
