import java.util.Random;

/*
 * Fixed-point trigonometry (8192 is a full turn and also 1.0), a random source, and the palette
 * recolouring of paletted PNG images.
 */
public final class MathUtil
{
	private static final Random generator = new Random();

	public static int sin(int angle)
	{
		// The mask wraps any angle, negative ones too, into one turn.
		return (int) Math.floor(Math.sin((angle & 8191) * Math.PI / 4096) * 8192 + 0.5);
	}

	public static int cos(int angle)
	{
		return sin(angle + 2048);
	}

	public static int random()
	{
		return generator.nextInt() >>> 1;
	}

	/**
	 * Recolours the palette of a paletted PNG in place: each colour's hue is turned by hue on a
	 * wheel of 1536 (256 per sixth), and saturation and value (0..255) are shifted by the other
	 * two and clamped. The PLTE chunk's CRC is rewritten so the image stays valid. Any other kind
	 * of PNG is left as it is.
	 */
	public static void transform(byte[] png, int hue, int saturation, int value)
	{
		// Byte 25 is the colour type in IHDR, the first chunk; 3 is paletted.
		if (png[25] != 3)
			return;
		// Chunks follow the 8-byte signature: length, type, data, CRC.
		int chunk = 8;
		while (png[chunk + 4] != 'P' || png[chunk + 5] != 'L' || png[chunk + 6] != 'T' || png[chunk + 7] != 'E')
			chunk += 12 + readInt(png, chunk);
		int end = chunk + 8 + readInt(png, chunk);
		for (int i = chunk + 8; i < end; i += 3)
		{
			int r = png[i] & 0xFF;
			int g = png[i + 1] & 0xFF;
			int b = png[i + 2] & 0xFF;
			int max = Math.max(r, Math.max(g, b));
			int range = max - Math.min(r, Math.min(g, b));
			int h;
			if (range == 0)
				h = 0;
			else if (max == r)
				h = (256 * (g - b) / range + 1536) % 1536;
			else if (max == g)
				h = 512 + 256 * (b - r) / range;
			else
				h = 1024 + 256 * (r - g) / range;
			h = (h + hue) % 1536;
			int s = clamp((max == 0 ? 0 : range * 255 / max) + saturation);
			int v = clamp(max + value);
			// Back to RGB: within each sixth of the wheel one channel rises or falls by the fraction f.
			int f = h % 256;
			int p = v * (255 - s) / 255;
			int q = v * (255 - s * f / 255) / 255;
			int t = v * (255 - s * (255 - f) / 255) / 255;
			// The red channel's level over the six sixths; green and blue follow the same curve a third
			// and two thirds of a turn later.
			int[] levels = { v, q, p, p, t, v };
			int sixth = h / 256;
			png[i] = (byte) levels[sixth];
			png[i + 1] = (byte) levels[(sixth + 4) % 6];
			png[i + 2] = (byte) levels[(sixth + 2) % 6];
		}
		// CRC-32 (polynomial 0xEDB88320) over the chunk's type and data, written after the data.
		int crc = -1;
		for (int i = chunk + 4; i < end; i++)
		{
			crc ^= png[i] & 0xFF;
			for (int k = 0; k < 8; k++)
				crc = crc >>> 1 ^ (-(crc & 1) & 0xEDB88320);
		}
		crc = ~crc;
		for (int k = 0; k < 4; k++)
			png[end + k] = (byte) (crc >> 24 - 8 * k);
	}

	private static int readInt(byte[] data, int offset)
	{
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
	}

	private static int clamp(int x)
	{
		return x < 0 ? 0 : x > 255 ? 255 : x;
	}
}
