package talderix.server.startup;

/**
 * A <code>SyntaxErrorException</code> is thrown when a conf file has a 
 * syntax error, e.g. an "=" expected, but not found.
 */

public class SyntaxErrorException 
	extends Exception {

	/**
	 * Create a new <code>SyntaxErrorException</code> with an appropriate error
	 * message.
	 * 
	 * @param message The error message to use.
	 * @param lineNo The line number the error occured in.
	 */
	public SyntaxErrorException(String message, int lineNo) {
		// The line goes first, e.g. line 12 and "= expected" give "(line 12): = expected".
		super ("(line " + lineNo + "): " + message);
	}

}
