package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TimeUpdateMessage extends Message {
    public String time;

    public TimeUpdateMessage(String time) {
        this.time = time;
    }

    public void write(DataOutput out) throws IOException {
        // writeUTF fails on a null time and on text longer than 65535 encoded bytes.
        out.writeInt(MessageType.TimeUpdate);
        out.writeUTF(time);
    }

    public static Message read(DataInput in) throws IOException {
        String time = in.readUTF();

        return new TimeUpdateMessage(time);
    }
}
