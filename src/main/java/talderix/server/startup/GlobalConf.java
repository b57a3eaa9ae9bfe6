package talderix.server.startup;

import talderix.server.automaton.Automaton;
import talderix.server.automaton.AutomatonMap;
import talderix.server.core.ReferenceHolder;
import talderix.server.referee.Referee;

import java.awt.Color;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;

/**
 *  This class is part of the server's startup package.
 *  Parses the global configuration file and takes care of setting up
 *  everything needed to run the server.
 *
 */
public class GlobalConf {
  private AutomatonMap automatonMap;
  private int connectionPort;
  private double startTime;
  private double normalSpeed;


  /**
   * Constructor.
   *
   * @param in A stream set to read from the global configuration file.
   * @throws IOException If an error occurs when reading from the stream.
   * @throws SyntaxErrorException If the configuration stream does not comply
   * with talderix's configuration file syntax.
   * @throws ParseErrorException If the configuration file contains definitions
   * which are semantically incorrect.
   */
  public GlobalConf(Reader in) throws IOException, SyntaxErrorException,
      ParseErrorException {
    // All parsing happens here. Any failure means no GlobalConf is created, though a referee may
    // already have been registered.
    parse(in);
  }


  /**
   * Returns a reference to the AutomatonMap to use in the started server
   * process.
   *
   * @return A reference to the AutomatonMap to use in the started server
   * process.
   */
  public AutomatonMap getAutomatonMap() {
    return automatonMap;
  }


  /**
   * Returns the TCP/IP port at which the started server will accept new
   * connections.
   *
   * @return The TCP/IP port at which the started server will accept new
   * connections.
   */
  public int getConnectionPort() {
    return connectionPort;
  }


  public double getStartTime() {
    return startTime;
  }


  public double getNormalSpeed() {
    return normalSpeed;
  }


  private void parse(Reader in) throws IOException, SyntaxErrorException,
      ParseErrorException {
    PropertyTree pt = new PropertyTree();
    pt.parseStream(in);

    /* getting default settings. */
    PropertyTree defaults = pt.getSingleSubtree("defaults");
    connectionPort = defaults.getSingleInt("port");

    /* getting clock settings */
    PropertyTree clock = pt.getSingleSubtree("clock");
    startTime = clock.getSingleDouble("start_time");
    normalSpeed = clock.getSingleDouble("normal_speed");

    /* getting map related settings. */
    PropertyTree mapSettings = pt.getSingleSubtree("map");
    int mapX = mapSettings.getSingleInt("width");
    int mapY = mapSettings.getSingleInt("height");
    String className = mapSettings.getSingleString("class");
    Class automatonClass;
    try {
      // Loaded through the game class loader so classes supplied by the game resolve; passing true
      // runs static initializers.
      automatonClass = Class.forName(className, true, ReferenceHolder.getGameClassLoader());
      // This instance only checks the type and is then dropped. AutomatonMap gets the Class, so
      // the class needs a no-argument constructor that can be called.
      Object o = automatonClass.newInstance();
      if (!(o instanceof Automaton)) {
        throw new ParseErrorException(className + " is not an Automaton" +
            " subclass!");
      }
    } catch (ClassNotFoundException e) {
      // Loading failures become IOException carrying only the message, so the original exception
      // type is lost.
      throw new IOException(e.getMessage());
    } catch (IllegalAccessException e) {
      throw new IOException(e.getMessage());
    } catch (InstantiationException e) {
      throw new IOException(e.getMessage());
    }
    HashMap colorToState = new HashMap();

    /* Generating a color->state map. */
    Iterator iter = mapSettings.getSubtreeList("state").iterator();
    while (iter.hasNext()) {
      PropertyTree state = (PropertyTree) iter.next();
      Integer number = new Integer(state.getSingleInt("number"));
      PropertyTree color = state.getSingleSubtree("color");
      int red = color.getSingleInt("red");
      int green = color.getSingleInt("green");
      int blue = color.getSingleInt("blue");
      // Components outside 0 to 255 make Color throw IllegalArgumentException, which is not
      // declared here. A repeated color keeps the state number listed last.
      colorToState.put(new Color(red, green, blue), number);
    }
    String image = mapSettings.getSingleString("initial_state");
    byte[] state = StartServer.getImage(image);
    automatonMap = new AutomatonMap(automatonClass, mapX, mapY, state,
        colorToState);

    PropertyTree refereeSettings = pt.getSingleSubtree("referee");
    String refereeClassName = refereeSettings.getSingleString("class");
    System.out.println("refereeClassName = " + refereeClassName);
    // With a null class name, setReferee is never called.
    if (refereeClassName != null) {
      try {
        Class refereeClass = Class.forName(refereeClassName, true,
            ReferenceHolder.getGameClassLoader());
        Object o = refereeClass.newInstance();
        if (!(o instanceof Referee)) {
          throw new ParseErrorException(refereeClassName + " is not an Referee" +
              " subclass!");
        }
        // The referee is registered with ReferenceHolder during parsing, unlike the automaton map,
        // which is only returned by a getter. This happens only after the map settings have
        // parsed.
        ReferenceHolder.setReferee((Referee) o);
      } catch (ClassNotFoundException e) {
        throw new IOException(e.getMessage());
      } catch (IllegalAccessException e) {
        throw new IOException(e.getMessage());
      } catch (InstantiationException e) {
        throw new IOException(e.getMessage());
      }
    }
  }
}
