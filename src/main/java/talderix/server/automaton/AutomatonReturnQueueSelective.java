/*
 * Result holding a separate delay per position in a 3x3 block, the same shape getNeighbourStates
 * returns, optionally with a UnitEvent.
 */
package talderix.server.automaton;

import talderix.server.core.UnitEvent;

public class AutomatonReturnQueueSelective extends AutomatonReturn {

	private double[][] timeToExecutions;
	
	public AutomatonReturnQueueSelective(double timeToExecutionsArray[][]) {
		// Only the outer length and the first row are checked, and the caller's array is kept
		// rather than copied.
		if (timeToExecutionsArray.length != 3) throw new IllegalArgumentException("Array dimensions doesn't match, has to be 3x3!");
		if (timeToExecutionsArray[0].length != 3) throw new IllegalArgumentException("Array dimensions doesn't match, has to be 3x3!");
		timeToExecutions = timeToExecutionsArray;
	}
	
	public AutomatonReturnQueueSelective(double timeToExecutionsArray[][], UnitEvent unitEvent) {
		this(timeToExecutionsArray);
		super.event = unitEvent;
	}
	
	public double[][] getTimeToExecutions() {
		return timeToExecutions;
	}

}
