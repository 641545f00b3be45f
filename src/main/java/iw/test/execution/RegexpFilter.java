/*
 * Accepts a key only when it is a String that pub.a accepts; any other type, null included, is
 * rejected.
 */
package iw.test.execution;

import iw.test.assertion.pub;

final class RegexpFilter implements iw.test.util.e {
  @Override
  public final boolean a(Object key) {
    if (key instanceof String) {
      return pub.a((String) key);
    }
    return false;
  }
}
