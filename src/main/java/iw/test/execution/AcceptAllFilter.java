/*
 * Accepts any key, null included: a always returns true.
 */
package iw.test.execution;

final class AcceptAllFilter implements iw.test.util.e {
  @Override
  public final boolean a(Object key) {
    return true;
  }
}
