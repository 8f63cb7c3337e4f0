/*
 * Checks the resource loader and what the MIDlet's start leaves behind. The sound engine holds the
 * bytes of the sounds while the loader has dropped its own copies. Single and grouped requests
 * load and later unload images and bytes, and strings come from the text resource.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class SoundLoaderTest
{
	static byte[] resource(String path) throws Exception
	{
		DataInputStream in = new DataInputStream(SoundLoaderTest.class.getResourceAsStream(path));
		// Takes available() as the whole length of the resource stream.
		byte[] data = new byte[in.available()];
		in.readFully(data);
		return data;
	}

	@Test
	public void startGivesTheSoundThreadTheBytesOfEverySound() throws Exception
	{
		Emulator.start();
		Field field = SoundEngine.class.getDeclaredField("soundData");
		field.setAccessible(true);
		byte[][] sounds = (byte[][]) field.get(null);
		assertArrayEquals(resource("/res/347"), sounds[0]);
		// The entries hold whole files: RIFF heads a WAV and MThd a MIDI file.
		assertEquals("RIFF", new String(sounds[6], 0, 4));
		assertEquals("MThd", new String(sounds[14], 0, 4));
		// Entry 1 holds no sound.
		assertNull(sounds[1]);
		// The loader's copies are freed once read.
		assertNull(SoundLoader.getBytes(347));
	}

	@Test
	public void groupCoversItsRangeSkipsMissingIdsAndALaterRequestWins() throws Exception
	{
		Emulator.start();
		// A sound does not decode as an image, so loading fails unless the later request replaced it.
		SoundLoader.queue(347, 2);
		SoundLoader.queueGroup(852025, 2);
		// This request replaces the earlier one for 347, so 347 is read as bytes.
		SoundLoader.queue(347, 1);
		SoundLoader.loadQueued();
		for (int id = 57; id <= 62; id++)
			assertNotNull(SoundLoader.getImage(id));
		// Id 63 is skipped with no error, while the ids on either side of it load.
		assertNull(SoundLoader.getImage(63));
		assertNotNull(SoundLoader.getImage(70));
		assertArrayEquals(resource("/res/347"), SoundLoader.getBytes(347));

		SoundLoader.unloadGroup(852025, 3);
		SoundLoader.release(347, 3);
		// The unloads and the release take effect at this commit.
		SoundLoader.commit();
		assertNull(SoundLoader.getImage(70));
		assertNull(SoundLoader.getBytes(347));
	}

	@Test
	public void stringsComeFromTheTextFile()
	{
		assertEquals("LAP TIMES", SoundLoader.getString(453));
		// An id with no string gives null.
		assertNull(SoundLoader.getString(433));
	}
}
