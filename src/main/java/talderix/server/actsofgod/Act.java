package talderix.server.actsofgod;

import talderix.server.automaton.AutomatonEvent;

/**
 * One act of god: an automaton event at a position, due at a game time. Acts are ordered by time;
 * acts at the same time keep the order they were made in, so none replaces another in a TreeSet.
 */
public class Act implements Comparable {
	private AutomatonEvent act;
	private double x;
	private double y;
	private double time;
	private long number;

	private static long count = 0;

	public Act(AutomatonEvent act, double x, double y, double time) {
		this.act = act;
		this.x = x;
		this.y = y;
		this.time = time;
		synchronized (Act.class) {
			number = count++;
		}
	}

	public AutomatonEvent getAct() {
		return act;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getTime() {
		return time;
	}

	public int compareTo(Object o) {
		Act other = (Act) o;
		if (time != other.time) {
			return time < other.time ? -1 : 1;
		}
		if (number != other.number) {
			return number < other.number ? -1 : 1;
		}
		return 0;
	}
}
