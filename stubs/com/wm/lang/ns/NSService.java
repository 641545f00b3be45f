// Stand-in for webMethods Integration Server: a service's name and the IS package it belongs to.
package com.wm.lang.ns;

public final class NSService {
  private final String name;
  private final NSPackage nsPackage;

  public NSService(String name, NSPackage nsPackage) {
    this.name = name;
    this.nsPackage = nsPackage;
  }

  /** "folder:name" */
  public String getNSName() {
    return name;
  }

  public NSPackage getPackage() {
    return nsPackage;
  }
}
