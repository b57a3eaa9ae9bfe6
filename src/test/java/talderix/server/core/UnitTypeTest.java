/*
 * Checks the vision shape a UnitType builds from its range and the cells a unit sees with it. It
 * also checks that ActionDefinition treats only the INSTANT_ argument types as instantaneous.
 */
package talderix.server.core;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The vision shape of a unit type and what a unit sees with it.
 */
public class UnitTypeTest {

    /**
     * Sets the type and position directly, without a unit manager.
     */
    static class Probe extends Unit {
        Probe(UnitType type, double x, double y) {
            unitType = type;
            setPosition(x, y);
        }
    }

    @Test
    public void visionIsACircleOfTheRange() {
        UnitType type = new UnitType("probe");
        type.setRange(2);
        // Entry k covers offset k - 2 along one axis; start and stop bound the offsets along the
        // other, narrowing to -1..1 at both ends.
        assertArrayEquals(new int[] {-1, -2, -2, -2, -1}, type.getVisionStart());
        assertArrayEquals(new int[] {1, 2, 2, 2, 1}, type.getVisionStop());

        // Position (5.5, 7.5) lies in cell (5,7); (6,5) at offset (1,-2) is inside the shape, but
        // (7,5) at (2,-2) is not, and (5,10) is three rows away.
        Unit unit = new Probe(type, 5.5, 7.5);
        assertTrue(unit.canSeeAutomatonAtPosition(5, 7));
        assertTrue(unit.canSeeAutomatonAtPosition(6, 6));
        assertTrue(unit.canSeeAutomatonAtPosition(3, 7));
        assertTrue(unit.canSeeAutomatonAtPosition(6, 5));
        assertFalse(unit.canSeeAutomatonAtPosition(7, 5));
        assertFalse(unit.canSeeAutomatonAtPosition(5, 10));
    }

    @Test
    public void onlyInstantArgumentTypesAreInstantaneous() {
        String[] types = {"VOID", "POINT", "UNIT", "INSTANT_VOID", "INSTANT_POINT", "INSTANT_UNIT"};
        for (int i = 0; i < types.length; i++) {
            ActionDefinition def = new ActionDefinition("a", null, "", types[i]);
            assertTrue(types[i], def.isInstantaneous() == types[i].startsWith("INSTANT_"));
        }
    }
}
