import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A bitmap font. The data is text: a first line with the cell advance in pixels, then one line
 * per glyph: the character, its own advance, and its rows top to bottom as hex bitmasks, all
 * separated by spaces (as in a BDF BITMAP: each digit is four columns and the top bit of the
 * first digit is the left column). Digits and letters take the cell advance and the marks ' and "
 * less, so a lap time such as 01'23"45 is as wide as seven digits. Characters without a glyph
 * advance blank by the cell.
 */
public final class Font
{
	public static Font mediumFont;
	public static Font largeFont;
	public static Font smallFont;
	public static Font highlightFont;
	public static Font gaugeFont;
	public static Font messageFont;
	public int height;
	public int charWidth;
	private Image[] glyphs = new Image[128];
	private int[] advances = new int[128];

	/**
	 * height is the line height; charWidth, the cell advance, and each glyph's advance are the
	 * file's plus spacing. The glyphs are made in
	 * the given colour, so one stream read twice gives two colours of one font. flag and extra
	 * have no use here.
	 */
	public static Font load(int height, DataInputStream in, int spacing, boolean flag, int extra, int colour) throws IOException
	{
		Font font = new Font();
		font.height = height;
		font.charWidth = Integer.parseInt(readLine(in)) + spacing;
		for (String line; (line = readLine(in)) != null; )
		{
			int first = line.indexOf(' ', 2) + 1;
			int end = line.indexOf(' ', first);
			int digits = (end < 0 ? line.length() : end) - first;
			int rows = (line.length() - first + 1) / (digits + 1);
			int width = digits * 4;
			int[] argb = new int[width * rows];
			font.advances[line.charAt(0)] = Integer.parseInt(line.substring(2, first - 1)) + spacing;
			for (int y = 0; y < rows; y++)
			{
				int start = first + y * (digits + 1);
				int bits = Integer.parseInt(line.substring(start, start + digits), 16);
				for (int x = 0; x < width; x++)
					if ((bits >> width - 1 - x & 1) != 0)
						argb[y * width + x] = 0xFF000000 | colour;
			}
			font.glyphs[line.charAt(0)] = Image.createRGBImage(argb, width, rows, true);
		}
		return font;
	}

	// Reads one line ended by '\n', or returns null at the end of the data.
	private static String readLine(DataInputStream in) throws IOException
	{
		StringBuffer line = new StringBuffer();
		for (int c; (c = in.read()) != '\n'; )
		{
			if (c < 0)
				return null;
			line.append((char) c);
		}
		return line.toString();
	}

	public void drawString(String text, int x, int y, Graphics g)
	{
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c < glyphs.length && glyphs[c] != null)
				g.drawImage(glyphs[c], x, y, 20);
			x += advance(c);
		}
	}

	private int advance(char c)
	{
		return c < glyphs.length && glyphs[c] != null ? advances[c] : charWidth;
	}

	public int stringWidth(String text)
	{
		int width = 0;
		for (int i = 0; i < text.length(); i++)
			width += advance(text.charAt(i));
		return width;
	}
}
