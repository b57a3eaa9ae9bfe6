package talderix.server.core;

/**
 * The action goes on: its next checkpoint comes timeToWakeup game seconds from now.
 */
public class ActionReturnRequeue extends ActionReturn {
    private double timeToWakeup;

    public ActionReturnRequeue(double _timeToWakeup, String unitMessage) {
	super(unitMessage);
	timeToWakeup = _timeToWakeup;
    }

    public double getTimeToWakeup() {
	return timeToWakeup;
    }
}
