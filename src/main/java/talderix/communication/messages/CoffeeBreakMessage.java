/*
 * Carries one text string as UTF after the type int; read rebuilds the message from the same
 * string.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CoffeeBreakMessage extends Message
{
    private String message;
    
    public CoffeeBreakMessage(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
    
    public void write(DataOutput out) throws IOException
    {
        /* Write message type */
        out.writeInt(MessageType.CoffeeBreak);
        
        /* Write message */
        out.writeUTF(message);
    }
    
    public static Message read(DataInput in) throws IOException
    {
        /* Read message */
        String message = in.readUTF();

        return new CoffeeBreakMessage(message);
    }
}
