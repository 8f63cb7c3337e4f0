import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerShip extends Sprite
{
	public static Image bodyImage, statusImage, shadowImage, wheelImage, smokeImage, sparkImage, dustImage, lightImage, damageImage, needleImage;
	public static Image[] gearImages;
	public static int[][] frameData;
	public int maxSpeed, pitch, rpm, gear;

	public PlayerShip(int model, int size) { }
	public static void loadResources() { }
	public void update() { }
	public void steer(int amount) { }
	public void reset() { }
	public void setState(int state) { }
	public int getState() { return 0; }
	public void drawStatus(Graphics g, int y) { }
	public void updateState(boolean primary, boolean secondary) { }
	public void updateMotion(boolean primary, boolean secondary) { }
	public void paint(Graphics g, int offsetX, int offsetY) { }
}
