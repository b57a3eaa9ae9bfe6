package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Messages from the server announcing that the game has started; carries no fields.
 */
public class StartGameMessage extends Message {
    public void write(DataOutput out) throws IOException {
	// The type code is the whole message, so read consumes nothing further.
	out.writeInt(MessageType.StartGame);
    }

    public static Message read(DataInput in) throws IOException {
	return new StartGameMessage();
    }
}
