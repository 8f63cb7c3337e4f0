import java.util.Timer;
import java.util.TimerTask;

/*
 * The game's clock: App schedules the single task on the single timer, and each run ticks the
 * canvas.
 */
public final class GameTask extends TimerTask
{
	public static Timer timer;
	public static GameTask task;
	public static GameCanvas canvas;

	public void run()
	{
		if (canvas != null)
			canvas.tick();
	}
}
