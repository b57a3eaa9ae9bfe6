package talderix.server.visibility;

import talderix.server.actionprocessor.ActionProcessor;
import talderix.server.automaton.AutomatonMap;
import talderix.server.core.Action;
import talderix.server.core.ActionDefinition;
import talderix.server.core.Client;
import talderix.server.core.ReferenceHolder;
import talderix.server.core.Unit;
import talderix.server.core.UnitType;
import talderix.server.qmanager.QManager;
import talderix.server.unitmanager.UnitManager;

import java.awt.Color;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 *  Implements the VisibilityFilter and VisibilityInfo interfaces used to supress/enable information sent to individual roles.
 */
public class VisibilityManager implements VisibilityFilter,VisibilityInfo {

  private Client client;

  public VisibilityManager(Client c) {
    this.client = c;
  }

  // -------------------------------------------------------------------------
  // VisibilityFilter interface
  // -------------------------------------------------------------------------

  /**
   *  Return true if the given position (x,y) is visible to role.
   */
  public boolean canSeePosition(String role,
      double x,
      double y) {
    // Compares squared distances to avoid a square root. For example, a unit at (3,4) sees (0,0)
    // when its range square is at least 25. Returns false when the role has no observing units.
    UnitManager um =
      ReferenceHolder.getUnitManager();

    Iterator it =
      um.getObservingUnits(role).
      iterator();

    Unit u;
    UnitType uT;
    double x2, y2;
    double l;
    while(it.hasNext()) {
      u = (Unit)it.next();
      uT = u.getUnitType();
      // check if u can see position (x,y)
      x2 = u.getX() - x;
      y2 = u.getY() - y;
      l = x2 * x2 + y2 * y2;
      if(l <= uT.getRangeSquare())
        return true;
    }
    return false;
  }
  
  /**
   * Update the states of sensitive automatons at the position
   * (x,y) to the color c for all roles with visibility there.
   */
  public void updateAutomatonState(int x,
      int y,
      Color c) {
    UnitManager um = ReferenceHolder.getUnitManager();
    String[] roles = um.getRoles();
    
    // God's-eye roles are told about every cell; other roles only when one of their units sees it.
    for (int i = 0; i < roles.length; i++) {
      // check if the role can sense the position:
      if (um.isGodseye(roles[i])) {
        // tell GodsEyes always:
        client.automatonHasState(roles[i] , x, y, c);
      } else if (canSeeAutomaton(roles[i], x, y, null)) {
        client.automatonHasState(roles[i] , x, y, c);
      }
    }
  }

  /**
   *  Check if an automaton at the position (x,y) is visible to the given role or not.
   *  
   *  @param role the role to check for
   *  @param x determines the x coordinate of the position to check
   *  @param y determines the y coordinate of the position to check
   *  @param excludeUnit excludes this unit from the check or null, if all units should be considered
   */
  public boolean canSeeAutomaton(String role,
      int x,
      int y,
      Unit excludeUnit) {
    // Uses each unit's own automaton test rather than the range circle. A null excludeUnit matches
    // no unit, so all units count.
    UnitManager um =
      ReferenceHolder.getUnitManager();

    Iterator it =
      um.getObservingUnits(role).
      iterator();

    Unit u;
    while(it.hasNext()) {
      u = (Unit)it.next();
      // exclude the unit from the test:
      if(u != excludeUnit && u.canSeeAutomatonAtPosition(x, y))
        return true;
    }
    return false;
  }

  /**
   *  Checks if the given unit is visible for the given role or not.
   *  All observing units of the role are considered except the unit 'excludeUnit' if this is not null.
   */
  public boolean canSeeUnit(String role,
      Unit unit,
      Unit excludeUnit) {
    // Same squared-distance test as canSeePosition, taken at the unit's current position.
    // excludeUnit lets a caller ask whether the role still sees the unit without one of its own
    // units.
    double x = unit.getX();
    double y = unit.getY();
    UnitManager um = ReferenceHolder.getUnitManager();
    Iterator it = um.getObservingUnits(role).iterator();

    Unit u;
    UnitType uT;
    double x2, y2;
    double l;
    while(it.hasNext()) {
      u = (Unit)it.next();
      // exclude the unit:
      if(u == excludeUnit)
        continue;

      uT = u.getUnitType();
      // check if u can see position (x,y)
      x2 = u.getX() - x;
      y2 = u.getY() - y;
      l = x2 * x2 + y2 * y2;
      if(l <= uT.getRangeSquare())
        return true;
    }
    return false;
  }

  /**
   *  Handle changes of positions of a units movement.
   */
  public void updateUnitPosition(Unit unit,
      double oldX,
      double oldY,
      double newX,
      double newY) {
    UnitManager um = ReferenceHolder.getUnitManager();
    AutomatonMap am = ReferenceHolder.getAutomatonMap();
    String curRole;
    String currentRole;
    int curOldIndex, curNewIndex, curY, i, j;
    int oldIntX, oldIntY, newIntX, newIntY;
    int startX, stopX;
    int contIndex;
    int[] visionStart, visionStop;
    HashSet units;
    LinkedList visiblePoints;
    LinkedList invisiblePoints;
    Unit alienUnit;
    Unit[] unitsArray;
    // store unit status before move:
    int handle = unit.getHandle();
    int range = um.getRange(unit);
    double rangeSq = range*range;
    double distSq;
    // get all observing roles:
    String[] observingRoles = um.getRolesObservingUnit(unit);
    // get all alien roles:
    String[] alienRoles = um.getRolesAlienToUnit(unit);
    
    // move godseyes and notify clients:
    Iterator godsEyeIt = um.getGodsEyeRoles().iterator();
    // God's-eye roles get every move, with no range test.
    while (godsEyeIt.hasNext()) {
      curRole = (String)godsEyeIt.next();
      client.unitMoved(curRole, handle, newX, newY);
    }    
    
    // re-calc what each observing role can see now:
    for(i = 0 ; i < observingRoles.length ; i++) {
      currentRole = observingRoles[i];
      client.unitMoved(currentRole, handle, newX, newY);
      // now get alien units and check for each role of the observers if the
      // alien units are visible or not:
      // Units can be activated or deactivated.
      Iterator it = um.getAlienUnits(currentRole).iterator();
      while(it.hasNext()) {
        alienUnit = (Unit) it.next();
        double x = newX - alienUnit.getX();
        double y = newY - alienUnit.getY();
        distSq = x*x + y* y;
        // Alien units are tested against the moving unit's range at its new position. Outside that
        // range an alien unit is hidden only if no other unit of the role sees it, which is why
        // the moving unit is excluded from canSeeUnit.
        if(distSq <= rangeSq) {
          // the unit is visible:
          if(um.activateUnit(currentRole, alienUnit)) {
            // send new unit to the client:
            client.unitVisible(currentRole,
                  alienUnit.getHandle(),
                  alienUnit.getName(),
                  alienUnit.getUnitType().getName(),
                  alienUnit.getX(),
                  alienUnit.getY(),
                  null, null, null);
          }
        } else if (!canSeeUnit(currentRole, alienUnit, unit)) {
          // the unit should not be visible for the role anymore:
          if(um.deactivateUnit(currentRole, alienUnit)) {
            // send notification to the clients:
            client.unitInvisible(currentRole, alienUnit.getHandle());
          }
        }
      }
    }

    // send the information about the current unit to all alien roles:
    for(i = 0 ; i < alienRoles.length ; i++) {
      currentRole = alienRoles[i];
      // is the unit visible to the alien role?
      if(canSeeUnit(currentRole, unit, null)) {
        // canSeeUnit reads the unit's own coordinates, not newX/newY. When activateUnit returns
        // true the role gets the full description; otherwise it gets only the move.
        if(um.activateUnit(currentRole, unit)) {
          // now unit is visible, send a complete unit info:
          client.unitVisible(currentRole,
                unit.getHandle(),
                unit.getName(),
                unit.getUnitType().getName(),
                unit.getX(),
                unit.getY(),
                null, null, null);
        } else {
          // update the unit position:
          client.unitMoved(currentRole, unit.getHandle(), newX, newY);
        }
      } else {
        // unit is becoming invisible:
        if(um.deactivateUnit(currentRole, unit))
          client.unitInvisible(currentRole, unit.getHandle());
      }
    }

    // ----- sending automaton updates to the clients -----
    oldIntX = (int)oldX;
    // The (int) casts truncate toward zero, so 3.9 becomes 3 and -0.5 becomes 0. The vision rows
    // are laid out around these integer cells.
    oldIntY = (int)oldY;
    newIntX = (int)newX;
    newIntY = (int)newY;
    UnitType uT = unit.getUnitType();

    visionStart = uT.getVisionStart();
    visionStop = uT.getVisionStop();

    // diff is the row shift of the integer position. It is negative when the unit moved to a
    // larger y, positive when it moved to a smaller y, and 0 when it stayed in the row. A vision
    // shape spans 2*range+1 rows, so the sweep below walks three bands: |diff| rows at the top
    // covered by only one range, 2*range+1-|diff| rows shared by both ranges, then |diff| rows at
    // the bottom covered by only the other range. Example: range 2, oldIntY 10, newIntY 11 gives
    // diff -1, so row 8 is old-only, rows 9 to 12 are shared and row 13 is new-only.
    int diff = oldIntY - newIntY;

    Iterator rolesIterator = unit.getObservers().iterator();
    while(rolesIterator.hasNext()) {
      // get next observing role:
      currentRole = (String) rolesIterator.next();

      // Get the set of units
      // of this observing role
      // that are not equal to the current unit:
      // (the current unit will have this role, too!
      //  and the sight of the current unit is behaving different!!
      //  this means that the current unit is not important on determining
      //  the units a certain position is in sight or not.)
      units = new HashSet(um.getObservingUnits(currentRole));
      // The moving unit is left out of the coverage test, because the interval split already
      // decides what it sees itself. Only other units of the role can keep a point visible or make
      // a newly covered point already known. A point is listed only when none of them sees it.
      units.remove(unit);
      unitsArray = (Unit[]) units.toArray(new Unit[0]);

      // -----------------------------------------------------------------------
      // Calculate position changes of visible automatons:
      // -----------------------------------------------------------------------
      curOldIndex = curNewIndex = 0;

      // store the newly visible positions in the visiblePoints list:
      visiblePoints = new LinkedList();
      // vice versa:
      invisiblePoints = new LinkedList();

      // rows covered only by the old or only by the new range at the top:
      if(diff < 0) {
        // When the unit moves to a larger y, the first rows of the old range fall behind.
        // curOldIndex advances with curY so that it keeps indexing visionStart/visionStop relative
        // to the old centre. After this loop it is -diff ahead of curNewIndex, which stays 0.
        curY = oldIntY - range;

        // rows only in the old range become invisible (unless other units of
        // the role still see them)
        for(i = 0 ; i < -diff ; i++, curY++, curOldIndex++) {
          // skip if not on map:
          if(curY < 0)
            continue;
          if(curY >= am.getHeight())
            break;
          
          startX = visionStart[curOldIndex] + oldIntX;
          stopX = visionStop[curOldIndex] + oldIntX;
          if(startX < 0)
            startX = 0;
          if(stopX >= am.getWidth())
            stopX = am.getWidth() - 1;

          // check visibility:
          for(j = startX ; j <= stopX ; j++) {
            // step through the other units of the role and check if they see the
            // position [j, curY]:
            contIndex = 0;
            // contIndex doubles as a found flag. It is -1 when some other unit sees [j, curY] and
            // unitsArray.length when none does, and the test after each of these loops relies on
            // that -1.
            while(contIndex < unitsArray.length) {
              // does unit at unitsArray[contIndex] see automaton?
              if(unitsArray[contIndex].canSeeAutomatonAtPosition(j, curY)) {
                // at least one unit can see it, break:
                contIndex = -1;
                break;
              }
              contIndex++;
            }
            if(contIndex != -1) {
              // no unit seems to be able to see automaton then
              invisiblePoints.add(new Point(j, curY));
            }
          }

        }
      } else {
        // When the unit moves to a smaller y, the new range starts higher, so its first diff rows
        // are new-only and curNewIndex runs ahead. If diff is 0 this loop does nothing.
        curY = newIntY - range;

        // rows only in the new range become visible
        for(i = 0 ; i < diff ; i++, curY++, curNewIndex++) {
          // skip if not on map:
          if(curY < 0)
            continue;
          if(curY >= am.getHeight())
            break;

          startX = visionStart[curNewIndex] + newIntX;
          stopX = visionStop[curNewIndex] + newIntX;
          if(startX < 0)
            startX = 0;
          if(stopX >= am.getWidth())
            stopX = am.getWidth() - 1;

          // check visibility:
          for(j = startX ; j <= stopX ; j++) {
            // step through the other units of the role and check if they see the
            // position [j, curY]:
            contIndex = 0;
            while(contIndex < unitsArray.length) {
              // does unit at unitsArray[contIndex] see automaton?
              if(unitsArray[contIndex].canSeeAutomatonAtPosition(j, curY)) {
                // at least one unit can see it, break:
                contIndex = -1;
                break;
              }
              contIndex++;
            }
            if(contIndex != -1) {
              // no unit seems to be able to see automaton then
              visiblePoints.add(new Point(j, curY));
            }
          }
        }
      }

      // add visible points, and remove invisible points for the unit:
      int checkValue = 2 * range + 1 - Math.abs(diff);

      // checkValue is the number of rows both ranges share; in the example above that is 2*2+1-1 =
      // 4. curY and the two indices carry on from the top band, so every loop must advance them
      // together. Rows above the map still advance them through continue. A break leaves curY at
      // or past the map height, so the following loops break on their first row as well.
      for(i = 0 ; i < checkValue ; i++, curY++, curOldIndex++, curNewIndex++) {
        // skip if not on map:
        if(curY < 0)
          continue;
        if(curY >= am.getHeight())
          break;

        // get start and end indices for the old and for the new units position:
        int oldStartX = visionStart[curOldIndex] + oldIntX;
        int oldStopX = visionStop[curOldIndex] + oldIntX;
        int newStartX = visionStart[curNewIndex] + newIntX;
        int newStopX = visionStop[curNewIndex] + newIntX;
        if(oldStartX < 0)
          oldStartX = 0;
        if(oldStopX >= am.getWidth())
          oldStopX = am.getWidth() - 1;
        if(newStartX < 0)
          newStartX = 0;
        if(newStopX >= am.getWidth())
          newStopX = am.getWidth() - 1;

        LinkedList leftHandSideSet, rightHandSideSet;
        int startLeft, stopLeft, startRight, stopRight;

        // Each shared row compares the old span [oldStartX, oldStopX] with the new span
        // [newStartX, newStopX] and splits the difference into a left and a right strip. Strips
        // that lie only in the new span go to visiblePoints, and strips that lie only in the old
        // span go to invisiblePoints. Columns inside both spans are not touched, because the
        // client already shows them. Example: old 3..7 and new 5..9 give a left strip 3..4 that
        // becomes invisible and a right strip 8..9 that becomes visible.
        if(newStartX < oldStartX) {
          // old positions are now considered as invisible or visible
          // based on the position of the range of visibility of the new
          // unit position:
          if(oldStartX < newStopX) {
            leftHandSideSet = visiblePoints;
            startLeft = newStartX;
            stopLeft = oldStartX - 1;
            if(newStopX < oldStopX) {
              // only elements to the right of the new range become
              // invisible.
              rightHandSideSet = invisiblePoints;
              startRight = newStopX + 1;
              stopRight = oldStopX;
            } else {
              // all element to the right will become visible
              rightHandSideSet = visiblePoints;
              startRight = oldStopX + 1;
              stopRight = newStopX;
            }
          } else {
            leftHandSideSet = visiblePoints;
            startLeft = newStartX;
            stopLeft = newStopX;
            rightHandSideSet = invisiblePoints;
            startRight = oldStartX;
            stopRight = oldStopX;
            // The strict test above sends spans that touch at one column to this branch. That
            // column is in both spans, so it is dropped from both strips instead of being reported
            // as both visible and invisible.
            if(newStopX == oldStartX) {
              stopLeft--;
              startRight++;
            }
          }
        } else if(newStartX < oldStopX) {
          // the old positions (the range of the old unit position) are
          // distributed to visible and invisible:
          leftHandSideSet = invisiblePoints;
          startLeft = oldStartX;
          stopLeft = newStartX - 1;
          if(oldStopX < newStopX) {
            // visibility depends on the new unit position
            rightHandSideSet = visiblePoints;
            startRight = oldStopX + 1;
            stopRight = newStopX;
          } else {
            // positions right of the new range become invisible
            rightHandSideSet = invisiblePoints;
            startRight = newStopX + 1;
            stopRight = oldStopX;
          }
        } else {
          // the range of visibility of the new position is independent
          // of the old position, all old positions are invisible...
          leftHandSideSet = invisiblePoints;
          startLeft = oldStartX;
          stopLeft = oldStopX;
          rightHandSideSet = visiblePoints;
          startRight = newStartX;
          stopRight = newStopX;
          // The same rule applies on the other side: column newStartX == oldStopX lies in both
          // spans and keeps its state.
          if(oldStopX == newStartX) {
            stopLeft--;
            startRight++;
          }
        }

        // check left hand side for other units seeing it:
        for(j = startLeft ; j<=stopLeft ; j++) {
          contIndex = 0;
          while(contIndex < unitsArray.length) {
            // does unit at unitsArray[contIndex] see automaton?
            if(unitsArray[contIndex].canSeeAutomatonAtPosition(j, curY)) {
              // at least one unit can see it, break:
              contIndex = -1;
              break;
            }
            contIndex++;
          }
          if(contIndex != -1) {
            leftHandSideSet.add(new Point(j,curY));
          }
        }

        // and for the right:
        for(j = startRight ; j<=stopRight ; j++) {
          contIndex = 0;
          while(contIndex < unitsArray.length) {
            // does unit at unitsArray[contIndex] see automaton?
            if(unitsArray[contIndex].canSeeAutomatonAtPosition(j, curY)) {
              // at least one unit can see it, break:
              contIndex = -1;
              break;
            }
            contIndex++;
          }
          if(contIndex != -1) {
            rightHandSideSet.add(new Point(j,curY));
          }
        }
      }

      // remaining rows covered only by the old or only by the new range at the bottom:
      if(diff < 0) {
        // all remaining rows of the new range will get visible...
        for(i = 0 ; i < -diff ; i++, curY++, curNewIndex++) {
          // skip / break if not on map:
          if(curY < 0)
            continue;
          if(curY >= am.getHeight())
            break;

          startX = visionStart[curNewIndex] + newIntX;
          stopX = visionStop[curNewIndex] + newIntX;
          if(startX < 0)
            startX = 0;
          if(stopX >= am.getWidth())
            stopX = am.getWidth() - 1;

          // check visibility:
          for(j = startX ; j <= stopX ; j++) {
            // step through the other units of the role and check if they see the
            // position [j, curY]:
            contIndex = 0;
            while(contIndex < unitsArray.length) {
              // does unit at unitsArray[contIndex] see automaton?
              if(unitsArray[contIndex].canSeeAutomatonAtPosition(j, curY)) {
                // at least one unit can see it, break:
                contIndex = -1;
                break;
              }
              contIndex++;
            }
            if(contIndex != -1) {
              // no unit seems to be able to see automaton then
              visiblePoints.add(new Point(j, curY));
            }
          }
        }
      } else {
        // all remaining rows of the old range will become invisible...
        for(i = 0 ; i < diff ; i++, curOldIndex++, curY++) {
          // skip / break if not on map:
          if(curY < 0)
            continue;
          if(curY >= am.getHeight())
            break;

          startX = visionStart[curOldIndex] + oldIntX;
          stopX = visionStop[curOldIndex] + oldIntX;
          if(startX < 0)
            startX = 0;
          if(stopX >= am.getWidth())
            stopX = am.getWidth() - 1;

          // check visibility:
          for(j = startX ; j <= stopX ; j++) {
            // step through the other units of the role and check if they see the
            // position [j, curY]:
            contIndex = 0;
            while(contIndex < unitsArray.length) {
              // does unit at unitsArray[contIndex] see automaton?
              if(unitsArray[contIndex].canSeeAutomatonAtPosition(j, curY)) {
                // at least one unit can see it, break:
                contIndex = -1;
                break;
              }
              contIndex++;
            }
            if(contIndex != -1) {
              // no unit seems to be able to see automaton then
              invisiblePoints.add(new Point(j, curY));
            }
          }
        }
      }
      // Invisible points are sent before the newly visible ones, and either list may be empty.
      // Each visiblePoints entry gets its colour at the same index in visibleColors.
      client.automatonsInvisible(currentRole, invisiblePoints);

      // send new visible points with their colors:
      LinkedList visibleColors = new LinkedList();
      Iterator vis = visiblePoints.iterator();
      Point p;
      while(vis.hasNext()) {
        p = (Point) vis.next();
        visibleColors.add(am.getAutomaton(p.x,p.y).getCurrentColor());
      }
      client.automatonsHasState(currentRole, visiblePoints, visibleColors);
    }
  }

  /**
   *  This method is called when unit u doesn't exist anymore.
   *  It will send the messages to all roles that can see the unit in real time
   *  without this deletion.
   */
  public void deleteUnit(Unit unit,
      double lastKnownX,
      double lastKnownY) {
    UnitManager um = ReferenceHolder.getUnitManager();
    AutomatonMap am = ReferenceHolder.getAutomatonMap();
    String curRole;
    String currentRole;
    int curY, i, j, k;
    int x, y;
    int left, right;
    // store unit status before deletion:
    int handle = unit.getHandle();
    int range = um.getRange(unit);
    LinkedList points;
    // get all observing roles:
    String[] observingRoles = um.getRolesObservingUnit(unit);
    // get all alien roles:
    String[] alienRoles = um.getRolesAlienToUnit(unit);
    
    // delete the unit from all godseye clients:
    Iterator godsEyeIt = um.getGodsEyeRoles().iterator();
    while (godsEyeIt.hasNext()) {
      curRole = (String)godsEyeIt.next();
      client.unitDeleted(curRole, handle);
    }    
    
    for(i = 0 ; i < observingRoles.length ; i++) {
      currentRole = observingRoles[i];
      // delete the unit in the clients view:
      client.unitDeleted(currentRole, handle);
      points = new LinkedList();

      Iterator it = um.getAlienUnits(currentRole).iterator();
      while(it.hasNext()) {
        Unit alienUnit = (Unit) it.next();
        // cannot see the unit, deactivate it if it is still visible for the role:
        if(!canSeeUnit(currentRole, alienUnit, unit)) {
          // Alien units are rechecked without the deleted unit; each stays active only if another
          // unit of the role still sees it.
          if(um.deactivateUnit(currentRole, alienUnit)) {
            // alien unit should become invisible now:
            client.unitInvisible(currentRole, alienUnit.getHandle());
          }
        }
      }

      // the positions in sight of the unit become invisible unless another
      // unit of the role still sees them:

      x = (int) lastKnownX;
      y = (int) lastKnownY;

      // send all the points that are considered for the unit:
      int[] xstart = unit.getUnitType().getVisionStart();
      int[] xstop = unit.getUnitType().getVisionStop();

      // Uses the last known position. visionStart[k] and visionStop[k] are column offsets for row
      // y-range+k, the same layout as in updateUnitPosition.
      curY = y - range;

      // send the points for all line's, where xstart and xstop specify
      // the range for each line:
      for(k = 0 ; k < 2 * range + 1; k++, curY++) {
        // skip if not on map:
        if(curY < 0)
          continue;
        if(curY >= am.getHeight())
          break;
        left = xstart[k] + x;
        right = xstop[k] + x;
        // A row whose left edge lies beyond the map's right edge, or whose right edge lies before
        // column 0, is wholly off the map and skipped. Otherwise the span is clipped to the map.
        if(left < 0)
          left = 0;
        else if(left >= am.getWidth())
          continue;
        if(right < 0)
          continue;
        else if(right >= am.getWidth())
          right = am.getWidth() - 1;

        for(j = left ; j<= right ; j++) {
          // Excluding the deleted unit means it cannot keep a point visible.
          if(!canSeeAutomaton(currentRole, j, curY, unit))
            points.add(new Point(j, curY));
        }
      }
      // Empty point lists are not sent.
      if(!points.isEmpty()) {
        // send points to the clients:
        client.automatonsInvisible(currentRole, points);
      }
    }
    
    // now notify all clients with the alien role about the deletion
    // of the unit if it was visible to them
    for(i = 0 ; i < alienRoles.length ; i++) {
      // unitDeleted goes only to alien roles for which deactivateUnit returns true.
      if(um.deactivateUnit(alienRoles[i], unit))
        client.unitDeleted(alienRoles[i], handle);
    }
    
  }

  /**
   * Send a complete update to the client applied to role.
   */
  public void resendAllData(String role) {
    LinkedList points = new LinkedList();
    LinkedList colors = new LinkedList();
    QManager qM = ReferenceHolder.getQManager();
    ActionProcessor aP = ReferenceHolder.getActionProcessor();
    
    UnitManager um = ReferenceHolder.getUnitManager();
    AutomatonMap am = ReferenceHolder.getAutomatonMap();
    Iterator it;
    Unit unit;
    UnitType unitType;
    int i, j, x, y, range;
    int curY;
    int[] xstart, xstop;
    int left, right;

    // The three queue locks are always taken in this order: automaton queue, automaton event
    // queue, action queue. Any code holding more than one of them must use the same order or the
    // threads can deadlock. While they are held, no code synchronizing on these queues runs, so
    // the resend is not interleaved with their updates.
    synchronized(qM.getAutomatonQueue()) {
      synchronized(qM.getAutomatonEventQueue()) {
        synchronized(aP.getActionQueue()) {
          // God's-eye roles get the whole state. Returning here releases all three locks.
          if (um.isGodseye(role)) {
            // get all units and visible automaton:
            resendAllGodsEyeData(role);
            return;
          }

          // ------------------- units -------------------
          it = um.getObservingUnits(role).iterator();

          while(it.hasNext()) {
            unit = (Unit) it.next();
            unitType = unit.getUnitType();
            // Sending unit info to the client:
            if(role.equals(unit.getCommander())) {
              // we have the commander role, which means that we have to give the information
              // about the blocked actions of this unit to the client:
              Set unblockedActionDefinitions = new HashSet(unitType.getActionDefinitions());
              // Only the commander receives action definitions, split into unblocked and blocked
              // by the unit's blocked action names. Other roles get nulls.
              Set blockedActionDefinitions = new HashSet();
              Set blockedActionNames = unit.getBlockedActions();
              // split the action definitions into blocked and unblocked ones:
              ActionDefinition actDef;
              String name;
              Iterator actionIt = blockedActionNames.iterator();
              while (actionIt.hasNext()) {
                name = (String) actionIt.next();
                actDef = unitType.getActionDefinition(name);
                blockedActionDefinitions.add(actDef);
                unblockedActionDefinitions.remove(actDef);
              }
              // The result of activateUnit is ignored, because a full resend always sends
              // unitVisible.
              um.activateUnit(role, unit);
              client.unitVisible(role,
                    unit.getHandle(),
                    unit.getName(),
                    unit.getUnitType().getName(),
                    unit.getX(),
                    unit.getY(),
                    unblockedActionDefinitions,
                    blockedActionDefinitions,
                    unit.getProperties()
                    );
            } else {
              um.activateUnit(role, unit);
              client.unitVisible(role,
                    unit.getHandle(),
                    unit.getName(),
                    unit.getUnitType().getName(),
                    unit.getX(),
                    unit.getY(),
                    null, null, unit.getProperties());
            }
            // ------------------- visible automaton -------------------
            // we will send complete maps of visible automatons since we sent
            // nothing before
            x = unit.getIntX();
            // This sends every cell of each own unit's vision shape with its current colour. A
            // cell seen by several units appears once per unit, and points and colors stay
            // index-aligned.
            y = unit.getIntY();
            range = unitType.getRange();
            xstart = unitType.getVisionStart();
            xstop = unitType.getVisionStop();
            curY = y - range;
            // send the points for all line's, where xstart and xstop specify
            // the range for each line:
            for(i = 0 ; i < 2 * range + 1; i++, curY++) {
              // skip if not on map:
              if(curY < 0)
                continue;
              if(curY >= am.getHeight())
                break;
              left = xstart[i] + x;
              right = xstop[i] + x;
              if(left < 0)
                left = 0;
              else if(left >= am.getWidth())
                continue;
              if(right < 0)
                continue;
              else if(right >= am.getWidth())
                right = am.getWidth() - 1;

              for(j = left ; j<= right ; j++) {
                points.add(new Point(j, curY));
                colors.add(am.getAutomaton(j,curY).getCurrentColor());
              }
            }
          }
          // ---------- automaton info ------------
          client.automatonsHasState(role, points, colors);

          // ------------------- alien units -------------------
          it = um.getAlienUnits(role).iterator();
          // An alien unit is shown if any observing unit of the role has it in range. The break
          // stops at the first such unit, so the alien unit is sent at most once.
          while(it.hasNext()) {
            Unit alienUnit = (Unit) it.next();
            Iterator obsIt = um.getObservingUnits(role).iterator();
            while(obsIt.hasNext()) {
              Unit obsUnit = (Unit) obsIt.next();
              UnitType uT = obsUnit.getUnitType();
              // Squared range against squared distance, so no square root is taken.
              double rangeSq = uT.getRange() * uT.getRange();
              double dx = alienUnit.getX() - obsUnit.getX();
              double dy = alienUnit.getY() - obsUnit.getY();
              double dist = dx*dx + dy*dy;
              if(dist <= rangeSq) {
                um.activateUnit(role, alienUnit);
                client.unitVisible(role,
                      alienUnit.getHandle(),
                      alienUnit.getName(),
                      alienUnit.getUnitType().getName(),
                      alienUnit.getX(),
                      alienUnit.getY(),
                      null, null, null);
                // one observing unit is enough
                break;
              }
            }
          }
        }
      }
    }
    
  }

  /**
   * Sends every unit that is not destroyed and every automaton of the map in row order,
   * width*height points in all.
   */
  private void resendAllGodsEyeData(String godsEyeRole) {
    UnitManager um = ReferenceHolder.getUnitManager();
    AutomatonMap am = ReferenceHolder.getAutomatonMap();
    Iterator it = um.getAllUnits().iterator();
    Unit unit;
    while (it.hasNext()) {
      unit = (Unit) it.next();
      if (!unit.isDestroyed()) {
        um.activateUnit(godsEyeRole, unit); 
        client.unitVisible(godsEyeRole,
              unit.getHandle(),
              unit.getName(),
              unit.getUnitType().getName(),
              unit.getX(),
              unit.getY(),
              null, null, unit.getProperties());
      }
    }
    
    LinkedList points = new LinkedList();
    LinkedList colors = new LinkedList();
    for (int y = 0; y < am.getHeight(); y++) {
      for (int x = 0; x < am.getWidth(); x++) {
        points.add(new Point(x, y));
        colors.add(am.getAutomaton(x, y).getCurrentColor());
      }
    }
    // ---------- automaton info ------------
    client.automatonsHasState(godsEyeRole, points, colors);
  }

  // -------------------------------------------------------------------------
  // VisibilityInfo interface
  // -------------------------------------------------------------------------

  /**
   * This method is called when the blocking status of an action of a unit has changed.
   *
   * @param unit using unit (the action from the unit, this method is getting notified about)
   * @param action action of the unit
   * @param isBlocked new blocking status of the action
   */
  public void actionBlocked(Unit unit, ActionDefinition action, boolean isBlocked) {
    // Only the commander is told, since it is the only role that receives action definitions in
    // resendAllData.
    client.unitActionBlocked(unit.getCommander(),
        unit.getHandle(),
        action,
        isBlocked);
  }

  /**
   * Notify clients about action completion.
   */
  public void actionCompleted(Action action, boolean wasSuccessful) {
    // The outcome goes only to the unit's commander.
    String commander = action.getUnit().getCommander();
    int actionHandle = action.getActionHandle();
    if (wasSuccessful) {
      client.actionCompleted(commander, actionHandle );
    } else {
      client.actionFailed(commander, actionHandle);
    }
  }

  public void unitPropertyChanged(Unit unit, String key, String newValue) {
    int handle = unit.getHandle();
    Iterator observers = unit.getObservers().iterator();
    while (observers.hasNext()) {
      client.unitPropertyChanged((String)observers.next(), handle, key, newValue);
    }
    Iterator godsEyes = ReferenceHolder.getUnitManager().getGodsEyeRoles().iterator();
    while (godsEyes.hasNext()) {
      client.unitPropertyChanged((String)godsEyes.next(), handle, key, newValue);
    }
  }

  /**
   * Notify the role that its action was rejected.
   */
  public void actionRejected(String role, int actionHandle) {
    client.actionFailed(role, actionHandle );
  }

  /**
   * Send a private message.
   */
  public void roleMessage(String role, Unit unit, String message){
    // A null message is dropped without notice.
    if(message == null)
      return;

    client.unitMessage(role, unit.getHandle(), message);
  }

  public void unitMessage(Unit unit, String message) {
    if(message == null)
      return;

    int unitHandle = unit.getHandle();
    Iterator it = unit.getObservers().iterator();
    while (it.hasNext()) {
      String role = (String)it.next();
      client.unitMessage(role, unitHandle, message);
    }
    it = ReferenceHolder.getUnitManager().getGodsEyeRoles().iterator();
    while (it.hasNext()) {
      String role = (String)it.next();
      client.unitMessage(role, unitHandle, message);
    }
    
  }

  public void abortAllActions(Unit unit) {
    // A null unit, or a unit without a commander, is ignored.
    if(unit == null)
      return;
    String role = unit.getCommander();
    if(role != null)
      client.abortAllActions(role, unit.getHandle());
  }

  public void timeUpdate(String time) {
    client.timeUpdate(time);
  }
}
