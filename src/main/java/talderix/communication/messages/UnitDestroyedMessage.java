package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class UnitDestroyedMessage extends Message {
    public int handle;

    public UnitDestroyedMessage(int handle) {
        this.handle = handle;
    }

    public void write(DataOutput out) throws IOException {
        // Its own type code keeps destruction apart from deletion (UnitDeleted), although both
        // carry only a handle.
        out.writeInt(MessageType.UnitDestroyed);
        out.writeInt(handle);
    }

    public static Message read(DataInput in) throws IOException {
        int handle = in.readInt();

        return new UnitDestroyedMessage(handle);
    }
}
