package talderix.server.startup;

import talderix.common.TalderixVersion;
import talderix.communication.server.ClientAmbassador;
import talderix.communication.server.RoleDefinition;
import talderix.server.actionprocessor.ActionProcessor;
import talderix.server.actsofgod.ActsOfGod;
import talderix.server.clock.Clock;
import talderix.server.clock.TimeString;
import talderix.server.clock.TimeUpdate;
import talderix.server.core.Client;
import talderix.server.core.ReferenceHolder;
import talderix.server.core.ServerImpl;
import talderix.server.qmanager.QManager;
import talderix.server.replaymanager.ReplayManager;
import talderix.server.unitmanager.UnitManager;
import talderix.server.visibility.VisibilityManager;
import talderix.util.AutoFlushWriter;
import talderix.util.CommandLineProperties;
import talderix.util.JavaVersion;
import talderix.util.NullWriter;
import talderix.util.SignalThread;
import talderix.util.VersionNumber;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.Vector;

/**
 * Start the server.
 * 
 */

public abstract class StartServer {

	/**
	 * Names of the files read from the game's conf directory by getConfFile. The help text below
	 * also names global.conf.
	 */
	private static final String globalConfFileName = "global.conf";

	private static final String rolesConfFileName = "roles.conf";

	private static final String unitTypesConfFileName = "unittypes.conf";

	private static final String unitsConfFileName = "units.conf";

	private static final String actsOfGodConfFileName = "actsofgod.conf";

	private boolean inReplayMode = false;

	/**
	 * Main directory of the game. startup sets it, and getConfFile and getImage resolve their
	 * paths against it, so neither works before it is set.
	 */
	private static String game;

	/**
	 * Static so that shutdown can signal and join the same threads that startup started.
	 */
	private static SignalThread timeUpdateThread;
	private static SignalThread actsOfGodThread;
	private static SignalThread qManagerThread;
	private static SignalThread actionProcessorThread;
	private static SignalThread clockThread;
	
	/**
	 * Reads the command-line options, sets up the shared writers in ReferenceHolder, loads the
	 * game and its conf files, then starts the worker threads. Checked exceptions pass up to main,
	 * which turns each kind into an exit status.
	 */
	private static void startup (CommandLineProperties props)
	throws FileNotFoundException, IOException, SyntaxErrorException, ParseErrorException {

		// Check for special command-line options
		
		if (props.getBooleanProperty("-?") || props.getBooleanProperty("-help") || props.getBooleanProperty("--help")) {
			
			System.out.println ();
			System.out.println ("Supported command line arguments are");
			System.out.println ();
			
			System.out.println ("  -gamedir [directory]");
			System.out.println ("    Starts the server with the game whose main directory is [directory].");
			System.out.println ();
			
			System.out.println ("  -help, --help or -?");
			System.out.println ("    Prints this help.");
			System.out.println ();
			
			System.out.println ("  -port [port]");
			System.out.println ("    Starts the server on port [port], overriding the default value in global.conf.");
			System.out.println ();
			
			System.out.println ("  -version");
			System.out.println ("    Displays the version number of TALDERIX.");
			System.out.println ();
			
			// Exits with status 0 before any writer, log or replay file has been opened.
			System.exit (0);
			
		}

		if (props.getBooleanProperty("-version")) {
			
			TalderixVersion gv = new TalderixVersion();
			System.out.println("TALDERIX version " + gv);
			System.out.println ();
			System.exit (0);
		}
		
		// These must exist before the -log and -debug handling below, which may reuse them and
		// reports through out.
		ReferenceHolder.in = new BufferedReader(new InputStreamReader(System.in));
		ReferenceHolder.out = new AutoFlushWriter(new OutputStreamWriter(System.out));
		ReferenceHolder.err = new AutoFlushWriter(new OutputStreamWriter(System.err));

		String logfile = props.getProperty ("-log");

		// With no -log option the log goes to a writer that discards it. OUT and ERR share the
		// stdout and stderr writers. Any other value is a file name, and FileWriter overwrites
		// that file.
		if (logfile == null) {
			ReferenceHolder.log = new PrintWriter(new NullWriter());
			ReferenceHolder.out.println("\tLog output will be discarded.");
		} else if (logfile.equals("OUT")) {
			ReferenceHolder.log = ReferenceHolder.out;
			ReferenceHolder.out.println("\tLog output redirected to STDOUT.");
		} else if (logfile.equals("ERR")) {
			ReferenceHolder.log = ReferenceHolder.err;
			ReferenceHolder.out.println("\tLog output redirected to STDERR.");
		} else {
			ReferenceHolder.log = new AutoFlushWriter(new FileWriter(logfile));
			ReferenceHolder.out.println("\tLog output redirected to " + logfile + ".");
		}
		
		String debugfile = props.getProperty ("-debug");
		
		if (debugfile == null) {
			ReferenceHolder.debug = new PrintWriter(new NullWriter());
			ReferenceHolder.out.println("\tDebug output will be discarded.");
		} else if (debugfile.equals("OUT")) {
			ReferenceHolder.debug = ReferenceHolder.out;
			ReferenceHolder.out.println("\tDebug output redirected to STDOUT.");
		} else if (debugfile.equals("ERR")) {
			ReferenceHolder.debug = ReferenceHolder.err;
			ReferenceHolder.out.println("\tDebug output redirected to STDERR.");
		} else {
			ReferenceHolder.debug = new AutoFlushWriter(new FileWriter(debugfile));
			ReferenceHolder.out.println("\tDebug output redirected to " + debugfile + ".");
		}

		// With -replay no replay log is written, and the named file is handed to a ReplayManager
		// later on. Otherwise every run records to the default replay log, which shutdown closes.
		String replayDataFile = props.getProperty("-replay");
		if (replayDataFile != null) {
			
			ReferenceHolder.replayLog = null;
			ReferenceHolder.replayMode = true;
			
		}
		else {
			
			ReferenceHolder.replayLog = new ObjectOutputStream(
					new FileOutputStream(
							ReferenceHolder.getDefaultReplayLogName()));
			ReferenceHolder.replayMode = false;
			
		}
		
		// Read game file
		
		game = props.getStringProperty("-gamedir", null); // check if command-line parameters have already set the game directory
		
		// Falls back to asking on standard input. The answer is trimmed, so surrounding spaces are
		// ignored.
		if (game == null) { // -gamedir has not been set on command line

			ReferenceHolder.out.print("No game specified with command-line switch -gamedir.\n"
					+ "Please enter the main directory of a game: ");

			//ISSUE check whether readLine() can throw an IOException which we should catch before exit
			// answer -- not usually because this would mean the input stream was closed.
			game = ReferenceHolder.in.readLine();
			// The standard input ended without an answer.
			if (game == null) {
				throw new EOFException("No game directory was given.");
			}
			game = game.trim();

		}
		// Read name.txt
		File file = new File(game, "name.txt");
		// Only the first line of name.txt is used, trimmed.
		BufferedReader in = new BufferedReader(new FileReader(file));

		//ISSUE Catch the IOException returned here and print a more precise error
		// we check the file exists and that it contains a name
		String name = in.readLine();
		in.close();
		if (name == null) {
			throw new EOFException(file + " holds no game name.");
		}
		ReferenceHolder.setGameName(name.trim());

		// Read description.txt
		file = new File(game, "description.txt");
		in = new BufferedReader(new FileReader(file));

		// Each line is kept with a trailing newline, so an empty description.txt gives an empty
		// description.
		StringBuffer buf = new StringBuffer();
		for (String line = in.readLine(); line != null; 
			 line = in.readLine()) {
				
			buf.append(line);
			buf.append('\n');
		}
		
		ReferenceHolder.setGameDescription(buf.toString());
		in.close();

		// Tell everyone where to find the game's class files
		try {
			// Game classes are loaded from classes/classes.jar under the game directory.
			File gameClasses = new File(game, "classes/classes.jar");
			URL[] gameClassesURL = {gameClasses.toURL() };
			ReferenceHolder.setGameClassLoader(new URLClassLoader(gameClassesURL));
		} catch (MalformedURLException e) {
			// file to store the game's classes is malformed in some way or other?
			ReferenceHolder.out.println("Could not find game class files. Exiting.\n");
			System.exit(1);
		} catch (SecurityException e) {
			// for some reason we're not allowed to create a classloader
			ReferenceHolder.out.println("SecurityException prevents loading of game class files.\n");
			ReferenceHolder.out.println(e);
			System.exit(1);
		}
		
		//ISSUE LATER When logging is implemented: write a log message to stdout when everything is done parsing: "Read global.conf. . . succeeded"

		// Read global.conf

		//ISSUE add exception handling for nonexistent global.conf
		//ISSUE check whether errorwriter is appropriate here
		ReferenceHolder.out.print("Parsing " + globalConfFileName + " . . . ");
		// global.conf is read first because the clock, automaton map and default port below come
		// from it.
		GlobalConf globalConf = 
			new GlobalConf (getConfFile(globalConfFileName));

		ReferenceHolder.out.println("\tdone.");
		
		ReferenceHolder.out.print("Parsing " + rolesConfFileName + " . . . ");
		// roles.conf must be read before the UnitManager is built, since that takes its role
		// lists.
		RolesConf rolesConf =
			new RolesConf (getConfFile(rolesConfFileName));

		ReferenceHolder.out.println("\tdone.");
		
		// Instantiate a Clock object
		Clock clock = new Clock(globalConf.getStartTime(),
								globalConf.getNormalSpeed(),
								globalConf.getNormalSpeed(), true);

		// Instantiate a TimeString object
		TimeString timeString = new TimeString(clock);
		
		// Set them via ReferenceHolder for later use
		ReferenceHolder.setClock(clock);
		ReferenceHolder.setTimeString(timeString);
		ReferenceHolder.setAutomatonMap(globalConf.getAutomatonMap());
		
		// Instantiate a UnitManager object
		// and pass the contents of roles.conf to it.
		ReferenceHolder.setUnitManager(new UnitManager(rolesConf.getRoles(),
												   rolesConf.getGodseyeRoles()));
		// Instantiate a QManager
		ReferenceHolder.setQManager(new QManager());

		// Instantiate an ActsOfGod
		ActsOfGod actsOfGod = new ActsOfGod();

		// Read unittypes.conf and pass its contents to UnitManager.addUnitType

		ReferenceHolder.out.print("Parsing " + unitTypesConfFileName + " . . . ");
		// Unit types must be registered before units.conf is parsed, since each unit is created by
		// its type name.
		UnitTypesConf.parse (
				getConfFile(unitTypesConfFileName), 
				ReferenceHolder.getUnitManager());

		ReferenceHolder.out.println("\tdone.");
		//Read units.conf and create the units with their respective unit types
		
		ReferenceHolder.out.print("Parsing " + unitsConfFileName + " . . . ");
		UnitsConf.parse (
				getConfFile(unitsConfFileName), 
				ReferenceHolder.getUnitManager());

		ReferenceHolder.out.println("\tdone.");
		
		// Read actsofgod.conf and pass its contents to the new ActsOfGod.
		
		ReferenceHolder.out.print("Parsing " + actsOfGodConfFileName + " . . . ");
		// The ActsOfGod is filled here but only started as a thread further down.
		ActsOfGodConf.parse (
				getConfFile(actsOfGodConfFileName),
				actsOfGod);
		
		ReferenceHolder.out.println("\tdone.");
		
		// If a different connection port has been specified on the command line, use this
	
		int connectionPort = props.getIntProperty("-port", globalConf.getConnectionPort());
		
		// Instantiate a server to accept incoming connections
		
		//ISSUE check if this message would be better handled by the log
		ReferenceHolder.out.println("Attaching communication server to port "
				+ connectionPort + ".");
			
		// Must be set before the ClientAmbassador below, which takes it from ReferenceHolder.
		ReferenceHolder.setComServer(new ServerImpl());
			
		// Instantiate the client-side communication manager
		
		Vector roleDefs = new Vector ();
		// One RoleDefinition per role, in roles.conf order, flagged with whether the UnitManager
		// counts that role as a commander.
		Iterator roleIter = rolesConf.getRoles().iterator();
		while (roleIter.hasNext()) {
			String role = (String) roleIter.next();
			roleDefs.add(new RoleDefinition(role, 
				ReferenceHolder.getUnitManager().isRoleCommander(role)));
		}

		Client client = new ClientAmbassador(
				roleDefs, 
				ReferenceHolder.getComServer(), 
				connectionPort);

		ReferenceHolder.setClient(client);
		
		// Instantiate the VisibilityManager. It needs the client reference, since 
		// It has to notify the Client when its stuff changes.
		ReferenceHolder.out.println("Initializing visibility filter");

		// One VisibilityManager serves as both the visibility filter and the visibility info.
		VisibilityManager visibilityManager = new VisibilityManager(client);
		
		ReferenceHolder.setVisibilityFilter(visibilityManager);
		ReferenceHolder.setVisibilityInfo(visibilityManager);
		
		//ISSUE use explicit string constants where applicable for log output

		ReferenceHolder.out.println("Starting the clock");
		// The Clock is itself a SignalThread, so it is stored and started directly.
		clockThread = ReferenceHolder.getClock();
		clockThread.start();
		
		// Start the action processor

		ReferenceHolder.out.println("Starting action processor");
		
		ReferenceHolder.setActionProcessor(new ActionProcessor());
		actionProcessorThread = new SignalThread(ReferenceHolder.getActionProcessor(), "Action Processor");

		actionProcessorThread.start();
		
		// Start the queue manager
		
		ReferenceHolder.out.println("Starting queue manager");
		qManagerThread = new SignalThread(ReferenceHolder.getQManager(), "Queue Manager");

		qManagerThread.start();
		
		// Start the Acts of God scheduler
		
		ReferenceHolder.out.println("Starting Acts of God scheduler");
		// ActsOfGod is itself a SignalThread, so it needs no wrapper.
		actsOfGodThread = actsOfGod;

		actsOfGodThread.start();
		
		// Start the time ticker
		
		ReferenceHolder.out.println("Starting time ticker");
		
		TimeUpdate timeUpdate = new TimeUpdate();
		timeUpdateThread = new SignalThread(timeUpdate, "Time Ticker");
		timeUpdateThread.start();		
		
		// Finally, start the referee, if necessary
		
		if (ReferenceHolder.getReferee() != null) {
			ReferenceHolder.getReferee().startReferee();
			ReferenceHolder.out.println("Referee started.");
		}
		
		// Start replay mode
	
		if (ReferenceHolder.inReplayMode()) {
			// This thread is not kept in a field, so shutdown neither signals nor joins it.
			ReferenceHolder.out.println("Starting replay manager");
			new SignalThread(
					new ReplayManager(replayDataFile)).start();
		}
			
		ReferenceHolder.out.println("Server is ready and waiting for incoming connections . . .");
		
		// Start up the command prompt
		
		CommandPrompt prompt = new CommandPrompt();
		// startup returns once this thread is running; the prompt then runs on its own thread.
		Thread promptThread = new Thread(prompt, "Command Prompt");
		promptThread.start();
		//ISSUE There seem to be two threads now -- main & commandprompt
	}

	/**
	 * Sends signal 2 to all five workers before joining any of them, so they can wind down in
	 * parallel, then joins them in the same order. All five fields must have been set by startup.
	 */
	public static void shutdown() {
		
		// Shutdown all threads.
		
		timeUpdateThread.sendSignal(2);
		actsOfGodThread.sendSignal(2);
		qManagerThread.sendSignal(2);
		actionProcessorThread.sendSignal(2);
		clockThread.sendSignal(2);
		
		// An interrupt skips the remaining joins, but the replay log below is still closed.
		try {
			timeUpdateThread.join();
			ReferenceHolder.out.println("Time ticker stopped");
			actsOfGodThread.join();
			ReferenceHolder.out.println("Acts of God scheduler stopped");
			qManagerThread.join();
			ReferenceHolder.out.println("Queue manager stopped");
			actionProcessorThread.join();
			ReferenceHolder.out.println ("Action processor stopped");
			clockThread.join();
			ReferenceHolder.out.println ("Clock stopped");
		}
		catch (InterruptedException e) {

			ReferenceHolder.out.println ("Interrupted while shutting down threads! Server may not have shut down cleanly.");
		}
			
		// A replay log exists only outside replay mode. A failure to close it is reported.
		if (!ReferenceHolder.inReplayMode())
		{
			try
			{
				ReferenceHolder.getReplayLog().close();
			}
			catch (IOException e)
			{
				ReferenceHolder.err.println("Could not close the replay log: " + e);
			}
		}
	}
	
	/**
	 * Opens conf/<name> under the game directory and returns the reader to the caller.
	 */
	private static Reader getConfFile(String name) throws FileNotFoundException {

		File file = new File(game, "conf/" + name);
       
		// ISSUE Does this have to be a bufferedReader?
		return new BufferedReader(new FileReader(file));
	}

	
	/**
	 * Reads images/<name> under the game directory into a byte array. Package-private so
	 * UnitTypesConf can load type images.
	 */
	static byte[] getImage(String name)
		throws FileNotFoundException, IOException {
		File file = new File(game, "images/" + name);
	     
		InputStream inStream = new BufferedInputStream (new FileInputStream (file));
		
		byte[] byteArr = new byte[inStream.available()];
		
		inStream.read (byteArr);

		inStream.close();
		return(byteArr);

	}

	/**
	 * Refuses to run on Java older than 1.4.0, with exit status 1.
	 */
	public static void main(String[] args) {
		VersionNumber requiredVersion =
			new VersionNumber (1, 4, 0);
		JavaVersion javaVersion =
			new JavaVersion();
			
		if (javaVersion.lessThan(requiredVersion )) {
			System.out.println ("Running Java version " + javaVersion + ".");
			System.out.println ("Java version " + requiredVersion + " or later required. Exiting.");
			System.exit (1);
		}
			
		// FileNotFoundException is caught before its superclass IOException, so a missing file
		// exits with 1, not 2. Parse errors give 3 and syntax errors 4.
		try {
			startup(new CommandLineProperties(args));
		} catch (FileNotFoundException e) {
			abort(e.getMessage(), 1);
		} catch (IOException e) {
			abort(e.getMessage(), 2);
		} catch (ParseErrorException e) {
			abort(e.getMessage(), 3);
		} catch (SyntaxErrorException e) {
			abort(e.getMessage(), 4);
		}

	}
	
	/**
	 * Every checked exception from startup arises after err has been set, so it can report here.
	 */
	private static void abort (String message, int exitStatus) {
		ReferenceHolder.err.println ();
		ReferenceHolder.err.println (message);
		ReferenceHolder.err.println ();
		ReferenceHolder.err.println ("Server aborted.");
		ReferenceHolder.err.println ();
		System.exit (exitStatus);		
		
	}
	
}
