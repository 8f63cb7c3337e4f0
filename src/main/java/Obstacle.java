public final class Obstacle
{
	public int kind;
	public int position;

	public Obstacle(int a, int b, int c, int d, int e, int f, int g) { }
	public Obstacle(int a, int b, int c, int d, int e, int f, int g, int h) { }
	public void draw(int scale, int x, int y, int minY) { }
	public void drawBetween(int nearScale, int nearX, int nearY, int farScale, int farX, int farY, int minY) { }
	public static void loadResources() { }
	public static void releaseResources() { }
}
