package talderix.server.core;

/**
 * The definition of an action of a unit type, as read from unittypes.conf: its name, the game's
 * Action subclass that carries it out, a description for the players and its argument type,
 * one of VOID, POINT, UNIT, INSTANT_VOID, INSTANT_POINT and INSTANT_UNIT.
 */
public class ActionDefinition {
    private String name;
    private Class actionClass;
    private String description;
    private String argumentType;

    public ActionDefinition(String _name, Class _actionClass,
			    String _description, String _argumentType) {
	name = _name;
	actionClass = _actionClass;
	description = _description;
	argumentType = _argumentType;
    }

    public String getName() {
	return name;
    }

    /**
     * The name identifies an action within its unit type.
     */
    public String getId() {
	return name;
    }

    public String getDescription() {
	return description;
    }

    public String getArgumentType() {
	return argumentType;
    }

    public Class getActionClass() {
	return actionClass;
    }

    /**
     * True for the INSTANT_ argument types, which run at once instead of being queued.
     */
    public boolean isInstantaneous() {
	return argumentType.startsWith("INSTANT_");
    }
}
