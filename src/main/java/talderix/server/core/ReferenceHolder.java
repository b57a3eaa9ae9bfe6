package talderix.server.core;

import talderix.server.actionprocessor.ActionProcessor;
import talderix.server.automaton.AutomatonMap;
import talderix.server.clock.Clock;
import talderix.server.clock.TimeString;
import talderix.server.qmanager.QManager;
import talderix.server.referee.Referee;
import talderix.server.unitmanager.UnitManager;
import talderix.server.visibility.VisibilityFilter;
import talderix.server.visibility.VisibilityInfo;

import java.io.BufferedReader;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

/**
 * This class is just a warehouse for some global variables and naught
 * else. These variables are just used to be able to use the same
 * objects in runtime between all the classes instead of propagating
 * the variables around everywhere. The most convenient place for
 * these variables is in this class.
 *
 */

public class ReferenceHolder {

    /**
     * These streams are public and assigned directly. Clock and ServerImpl print to debug and log,
     * so those must be set before either runs.
     */
    public static BufferedReader in;

    public static PrintWriter out;
    public static PrintWriter log;
    public static PrintWriter debug;

    public static PrintWriter err;

    /**
     * Every reference below stays null until its setter runs. Each getter returns whatever was
     * stored last.
     */
    private static UnitManager unitManager;
    private static QManager qManager;
    private static VisibilityFilter visibilityFilter;
    private static VisibilityInfo visibilityInfo;

    private static ActionProcessor actionProcessor;
    private static AutomatonMap automatonMap;
    private static Server comServer;
    private static ClassLoader gameClassLoader;

    /**
     * Read by TimeUpdate and by code calling getClock(), so setClock() must come before that code
     * starts.
     */
    private static Clock clock;
    private static TimeString timeString;

    // The name of the game. This is a piece of information that will
    // be available for the players.
    private static String gameName,
                          gameDescription;

    // This is the description of the game. This is the information that
    // the players see on their screen about the game. It is every
    // game's responsibility to set this string properly, so that TALDERIX
    // can present this information for the players.

    private static Referee referee;
    /**
     * Setters store the reference without checks. A later call replaces it for every caller at
     * once.
     */
    private static Client client;

    /*
        This logs the game in replay mode. The idea is that the objects
        that send out information to the different roles also send their
        information to this receiver; that way this stream will receive
        every messages that the roles will receive, and since every
        information the roles receive are synchronized with the game
        time, there will be no problems to resend the whole order in
        another instance of the server.
    */
    public static ObjectOutputStream replayLog=null;

    // If this is true, the server is in replay mode; that is, a replay
    // of a previously played game.
    public static boolean replayMode=false;

    /**
     * Action.isOutsideMap() and getAutomatonState() read this map on every call.
     */
    public static void setAutomatonMap(AutomatonMap map)
    {
        automatonMap = map;
    }

    public static void setActionProcessor(ActionProcessor _actionProcessor)
    {
        actionProcessor = _actionProcessor;
    }

    public static void setUnitManager(UnitManager _unitManager)
    {
        unitManager = _unitManager;
    }

    public static void setQManager(QManager _qManager)
    {
        qManager = _qManager;
    }

    public static void setComServer(Server _comServer)
    {
        comServer = _comServer;
    }

    public static void setVisibilityFilter(VisibilityFilter
                                           filter)
    {
        visibilityFilter = filter;
    }

    public static void setVisibilityInfo(VisibilityInfo info)
    {
        visibilityInfo = info;
    }

    public static void setClock(Clock clock)
    {
        ReferenceHolder.clock = clock;
    }

    public static void setTimeString(TimeString timeString)
    {
        ReferenceHolder.timeString = timeString;
    }

    public static void setGameName(String name)
    {
        gameName = name;
    }

    public static void setGameDescription(String desc)
    {
        gameDescription = desc;
    }

    public static void setGameClassLoader(ClassLoader loader) {
        gameClassLoader = loader;
    }

    public static void setReferee(Referee argReferee)
    {
        referee = argReferee;
    }

    public static void setClient(Client argClient)
    {
        client = argClient;
    }

    public static AutomatonMap getAutomatonMap()
    {
        return automatonMap;
    }

    public static ActionProcessor getActionProcessor()
    {
        return actionProcessor;
    }

    public static UnitManager getUnitManager()
    {
        return unitManager;
    }

    public static QManager getQManager()
    {
        return qManager;
    }

    public static Server getComServer()
    {
        return comServer;
    }

    public static VisibilityFilter getVisibilityFilter()
    {
        return visibilityFilter;
    }

    public static VisibilityInfo getVisibilityInfo()
    {
        return visibilityInfo;
    }

    public static ClassLoader getGameClassLoader()
    {
        return gameClassLoader;
    }

    public static Clock getClock()
    {
        return clock;
    }

    public static TimeString getTimeString()
    {
        return timeString;
    }

    public static String getGameName() {
        return gameName;
    }

    public static String getGameDescription() {
        return gameDescription;
    }

    public static Referee getReferee()
    {
        return referee;
    }

    public static Client getClient(){
        return client;
    }

    public static ObjectOutputStream getReplayLog() {
        return replayLog;
    }

    /**
     * Reads the same public field that callers may also set directly.
     */
    public static boolean inReplayMode() {
        return replayMode;
    }

    /**
     * A fixed name, the same for every game.
     */
    public static String getDefaultReplayLogName() {
        return "replayData.data";
    }
}
