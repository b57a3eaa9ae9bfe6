package talderix.common;

import talderix.util.VersionNumber;

/**
 * The version of TALDERIX, as printed by the server's -version option.
 *
 */
public class TalderixVersion extends VersionNumber {

  /**
   * Keep in step with the version in pom.xml.
   */
  public TalderixVersion() {
    super(1, 0, 0);
  }
}
