import javax.microedition.lcdui.Graphics;

public final class EnemyShip extends Sprite
{
	public EnemyShip(int kind, int lateral, int paletteRow) { }
	public void update(Sprite ahead, PlayerShip player) { }
	public void placeAt(int position, int lateral) { }
	public void setState(int state) { }
	public void updateState(boolean primary, boolean secondary) { }
	public void updateMotion(boolean primary, boolean secondary) { }
	public void paint(Graphics g, int offsetX, int offsetY) { }
}
