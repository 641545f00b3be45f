// Stand-in for webMethods Integration Server: a map view of a document, by key.
package com.softwareag.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class IDataMap {
  private final IData document;

  public IDataMap() {
    this(IDataFactory.create());
  }

  /** Accepts null; only a later read or write of it fails. */
  public IDataMap(IData document) {
    this.document = document;
  }

  public IData getIData() {
    return document;
  }

  public String getAsString(String key) {
    Object value = IDataUtil.get(document.getCursor(), key);
    return value == null ? null : value.toString();
  }

  public String getAsNonEmptyString(String key) {
    String value = getAsString(key);
    return value == null || value.isEmpty() ? null : value;
  }

  public IData getAsIData(String key) {
    Object value = IDataUtil.get(document.getCursor(), key);
    return value instanceof IData ? (IData) value : null;
  }

  public IData[] getAsIDataArray(String key) {
    Object value = IDataUtil.get(document.getCursor(), key);
    return value instanceof IData[] ? (IData[]) value : null;
  }

  public Boolean getAsBoolean(String key, Boolean defaultValue) {
    return IDataUtil.getBoolean(document.getCursor(), key, defaultValue);
  }

  /** Replaces the first entry of that key, or adds one at the end. */
  public void put(String key, Object value) {
    IDataCursor cursor = document.getCursor();
    if (cursor.first(key)) {
      cursor.setValue(value);
      return;
    }
    while (cursor.next()) {
    }
    cursor.insertAfter(key, value);
  }

  public void remove(String key) {
    IDataCursor cursor = document.getCursor();
    if (cursor.first(key)) {
      cursor.delete();
    }
  }
}
