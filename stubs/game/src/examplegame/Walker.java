/*
 * Example game for the TALDERIX server, standing in for a real game: not part of the server.
 */
package examplegame;

import talderix.server.core.Unit;

/**
 * A unit that walks the map. All it needs is the server's Unit.
 */
public class Walker extends Unit {
}
