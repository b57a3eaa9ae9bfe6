/*
 * Base of the wire protocol: each message's write emits its MessageType code and then its fields.
 * The static read here takes that code and hands the rest of the stream to the matching subclass's
 * static read. Subclass readers therefore start after the type int, so write and read are not
 * mirror images. A new message type needs a constant in MessageType, a write that emits it first,
 * a static read for the remaining fields and a case in the switch below.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class Message
{
    /**
     * Writes this message object to the given DataOutput.
     *
     * @param out the DataOutput to send this message to.
     * @throws IOException if an I/O error occurs.
     */
    public abstract void write(DataOutput out) throws IOException;

    /**
     * Reads a message from a DataInput.
     *
     * @param in the DataInput the message came from.
     * @return the Message object.
     * @throws IOException if an I/O error occurs.
     */
    public static Message read(DataInput in) throws IOException
    {
        /* Read type of message. */
        int type = in.readInt();

        // readInt throws EOFException if the stream ends before four bytes arrive. Each case
        // returns at once, so nothing falls through, and two constants with the same value would
        // fail to compile as duplicate case labels.
        switch (type)
        {
            case MessageType.ActionOnVoid:
                return ActionOnVoidMessage.read(in);
            case MessageType.ActionOnUnit:
                return ActionOnUnitMessage.read(in);
            case MessageType.ActionOnPosition:
                return ActionOnPositionMessage.read(in);
            case MessageType.GetMap:
                return GetMapMessage.read(in);
            case MessageType.AbortGame:
                return AbortGameMessage.read(in);
            case MessageType.AbortAction:
                return AbortActionMessage.read(in);
            case MessageType.StartGame:
                return StartGameMessage.read(in);
            case MessageType.UnitPositionUpdate:
                return UnitPositionUpdateMessage.read(in);
            case MessageType.Ping:
                return PingMessage.read(in);
            case MessageType.UnitPropertyUpdate:
                return UnitPropertyUpdateMessage.read(in);
            case MessageType.GetAvailableRoles:
                return GetAvailableRolesMessage.read(in);
            case MessageType.JoinAsRole:
                return JoinAsRoleMessage.read(in);
            case MessageType.Disconnect:
                return DisconnectMessage.read(in);
            case MessageType.UnitVisible:
                return UnitVisibleMessage.read(in);
            case MessageType.UnitDeleted:
                return UnitDeletedMessage.read(in);
            case MessageType.ActionBlocked:
                return ActionBlockedMessage.read(in);
            case MessageType.MapUpdate:
                return MapUpdateMessage.read(in);
            case MessageType.MapPointInvisible:
                return MapPointInvisibleMessage.read(in);
            case MessageType.ActionCompleted:
                return ActionCompletedMessage.read(in);
            case MessageType.ActionFailed:
                return ActionFailedMessage.read(in);
            case MessageType.MapUpdates:
                return MapUpdatesMessage.read(in);
            case MessageType.MapPointsInvisible:
                return MapPointsInvisibleMessage.read(in);
            case MessageType.PingReply:
                return PingReplyMessage.read(in);
            case MessageType.UnitDestroyed:
                return UnitDestroyedMessage.read(in);
            case MessageType.UnitMessage:
                return UnitMessageMessage.read(in);
            case MessageType.TimeUpdate:
                return TimeUpdateMessage.read(in);
            case MessageType.Map:
                return MapMessage.read(in);
            case MessageType.AcceptConnection:
                return AcceptConnectionMessage.read(in);
            case MessageType.RejectConnection:
                return RejectConnectionMessage.read(in);
            case MessageType.AvailableRoles:
                return AvailableRolesMessage.read(in);
            case MessageType.AbortAllClientActions:
                return AbortAllClientActionsMessage.read(in);
            case MessageType.GameOver:
                return GameOverMessage.read(in);
            case MessageType.CoffeeBreak:
                return CoffeeBreakMessage.read(in);
        }

        // Reached for any code without a case, such as 3 or 7. Only the four type bytes have been
        // consumed, so any payload the sender attached remains unread in the stream.
        return new InvalidMessage();
    }
}
