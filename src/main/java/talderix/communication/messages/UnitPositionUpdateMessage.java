/*
 * Carries a unit's new position by handle. Write emits the type code and fields, and read rebuilds
 * the message from the bytes after that code, taking the handle, x and y in the order write emits
 * them.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class UnitPositionUpdateMessage extends Message {
    public int handle;
    public double x;
    public double y;

    public UnitPositionUpdateMessage(int handle, double x, double y) {
        this.handle = handle;
        this.x = x;
        this.y = y;
    }

    public void write(DataOutput out) throws IOException {
        // The type code, then the handle and two 8-byte doubles: 4 + 4 + 8 + 8 = 24 bytes including
        // the code.
        out.writeInt(MessageType.UnitPositionUpdate);
        out.writeInt(handle);
        out.writeDouble(x);
        out.writeDouble(y);
    }

    /**
     * Reads no type code: the caller must already have consumed it to choose this reader.
     */
    public static Message read(DataInput in) throws IOException {
        int handle = in.readInt();
        double x = in.readDouble();
        double y = in.readDouble();

        return new UnitPositionUpdateMessage(handle, x, y);
    }
}
