package talderix.util;

import java.io.Writer;

/**
 * A Writer that discards everything it is given.
 *
 */
public class NullWriter extends Writer {

  public void write(char[] cbuf, int off, int len) {
  }

  public void flush() {
  }

  public void close() {
  }
}
