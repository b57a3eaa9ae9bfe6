package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class UnitPropertyUpdateMessage extends Message {
    public int handle;
    public String key;
    public String newValue;

    public UnitPropertyUpdateMessage(int handle, String key, String
	    newValue) {
	this.handle = handle;
	this.key = key;
	this.newValue = newValue;
    }

    public void write(DataOutput out) throws IOException {
	// Key and value are written as UTF, so neither may be null, and read restores them in this
	// order.
	out.writeInt(MessageType.UnitPropertyUpdate);
	out.writeInt(handle);
	out.writeUTF(key);
	out.writeUTF(newValue);
    }

    public static Message read(DataInput in) throws IOException {
	int handle = in.readInt();
	String key = in.readUTF();
	String value = in.readUTF();

	return new UnitPropertyUpdateMessage(handle, key, value);
    }
}
