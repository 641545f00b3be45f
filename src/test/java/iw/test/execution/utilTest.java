/*
 * Tests the services of iw.test.execution.util by running them through Service.doInvoke on
 * pipelines built with doc, mostly against files in a per-test temporary folder. keys joins entry
 * names in order, so one assertion checks presence, absence and order together. fromCaller puts a
 * service of package "Caller" on the thread's call stack, and record is a service that invoke
 * runs, reporting back through static fields and a latch.
 */
package iw.test.execution;

import static org.junit.Assert.*;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class utilTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Entries alternate key and value and keep their order; doc("a", "1", "b", null) holds "1" and a
   * stored null, while an odd count throws ArrayIndexOutOfBoundsException.
   */
  static IData doc(Object... entries) {
    IData doc = IDataFactory.create();
    IDataCursor cursor = doc.getCursor();
    for (int i = 0; i < entries.length; i += 2) {
      cursor.insertAfter((String) entries[i], entries[i + 1]);
    }
    return doc;
  }

  static Object get(IData doc, String key) {
    return IDataUtil.get(doc.getCursor(), key);
  }

  static String keys(IData doc) {
    String keys = "";
    for (IDataCursor cursor = doc.getCursor(); cursor.next(); ) {
      keys += cursor.getKey() + " ";
    }
    return keys.trim();
  }

  /**
   * The folders are made first because pub.a opens a FileOutputStream, which needs its folder to
   * exist.
   */
  static void write(File file, IData doc) throws IOException {
    file.getParentFile().mkdirs();
    iw.test.util.pub.a(doc, file.getParent(), file.getName());
  }

  /**
   * Several tests read results from the documents they passed in rather than from the returned
   * pipeline.
   */
  static IData call(String service, IData pipeline) throws ServiceException {
    return Service.doInvoke("iw.test.execution.util", service, pipeline);
  }

  // Runs body with a calling service of package "Caller" below it on the call stack.
  static void fromCaller(ThrowingRunnable body) throws Throwable {
    InvokeState.getCurrentState().getCallStack().add(new NSService("caller:service", new NSPackage("Caller")));
    try {
      body.run();
    } finally {
      InvokeState.getCurrentState().getCallStack().clear();
    }
  }

  @Test
  public void getStubDataReadsEachStubFolder() throws Exception {
    write(new File(tmp.getRoot(), "stubs/case1/test-input.xml"), doc("a", "1"));
    // Must follow the write above, which made the case1 folder; this file is not IData XML, so it
    // appears in stub-files as an error path and not in stub-data.
    Files.writeString(tmp.getRoot().toPath().resolve("stubs/case1/test-error.xml"), "not xml");
    IData out = call("getStubData", doc("stub-base-dir", "stubs", "base-dir", tmp.getRoot().getPath()));
    IData files = (IData) get(out, "stub-files");
    assertEquals("stub-base-dir case1", keys(files));
    assertEquals("stubs/case1/test-error.xml", get((IData) get(files, "case1"), "error"));
    IData data = (IData) get((IData) get(out, "stub-data"), "case1");
    assertEquals("input", keys(data));
    assertEquals("1", get((IData) get(data, "input"), "a"));
  }

  @Test
  public void getStubDataWithFilesOnlyOrWithoutStubBaseDir() throws Exception {
    tmp.newFolder("stubs", "case1");
    String base = tmp.getRoot().getPath();
    // With files-only, stub-data is left out; without stub-base-dir, nothing is added to the
    // pipeline.
    assertEquals("stub-base-dir base-dir files-only stub-files", keys(call("getStubData", doc("stub-base-dir", "stubs", "base-dir", base, "files-only", "true"))));
    assertEquals("base-dir", keys(call("getStubData", doc("base-dir", base))));
  }

  @Test
  public void getStubDataFallsBackToThePackageOfTheServiceThatInvokeRuns() throws Throwable {
    Path packages = Path.of("packages");
    try {
      // packages/Default is the package the Service stub gives every service while is.package is
      // unset, not the package of Caller.
      write(new File("packages/Default/missing-base/stubs/case1/test-input.xml"), doc("a", "1"));
      IData in = doc("service", "iw.test.execution.util:getStubData", "pipeline", doc("stub-base-dir", "stubs", "base-dir", "missing-base"));
      fromCaller(() -> call("invoke", in));
      assertEquals("stub-base-dir case1", keys((IData) get((IData) get(in, "pipeline"), "stub-files")));
    } finally {
      // Deletes the deepest paths first, so each folder is already empty when File.delete reaches
      // it.
      Files.walk(packages).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
  }

  @Test
  public void getStubDataWhenNoStubFolderExists() throws Throwable {
    IData in = doc("stub-base-dir", "stubs", "base-dir", tmp.getRoot().getPath());
    // With no caller the message mentions a debug session; with Caller it names packages/Caller/,
    // and files-only then gives a result holding only stub-base-dir.
    assertTrue(assertThrows(ServiceException.class, () -> call("getStubData", in)).getMessage().contains("debug session"));
    fromCaller(() -> {
      assertTrue(assertThrows(ServiceException.class, () -> call("getStubData", in)).getMessage().contains(" nor packages/Caller/"));
      new IDataMap(in).put("files-only", "true");
      assertEquals("stub-base-dir", keys((IData) get(call("getStubData", in), "stub-files")));
    });
  }

  @Test
  public void getTestCaseDirFindsTheFolderWhoseMetaXmlHoldsTheId() throws Exception {
    write(new File(tmp.getRoot(), "a/meta.xml"), doc("id", "1"));
    write(new File(tmp.getRoot(), "b/meta.xml"), doc("id", "2"));
    tmp.newFolder("c");
    IData[] cases = {doc("id", "2"), doc("id", "9")};
    // Folder c has no meta.xml; the cases are checked in the array itself, where only a matching
    // id gains "dir".
    call("getTestCaseDir", doc("actual-base-dir", tmp.getRoot().getPath(), "test-suite", doc("test-cases", cases)));
    assertEquals("b", get(cases[0], "dir"));
    assertEquals("id", keys(cases[1]));
  }

  /**
   * Static because record runs as a static service with no test instance; volatile because the
   * async run writes them on another thread.
   */
  static volatile String seen;
  static volatile Thread ranOn;
  static CountDownLatch done;

  public static void record(IData pipeline) {
    seen = (String) get(pipeline, "throwExceptionOnError");
    ranOn = Thread.currentThread();
    new IDataMap(pipeline).put("written", "yes");
    done.countDown();
  }

  @Test
  public void invokeRunsTheServiceOnThePipelineDocument() throws Exception {
    done = new CountDownLatch(1);
    // No pipeline is passed in, yet one comes back; record saw throwExceptionOnError as "true",
    // but afterwards only "written" is left.
    IData pipeline = (IData) get(call("invoke", doc("service", "iw.test.execution.utilTest:record")), "pipeline");
    assertEquals("true", seen);
    assertEquals("written", keys(pipeline));

    done = new CountDownLatch(1);
    call("invoke", doc("service", "iw.test.execution.utilTest:record", "async", "true"));
    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertNotSame(Thread.currentThread(), ranOn);
  }

  /**
   * With onlyExisting null both options stay unset; the repaired file is read back through pub.a.
   */
  IData repair(IData expected, IData actual, String onlyExisting, String keep) throws Exception {
    IData in = doc("expected", expected, "actual", actual, "base-dir", tmp.getRoot().getPath(), "file-name", "e.xml");
    if (onlyExisting != null) {
      IDataUtil.merge(doc("only-existing-expected", onlyExisting, "keep-regular-expressions", keep), in);
    }
    assertEquals("true", get(call("repairExpectedResults", in), "$repair-result"));
    return (IData) get(iw.test.util.pub.a(tmp.getRoot().getPath(), "e.xml"), "$document");
  }

  @Test
  public void repairExpectedResultsRewritesTheExpectedPaths() throws Exception {
    // re keeps its pattern, esc is escaped and so takes actual z, b takes actual /new/ escaped as
    // \/new/, gone leaves, n takes v, list becomes [1, 5], and extra is not added.
    IData expected = doc("re", "/\\d+/", "esc", "\\/old/", "b", "old", "gone", "x", "n", null, "list", new String[] {"1", "2", "3"});
    IData actual = doc("re", "42", "esc", "z", "b", "/new/", "n", "v", "list", new String[] {"1", "5"}, "extra", "e");
    IData file = repair(expected, actual, null, null);
    assertEquals("re esc b n list", keys(file));
    assertEquals("/\\d+/ z \\/new/ v", get(file, "re") + " " + get(file, "esc") + " " + get(file, "b") + " " + get(file, "n"));
    assertArrayEquals(new String[] {"1", "5"}, (Object[]) get(file, "list"));
  }

  @Test
  public void repairWithAllActualPathsKeepsExpectedRegularExpressions() throws Exception {
    // With all actual paths, extra is appended and gone removed; re stays /\d+/ against 42, while
    // both becomes the escaped actual \/x/.
    IData file = repair(doc("re", "/\\d+/", "both", "/z/", "gone", "/q/"), doc("re", "42", "both", "/x/", "extra", "e"), "false", "true");
    assertEquals("re both extra", keys(file));
    assertEquals("/\\d+/ \\/x/", get(file, "re") + " " + get(file, "both"));
  }

  @Test
  public void repairReplacesRegularExpressionsWhenNotKept() throws Exception {
    for (String onlyExisting : new String[] {"true", "false"}) {
      assertEquals(onlyExisting, "42", get(repair(doc("re", "/\\d+/"), doc("re", "42"), onlyExisting, "false"), "re"));
    }
  }

  @Test
  public void repairReportsAFailure() throws Exception {
    // The base-dir folder does not exist, so the write fails and the result is reported in the
    // pipeline rather than thrown.
    IData out = call("repairExpectedResults", doc("expected", doc(), "actual", doc(), "base-dir", tmp.getRoot() + "/missing", "file-name", "e.xml"));
    assertEquals("false", get(out, "$repair-result"));
    assertTrue(((String) get(out, "$repair-message")).startsWith("Could not repair expected results"));
  }

  @Test
  public void throwExceptionThrowsTheMessage() {
    assertEquals("boom", assertThrows(ServiceException.class, () -> call("throwException", doc("message", "boom"))).getMessage());
  }

  @Test
  public void getAllPathsAndGetPathsWithRegexp2ListTheLeaves() {
    IData document = doc("a", doc("b", "1"), "list", new String[] {"x", "/y/"}, "docs", new IData[] {doc("n", null)});
    // Called directly, not as services; a stored null still yields docs[0]/n, and only the value
    // between slashes is listed as a regular expression.
    assertEquals("a/b list[0] list[1] docs[0]/n", keys(util.getAllPaths(document)));
    IData regexps = util.getPathsWithRegexp2(document);
    assertEquals("list[1]", keys(regexps));
    assertEquals("/y/", get(regexps, "list[1]"));
  }
}
