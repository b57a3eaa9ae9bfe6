package talderix.communication.messages;

import java.util.LinkedList;

/**
 * A first-in first-out queue of messages. It is not synchronized itself; its users lock it.
 */
public class MessageQueue
{
    private LinkedList messages = new LinkedList();

    public void add(Message m)
    {
        messages.addLast(m);
    }

    public boolean isEmpty()
    {
        return messages.isEmpty();
    }

    /**
     * Removes and returns the oldest message, or null when the queue is empty.
     */
    public Message get()
    {
        if (messages.isEmpty())
            return null;
        return (Message) messages.removeFirst();
    }
}
