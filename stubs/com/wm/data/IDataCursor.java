// Stand-in for webMethods Integration Server: walks the entries of a document in order.
package com.wm.data;

public interface IDataCursor {
  /** Moves onto the next entry; false once past the last one. */
  boolean next();

  /** Moves onto the first entry of that key; false, and back to the start, where there is none. */
  boolean first(String key);

  String getKey();

  Object getValue();

  void setValue(Object value);

  /** Inserts after the cursor's place (at the front before the first next()) and moves onto it. */
  void insertAfter(String key, Object value);

  /** Removes the current entry; next() then moves onto the one that followed it. */
  void delete();
}
