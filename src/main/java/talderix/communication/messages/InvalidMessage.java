/*
 * Message.read returns this for an unrecognised type code; write and read both throw
 * UnsupportedOperationException, so it can never be sent or parsed.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;

public class InvalidMessage extends Message
{
    public void write(DataOutput out)
    {
        throw new UnsupportedOperationException("Cannot use InvalidMessage.write()!");
    }

    public static Message read(DataInput in)
    {
        throw new UnsupportedOperationException("Cannot use InvalidMessage.read()!");
    }
}
