package talderix.util;

/**
 * The version of the running Java, read from the system property java.version.
 *
 */
public class JavaVersion extends VersionNumber {

  /**
   * Only the leading numbers are read, so a suffix such as "-ea" is left out: "17.0.15" gives
   * 17.0.15, "22-ea" gives 22 and "1.4.2_05" gives 1.4.2.5.
   */
  public JavaVersion() {
    super(System.getProperty("java.version").replaceFirst("[^0-9._].*$", ""));
  }
}
