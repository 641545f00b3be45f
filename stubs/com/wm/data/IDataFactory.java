// Stand-in for webMethods Integration Server: makes ordered in-memory documents whose keys may repeat.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public final class IDataFactory {
  public static IData create() {
    return new Document();
  }

  private static final class Document implements IData {
    private final List<String> keys = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    @Override
    public IDataCursor getCursor() {
      return new IDataCursor() {
        private int at = -1;

        public boolean next() {
          if (at < keys.size()) {
            at++;
          }
          return at < keys.size();
        }

        public boolean first(String key) {
          at = keys.indexOf(key);
          return at >= 0;
        }

        public String getKey() {
          return keys.get(at);
        }

        public Object getValue() {
          return values.get(at);
        }

        public void setValue(Object value) {
          values.set(at, value);
        }

        public void insertAfter(String key, Object value) {
          at = Math.min(at + 1, keys.size());
          keys.add(at, key);
          values.add(at, value);
        }

        public void delete() {
          keys.remove(at);
          values.remove(at);
          at--;
        }
      };
    }
  }
}
