/*
 * Drives the running GameCanvas through its key handler: menu items and how their choices wrap,
 * the saved sound and vibration options, and a whole race from loading through pause, resume and
 * the finishing cheat to the results and back to the menu. The canvas is the one shared instance
 * started by Emulator, so the menu position and options carry over between tests. Both select and
 * waitFor stop after a fixed bound and then assert that they arrived.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class GameCanvasTest
{
	private GameCanvas canvas;

	@Before
	public void start() throws Exception
	{
		Emulator.start();
		canvas = GameTask.canvas;
	}

	private void press(int action)
	{
		canvas.keyPressed(canvas.getKeyCode(action));
	}

	private void select(int item)
	{
		for (int i = 0; i < 7 && canvas.item != item; i++)
			press(Canvas.DOWN);
		assertEquals(item, canvas.item);
	}

	private void waitFor(int state) throws InterruptedException
	{
		// Polls every 50 ms, for up to 15 s in all.
		for (int i = 0; i < 300 && canvas.state != state; i++)
			Thread.sleep(50);
		assertEquals(state, canvas.state);
	}

	@Test
	public void menuChoicesWrapAround()
	{
		select(GameCanvas.ITEM_LEVEL);
		press(Canvas.LEFT);
		// Left from the level choice wraps to the last entry of the level table.
		assertEquals(GameCanvas.levelTable.length - 1, canvas.level);
		select(GameCanvas.ITEM_CAR);
		press(Canvas.RIGHT);
		assertEquals(1 % Sprite.models.length, canvas.car);
		select(GameCanvas.ITEM_DIFFICULTY);
		press(Canvas.RIGHT);
		assertEquals(3, canvas.difficulty);
		press(Canvas.RIGHT);
		// Difficulty runs up to 3, and right from 3 wraps it to 1.
		assertEquals(1, canvas.difficulty);
		press(Canvas.UP);
		assertEquals(GameCanvas.ITEM_CAR, canvas.item);
	}

	@Test
	public void optionsAreSavedAndReadBack() throws Exception
	{
		int mode = SoundEngine.getModeCode();
		int vibration = SoundEngine.getVibrationCode();
		select(GameCanvas.ITEM_SOUND);
		press(Canvas.FIRE);
		select(GameCanvas.ITEM_VIBRATION);
		press(Canvas.FIRE);
		assertTrue(mode != SoundEngine.getModeCode());
		assertTrue(vibration != SoundEngine.getVibrationCode());
		int toggled = SoundEngine.getVibrationCode();
		// The next start reads the record back.
		SoundEngine.reset();
		RecordStore store = RecordStore.openRecordStore("settings", false);
		SoundEngine.load(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
		store.closeRecordStore();
		assertEquals(toggled, SoundEngine.getVibrationCode());
	}

	@Test
	public void raceLoadsPausesAndTheCheatFinishesItToTheResults() throws Exception
	{
		select(GameCanvas.ITEM_RACE);
		press(Canvas.FIRE);
		waitFor(GameCanvas.RACE);
		assertTrue(GameCanvas.loadProgress >= 20);
		Thread.sleep(300);

		press(Canvas.FIRE);
		assertEquals(GameCanvas.PAUSED, canvas.state);
		Thread.sleep(100);
		int held = Game.raceTime;
		Thread.sleep(500);
		// Race time stands still while paused.
		assertEquals(held, Game.raceTime);
		// A second start of the MIDlet resumes the canvas.
		App.instance.startApp();
		Thread.sleep(200);
		// Race time goes on from where it stopped, not by the time spent paused.
		assertTrue(Game.raceTime > held && Game.raceTime < held + 450);

		// The pound key is the cheat that ends the race.
		canvas.keyPressed(Canvas.KEY_POUND);
		waitFor(GameCanvas.RESULTS);
		assertTrue(Game.playerPosition >= 1 && Game.playerPosition <= 7);
		// The total time is exactly the sum of the three laps.
		assertEquals(Game.lapTimes[0] + Game.lapTimes[1] + Game.lapTimes[2], Game.totalTime);
		assertTrue(Game.lapTimes[2] > 0);

		press(Canvas.FIRE);
		assertEquals(GameCanvas.MENU, canvas.state);
		// Leaving the results releases the race, so Game.player is null again.
		assertNull(Game.player);
	}
}
