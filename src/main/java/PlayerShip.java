import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The player's car. It drives through the gears that setConfig builds from the chosen model's
 * stats record, steers with the keys, is pushed outward in curves and tilts the camera with the
 * road's slope. It is drawn in front of the camera from Sprite's shared car images, and it draws
 * the race screen's status panel.
 */
public final class PlayerShip extends Sprite
{
	// Of these images only statusImage is drawn; the others stay null.
	public static Image bodyImage, statusImage, shadowImage, wheelImage, smokeImage, sparkImage, dustImage, lightImage, damageImage, needleImage;
	public static Image[] gearImages;
	public static int[][] frameData;
	// maxSpeed is the top gear's top speed in speed units. pitch is the road's slope under the
	// car, negative uphill. rpm runs from 0 to 1024 through each gear, and gear counts from 1,
	// with 0 (neutral) until the car first moves.
	public int maxSpeed, pitch, rpm, gear;

	private int state;
	private int steering;
	private int sparkTimer;
	private boolean sparkRight;

	/**
	 * model is a row of Sprite.models, whose stats record sets the gears. A size above 0 gives
	 * the car the wide collision box.
	 */
	public PlayerShip(int model, int size)
	{
		setConfig(loadStats(models[model][1]));
		maxSpeed = distances[distances.length - 1] * speedScale;
		isLarge = size > 0;
	}

	/**
	 * Loads the shared car images (the statusImage is image 216, which loadAllImages loads with
	 * them).
	 */
	public static void loadResources()
	{
		loadAllImages();
		statusImage = SoundLoader.getImage(216);
		SoundLoader.release(216, 3);
	}

	/**
	 * One 31 ms step. The car holds still on the grid (state 1), and once it has finished
	 * (state 3) the keys no longer drive it.
	 */
	public void update()
	{
		boolean left = state == 2 && steering < 0;
		boolean right = state == 2 && steering > 0;
		if (state != 1)
		{
			updateState(left, right);
			updateMotion(left, right);
		}
		updateBounds();
	}

	// -1 while left is held, 1 for right, 0 when released.
	public void steer(int amount)
	{
		steering = amount;
	}

	// The player's grid place is the one behind the rivals' first, on the right.
	public void reset()
	{
		placeAt(512, 640);
		steering = 0;
		sparkTimer = 0;
		pitch = 0;
		rpm = 0;
		gear = 0;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public int getState()
	{
		return state;
	}

	/**
	 * The panel image right-aligned at 240, with a damage bar that grows by 2 pixels per hit until
	 * it fills the panel.
	 */
	public void drawStatus(Graphics g, int y)
	{
		int width = statusImage.getWidth();
		g.drawImage(statusImage, 240 - width, y, 20);
		int bar = Game.hits * 2;
		if (bar > width - 8)
			bar = width - 8;
		g.setColor(16719904);
		g.fillRect(244 - width, y + statusImage.getHeight() / 2 - 2, bar, 4);
	}

	/**
	 * Speed through the gears. The gear is the first whose top speed, distances[g] * speedScale,
	 * lies above the speed (the top gear holds at maxSpeed), and each step adds the gear's span
	 * of speed divided by durations[g], so a gear takes about durations[g] steps to pass. Off the
	 * road (beyond lateral 1280 either side) the speed is held to a third of maxSpeed, and after
	 * the finish the car coasts to a stop.
	 */
	public void updateState(boolean left, boolean right)
	{
		if (sparkTimer > 0)
			sparkTimer--;
		if (state == 3)
		{
			speed -= speed >> 5;
			return;
		}
		int g = gearIndex();
		int low = g > 0 ? distances[g - 1] * speedScale : 0;
		int high = distances[g] * speedScale;
		int limit = lateral > 1280 || lateral < -1280 ? maxSpeed / 3 : high;
		// Speed above the limit, from a push or off the road, falls by an eighth of the excess.
		if (speed > limit)
			speed -= (speed - limit) >> 3;
		else if ((speed += (high - low) / durations[g]) > limit)
			speed = limit;
		gear = g + 1;
		rpm = (speed - low) * 1024 / (high - low);
		if (rpm < 0)
			rpm = 0;
	}

	/**
	 * Sideways and forward motion. Full steering moves the car 48 units sideways per step, but
	 * never more than it moves forward, and the sideways speed follows the keys by a quarter of
	 * the difference per step. A curve pushes the car outward by curve * (speed >> 10) >> 15 per
	 * step. The car moves speed >> 10 along the track per step.
	 */
	public void updateMotion(boolean left, boolean right)
	{
		int reach = speed >> 10 < 48 ? speed >> 10 : 48;
		sideSpeed = (sideSpeed * 3 + (left ? -reach : right ? reach : 0)) / 4;
		int at = position % Track.lapLength();
		int index = 0;
		Track segment;
		while (at >= (segment = Track.get(index)).length)
		{
			at -= segment.length;
			index++;
		}
		lateral += sideSpeed - (segment.curve * (speed >> 10) >> 15);
		if (lateral > 1792)
			lateral = 1792;
		if (lateral < -1792)
			lateral = -1792;
		position += speed >> 10;
		// The segment's height rises by hill * (8192 - cos(4096 * at / length)) / 16384, so its
		// slope is hill * pi / 2 / length * sin; pitch is that slope times -32768.
		pitch = -(segment.hill * (MathUtil.sin(4096 * at / segment.length) >> 3) / segment.length * 50);
	}

	/**
	 * Draws the car focalLength * 2 in front of the camera with the shared car images: slots 0 to
	 * 4 lean left, 5 is straight and 6 to 10 lean right, picked by the sideways speed, and the
	 * frames turn with the distance driven. Dust shows off the road and sparks on the side of a
	 * scrape.
	 */
	public void paint(Graphics g, int cameraY, int cameraX)
	{
		int scale = 81920 / (position - cameraY);
		int x = ((lateral + cameraX) * scale >> 10) + 120;
		int y = (Game.horizon * scale >> 10) + 200;
		int frame = position >> 7;
		int slot = 5 + sideSpeed * 5 / 48;
		if (slot < 0)
			slot = 0;
		if (slot > 10)
			slot = 10;
		drawIndexedFrame(g, x, y, slot, frame);
		if (lateral > 1280 || lateral < -1280)
		{
			drawSingleFrame(g, x - 24, y, frame);
			drawSingleFrame(g, x + 24, y, frame + 1);
		}
		if (sparkTimer > 0)
			drawMirrorable(g, sparkRight ? x + 30 : x - 30, y - 10, sparkTimer, sparkRight);
	}

	// Side contact: the base reaction, sparks on the other car's side and a small camera shake.
	public void scrape(boolean otherOnRight, boolean behind)
	{
		super.scrape(otherOnRight, behind);
		sparkTimer = 8;
		sparkRight = otherOnRight;
		Game.shake = 8;
	}

	// A bump shakes the camera harder than a scrape.
	public void bump(boolean otherOnRight, boolean behind)
	{
		super.bump(otherOnRight, behind);
		Game.shake = 24;
	}
}
