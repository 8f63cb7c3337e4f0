import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TrackTest
{
	@Test
	public void startGameBuildsTheLapFromTheLevelFile() throws Exception
	{
		Emulator.start();
		Game.release();
		Game.startGame(0, 0, 0, 1);
		assertEquals(9, Track.count());
		assertEquals(65536, Track.lapLength());
		assertEquals(6000, Track.get(1).curve);
		assertEquals(1200, Track.get(2).hill);
		assertEquals(130, Track.get(0).backdropImage);
		assertEquals(-205450, Track.get(0).rightColor);
		// The tunnel segment has the overlay and the dark road; the others have neither.
		assertTrue(Track.get(6).dark);
		assertFalse(Track.get(5).dark);
		// Segment 0 lists its decorations at 6144, 2048 and its obstacles at 4608, 1536: they come
		// out ordered by position, whatever their order in the file.
		Vector objects = Track.get(0).getObjects();
		assertEquals(4, objects.size());
		assertEquals(1536, ((Obstacle) objects.elementAt(0)).position);
		assertEquals(2048, ((int[][]) objects.elementAt(1))[0][1]);
		assertEquals(4608, ((Obstacle) objects.elementAt(2)).position);
		assertEquals(6144, ((int[][]) objects.elementAt(3))[0][1]);
		// The map is drawn on the 60x60 background 120 with the outline through the points.
		Image map = Track.mapImage(120);
		int[] pixel = new int[1];
		map.getRGB(pixel, 0, 1, 8, 30, 1, 1);
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
		map.getRGB(pixel, 0, 1, 30, 30, 1, 1);
		assertEquals(0x203040, pixel[0] & 0xFFFFFF);
		// A race left and started again does not stack a second copy of the level.
		Game.release();
		assertEquals(0, Track.count());
		Game.startGame(1, 0, 0, 1);
		assertEquals(73728, Track.lapLength());
		Game.release();
	}

	@Test
	public void deltaWrapsAcrossTheLapEnd() throws Exception
	{
		buildLap();
		// A car just past the line is ahead of one just before it, on any lap.
		assertEquals(150, Track.delta(8000 - 100, 50));
		assertEquals(-150, Track.delta(50, 8000 - 100));
		assertEquals(150, Track.delta(2 * 8000 - 100, 3 * 8000 + 50));
		assertEquals(-300, Track.delta(8000 + 300, 0));
	}

	@Test
	public void mapPositionFollowsTheOutlineOverAnyLap() throws Exception
	{
		buildLap();
		assertArrayEquals(new int[] { 0, 0 }, Track.mapPosition(0));
		assertArrayEquals(new int[] { 20, 0 }, Track.mapPosition(2000));
		// Half way is segment 1's first point; half of segment 1 further on is its second point.
		assertArrayEquals(new int[] { 40, 0 }, Track.mapPosition(4000));
		assertArrayEquals(new int[] { 40, 20 }, Track.mapPosition(2 * 8000 + 5000));
		// The last segment runs back to the first point; negative positions wrap.
		assertArrayEquals(new int[] { 10, 10 }, Track.mapPosition(-1000));
	}

	@Test
	public void objectsComeOrderedByPosition() throws Exception
	{
		buildLap();
		Track track = Track.get(0);
		Decoration shape = new Decoration();
		shape.read(new DataInputStream(new ByteArrayInputStream(new byte[4])));
		track.addObstacle(new Obstacle(3000, -1, 0, 0, 100, 100, 0, -1));
		track.addDecoration(-2000, shape, 500, 0);
		track.addObstacle(new Obstacle(1000, -1, 1, 0, 100, 0, 0, -1));
		track.addDecoration(2000, shape, 2000, 0);
		Vector objects = track.getObjects();
		assertEquals(1000, ((Obstacle) objects.elementAt(1)).position);
		assertEquals(500, ((int[][]) objects.elementAt(0))[0][1]);
		assertEquals(2000, ((int[][]) objects.elementAt(2))[0][1]);
		assertEquals(3000, ((Obstacle) objects.elementAt(3)).position);
	}

	@Test
	public void obstaclesScaleWithTheRowAndHideBehindACrest() throws Exception
	{
		Emulator.start();
		int[] frame = GameCanvas.frameBuffer;
		java.util.Arrays.fill(frame, 0);
		// 1024 wide and tall at scale 51 (depth 1600) is 51 pixels; minY 180 is a crest line.
		new Obstacle(0, -1, 0, 0, 1024, 1024, 0, 0xFFFF0000).draw(51, 120, 200, 180);
		assertEquals(0xFFFF0000, frame[179 * 240 + 120]);
		assertEquals(0xFFFF0000, frame[150 * 240 + 95]);
		assertEquals(0, frame[148 * 240 + 120]);
		assertEquals(0, frame[150 * 240 + 146]);
		assertEquals(0, frame[185 * 240 + 120]);
		// A flat band over a strip follows the strip from its far row to its near row.
		java.util.Arrays.fill(frame, 0);
		new Obstacle(0, -1, 1, 0, 2048, 0, 0, 0xFFFFFFFF).drawBetween(100, 120, 250, 20, 120, 210, 320);
		assertEquals(-1, frame[211 * 240 + 120 + 18]);
		assertEquals(0, frame[211 * 240 + 120 + 30]);
		assertEquals(-1, frame[248 * 240 + 120 + 90]);
		assertEquals(0, frame[205 * 240 + 120]);
	}

	// A lap of 8000 over three segments with the map outline (0,0) (40,0) (40,20) (20,20).
	private static void buildLap() throws Exception
	{
		Emulator.start();
		Track.releaseResources();
		Track first = new Track(4000, 0, 0);
		Track second = new Track(2000, 0, 0);
		Track third = new Track(2000, 0, 0);
		first.addPoint(0, 0);
		second.addPoint(40, 0);
		second.addPoint(40, 20);
		third.addPoint(20, 20);
		Track.add(first);
		Track.add(second);
		Track.add(third);
	}
}
