/*
 * Runs one race on a pseudo-3D road. startGame loads fonts, the level's segments, sky and backdrop
 * images, builds six EnemyShip rivals and the PlayerShip, then calls resetRound. runFrame, called
 * once per displayed frame, first advances a fixed-step simulation of 31 ms ticks until raceTime
 * catches up with accumulated wall-clock time: it sorts cars by position, updates them, resolves
 * collisions, tracks laps and fires the countdown. It then projects road rows from the camera into
 * scanBuffer and draws the sky, backdrop, road bands and track objects from far to near, followed
 * by the cars, HUD panels, rev gauge, map and queued overlays. All state is static, so init must
 * run before startGame and startGame before runFrame, while release drops the loaded resources.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game implements Controller
{
	/**
	 * Counts player contacts for which resolveCollision returned true; cleared by startGame and
	 * resetRound.
	 */
	public static int hits;
	public static int misses;
	/**
	 * Milliseconds simulated after the player has finished; once above 3000 the next frame calls
	 * GameCanvas.onRaceOver instead of drawing.
	 */
	public static int idleTicks;

	private static long lastFrameTime;
	/**
	 * Wall-clock milliseconds accumulated from -8000; the simulation runs 31 ms steps until
	 * raceTime reaches it.
	 */
	private static int targetTime;

	/**
	 * Simulated race clock in milliseconds, negative during the countdown and 0 at the start
	 * signal; it moves only in 31 ms steps.
	 */
	public static int raceTime;
	public static int[] lapTimes = new int[3];
	public static int totalTime;
	/**
	 * Overlays waiting to be shown, stored as adjacent pairs of content and a {start, duration, 0}
	 * timing array.
	 */
	private static Vector effectQueue;
	private static Image radarImage;
	/**
	 * Readout values eased toward the player's rpm and speed each frame rather than copied.
	 */
	private static int smoothRpm;
	private static int displaySpeed;
	
	/**
	 * Shared buffer that formatTime overwrites and returns, so its text must be used before the
	 * next call.
	 */
	private static StringBuffer textBuffer = new StringBuffer(8);
	
	public static PlayerShip player;
	/**
	 * Six rivals in fixed slots for collision checks; sprites holds the same objects plus the
	 * player, reordered every simulation step.
	 */
	private static EnemyShip[] enemies;
	private static Sprite[] sprites;
	/**
	 * Per-slot speed added to startGame's speedOffset; init fills it with -9100, -7280, -5460, 0,
	 * 1820 and 5460.
	 */
	private static int[] speedOffsets;
	public static int[] carSizes;
	/**
	 * Eleven rows of three values; rivals receive row numbers into it, chosen in startGame.
	 */
	public static int[][] paletteTable = {{1400, -8, -8}, {1176, 0, -24}, {1008, 0, 0}, {904, 7, 0}, {472, -8, -24}, {256, 0, 0}, {128, 0, 0}, {0, 0, 0}, {0, -232, -40}, {0, -224, -184}, {0, -240, 16}};
	private static int[] paletteSteps = {2, 2, 0, 0, 3, 3, 0, 0, 0, 0, 0};

	/**
	 * Track position of the camera, 2 * focalLength (256) behind the player, and its sideways
	 * offset.
	 */
	private static int cameraY;
	private static int cameraX;
	/**
	 * tilt follows the player's pitch and shake decays each step; both are subtracted from 256 to
	 * give horizon.
	 */
	public static int tilt;
	public static int shake;
	public static int horizon;
	public static int focalLength;
	
	private static int tileMarkerId;
	private static int tileEvenId;
	private static int tileOddId;
	
	/**
	 * Screen y and depth of the first row that drops below the row before it; horizonRow stays
	 * 8192 when no such row occurs in the frame.
	 */
	public static int horizonY;
	public static int horizonRow;
	
	private static int[] depthTable;
	/**
	 * Room for 15 projected rows of 11 ints; runFrame fills it near to far and reads it back far
	 * to near.
	 */
	private static int[] scanBuffer;
	
	/**
	 * ARGB copies of the two background images named by the level file, each bgWidth by bgHeight.
	 */
	private static int[] pixelsA;
	private static int[] pixelsB;
	private static int bgWidth;
	private static int bgHeight;
	
	/**
	 * Player's final place, 1 for first, fixed when the player passes the end of lap 3 and shown
	 * instead of the live rank afterwards.
	 */
	public static int playerPosition; 
	/**
	 * Cursor over the segment containing the camera's focal point: its index, start and end;
	 * altitude sums the sky offset of segments already passed.
	 */
	private static int trackIndex = 0;
	private static int trackStart = 0;
	private static Track currentTrack;
	private static int trackEnd;
	private static int altitude;
	private static Image tileEven = null;
	private static Image tileOdd = null;
	private static Image tileMarker = null;

	/**
	 * Allocates the shared tables used by later calls, so it must run before startGame.
	 */
	public static void init()
	{
		carSizes = new int[Sprite.models.length];
		scanBuffer = new int[170];
		depthTable = new int[241];
		initPerspective(256);
		speedOffsets = new int[6];
		int idx = 6;
		// Worked values: idx 0 gives -3 * 1820 + 3640 * (0 / 6 - 1) = -9100, idx 4 gives 1820 +
		// 3640 * (8 / 6 - 1) = 1820.
		while (idx-- > 0)
			speedOffsets[idx] = (idx - 3) * 1820 + 3640 * ((idx << 1) / 6 - 1);
		// Slot 5 would come out at 3640; the extra 1820 makes it 5460.
		speedOffsets[5] += 1820;
	}

	/**
	 * Loads everything in a fixed order, bumping GameCanvas.loadProgress after each stage; an
	 * exception not caught by an inner block abandons the remaining stages silently. difficulty
	 * below 2 picks rival kinds 9 to 17, below 3 kinds 3 to 8, otherwise 0 to 2.
	 */
	public static void startGame(int level, int car, int speedOffset, int difficulty)
	{
		try
		{
			hits = 0;
			misses = 0;
			idleTicks = 0;
			SoundLoader.commit();
			GameCanvas.loadProgress++;
			
			try
			{
				// Each of these four resources feeds one font and is unloaded as soon as its font
				// is built; each font has its own try, so one failure leaves the others to load.
				SoundLoader.load(0, 1);
				SoundLoader.load(1, 1);
				SoundLoader.load(2, 1);
				SoundLoader.load(3, 1);
				SoundLoader.commit();
			}
			catch (Exception e1) { }
			try
			{
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(SoundLoader.getData(0)));
				Font.mediumFont = Font.load(12, stream, -3, false, 0, 16777215);
				stream.close();
			}
			catch (Exception e1) { }
			SoundLoader.unload(0, 3);
			try
			{
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(SoundLoader.getData(1)));
				Font.largeFont = Font.load(15, stream, -2, false, 0, 16711744);
				stream.close();
			}
			catch (Exception e1) { }
			SoundLoader.unload(1, 3);
			try
			{
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(SoundLoader.getData(2)));
				Font.smallFont = Font.load(9, stream, -1, false, 0, 16777215);
				// reset rewinds the ByteArrayInputStream to its start, so the highlight font is
				// built from the same bytes as the small font with a different colour value.
				stream.reset();
				Font.highlightFont = Font.load(9, stream, -1, false, 0, 16711744);
				stream.close();
			}
			catch (Exception e1) { }
			SoundLoader.unload(2, 3);
			try
			{
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(SoundLoader.getData(3)));
				Font.gaugeFont = Font.load(10, stream, 0, false, 0, 16719904);
				stream.close();
			}
			catch (Exception e1) { }
			SoundLoader.unload(3, 3);
			// effectQueue must exist before resetRound, which clears it.
			effectQueue = new Vector();
			GameCanvas.prepareRace();
			GameCanvas.loadProgress++;

			SoundLoader.loadGroup(852025, 2);
			SoundLoader.commit();
			GameCanvas.loadProgress++;

			PlayerShip.loadResources();
			GameCanvas.loadProgress++;

			loadLevel(SoundLoader.getString(GameCanvas.levelTable[level][0]), GameCanvas.levelTable[level][2]);
			GameCanvas.loadProgress++;
			
			Obstacle.loadResources();
			GameCanvas.loadProgress++;
			Track.loadResources();
			GameCanvas.loadProgress++;
			Decoration.loadResources();
			GameCanvas.loadProgress++;
			
			// Slots are filled in pairs n and 5 - n, so three passes fill all six.
			enemies = new EnemyShip[6];
			int lo = 0;
			int hi = 2;
			if (difficulty < 2)
			{
				lo = 9;
				hi = 17;
			}
			else if (difficulty < 3)
			{
				lo = 3;
				hi = 8;
			}
			// The row index carries over from one rival to the next, so each rival's row depends
			// on the one before.
			int paletteRow = MathUtil.random() % paletteTable.length;
			int n = 0;
			for (; n < 3; n++)
			{
				int pos;
				// (22/6) is 3, so each pick steps 3 places around the 11-entry table and may add
				// paletteSteps. The sum never passes 10.
				paletteRow = (pos = (paletteRow + (paletteTable.length << 1) / 6) % paletteTable.length) + paletteSteps[pos];
				int kind = MathUtil.random() % (hi - lo + 1) + lo;
				enemies[n] = new EnemyShip(kind, speedOffsets[n] + speedOffset, paletteRow);
				GameCanvas.loadProgress++;
				int mirror;
				if ((mirror = 5 - n) != n)
				{
					int kind2 = MathUtil.random() % (hi - lo + 1) + lo;
					int pos2;
					// paletteTable.length/6 is 1, so the mirror takes the next table place plus its
					// paletteSteps.
					paletteRow = (pos2 = (paletteRow + paletteTable.length / 6) % paletteTable.length) + paletteSteps[pos2];
					enemies[mirror]= new EnemyShip(kind2, speedOffsets[mirror] + speedOffset, paletteRow);
				}
				GameCanvas.loadProgress++;
			}
			player = new PlayerShip(car, carSizes[car]);
			GameCanvas.loadProgress++;
			
			// Rivals occupy sprites[0] to sprites[5] and the player sprites[6] until the first
			// simulation step sorts them.
			sprites = new Sprite[enemies.length + 1];
			int count = enemies.length;
			while (count-- > 0)
				sprites[count] = enemies[count];
			sprites[enemies.length] = player;
			// resetRound places the cars and sets the clocks, so it needs player, enemies and
			// effectQueue in place.
			resetRound();
		}
		catch (Exception e1) { }
	}
	
	/**
	 * Reads big-endian ints from the named resource: a segment count, then per segment its length,
	 * curve, hill, backdrop, side and overlay colours, map points, decorations and obstacles,
	 * followed by the background image id and three sky tile ids. Each later stage has its own
	 * try, so a failure in one still lets the next run.
	 */
	private static void loadLevel(String name, int image)
	{
		int levelEnd = -1;
		
		try
		{
			DataInputStream stream;
			int count = (stream = new DataInputStream(Game.class.getResourceAsStream(name))).readInt();
			while (count-- > 0)
			{
				int length = stream.readInt();
				int curve = stream.readInt();
				int hill = stream.readInt();
				int backdropImage = stream.readInt();
				int backdropY = stream.readInt();
				int leftColor = stream.readInt();
				int rightColor = stream.readInt();
				int overlayColor = stream.readInt();
				Track track;
				Track.add(track = new Track(length, curve, hill));
				// A backdropImage of -1 means the segment gets no backdrop.
				if (backdropImage != -1)
					track.setBackdrop(backdropImage, backdropY);
				track.setSideColors(leftColor, rightColor);
				track.setOverlayColor(overlayColor);
				
				int pointCount = stream.readInt();
				while (pointCount-- > 0)
					track.addPoint(stream.readInt(), stream.readInt());
				
				int decoCount = stream.readInt();
				while (decoCount-- > 0)
				{
					int x = stream.readInt();
					int position = stream.readInt();
					int height = stream.readInt();
					Decoration decoration;
					(decoration = new Decoration()).read(stream);
					track.addDecoration(x, decoration, position, height);
				}
				
				// Each obstacle record has seven ints, plus an eighth when imageId is -1.
				int obstacleCount = stream.readInt();
				while (obstacleCount-- > 0)
				{
					int position = stream.readInt();
					int imageId = stream.readInt();
					int kind = stream.readInt();
					int x = stream.readInt();
					int width = stream.readInt();
					int height = stream.readInt();
					int lift = stream.readInt();
					// entries without an image (-1) carry their colour as one extra value
					if (imageId == -1)
					{
						int colour = stream.readInt();
						track.addObstacle(new Obstacle(position, imageId, kind, x, width, height, lift, colour));
					}
					else
					{
						track.addObstacle(new Obstacle(position, imageId, kind, x, width, height, lift));
					}
				}
			}
			// First of two consecutive background image ids; levelEnd stays -1 if reading stopped
			// before here.
			levelEnd = stream.readInt();
			tileMarkerId = stream.readInt();
			tileEvenId = stream.readInt();
			tileOddId = stream.readInt();
			stream.close();
		}
		catch (Exception e1) { }
		
		try
		{
			SoundLoader.load(levelEnd, 2);
			SoundLoader.load(levelEnd + 1, 2);
			SoundLoader.commit();
			GameCanvas.loadProgress++;
			bgWidth = SoundLoader.getImage(levelEnd).getWidth();
			bgHeight = SoundLoader.getImage(levelEnd).getHeight();
			pixelsA = new int[bgWidth * bgHeight];
			pixelsB = new int[bgWidth * bgHeight];
			// Pixels are copied out before each unload, so the arrays outlive the loader's images.
			SoundLoader.getImage(levelEnd).getRGB(pixelsA, 0, bgWidth, 0, 0, bgWidth, bgHeight);
			SoundLoader.unload(levelEnd, 3);
			// pixelsB is read with the first image's width and height.
			SoundLoader.getImage(levelEnd + 1).getRGB(pixelsB, 0, bgWidth, 0, 0, bgWidth, bgHeight);
			SoundLoader.unload(levelEnd + 1, 3);
			GameCanvas.loadProgress++;
			blurPixels(pixelsA, bgWidth);
			GameCanvas.loadProgress++;
		}
		catch (Exception e1) { }

		try
		{
			SoundLoader.load(tileMarkerId, 2);
			SoundLoader.load(tileEvenId, 2);
			SoundLoader.load(tileOddId, 2);
			SoundLoader.commit();
			GameCanvas.loadProgress++;
		}
		catch (Exception e1) { }
		try
		{
			radarImage = Track.mapImage(image);
			GameCanvas.loadProgress++;
		}
		catch (Exception e1) { }
		
		// References are taken before the unload below and held in the static fields.
		tileEven = SoundLoader.getImage(tileEvenId);
		tileOdd = SoundLoader.getImage(tileOddId);
		tileMarker = SoundLoader.getImage(tileMarkerId);
		try
		{
			SoundLoader.unload(tileMarkerId, 3);
			SoundLoader.unload(tileEvenId, 3);
			SoundLoader.unload(tileOddId, 3);
			SoundLoader.commit();
		}
		catch (Exception e1) { }
	}
	
	public static void clearTileImages()
	{
		tileEven = null;
		tileOdd = null;
		tileMarker = null;
	}
	
	/**
	 * Drops references to race resources and unloads both resource groups; startGame must rebuild
	 * them before runFrame or resetRound runs again.
	 */
	public static void release()
	{
		effectQueue = null;
		radarImage = null;
		clearTileImages();
		pixelsA = null;
		Obstacle.releaseResources();
		Decoration.releaseResources();
		Track.releaseResources();
		Font.mediumFont = null;
		Font.largeFont = null;
		Font.smallFont = null;
		Font.highlightFont = null;
		Font.gaugeFont = null;
		player = null;
		sprites = null;
		enemies = null;
		PlayerShip.bodyImage = null;
		PlayerShip.statusImage = null;
		PlayerShip.shadowImage = null;
		PlayerShip.wheelImage = null;
		PlayerShip.smokeImage = null;
		PlayerShip.sparkImage = null;
		PlayerShip.dustImage = null;
		PlayerShip.lightImage = null;
		PlayerShip.gearImages = null;
		PlayerShip.damageImage = null;
		PlayerShip.needleImage = null;
		PlayerShip.frameData = null;
		try
		{
			SoundLoader.unloadGroup(327872, 3);
			SoundLoader.unloadGroup(852025, 3);
			SoundLoader.commit();
			SoundLoader.commit();
		}
		catch (Exception e) { }
	}

	public static void steer(int amount)
	{
		player.steer(amount);
	}

	/**
	 * Takes the screen Graphics; the simulation runs zero or more whole steps depending on elapsed
	 * time, and the drawing shows the state after the last step unless the race-over hand-off
	 * fires first.
	 */
	public static void runFrame(Graphics graphics)
	{
		long now;
		int elapsed = (int)((now = System.currentTimeMillis()) - lastFrameTime);
		lastFrameTime = now;
		
		// Cheat flag 0 jumps the player to the end of lap 3 and invents three lap times from an
		// estimate based on lap length and maxSpeed, each given a random offset and rounded down
		// to 10 ms; clearing the flag makes this happen once.
		if (GameCanvas.cheats[0])
		{
			player.position = Track.lapLength() * 3;
			int baseSpeed = Track.lapLength() * 1000 / 60300 * 1000 / ((player.maxSpeed << 1) * 9 / 10240 * 1000 / 60 / 60);
			lapTimes[0] = baseSpeed + (MathUtil.random() % (baseSpeed / 16) - baseSpeed / 32);
			lapTimes[0] -= lapTimes[0] % 10;
			lapTimes[1] = baseSpeed + (MathUtil.random() % (baseSpeed / 16) - baseSpeed / 32);
			lapTimes[1] -= lapTimes[1] % 10;
			lapTimes[2] = baseSpeed + (MathUtil.random() % (baseSpeed / 16) - baseSpeed / 32);
			lapTimes[2] -= lapTimes[2] % 10;
			GameCanvas.cheats[0] = false;
		}
		// Capping at 1000 ms limits a long stall to about 32 steps of catch-up.
		if (elapsed > 1000)
			elapsed = 1000;
		
		targetTime += elapsed;
		// advance the simulation in fixed 31 ms steps
		while (raceTime < targetTime)
		{
			// sort by track position, leader first
			int length = sprites.length;
			// Each outer pass leaves the smallest position among sprites[0] to sprites[length] at
			// index length, so index 0 ends as the leader and index + 1 is a car's place.
			while (length-- > 0)
			{
				int j = length;
				while (j-- > 0)
				{
					if (sprites[length].position > sprites[j].position)
					{
						Sprite tmp = sprites[j];
						sprites[j] = sprites[length];
						sprites[length] = tmp;
					}
				}
			}
			
			// The player moves first; each rival then updates with the car just ahead in sorted
			// order, or null for the leader.
			player.update();
			for (int idx = 0; idx < sprites.length; idx++)
			{
				if (sprites[idx] != player)
				{
					EnemyShip enemy = (EnemyShip) sprites[idx];
					enemy.update(idx > 0 ? sprites[idx - 1] : null, player);
				}
			}
			
			// Only rear-end hits and side scrapes return true, so the fallback separations in
			// resolveCollision neither vibrate nor count.
			int slot = 6;
			while (slot-- > 0)
			{
				if (resolveCollision(player, enemies[slot]))
				{
					SoundEngine.vibrate(200);
					hits += 1;
				}
			}
			
			// Each pair of rivals is checked once, with first always the higher slot.
			int first = enemies.length;
			while (first-- > 1)
			{
				int second = first;
				while (second-- > 0)
					resolveCollision(enemies[first], enemies[second]);
			}
			
			// Target is pitch / 256 clamped to -128..64; tilt moves a quarter of the way per step,
			// e.g. 0 toward 64 gives 16, 28, 37. While shake is positive tilt snaps to the target,
			// and shake decays by 7/8, e.g. 16, 14, 12, 10.
			int tiltTarget;
			if ((tiltTarget = player.pitch >> 8) > 64)
				tiltTarget = 64;
			if (tiltTarget < -128)
				tiltTarget = -128;
			tilt = tilt * 3 + tiltTarget >> 2;
			if (shake > 0)
				tilt = tiltTarget;
			shake = shake * 7 >> 3;
			
			int lap;
			// lap counts whole laps covered. For laps 0 to 2 the entry is rewritten each step as
			// raceTime rounded down to 10 ms minus earlier laps, e.g. raceTime 65432 with lap 0 at
			// 30120 gives 35310; a lap 0 entry written before the start is negative. The first
			// step of lap 1 or 2 finds the entry still 0 and plays that lap's sound.
			if ((lap = player.position / Track.lapLength()) >= 0)
			{
				if (lap < 3)
				{
					if (lapTimes[lap] == 0)
					{
						if (lap == 1)
							SoundEngine.play(1, false);
						else if (lap == 2)
							SoundEngine.play(2, false);
					}
					lapTimes[lap] = raceTime - raceTime % 10;
					int prev = lap;
					while (prev-- > 0)
						lapTimes[lap] -= lapTimes[prev];
				}
				else if (player.getState() != 3)
				{
					queueOverlay(new Image[] {SoundLoader.getImage(197), SoundLoader.getImage(196)}, raceTime, 3000);
					player.setState(3);
					playerPosition = 0;
					int length2 = sprites.length;
					while (length2-- > 0)
					{
						if (sprites[length2] == player)
						{
							playerPosition = length2;
							break;
						}
					}
					if (++playerPosition == 1)
						SoundEngine.play(15, false);
					
					totalTime = 0;
					int t = 0;
					while (t < lapTimes.length)
						totalTime += lapTimes[t++];
					GameCanvas.onRaceFinished();
				}
				else
					idleTicks += 31;
			}
			
			// countdown before the start
			if (raceTime < 0 && raceTime + 31 >= 0)
			{
				queueOverlay(new Image[] {SoundLoader.getImage(197), SoundLoader.getImage(195)}, 0, 2000);
				SoundEngine.play(6, false);
				SoundEngine.deferSound(14, true);
				player.setState(2);
				int idx = 6;
				while (idx-- > 0)
					enemies[idx].setState(2);
			}
			if (raceTime < -2000 && raceTime + 31 >= -2000)
			{
				queueOverlay(new Image[] {SoundLoader.getImage(197), SoundLoader.getImage(192)}, -2000, 1500);
				SoundEngine.play(5, false);
			}
			if (raceTime < -4000 && raceTime + 31 >= -4000)
			{
				queueOverlay(new Image[] {SoundLoader.getImage(197), SoundLoader.getImage(193)}, -4000, 1500);
				SoundEngine.play(4, false);
			}
			if (raceTime < -6000 && raceTime + 31 >= -6000)
			{
				queueOverlay(new Image[] {SoundLoader.getImage(197), SoundLoader.getImage(194)}, -6000, 1500);
				SoundEngine.play(3, false);
			}
			raceTime += 31;
		}
		// On the frame the hand-off fires, nothing is drawn.
		if (idleTicks > 3000)
		{
			idleTicks = 0;
			GameCanvas.onRaceOver();
		}
		else
		{
			Graphics screen = graphics;
		
			// focalLength is 128 here, so the camera sits 256 behind the player; initPerspective
			// then rebuilds horizon from 256 minus tilt and shake.
			cameraY = player.position - (focalLength << 1);
			cameraX = player.lateral;
			initPerspective(256 - tilt - shake);
			// Advances the cursor, wrapping after the last segment, while the focal point is past
			// the current segment's end; altitude takes the finished segment's full sky offset,
			// curve * 240 / 1024 times length / 8 / 8192.
			while (focalLength + cameraY > trackEnd)
			{
				altitude -= ((currentTrack.curve * 240 >> 10) * currentTrack.length >> 3) / 8192;
				trackStart += currentTrack.length;
				currentTrack = Track.get(trackIndex = (trackIndex + 1) % Track.count());
				trackEnd = trackStart + currentTrack.length;
			}
			// Sky offset at the focal point: the total for passed segments plus the share of the
			// current segment already covered.
			int skyScroll = altitude - ((currentTrack.curve * 240 >> 10) * (focalLength + cameraY - trackStart) >> 3) / 8192;
			int curveSlope = 0;
			int curveX = 0;
			// Same hill expression the first row uses at the same position, so roadY0 comes out at
			// horizon up to rounding and farther rows are measured relative to the ground under
			// the camera.
			int hillBase = currentTrack.hill * (8192 - MathUtil.cos(4096 * (focalLength + cameraY - trackStart) / currentTrack.length) >> 3) >> 11;
			int hillSum = 0;
			Track segment = currentTrack;
			int segIndex = trackIndex;
			int segStart = trackStart;
			int segEnd = trackEnd;
			int skyShift = 0;
			int segDepth = focalLength;
			// Rows after the first sit at track positions that are multiples of 512, so stripes
			// stay fixed to the road. Example: cameraY 1000 gives rowIndex 2 and first depth 1536
			// - 1000 = 536, then 1048 up to 3608, seven rows before 4096.
			int rowIndex = (segDepth + cameraY) / 512;
			int depth = (rowIndex + 1 << 9) - cameraY;
			int top = 0;
			// each projected row holds 11 values: depth, scale, x, screen x, y, screen y,
			// segment index, segment start, row index, sky shift, lowest screen y so far
			int[] rows = scanBuffer;
			rows[top++] = focalLength;
			// Scale is 81920 / depth, e.g. 640 at depth 128, 160 at 512, 20 at 4096; screen values
			// are value * scale / 1024 plus the 120, 200 centre.
			int scale0 = rows[top++] = 81920 / focalLength;
			int roadY0 = horizon - ((segment.hill * (8192 - MathUtil.cos(4096 * (focalLength + cameraY - segStart) / segment.length)) >> 14) - hillBase);
			int minY = 320;
			rows[top++] = -cameraX;
			rows[top++] = (-cameraX * scale0 >> 10) + 120;
			rows[top++] = roadY0;
			rows[top++] = (roadY0 * scale0 >> 10) + 200;
			rows[top++] = segIndex;
			rows[top++] = segStart;
			rows[top++] = rowIndex;
			rows[top++] = 0;
			rows[top++] = 320;
			int prevY = 320;
			horizonY = 320;
			horizonRow = 8192;
			while (depth < 4096)
			{
				// Before a row past the current segment, the rest of that segment is integrated:
				// curveX gains its bend plus carried slope times distance, curveSlope its turn,
				// hillSum its full hill, skyShift its sky offset; one row may pass several short
				// segments.
				for (; depth + cameraY > segEnd && depth < 4096; segEnd = segStart + segment.length)
				{
					int dz = segEnd - segDepth - cameraY;
					curveX += (segment.curve * (8192 - MathUtil.cos(dz << 11 >> 13)) >> 13) + (dz * curveSlope >> 10);
					curveSlope += (MathUtil.sin(dz << 11 >> 13) >> 3) * segment.curve << 1 >> 13;
					segDepth = segEnd - cameraY;
					hillSum += segment.hill;
					skyShift -= ((segment.curve << 11 >> 10) * dz >> 3) / 8192;
					segStart += segment.length;
					segment = Track.get(segIndex = (segIndex + 1) % Track.count());
				}
				// Inside the current segment the same terms apply for the partial distance dz.
				int dz = depth - segDepth;
				int rowX = curveX + (segment.curve * (8192 - MathUtil.cos(dz << 11 >> 13)) >> 13) + (dz * curveSlope >> 10);
				int rowY = horizon - ((segment.hill * (8192 - MathUtil.cos(4096 * (depth + cameraY - segStart) / segment.length)) >> 14) - hillBase + hillSum);
				int rowShift = skyShift - ((segment.curve << 11 >> 10) * dz >> 3) / 8192;
				rows[top++] = depth;
				int scale = rows[top++] = 81920 / depth;
				rows[top++] = rowX - cameraX;
				rows[top++] = ((rowX - cameraX) * scale >> 10) + 120;
				rows[top++] = rowY;
				int screenY = rows[top++] = (rowY * scale >> 10) + 200;
				// Set only once per frame, at the first row lower on screen than the row before
				// it.
				if (prevY < screenY && horizonRow == 8192)
				{
					horizonY = screenY;
					horizonRow = depth;
				}
				// Each row stores the smallest screen y of itself and all nearer rows, which the
				// object draw calls receive.
				if (screenY < minY)
					minY = screenY;
				rows[top++] = segIndex;
				rows[top++] = segStart;
				rows[top++] = rowIndex;
				rows[top++] = rowShift;
				rows[top++] = minY;
				rowIndex++;
				depth += 512;
				prevY = screenY;
			}
			// The sky clip ends 5 px below the road's highest screen point.
			minY += 5;
			int drawY = currentTrack.backdropY;
			int imageId = currentTrack.backdropImage;
			int tileStart;
			// Wraps the offset into one 960 px strip, e.g. -100 becomes 860.
			if (skyScroll < 0)
				tileStart = skyScroll % 960 + 960;
			else
				tileStart = skyScroll % 960;
			screen.setClip(0, 0, 240, 320);
			int tileX = tileStart;
			int evenTile = 0;
			// step back to the first sky tile left of the screen
			while (tileX > 0)
			{
				// Within half a marker width of the left edge, the marker's width is stepped back
				// instead of a pair tile.
				if (tileX <= tileMarker.getWidth() / 2)
					tileX -= tileMarker.getWidth();
				else
				{
					tileX -= evenTile != 0 ? tileEven.getWidth() : tileOdd.getWidth();
					evenTile = evenTile == 0 ? 1 : 0;
				}
			}
			screen.setClip(0, 0, 240, minY);
			while (tileX < 240)
			{
				// The marker is drawn only at the strip's wrap point, tileStart or one strip to
				// its left; other places alternate even and odd tiles.
				if (tileX == tileStart || tileX == tileStart - 960)
				{
					// Anchor 20 is Graphics.TOP | Graphics.LEFT, as in every drawImage here.
					screen.drawImage(tileMarker, tileX, 0, 20);
					tileX += tileMarker.getWidth();
				}
				else
				{
					screen.drawImage(evenTile != 0 ? tileEven : tileOdd, tileX, 0, 20);
					tileX += evenTile != 0 ? tileEven.getWidth() : tileOdd.getWidth();
					evenTile = evenTile == 0 ? 1 : 0;
				}
			}
			if (imageId != -1)
			{
				Image image = SoundLoader.getImage(imageId);
				int backdropX;
				// Starts the backdrop at or left of 0, e.g. tileStart 860 with width 200 gives 60,
				// then -140; images 138 and 140 sit 10 px lower.
				if ((backdropX = tileStart % image.getWidth()) > 0)
					backdropX -= image.getWidth();
				
				if (imageId == 138)
					drawY += 10;
				if (imageId == 140)
					drawY += 10;
				for (; backdropX < 240; backdropX += image.getWidth())
					screen.drawImage(image, backdropX, drawY, 20);
			}
			// read the farthest row, then draw the road from far to near
			top--;
			// After three decrements top points at the last row's rowIndex, field 8; later steps
			// pick fields 6, 5, 3, 1 and 0, leaving top at that row's first field.
			top--;
			top--;
			int farRow = rows[top];
			top--;
			top--;
			int farSeg = rows[top];
			top--;
			int farScreenY = rows[top];
			top--;
			top--;
			int farScreenX = rows[top];
			top--;
			top--;
			int farScale = rows[top];
			top--;
			int farDepth = rows[top];
			// Object scanning starts at the last entry of the farthest row's segment.
			int objectIndex = Track.get(segIndex).getObjects().size() - 1;
			screen.setClip(0, 0, 240, 320);
			// Overlay colour is painted at most once per frame, and only if the farthest segment
			// has one.
			int overlayPending = segment.overlayColor != 0 ? 1 : 0;
			int[] frame;
			// The frame buffer is cleared to 0 every frame. It is drawn below as an image with
			// alpha, so untouched pixels stay transparent.
			int length = (frame = GameCanvas.frameBuffer).length;
			while (--length >= 0)
				frame[length] = 0;
			// Each pass treats the band between the far row and the next nearer row, then that
			// near row becomes the far row.
			while (top > 0)
			{
				top--;
				int nearMinY = rows[top];
				top--;
				int nearShift = rows[top];
				top--;
				int nearRow = rows[top];
				top--;
				int nearSegStart = rows[top];
				top--;
				int nearSeg = rows[top];
				top--;
				int nearScreenY = rows[top];
				top--;
				int nearY = rows[top];
				top--;
				int nearScreenX = rows[top];
				top--;
				int nearX = rows[top];
				top--;
				int nearScale = rows[top];
				top--;
				int nearDepth = rows[top];
				Track nearTrack = Track.get(nearSeg);
				Track farTrack = Track.get(farSeg);
				boolean dark = nearTrack.dark;
				Track colorTrack = farTrack;
				int stripeRow = farRow;
				int fromScale = farScale;
				int lineY = farScreenY;
				int fromX = farScreenX;
				int toScale = nearScale;
				int toY = nearScreenY;
				int toX = nearScreenX;
				Graphics roadGraphics = screen;
				int toWidth = toScale << 1;
				int fromWidth = fromScale << 1;
				// A band whose near row is not lower on screen than its far row, such as road
				// hidden past a crest, draws no road lines.
				if (lineY < toY)
				{
					// Width and centre advance per line in 10-bit fixed point, e.g. fromScale 20,
					// toScale 40 over 10 lines starts at 40 px and grows 4 px per line; toY is
					// clamped after the steps are set, so clamping leaves the slope unchanged.
					int widthDelta = toWidth - fromWidth;
					int xDelta = toX - fromX;
					int lines = toY - lineY;
					int width = fromWidth << 10;
					int centerX = fromX << 10;
					int widthStep = (widthDelta << 10) / lines;
					int xStep = (xDelta << 10) / lines;
					if (toY > 320)
						toY = 320;
					
					while (lineY++ < toY)
					{
						int center;
						// Asphalt spans centre plus or minus 0.625 of width, roadWidth being 1.25
						// width; lineWidth is width / 64, at least 1 px.
						int left = (center = centerX >> 10) - (width >> 11) - (width >> 13);
						int roadWidth = (width >> 10) + (width >> 12);
						int right = left + roadWidth;
						int lineWidth;
						if ((lineWidth = width >> 16) == 0)
							lineWidth = 1;
						if (left > 0)
						{
							roadGraphics.setColor(colorTrack.leftColor);
							roadGraphics.fillRect(0, lineY, left, 1);
							// With side colour -205450, the strip more than one road width out is
							// repainted 4210943.
							if (colorTrack.leftColor == -205450)
							{
								roadGraphics.setColor(4210943);
								if (left - roadWidth > 0)
									roadGraphics.fillRect(0, lineY, left - roadWidth, 1);
							}
						}
						if (right < 240)
						{
							roadGraphics.setColor(colorTrack.rightColor);
							roadGraphics.fillRect(right, lineY, 240 - right, 1);
							if (colorTrack.rightColor == -205450)
							{
								roadGraphics.setColor(4210943);
								if (right + roadWidth < 240)
									roadGraphics.fillRect(right + roadWidth, lineY, 240 - right - roadWidth, 1);
							}
						}
						// Asphalt is drawn 3 px wider each side, then white edge lines, lane lines
						// a quarter width from centre on odd stripe rows, and a double centre line
						// in 16777088.
						roadGraphics.setColor(dark ? 3554108 : 7108216);
						roadGraphics.fillRect(left - 3, lineY, roadWidth + 6, 1);
						roadGraphics.setColor(16777215);
						roadGraphics.fillRect(left, lineY, lineWidth, 1);
						roadGraphics.fillRect(right - lineWidth, lineY, lineWidth, 1);
						
						// stripeRow is the far row's rowIndex, so lane lines alternate every 512
						// units of track.
						if ((stripeRow & 1) > 0)
						{
							roadGraphics.fillRect(center - (width >> 12), lineY, lineWidth, 1);
							roadGraphics.fillRect(center + (width >> 12) - lineWidth, lineY, lineWidth, 1);
						}
						roadGraphics.setColor(16777088);
						roadGraphics.fillRect(center - lineWidth - lineWidth, lineY, lineWidth, 1);
						roadGraphics.fillRect(center + lineWidth, lineY, lineWidth, 1);
						width += widthStep;
						centerX += xStep;
					}
				}
				Vector objects;
				if ((objects = nearTrack.getObjects()) != null)
				{
					// The list is walked from its end; items in [nearDepth, farDepth) are drawn,
					// and the walk stops without decrementing at the first nearer item, which is
					// retried in the next band. A new segment restarts at its list end, so one
					// pass per frame covers everything only when entries run in position order.
					if (nearSeg != farSeg)
						objectIndex = objects.size() - 1;

					for (; objectIndex >= 0; objectIndex--)
					{
						Object item;
						if ((item = objects.elementAt(objectIndex)) instanceof Obstacle)
						{
							Obstacle obstacle;
							int itemDepth;
							if ((itemDepth = (obstacle = (Obstacle) item).position + nearSegStart - cameraY) >= nearDepth && itemDepth < farDepth)
								if (obstacle.kind == 0)
									obstacle.draw(nearScale, nearScreenX, nearScreenY, nearMinY);
								else if (obstacle.kind == 1)
									obstacle.drawBetween(nearScale, nearScreenX, nearScreenY, farScale, farScreenX, farScreenY, nearMinY);
							if (itemDepth < nearDepth)
								break;
						}
						else if (item instanceof int[][])
						{
							int[][] shape;
							int itemDepth;
							if ((itemDepth = (shape = (int[][]) item)[0][1] + nearSegStart - cameraY) >= nearDepth && itemDepth < farDepth)
								Decoration.draw(screen, shape, nearX, nearY, nearDepth, nearShift);
							if (itemDepth < nearDepth)
								break;
						}
					}
				}
				if (overlayPending != 0 && nearTrack.overlayColor != 0)
				{
					screen.setColor(nearTrack.overlayColor);
					// Box 3.75 * farScale + 2 wide, centred on nearScreenX, and farScale + 2 tall
					// ending 2 px below nearScreenY.
					screen.fillRect(nearScreenX - farScale * 1920 / 1024, nearScreenY - farScale, farScale * 3840 / 1024 + 2, farScale + 2);
					screen.setClip(0, 0, 240, 320);
					overlayPending = 0;
				}
				// The final argument is true only for the nearest band; the stripe flag is the far
				// row's parity.
				nearTrack.draw(screen, nearScreenX, nearScreenY, farScreenX, farScreenY, nearScale, farScale, (farRow & 1) > 0, nearMinY, top == 0);
				farRow = nearRow;
				farSeg = nearSeg;
				farScreenY = nearScreenY;
				farScreenX = nearScreenX;
				farScale = nearScale;
				farDepth = nearDepth;
			}
			screen.drawImage(Image.createRGBImage(GameCanvas.frameBuffer, 240, 320, true), 0, 0, 20);
			screen.setClip(0, 0, 240, 320);
			// Rivals paint in sorted order, leader first, and the player last, so no rival covers
			// it.
			int drawIdx = 0;
			while (drawIdx < sprites.length)
			{
				if (sprites[drawIdx] != player)
					sprites[drawIdx].paint(screen, cameraY, -cameraX);
				drawIdx++;
			}
			player.paint(screen, cameraY, -cameraX);

			// position panel
			Graphics hud = screen;
			Image panelTop = SoundLoader.getImage(58);
			Image panelFill = SoundLoader.getImage(57);
			int panelWidth = panelTop.getWidth();
			int panelHeight = panelTop.getHeight();
			hud.drawImage(panelTop, 240 - panelWidth, 3, 20);
			int fillY;
			// Each panel is the top image plus panelFill tiles repeated under a clip that cuts the
			// last tile to the needed height.
			int fillEnd = (fillY = panelHeight + 3) + 6 + Font.messageFont.height + Font.largeFont.height;
			hud.setClip(0, fillY, 240, fillEnd - fillY);
			int sectionY = fillY;
			for (; fillY < fillEnd; fillY += panelFill.getHeight())
				hud.drawImage(panelFill, 240 - panelWidth, fillY, 20);
			int labelY = sectionY + 2;
			hud.setClip(0, 0, 240, 320);
			Font.smallFont.drawString(SoundLoader.getString(451), 240 - panelWidth + 4, labelY, hud);
			int valueY = labelY + (Font.smallFont.height + 2);
			// The "/total" text starts three medium-font characters from the right edge, and the
			// rank is right-aligned against it.
			int slashX = 240 - Font.mediumFont.charWidth * 3;
			int rank = 0;
			int length1 = sprites.length;
			while (length1-- > 0)
			{
				if (sprites[length1] == player)
				{
					rank = length1;
					break;
				}
			}
			rank++;
			if (player.getState() == 3)
				rank = playerPosition;
			int racers = sprites.length;
			String rankText = Integer.toString(rank);
			Font.largeFont.drawString(rankText, slashX - Font.largeFont.stringWidth(rankText), valueY, hud);
			String racersText = new StringBuffer().append("/").append(racers).toString();
			Font.mediumFont.drawString(racersText, slashX, valueY + Font.largeFont.height - Font.mediumFont.height, hud);

			// lap times panel
			int lapsTop = valueY + (Font.largeFont.height + 2);
			hud.drawImage(panelTop, 240 - panelWidth, lapsTop, 20);
			int lapsFill;
			int lapsEnd = (lapsFill = lapsTop + panelHeight) + 10 + Font.smallFont.height * 3 + Font.smallFont.height;
			hud.setClip(0, lapsFill, 240, lapsEnd - lapsFill);
			int lapsStart = lapsFill;
			for (; lapsFill < lapsEnd; lapsFill += panelFill.getHeight())
				hud.drawImage(panelFill, 240 - panelWidth, lapsFill, 20);
			int lapsLabelY = lapsStart + 2;
			hud.setClip(0, 0, 240, 320);
			Font.smallFont.drawString(SoundLoader.getString(453), 240 - panelWidth + 4, lapsLabelY, hud);
			int lapY = lapsLabelY + (Font.smallFont.height + 2);
			int bestTime = Integer.MAX_VALUE;
			int bestLap = -1;
			int lapsDone;
			// Laps are counted from the camera and capped at 3; only finished laps with a positive
			// time compete, so the running lap is never highlighted.
			if ((lapsDone = cameraY / Track.lapLength()) > 3)
				lapsDone = 3;
			int check = lapsDone;
			while (check-- > 0)
			{
				if (lapTimes[check] > 0 && lapTimes[check] < bestTime)
				{
					bestLap = check;
					bestTime = lapTimes[bestLap];
				}
			}
			int lap = 0;
			while (lap < lapTimes.length)
			{
				// StringBuffer.delete clamps the end to the length, so passing the capacity
				// empties the buffer.
				if (textBuffer.capacity() > 0)
					textBuffer.delete(0, textBuffer.capacity());
				int lapTime;
				// Zero and negative entries show GameCanvas.blankTime.
				if ((lapTime = lapTimes[lap] < 0 ? 0 : lapTimes[lap]) != 0)
					formatTime(lapTime);
				else
					textBuffer.append(GameCanvas.blankTime);
				Font lapFont;
				(lapFont = lap == bestLap ? Font.highlightFont : Font.smallFont).drawString(textBuffer.toString(), 240 - lapFont.charWidth * 7, lapY, hud);
				lapY += lapFont.height + 2;
				lap++;
			}

			// player status panel
			hud.drawImage(panelTop, 240 - panelWidth, lapY, 20);
			int statusFill;
			int statusEnd = (statusFill = lapY + panelHeight) + 6 + Font.smallFont.height + PlayerShip.statusImage.getHeight();
			hud.setClip(0, statusFill, 240, statusEnd - statusFill);
			int statusStart = statusFill;
			for (; statusFill < statusEnd; statusFill += panelFill.getHeight())
				hud.drawImage(panelFill, 240 - panelWidth, statusFill, 20);
			int statusLabelY = statusStart + 2;
			hud.setClip(0, 0, 240, 320);
			Font.smallFont.drawString(SoundLoader.getString(452), 240 - panelWidth + 4, statusLabelY, hud);
			int statusY = statusLabelY + (Font.smallFont.height + 2);
			player.drawStatus(hud, statusY);
			hud.drawImage(panelTop, 240 - panelWidth, statusY + (PlayerShip.statusImage.getHeight() + 2), 20);

			// rev gauge and speed readout
			Image gaugeImage;
			int gaugeWidth = (gaugeImage = SoundLoader.getImage(59)).getWidth();
			int gaugeHeight = gaugeImage.getHeight();
			hud.drawImage(gaugeImage, 240 - gaugeWidth, 320 - gaugeHeight - 3, 20);
			hud.setColor(16777088);
			// rpm is capped at 1024, smoothed as (2 * old + new) / 3 and floored at 102; the angle
			// is 3072 + 5248 * smoothRpm / 1024, e.g. 3594 at 102 and 8320 at 1024.
			int rpm = player.rpm > 1024 ? 1024 : player.rpm;
			if ((smoothRpm = ((smoothRpm << 1) + rpm) / 3) < 102)
				smoothRpm = 102;
			int needleAngle;
			// Tip is MathUtil.cos and sin scaled by 32 / 8192; the two base corners lie a twelfth
			// of that vector behind the hub, on either side of it.
			int needleX = MathUtil.cos(needleAngle = (5248 * smoothRpm >> 10) + 3072) << 5 >> 13;
			int needleY = MathUtil.sin(needleAngle) << 5 >> 13;
			int gaugeX = 240 - gaugeWidth + 35;
			int gaugeY = 320 - gaugeHeight - 3 + 34;
			int baseX = needleY / 12;
			int baseY = needleX / 12;
			Font gauge = Font.gaugeFont;
			int speedDelta;
			// Display speed closes a quarter of the gap when it lags by more than 4, e.g. 0 toward
			// 400 gives 100, 175; otherwise, including every drop, it snaps to speed * 2. Shown
			// divided by 1024.
			if ((speedDelta = (player.speed << 1) - displaySpeed) > 4)
				displaySpeed += speedDelta >> 2;
			else
				displaySpeed = player.speed << 1;
			String speedText = Integer.toString(displaySpeed >> 10);
			gauge.drawString(speedText, 240 - gaugeWidth + 45 - gauge.stringWidth(speedText), 320 - gaugeHeight - 3 + 55, hud);
			gauge.drawString(player.gear == 0 ? "N" : Integer.toString(player.gear), 240 - gaugeWidth + 59, 320 - gaugeHeight - 3 + 46, hud);
			hud.fillTriangle(gaugeX + needleX, gaugeY + needleY, gaugeX - baseX - baseY, gaugeY + baseY - baseX, gaugeX + baseX - baseY, gaugeY - baseY - baseX);
			Image hubImage = SoundLoader.getImage(60);
			hud.drawImage(hubImage, gaugeX - hubImage.getWidth() / 2, gaugeY - hubImage.getHeight() / 2, 20);

			// track map with the player and the nearest rival, the one behind blinks
			hud.drawImage(radarImage, 2, 2, 20);
			// Rival is the leader, or the runner-up when the player leads; whichever of the two is
			// further along is drawn only while the blink bit is set, the other stays steady.
			Sprite rival = sprites[0];
			if (sprites[0] == player && sprites.length > 1)
				rival = sprites[1];
			Image rivalMark = SoundLoader.getImage(61);
			Image playerMark = SoundLoader.getImage(62);
			if (player.position > rival.position)
			{
				int[] rivalPoint = Track.mapPosition(rival.position);
				hud.drawImage(rivalMark, 2 + rivalPoint[0] - rivalMark.getWidth() / 2, 2 + rivalPoint[1] - rivalMark.getHeight() / 2, 20);
				// Bit 0x100 of raceTime flips every 256 ms, which drives the blink.
				if ((raceTime & 0x100) > 0)
				{
					int[] playerPoint = Track.mapPosition(player.position);
					hud.drawImage(playerMark, 2 + playerPoint[0] - playerMark.getWidth() / 2, 2 + playerPoint[1] - playerMark.getHeight() / 2, 20);
				}
			}
			else
			{
				int[] playerPoint = Track.mapPosition(player.position);
				hud.drawImage(playerMark, 2 + playerPoint[0] - playerMark.getWidth() / 2, 2 + playerPoint[1] - playerMark.getHeight() / 2, 20);
				if ((raceTime & 0x100) > 0)
				{
					int[] rivalPoint = Track.mapPosition(rival.position);
					hud.drawImage(rivalMark, 2 + rivalPoint[0] - rivalMark.getWidth() / 2, 2 + rivalPoint[1] - rivalMark.getHeight() / 2, 20);
				}
			}
			Image cornerImage = SoundLoader.getImage(70);
			hud.drawImage(cornerImage, 4, 316 - cornerImage.getHeight(), 20);
			// Overlays are drawn last, on top of the HUD.
			drawOverlays(screen);
		}
	}

	/**
	 * Separates two cars that touch and trades speed or sideways motion; returns true only for a
	 * rear-end hit or a side scrape. Cars more than 256 apart by Track.delta, or with no overlap
	 * between leftEdge and rightEdge, are left alone.
	 */
	private static boolean resolveCollision(Sprite first, Sprite second)
	{
		int gap;
		if ((gap = Track.delta(first.position, second.position)) > 256 || gap < -256)
			return false;
		if (first.leftEdge > second.rightEdge || first.rightEdge < second.leftEdge)
			return false;
		
		// rear-end hit: the car behind hands speed to the one in front
		if (gap > 0 && Track.delta(first.rearPos, second.frontPos) >= 0)
		{
			int diff = first.speed - second.speed;
			first.speed -= (diff << 1) / 3;
			second.speed += diff / 2;
			second.position += 256 - gap;
			return true;
		}
		// Mirror case; first moves on by 256 + gap, e.g. gap -100 moves it 156.
		if (gap < 0 && Track.delta(second.rearPos, first.frontPos) >= 0)
		{
			int diff = second.speed - first.speed;
			second.speed -= (diff << 1) / 3;
			first.speed += diff / 2;
			first.position += gap +256;
			return true;
		}
		// Side scrape with first on the left: both take the mean sideways speed and each is pushed
		// out by the full overlap. first.sideTarget is set before second's is computed from it.
		if (first.rightEdge > second.leftEdge && first.innerRight <= second.innerLeft)
		{
			int mid = (first.sideSpeed + second.sideSpeed) / 2;
			first.sideSpeed = mid;
			second.sideSpeed = mid;
			first.sideTarget = second.sideTarget - (second.leftEdge - second.innerLeft) / 2;
			second.sideTarget = first.sideTarget + (first.rightEdge - first.innerRight) / 2;
			first.lateral -= first.rightEdge - second.leftEdge;
			second.lateral += first.rightEdge - second.leftEdge;
			first.scrape(true, first.position < second.position);
			second.scrape(false, second.position < first.position);
			return true;
		}
		if (second.rightEdge > first.leftEdge && second.innerRight <= first.innerLeft)
		{
			int mid = (first.sideSpeed + second.sideSpeed) / 2;
			first.sideSpeed = mid;
			second.sideSpeed = mid;
			second.sideTarget = first.sideTarget - (first.leftEdge - first.innerLeft) / 2;
			first.sideTarget = second.sideTarget + (second.rightEdge - second.innerRight) / 2;
			first.lateral += second.rightEdge - first.leftEdge;
			second.lateral -= second.rightEdge - first.leftEdge;
			first.scrape(false, first.position < second.position);
			second.scrape(true, second.position < first.position);
			return true;
		}
		// Fallback: if farther apart along the track than sideways, second (gap positive) or first
		// moves on as above; otherwise both are set 298 apart around their midpoint and bump.
		// These outcomes return false.
		if ((gap > 0 ? gap : -gap) > (first.lateral > second.lateral ? first.lateral - second.lateral : second.lateral - first.lateral))
		{
			if (gap > 0)
				second.position += 256 - gap;
			else
				first.position += gap + 256;
		}
		else
		{
			int mid = (first.lateral + second.lateral) / 2;
			if (first.lateral > second.lateral)
			{
				second.lateral = mid - 149;
				first.lateral = mid + 149;
				first.bump(false, first.position < second.position);
				second.bump(true, second.position < first.position);
			}
			else
			{
				first.lateral = mid - 149;
				second.lateral = mid + 149;
				first.bump(true, first.position < second.position);
				second.bump(false, second.position < first.position);
			}
		}
		return false;
	}
	
	/**
	 * Resets focalLength to 128 and fills depthTable indices 1 to 240 for rows 120 down to -119;
	 * rows up to 3 get 1024 * (5 - row), e.g. 2048 at 3, and higher rows horizon * 80 / row -
	 * horizon * 80 / (row + 1), e.g. 1024 at row 4 with horizon 256.
	 */
	private static void initPerspective(int horizonHeight)
	{
		horizon = horizonHeight;
		focalLength = 128;
		for (int row = 120; row > -120; row--)
			if (row <= 3)
				depthTable[row + 120] = 1024 * (5 - row);
			else
				depthTable[row + 120] = horizon * 80 / row - horizon * 80 / (row + 1);
	}
	
	/**
	 * Writes milliseconds as MM'SS"hh into textBuffer and returns it, e.g. 83456 gives 01'23"45;
	 * hundredths are truncated, and 100 minutes or more give three minute digits.
	 */
	public static StringBuffer formatTime(int millis)
	{
	    if (textBuffer.capacity() > 0)
	        textBuffer.delete(0, textBuffer.capacity());
	    int minutes;
	    int tensMin = (minutes = millis / 60000) / 10;
	    int onesMin = minutes % 10;
	    int seconds;
	    int tensSec = (seconds = millis % 60000 / 1000) / 10;
	    int onesSec = seconds % 10;
	    int hundredths;
	    int tensHun = (hundredths = millis % 1000 / 10) / 10;
	    int onesHun = hundredths % 10;
	    textBuffer.append(tensMin);
	    textBuffer.append(onesMin);
	    textBuffer.append('\'');
	    textBuffer.append(tensSec);
	    textBuffer.append(onesSec);
	    textBuffer.append('"');
	    textBuffer.append(tensHun);
	    textBuffer.append(onesHun);
	    return textBuffer;
	}
	
	/**
	 * Restarts frame timing so time spent outside runFrame is not simulated on the next frame.
	 */
	public static void resetClock()
	{
		lastFrameTime = System.currentTimeMillis();
	}
	
	/**
	 * Clocks go to -8000, so the count marks at -6000, -4000, -2000 and the start at 0 come two
	 * seconds apart. Rivals go to 1024 through 3584 in 512 steps, odd slots at lateral 640 and
	 * even at -640; lap times are cleared so lap sounds fire again; the cursor returns to segment
	 * 0. Needs startGame's objects.
	 */
	public static void resetRound()
	{
		hits = 0;
		misses = 0;
		idleTicks = 0;
		raceTime = -8000;
		lastFrameTime = System.currentTimeMillis();
		targetTime = -8000;
		player.reset();
		smoothRpm = 0;
		displaySpeed = 0;
		player.setState(1);
		int idx = 0;
		while (idx < 6)
		{
			enemies[idx].placeAt(512 * (idx + 2), (idx & 1) > 0 ? 640 : -640);
			enemies[idx].setState(1);
			idx++;
		}
		effectQueue.removeAllElements();
        lapTimes[2] = 0;
        lapTimes[1] = 0;
        lapTimes[0] = 0;
		tilt = 0;
		trackStart = 0;
		trackIndex = 0;
	    currentTrack = Track.get(0);
	    trackEnd = trackStart + currentTrack.length;
	    altitude = 0;
	}
	
	/**
	 * drawOverlays depends on the content and timing elements staying adjacent.
	 */
	private static void queueOverlay(Image[] images, int start, int duration)
	{
		effectQueue.addElement(images);
		effectQueue.addElement(new int[] {start, duration, 0});
	}
	
	/**
	 * Strings are centred with Font.messageFont and images at screen centre, each image of a list
	 * on the same centre; an entry whose start is still ahead is drawn too, since only expiry is
	 * checked.
	 */
	private static void drawOverlays(Graphics graphics)
	{
		// the queue holds pairs: content, then {start, duration, 0}
		while (effectQueue.size() > 0)
		{
			Object entry = effectQueue.elementAt(0);
			int[] timing;
			// An entry expires once start plus duration falls behind raceTime. Only the first live
			// entry is drawn each frame, and an entry of any other type stops the loop without
			// being removed.
			if ((timing = (int[]) effectQueue.elementAt(1))[0] + timing[1] < raceTime)
			{
				effectQueue.removeElementAt(0);
				effectQueue.removeElementAt(0);
			}
			else if (entry instanceof String)
			{
				String text = (String) entry;
				Font font;
				int x = 240 - (font = Font.messageFont).stringWidth(text) >> 1;
				font.drawString(text, x, 320 - font.height >> 1, graphics);
				return;
			}
			else if (entry instanceof Image)
			{
				Image image = (Image) entry;
				graphics.drawImage(image, (240 - image.getWidth()) / 2, (320 - image.getHeight()) / 2, 20);
				return;
			}
			else if (entry instanceof Image[])
			{
				Image[] images = (Image[]) entry;
				for (int idx = 0; idx < images.length; idx++)
					graphics.drawImage(images[idx], (240 - images[idx].getWidth()) / 2, (320 - images[idx].getHeight()) / 2, 20);
				return;
			}
			break;
		}
	}
	
	// vertical five-tap box blur over rows of the given width
	private static int[] blurPixels(int[] pixels, int width)
	{
		int length;
		int[] result = new int[length = pixels.length];
		int column = width;
		while (column-- > 0)
		{
			// Each column is walked from the bottom row upward; neighbours two and one rows away
			// wrap through the array ends, so top rows mix with bottom rows.
			int index = length + column;
			while ((index -= width) > 0)
			{
				int red = pixels[index] >> 16 & 0xff;
				int green = pixels[index] >> 8 & 0xff;
				int blue = pixels[index] & 0xff;
				int twoAbove = (index - (width << 1) + length) % length;
				int redTwo = red + (pixels[twoAbove] >> 16 & 0xff);
				int greenTwo = green + (pixels[twoAbove] >> 8 & 0xff);
				int blueTwo = blue + (pixels[twoAbove] & 0xff);
				int oneAbove = (index - width + length) % length;
				int redThree = redTwo + (pixels[oneAbove] >> 16 & 0xff);
				int greenThree = greenTwo + (pixels[oneAbove] >> 8 & 0xff);
				int blueThree = blueTwo + (pixels[oneAbove] & 0xff);
				int oneBelow = (index + width) % length;
				int redFour = redThree + (pixels[oneBelow] >> 16 & 0xff);
				int greenFour = greenThree + (pixels[oneBelow] >> 8 & 0xff);
				int blueFour = blueThree + (pixels[oneBelow] & 0xff);
				int twoBelow = (index + (width << 1)) % length;
				int redFive = redFour + (pixels[twoBelow] >> 16 & 0xff);
				int greenFive = greenFour + (pixels[twoBelow] >> 8 & 0xff);
				int blueFive = blueFour + (pixels[twoBelow] & 0xff);
				// Each channel is the average of five samples, and alpha is forced opaque.
				result[index] = 0xff000000 | redFive / 5 << 16 | greenFive / 5 << 8 | blueFive / 5;
			}
		}
		return result;
	}
}
