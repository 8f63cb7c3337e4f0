/*
 * A rectangle of the level drawn into GameCanvas.frameBuffer, either from an image (scaled) or in
 * one ARGB colour. Its values in the level file are: position within the segment, image id (or -1
 * for a plain colour, given by an eighth value), kind, lateral x of its centre, width, height and
 * lift (height of its lower edge above the road), all in world units.
 * Kind 0 stands upright across the road at one row (a sign, a banner over the road); kind 1 lies
 * flat at the height of its lift over a whole strip (a start line on the road, a canopy above it);
 * kind 1 does not use the height.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Obstacle
{
	// Image pixels by id: the width, then the ARGB rows.
	private static Hashtable images = new Hashtable();

	public int kind;
	public int position;
	private int image;
	private int x;
	private int width;
	private int height;
	private int lift;
	private int colour;
	private int[] pixels;

	public Obstacle(int position, int image, int kind, int x, int width, int height, int lift)
	{
		this.position = position;
		this.image = image;
		this.kind = kind;
		this.x = x;
		this.width = width;
		this.height = height;
		this.lift = lift;
	}

	public Obstacle(int position, int image, int kind, int x, int width, int height, int lift, int colour)
	{
		this(position, image, kind, x, width, height, lift);
		this.colour = colour;
	}

	/** Draws an upright obstacle at a row whose road centre is at screen x, y. */
	public void draw(int scale, int x, int y, int minY)
	{
		int left = x + ((this.x - width / 2) * scale >> 10);
		int right = x + ((this.x + width / 2) * scale >> 10);
		int bottom = y - (lift * scale >> 10);
		int top = bottom - (height * scale >> 10);
		// Rows at or below minY lie behind a nearer crest.
		for (int row = top < 0 ? 0 : top; row < bottom && row < minY && row < 320; row++)
			fill(row, left, right, (row - top << 10) / (bottom - top));
	}

	/** Draws a flat obstacle over a strip, from its far row to its near row. */
	public void drawBetween(int nearScale, int nearX, int nearY, int farScale, int farX, int farY, int minY)
	{
		int farRow = farY - (lift * farScale >> 10);
		int nearRow = nearY - (lift * nearScale >> 10);
		// Above the camera (lift over 256) the near row is the higher one on screen.
		int lines = nearRow - farRow;
		int step = lines > 0 ? 1 : -1;
		for (int row = farRow; row != nearRow; row += step)
		{
			if (row < 0 || row >= minY || row >= 320)
				continue;
			int t = (row - farRow << 10) / lines;
			int scale = farScale + ((nearScale - farScale) * t >> 10);
			int centre = farX + ((nearX - farX) * t >> 10);
			fill(row, centre + ((x - width / 2) * scale >> 10), centre + ((x + width / 2) * scale >> 10), t);
		}
	}

	// Fills one screen row from left to right; v (0..1023) picks the image row.
	private void fill(int row, int left, int right, int v)
	{
		int[] frame = GameCanvas.frameBuffer;
		for (int col = left < 0 ? 0 : left; col < right && col < 240; col++)
		{
			int c = colour;
			if (pixels != null)
			{
				int w = pixels[0];
				c = pixels[1 + (v * ((pixels.length - 1) / w) >> 10) * w + (col - left) * w / (right - left)];
			}
			if (c >>> 24 != 0)
				frame[row * 240 + col] = c;
		}
	}

	/** Reads the pixels of every image the level's obstacles name. */
	public static void loadResources()
	{
		Vector all = new Vector();
		for (int i = 0; i < Track.count(); i++)
		{
			Vector objects = Track.get(i).getObjects();
			for (int j = 0; j < objects.size(); j++)
				if (objects.elementAt(j) instanceof Obstacle && ((Obstacle) objects.elementAt(j)).image != -1)
				{
					all.addElement(objects.elementAt(j));
					SoundLoader.load(((Obstacle) objects.elementAt(j)).image, 2);
				}
		}
		SoundLoader.commit();
		for (int i = 0; i < all.size(); i++)
		{
			Obstacle obstacle = (Obstacle) all.elementAt(i);
			Integer id = new Integer(obstacle.image);
			if (images.get(id) == null)
			{
				Image img = SoundLoader.getImage(obstacle.image);
				int w = img.getWidth();
				int[] data = new int[1 + w * img.getHeight()];
				data[0] = w;
				img.getRGB(data, 1, w, 0, 0, w, img.getHeight());
				images.put(id, data);
				SoundLoader.unload(obstacle.image, 3);
			}
			obstacle.pixels = (int[]) images.get(id);
		}
		SoundLoader.commit();
	}

	public static void releaseResources()
	{
		images.clear();
	}
}
