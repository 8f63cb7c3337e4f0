public final class MathUtil
{
	public static int sin(int angle) { return 0; }
	public static int cos(int angle) { return 0; }
	public static int random() { return 0; }
	public static void transform(byte[] png, int hue, int saturation, int value) { }
}
