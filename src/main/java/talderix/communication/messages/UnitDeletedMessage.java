package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class UnitDeletedMessage extends Message {
    public int handle;

    public UnitDeletedMessage(int handle) {
        this.handle = handle;
    }

    public void write(DataOutput out) throws IOException {
        // The type code, then the handle. Read starts after the type code, so the caller must
        // already have consumed it.
        out.writeInt(MessageType.UnitDeleted);
        out.writeInt(handle);
    }

    public static Message read(DataInput in) throws IOException {
        int handle = in.readInt();

        return new UnitDeletedMessage(handle);
    }
}
