package iw.test.util;

/**
 * Documents and arrays are never passed here, only the values stored in them.
 */
public interface e {
  // Asked of each value that pub.a(IData, e) walks past, null included.
  boolean a(Object value);
}
