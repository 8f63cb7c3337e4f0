/*
 * Starts the MIDlet in the emulator and checks that the screen shown is GameTask's canvas and that
 * its timer task has already been scheduled.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class AppTest
{
	@Test
	public void startShowsTheCanvasTickedByTheTimer() throws Exception
	{
		Emulator.start();
		assertTrue(Display.getDisplay(App.instance).getCurrent() instanceof GameCanvas);
		assertSame(GameTask.canvas, Display.getDisplay(App.instance).getCurrent());
		assertNotNull(GameTask.timer);
		assertTrue(GameTask.task.scheduledExecutionTime() > 0);
	}
}
