/*
 * Sends a whole map image plus icons keyed by type name. The pixel block goes out with no length
 * prefix, so the reader works out its length from width and height. mapRGB must therefore hold
 * exactly width*height*3 bytes, or every later field is misread.
 */
package talderix.communication.messages;

import java.awt.Dimension;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapMessage extends Message
{
    public Dimension size;
    public byte[] mapRGB;
    public Map icons;

    public MapMessage(Dimension size, byte[] mapRGB, Map icons)
    {
        this.size = size;
        this.mapRGB = mapRGB;
        this.icons = icons;
    }

    public void write(DataOutput out) throws IOException
    {
        out.writeInt(MessageType.Map);
        out.writeInt(size.width);
        out.writeInt(size.height);
        out.write(mapRGB);

        // Keys must be Strings and values byte arrays, or the casts below throw; icons go out in
        // the map's iteration order.
        Iterator types = icons.keySet().iterator();
        out.writeInt(icons.size());
        while(types.hasNext())
        {
            String type = (String)types.next();
            byte[] icon = (byte[])icons.get(type);

            out.writeUTF(type);
            out.writeInt(icon.length);
            out.write(icon);
        }
    }

    public static Message read(DataInput in) throws IOException
    {
        int width = in.readInt();
        int height = in.readInt();
        // Multiplying as long prevents overflow: 50000 by 50000 gives 7.5 billion bytes, which is
        // above Integer.MAX_VALUE, so it is rejected instead of wrapping.
        if(width < 0 || height < 0 || (long)width * height * 3 > Integer.MAX_VALUE)
            throw new IOException("Invalid map size: " + width + "x" + height);
        Dimension size = new Dimension(width, height);

        /* Map data is read one row at a time, 3 bytes per pixel. */
        int mapArraySize = width * height * 3;
        byte[] mapRGB = new byte[mapArraySize];

        for(int i = 0; i < height; i++)
        {
            // Example: a width of 4 and a height of 2 give a 24-byte array, filled as two rows of
            // 12 bytes at offsets 0 and 12.
            in.readFully(mapRGB, width * i * 3, 3 * width);
        }

        int numUnitTypes = in.readInt();
        if(numUnitTypes < 0)
            throw new IOException("Invalid number of unit types: " + numUnitTypes);
        Map icons = new HashMap();

        for(int i = 0; i < numUnitTypes; i++)
        {
            String type = in.readUTF();
            int numBytes = in.readInt();
            if(numBytes < 0)
                throw new IOException("Invalid icon size: " + numBytes);
            byte[] icon = new byte[numBytes];

            in.readFully(icon);

            icons.put(type, icon);
        }

        return new MapMessage(size, mapRGB, icons);
    }
}
