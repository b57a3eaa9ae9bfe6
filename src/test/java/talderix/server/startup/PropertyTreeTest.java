/*
 * Parses conf text from strings with PropertyTree and checks values, lists, subtrees, variables
 * and tree merges, the lookup errors thrown as ParseErrorException and the parse errors thrown as
 * SyntaxErrorException, each by its exact message.
 */
package talderix.server.startup;

import org.junit.Test;

import java.io.StringReader;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The conf file syntax that every *Conf parser reads, and the errors that abort a start.
 */
public class PropertyTreeTest {

    static PropertyTree parse(String text) throws Exception {
        PropertyTree pt = new PropertyTree();
        pt.parseStream(new StringReader(text));
        return pt;
    }

    @Test
    public void valuesListsSubtreesVariablesAndMerges() throws Exception {
        // Covers # and // line comments, a block comment, $ variables, a quoted string with a
        // space, a comma list, a braced subtree and the + merge of two trees.
        PropertyTree pt = parse("# comment\n"
            + "$size = 12;\n"
            + "role = red, \"blue team\"; // another\n"
            + "map = { width = -1.5; height = $size; };\n"
            + "$base = { range = 2; };\n"
            + "unit = $base + { name = a; range = 3; };\n"
            + "/* block */ role = green;");
        // Both role definitions end up in one list, in the order of the text.
        assertEquals(Arrays.asList("red", "blue team", "green"), pt.getStringList("role"));
        PropertyTree map = pt.getSingleSubtree("map");
        assertEquals(-1.5, map.getSingleDouble("width"), 0);
        // A variable is looked up in the enclosing trees.
        assertEquals(12, map.getSingleInt("height"));
        PropertyTree unit = pt.getSingleSubtree("unit");
        assertEquals("a", unit.getSingleString("name"));
        // The merge keeps both range values, 2 from $base and then 3, rather than one replacing
        // the other.
        assertEquals(Arrays.asList(new Integer(2), new Integer(3)), unit.getIntegerList("range"));
        // A missing name yields an empty list here, while the getSingle lookups throw "not
        // defined".
        assertTrue(pt.getSubtreeList("missing").isEmpty());
        // A variable handed out is a copy.
        ((PropertyTree) pt.getVariable("base").get(0)).put("range", "9");
        // Putting range into the handed-out tree would give it two values; still one shows the
        // stored variable is unchanged.
        assertEquals(1, ((PropertyTree) pt.getVariable("base").get(0)).get("range").size());
    }

    static void assertParseError(PropertyTree pt, String property, String message) {
        try {
            pt.getSingleInt(property);
            fail("no error for " + property);
        } catch (ParseErrorException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void missingDoubledAndWronglyTypedEntriesAreParseErrors() throws Exception {
        PropertyTree pt = parse("a = 1; a = 2; b = x; c = { };");
        assertParseError(pt, "a", "Multiple definitions of a!");
        assertParseError(pt, "b", "b is not an integer!");
        // c holds an empty subtree, which is reported like any value that is not an integer.
        assertParseError(pt, "c", "c is not an integer!");
        assertParseError(pt, "d", "d not defined!");
    }

    static void assertSyntaxError(String text, String message) throws Exception {
        try {
            parse(text);
            fail("no error for " + text);
        } catch (SyntaxErrorException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void brokenTextIsASyntaxErrorWithItsLine() throws Exception {
        assertSyntaxError("a = 1;\nb 2;", "(line 2): = expected!");
        assertSyntaxError("a = 1\nb = 2;", "(line 2): ; expected!");
        assertSyntaxError("a = { b = 1; ;", "(line 1): Name expected!");
        assertSyntaxError("a = $nothing;", "(line 1): Variable 'nothing' is not defined!");
        // A + must follow a tree; x is a plain value.
        assertSyntaxError("a = x + { b = 1; };", "(line 1): Tree expected before +!");
    }
}
