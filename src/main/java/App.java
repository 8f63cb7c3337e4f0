/*
 * Runs the MIDlet lifecycle. The first start builds the game canvas, shows it, gives it to the
 * shared game task and schedules that task every 30 ms with no delay. Later starts resume the
 * canvas, and pause pauses it. exitApp shuts down sound before ending the MIDlet.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class App extends MIDlet implements Controller
{
		static public App instance;
		private GameCanvas canvas = null;

		protected void startApp()
		{
				// instance serves as the first-start flag, and exitApp clears it again.
				if ( instance == null )
				{
						instance = this;

						canvas = new GameCanvas();
						Display.getDisplay(instance).setCurrent(canvas);
						GameTask.canvas = canvas;

						// The shared timer and task are created only if still null, so existing
						// ones are reused.
						if ( GameTask.timer == null ) GameTask.timer = new Timer();
						if ( GameTask.task == null ) GameTask.task = new GameTask();

						GameTask.timer.schedule(GameTask.task, 0, 30 );
				}
				else
				{
						canvas.resume();			
				}
		}

		protected void pauseApp()
		{
				canvas.pause();
		}

		protected void destroyApp( boolean unconditional ) throws MIDletStateChangeException
		{
		}

		static public void exitApp()
		{
				if ( instance != null )
				{
						SoundEngine.shutdown();

						try
						{
								instance.destroyApp( true );
								instance.notifyDestroyed();
						}
						catch ( MIDletStateChangeException e )
						{}
						// Cleared so that a second exitApp call does nothing.
						instance = null;
				}
		}
}
