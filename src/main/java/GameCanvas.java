import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/*
 * The game's only screen. It starts the game's parts, draws the menu, the loading bar, the race
 * (through Game.runFrame), the pause and the results on itself, and turns keys into the game's
 * flow. GameTask ticks it every 30 ms; the race and the key handling both run in the emulator's
 * event thread, through paint and the key callbacks.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	// Work buffer of Sprite.flipImage and Sprite.scaleImage: two images of at most 128x96.
	public static int[] pixels;
	public static int[] frameBuffer = new int[240 * 320];
	public static int loadProgress;
	// A row per level: the string id of the level file's path, the string id of its name and the
	// map image id.
	public static int[][] levelTable = { { 455, 457, 120 }, { 456, 458, 121 } };
	public static boolean[] cheats = new boolean[1];
	public static String blankTime = "--'--\"--";

	static final int MENU = 0, LOADING = 1, RACE = 2, PAUSED = 3, RESULTS = 4;
	// Menu rows: level, car, difficulty, race, sound, vibration, exit.
	static final int ITEM_LEVEL = 0, ITEM_CAR = 1, ITEM_DIFFICULTY = 2, ITEM_RACE = 3, ITEM_SOUND = 4, ITEM_VIBRATION = 5, ITEM_EXIT = 6;

	private static GameCanvas instance;

	int state = MENU;
	int item;
	int level;
	int car;
	// Difficulty 1, 2 or 3, which Game.startGame treats as below 2, 2 and above 2.
	int difficulty = 2;
	private int[] results;

	public GameCanvas()
	{
		instance = this;
		setFullScreenMode(true);
		pixels = new int[2 * 128 * 96];
		Game.init();
		SoundEngine.initialize();
		try
		{
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0)
				SoundEngine.load(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
			else
				SoundEngine.reset();
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			SoundEngine.reset();
		}
		SoundEngine.restoreMode();
		// The message font is the one font that outlives a race: it is loaded once, for the
		// canvas's own screens and the race's messages.
		try
		{
			SoundLoader.load(2, 1);
			SoundLoader.commit();
			Font.messageFont = Font.load(9, new DataInputStream(new ByteArrayInputStream(SoundLoader.getData(2))), -1, false, 0, 16777215);
			SoundLoader.unload(2, 3);
			SoundLoader.commit();
		}
		catch (Exception e) { }
	}

	static void saveSettings()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			SoundEngine.save(new DataOutputStream(bytes));
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0)
				store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
			else
				store.addRecord(bytes.toByteArray(), 0, bytes.size());
			store.closeRecordStore();
		}
		catch (Exception e) { }
	}

	public static void prepareRace()
	{
		// The countdown and finish images load with the race's next commit.
		SoundLoader.queueGroup(327872, 2);
	}

	public static void onRaceFinished()
	{
		SoundEngine.stopSound(14);
	}

	public static void onRaceOver()
	{
		instance.results = new int[] { Game.playerPosition, Game.lapTimes[0], Game.lapTimes[1], Game.lapTimes[2], Game.totalTime, Game.hits };
		instance.state = RESULTS;
	}

	public void pause()
	{
		if (state == RACE)
			state = PAUSED;
		SoundEngine.pause();
	}

	public void resume()
	{
		if (state == PAUSED)
		{
			Game.resetClock();
			state = RACE;
		}
		SoundEngine.resume();
	}

	protected void hideNotify()
	{
		SoundEngine.suspend();
	}

	protected void showNotify()
	{
		SoundEngine.restoreMode();
	}

	public void tick()
	{
		repaint();
		serviceRepaints();
	}

	// Loads the race away from the timer's thread, so that the loading bar keeps being drawn.
	public void run()
	{
		Game.startGame(level, car, 0, difficulty);
		state = RACE;
	}

	protected void keyReleased(int keyCode)
	{
		int action = getGameAction(keyCode);
		if (state == RACE && (action == LEFT || action == RIGHT))
			Game.steer(0);
	}

	protected void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);
		if (state == RACE)
		{
			if (action == LEFT || action == RIGHT)
				Game.steer(action == LEFT ? -1 : 1);
			else if (keyCode == KEY_POUND)
				cheats[0] = true;
			else if (action == FIRE)
				pause();
		}
		else if (state == PAUSED)
		{
			if (action == FIRE)
				resume();
		}
		else if (state == RESULTS)
		{
			Game.release();
			SoundEngine.stopAll();
			state = MENU;
		}
		else if (state == MENU)
		{
			if (action == UP || action == DOWN)
				item = (item + (action == UP ? ITEM_EXIT : 1)) % (ITEM_EXIT + 1);
			else if (action == LEFT || action == RIGHT || action == FIRE)
				choose(action == LEFT ? -1 : 1, action == FIRE);
		}
	}

	// Changes the chosen row by step, or carries it out when fire is true.
	private void choose(int step, boolean fire)
	{
		if (item == ITEM_LEVEL)
			level = (level + step + levelTable.length) % levelTable.length;
		else if (item == ITEM_CAR)
			car = (car + step + Sprite.models.length) % Sprite.models.length;
		else if (item == ITEM_DIFFICULTY)
			difficulty = (difficulty + step + 2) % 3 + 1;
		else if (item == ITEM_SOUND)
		{
			SoundEngine.cycleMode();
			saveSettings();
		}
		else if (item == ITEM_VIBRATION)
		{
			SoundEngine.toggleVibration();
			saveSettings();
		}
		else if (fire && item == ITEM_RACE)
		{
			loadProgress = 0;
			state = LOADING;
			new Thread(this).start();
		}
		else if (fire && item == ITEM_EXIT)
		{
			SoundEngine.unloadSounds();
			App.exitApp();
		}
	}

	// Draws one line of text centred at y.
	private static void drawCentred(Graphics g, String text, int y)
	{
		Font.messageFont.drawString(text, 240 - Font.messageFont.stringWidth(text) >> 1, y, g);
	}

	protected void paint(Graphics g)
	{
		if (state == RACE)
		{
			Game.runFrame(g);
			return;
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (state == MENU)
		{
			String[] rows = {
				SoundLoader.getString(440) + ": " + SoundLoader.getString(levelTable[level][1]),
				SoundLoader.getString(441) + ": " + SoundLoader.getString(Sprite.models[car][0]),
				SoundLoader.getString(442) + ": " + SoundLoader.getString(459 + difficulty),
				SoundLoader.getString(443),
				SoundLoader.getString(444) + ": " + SoundLoader.getString(SoundEngine.getModeCode()),
				SoundLoader.getString(445) + ": " + SoundLoader.getString(SoundEngine.getVibrationCode()),
				SoundLoader.getString(446) };
			g.setColor(4210816);
			g.fillRect(0, 87 + item * 20, 240, 14);
			for (int i = 0; i < rows.length; i++)
				drawCentred(g, rows[i], 90 + i * 20);
		}
		else if (state == LOADING)
		{
			drawCentred(g, SoundLoader.getString(447), 140);
			g.setColor(16777215);
			g.drawRect(39, 159, 161, 9);
			// Game.startGame counts about 20 steps.
			g.fillRect(40, 160, (loadProgress > 20 ? 20 : loadProgress) * 8, 8);
		}
		else if (state == PAUSED)
			drawCentred(g, SoundLoader.getString(448), 156);
		else if (state == RESULTS)
		{
			drawCentred(g, SoundLoader.getString(449), 60);
			drawCentred(g, SoundLoader.getString(463) + " " + results[0] + "/7", 100);
			for (int lap = 1; lap <= 3; lap++)
				drawCentred(g, SoundLoader.getString(464) + " " + lap + " " + Game.formatTime(results[lap]), 110 + lap * 16);
			drawCentred(g, SoundLoader.getString(465) + " " + Game.formatTime(results[4]), 190);
			drawCentred(g, SoundLoader.getString(466) + " " + results[5], 210);
			drawCentred(g, SoundLoader.getString(467), 260);
		}
	}
}
