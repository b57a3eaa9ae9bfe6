package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class UnitMessageMessage extends Message {
    public int handle;
    public String message;

    public UnitMessageMessage(int handle, String message) {
        this.handle = handle;
        this.message = message;
    }

    public void write(DataOutput out) throws IOException {
        // Read must take the fields in the same order: the handle first, then the UTF text.
        out.writeInt(MessageType.UnitMessage);
        out.writeInt(handle);
        out.writeUTF(message);
    }

    public static Message read(DataInput in) throws IOException {
        int handle = in.readInt();
        String message = in.readUTF();

        return new UnitMessageMessage(handle, message);
    }
}
