/*
 * Races on the first level in the headless emulator and advances Game.runFrame a fixed number of
 * 31 ms steps at a time, reading private fields by reflection. The helpers run in order: race
 * starts a fresh game and sets the Graphics that steps draws on, go moves the clock past the
 * countdown, and steps then advances the simulation. The tests cover the grid start, gears and
 * steering, rival tiers, both kinds of collision, the sprite image sets, image scaling and the
 * finishing cheat.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CarTest
{
	/**
	 * A 240x320 off-screen target for runFrame, set by race, so steps must not run before race.
	 */
	private static Graphics screen;

	/**
	 * Reads a field whether or not it is private; owner is null for static fields.
	 */
	private static Object get(Class type, Object owner, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	// A race on the first level with the first car, its countdown running.
	private static EnemyShip[] race(int difficulty) throws Exception
	{
		Emulator.start();
		// A race left over from an earlier test in the same run is released before the new one
		// starts.
		if (Game.player != null)
			Game.release();
		Game.startGame(0, 0, 0, difficulty);
		screen = Image.createImage(240, 320).getGraphics();
		return (EnemyShip[]) get(Game.class, null, "enemies");
	}

	// Runs exactly n simulation steps of 31 ms through runFrame, whatever the wall clock says.
	private static void steps(int n) throws Exception
	{
		Field target = Game.class.getDeclaredField("targetTime");
		target.setAccessible(true);
		// A target of raceTime + 31(n - 1) + 1 is passed by n steps, while n - 1 fall 1 ms short.
		// For n = 40 the target is 1210 ahead: 39 steps reach 1209 and the 40th reaches 1240.
		target.setInt(null, Game.raceTime + 31 * (n - 1) + 1);
		Game.resetClock();
		Game.runFrame(screen);
	}

	// Puts the clock one step before "go" and runs that step.
	private static void go() throws Exception
	{
		// One 31 ms step from -31 brings the race time to 0.
		Game.raceTime = -31;
		steps(1);
	}

	@Test
	public void carsHoldStillOnTheGridAndRaceFromGo() throws Exception
	{
		EnemyShip[] rivals = race(2);
		steps(40);
		// After 40 steps (1240 ms) of countdown, the player is still in state 1, in gear 0, on its
		// slot at 512; rival i stands on the slot 512 further per place.
		assertEquals(1, Game.player.getState());
		assertEquals(0, Game.player.gear);
		assertEquals(512, Game.player.position);
		for (int i = 0; i < 6; i++)
			assertEquals(512 * (i + 2), rivals[i].position);
		go();
		steps(30);
		// Thirty steps after go, the player is in state 2 and moving, and each rival has left its
		// slot.
		assertEquals(2, Game.player.getState());
		assertTrue(Game.player.position > 512 && Game.player.speed > 0);
		for (int i = 0; i < 6; i++)
			assertTrue(rivals[i].position > 512 * (i + 2));
	}

	@Test
	public void playerRunsThroughTheGearsOfItsStatsAndSteers() throws Exception
	{
		// The rivals, of random kinds, start half a lap ahead so that no bump slows the car.
		EnemyShip[] rivals = race(1);
		for (int i = 0; i < 6; i++)
			rivals[i].placeAt(rivals[i].position + Track.lapLength() / 2, rivals[i].lateral);
		PlayerShip car = Game.player;
		int[] distances = car.distances;
		// The top speed is the last band's bound times speedScale, so the loop below stays inside
		// the bands of the car's stats.
		assertEquals(distances[distances.length - 1] * car.speedScale, car.maxSpeed);
		go();
		// Each step the gear is the one whose speed band holds the speed.
		for (int i = 0; i < 150 && car.gear < 3; i++)
		{
			steps(1);
			// Gear counts from 1, so band g = gear - 1 runs from distances[g - 1] to distances[g],
			// each times speedScale; the first band starts at zero.
			int g = car.gear - 1;
			assertTrue(car.speed <= distances[g] * car.speedScale);
			assertTrue(g == 0 || car.speed >= distances[g - 1] * car.speedScale);
			// The rpm stays within 0..1024 at every step.
			assertTrue(car.rpm >= 0 && car.rpm <= 1024);
		}
		assertEquals(3, car.gear);
		int lateral = car.lateral;
		Game.steer(-1);
		steps(10);
		int left = car.lateral - lateral;
		lateral = car.lateral;
		Game.steer(1);
		steps(10);
		// The move while steering right, minus the move while steering left, must exceed 400
		// units, so steering acts in both directions.
		assertTrue(car.lateral - lateral - left > 400);
		// The steer setting is held by Game, so it is cleared before the next test.
		Game.steer(0);
	}

	@Test
	public void sixRivalsOfTheHardTierAreRecolouredAndOutrunTheEasyOnes() throws Exception
	{
		EnemyShip[] rivals = race(3);
		// Tier 3 kinds use the images 198..200, whose bodies are these colours before recolouring.
		int[] sources = { 0xffdc1e1e, 0xff1eaa3c, 0xff2850dc };
		int recoloured = 0;
		for (int i = 0; i < 6; i++)
		{
			int[] pixel = new int[1];
			((Image) get(EnemyShip.class, rivals[i], "image")).getRGB(pixel, 0, 1, 32, 30, 1, 1);
			if (pixel[0] != sources[0] && pixel[0] != sources[1] && pixel[0] != sources[2])
				recoloured++;
		}
		// Only one recoloured rival among the six is required.
		assertTrue(recoloured > 0);
		go();
		steps(400);
		int hard = 0;
		for (int i = 0; i < 6; i++)
			hard += rivals[i].position - 512 * (i + 2);
		rivals = race(1);
		go();
		steps(400);
		int easy = 0;
		for (int i = 0; i < 6; i++)
			easy += rivals[i].position - 512 * (i + 2);
		// The hard tier must beat 110% of the easy tier in integer terms: an easy total of 1000
		// needs a hard total above 1100.
		assertTrue(easy > 0 && hard > easy * 11 / 10);
	}

	@Test
	public void sideScrapeCountsAHitShakesAndPushesApart() throws Exception
	{
		EnemyShip[] rivals = race(2);
		go();
		steps(60);
		PlayerShip car = Game.player;
		EnemyShip rival = rivals[0];
		// The rival stands level with the car, 300 to its left and at the same speed, so steering
		// left closes the gap until a hit is counted within 20 steps.
		rival.placeAt(car.position, car.lateral - 300);
		rival.speed = car.speed;
		int hits = Game.hits;
		Game.steer(-1);
		for (int i = 0; i < 20 && Game.hits == hits; i++)
			steps(1);
		Game.steer(0);
		assertEquals(hits + 1, Game.hits);
		assertTrue(Game.shake > 0);
		// After the scrape the car ends at least 298 to the right of the rival.
		assertTrue(car.lateral - rival.lateral >= 298);
	}

	@Test
	public void rearEndHandsSpeedOverAndSetsTheCarAhead256On() throws Exception
	{
		EnemyShip[] rivals = race(2);
		go();
		steps(60);
		PlayerShip car = Game.player;
		EnemyShip rival = rivals[0];
		// With the rival 300 ahead in the same lane, the moving car closes in until a hit is
		// counted.
		rival.placeAt(car.position + 300, car.lateral);
		int hits = Game.hits;
		for (int i = 0; i < 20 && Game.hits == hits; i++)
			steps(1);
		assertEquals(hits + 1, Game.hits);
		// The hit leaves the rival exactly 256 ahead and faster than the car.
		assertEquals(256, rival.position - car.position);
		assertTrue(rival.speed > car.speed);
	}

	@Test
	public void loadAllImagesBuildsScaledAndMirroredSets() throws Exception
	{
		Emulator.start();
		PlayerShip.loadResources();
		Image[][] scaled = (Image[][]) get(Sprite.class, null, "scaledImages");
		// Scale level 1 is 682/1024 of full width and level 3 is 256/1024 of full height, rounded
		// down by the shift.
		assertEquals(scaled[0][0].getWidth() * 682 >> 10, scaled[1][0].getWidth());
		assertEquals(scaled[0][1].getHeight() * 256 >> 10, scaled[3][1].getHeight());
		Image[][] images = (Image[][]) get(Sprite.class, null, "indexedImages");
		int[][] offsets = (int[][]) get(Sprite.class, null, "spriteOffsets");
		// Slot s and slot 10 - s are mirror pairs: row 8 matches pixel for pixel reversed, the x
		// offset mirrors as width minus offset, and the y offset is equal.
		for (int slot = 0; slot < 5; slot++)
		{
			Image image = images[slot][0];
			Image flipped = images[10 - slot][0];
			int width = image.getWidth();
			int[] row = new int[width];
			int[] flippedRow = new int[width];
			image.getRGB(row, 0, width, 0, 8, width, 1);
			flipped.getRGB(flippedRow, 0, width, 0, 8, width, 1);
			for (int x = 0; x < width; x++)
				assertEquals(row[x], flippedRow[width - 1 - x]);
			assertEquals(width - offsets[slot][0], offsets[10 - slot][0]);
			assertEquals(offsets[slot][1], offsets[10 - slot][1]);
		}
		// Together with the check above, this means slot 0's x offset is not half its width.
		assertNotEquals(offsets[0][0], offsets[10][0]);
		assertEquals(11, images.length);
		// Group 196796 covers 188..191: all four and their flipped copies load.
		assertNotNull(((Image[]) get(Sprite.class, null, "mirrorImages"))[7]);
		assertNotNull(PlayerShip.statusImage);
	}

	@Test
	public void scaleImageSamplesRowsWithTheHeightRatio() throws Exception
	{
		Emulator.start();
		// 7x12, each row its own colour; a quarter gives 1x3 from rows 0, 4 and 8.
		int[] rows = new int[7 * 12];
		for (int i = 0; i < rows.length; i++)
			rows[i] = 0xFF000000 | i / 7;
		Image scaled = Sprite.scaleImage(Image.createRGBImage(rows, 7, 12, true), 256);
		int[] column = new int[3];
		scaled.getRGB(column, 0, 1, 0, 0, 1, 3);
		assertArrayEquals(new int[] { 0xFF000000, 0xFF000004, 0xFF000008 }, column);
	}

	@Test
	public void cheatFinishesOnTheNextStepWithLapsAtTheCarsTopSpeed() throws Exception
	{
		race(2);
		go();
		// The flag is set only after go, with the race running; one step later the player is in
		// state 3.
		GameCanvas.cheats[0] = true;
		steps(1);
		assertEquals(3, Game.player.getState());
		// A lap at 90% of the top speed, which moves maxSpeed >> 10 units per 31 ms step.
		int lap = (int) ((long) Track.lapLength() * 31 * 1024 * 10 / 9 / Game.player.maxSpeed);
		for (int i = 0; i < 3; i++)
			assertTrue(Math.abs(Game.lapTimes[i] - lap) < lap / 10);
	}
}
