/*
 * Presses down at most seven times to reach the exit item, then presses fire, and checks that
 * App.instance is cleared.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitFromTheMenuDestroysTheMidlet() throws Exception
	{
		Emulator.start();
		GameCanvas canvas = GameTask.canvas;
		for (int i = 0; i < 7 && canvas.item != GameCanvas.ITEM_EXIT; i++)
			canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		assertNull(App.instance);
	}
}
