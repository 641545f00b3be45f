/*
 * Accepts only paths that exist as directories; plain files and missing paths are rejected.
 */
package iw.test.execution;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter {
  @Override
  public final boolean accept(File pathname) {
    return pathname.isDirectory();
  }
}
