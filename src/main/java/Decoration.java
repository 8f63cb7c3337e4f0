/*
 * A roadside shape (a tree, a sign) made of filled rectangles. In the level file a decoration is
 * its base point (lateral x, position within the segment, height above the road, read by
 * Game.loadLevel), then a rectangle count and five ints per rectangle: x and y of its top left
 * corner from the base point, width, height and RGB colour, in world units (y grows downwards, so
 * a rectangle above the base has a negative y).
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Decoration
{
	int[][] rectangles;

	public void read(DataInputStream in) throws IOException
	{
		rectangles = new int[in.readInt()][5];
		for (int i = 0; i < rectangles.length; i++)
			for (int j = 0; j < 5; j++)
				rectangles[i][j] = in.readInt();
	}

	/**
	 * Draws a Track item {{x, position, height}, rectangles...} at the row whose road centre is at
	 * world x, y (from the camera) and depth. The sky shift is not needed by these shapes. Strips
	 * are drawn from far to near, so a nearer crest covers what it hides.
	 */
	public static void draw(Graphics g, int[][] shape, int x, int y, int depth, int shift)
	{
		int scale = 81920 / depth;
		int baseX = x + shape[0][0];
		int baseY = y - shape[0][2];
		for (int i = 1; i < shape.length; i++)
		{
			int[] r = shape[i];
			g.setColor(r[4]);
			g.fillRect(((baseX + r[0]) * scale >> 10) + 120, ((baseY + r[1]) * scale >> 10) + 200, (r[2] * scale >> 10) + 1, (r[3] * scale >> 10) + 1);
		}
	}

	// The shapes are filled rectangles: there is nothing to load or release.
	public static void loadResources()
	{
	}

	public static void releaseResources()
	{
	}
}
