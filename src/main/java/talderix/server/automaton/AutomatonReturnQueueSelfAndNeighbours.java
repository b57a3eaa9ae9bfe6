/*
 * Result that sets one delay for the cell itself and one shared by its neighbours, optionally with
 * a UnitEvent; the second constructor delegates to the first.
 */
package talderix.server.automaton;

import talderix.server.core.UnitEvent;

public class AutomatonReturnQueueSelfAndNeighbours extends AutomatonReturn {

	public AutomatonReturnQueueSelfAndNeighbours(double selfTimeToExecution, double neighboursTimeToExecution) {
		super.selfTimeToExecution = selfTimeToExecution;
		super.neighboursTimeToExecution = neighboursTimeToExecution;
	}

	public AutomatonReturnQueueSelfAndNeighbours(double selfTimeToExecution, double neighboursTimeToExecution, UnitEvent unitEvent) {
		this(selfTimeToExecution, neighboursTimeToExecution);
		super.event = unitEvent;
	}

}
