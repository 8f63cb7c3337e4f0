import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Decoration
{
	public void read(DataInputStream in) throws IOException { }
	public static void draw(Graphics g, int[][] shape, int x, int y, int depth, int shift) { }
	public static void loadResources() { }
	public static void releaseResources() { }
}
