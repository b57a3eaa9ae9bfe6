package talderix.server.startup;

/**
 *  This class is part of the server's startup package.
 *
 *  Thrown by a parser for files in talderix's file format. Note that this
 *  ParseErrorException takes care of semantical errors, while a
 *  SyntaxErrorException takes care of general syntax errors.
 */
public class ParseErrorException extends Exception {

  /**
   * Carries only a message, such as a configured class that is not the expected subclass.
   */
  public ParseErrorException(String message) {
    super(message);
  }
}
