/*
 * Describes one command with a fixed type, display name, parameter kind and instant flag, plus a
 * parameter that can be set at any time. The copy constructors and clone reuse the descriptive
 * fields, but the copy starts with a null parameter unless one is passed in. toString combines the
 * name with the parameter when it matches the declared kind.
 */
package talderix.client;

public class Action implements Cloneable
{
    final String type, name;
    final int parameterType;
    final boolean instantaneous;
    Object parameter = null;

    /**
     * Parameter kinds; the constructor turns any other int into VOID, so parameterType always
     * holds one of these three.
     */
    public static final int VOID = 0, POSITION = 1, PIECE = 2;

    public Action(String type, String name, int parameterType, boolean instantaneous)
    {
        this.type = new String(type);
        this.name = new String(name);

        // Example: a parameterType of 5 matches none of the kinds, so the action is stored as VOID
        // and toString never adds a suffix.
        if(parameterType != VOID && parameterType != POSITION && parameterType != PIECE)
            this.parameterType = VOID;
        else
            this.parameterType = parameterType;
        
        this.instantaneous = instantaneous;
    }

    public Action(String type, String name, int parameterType, boolean instantaneous, Object parameter)
    {
        this(type, name, parameterType, instantaneous);
        setParameter(parameter);
    }

    public Action(Action action)
    {
        // Copies every field except parameter, which stays null; clone goes through here, so a
        // cloned action has no parameter.
        this(new String(action.getType()), new String(action.getName()), action.getParameterType(), action.isInstantaneous());
    }

    public Action(Action action, Object parameter)
    {
        this(action);
        setParameter(parameter);
    }

    public void setParameter(Object o)
    {
        parameter = o;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public int getParameterType()
    {
        return parameterType;
    }

    public boolean isInstantaneous()
    {
        return instantaneous;
    }

    public Object getParameter()
    {
        return parameter;
    }

    public Object clone()
    {
        return new Action(this);
    }

    public boolean equals(Object o)
    {
        if(!(o instanceof Action))
            return false;
        // Actions are compared by type only.
        return ((Action)o).getType().equals(getType());
    }

    /**
     * Hashes the type alone to stay consistent with equals, so actions that differ only in name or
     * parameter collide in sets and maps.
     */
    public int hashCode()
    {
        return getType().hashCode();
    }

    public String toString()
    {
        String arg = "";

        // A suffix appears only when the parameter matches the declared kind; a POSITION action
        // holding a Piece, or holding null, prints just its name. Coordinates are cast to int
        // before printing.
        if(parameterType == POSITION && parameter instanceof Position)
        {
            Position pos = (Position)parameter;
            arg = " (" + (int)pos.x + "," + (int)pos.y + ")";
        }
        if(parameterType == PIECE && parameter instanceof Piece)
        {
            Piece piece = (Piece)parameter;
            arg = " " + piece.getName();
        }

        return getName() + arg;
    }
}
