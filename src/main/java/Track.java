import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Track
{
	public int length;
	public int curve;
	public int hill;
	public int backdropImage = -1;
	public int backdropY;
	public int leftColor;
	public int rightColor;
	public int overlayColor;
	public boolean dark;

	public Track(int length, int curve, int hill) { this.length = length; this.curve = curve; this.hill = hill; }
	public void setBackdrop(int id, int y) { }
	public void setSideColors(int left, int right) { }
	public void setOverlayColor(int colour) { }
	public void addPoint(int x, int y) { }
	public void addDecoration(int a, Decoration decoration, int b, int c) { }
	public void addObstacle(Obstacle obstacle) { }
	public Vector getObjects() { return new Vector(); }
	public void draw(Graphics g, int nearX, int nearY, int farX, int farY, int nearScale, int farScale, boolean oddRow, int minY, boolean nearest) { }
	public static void add(Track track) { }
	public static Track get(int index) { return null; }
	public static int count() { return 0; }
	public static int lapLength() { return 1; }
	public static int delta(int a, int b) { return b - a; }
	public static Image mapImage(int id) { return null; }
	public static int[] mapPosition(int position) { return new int[2]; }
	public static void loadResources() { }
	public static void releaseResources() { }
}
