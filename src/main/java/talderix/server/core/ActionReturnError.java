package talderix.server.core;

/** The action could not be carried out. */
public class ActionReturnError extends ActionReturn {

    public ActionReturnError(String unitMessage) {
	super(unitMessage);
    }
}
