import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FontTest
{
	@Test
	public void oneStreamGivesTwoColoursAndLapTimesFitSevenCells() throws Exception
	{
		Emulator.start();
		// As Game.startGame reads the small and the highlight font from resource 2.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(SoundLoaderTest.resource("/res/2")));
		Font small = Font.load(9, in, -1, false, 0, 0xFFFFFF);
		in.reset();
		Font highlight = Font.load(9, in, -1, false, 0, 0xFF0040);
		assertEquals(6, small.charWidth);
		// A lap time fits the seven cells that Game.runFrame leaves for it.
		assertEquals(7 * 6, small.stringWidth("00'00\"00"));

		Image image = Image.createImage(40, 10);
		image.getGraphics().setColor(0);
		image.getGraphics().fillRect(0, 0, 40, 10);
		// "L" has its left column lit; "~" has no glyph and leaves its cell blank.
		small.drawString("L~", 0, 0, image.getGraphics());
		highlight.drawString("L", 12, 0, image.getGraphics());
		int[] column = new int[3];
		image.getRGB(column, 0, 1, 0, 3, 1, 1);
		image.getRGB(column, 1, 1, 6, 3, 1, 1);
		image.getRGB(column, 2, 1, 12, 3, 1, 1);
		assertArrayEquals(new int[] { 0xFFFFFFFF, 0xFF000000, 0xFFFF0040 }, column);
	}
}
