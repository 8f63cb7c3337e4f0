import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
	public static int[] pixels;
	public static int[] frameBuffer = new int[240 * 320];
	public static int loadProgress;
	public static int[][] levelTable = { { 455, 457, 64 }, { 456, 458, 64 } };
	public static boolean[] cheats = new boolean[1];
	public static String blankTime = "--'--\"--";

	public static void prepareRace() { }
	public static void onRaceFinished() { }
	public static void onRaceOver() { }
	public void pause() { }
	public void resume() { }
	public void tick() { repaint(); }
	protected void paint(Graphics g) { }
}
