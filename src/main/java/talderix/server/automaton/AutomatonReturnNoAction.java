/*
 * Result that sets no delay, optionally carrying a UnitEvent; both delays stay 0.0.
 */
package talderix.server.automaton;

import talderix.server.core.UnitEvent;

public class AutomatonReturnNoAction extends AutomatonReturn {
	
	public AutomatonReturnNoAction() {
	}

	public AutomatonReturnNoAction(UnitEvent unitEvent) {
		super.event = unitEvent;
	}
	
}
