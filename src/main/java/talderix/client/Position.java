package talderix.client;

/**
 * A position on the map, the parameter of a POSITION action.
 */
public class Position
{
    public double x, y;

    public Position(double x, double y)
    {
        this.x = x;
        this.y = y;
    }
}
