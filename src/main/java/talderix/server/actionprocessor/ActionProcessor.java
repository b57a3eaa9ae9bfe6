package talderix.server.actionprocessor;

import talderix.server.clock.Clock;
import talderix.server.core.Action;
import talderix.server.core.ActionDefinition;
import talderix.server.core.ActionReturn;
import talderix.server.core.ActionReturnCompleted;
import talderix.server.core.ActionReturnError;
import talderix.server.core.ActionReturnRequeue;
import talderix.server.core.ReferenceHolder;
import talderix.server.core.Unit;
import talderix.server.core.UnitEvent;
import talderix.server.core.UnitType;
import talderix.util.SignalRunnable;
import talderix.util.SignalThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Processes all actions issued from all clients. Delays the actions until 
 * all actionpoints are reached, then executes them and sends the results of
 * the actions back to the client.
 */
public class ActionProcessor implements SignalRunnable {
	
	/** Holds all queued actions */
	private TreeSet actionQueue = new TreeSet();
	
	/** Maps (String role, java.lang.Integer actionId) to the corresponding 
	 * QueuedAction. key : Assumes that actionIds are unique to a role. 
	 */
	private HashMap actionMap = new HashMap();
	
	/**
	 * Public access to the actionQueue
	 */
	public TreeSet getActionQueue() {
		// Callers using this set must synchronize on it, since it is also the lock for every queue
		// and unit update in this class.
		return actionQueue;
	}
	
	/** Creates the key which is used in the action Map */
	private static Object createKey(String role, int actionId){
		// A Vector serves as key because its equals and hashCode compare elements, so a role and
		// handle built twice find the same entry. Example: ("a", 5) built twice maps to one
		// QueuedAction.
		Vector v = new Vector(2);
		v.add(role);
		v.add(new Integer(actionId));
		return v;
	}
	
	/** Creates the key for a QueuedAction. Handy 
	 * for operations with this HashMap */
	private static Object createKey(QueuedAction qA){
		// The key uses the action handle, as getAction and abortAction look up by handle.
		return ActionProcessor.createKey(qA.getFromRole(), qA.getAction().getActionHandle());
	}
	
	/**
	 * Returns the Action with the given actionHandle, which was executed from role.
	 * @param role Role of the issuer.
	 * @param actionHandle the actionHandle of the action.
	 * @return the Action. If no such Action exists then null.
	 */
	public Action getAction(String role, int actionHandle){
		// Find the QueuedAction
		QueuedAction qA = (QueuedAction) actionMap.get(createKey(role, actionHandle));
		if (qA == null){
			return null;
		}
		return qA.getAction();
	}
	
	/**
	 * Initiates the given Action to be executed at the appropriate time.
	 * @param action The action, which is to be executed. 
	 */
	public void initiateAction(
			String fromRole,
			Action action
	) {
		// Queued 0.01 game time units ahead, so it runs on the processor thread once the clock
		// passes that point, not on the caller's thread.
		QueuedAction qA = new QueuedAction(
				fromRole,
				action,
				// execute the action 0.01 game time units from now.
				ReferenceHolder.getClock().gameTimeNow() + 0.01
				);
			
		// add the qA to actionQueue and the actionMap
		synchronized (actionQueue){
			// Queue and map are updated under one lock so abortAction never sees only one of them.
			// A second action with the same role and handle replaces the map entry. notifyAll
			// wakes run whether it waits on an empty queue or until a later action.
			actionQueue.add(qA);
			actionMap.put(createKey(fromRole, action.getActionHandle()), qA);
			actionQueue.notifyAll();
		}
	}

	/**
	 * Executes the action directly without inserting it into the actionQueue.
	 * @param action The action, which is to be executed.
	 */
	public void executeInstantaneousAction(Action action){
		// Runs under the queue lock so it never interleaves with the run loop or another unit
		// update.
		synchronized (actionQueue){
			Unit u = action.getUnit();
			double oldx = u.getX();
			double oldy = u.getY();
			// TODO Simulate a 1-tic execution for the wormholes.
			// Clearing the change records first means the checks below report only what this
			// checkpoint changed.
			u.resetUpdatedActions();
			u.resetUpdatedProperties();
			
			// get an ActionReturn from the action's checkpoint
			ActionReturn actRet = action.checkPoint();

			// Check for a destroyed unit
			if (u.isDestroyed()){
				// Inform clients and delete the unit's references
				ReferenceHolder.getUnitManager().deleteUnit(u, oldx, oldy);
				// A destroyed unit is deleted at its position from before the checkpoint, where
				// the unit manager and filter last saw it; no position, property or block updates
				// are sent for it.
				ReferenceHolder.getVisibilityFilter().deleteUnit(u, oldx, oldy);
			} else {
				// Check for changed location and properties, 
				// which could affect the actionReturn
				checkChangedPosition(oldx, oldy, u);
				checkChangedProperties(u);

				// Check update Actions
				checkActionBlocklist(u);
			}

			// Notify the visibility filter about the unit message
			String unitMessage = actRet.getUnitMessage();
			// Only a non-null unit message is passed on here.
			if (unitMessage != null){
				ReferenceHolder.getVisibilityFilter().unitMessage(u,unitMessage);
			}
		}
	}

	/**
	 * Event case when a wormhole has been attached to an automaton and a unit enters it.
	 * @param x The integer x location.
	 * @param y The integer y location.
	 */
	public void handleAutomatonUnitEvent(int x, int y, UnitEvent unitEvent) {
		synchronized (actionQueue){
			// Each unit at the automaton position gets the same event, and its changes are
			// reported before the next unit is handled.
			Iterator it = ReferenceHolder.getUnitManager().getUnitsAtAutomatonPosition(x, y).iterator();
			while (it.hasNext()){
				// Go through every single wormhole
				Unit u = (Unit)it.next();
				UnitType uT = u.getUnitType();
				double oldx = u.getX();
				double oldy = u.getY();
				// TODO Simulate a 1-tic execution for the wormholes.
				u.resetUpdatedActions();
				u.resetUpdatedProperties();

				// Execute the proper checkpoint
				uT.getEventHandler().handleEvent(unitEvent, u);

				// Check for a destroyed unit
				if (u.isDestroyed()){
					// Inform clients and delete the unit's references
					ReferenceHolder.getUnitManager().deleteUnit(u, oldx, oldy);
					ReferenceHolder.getVisibilityFilter().deleteUnit(u, oldx, oldy);
				} else {
					// Check for changed location and properties, 
					// which could affect the actionReturn
					checkChangedPosition(oldx, oldy, u);
					checkChangedProperties(u);

					// Check update Actions
					checkActionBlocklist(u);
				}
			}
		}
	}
	
	/**
	 * Event case when a unit hits a unit
	 * @param unit The unit receiving the event.
	 * @param unitEvent The event to be handled.
	 */
	public void handleUnitToUnitEvent(Unit unit, UnitEvent unitEvent) {
		// Same pattern as for a queued action, but driven by an event instead of a checkpoint.
		synchronized (actionQueue){
			UnitType uT = unit.getUnitType();
			double oldx = unit.getX();
			double oldy = unit.getY();
			// TODO Simulate a 1-tic execution for the wormholes.
			unit.resetUpdatedActions();
			unit.resetUpdatedProperties();

			// Execute the proper checkpoint
			uT.getEventHandler().handleEvent(unitEvent, unit);

			// Check for a destroyed unit
			if (unit.isDestroyed()){
				// Inform clients and delete the unit's references
				ReferenceHolder.getUnitManager().deleteUnit(unit, oldx, oldy);
				ReferenceHolder.getVisibilityFilter().deleteUnit(unit, oldx, oldy);
			} else {
				// Check for changed location and properties, 
				// which could affect the actionReturn
				checkChangedPosition(oldx, oldy, unit);
				checkChangedProperties(unit);

				// Check update Actions
				checkActionBlocklist(unit);
			}
		}
	}
	
	/**
	 * Aborts an action inside the actionQueue
	 * 
	 * @param fromRole the role of the client, who sent this action
	 * @param actionHandle the actionHandle of the to-be-removed action as an int
	 * @return true if an action was removed, false when no action was removed
	 */
	public boolean abortAction(String fromRole, int actionHandle){
		// Returns false when the handle is not mapped, as happens once an action has completed or
		// failed, because those are removed from the map.
		synchronized (actionQueue) {
			Object key = createKey(fromRole, actionHandle);
			// Find the QueuedAction
			QueuedAction qA = (QueuedAction) actionMap.get(key);
			if (qA == null){
				return false;
			}
			
			Unit u = qA.getAction().getUnit();
			double oldx = u.getX();
			double oldy = u.getY();
			// TODO Simulate a 1-tic execution for the wormholes.
			u.resetUpdatedActions();
			u.resetUpdatedProperties();

			// Do cleanup / abort methods
			qA.getAction().prepareAbortion();

			// Check for a destroyed unit
			if (u.isDestroyed()){
				// Inform clients and delete the unit's references
				ReferenceHolder.getUnitManager().deleteUnit(u, oldx, oldy);
				ReferenceHolder.getVisibilityFilter().deleteUnit(u, oldx, oldy);
			} else {
				// Check for changed location and properties, 
				// which could affect the actionReturn
				checkChangedPosition(oldx, oldy, u);
				checkChangedProperties(u);

				// Check update Actions
				checkActionBlocklist(u);
			}
			
			// Remove references to the unit's action
			qA.getAction().getUnit().setActiveAction(null);
			// Remove the QueuedAction
			actionQueue.remove(qA);
			// Queue and map entries both go, so a second abort of the same handle returns false.
			actionMap.remove(key);
			
			return true;
		}
	}
	
	/**
	 * The run method does a loop. 
	 * When and how long the loop runs before it
	 * stops and waits depends on the upcoming actionPoints of the actions.
	 * 
	 */
	public void run() {
		while (true) {
			// Process signals
			switch (SignalThread.signalPending()) {
			// Signals 1 and 2 end the thread; 4 pauses and then falls through to clearing the
			// signal like every other value.
			case 1:
			case 2:
				// exit
				return;
			case 4:
				// pause the handler.
				SignalThread.pauseHandler(); 
				// Note fall-through
			default:
				// for any others, just continue
				// Reset the signal.
				SignalThread.clearSignal();
			}
			Clock clock = ReferenceHolder.getClock();

			/*
			 * Find an action, which is to be executed
			 */
			QueuedAction qA = null;
			double curTime;
			// Only the earliest entry is inspected, since the set is ordered by execution time.
			synchronized (actionQueue){
				curTime = clock.gameTimeNow();
				if (actionQueue.size() > 0){
					// get the first action in the queuedActions set
					qA = (QueuedAction) actionQueue.first();
					// The action leaves the queue but stays in the map while it runs, so getAction
					// and abortAction still find it.
					if (qA.getTimeToExecute() <= curTime){
						// remove the queued action
						actionQueue.remove(qA);
					} else {
						// no action to be executed now.
						qA = null;
					}
				}
			}

			// if qA is not NULL, then execute the action
			if (qA != null){
				// The checkpoint runs under the queue lock, as aborts and unit events do, so neither
				// changes the unit or the action map while it runs.
				synchronized (actionQueue){
					Action act = qA.getAction();
					// determine the acting unit
					Unit u = ReferenceHolder.getUnitManager().getUnit(act.getUnitHandle());
					// An action aborted since it left the queue, or one whose unit has been deleted,
					// is dropped.
					if (u != null && actionMap.get(createKey(qA)) == qA){
						double oldx = u.getX();
						double oldy = u.getY();
						// Clearing the change records first means the checks below report only what
						// this checkpoint changed.
						u.resetUpdatedActions();
						u.resetUpdatedProperties();

						// get an ActionReturn from the action's checkpoint
						ActionReturn actRet = act.checkPoint();

						// Check for a destroyed unit
						if (u.isDestroyed()){
							// Inform clients and delete the unit's references
							ReferenceHolder.getUnitManager().deleteUnit(u, oldx, oldy);
							// When the unit was destroyed, checkActionReturn is not called, so the
							// action is not reported as completed and its map entry remains.
							ReferenceHolder.getVisibilityFilter().deleteUnit(u, oldx, oldy);
						} else {
							// Check for changed location and properties, 
							// which could affect the actionReturn
							checkChangedPosition(oldx, oldy, u);
							checkChangedProperties(u);

							// Check update Actions
							checkActionBlocklist(u);

							// Handle the return value
							checkActionReturn(qA, u, actRet);
						}
					}
				}

				// be nice
				Thread.yield();
			}


			// wait until the appropriate time.
			else {
				synchronized (actionQueue){
					try {
						// With nothing queued there is no deadline, so the thread waits until
						// initiateAction notifies.
						if (actionQueue.size() == 0){
							// nothing to wait for until a new action gets queued
							actionQueue.wait();
						} else {
							// wait until the next action has to be executed. The first action is
							// read again under the lock, so one queued since the queue was inspected
							// above is not slept through.
							double nextExecutionTime = ((QueuedAction) actionQueue.first()).getTimeToExecute();
							clock.gameWait(actionQueue, nextExecutionTime - clock.gameTimeNow());
						}
					} catch (InterruptedException e){
						// skip this wait
					}
				}
			}

		}
	}
	
	/**
	 * Queues the action again for execution at the current game time + timeOffset.
	 * @param qA The QueuedAction whose execution should be requested
	 * @param timeOffset The offset added to the current game time
	 */
	private void addUpdateToQueue(QueuedAction qA, double timeOffset){
		double timeToExecute = ReferenceHolder.getClock().gameTimeNow() + timeOffset;
		// Mapping and queueing
		synchronized (actionQueue){
			// The time is changed only while the action is out of the set; changing it while
			// inside would break the TreeSet ordering.
			qA.setTimeToExecute(timeToExecute);
			actionQueue.add(qA);
			// The key is the same as before, so the map keeps pointing at this object and the
			// action can still be aborted.
			actionMap.put(createKey(qA), qA);
		}
	}
	
	/**
	 * Determines if a unit's position has changed and reports
	 * the new position to the unit manager and the visibility filter. 
	 * 
	 * @param oldx The unit's old x location.
	 * @param oldy The unit's old y location.
	 * @param u The actual unit.
	 */
	private void checkChangedPosition(double oldx, double oldy, Unit u){
		// Exact double comparison: any move, even inside one cell, reaches the visibility filter,
		// while the unit manager hears only of cell changes. Example: 2.3 to 2.9 reaches only the
		// filter; 2.9 to 3.1 reaches both.
		if (oldx != u.getX() || oldy !=	u.getY()){
			// check for different integer locations
			if ((int) oldx != u.getIntX() || (int) oldy != u.getIntY()){
				ReferenceHolder.getUnitManager().reportUpdatedUnitPosition(
						u, 
						(int) oldx,
						(int) oldy
				);
			}
			ReferenceHolder.getVisibilityFilter().updateUnitPosition(u, 
					oldx, oldy,
					u.getX(), u.getY()
			);
		}
	}

	
	/**
	 * Parses through the updated actions of a unit,
	 * and raises an action change message.
	 * 
	 * @param u Unit
	 */
	private void checkActionBlocklist(Unit u) {
		// Get the updated actions
		Set actions = u.getUpdatedActions();
		UnitType uType = u.getUnitType();
		Iterator it = actions.iterator();
		while (it.hasNext()){
			String thisAction = (String) it.next();
			// Determine which message (block/unblock) we should send
			boolean isBlocked = u.getBlockedActions().contains(thisAction);
			// Quick notification of the action block message
			ActionDefinition actDef = uType.getActionDefinition(thisAction);
			// Blocked or unblocked is read from the current block list, so an action blocked and
			// then unblocked in one step is reported unblocked.
			ReferenceHolder.getVisibilityFilter().actionBlocked(u, actDef, isBlocked);
		}
	}
	
	/**
	 * Convenience method for the EventHandler to run the
	 * checkChangedProperties on units that produced error
	 * codes.
	 *
	 */
	public void publicCheckChangedProperties(Unit u) {
		checkChangedProperties(u);
	}
	
	/**
	 * Convenience method for the EventHandler to run the
	 * checkActionBlocklist on units that produced error
	 * codes.
	 *
	 */
	public void publicCheckActionBlocklist(Unit u) {
		checkActionBlocklist(u);
	}
	
	/**
	 * Convenience method for the EventHandler to run the
	 * checkChangedPosition on units that produced error
	 * codes.
	 *
	 */
	public void publicCheckChangedPosition(double oldx, double oldy, Unit u) {
		checkChangedPosition(oldx, oldy, u);
	}
		
	/**
	 * Parses through the updated properties of a unit,
	 * and raises a property change message.
	 * @param u Unit
	 */
	private void checkChangedProperties(Unit u) {
		// Get the updated properties as a hash
		HashMap hM = u.getUpdatedProperties();
		Iterator itProps = hM.keySet().iterator();
		while (itProps.hasNext()){
			String thisKey = (String)itProps.next();
			String thisValue = (String)hM.get(thisKey);
			// Property values must be Strings, or this cast fails.
			ReferenceHolder.getVisibilityFilter().unitPropertyChanged(u, thisKey, thisValue);
		}
	}
	
	/**
	 * Processes the messages & type of the actionReturn
	 * @param qA The QueuedAction
	 * @param u The associated unit
	 * @param actRet The ActionReturn class.
	 */
	private void checkActionReturn(QueuedAction qA, Unit u, ActionReturn actRet) {
		String unitMessage = actRet.getUnitMessage();
		
		// Check the ActionReturn condition and act accordingly
		if (actRet instanceof ActionReturnCompleted){
			// Completed and error both send the unit message and release the unit's active action;
			// only the flag given to actionCompleted differs.
			ReferenceHolder.getVisibilityFilter().unitMessage(u, unitMessage);
			ReferenceHolder.getVisibilityFilter().actionCompleted(qA.getAction(), true);
			// Clean up references and remove it from the maps
			u.setActiveAction(null);
			// Only the map entry needs removing; run already took the action out of the queue.
			actionMap.remove(createKey(qA));
		} else if (actRet instanceof ActionReturnError){
			ReferenceHolder.getVisibilityFilter().unitMessage(u, unitMessage);
			ReferenceHolder.getVisibilityFilter().actionCompleted(qA.getAction(), false);
			// Remove references to the unit's action
			u.setActiveAction(null);
			// Remove the QueuedAction from the maps
			actionMap.remove(createKey(qA));
		} else if (actRet instanceof ActionReturnRequeue){
			// The unit wants to be reawakened later
			addUpdateToQueue(qA, ((ActionReturnRequeue)actRet).getTimeToWakeup());
			// A requeued action keeps the unit's active action and its map entry, so it can still
			// be aborted.
			ReferenceHolder.getVisibilityFilter().unitMessage(u, unitMessage);
		}
	}
	
	/** Output to the server's log stream */
	private static void log(String s) {
		ReferenceHolder.log.println("ActionProcessor\t: " + s);
	}
	
	/** Output to the server's debug stream */
	private static void debug(String s) {
		ReferenceHolder.debug.println("ActionProcessor\t: " + s);
	}

}
