package talderix.server.visibility;

/**
 *  Answers what a role can see.
 */
public interface VisibilityInfo {

  /**
   *  Return true if the given position (x,y) is visible to role.
   */
  public boolean canSeePosition(String role, double x, double y);
}
