package talderix.server.visibility;

/**
 *  A cell of the automaton map, with integer coordinates x and y.
 */
public class Point extends java.awt.Point {

  public Point(int x, int y) {
    super(x, y);
  }
}
