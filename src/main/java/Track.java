/*
 * One segment of the lap, and (statically) the lap: the list of segments in driving order, the map
 * outline and the backdrop images. A segment bends by `curve`, rises by `hill` along its length
 * (a half cosine, so it starts and ends level; negative values fall) and holds the obstacles and
 * decorations that stand in it, ordered by their position within the segment.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Track
{
	private static Vector segments = new Vector();
	// Map outline points {x, y} in map pixels, of all segments in order.
	private static Vector points = new Vector();
	private static int lap;

	public int length;
	public int curve;
	public int hill;
	public int backdropImage = -1;
	public int backdropY;
	public int leftColor;
	public int rightColor;
	public int overlayColor;
	// A segment with an overlay colour is a tunnel: runFrame draws the overlay band across the
	// road where the tunnel lies farthest ahead, and its road in the dark colour.
	public boolean dark;
	private int firstPoint;
	private int pointCount;
	private Vector objects = new Vector();

	public Track(int length, int curve, int hill)
	{
		this.length = length;
		this.curve = curve;
		this.hill = hill;
	}

	public void setBackdrop(int id, int y)
	{
		backdropImage = id;
		backdropY = y;
	}

	public void setSideColors(int left, int right)
	{
		leftColor = left;
		rightColor = right;
	}

	public void setOverlayColor(int colour)
	{
		overlayColor = colour;
		dark = colour != 0;
	}

	// Every segment names at least one point, its start on the map; the outline runs from a
	// segment's points to the first point of the next segment.
	public void addPoint(int x, int y)
	{
		if (pointCount++ == 0)
			firstPoint = points.size();
		points.addElement(new int[] { x, y });
	}

	/**
	 * Adds a decoration whose base point is lateral x, the position within the segment and the
	 * height above the road. The item is {{x, position, height}, the decoration's rectangles...}.
	 */
	public void addDecoration(int x, Decoration decoration, int position, int height)
	{
		int[][] item = new int[decoration.rectangles.length + 1][];
		item[0] = new int[] { x, position, height };
		System.arraycopy(decoration.rectangles, 0, item, 1, decoration.rectangles.length);
		insert(item, position);
	}

	public void addObstacle(Obstacle obstacle)
	{
		insert(obstacle, obstacle.position);
	}

	// Keeps the objects ordered by increasing position, which runFrame's walk relies on.
	private void insert(Object item, int position)
	{
		int index = objects.size();
		while (index > 0 && position < positionOf(objects.elementAt(index - 1)))
			index--;
		objects.insertElementAt(item, index);
	}

	private static int positionOf(Object item)
	{
		return item instanceof Obstacle ? ((Obstacle) item).position : ((int[][]) item)[0][1];
	}

	public Vector getObjects()
	{
		return objects;
	}

	/**
	 * Draws the roadside at the near row of a strip, after the road fill: on every other row a white
	 * post beside each road edge, or in a tunnel a rib of two pillars and a beam in the overlay
	 * colour. Strips are drawn from far to near, so nearer strips cover what a crest hides.
	 */
	public void draw(Graphics g, int nearX, int nearY, int farX, int farY, int nearScale, int farScale, boolean oddRow, int minY, boolean nearest)
	{
		if (!oddRow)
			return;
		// The road edge is 1280 out; posts stand 64 beyond it, 64 wide.
		int inner = 1344 * nearScale >> 10;
		int width = (64 * nearScale >> 10) + 1;
		int height = (dark ? 1024 : 320) * nearScale >> 10;
		g.setColor(dark ? overlayColor : 16777215);
		g.fillRect(nearX - inner - width, nearY - height, width, height);
		g.fillRect(nearX + inner, nearY - height, width, height);
		if (dark)
			g.fillRect(nearX - inner - width, nearY - height - width, inner + width << 1, width);
	}

	public static void add(Track track)
	{
		segments.addElement(track);
		lap += track.length;
	}

	public static Track get(int index)
	{
		return (Track) segments.elementAt(index);
	}

	public static int count()
	{
		return segments.size();
	}

	public static int lapLength()
	{
		return lap;
	}

	/** Returns b - a wrapped into plus or minus half a lap: positive when b is ahead of a. */
	public static int delta(int a, int b)
	{
		int d = (b - a) % lap;
		if (d > lap / 2)
			d -= lap;
		else if (d < -lap / 2)
			d += lap;
		return d;
	}

	/** Draws the outline of the lap on a copy of the background image `id`. */
	public static Image mapImage(int id)
	{
		SoundLoader.load(id, 2);
		SoundLoader.commit();
		Image background = SoundLoader.getImage(id);
		Image map = Image.createImage(background.getWidth(), background.getHeight());
		Graphics g = map.getGraphics();
		g.drawImage(background, 0, 0, 20);
		g.setColor(16777215);
		int n = points.size();
		for (int i = 0; i < n; i++)
		{
			int[] from = (int[]) points.elementAt(i);
			int[] to = (int[]) points.elementAt((i + 1) % n);
			g.drawLine(from[0], from[1], to[0], to[1]);
		}
		SoundLoader.unload(id, 3);
		SoundLoader.commit();
		return map;
	}

	/**
	 * Returns the map point {x, y} of a position (any lap, or negative). Each segment spreads its
	 * length evenly over the edges from its points to the next segment's first point.
	 */
	public static int[] mapPosition(int position)
	{
		int p = position % lap;
		if (p < 0)
			p += lap;
		Track track;
		int index = 0;
		while (p >= (track = get(index)).length)
		{
			p -= track.length;
			index++;
		}
		int edge = p * track.pointCount / track.length;
		int part = p * track.pointCount % track.length;
		int[] from = (int[]) points.elementAt(track.firstPoint + edge);
		int[] to = (int[]) points.elementAt((track.firstPoint + edge + 1) % points.size());
		return new int[] { from[0] + (to[0] - from[0]) * part / track.length, from[1] + (to[1] - from[1]) * part / track.length };
	}

	public static void loadResources()
	{
		for (int i = 0; i < segments.size(); i++)
			if (get(i).backdropImage != -1)
				SoundLoader.load(get(i).backdropImage, 2);
		SoundLoader.commit();
	}

	// Also forgets the lap, so that the next level starts from an empty list.
	public static void releaseResources()
	{
		for (int i = 0; i < segments.size(); i++)
			if (get(i).backdropImage != -1)
				SoundLoader.unload(get(i).backdropImage, 3);
		SoundLoader.commit();
		segments.removeAllElements();
		points.removeAllElements();
		lap = 0;
	}
}
