package talderix.server.core;

/**
 * What an action's checkPoint returns: whether it has completed, failed or wants to be woken up
 * again, with a message for the observers of its unit, which may be null.
 */
public abstract class ActionReturn {
    private String unitMessage;

    protected ActionReturn(String _unitMessage) {
	unitMessage = _unitMessage;
    }

    public String getUnitMessage() {
	return unitMessage;
    }
}
