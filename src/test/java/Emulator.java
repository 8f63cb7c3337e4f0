import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/*
 * Test helper: starts the MIDlet App once in MicroEmulator's headless phone, as the emulator does
 * for a user, with the record store in memory and the classes on the test class path.
 */
final class Emulator
{
	static synchronized void start() throws InterruptedException
	{
		if (App.instance == null)
			Headless.main(new String[] { "--appclassloader", "system", "App" });
		for (int i = 0; i < 100 && (App.instance == null || Display.getDisplay(App.instance).getCurrent() == null); i++)
			Thread.sleep(50);
	}
}
