package talderix.server.startup;

import talderix.server.actsofgod.ActsOfGod;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

/**
 *  This class is part of the server's startup package.
 *  Parses an ActsOfGodConf file, and constructs a list of ActsOfGod events.
 *
 */
public abstract class ActsOfGodConf {

  /**
   * Parses an ActsOfGodConf file and adds every event defined in it (type,
   * factor, time and position) to the given ActsOfGod object.
   *
   * @param in A stream set to read from an actsofgod configuration file
   * @param acts A reference to an ActsOfGod object to add all events from the
   * configuration file.
   * @throws IOException If an error occurs when reading from the stream.
   * @throws SyntaxErrorException If the configuration stream does not comply
   * with talderix's configuration file syntax.
   * @throws ParseErrorException If the configuration file contains definitions
   * which are semantically incorrect.
   */
  public static void parse(Reader in, ActsOfGod acts) throws IOException,
      SyntaxErrorException, ParseErrorException {
    PropertyTree pt = new PropertyTree();
    pt.parseStream(in);
    Iterator iter = pt.getSubtreeList("event").iterator();
    while (iter.hasNext()) {
      PropertyTree event = (PropertyTree) iter.next();
      // Each event is added as soon as it is read, so a bad field in a later event leaves the
      // earlier events already added to acts.
      String type = event.getSingleString("type");
      int factor = event.getSingleInt("factor");
      double time = event.getSingleDouble("time");
      double x = event.getSingleDouble("position_x");
      double y = event.getSingleDouble("position_y");
      // Position is passed before time here, although time is read first; keep the argument order
      // x, y, time when editing.
      acts.addAct(type, factor, x, y, time);
    }
  }
}
