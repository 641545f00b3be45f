/*
 * Accepts only existing directories; readStubData uses it to pick the test case folders under a
 * stub directory.
 */
package iw.test.execution;

import java.io.File;
import java.io.FileFilter;

final class StubDirectoryFilter implements FileFilter {
  @Override
  public final boolean accept(File pathname) {
    return pathname.isDirectory();
  }
}
