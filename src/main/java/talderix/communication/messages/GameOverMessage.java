/*
 * Carries the winning team's name as a UTF string written after the type int.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class GameOverMessage extends Message
{
    /**
     * writeUTF limits this name to 65535 bytes in its encoded form, or write throws.
     */
    private String winner;
    
    public GameOverMessage(String winnerTeam)
    {
        winner = winnerTeam;
    }

    public String getWinner()
    {
        return winner;
    }
    
    public void write(DataOutput out) throws IOException
    {
        /* Write message type. */
        out.writeInt(MessageType.GameOver);
        
        /* Write winning team */
        out.writeUTF(winner);
    }
    
    public static Message read(DataInput in) throws IOException
    {
        /* Read winning team */
        String winningTeam = in.readUTF();
              
        return new GameOverMessage(winningTeam);
    }
}
