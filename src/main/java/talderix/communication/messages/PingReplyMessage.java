/*
 * Payload-free message carrying just the PingReply code, so its whole wire form is one int and
 * read consumes nothing more.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PingReplyMessage extends Message
{
    public PingReplyMessage()
    {
    }

    public void write(DataOutput out) throws IOException
    {
        /* Write message type. */
        out.writeInt(MessageType.PingReply);
    }

    public static Message read(DataInput in) throws IOException
    {
        return new PingReplyMessage();
    }
}
