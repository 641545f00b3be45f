// Stand-in for webMethods Integration Server: the error a service throws; unchecked here.
package com.wm.app.b2b.server;

public class ServiceException extends RuntimeException {
  public ServiceException(String message) {
    super(message);
  }
}
