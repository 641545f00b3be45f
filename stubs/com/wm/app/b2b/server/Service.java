// Stand-in for webMethods Integration Server: runs Java services. The Java service "a.b.c:name" is
// the public static method name(IData) of class a.b.c; every service belongs to the one IS package
// that the system property is.package names (default "Default").
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

public final class Service {
  public static String getPackageName() {
    return System.getProperty("is.package", "Default");
  }

  /** Runs the service on pipeline itself, on this thread's call stack, and returns the pipeline (or the document that the method returns). */
  public static IData doInvoke(String folder, String name, IData pipeline) throws ServiceException {
    Vector<NSService> callStack = InvokeState.getCurrentState().getCallStack();
    callStack.add(new NSService(folder + ":" + name, new NSPackage(getPackageName())));
    try {
      Object result = Class.forName(folder).getMethod(name, IData.class).invoke(null, pipeline);
      return result instanceof IData ? (IData) result : pipeline;
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof ServiceException) {
        throw (ServiceException) e.getCause();
      }
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      if (e.getCause() instanceof Error) {
        throw (Error) e.getCause();
      }
      throw new ServiceException(e.getCause().toString());
    } catch (ReflectiveOperationException e) {
      throw new ServiceException("No such service: " + folder + ":" + name);
    } finally {
      callStack.remove(callStack.size() - 1);
    }
  }

  /** Runs the service as doInvoke does, on a new thread, and returns at once. */
  public static Thread doThreadInvoke(String folder, String name, IData pipeline) {
    Thread thread = new Thread(() -> {
      try {
        doInvoke(folder, name, pipeline);
      } catch (ServiceException e) {
        throw new RuntimeException(e);
      }
    });
    thread.start();
    return thread;
  }
}
