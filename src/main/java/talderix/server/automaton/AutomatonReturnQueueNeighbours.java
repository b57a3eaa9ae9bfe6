/*
 * Result that sets only the neighbours' delay, optionally with a UnitEvent; the self delay keeps
 * its default of 0.0.
 */
package talderix.server.automaton;

import talderix.server.core.UnitEvent;

public class AutomatonReturnQueueNeighbours extends AutomatonReturn {
	
	public AutomatonReturnQueueNeighbours(double neighboursTimeToExecution) {
		this.neighboursTimeToExecution = neighboursTimeToExecution;
	}

	public AutomatonReturnQueueNeighbours(double neighboursTimeToExecution, UnitEvent unitEvent) {
		this.neighboursTimeToExecution = neighboursTimeToExecution;
		super.event = unitEvent;
	}

}
