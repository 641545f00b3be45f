/*
 * Helpers over pipeline documents: flattening a document into its leaf paths, running a service by
 * its "folder:name" name, and saving or loading a document as IData XML in a folder. The
 * flattening method hands each top-level entry to walk, which recurses through nested documents
 * and arrays and appends accepted leaves in walk order.
 */
package iw.test.util;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class pub {
  // Each leaf path of doc ("a/b", "list[0]", "docs[1]/x") mapped to its value, where filter accepts it.
  public static final IData a(IData doc, e filter) {
    IData paths = IDataFactory.create();
    IDataCursor pc = paths.getCursor();
    for (IDataCursor cursor = doc.getCursor(); cursor.next(); ) {
      walk(cursor.getKey(), cursor.getValue(), filter, pc);
    }
    return paths;
  }

  // Runs the service "folder:name" with pipeline itself as its pipeline.
  public static final void a(String service, IData pipeline, boolean async) throws ServiceException {
    // Splits at the last colon, so a name without one throws StringIndexOutOfBoundsException.
    int colon = service.lastIndexOf(':');
    String folder = service.substring(0, colon);
    String name = service.substring(colon + 1);
    if (async) {
      // The returned thread is dropped, so this returns without waiting for the run or seeing its
      // result.
      Service.doThreadInvoke(folder, name, pipeline);
    } else {
      Service.doInvoke(folder, name, pipeline);
    }
  }

  public static final void a(IData doc, String dir, String fileName) throws IOException {
    // Replaces any file of that name; a missing folder fails with an IOException that goes to the
    // caller.
    try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
      new IDataXMLCoder().encode(out, doc);
    }
  }

  // The file's document under "$document"; none where the file is not IData XML.
  public static final IData a(String dir, String fileName) {
    IData result = IDataFactory.create();
    try {
      IData document = new IDataXMLCoder().readFromFile(new File(dir, fileName));
      result.getCursor().insertAfter("$document", document);
    } catch (IOException e) {
    }
    return result;
  }

  private static void walk(String path, Object value, e filter, IDataCursor paths) {
    if (value instanceof IData) {
      for (IDataCursor cursor = ((IData) value).getCursor(); cursor.next(); ) {
        walk(path + "/" + cursor.getKey(), cursor.getValue(), filter, paths);
      }
    } else if (value instanceof Object[]) {
      Object[] list = (Object[]) value;
      for (int i = 0; i < list.length; i++) {
        walk(path + "[" + i + "]", list[i], filter, paths);
      }
    } else if (filter.a(value)) {
      paths.insertAfter(path, value);
    }
  }
}
