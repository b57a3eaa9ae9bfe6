/*
 * Result that sets only the cell's own delay, optionally with a UnitEvent; the neighbours' delay
 * stays 0.0.
 */
package talderix.server.automaton;

import talderix.server.core.UnitEvent;

public class AutomatonReturnQueueSelf extends AutomatonReturn {
	
	public AutomatonReturnQueueSelf(double selfTimeToExecution) {
		super.selfTimeToExecution = selfTimeToExecution;
	}

	public AutomatonReturnQueueSelf(double selfTimeToExecution, UnitEvent unitEvent) {
		super.selfTimeToExecution = selfTimeToExecution;
		super.event = unitEvent;
	}

}
