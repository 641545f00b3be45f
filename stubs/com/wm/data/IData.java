// Stand-in for webMethods Integration Server: a pipeline document, read and written through its cursor.
package com.wm.data;

public interface IData {
  IDataCursor getCursor();
}
