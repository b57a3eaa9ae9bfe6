/*
 * Result of an automaton step: an optional UnitEvent plus delays for the cell itself and its
 * neighbours, each 0.0 unless a subclass constructor sets it.
 */
package talderix.server.automaton;

import talderix.server.core.UnitEvent;

public abstract class AutomatonReturn {
	
	protected UnitEvent event = null;
	
	protected double selfTimeToExecution;
	
	protected double neighboursTimeToExecution;

	public void setUnitEvent(UnitEvent unitEvent) {
		event = unitEvent;
	}

	public double getSelfTimeToExecution() {
		return selfTimeToExecution;
	}

	public double getNeighboursTimeToExecution() {
		return neighboursTimeToExecution;
	}
	
	public UnitEvent getUnitEvent() {
		return event;
	}	
	
}
