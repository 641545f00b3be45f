package iw.test.assertion;

public final class pub {
  /**
   * A lone "/" starts and ends with a slash but is no expression, as the length check shows.
   */
  public static final boolean a(String s) {
    // A regular expression in expected data stands between forward slashes, e.g. "/\d+/"; one
    // escaped with a leading backslash ("\/\d+/") is none.
    return s.length() > 1 && s.startsWith("/") && s.endsWith("/");
  }
}
