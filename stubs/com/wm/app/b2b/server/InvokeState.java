// Stand-in for webMethods Integration Server: the state of the services running on one thread.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSService;

import java.util.Vector;

public final class InvokeState {
  private static final ThreadLocal<InvokeState> CURRENT = ThreadLocal.withInitial(InvokeState::new);

  private final Vector<NSService> callStack = new Vector<>();

  public static InvokeState getCurrentState() {
    return CURRENT.get();
  }

  /** The services running on this thread, outermost first. */
  public Vector<NSService> getCallStack() {
    return callStack;
  }
}
