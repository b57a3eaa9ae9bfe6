package talderix.server.qmanager;

import talderix.server.automaton.Automaton;
import talderix.server.automaton.AutomatonEvent;
import talderix.server.automaton.AutomatonMap;
import talderix.server.automaton.AutomatonReturn;
import talderix.server.automaton.AutomatonReturnNoAction;
import talderix.server.automaton.AutomatonReturnQueueNeighbours;
import talderix.server.automaton.AutomatonReturnQueueSelective;
import talderix.server.automaton.AutomatonReturnQueueSelf;
import talderix.server.automaton.AutomatonReturnQueueSelfAndNeighbours;
import talderix.server.clock.Clock;
import talderix.server.core.ReferenceHolder;
import talderix.util.SignalRunnable;
import talderix.util.SignalThread;

import java.util.LinkedList;
import java.util.TreeSet;

/**
 * Runs the automata of the map. Events sent to an automaton are handed to its handleEvent, and
 * requeued automata are updated from their neighbours' states when their game time comes. Every
 * change of an automaton is reported to the visibility filter, and its unit event to the units
 * on its cell.
 */
public class QManager implements SignalRunnable {

	/** The requeued automata as QueuedAutomaton objects, ordered by game time. */
	private TreeSet automatonQueue = new TreeSet();

	/** Events taken in by the manager and not yet handled, as {event, x, y}. */
	private LinkedList automatonEventQueue = new LinkedList();

	/**
	 * Events from addEventToQueue. They have a lock of their own, which the manager waits on, so
	 * that a thread holding the action queue can queue an event while resendAllData holds the
	 * other queues.
	 */
	private LinkedList newEvents = new LinkedList();

	/**
	 * Callers using this set must synchronize on it. The manager holds it while an automaton
	 * changes, so a full resend never sees half of a change.
	 */
	public TreeSet getAutomatonQueue() {
		return automatonQueue;
	}

	/** Callers using this list must synchronize on it. */
	public LinkedList getAutomatonEventQueue() {
		return automatonEventQueue;
	}

	/**
	 * Queues an event for the automaton at (x,y) and wakes the manager.
	 */
	public void addEventToQueue(AutomatonEvent event, int x, int y) {
		synchronized (newEvents) {
			newEvents.add(new Object[] {event, new Integer(x), new Integer(y)});
			newEvents.notifyAll();
		}
	}

	/**
	 * Handles the queued events in order, then the requeued automata that are due, then waits in
	 * game time for the next one or for a new event.
	 */
	public void run() {
		while (true) {
			// Signals are handled as in ActionProcessor.run().
			switch (SignalThread.signalPending()) {
			case 1:
			case 2:
				return;
			case 4:
				SignalThread.pauseHandler();
				// Note fall-through
			default:
				SignalThread.clearSignal();
			}
			Clock clock = ReferenceHolder.getClock();
			AutomatonMap map = ReferenceHolder.getAutomatonMap();

			// Take the new events over. The two locks are never held together.
			LinkedList arrived;
			synchronized (newEvents) {
				arrived = new LinkedList(newEvents);
				newEvents.clear();
			}
			synchronized (automatonEventQueue) {
				automatonEventQueue.addAll(arrived);
			}

			boolean worked = false;
			double nextTime = -1;
			synchronized (automatonQueue) {
				Object[] event = null;
				synchronized (automatonEventQueue) {
					if (!automatonEventQueue.isEmpty()) {
						event = (Object[]) automatonEventQueue.removeFirst();
					}
				}
				if (event != null) {
					int x = ((Integer) event[1]).intValue();
					int y = ((Integer) event[2]).intValue();
					Automaton automaton = map.getAutomaton(x, y);
					handleReturn(automaton, x, y, automaton.handleEvent((AutomatonEvent) event[0]));
					worked = true;
				} else if (!automatonQueue.isEmpty()) {
					QueuedAutomaton first = (QueuedAutomaton) automatonQueue.first();
					if (first.time <= clock.gameTimeNow()) {
						automatonQueue.remove(first);
						Automaton automaton = map.getAutomaton(first.x, first.y);
						handleReturn(automaton, first.x, first.y,
								automaton.update(map.getNeighbourStates(first.x, first.y)));
						worked = true;
					} else {
						nextTime = first.time;
					}
				}
			}
			if (worked) {
				// be nice
				Thread.yield();
				continue;
			}

			// Wait for a new event, or until the next requeued automaton is due.
			synchronized (newEvents) {
				try {
					if (newEvents.isEmpty()) {
						if (nextTime < 0) {
							newEvents.wait();
						} else {
							clock.gameWait(newEvents, nextTime - clock.gameTimeNow());
						}
					}
				} catch (InterruptedException e) {
					// skip this wait
				}
			}
		}
	}

	/**
	 * Reports a change of the automaton at (x,y), hands its unit event to the units on its cell
	 * and requeues the cells that the return asks for. The caller holds the automaton queue.
	 */
	private void handleReturn(Automaton automaton, int x, int y, AutomatonReturn ret) {
		if (automaton.hasChanged()) {
			ReferenceHolder.getVisibilityFilter().updateAutomatonState(x, y,
					automaton.getCurrentColor());
		}
		if (ret.getUnitEvent() != null) {
			ReferenceHolder.getActionProcessor().handleAutomatonUnitEvent(x, y, ret.getUnitEvent());
		}

		if (ret instanceof AutomatonReturnQueueSelf) {
			queue(x, y, ret.getSelfTimeToExecution());
		} else if (ret instanceof AutomatonReturnQueueNeighbours) {
			queueNeighbours(x, y, ret.getNeighboursTimeToExecution());
		} else if (ret instanceof AutomatonReturnQueueSelfAndNeighbours) {
			queue(x, y, ret.getSelfTimeToExecution());
			queueNeighbours(x, y, ret.getNeighboursTimeToExecution());
		} else if (ret instanceof AutomatonReturnQueueSelective) {
			// [i][j] is the cell (x-1+i, y-1+j), as in AutomatonMap.getNeighbourStates().
			double[][] times = ((AutomatonReturnQueueSelective) ret).getTimeToExecutions();
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					queue(x - 1 + i, y - 1 + j, times[i][j]);
				}
			}
		} else if (ret instanceof AutomatonReturnNoAction) {
			// nothing to requeue
		}
	}

	/** Queues the eight cells around (x,y). */
	private void queueNeighbours(int x, int y, double timeToExecution) {
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				if (i != 0 || j != 0) {
					queue(x + i, y + j, timeToExecution);
				}
			}
		}
	}

	/** Queues the cell (x,y) for an update timeToExecution game seconds from now, if it is on the map. */
	private void queue(int x, int y, double timeToExecution) {
		if (!ReferenceHolder.getAutomatonMap().areValidCoordinates(x, y)) {
			return;
		}
		double time = ReferenceHolder.getClock().gameTimeNow() + timeToExecution;
		synchronized (automatonQueue) {
			automatonQueue.add(new QueuedAutomaton(time, x, y));
		}
	}

	/**
	 * A cell due for an update at a game time. Ordered by time, then by position, so one cell
	 * queued twice for the same time is updated once.
	 */
	private static class QueuedAutomaton implements Comparable {
		double time;
		int x;
		int y;

		QueuedAutomaton(double time, int x, int y) {
			this.time = time;
			this.x = x;
			this.y = y;
		}

		public int compareTo(Object other) {
			QueuedAutomaton b = (QueuedAutomaton) other;
			if (time != b.time) {
				return time < b.time ? -1 : 1;
			}
			if (x != b.x) {
				return x - b.x;
			}
			return y - b.y;
		}
	}
}
