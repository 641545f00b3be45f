/*
 * Static operations, each reading its inputs from an IData pipeline by key and writing results
 * back by putting values into nested documents or merging a result document. Stub loading resolves
 * a stub directory under base-dir, or under packages/<package> of a service on the call stack when
 * that is missing, and lists one entry per test case folder in sorted order. Test case lookup sets
 * dir on each test case whose id equals the id in a subfolder's meta.xml. Repair rewrites either
 * expected or actual, passes it with base-dir and file-name to pub.a, and reports the outcome
 * under $repair-result.
 */
package iw.test.execution;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSService;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.logging;
import iw.test.util.idata;
import iw.test.util.pub;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public final class util {
  /**
   * Returns without change when stub-base-dir is absent or empty. Otherwise it merges stub-files
   * into the pipeline, and also stub-data unless files-only is exactly "true". Any other
   * files-only value, null included, counts as false.
   */
  public static final void getStubData(IData pipeline) throws ServiceException
  {
    IDataMap idm = new IDataMap(pipeline);

    String stubBaseDir = idm.getAsNonEmptyString("stub-base-dir");
    String baseDir = idm.getAsNonEmptyString("base-dir");
    String filesOnly = idm.getAsNonEmptyString("files-only");

    if (stubBaseDir == null) {
      return;
    }

    IData stubFiles = readStubData(baseDir, stubBaseDir, "true".equals(filesOnly));

    IDataUtil.merge(stubFiles, pipeline);
  }

  /**
   * Sets dir on the test-case documents inside test-suite in place, so the caller sees the change
   * through those same documents. The pipeline is left unchanged when test-suite or
   * actual-base-dir is missing.
   */
  public static final void getTestCaseDir(IData pipeline) {
    IDataMap search = new IDataMap(pipeline);
    String baseDir = search.getAsNonEmptyString("actual-base-dir");
    IData testSuite = search.getAsIData("test-suite");
    IDataMap suite = new IDataMap(testSuite);

    if (testSuite == null) {
      logging.a("iw.test.suite.executor", Level.DEBUG, "Cannot retrieve test case dirs: test-suite is null");
      return;
    }

    if (baseDir == null) {
      logging.a("iw.test.suite.executor", Level.DEBUG, "Cannot retrieve test case dirs: base-dir is null");
      return;
    }

    // A missing test-cases array changes nothing. Each case is searched on its own, so a case with
    // no matching folder simply gets no dir.
    IData[] tcs = suite.getAsIDataArray("test-cases");
    if (tcs != null)
      for (IData tc : tcs)
      {
        findDirById(tc, baseDir);
      }
  }

  /**
   * Calls pub.a with the service name, the nested pipeline document and an async flag that is true
   * only for the exact string "true". throwExceptionOnError is put into that document before the
   * call and removed once the call returns.
   */
  public static final void invoke(IData pipeline) throws ServiceException {
    IDataMap in = new IDataMap(pipeline);

    String serviceName = in.getAsNonEmptyString("service");
    String isAsync = in.getAsNonEmptyString("async");

    IData doc = in.getAsIData("pipeline");
    if (doc == null) {
      doc = IDataFactory.create();
      // A missing document is created and stored under pipeline first, so anything written into it
      // during the call stays visible to the caller.
      in.put("pipeline", doc);
    }
    IDataMap map = new IDataMap(doc);
    map.put("throwExceptionOnError", "true");
    pub.a(serviceName, doc, "true".equals(isAsync));
    map.remove("throwExceptionOnError");
  }

  /**
   * Both flags default to true when absent. repair's status keys, $repair-result and on failure
   * $repair-message, are merged into the pipeline.
   */
  public static final void repairExpectedResults(IData pipeline) {
    IDataMap map = new IDataMap(pipeline);
    IData repairResult = repair(map.getAsIData("expected"), map.getAsIData("actual"),
      map.getAsBoolean("only-existing-expected", true), map.getAsBoolean("keep-regular-expressions", true), map.getAsNonEmptyString("base-dir"), map.getAsNonEmptyString("file-name"));
    IDataUtil.merge(repairResult, pipeline);
  }

  /**
   * Always throws, using the message value as the exception text, so a flow can raise a
   * ServiceException on demand.
   */
  public static final void throwException(IData pipeline) throws ServiceException {
    IDataMap map = new IDataMap(pipeline);
    String message = map.getAsString("message");
    throw new ServiceException(message);
  }

  /**
   * Works in one of two modes. With onlyExistingExpected, each path of expected is reconciled
   * against actual, and expected is then passed to pub.a. Otherwise, actual's paths from
   * getPathsWithRegexp2 get a leading backslash, expected's such values are optionally copied onto
   * string paths of actual, and actual is passed to pub.a. Any exception is caught and reported in
   * the result instead of being thrown.
   */
  private static IData repair(IData expected, IData actual, Boolean onlyExistingExpected, Boolean keepRegularExpression, String baseDir, String fileName)
  {
    IDataMap result = new IDataMap();
    try
    {
      logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] Actual idata instanceof " + actual.getClass() + "; expected idata instanceof " + expected.getClass());
      logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] keep regular expressions: " + keepRegularExpression + "; only fields in the current expected results: " + onlyExistingExpected);
      logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] File: " + baseDir + "/" + fileName);

      if (onlyExistingExpected)
      {
        // Iterates a separate document holding every path of expected with its value, so the
        // branches below can change expected while the loop runs.
        IData expectedPaths = getAllPaths(expected);
        for (IDataCursor cursor = expectedPaths.getCursor(); cursor.next(); )
        {
          String key = cursor.getKey();
          Object value = cursor.getValue();

          // exists is a fresh scratch document. Its path-exists field is read afterwards,
          // defaulting to false when unset.
          IData exists = IDataFactory.create();
          Object actualValue = idata.a(actual, key, exists);

          if (actualValue == null) {
            boolean pathExistsInActualResults = IDataUtil.getBoolean(exists.getCursor(), "path-exists", false);
            // Expected is left as is when path-exists is true; the two-argument idata.a call on
            // expected is made only when it is false.
            if (pathExistsInActualResults) {
              logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] not dropping expected value 'null', because path exists: " + key);
            }
            else {
              idata.a(expected, key);
              logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] dropping expected value for " + key);
            }
          }
          else if (value == null) {
            logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] Replacing expected 'null' value with actual value; path: " + key);
            idata.a(expected, key, actualValue);
          }
          else if (value instanceof String && iw.test.assertion.pub.a((String)value))
          {
            if (keepRegularExpression) {
              logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] keeping existing regular expression for " + key);
            }
            else
            {
              logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] replacing expected regular expression with actual result; path: " + key);
              idata.a(expected, key, actualValue);
            }
          }
          else if (actualValue instanceof String && iw.test.assertion.pub.a((String)actualValue)) {
            logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] using actual value (escaped regexp) for " + key);
            idata.a(expected, key, "\\" + actualValue);
          }
          else {
            logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] using actual value for " + key);
            idata.a(expected, key, actualValue);
          }
        }
        // Expected is handed on only in this mode, after all its paths are processed.
        pub.a(expected, baseDir, fileName);
      }
      else
      {
        // In this mode expected is only read; each path of actual collected here is first
        // rewritten with a leading backslash before its value.
        IData regex = getPathsWithRegexp2(actual);
        IDataCursor regexCursor = regex.getCursor();

        while (regexCursor.next()) {
          logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] escape actual regexp; path: " + regexCursor.getKey() + "; regexp: " + regexCursor.getValue());
          idata.a(actual, regexCursor.getKey(), "\\" + regexCursor.getValue());
        }
        if (keepRegularExpression) {
          IData expectedRegex = getPathsWithRegexp2(expected);

          for (IDataCursor cursor = expectedRegex.getCursor(); cursor.next(); ) {
            String key = cursor.getKey();
            // Checks whether the same path was collected from actual above; such paths already
            // carry a backslash and are skipped.
            Object regexp = IDataUtil.get(regexCursor, cursor.getKey());
            if (regexp != null) {
              logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] skipping path: " + key + ": contains an escaped regexp");
            }
            else {
              IData exists = IDataFactory.create();
              Object actualValue = idata.a(actual, key, exists);
              boolean pathExistsInActualResults = IDataUtil.getBoolean(exists.getCursor(), "path-exists", false);
              // An expected value is copied onto actual only when path-exists is true and the
              // actual value there is a String; missing paths and non-string values stay
              // unchanged.
              if (!pathExistsInActualResults)
                logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] path does not exist in actual results, not repairing: " + key);
              else if (actualValue instanceof String) {
                logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] path: " + key + "; regexp: " + cursor.getValue());
                idata.a(actual, cursor.getKey(), cursor.getValue());
              }
              else {
                logging.a("iw.test.suite.executor", Level.DEBUG, "[repair] path exists in actual results, but is not a string, not repairing: " + key);
              }
            }
          }
        }
        // Here actual, not expected, is passed on with baseDir and fileName.
        pub.a(actual, baseDir, fileName);
      }
      logging.a("iw.test.suite.executor", Level.INFO, "'Repaired' expected output: " + baseDir + "/" + fileName);
      // The status is the string "true" or "false", not a boolean.
      result.put("$repair-result", "true");
    } catch (Exception e) {
      String message = "Could not repair expected results '" + baseDir + "/" + fileName + ": " + 
        e.getClass() + ": " + e.getMessage();
      logging.a("iw.test.suite.executor", Level.ERROR, message);
      // The stack trace is printed to standard error, the exception is not rethrown, and the
      // message is returned under $repair-message.
      e.printStackTrace();
      result.put("$repair-result", "false");
      result.put("$repair-message", message);
    }
    return result.getIData();
  }

  /**
   * repair treats the entries' keys as paths and their values as the strings found there.
   */
  public static IData getPathsWithRegexp2(IData document)
  {
    return pub.a(document, new RegexpFilter());
  }

  /**
   * Same call with AcceptAllFilter; repair iterates this in onlyExistingExpected mode.
   */
  public static IData getAllPaths(IData document)
  {
    return pub.a(document, new AcceptAllFilter());
  }

  /**
   * Scans only the immediate subdirectories of baseDir and stores the name of the first one whose
   * meta.xml id equals tc's id. File.listFiles has no guaranteed order, so with duplicate ids the
   * chosen folder may vary.
   */
  private static void findDirById(IData tc, String baseDir) {
    IDataMap test = new IDataMap(tc);
    String tcId = test.getAsNonEmptyString("id");

    if (tcId == null) {
      return;
    }
    File base = new File(baseDir);
    // A missing id, a missing base directory or a null listing leaves tc unchanged.
    if (!base.exists()) {
      return;
    }
    File[] sourceDirs = base.listFiles(new DirectoryFilter());
    if (sourceDirs == null) {
      return;
    }
    for (File source : sourceDirs)
    {
      File[] meta = source.listFiles(new MetaXmlFilter());
      // Folders without a meta.xml are skipped.
      if (meta == null || meta.length != 1) {
        continue;
      }
      try
      {
        // An IOException while reading meta.xml skips only that folder, and the scan continues
        // with the next one.
        IDataXMLCoder xmlParser = new IDataXMLCoder();
        IDataMap map = new IDataMap(xmlParser.readFromFile(meta[0]));
        if (!tcId.equals(map.getAsNonEmptyString("id"))) {
          continue;
        }
        test.put("dir", source.getName());
        // Stops at the first match, so later folders are never read.
        return;
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * stub-files holds stub-base-dir plus, for each test case folder, the relative paths of its
   * input, output and error files. stub-data holds the parsed documents under the same folder
   * names. Entries are appended in sorted folder order through cursors kept open for the whole
   * method.
   */
  private static IData readStubData(String baseDir, String stubBaseDir, boolean filesOnly) throws ServiceException
  {
    IDataMap result = new IDataMap();
    IData files = IDataFactory.create();
    IDataCursor fc = files.getCursor();
    IData stubData = IDataFactory.create();
    IDataCursor sc = stubData.getCursor();

    // The containers are put into the result now and filled later through their cursors, so the
    // returned document includes entries added below.
    if (!filesOnly) {
      result.put("stub-data", stubData);
    }
    result.put("stub-files", files);
    // getStubData never passes null here; in that case the empty containers are returned.
    if (stubBaseDir == null) {
      return result.getIData();
    }
    fc.insertAfter("stub-base-dir", stubBaseDir);

    // stubBaseDir is resolved against baseDir; a null baseDir makes it relative to the working
    // directory.
    File directory = new File(baseDir, stubBaseDir);
    if (!directory.exists())
    {
      // fall back to the stub directory inside the calling service's package
      Vector callStack = InvokeState.getCurrentState().getCallStack();
      // With only one call-stack entry no package can be derived, so a ServiceException is thrown.
      if (callStack.size() == 1)
        throw new ServiceException("Cannot read stub data from: '" + directory + "' does not exist: Are you running a debug session?");
      // The package comes from the entry at index 0, except when index 1 is this class's invoke
      // service and a third entry exists; then index 2 is used.
      NSService currentService = (NSService)InvokeState.getCurrentState().getCallStack().firstElement();

      if (callStack.size() > 2 && ((NSService)callStack.get(1)).getNSName().toString().equals("iw.test.execution.util:invoke"))
      {
        currentService = (NSService)InvokeState.getCurrentState().getCallStack().get(2);
      }

      String currentPackageName = null;
      if (currentService == null)
      {
        // With no service at index 0, Service.getPackageName supplies the package name.
        currentPackageName = Service.getPackageName();
      }
      else
      {
        currentPackageName = currentService.getPackage().getName();
      }

      String packagesDir = "packages/" + currentPackageName;
      // Example: package P with directory base/stubs gives packages/P/base/stubs, relative to the
      // working directory. The combined baseDir path is appended, not stubBaseDir alone.
      File packagesStubDir = new File(packagesDir + "/" + directory);
      if (!packagesStubDir.exists())
      {
        // With filesOnly, a missing fallback returns stub-files holding only stub-base-dir instead
        // of throwing.
        if (filesOnly)
        {
          logging.a("iw.test.suite.executor", Level.ERROR, "[get-stub-data] Test suite is misconfigured: " + directory + " nor " + packagesStubDir + " exists");
          return result.getIData();
        }
        throw new ServiceException("Cannot read stub data from disk: " + directory + " nor " + packagesStubDir + " exists");
      }
      directory = packagesStubDir;
    }

    // Only subfolders become test cases, and sorting them as File values gives a stable insertion
    // order. A null listing yields an empty result.
    File[] testCaseDirs = directory.listFiles(new StubDirectoryFilter());
    if (testCaseDirs != null)
    {
      Arrays.sort(testCaseDirs);
      for (File tcDir : testCaseDirs)
      {
        IDataMap tcFiles = new IDataMap();
        IDataMap tcData = new IDataMap();
        // Each file name is compared exactly with three fixed names, and other files are ignored.
        // When filesOnly is false, every file is still passed to pub.a first.
        String[] fileNames = tcDir.list();

        for (String fileName : fileNames)
        {
          IData document = null;
          if (!filesOnly) {
            IDataMap fileMap = new IDataMap(pub.a(tcDir.getPath(), fileName));
            document = fileMap.getAsIData("$document");
          }

          if (fileName.equals("test-input.xml")) {
            // The path is recorded even when no $document came back, so stub-files can list a file
            // that stub-data lacks. For example, folder tc1 under stubs gives input =
            // stubs/tc1/test-input.xml.
            tcFiles.put("input", stubBaseDir + "/" + tcDir.getName() + "/" + fileName);
            if (document == null) continue;
            tcData.put("input", document);
          }
          else if (fileName.equals("test-output.xml")) {
            tcFiles.put("output", stubBaseDir + "/" + tcDir.getName() + "/" + fileName);
            if (document == null) continue;
            tcData.put("output", document);
          }
          else if (fileName.equals("test-error.xml")) {
            tcFiles.put("error", stubBaseDir + "/" + tcDir.getName() + "/" + fileName);
            if (document == null)
              continue;
            tcData.put("error", document);
          }

        }

        // Every folder gets an entry in both documents, possibly an empty one. With filesOnly,
        // stub-data is filled but was never put into the result, so it is discarded.
        fc.insertAfter(tcDir.getName(), tcFiles.getIData());
        sc.insertAfter(tcDir.getName(), tcData.getIData());
      }
    }
    return result.getIData();
  }
}
