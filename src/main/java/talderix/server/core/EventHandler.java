package talderix.server.core;

/** The abstract superclass of all event handlers.  */

public abstract class EventHandler {

    /**
     * The entry point in the event handler. This method is called
     * when any event is received that is registered in this event
     * handler to be handled by this handler.
     *
     * @param event The received event
     * @param unit  The recipient of the event.
     */
    public abstract void handleEvent (UnitEvent event, Unit unit);


    /**
     * Goes through the VisibilityFilter rather than to a role directly.
     */
    protected void sendUnitMessage (Unit unit, String unitMessage){
        ReferenceHolder.getVisibilityFilter().unitMessage
            (unit, unitMessage);
    }
}
