package talderix.server.core;

/** The action has been carried out. */
public class ActionReturnCompleted extends ActionReturn {

    public ActionReturnCompleted(String unitMessage) {
	super(unitMessage);
    }
}
