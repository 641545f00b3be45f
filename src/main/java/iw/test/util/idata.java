/*
 * Reads, replaces and removes the value at a slash path such as "doc/list[1]/field" inside a
 * document. Each public method first splits the path into keys and indexes with steps, then walks
 * it with trail, which records the document and every value passed on the way. The last entry of
 * that record is the value read, and the entry before it is the container that store or a cursor
 * changes. A path that does not exist reads as null, and writing or removing there changes
 * nothing, because nothing is created along the way.
 */
package iw.test.util;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class idata {
  public static final Object a(IData doc, String path, IData exists) {
    Object[] trail = trail(doc, steps(path));
    // "true" also where the path holds a stored null.
    new IDataMap(exists).put("path-exists", String.valueOf(trail != null));
    return trail == null ? null : trail[trail.length - 1];
  }

  public static final void a(IData doc, String path, Object value) {
    List<Object> steps = steps(path);
    Object[] trail = trail(doc, steps);
    if (trail != null) {
      // trail[steps.size() - 1] holds the container of the last step, so only an existing entry or
      // index is replaced, and for a repeated key only the first entry.
      store(trail[steps.size() - 1], steps.get(steps.size() - 1), value);
    }
  }

  public static final void a(IData doc, String path) {
    List<Object> steps = steps(path);
    Object[] trail = trail(doc, steps);
    if (trail == null) {
      return;
    }
    int last = steps.size() - 1;
    // Steps always begin with a key, so an index step has its container's holder at last - 1;
    // removing "list[1]" from ["a", "b", "c"] stores copyOf(list, 1), ["a"], under "list", keeping
    // the array's type.
    if (steps.get(last) instanceof String) {
      IDataCursor cursor = ((IData) trail[last]).getCursor();
      cursor.first((String) steps.get(last));
      cursor.delete();
    } else {
      // A list is cut off at the removed element, so the elements after it go too.
      store(trail[last - 1], steps.get(last - 1), Arrays.copyOf((Object[]) trail[last], (Integer) steps.get(last)));
    }
  }

  // "doc/list[1]/field" gives the keys and indexes "doc", "list", 1, "field".
  private static List<Object> steps(String path) {
    List<Object> steps = new ArrayList<>();
    for (String part : path.split("/")) {
      int open = part.indexOf('[');
      steps.add(open < 0 ? part : part.substring(0, open));
      while (open >= 0) {
        int close = part.indexOf(']', open);
        // An index that is not a whole number throws NumberFormatException.
        steps.add(Integer.valueOf(part.substring(open + 1, close)));
        open = part.indexOf('[', close);
      }
    }
    return steps;
  }

  // The document and each value along the path, or null where the path does not exist.
  private static Object[] trail(IData doc, List<Object> steps) {
    Object[] trail = new Object[steps.size() + 1];
    trail[0] = doc;
    for (int i = 0; i < steps.size(); i++) {
      Object step = steps.get(i);
      if (step instanceof String && trail[i] instanceof IData) {
        IDataCursor cursor = ((IData) trail[i]).getCursor();
        if (!cursor.first((String) step)) {
          return null;
        }
        trail[i + 1] = cursor.getValue();
      } else if (step instanceof Integer && trail[i] instanceof Object[] && (Integer) step < ((Object[]) trail[i]).length) {
        trail[i + 1] = ((Object[]) trail[i])[(Integer) step];
      } else {
        return null;
      }
    }
    return trail;
  }

  private static void store(Object container, Object step, Object value) {
    if (step instanceof String) {
      IDataCursor cursor = ((IData) container).getCursor();
      cursor.first((String) step);
      cursor.setValue(value);
    } else {
      ((Object[]) container)[(Integer) step] = value;
    }
  }
}
