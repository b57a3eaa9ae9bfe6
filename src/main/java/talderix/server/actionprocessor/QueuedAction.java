package talderix.server.actionprocessor;

import talderix.server.core.Action;

/**
 * QueuedAction.java
 * 
 * Instances of this class represent actions, which cannot be directly
 * executed. They have to wait until timeToExecute has passed.
 * 
 */

public class QueuedAction implements Comparable {
	/** The action, which will be performed, when the time has passed */
	private Action action;
	
	/** The role, from which the action stems. */
	private String fromRole;
	
	/** the time, when the action shall be executed. */
	private double timeToExecute;
	
	/**
	 * Private variables are set according to the arguments.
	 * 
	 * @param fromRole String containing the role of the client, which sent this QueuedAction
	 * @param action the action as an Action type
	 * @param timeToExecute the game time, when the action shall be executed.
	 */
	public QueuedAction(String fromRole, Action action, double timeToExecute){
		this.fromRole = fromRole;
		this.action = action;
		this.timeToExecute = timeToExecute;
	}
	
	
	/**
	 * Sets the timeToExecute to a new timestamp
	 */
	public void setTimeToExecute(double newTimeToExecute) {
		// Must not be called while this object is inside a TreeSet, since its position there
		// depends on this value.
		this.timeToExecute = newTimeToExecute;
	}
	
	/**
	 * Returns the action
	 */
	public Action getAction(){
		return action;
	}


	/**
	 * Returns the role, which issued the queued action
	 */
	public String getFromRole(){
		return fromRole;
	}
	
	/**
	 * Returns the time, when the action shall be executed.
	 */
	public double getTimeToExecute(){
		return timeToExecute;
	}
	
	/**
	 * Returns true if compareTo reports both objects as equal.
	 */
	public boolean equals(Object other){
		// Equality follows the ordering, so the TreeSet and equals agree on which entries match.
		return (compareTo(other) == 0);
	}

	/**
	 * Compares two QueuedActions with each other. LowerThan if this object
	 * has an earlier execution time than other.
	 */
	public int compareTo(Object other){
		if (!(other instanceof QueuedAction)){
			// Any object of another type makes this action sort after it.
			return 1;
		}
		QueuedAction b = (QueuedAction) other;
		// Earlier execution time sorts first, which run relies on when it takes first().
		if (timeToExecute < b.getTimeToExecute()){
			return -1;
		}
		// Later times sort after; at equal times the role and then the action handle decide, so
		// only the same role and handle at the same time count as one entry in the TreeSet.
		if (timeToExecute > b.getTimeToExecute()){
			return 1;
		}
		// TimeStamps are equal
		// Compare the roles and actionHandles
		int byRole = this.getFromRole().compareTo(b.getFromRole());
		if (byRole != 0){
			return byRole;
		}
		return Integer.compare(action.getActionHandle(), b.getAction().getActionHandle());
	}
}
