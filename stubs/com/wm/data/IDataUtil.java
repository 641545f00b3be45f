// Stand-in for webMethods Integration Server: helpers over documents and their cursors.
package com.wm.data;

import com.softwareag.util.IDataMap;

public final class IDataUtil {
  /** Each entry of from replaces the one of that key in into, or is added to it. */
  public static void merge(IData from, IData into) {
    IDataMap target = new IDataMap(into);
    for (IDataCursor cursor = from.getCursor(); cursor.next(); ) {
      target.put(cursor.getKey(), cursor.getValue());
    }
  }

  /** The value of the first entry of that key, looked up from the start whatever the cursor's place. */
  public static Object get(IDataCursor cursor, String key) {
    return cursor.first(key) ? cursor.getValue() : null;
  }

  public static boolean getBoolean(IDataCursor cursor, String key, boolean defaultValue) {
    Object value = get(cursor, key);
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if ("true".equals(value) || "false".equals(value)) {
      return Boolean.parseBoolean((String) value);
    }
    return defaultValue;
  }
}
