import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A rival car. Its kind picks a row of Sprite.frameDataA: column 0 is its image, recoloured with
 * a Game.paletteTable row, and column 5 the stats record whose gears it drives through. It keeps
 * its line across the road, pulls out to pass a slower car ahead and eases off when that car is
 * too near, and it is drawn scaled by its distance from the camera.
 */
public final class EnemyShip extends Sprite
{
	private Image image;
	private Image scaled;
	private int scaledSize;
	private int topSpeed;
	private int state;

	/**
	 * The top gear's top speed is cut to 80, 90 or 100 percent by the kind's tier (1, 2 or 3),
	 * and speedOffset, in speed units, is added to it.
	 */
	public EnemyShip(int kind, int speedOffset, int paletteRow)
	{
		int[] row = frameDataA[kind];
		SoundLoader.queue(row[0], 1);
		SoundLoader.loadQueued();
		image = loadImage(row[0], paletteRow);
		// The recolouring changes the loaded bytes in place, so they are freed at once and the
		// next rival of the same car reads them afresh.
		SoundLoader.release(row[0], 3);
		SoundLoader.loadQueued();
		setConfig(loadStats(row[5]));
		topSpeed = distances[distances.length - 1] * speedScale / 10 * (7 + getTier(kind)) + speedOffset;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	/**
	 * One 31 ms step; the car moves only while racing (state 2). It is closing in on the car ahead
	 * when that car is less than 1024 ahead, slower, and less than 400 away across the road: it
	 * then aims to pass 512 beside it, on the side of the road's middle, and eases off while the
	 * gap is under 512. player is not used: the player is one of the cars ahead.
	 */
	public void update(Sprite ahead, PlayerShip player)
	{
		if (state == 2)
		{
			boolean closing = false;
			boolean near = false;
			if (ahead != null)
			{
				int gap = Track.delta(position, ahead.position);
				int across = ahead.lateral - lateral;
				closing = gap > 0 && gap < 1024 && speed > ahead.speed && across < 400 && across > -400;
				near = closing && gap < 512;
				if (closing)
					sideTarget = ahead.lateral > 0 ? ahead.lateral - 512 : ahead.lateral + 512;
			}
			updateState(closing, near);
			updateMotion(closing, near);
		}
		updateBounds();
	}

	/**
	 * Speed through the gears up to topSpeed, as the player's car: each gear adds its span of
	 * speed divided by durations[g] per step. Near the car ahead it loses 1/32 per step instead.
	 */
	public void updateState(boolean closing, boolean near)
	{
		if (near)
		{
			speed -= speed >> 5;
			return;
		}
		int g = gearIndex();
		speed += (distances[g] - (g > 0 ? distances[g - 1] : 0)) * speedScale / durations[g];
		if (speed > topSpeed)
			speed = topSpeed;
	}

	/**
	 * The sideways speed follows an eighth of the distance to sideTarget (kept within 1024 of the
	 * middle, at most 32 per step) by a quarter of the difference per step, and the car moves
	 * speed >> 10 along the track.
	 */
	public void updateMotion(boolean closing, boolean near)
	{
		if (sideTarget > 1024)
			sideTarget = 1024;
		if (sideTarget < -1024)
			sideTarget = -1024;
		int want = (sideTarget - lateral) / 8;
		if (want > 32)
			want = 32;
		if (want < -32)
			want = -32;
		sideSpeed = (sideSpeed * 3 + want) / 4;
		lateral += sideSpeed;
		position += speed >> 10;
	}

	/**
	 * Projects the car's centre from the camera (scale 81920 / depth) onto the road line
	 * Game.horizon below the eye, ignoring curves and hills. The car is hidden nearer than
	 * focalLength, beyond 4096 and behind a crest (Game.horizonRow). Its image has its own size at
	 * depth 256, like the player's car, and is scaled down beyond; nearer it keeps that size,
	 * since scaleImage only shrinks. The size is rounded to 1/32 so that a new copy is made only
	 * when it changes.
	 */
	public void paint(Graphics g, int cameraY, int cameraX)
	{
		int depth = Track.delta(cameraY, position);
		if (depth < Game.focalLength || depth > 4096 || depth >= Game.horizonRow)
			return;
		int scale = 81920 / depth;
		int size = scale * 16 / 5 & ~31;
		if (size > 1024)
			size = 1024;
		if (size != scaledSize)
		{
			scaled = scaleImage(image, size);
			scaledSize = size;
		}
		int x = ((lateral + cameraX) * scale >> 10) + 120;
		int y = (Game.horizon * scale >> 10) + 200;
		g.drawImage(scaled, x - scaled.getWidth() / 2, y - scaled.getHeight(), 20);
	}
}
