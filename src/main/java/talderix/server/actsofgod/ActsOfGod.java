/*
 * Turns scheduled acts into automaton events on a background thread. addAct wraps an event name
 * and factor in an Act and stores it in a shared sorted set. run takes the set's first act, sleeps
 * in game time until it is due, queues its event at the act's position, then removes and logs it.
 * Both threads lock the set for every access.
 */
package talderix.server.actsofgod;

import talderix.server.automaton.AutomatonEvent;
import talderix.server.clock.Clock;
import talderix.server.core.ReferenceHolder;
import talderix.util.SignalThread;

import java.util.NoSuchElementException;
import java.util.TreeSet;

public class ActsOfGod extends SignalThread {
	private TreeSet acts;
	private Act next;

	public ActsOfGod() {
		super("Acts of God");
		acts = new TreeSet();
		next = null;
	}

	public void addAct(String eventName, int factor, double x, double y, double time) {
		AutomatonEvent ae = new AutomatonEvent(eventName, factor);
		Act act = new Act(ae, x, y, time);
		synchronized (acts) {
			acts.add(act);
		}
		// Interrupting ends a sleep in run early, so run re-reads the first act, which may now be
		// this new one.
		interrupt();
	}

	public void run() {
		Clock clock;
		double timeLeft;
	gm:
		while (true) {
			// signals 1 and 2 end the thread, 4 pauses it
			switch (signalPending()) {
				case 1:
				case 2:
					break gm;
				// Case 4 falls through, so the signal is also cleared after pausing.
				case 4:
					pauseHandler();
				default:
					clearSignal();
			}

			clock = ReferenceHolder.getClock();
			try {
				synchronized (acts) {
					next = (Act) acts.first();
				}
			} catch (NoSuchElementException e) {
				try {
					clock.realSleep(60);
				} catch (InterruptedException i) { }
				continue;
			}

			// E.g. an act time of 120 with game time 100 gives a 20-unit sleep; an overdue act
			// fires at once.
			timeLeft = next.getTime() - clock.gameTimeNow();
			if (timeLeft > 0) {
				try {
					clock.gameSleep(timeLeft);
				} catch (InterruptedException e) {
					continue;
				}
			}

			AutomatonEvent act = next.getAct();
			int x = (int)next.getX(), y = (int)next.getY();
			ReferenceHolder.getQManager().addEventToQueue(act, x, y);
			synchronized (acts) {
				acts.remove(next);
			}

			ReferenceHolder.log.println("Act of God '"
					+ act.getEventName()
					+ "' effected.");
			ReferenceHolder.log.println("\tFactor = "
					+ act.getFactor()
					+ ", position = ("
					+ x
					+ ","
					+ y
					+ ").");
		}
	}
}
