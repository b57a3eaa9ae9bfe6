/*
 * Keeps every unit of the automaton world, keyed by an integer handle, along with per-role sets of
 * active, observed and alien units and per-column and per-row sets used for position lookup.
 * createUnit builds a unit from a registered UnitType, gives it the next handle and, through
 * addUnit, marks it alien to each non-godseye role. reportObserverForUnit then moves the unit from
 * a role's alien set to its observed set. Position sets start empty: callers seed them with
 * initializeUnitPosition, keep them current with reportUpdatedUnitPosition, and deleteUnit clears
 * the unit from positions, the handle map and every role set.
 */
package talderix.server.unitmanager;

import talderix.server.core.ReferenceHolder;
import talderix.server.core.Unit;
import talderix.server.core.UnitType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class UnitManager {
	protected HashMap units;
	protected String[] roles;
	protected HashSet godseyeRoles;
	protected HashMap activeUnits;
	protected HashMap unitTypes;
	protected HashMap rolesToObserverUnitsMap;
	protected HashMap rolesToAlienUnitsMap;
	
	// Unit positions in the automaton world
	protected HashSet[] xArray;
	protected HashSet[] yArray;

	public UnitManager(Set roles, Set godseyeRoles) {
		units = new HashMap();
		activeUnits = new HashMap();
		unitTypes = new HashMap();
		rolesToObserverUnitsMap = new HashMap();
		rolesToAlienUnitsMap = new HashMap();
	
		int xmax = ReferenceHolder.getAutomatonMap().getWidth();
		int ymax = ReferenceHolder.getAutomatonMap().getHeight();

		// Arrays hold one more slot than the map size, so every index from 0 through width or
		// height inclusive is valid; a width of 10 gives 11 column sets.
		xArray = new HashSet[xmax+1];
		yArray = new HashSet[ymax+1];

		for (int i = 0; i < xArray.length; i++ ) {
			xArray[i] = new HashSet();
		}
		for (int j = 0; j < yArray.length; j++ ) {
			yArray[j] = new HashSet();
		}

		// The role array follows the iteration order of the given set, and getRoles returns it in
		// that order.
		this.roles = new String[roles.size()];
		Iterator iter = roles.iterator();
		int i = 0;
		while (iter.hasNext()) {
			this.roles[i] = (String) iter.next();
			i++;
		}

		this.godseyeRoles = new HashSet(godseyeRoles);

		// Every role gets its own empty active, observer and alien set here, so later lookups for
		// any constructor role find a set rather than null.
		for (int j = 0; j < this.roles.length; j++) {
			HashSet roleUnits = new HashSet();
			activeUnits.put(this.roles[j], roleUnits);

			HashSet observerUnits = new HashSet();
			rolesToObserverUnitsMap.put(this.roles[j], observerUnits);

			HashSet alienUnits = new HashSet();
			rolesToAlienUnitsMap.put(this.roles[j], alienUnits);
		}
	}

	public String[] getRoles() {
		return roles;
	}

	public Set getGodsEyeRoles() {
		return godseyeRoles;
	}

	public boolean isGodseye(String role) {
		return godseyeRoles.contains(role);
	}

	public Collection getAllUnits() {
		return units.values();
	}

	public Unit getUnit(int handle) {
		return (Unit)units.get(new Integer(handle));
	}
	
	public UnitType getUnitType(String unitType) {
		return (UnitType)unitTypes.get(unitType);
	}
	
	public Set getBlockedActions(Unit u) {
		return u.getBlockedActions();
	}

	public Set getUnblockedActions(Unit u) {
		UnitType uType = u.getUnitType();
		Set retSet = new HashSet(uType.getActionNames());
		retSet.removeAll(u.getBlockedActions());
		return retSet;
	}

	/**
	 * Handles come out in the handle map's iteration order, not sorted.
	 */
	public int[] getHandles() {
		Set keys = units.keySet();
		int[] handles = new int[keys.size()];
		Integer[] intKeys = (Integer[])keys.toArray(new Integer[0]);
		for (int i = 0; i < handles.length; i++) {
			handles[i] = intKeys[i].intValue();
		}
		return handles;
	}

	/**
	 * Commanded handles are first gathered in a set and then copied into an int array of exactly
	 * that size.
	 */
	public int[] getCommandingUnits(String role) {
		Iterator commandUnits = units.values().iterator();
		HashSet handles = new HashSet();
		
		int handle = 0;

		while (commandUnits.hasNext()) {
			Unit u = (Unit)commandUnits.next();
			if (role.equals(u.getCommander()))
				handles.add(new Integer(u.getHandle()));
		}

		int intHandles[] = new int[handles.size()];
		Iterator handleIt = handles.iterator();
		while (handleIt.hasNext())
			intHandles[handle++] = ((Integer)handleIt.next()).intValue();
		return intHandles;
	}
	
	public int getRange(Unit u) {
		return u.getUnitType().getRange();
	}

	public String[] getRolesObservingUnit(Unit unit) {
		return (String[])unit.getObservers().toArray(new String[0]);
	}

	/**
	 * The result is every non-godseye role minus the unit's observers; with roles A, B and G,
	 * where G is godseye and A observes the unit, it returns only B.
	 */
	public String[] getRolesAlienToUnit(Unit unit) {
		Set s = new HashSet();
		for (int i = 0; i < roles.length; i++) {
			if (!isGodseye(roles[i]))
				s.add(roles[i]);
		}

		s.removeAll(unit.getObservers());
		return (String[])s.toArray(new String[0]);
	}

	public Set getObservingUnits(String role) {
		return (Set)rolesToObserverUnitsMap.get(role);
	}
	
	public Set getAlienUnits(String role) {
		return (Set)rolesToAlienUnitsMap.get(role);
	}

	public Set getUnitsAtAutomatonPosition(int x, int y) {
		// Units in column x intersected with units in row y
		HashSet s = new HashSet(xArray[x]);
		s.retainAll(yArray[y]);
		return s;
	}

	/**
	 * The handle is resolved to a unit first; an unknown handle yields null, which is looked up in
	 * the role's active set like any other value.
	 */
	public boolean isUnitActive(String role, int unit) {
		return ((HashSet)activeUnits.get(role)).contains(getUnit(unit));
	}

	public boolean isRoleCommander(String role) {
		Iterator it = this.units.values().iterator();
		while (it.hasNext()) {
			Unit u = (Unit)it.next();
			if (role.equals(u.getCommander()))
				return true;
		}

		return false;
	}

	public Collection getUnitTypes() {
		return unitTypes.values();
	}

	/**
	 * An unregistered type name is rejected before any instance is built.
	 */
	public Unit createUnit(String unitTypeName) {
		UnitType unitType = (UnitType)unitTypes.get(unitTypeName);
		if (unitType == null)
			throw new IllegalArgumentException("Unknown unit type '"+unitTypeName+"'");
		Unit u;
		try {
			u = (Unit)unitType.getUnitClass().newInstance();
			// Handles count up from 0 and are never handed out twice by the same manager, even
			// after deleteUnit.
			u.setHandle(nextAvailableHandle++);
			addUnit(u);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Couldn't instanciate Unit class!");
		} catch (InstantiationException e) {
			throw new IllegalArgumentException("Couldn't instanciate Unit class!");
		}
		return u;
	}

	private int nextAvailableHandle = 0;

	/**
	 * For a godseye role the unit was never put in the alien set, so the removal changes nothing.
	 */
	public void reportObserverForUnit(String role, Unit u) {
		HashSet s = (HashSet)rolesToObserverUnitsMap.get(role);
		s.add(u);
		
		s = (HashSet)rolesToAlienUnitsMap.get(role);
		s.remove(u);
	}

	public void addUnitType(UnitType unitType) {
		unitTypes.put(unitType.getName(), unitType);
	}

	/**
	 * The unit's integer coordinates index the arrays directly and must lie within 0 to the map
	 * width or height.
	 */
	public void initializeUnitPosition(Unit unit) {
		xArray[unit.getIntX()].add(unit);
		yArray[unit.getIntY()].add(unit);
	}

	/**
	 * The old coordinates are needed because the unit already reports its new ones; removing
	 * before adding keeps the unit in exactly one column set and one row set.
	 */
	public void reportUpdatedUnitPosition(Unit unit, int oldX, int oldY) {
		xArray[oldX].remove(unit);
		yArray[oldY].remove(unit);
		xArray[unit.getIntX()].add(unit);
		yArray[unit.getIntY()].add(unit);
	}

	/**
	 * Returns true only when the unit was not already active for the role.
	 */
	public boolean activateUnit(String role, Unit unit) {
		HashSet roleUnits = (HashSet)activeUnits.get(role);
		return roleUnits.add(unit);
	}

	public boolean deactivateUnit(String role, Unit unit) {
		HashSet roleUnits = (HashSet)activeUnits.get(role);
		return roleUnits.remove(unit);
	}

	public void deleteUnit(Unit unit, double lastKnownX, double lastKnownY) {
		// Casting to int truncates the fractional part, so a last known x of 3.7 selects column 3.
		int x = (int)lastKnownX;
		int y = (int)lastKnownY;
		xArray[x].remove(unit);
		yArray[y].remove(unit);
		// A deleted unit is no longer listed or found by its handle.
		units.remove(new Integer(unit.getHandle()));

		Iterator it = rolesToObserverUnitsMap.values().iterator();
		while (it.hasNext()) {
			HashSet s = (HashSet)it.next();
			s.remove(unit);
		}
		
		it = rolesToAlienUnitsMap.values().iterator();
		while (it.hasNext()) {
			HashSet s = (HashSet)it.next();
			s.remove(unit);
		}
	}

	/**
	 * Only non-godseye roles receive the new unit in their alien set.
	 */
	private void addUnit(Unit u) {
		units.put(new Integer(u.getHandle()), u);
		
		for (int i = 0; i < roles.length; i++) {
			if (!isGodseye(roles[i])) {
				HashSet alienUnits = (HashSet)rolesToAlienUnitsMap.get(roles[i]);
				alienUnits.add(u);
			}
		}
	}
}
