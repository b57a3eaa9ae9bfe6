/*
 * Holds one unit action: the acting unit plus an optional target unit, target point and
 * cooperative units, all resolved from integer handles through the unit manager by whichever
 * initiate overload the caller picks. Subclasses implement checkPoint() and use the protected
 * helpers to read automaton cell states, queue events for cells through the QManager, pass
 * unit-to-unit events to the action processor, test map bounds and ask whether the acting unit's
 * commander can see a position. Fields that an overload does not set keep their defaults: null
 * units and -1 coordinates.
 */
package talderix.server.core;

import talderix.server.automaton.AutomatonEvent;
import talderix.server.automaton.AutomatonMap;
import talderix.server.visibility.VisibilityInfo;

/**
 * The abstract superclass of all actions.
 */

public abstract class Action {

    /**
     * Set by initiate; it is the id the caller passed in, not one taken from getNewActionHandle().
     */
    private int actionHandle;
    private ActionDefinition actionDefinition;

    private Unit unit = null;
    private Unit [] cooperativeUnits = null;
    private Unit argUnit = null;
    /**
     * -1 marks "no position given"; only the position overload of initiate replaces these.
     */
    private double argX = -1;
    private double argY = -1;

    // Should we make the action process instantaneously?
    private boolean isInstantaneous = false;

    /**
     * Shared by every Action; getNewActionHandle() hands it out and advances it.
     */
    private static int increasingNumber = 0;

    public void setInstantaneous(boolean b)
    {
        isInstantaneous = b;
    }

    public boolean isInstantaneous()
    {
        return isInstantaneous;
    }

    public int getActionHandle()
    {
        return actionHandle;
    }

    public ActionDefinition getActionDefinition()
    {
        return actionDefinition;
    }

    public String getId()
    {
        return actionDefinition.getId();
    }

    public void setActionDefinition(ActionDefinition def)
    {
        actionDefinition = def;
    }

    /**
     * Valid only after an initiate overload has set unit; before that unit is null.
     */
    public int getUnitHandle()
    {
        return unit.getHandle();
    }

    public Unit getUnit()
    {
        return unit;
    }

    public Unit getArgumentUnit()
    {
        return argUnit;
    }

    protected void setArgumentUnit(Unit u)
    {
        argUnit = u;
    }

    public double getArgumentX()
    {
        return argX;
    }

    protected void setArgumentX(double x)
    {
        argX = x;
    }

    public double getArgumentY()
    {
        return argY;
    }

    protected void setArgumentY(double y)
    {
        argY = y;
    }

    public Unit[] getCooperativeUnits() {
        return cooperativeUnits;
    }

    public void initiate(int _actionHandle, int _unitHandle) {
        actionHandle = _actionHandle;
        unit = ReferenceHolder.getUnitManager().getUnit(_unitHandle);
    }

    public void initiate(int _actionHandle, int _unitHandle, double _argX, double _argY) {
        actionHandle = _actionHandle;
        unit = ReferenceHolder.getUnitManager().getUnit(_unitHandle);
        argX = _argX;
        argY = _argY;
    }

    public void initiate(int _actionHandle, int _unitHandle, int _argUnitHandle) {
        actionHandle = _actionHandle;
        unit = ReferenceHolder.getUnitManager().getUnit(_unitHandle);
        argUnit = ReferenceHolder.getUnitManager().getUnit(_argUnitHandle);
    }

    /**
     * A null handle array leaves cooperativeUnits null; otherwise the resolved units keep the
     * order of the handles.
     */
    public void initiate(int _actionHandle, int _unitHandle, int _argUnitHandle, int[] _argCooperativeUnitsHandle) {
        actionHandle = _actionHandle;
        unit = ReferenceHolder.getUnitManager().getUnit(_unitHandle);
        argUnit = ReferenceHolder.getUnitManager().getUnit(_argUnitHandle);

        if (_argCooperativeUnitsHandle == null) {
            // No cooperative units
        }
        else
        {
            // Look up the units for the handles and store them in
            // cooperativeUnits.
            Unit[] temp =
                new Unit [_argCooperativeUnitsHandle.length];

            for(int i = 0; i < _argCooperativeUnitsHandle.length; i++)
                {
                temp[i] =
                    ReferenceHolder.getUnitManager().
                    getUnit(_argCooperativeUnitsHandle[i]);
            }
            // The field is assigned only once the whole array has been filled.
            cooperativeUnits = temp;
        }
    }

    public abstract ActionReturn checkPoint();

    /**
     * Takes integer cell coordinates, unlike the double coordinates used by isOutsideMap().
     */
    protected int getAutomatonState(int x, int y)
    {
        return ReferenceHolder.getAutomatonMap().
            getAutomaton(x,y).getState();
    }

    protected static boolean isOutsideMap(double x, double y){
        AutomatonMap map = ReferenceHolder.getAutomatonMap();
        double maxX = map.getWidth();
        // Inside means 0 <= x < width and 0 <= y < height; with width 10, x = 9.99 is inside but x
        // = 10 is outside.
        if (x<0||x>=maxX){
            return true;
        }
        double maxY = map.getHeight();
        if (y<0||y>=maxY){
            return true;
        }
        return false;
    }

    protected void sendEventToAutomaton
    (int x, int y, String eventName, int factor){

        AutomatonEvent aE =
            new AutomatonEvent(eventName,factor);
        // The event is only queued for cell (x, y) here, not applied at once.
        ReferenceHolder.getQManager().addEventToQueue
            (aE, x, y);
    }


    protected void sendEventToUnit (Unit unit,
                                    String eventName,
                                    int factor){
        UnitEvent unitEvent =
            new UnitEvent(eventName,factor);
        ReferenceHolder.getActionProcessor().handleUnitToUnitEvent
            (unit, unitEvent);
    }


    protected boolean canSeePosition (double x, double y){
        VisibilityInfo vi = ReferenceHolder.getVisibilityInfo();
        // Visibility is judged for the acting unit's commander, so unit must already be set.
        return vi.canSeePosition(unit.getCommander(), x, y);
    }

    public void prepareAbortion(){
        // The default action is to do nothing, but some actions may want to
        // do something when they are aborted.
    }


    public static int getNewActionHandle(){
        // Post-increment: the first call returns 0, the next 1, and so on.
        return increasingNumber++;
    }


} // end Action class
