/*
 * Reports an action of a piece with its display name, description, parameter kind, instant flag
 * and whether it is blocked. It can be built from explicit values or from a textual argument type,
 * which the second constructor turns into an Action parameter kind plus instant flag. The wire
 * form is the type int, an int handle, two UTF strings, an int paramType and two booleans. read
 * rebuilds the message in that same order through the first constructor.
 */
package talderix.communication.messages;

import talderix.client.Action;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ActionBlockedMessage extends Message
{
    public int handle;
    public String name, description;
    public int paramType;
    public boolean instant, isBlocked;
    
    public ActionBlockedMessage(int handle, String name, String description, int paramType, boolean instant, boolean isBlocked)
    {
        this.handle = handle;
        this.name = name;
        this.description = description;
        this.paramType = paramType;
        this.instant = instant;
        this.isBlocked = isBlocked;
    }
    
    /**
     * Turns a text argument type into paramType Action.PIECE (unit), POSITION (point) or VOID
     * (void). The INSTANT_ prefix sets instant.
     */
    public ActionBlockedMessage(int handle, String name, String description, String argumentType, boolean isBlocked)
    {
        this.handle = handle;
        this.name = name;
        this.description = description;
        this.isBlocked = isBlocked;
        
        // An unknown string leaves paramType VOID and instant false. A null argumentType throws
        // NullPointerException.
        if (argumentType.equals("UNIT")) {
            this.paramType = Action.PIECE;
            this.instant = false;
        } else if (argumentType.equals("POINT")) {
            this.paramType = Action.POSITION;
            this.instant = false;
        } else if (argumentType.equals("VOID")) {
            this.paramType = Action.VOID;
            this.instant = false;
        } else if (argumentType.equals("INSTANT_UNIT")) {
            this.paramType = Action.PIECE;
            this.instant = true;
        } else if (argumentType.equals("INSTANT_POINT")) {
            this.paramType = Action.POSITION;
            this.instant = true;
        } else if (argumentType.equals("INSTANT_VOID")) {
            this.paramType = Action.VOID;
            this.instant = true;
        }
    }
    
    public void write(DataOutput out) throws IOException
    {
        out.writeInt(MessageType.ActionBlocked);
        out.writeInt(handle);
        // writeUTF throws UTFDataFormatException when a string's modified UTF-8 form exceeds 65535
        // bytes, so name and description must stay below that.
        out.writeUTF(name);
        out.writeUTF(description);
        out.writeInt(paramType);
        out.writeBoolean(instant);
        out.writeBoolean(isBlocked);
    }
    
    public static Message read(DataInput in) throws IOException
    {
        int handle = in.readInt();
        String name = in.readUTF();
        String description = in.readUTF();
        int paramType = in.readInt();
        boolean instant = in.readBoolean();
        boolean isBlocked = in.readBoolean();
        return new ActionBlockedMessage(handle, name, description, paramType, instant, isBlocked);
    }
}
