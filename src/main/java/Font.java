import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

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

	public static Font load(int height, DataInputStream in, int spacing, boolean flag, int extra, int colour) throws IOException { return new Font(); }
	public void drawString(String text, int x, int y, Graphics g) { }
	public int stringWidth(String text) { return 0; }
}
