/*
 * Builds and holds a width-by-height grid of automata, each created by reflection from the given
 * class, plus a byte array of their initial colors. Every constructor except the three-argument
 * one loads a starting layout. Images are mapped through a Color-to-Integer state table, while a
 * character stream supplies one state per character. Both loaders fill cells row by row and pad
 * any cells left over with state 0.
 */
package talderix.server.automaton;

import talderix.server.core.ReferenceHolder;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;

public class AutomatonMap {

	public Automaton[][] theMap;

	/**
	 * Three bytes (red, green, blue) per cell in row order with x varying fastest, so cell (x,y)
	 * starts at 3*(y*width+x).
	 */
	public byte[] initialMapRGB;

	private Class automatonClass;
	private int width;
	private int height;

	public AutomatonMap(Class c, int w, int h) {
		automatonClass = c;
		theMap = new Automaton[w][h];
		initialMapRGB = new byte[w * h * 3];
		width = w;
		height = h;
	}

	public AutomatonMap(Class c, int w, int h, URL initMapURL, HashMap colorStatePairings) {
		this(c, w, h);
		setImage(initMapURL, colorStatePairings);
	}

	public AutomatonMap(Class c, int w, int h, Image initMapImage, HashMap colorStatePairings) {
		this(c, w, h);
		setImage(initMapImage, colorStatePairings);
	}

	public AutomatonMap(Class c, int w, int h, Reader initMapCharStream) {
		this(c, w, h);
		setImage(initMapCharStream);
	}
	
	public AutomatonMap(Class c, int w, int h, byte[] imageBytes, HashMap colorStatePairings) {
		this(c, w, h);
		setImage(imageBytes, colorStatePairings);
	}
	
	public AutomatonMap(Class c, int w, int h, String imageFileName, HashMap colorStatePairings) {
		this(c, w, h);
		setImage(imageFileName, colorStatePairings);
	}

	public void setImage(URL initMapURL, HashMap colorStatePairings) {
		Image tmp = new ImageIcon(initMapURL).getImage();
		setImage(tmp, colorStatePairings);
	}

	public void setImage(Image initMapImage, HashMap colorStatePairings) {
		initMap(initMapImage, colorStatePairings);
	}
	
	public void setImage(byte[] imageBytes, HashMap colorStatePairings) {
		Image tmp = new ImageIcon(imageBytes).getImage();
		setImage(tmp, colorStatePairings);
	}
	
	public void setImage(String imageFileName, HashMap colorStatePairings) {
		Image tmp = new ImageIcon(imageFileName).getImage();
		setImage(tmp, colorStatePairings);
	}

	/**
	 * Reads to the end of the stream, and an IOException counts as the end, so the map is built
	 * from whatever was read; the reader is not closed here.
	 */
	public void setImage(Reader initMapCharStream) {
		int c;
		StringBuffer charBuf = new StringBuffer();
		while (true) {
			try {
				c = initMapCharStream.read();
			} catch (IOException e) {
				c = -1;
			}
			if (c < 0) break;
			charBuf.append((char)c);
		}
		initMap(charBuf.toString());
	}

	public byte[] getInitialMap() {
		return initialMapRGB;
	}

	
	public Automaton getAutomaton(int x, int y) throws IllegalArgumentException {
		try {
			// Any index outside the array, negative ones included, becomes an
			// IllegalArgumentException.
			return theMap[x][y];
		} catch ( ArrayIndexOutOfBoundsException e ) {
			throw new IllegalArgumentException("Invalid coordinates (" + x + ", " + y + ")");
		}
	}

	/**
	 * Cell [i][j] holds the state at (x-1+i, y-1+j), so [1][1] is the cell itself and positions
	 * off the grid read -1; at (0,0) all of row i=0 and column j=0 are -1.
	 */
	public int[][] getNeighbourStates(int x, int y) {
    	int[][] neighbourStates = new int[3][3];
    	for (int i = 0; i < 3; i++) {
    		for (int j = 0; j < 3; j++) {
				try {
					neighbourStates[i][j] = theMap[x-1+i][y-1+j].getState();
				} catch (ArrayIndexOutOfBoundsException e) {
					neighbourStates[i][j] = -1;
				}
    		}
    	}
		return neighbourStates;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean areValidCoordinates(int x, int y) {
		if (x < 0 || x > width - 1 || y < 0 || y > height - 1) return false;
		return true;
	}

	/**
	 * Returns the key with the smallest squared RGB distance, or null for an empty table; because
	 * the comparison is strict, a tie keeps the key met first in the HashMap's iteration order.
	 */
	protected Color getNearestColor(HashMap colorStatePairings, Color wantedColor) {
		Iterator keys = colorStatePairings.keySet().iterator();
		
		if (!keys.hasNext()) return null;
		Color retCol = (Color) keys.next(), candidate;
		int dist = calculateDistance(wantedColor, retCol);
		while (keys.hasNext()) {
			candidate = (Color) keys.next();
			if (dist > calculateDistance(wantedColor, candidate)) {
				retCol = candidate;
				dist = calculateDistance(wantedColor, candidate);
			}
		}
		return retCol;
	}
	
	protected void initMap(Image initMapImage, HashMap colorStatePairings) {
		int[] pixels = new int[width * height];
		// Scaling to exactly width by height makes each grabbed pixel one cell, stored row by row
		// with scan size width.
		PixelGrabber pg = new PixelGrabber(initMapImage.getScaledInstance(width, height, 0), 0, 0, width, height, pixels, 0, width);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			e.printStackTrace(ReferenceHolder.err);
			// An interrupted grab leaves every pixel 0, which new Color(int) reads as black, so
			// every cell takes the state for black or its nearest key.
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = 0;
			}
		}
		
		int curX = 0, curY = 0, curRGBIndex = 0;
		for (int i = 0; i < pixels.length; i++) {
			Color tmpCol = new Color(pixels[i]);
			
			Integer stateAtColor = (Integer) colorStatePairings.get(tmpCol);

			if (stateAtColor == null) {
				tmpCol = getNearestColor(colorStatePairings, tmpCol);
				// An empty table gives no state, so the loop stops and the padding below fills the
				// rest with state 0.
				if (tmpCol == null) break;
				stateAtColor = (Integer) colorStatePairings.get(tmpCol);
			}
			Automaton tmp = getNewAutomaton(stateAtColor.intValue(), curX, curY);
			theMap[curX][curY] = tmp;
			this.initialMapRGB[curRGBIndex++] = (byte) tmp.getCurrentColor().getRed();
			this.initialMapRGB[curRGBIndex++] = (byte) tmp.getCurrentColor().getGreen();
			this.initialMapRGB[curRGBIndex++] = (byte) tmp.getCurrentColor().getBlue();

			curX++;
			if(curX == width){
				curX = 0;
				curY++;
			}
			// E.g. width 4, height 2: after the 8th pixel curX wraps to 0 and curY reaches 2, so
			// the loop stops and the padding loop runs no rows.
			if(curY==height) break;
		}
		Automaton tmp;
		// Pads from (curX, curY) to the end: the first padded row starts at curX, later rows at 0.
		// The warning prints once per padded row, and these cells keep position (-1,-1) because
		// getNewAutomaton(0) sets none.
		for ( int y = curY; y <height; y++){
			ReferenceHolder.err.println("A portion of the map is not covered with "
			+ " image data, possibly due to an error.");
			for ( int x = curX; x < width; x++){
				tmp = getNewAutomaton(0);
				theMap[x][y] = tmp;
				this.initialMapRGB[curRGBIndex++] = (byte) tmp.getCurrentColor().getRed();
				this.initialMapRGB[curRGBIndex++] = (byte) tmp.getCurrentColor().getGreen();
				this.initialMapRGB[curRGBIndex++] = (byte) tmp.getCurrentColor().getBlue();
			}
			curX=0;
		}
		
		return;
	}

	protected void initMap(String charMap) {
		char[] chars = charMap.toCharArray();
		int curX = 0, curY = 0, curRGBIndex = 0;
		for (int i=0; i<chars.length;i++){
			// getNumericValue maps '0' to '9' onto 0 to 9 and letters onto 10 to 35; anything
			// else, line breaks included, gives -1 and becomes state 0, so a line break takes up a
			// cell instead of starting a row.
			int readVal = Character.getNumericValue(chars[i]);	
			if ( readVal < 0 ) readVal = 0;
			Automaton tmp = getNewAutomaton(readVal, curX, curY);
			theMap[curX][curY] = tmp;
			this.initialMapRGB[curRGBIndex++] = (byte) tmp.getCurrentColor().getRed();
			this.initialMapRGB[curRGBIndex++] = (byte) tmp.getCurrentColor().getGreen();
			this.initialMapRGB[curRGBIndex++] = (byte) tmp.getCurrentColor().getBlue();

			curX++;
			if(curX == width){
				curX = 0;
				curY++;
			}
			// Characters past width*height are ignored; a short string leaves the rest to the
			// padding loop.
			if(curY==height) break;
		}
		Automaton tmp;
		for ( int y = curY; y <height; y++){
			for ( int x = curX; x < width; x++){
				tmp = getNewAutomaton(0);
				theMap[x][y] = tmp;
				this.initialMapRGB[curRGBIndex++] = (byte) tmp.getCurrentColor().getRed();
				this.initialMapRGB[curRGBIndex++] = (byte) tmp.getCurrentColor().getGreen();
				this.initialMapRGB[curRGBIndex++] = (byte) tmp.getCurrentColor().getBlue();
			}
			curX=0;	
		}
		return;
	}

	private Automaton getNewAutomaton(int initialState) {
		Automaton tmp = null;
		try {
			// Needs an accessible no-argument constructor; any failure is swallowed and null is
			// returned.
			tmp = (Automaton) automatonClass.newInstance();
			tmp.initialize(initialState);
			// Clears the changed flag that initialize may have set, so a fresh cell does not
			// report a change.
			tmp.hasChanged();
		} catch (Exception e) { }
		return tmp;
	}

	private Automaton getNewAutomaton(int initialState, int curX, int curY) {
		Automaton tmp = getNewAutomaton(initialState);
		tmp.x = curX;
		tmp.y = curY;
		return tmp;
	}

	private int calculateDistance(Color c1, Color c2) {
		// Squared RGB distance, e.g. (10,0,0) to (13,4,0) gives 9+16+0 = 25; only the order of
		// distances matters, so no square root is taken.
		int rd = (c1.getRed() - c2.getRed())*(c1.getRed() - c2.getRed())
				, gd = (c1.getGreen() - c2.getGreen())*(c1.getGreen() - c2.getGreen())
				, bd = (c1.getBlue() - c2.getBlue())*(c1.getBlue() - c2.getBlue());
		return rd + gd + bd;
	}

}
