/*
 * Carries a length-prefixed byte array after the type int; the bytes pass through unchanged and
 * are not interpreted here.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MapPointsInvisibleMessage extends Message
{
    public byte[] invisible;

    public MapPointsInvisibleMessage(byte[] invisible)
    {
        this.invisible = invisible;
    }

    public void write(DataOutput out) throws IOException
    {
        out.writeInt(MessageType.MapPointsInvisible);
        out.writeInt(invisible.length);
        out.write(invisible);
    }

    public static Message read(DataInput in) throws IOException
    {
        int numBytes = in.readInt();
        // A negative length is rejected before allocation; zero is allowed and gives an empty
        // array.
        if(numBytes < 0)
            throw new IOException("Invalid data size: " + numBytes);
        byte[] invisible = new byte[numBytes];
        in.readFully(invisible);

        return new MapPointsInvisibleMessage(invisible);
    }
}
