/*
 * Shared base for action messages, holding the action ID, an int handle and an action handle
 * string, which the ActionOn subclasses write in that order.
 */
package talderix.communication.messages;

public abstract class ActionMessage extends Message
{
    private int handle;
    private String actionHandle;
    private long actionID;
    
    public ActionMessage(long id, int ph, String ah)
    {
        actionID = id;
        handle = ph;
        actionHandle = ah;
    }
    
    public long getId()
    {
        return actionID;
    }

    public int getHandle()
    {
        return handle;
    }

    public String getActionHandle()
    {
        return actionHandle;
    }
}
