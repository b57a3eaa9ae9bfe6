/*
 * Checks how CommandLineProperties reads options and their values, and how VersionNumber compares
 * versions, including the running Java version.
 */
package talderix.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * How the server reads its command line, and the version check it starts with.
 */
public class CommandLineTest {

    @Test
    public void optionsTakeTheFollowingValueUnlessItIsAnOption() {
        // -version is followed by an option and so reads as true; -port takes "x1", which is not
        // an integer, so the default 4711 is returned; -log ends the line and reads "true".
        CommandLineProperties props = new CommandLineProperties(
            new String[] {"-version", "-gamedir", "games/one", "-port", "x1", "-log"});
        assertTrue(props.getBooleanProperty("-version"));
        assertEquals("games/one", props.getStringProperty("-gamedir", null));
        assertEquals(4711, props.getIntProperty("-port", 4711));
        assertEquals("true", props.getProperty("-log"));
        assertFalse(props.getBooleanProperty("-help"));
        assertNull(props.getProperty("-debug"));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // 10 beats 9 number by number; "1.2" is less than 1.2.0, and "_" separates numbers like
        // ".".
        assertTrue(new VersionNumber("1.10").greaterThan(new VersionNumber(1, 9)));
        assertTrue(new VersionNumber("1.2").lessThan(new VersionNumber(1, 2, 0)));
        assertEquals(new VersionNumber(1, 4, 2), new VersionNumber("1_4.2"));
        assertFalse(new JavaVersion().lessThan(new VersionNumber(1, 4, 0)));
    }
}
