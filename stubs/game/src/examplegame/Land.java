/*
 * Example game for the TALDERIX server, standing in for a real game: not part of the server.
 */
package examplegame;

import talderix.server.automaton.Automaton;
import talderix.server.automaton.AutomatonEvent;
import talderix.server.automaton.AutomatonReturn;
import talderix.server.automaton.AutomatonReturnNoAction;
import talderix.server.automaton.AutomatonReturnQueueNeighbours;
import talderix.server.automaton.AutomatonReturnQueueSelfAndNeighbours;
import talderix.server.core.UnitEvent;

/**
 * A cell of land. "ignite" sets grass on fire, and the fire spreads to the grass around it and
 * burns out to ash; "flood" turns any cell to water. The colours match the states in
 * conf/global.conf.
 */
public class Land extends Automaton {

	public static final int SAND = 0, GRASS = 1, WATER = 2, FIRE = 3, ASH = 4;

	private static final int[][] COLORS = {
		{230, 210, 140}, {40, 160, 40}, {30, 80, 200}, {230, 60, 20}, {90, 90, 90}};

	/** Game seconds until a fire burns out, and until it reaches the cells around it. */
	private static final double BURN_TIME = 10.0, SPREAD_TIME = 5.0;

	protected void setState(int newState) {
		super.setState(newState);
		setCurrentColor(COLORS[newState][0], COLORS[newState][1], COLORS[newState][2]);
	}

	public UnitEvent getUnitEventForCurrentState(String stateName) {
		if (getState() == FIRE) return new UnitEvent("burn", 1);
		if (getState() == WATER) return new UnitEvent("soak", 1);
		return null;
	}

	public AutomatonReturn handleEvent(AutomatonEvent event) {
		if (event.getEventName().equals("ignite") && getState() == GRASS) {
			setState(FIRE);
			return new AutomatonReturnQueueSelfAndNeighbours(BURN_TIME, SPREAD_TIME,
					new UnitEvent("burn", event.getFactor()));
		}
		if (event.getEventName().equals("flood") && getState() != WATER) {
			setState(WATER);
			return new AutomatonReturnQueueNeighbours(SPREAD_TIME,
					new UnitEvent("soak", event.getFactor()));
		}
		return new AutomatonReturnNoAction();
	}

	/** neighbours[1][1] is this cell. */
	public AutomatonReturn update(int neighbours[][]) {
		if (getState() == FIRE) {
			setState(ASH);
		} else if (getState() == GRASS) {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					if (neighbours[i][j] == FIRE) {
						setState(FIRE);
						return new AutomatonReturnQueueSelfAndNeighbours(BURN_TIME, SPREAD_TIME,
								new UnitEvent("burn", 1));
					}
				}
			}
		}
		return new AutomatonReturnNoAction();
	}
}
