/*
 * Turns client requests into game actions and other replies. Each actionOn* method first lets
 * initiateAction() check the unit and build an Action instance, then calls the matching initiate
 * overload with its arguments, and finally hands the action either to the action processor's
 * instantaneous path or to its per-role queue, depending on the flag initiateAction() set. Abort
 * requests are resolved through the action processor and reported back through the visibility
 * filter. Map and unit-type queries read the globals held in ReferenceHolder.
 */
package talderix.server.core;

import talderix.server.unitmanager.UnitManager;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Server implementation.
 */
public class ServerImpl implements Server
{
    public Dimension getMapSize()
    {
        int x = ReferenceHolder.getAutomatonMap().getWidth();
        int y = ReferenceHolder.getAutomatonMap().getHeight();
        // Width and height come from the automaton map, in its cell units.
        return new Dimension(x, y);
    }

    public byte [] getMap()
    {
        return ReferenceHolder.getAutomatonMap().getInitialMap();
    }

    public Map getUnitTypeIcons()
    {
        Map retMap = new HashMap ();

        Iterator it = ReferenceHolder.
                      getUnitManager().getUnitTypes().iterator();
        while (it.hasNext())
        {
            UnitType uT = (UnitType) it.next();
            // Keyed by type name, so a later type with the same name replaces the icon of an
            // earlier one.
            retMap.put(uT.getName(), uT.getImageData());
        }
        return retMap;
    }


    public void actionOnVoid(String fromRole, long actionId,
                             int unitHandle, String action)
    {
        // The long id is narrowed to int here and below; the cast keeps only the low 32 bits, so
        // 4294967297L becomes 1.
        Action actInstance = initiateAction
        (fromRole, unitHandle, action, (int) actionId);

        // Null means initiateAction() already rejected the request and told the role.
        if (actInstance != null)
        {
            // Arguments are filled in only after the checks pass; this overload sets no target.
            actInstance.initiate((int) actionId, unitHandle);

           // The flag was set by initiateAction(); only non-instantaneous actions were also made
           // the unit's active action.
           if (actInstance.isInstantaneous())
           {
               ReferenceHolder.getActionProcessor().
                   executeInstantaneousAction(actInstance);
           }

           else
           {
               ReferenceHolder.getActionProcessor().
                   initiateAction(fromRole, actInstance);
           }
        }
    }


    public void actionOnUnit(String fromRole, long actionId,
                             int unitHandle, String action,
                             int argUnitHandle)
    {

        Action actInstance = initiateAction
        (fromRole, unitHandle, action, (int)actionId);

        // Check if start up of action failed.
        if (actInstance !=null )
        {
            // Fills in the target unit from its handle; the position stays at -1.
            actInstance.initiate((int)actionId, unitHandle,
                                        argUnitHandle);

            if (actInstance.isInstantaneous())
            {
               ReferenceHolder.getActionProcessor().
                   executeInstantaneousAction(actInstance);
           }

           else
           {
               ReferenceHolder.getActionProcessor().
                   initiateAction(fromRole, actInstance);
           }
        }
    }


    public void actionOnPosition (String fromRole, long actionId,
                                  int unitHandle, String action,
                                  double xPos, double yPos)

    {
        Action actInstance =
            initiateAction(fromRole,
                           unitHandle,
                           action,
                           (int) actionId);

        // Check if start up of action failed.
        if (actInstance !=null )
        {
            // Fills in the target point; the target unit stays null.
            actInstance.initiate((int)actionId, unitHandle
                                 , xPos, yPos);

             if (actInstance.isInstantaneous())
            {
               ReferenceHolder.getActionProcessor().
                   executeInstantaneousAction(actInstance);
           }

           else
           {
               ReferenceHolder.getActionProcessor().
                   initiateAction(fromRole, actInstance);
           }
        }
    }

    public void abortAction(String fromRole, long actionId)
    {
        // The action is looked up before it is aborted, and that reference supplies the unit and
        // action for the notices below.
        Action actionToAbort =
            ReferenceHolder.getActionProcessor().
            getAction(fromRole,(int) (actionId));
        if (ReferenceHolder.getActionProcessor().abortAction
            (fromRole, (int)(actionId)))
        {
            // Reported as not completed successfully, followed by a message tied to the unit.
            ReferenceHolder.getVisibilityFilter().actionCompleted
                (actionToAbort, false);

            ReferenceHolder.getVisibilityFilter().unitMessage
                (actionToAbort.getUnit(),"Action aborted!");

        }
        else
        {
            // A false result from the processor leaves the action untouched and only logs the
            // attempt.
            log("Couldn't find action with id " +
                         (int)actionId + " from role '" + fromRole + "'! NOT aborted.");
        }
    }


    public void resendAllData (String role){
        ReferenceHolder.getVisibilityFilter().resendAllData(role);
    }

    /**
     * Checks run in order: existence, ownership, busy, blocked, defined. The first failure rejects
     * the action, tells the role why when the unit exists, and returns null.
     */
    private Action initiateAction (String role, int unitHandle,
                                   String action, int actionId)
    {
        // A handle with no unit behind it yields null here.
        UnitManager um = ReferenceHolder.getUnitManager();
        Unit unit = um.getUnit(unitHandle);
        // A deleted unit can no longer act.
        if (unit == null)
        {
            // Rejected without a role message, since roleMessage needs a unit to attach the text
            // to.
            ReferenceHolder.getVisibilityFilter().actionRejected(role, actionId);
            return null;
        }
        UnitType unitType = unit.getUnitType();
        // An action the type does not define counts as not instantaneous, so on a busy unit it is
        // rejected as busy before the definition check below is reached.
        boolean instantaneous = unitType.getActionNames().contains(action)
            && unitType.isActionInstantaneous(action);

        // Return immediately if a role tries to control a
        // unit not belonging to it.
        if (!unit.getCommander().equals(role))
        {
            ReferenceHolder.getVisibilityFilter().actionRejected(role, actionId);
            ReferenceHolder.getVisibilityFilter().
                roleMessage(role,unit,"Action aborted. You are not allowed to control this unit.");
            return null;
        }

        // Return immediately if the unit is busy with another
        // action and the action isn't instantaneous.
        if (!instantaneous && unit.getActiveAction() != null)
        {
            ReferenceHolder.getVisibilityFilter().actionRejected(role, actionId);
            ReferenceHolder.getVisibilityFilter().
                roleMessage(role,unit, "Action aborted. This unit is busy carrying out another action.");
            return null;
        }

        // Cannot do this action if it is blocked at the moment.
        if (unit.getBlockedActions().contains(action))
        {
            ReferenceHolder.getVisibilityFilter().actionRejected(role, actionId);
            ReferenceHolder.getVisibilityFilter().
                roleMessage(role,unit, "Action aborted. This unit is not able " +
                "to execute this action.");
            return null;
        }

        if (!unitType.getActionNames().contains(action))
        {
            ReferenceHolder.getVisibilityFilter().actionRejected(role, actionId);
            ReferenceHolder.getVisibilityFilter().
                roleMessage(role,unit, "Action aborted. This action is not " +
                "defined for this unit.");
            return null;
        }

        // Try to create a new action instance.

        Class actionClass = unitType.getActionClass(action);
        Action act=null;
        try
        {
            // Needs a public no-argument constructor; the two catches below handle the cases where
            // that fails.
            act = (Action) actionClass.newInstance();

            // Instantaneous actions are only marked as such; other
            // actions become the active action of the unit.

                if (instantaneous)
                    act.setInstantaneous(true);
                else
                    unit.setActiveAction(act);

            // The definition is attached after the unit has been given this action as its active
            // one.
            act.setActionDefinition(
               unitType.getActionDefinition(action));

            return act;
        }
        catch (IllegalAccessException e)
        {
            ReferenceHolder.getVisibilityFilter().actionRejected(role, actionId);
            ReferenceHolder.getVisibilityFilter().
                roleMessage(role,unit, "Action aborted due to internal failure.");
            log ("FATAL! The action class " + actionClass.getName() +
                         " does not have a publicly accessible empty constructor.");
        }
        catch (InstantiationException e)
        {
            ReferenceHolder.getVisibilityFilter().actionRejected(role, actionId);
            ReferenceHolder.getVisibilityFilter().
                roleMessage(role,unit, "Action aborted due to internal failure.");
            log ("FATAL! The action class " + actionClass.getName() +
                         " does not have an empty constructor.");
        }
        // Reached only after one of the catches has rejected the action and logged the failure.
        return null;
    }
    private void log(String s)
    {
        // Every line is prefixed with "ServerImpl: " so its source can be told apart in the shared
        // log.
        ReferenceHolder.log.println("ServerImpl: " + s);
    }

}
