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
		while (canvas.item != GameCanvas.ITEM_EXIT)
			canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		assertNull(App.instance);
	}
}
