package talderix.server.automaton;

/**
 * An event sent to an automaton, by name, with a factor telling its strength.
 */
public class AutomatonEvent {

	private String eventName;

	private int factor;

	public AutomatonEvent(String eventName, int factor) {
		this.eventName = eventName;
		this.factor = factor;
	}

	public String getEventName() {
		return eventName;
	}

	public int getFactor() {
		return factor;
	}

}
