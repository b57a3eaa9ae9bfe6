/*
 * Abstract grid cell holding an integer state, a color and a position that defaults to (-1,-1);
 * subclasses decide transitions in update and handleEvent and change state through setState.
 */
package talderix.server.automaton;

import talderix.server.core.UnitEvent;

import java.awt.Color;

public abstract class Automaton {

	protected int x = -1;
	protected int y = -1;

	protected Color currentColor;

	private boolean changed;

	private int currentState;

	public Automaton() {
		changed = false;
	}

	public void setCurrentColor(int r, int g, int b) {
		currentColor = new Color(r, g, b);
	}

	public abstract UnitEvent getUnitEventForCurrentState(String stateName);

	public Color getCurrentColor() {
		return currentColor;
	}
	
	public int getState() {
		return currentState;
	}

	/**
	 * The state starts at 0, so initialize(0) leaves the changed flag unset.
	 */
	public void initialize(int initState) {
		setState(initState);
	}

	public abstract AutomatonReturn update(int neighbours[][]);

	public abstract AutomatonReturn handleEvent(AutomatonEvent event);

	/**
	 * Reads and clears the flag, so a second call returns false until setState changes the state
	 * again.
	 */
	public boolean hasChanged() {
		boolean tmp = changed;
		changed = false;
		return tmp;
	}

	protected void setState(int newState) {
		if (newState != currentState) {
			changed = true;
			currentState = newState;
		}
	}

}
