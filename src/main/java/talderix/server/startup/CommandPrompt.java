package talderix.server.startup;

import talderix.server.clock.Clock;
import talderix.server.core.ReferenceHolder;

import java.io.EOFException;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 *	This class is part of the server's startup package.
 *  A server side operator can interact with the running process through the
 *  command prompt. The command prompt is only usable if the server is run from
 *  the command line.
 *
 */
public class CommandPrompt implements Runnable {

  /**
   * Starts the command prompt and processes commands until "quit" is entered
   * or reading fails, then shuts down the server and the JVM.
   */
  public void run() {
    // The status is shown once at startup, before the first prompt.
    printStatus();
    boolean quit = false;
    while (!quit) {
      try {
        String command = prompt();
        if (command.equals("description")) {
          printDescription();
        } else if (command.equals("help")) {
          printHelp();
        } else if (command.equals("name")) {
          printName();
        } else if (command.equals("quit")) {
          quit = true;
        } else if (command.startsWith("speed")) {
          // Matched by prefix, so "speed 2" and "speed2" both reach adjustSpeed with the five
          // letters removed; a bare "speed" passes an empty string, which fails to parse and
          // prints the speed error.
          adjustSpeed(command.substring(5).trim());
        } else if (command.equals("start")) {
          ReferenceHolder.getClock().freeze(false);
        } else if (command.equals("status")) {
          printStatus();
        } else if (command.equals("stop")) {
          ReferenceHolder.getClock().freeze(true);
        } else {
          // Printed without a newline; the next prompt starts with blank lines anyway.
          ReferenceHolder.out.print("Unknown command. Type \"help\""
              + " for a list of available commands.");
        }
      } catch (IOException e) {
        ReferenceHolder.out.println("An exception occurred:");
        ReferenceHolder.out.println(e);
        // A read failure ends the loop and goes through the same shutdown as "quit", including
        // exit status 0.
        quit = true;
      }
    }
    ReferenceHolder.out.println();
    ReferenceHolder.out.println("Shutting down server . . . ");
    StartServer.shutdown();
    ReferenceHolder.out.println("done.");
    ReferenceHolder.out.println("Shutting down the Java virtual machine.");
    System.exit(0);
  }


  /**
   * Takes care of reading the command from the standard input stream, and
   * output the command prompt.
   *
   * @return The command written at command prompt.
   * @throws IOException If reading from the standard input stream fails or it has ended.
   */
  private String prompt() throws IOException {
    ReferenceHolder.out.println();
    ReferenceHolder.out.println();
    ReferenceHolder.out.print("> ");
    String command = ReferenceHolder.in.readLine();
    // The end of the standard input is a failed read too.
    if (command == null) {
      throw new EOFException("End of the standard input.");
    }
    return command.trim();
  }


  /**
   * The number is a factor of the normal speed: with normal speed 60, "speed 2" sets 120 and
   * "speed 0.5" sets 30. "normal" restores the normal speed exactly.
   */
  private void adjustSpeed(String newSpeed) {
    Clock clock = ReferenceHolder.getClock();
    if (newSpeed.equals("normal")) {
      clock.setNormalSpeed();
    } else {
      try {
        double speed = Double.parseDouble(newSpeed);
        clock.setSpeed(speed * clock.getNormalSpeed());
      } catch (NumberFormatException e) {
        ReferenceHolder.out.println("Error. The speed must either be"
            + " \"normal\" or a number.");
      }
    }
  }


  private void printDescription() {
    ReferenceHolder.out.println(ReferenceHolder.getGameName());
    ReferenceHolder.out.println();
    ReferenceHolder.out.println(ReferenceHolder.getGameDescription());
  }


  private void printHelp() {
    ReferenceHolder.out.println("Available commands:");
    ReferenceHolder.out.println("description  Prints a short description of"
        + " the current game.");
    ReferenceHolder.out.println("help         Show this help text.");
    ReferenceHolder.out.println("name         Prints the name of the current"
        + " game.");
    ReferenceHolder.out.println("quit         Shut down the server.");
    ReferenceHolder.out.println("speed        Adjusts the speed of the"
        + " simulation.");
    ReferenceHolder.out.println("start        Starts the game time if it was"
        + " previously stopped.");
    ReferenceHolder.out.println("status       Shows current status of the"
        + " server.");
    ReferenceHolder.out.println("stop         Stops the game time.");
  }


  private void printName() {
    ReferenceHolder.out.println(ReferenceHolder.getGameName());
  }


  private void printStatus() {
    ReferenceHolder.out.println("Current real time is "
        + ReferenceHolder.getTimeString().getRealTime());
    ReferenceHolder.out.println("Current game time is "
        + ReferenceHolder.getTimeString().getGameTime());
    if (ReferenceHolder.getClock().isFrozen()) {
      ReferenceHolder.out.println("Game time is stopped.");
    } else {
      double speed = ReferenceHolder.getClock().getSpeed();
      double normalSpeed = ReferenceHolder.getClock().getNormalSpeed();
      // Speeds and ratios are shown with two decimals.
      DecimalFormat format = new DecimalFormat("0.00");
      ReferenceHolder.out.println("Game time is running at "
          + format.format(speed) + " " + ReferenceHolder.getTimeString().
          getBasicTimeUnit() + " per second of real time.");
      // Speeds within 5% of normal print no ratio. With normal speed 1.0, 1.04 prints nothing,
      // 1.05 prints "1.05 times faster", and anything at or below about 0.952 prints a "slower"
      // line.
      if (speed >= normalSpeed * 1.05) {
        ReferenceHolder.out.println("(" + format.format(speed / normalSpeed)
            + " times faster than normal.)");
      } else if (speed <= normalSpeed / 1.05) {
        ReferenceHolder.out.println("(" + format.format(normalSpeed / speed)
            + " times slower than normal.)");
      }
    }
  }
}
