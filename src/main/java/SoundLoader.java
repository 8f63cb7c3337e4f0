import javax.microedition.lcdui.Image;

public final class SoundLoader
{
	public static void queue(int id, int op) { }
	public static void prefetch(int id, int op) { }
	public static void load(int id, int op) { }
	public static void release(int id, int op) { }
	public static void unload(int id, int op) { }
	public static void queueGroup(int group, int op) { }
	public static void loadGroup(int group, int op) { }
	public static void releaseGroup(int group, int op) { }
	public static void unloadGroup(int group, int op) { }
	public static void configure(int group, int op) { }
	public static void loadQueued() { }
	public static void commit() { }
	public static byte[] getBytes(int id) { return null; }
	public static byte[] getData(int id) { return null; }
	public static byte[] readSound(int id) { return null; }
	public static Image getImage(int id) { return null; }
	public static String getString(int id) { return null; }
}
