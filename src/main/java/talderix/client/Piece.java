package talderix.client;

/**
 * A unit as a client knows it, the parameter of a PIECE action.
 */
public class Piece
{
    private String name;

    public Piece(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
