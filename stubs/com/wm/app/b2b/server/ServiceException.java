// Stand-in for webMethods Integration Server: the error a service throws.
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
  public ServiceException(String message) {
    super(message);
  }
}
