/*
 * Checks MathUtil's table sine and cosine, where 8192 is full scale, a quarter turn is 2048 and a
 * full turn is 8192 (cos(128) equals cos(8320)). It also checks the in-place recolouring of a
 * paletted PNG, which must keep the PLTE checksum valid so that the image still decodes.
 */
import static org.junit.Assert.*;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MathUtilTest
{
	@Test
	public void quarterPointsAreExactAndAnglesWrap()
	{
		assertEquals(0, MathUtil.sin(0));
		assertEquals(8192, MathUtil.sin(2048));
		assertEquals(-8192, MathUtil.cos(4096));
		assertEquals(-8192, MathUtil.sin(-2048));
		assertEquals(MathUtil.cos(128), MathUtil.cos(8320));
		assertEquals(8192, MathUtil.sin(2048 + 3 * 8192));
	}

	@Test
	public void transformTurnsThePaletteAndKeepsThePngValid() throws Exception
	{
		Emulator.start();
		// Resource 61 is a one-colour paletted PNG: pure red, PLTE at 33 after the IHDR chunk.
		byte[] png = SoundLoaderTest.resource("/res/61");
		MathUtil.transform(png, 512, 0, 0);
		CRC32 crc = new CRC32();
		// The CRC covers the chunk type at 37..40 and the one three-byte palette entry at 41..43;
		// the stored CRC follows big endian at 44..47.
		crc.update(png, 37, 4 + 3);
		assertEquals(crc.getValue(), ((png[44] & 0xFFL) << 24) | ((png[45] & 0xFF) << 16) | ((png[46] & 0xFF) << 8) | (png[47] & 0xFF));
		int[] pixel = new int[1];
		Image.createImage(png, 0, png.length).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFF00FF00, pixel[0]);

		// Row 9 of the palette table takes nearly all saturation away: grey.
		png = SoundLoaderTest.resource("/res/61");
		MathUtil.transform(png, Game.paletteTable[9][0], Game.paletteTable[9][1], Game.paletteTable[9][2]);
		// Bytes 41 and 42 are the red and green of the palette entry; nearly equal values mean
		// grey.
		assertTrue(Math.abs((png[41] & 0xFF) - (png[42] & 0xFF)) < 16);
	}
}
