/*
 * Accepts only entries named exactly meta.xml, compared case-sensitively, whatever their
 * directory.
 */
package iw.test.execution;

import java.io.File;
import java.io.FilenameFilter;

final class MetaXmlFilter implements FilenameFilter {
  @Override
  public final boolean accept(File dir, String name) {
    return name.equals("meta.xml");
  }
}
