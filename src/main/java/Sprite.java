/*
 * Base class for game actors. It holds a centre point, a bounding box, and movement tables built
 * from an int record. It also keeps static sprite tables that are shared by all actors and drawn
 * through static helpers. loadAllImages must finish before any draw helper runs. It queues
 * resources through SoundLoader, reads hotspot offsets from data streams, builds scaled and
 * flipped copies in the shared GameCanvas.pixels buffer, and then runs the three set loaders.
 * Subclasses supply updateState, updateMotion and paint. updateBounds keeps the previous box so
 * that old and new extents can be compared.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite
  implements Controller
{
  public int position;
  public int frameWidth;
  public int frameHeight;
  public int lateral;
  public int speed;
  public int sideSpeed;
  public int sideTarget;
  protected int animFrame;
  protected int animTimer;
  private int rightBound;
  private int leftBound;
  public int leftEdge;
  public int rightEdge;
  public int rearPos;
  public int frontPos;
  public int innerLeft;
  public int innerRight;
  protected int hitPoints;
  protected int tileSize;
  protected int stepCount;
  protected int moveSpeed;
  protected int jumpHeight;
  protected int gravity;
  protected int dashTimer;
  protected int cooldown;
  protected int attackPower;
  protected int defense;
  protected int stunTimer;
  protected int knockback;
  protected boolean isLarge;
  public int unitSize;
  public int speedScale;
  protected int frameIndex;
  protected int hitFlash;
  protected int deathTimer;
  protected int level;
  protected int lastAction;
  protected int spawnDelay;
  protected int targetX;
  protected int targetY;
  protected int wanderRange;
  protected int chaseRange;
  protected int idleTimer = 0;
  protected int[] config;
  protected int[] scaledSpeeds;
  protected boolean paused = false;
  protected int[] distances;
  protected int[] durations;
  /** The cars the player can choose: [0] the name's string id, [1] the stats record id. */
  public static int[][] models = { { 470, 390 }, { 471, 391 }, { 472, 392 } };

  /**
   * Factors in 1/1024 units that setConfig multiplies by unitSize and shifts right by 10. With
   * unitSize 48 they give 48, 42, 30, 18, 0, 0.
   */
  private static int[] speedTable = { 1024, 896, 640, 384, 1, 0 };

  private static int[][] spriteOffsets;
  private static Image[][] indexedImages;
  private static Image[][] scaledImages;
  private static int[][][] scaledOffsets;
  private static Image[][] altImages;
  private static int[][][] altOffsets;
  private static Image[] singleImages;
  private static int[] singleOffsets;
  private static Image[] mirrorImages;
  private static int[] mirrorOffsets;
  public static final int[][] frameDataA = new int[][] { { 198, 459000, 0, 0, 131289, 391, 320, 7 }, { 199, 459008, 0, 0, 131289, 392, 321, 2 }, { 200, 459016, 1, 1, 131289, 390, 322, 3 }, { 204, 459000, 0, 0, 131289, 391, 320, 4 }, { 205, 459008, 0, 0, 131289, 392, 321, 5 }, { 206, 459016, 1, 1, 131289, 390, 322, 6 }, { 204, 459024, 0, 0, 131289, 393, 323, 10 }, { 205, 459032, 0, 0, 131289, 395, 325, 1 }, { 206, 459040, 1, 2, 131289, 394, 324, 9 }, { 210, 459000, 0, 0, 131289, 391, 320, 8 }, { 211, 459008, 0, 0, 131289, 392, 321, 9 }, { 212, 459016, 1, 1, 131289, 390, 322, 7 }, { 210, 459024, 0, 0, 131289, 393, 323, 1 }, { 211, 459032, 0, 0, 131289, 395, 325, 2 }, { 212, 459040, 1, 2, 131289, 394, 324, 3 }, { 211, 459048, 0, 0, 131289, 396, 326, 4 }, { 210, 459056, 0, 0, 131289, 397, 327, 5 }, { 212, 459064, 1, 1, 131289, 398, 328, 6 } };

  public static final int[][] frameDataB = new int[][] { { 201, 459000, 0, 0, 131289, 391, 320, 7 }, { 202, 459008, 0, 0, 131289, 392, 321, 2 }, { 203, 459016, 1, 1, 131289, 390, 322, 3 }, { 207, 459000, 0, 0, 131289, 391, 320, 4 }, { 208, 459008, 0, 0, 131289, 392, 321, 5 }, { 209, 459016, 1, 1, 131289, 390, 322, 6 }, { 207, 459024, 0, 0, 131289, 393, 323, 10 }, { 208, 459032, 0, 0, 131289, 395, 325, 1 }, { 209, 459040, 1, 2, 131289, 394, 324, 9 }, { 213, 459000, 0, 0, 131289, 391, 320, 8 }, { 214, 459008, 0, 0, 131289, 392, 321, 0 }, { 215, 459016, 1, 1, 131289, 390, 322, 7 }, { 213, 459024, 0, 0, 131289, 393, 323, 1 }, { 214, 459032, 0, 0, 131289, 395, 325, 2 }, { 215, 459040, 1, 2, 131289, 394, 324, 3 }, { 214, 459048, 0, 0, 131289, 396, 326, 4 }, { 213, 459056, 0, 0, 131289, 397, 327, 5 }, { 215, 459064, 1, 1, 131289, 398, 328, 6 } };

  public static int[][][][] frameSequences = { { { { 0, 1 }, { 2 }, { 3, 4, 5 }, { 6 }, { 7, 8, 9 } }, { { 0, 1 }, { 2 }, { 3, 4, 5 }, { 6 }, { 7, 8, 9 } }, { { 10 }, { 11 } }, { new int[0] }, { new int[0] }, { new int[0] } }, { { { 12, 13 }, { 14 }, { 15, 16, 17 }, { 18 }, { 19, 20, 21 } }, { { 0, 1 }, { 2 }, { 3, 4, 5 }, { 6 }, { 7, 8, 9 } }, { { 10 }, { 11 } }, { new int[0] }, { new int[0] }, { new int[0] } } };
  public static int[][][] frameCounts = { { { 0, 1, 2 }, { 0, 1, 2 }, new int[0], new int[0], new int[0], new int[0] }, { { 3, 4, 5 }, { 0, 1, 2 }, new int[0], new int[0], new int[0], new int[0] }, { { 3, 4, 5 }, { 3, 4, 5 }, new int[0], new int[0], new int[0], new int[0] } };

  /**
   * Higher values give lower tiers: 2 gives 3, anything from 3 to 8 gives 2, and 9 gives 1.
   */
  public static int getTier(int value)
  {
    if (value < 3)
      return 3;
    if (value > 8)
      return 1;
    return 2;
  }

  /**
   * Each bound is copied to its previous-step field before it is overwritten (leftEdge to
   * innerLeft, rightEdge to innerRight, rightBound to rearPos, leftBound to frontPos), so the box
   * from the previous call stays readable. The half-length along the track is always 128 and the
   * half-width across it is 192 or 149, depending on isLarge. For example, position 1000 gives a
   * left bound of 872 and a right bound of 1128.
   */
  protected void updateBounds()
  {
    this.innerLeft = this.leftEdge;
    this.leftEdge = (this.lateral - (this.isLarge ? 192 : 149));
    this.innerRight = this.rightEdge;
    this.rightEdge = (this.lateral + (this.isLarge ? 192 : 149));
    this.rearPos = this.rightBound;
    this.rightBound = (this.position + 128);
    this.frontPos = this.leftBound;
    this.leftBound = (this.position - 128);
  }

  public abstract void updateState(boolean primary, boolean secondary);

  /**
   * A grid place: the car stands there, aiming to keep that line. Two updateBounds calls leave
   * the previous box equal to the current one.
   */
  public void placeAt(int position, int lateral)
  {
    this.position = position;
    this.lateral = lateral;
    this.sideTarget = lateral;
    this.speed = 0;
    this.sideSpeed = 0;
    updateBounds();
    updateBounds();
  }

  /**
   * Side contact, after resolveCollision has pushed the cars apart: the car loses 1/32 of its
   * speed (1/16 when it is the one behind) and is nudged away from the other car.
   */
  public void scrape(boolean otherOnRight, boolean behind)
  {
    this.speed -= this.speed >> (behind ? 4 : 5);
    this.sideSpeed += otherOnRight ? -8 : 8;
  }

  /**
   * Overlap without edge contact, after resolveCollision has set the cars 298 apart: a harder
   * knock than a scrape, 1/16 of the speed (1/8 when behind) and a sideways speed of 16 away.
   */
  public void bump(boolean otherOnRight, boolean behind)
  {
    this.speed -= this.speed >> (behind ? 3 : 4);
    this.sideSpeed = otherOnRight ? -16 : 16;
  }

  public abstract void updateMotion(boolean primary, boolean secondary);

  public abstract void paint(Graphics g, int offsetX, int offsetY);

  /**
   * Queues the resource, loads it, reads eight big-endian ints in order, then releases it. Any
   * exception, such as a stream shorter than 32 bytes, returns null, and release is then never
   * called for that resource.
   */
  public static int[] loadStats(int resourceId)
  {
    try
    {
      int[] stats = new int[8];
      SoundLoader.loadQueued();
      SoundLoader.queue(resourceId, 1);
      SoundLoader.loadQueued();
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(SoundLoader.getBytes(resourceId)));
      for (int i = 0; i < 8; i++)
        stats[i] = input.readInt();
      input.close();
      SoundLoader.release(resourceId, 3);
      return stats;
    }
    catch (Exception e) {
    }
    return null;
  }

  /**
   * values[0] is halved to unitSize. values[3] sets how many distance and duration levels there
   * are and must be at least 1, otherwise indexing at level -1 throws. values[1] is the duration
   * of the top level, and values[6] picks speedScale, with 1536 for any unlisted case.
   */
  protected final void setConfig(int[] values)
  {
    this.config = values;
    this.unitSize = (values[0] / 2);

    this.distances = new int[values[3]];
    this.durations = new int[values[3]];
    switch (values[6])
    {
    case 0:
      this.speedScale = 1536;
      break;
    case 1:
      this.speedScale = 1843;
      break;
    case 2:
      this.speedScale = 1228;
      break;
    default:
      this.speedScale = 1536;
    }
    // level starts at the last index. The post-decrement in the loop test leaves it at -1 once
    // setConfig returns.
    this.level = (this.distances.length - 1);
    // Worked example: values[0] 96 gives unitSize 48, so the top distance is 48*24/21 = 54.
    this.distances[this.level] = (this.unitSize * 24 / 21);
    this.durations[this.level] = values[1];
    while (this.level-- > 0)
    {
      // Each lower level is shorter by unitSize/values[3], and its duration grows by the inverse
      // ratio of distances. With values[3] 3 and values[1] 30, distances are 22, 38, 54 and
      // durations are 72, 42, 30. A distance that reaches 0 makes the division throw.
      this.distances[this.level] = (this.distances[(this.level + 1)] - this.unitSize / values[3]);
      this.durations[this.level] = (this.durations[(this.level + 1)] * this.distances[(this.level + 1)] / this.distances[this.level]);
    }
    this.scaledSpeeds = new int[speedTable.length];
    for (int i = this.scaledSpeeds.length; i-- > 0; )
      this.scaledSpeeds[i] = (speedTable[i] * this.unitSize >> 10);
    // With unitSize 48, scaledSpeeds[0] is 48, so tileSize is 2.
    this.tileSize = (this.scaledSpeeds[0] / 24);
  }

  /**
   * The gear whose speed band, up to distances[g] * speedScale, holds the speed; above every band
   * it is the top gear.
   */
  protected int gearIndex()
  {
    int g = 0;
    while (g < this.distances.length - 1 && this.speed >= this.distances[g] * this.speedScale)
      g++;
    return g;
  }

  /**
   * The frame wraps by the size of set 0. A negative frame gives a negative remainder and an
   * out-of-range index. Anchor 20 is TOP|LEFT, so subtracting the stored offset puts the image's
   * hotspot at x, y.
   */
  public static void drawFrame(Graphics g, int x, int y, int frame)
  {
    int i = frame % scaledImages[0].length;
    g.drawImage(scaledImages[0][i], x - scaledOffsets[0][i][0], y - scaledOffsets[0][i][1], 20);
  }

  public static void drawFrameOfSet(Graphics g, int x, int y, int frame, int set)
  {
    int i = frame % scaledImages[set].length;
    g.drawImage(scaledImages[set][i], x - scaledOffsets[set][i][0], y - scaledOffsets[set][i][1], 20);
  }

  public static void drawAltFrame(Graphics g, int x, int y, int frame)
  {
    int i = frame % altImages[0].length;
    g.drawImage(altImages[0][i], x - altOffsets[0][i][0], y - altOffsets[0][i][1], 20);
  }

  public static void drawAltFrameOfSet(Graphics g, int x, int y, int frame, int set)
  {
    int i = frame % altImages[set].length;
    g.drawImage(altImages[set][i], x - altOffsets[set][i][0], y - altOffsets[set][i][1], 20);
  }

  /**
   * Reads two ints per image from resource 183, x then y, for six groups in array order. Each pair
   * is stored flat at 2k and 2k+1.
   */
  private static void loadIndexedSprites() throws IOException
  {
    int[][] imageIds = { { 180, 181, 182 }, { 180, 181, 182 }, { 179 }, { 178 }, { 176, 177 }, { 173, 174, 175 } };

    indexedImages = new Image[11][];
    spriteOffsets = new int[11][];
    DataInputStream input = new DataInputStream(new ByteArrayInputStream(SoundLoader.getBytes(183)));
    for (int i = 0; i < 6; i++)
    {
      // slots 10..5 hold horizontally mirrored copies of slots 0..5
      int mirrorIndex = 10 - i;
      indexedImages[i] = new Image[imageIds[i].length];
      spriteOffsets[i] = new int[indexedImages[i].length << 1];
      // Group 5 maps to slot 5 itself, so it gets no flipped copy. Groups 0 to 4 are mirrored into
      // slots 10 down to 6.
      if (mirrorIndex != i)
      {
        spriteOffsets[mirrorIndex] = new int[spriteOffsets[i].length];
        indexedImages[mirrorIndex] = new Image[imageIds[i].length];
      }
      for (int k = 0; k < indexedImages[i].length; k++)
      {
        spriteOffsets[i][(k << 1)] = input.readInt();
        spriteOffsets[i][((k << 1) + 1)] = input.readInt();
        indexedImages[i][k] = SoundLoader.getImage(imageIds[i][k]);
        if (mirrorIndex != i)
        {
          indexedImages[mirrorIndex][k] = flipImage(indexedImages[i][k]);
          // After the flip the hotspot's x must be measured from the other edge. For example,
          // width 40 and offset 10 give 30, while the y offset is unchanged.
          spriteOffsets[mirrorIndex][(k << 1)] = (indexedImages[i][k].getWidth() - spriteOffsets[i][(k << 1)]);
          spriteOffsets[mirrorIndex][((k << 1) + 1)] = spriteOffsets[i][((k << 1) + 1)];
        }
      }
    }
    input.close();
    SoundLoader.releaseGroup(655533, 3);
    SoundLoader.loadQueued();
  }

  /**
   * index runs from 0 to 10. Slots 0 to 4 are originals, 6 to 10 are their flipped copies, and 5
   * exists only unflipped.
   */
  public static void drawIndexedFrame(Graphics g, int x, int y, int index, int frame)
  {
    int i = frame % indexedImages[index].length;
    g.drawImage(indexedImages[index][i], x - spriteOffsets[index][(i << 1)], y - spriteOffsets[index][((i << 1) + 1)], 20);
  }

  /**
   * Three images whose offset pairs are read from resource 187 in the same order as imageIds.
   */
  private static void loadSingleSprites() throws IOException {
    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(SoundLoader.getBytes(187)));

    int[] imageIds = { 184, 185, 186 };
    singleImages = new Image[imageIds.length];
    singleOffsets = new int[imageIds.length << 1];
    for (int i = 0; i < singleImages.length; i++) {
      singleImages[i] = SoundLoader.getImage(imageIds[i]);
      singleOffsets[(i << 1)] = dataInput.readInt();
      singleOffsets[((i << 1) + 1)] = dataInput.readInt();
    }
    dataInput.close();
    SoundLoader.releaseGroup(196792, 3);
    SoundLoader.loadQueued();
  }

  public static void drawSingleFrame(Graphics g, int x, int y, int frame)
  {
    int i = frame % singleImages.length;
    g.drawImage(singleImages[i], x - singleOffsets[(i << 1)], y - singleOffsets[((i << 1) + 1)], 20);
  }

  /**
   * Offsets are computed, not read. Originals are anchored at their right edge and vertical
   * middle, and flipped copies at their left edge, so both versions extend away from x in opposite
   * directions.
   */
  private static void loadMirroredSprites() {
    int[] imageIds = { 188, 189, 190, 191 };
    mirrorImages = new Image[imageIds.length << 1];
    mirrorOffsets = new int[mirrorImages.length << 1];
    for (int i = 0; i < imageIds.length; i++) {
      mirrorImages[i] = SoundLoader.getImage(imageIds[i]);
      mirrorOffsets[(i << 1)] = mirrorImages[i].getWidth();
      mirrorOffsets[((i << 1) + 1)] = (mirrorImages[i].getHeight() / 2);

      mirrorImages[(imageIds.length + i)] = flipImage(mirrorImages[i]);
      // The + binds tighter than the shift, so this indexes the pair for slot imageIds.length + i.
      mirrorOffsets[(imageIds.length + i << 1)] = 0;
      mirrorOffsets[((imageIds.length + i << 1) + 1)] = (mirrorImages[i].getHeight() / 2);
    }
    SoundLoader.releaseGroup(196796, 3);
    SoundLoader.loadQueued();
  }

  public static void drawMirrorable(Graphics g, int x, int y, int frame, boolean mirrored)
  {
    // With four images, frame 5 gives 1, and the mirrored flag moves that to slot 5.
    int i = frame % (mirrorImages.length / 2);
    if (mirrored)
      i += mirrorImages.length / 2;
    g.drawImage(mirrorImages[i], x - mirrorOffsets[(i << 1)], y - mirrorOffsets[((i << 1) + 1)], 20);
  }

  /**
   * Every resource is queued first and then loaded with one loadQueued call. Offsets come from
   * resource 172 in a fixed order: two scaled pairs, then three alt pairs. Any exception stops
   * loading silently. Tables filled before the failure stay set and the rest remain null.
   */
  public static void loadAllImages()
  {
    try
    {
      SoundLoader.queueGroup(327847, 2);
      SoundLoader.queue(172, 1);
      SoundLoader.queueGroup(655533, 2);
      SoundLoader.queue(183, 1);
      SoundLoader.queueGroup(196792, 2);
      SoundLoader.queue(187, 1);
      SoundLoader.queueGroup(196796, 2);
      SoundLoader.queue(216, 2);
      SoundLoader.loadQueued();
      scaledImages = new Image[4][2];
      scaledOffsets = new int[4][2][];
      altImages = new Image[4][3];
      altOffsets = new int[4][3][];

      DataInputStream input = new DataInputStream(new ByteArrayInputStream(SoundLoader.getBytes(172)));
      scaledImages[0][0] = SoundLoader.getImage(170);
      scaledOffsets[0][0] = new int[] { input.readInt(), input.readInt() };
      scaledImages[0][1] = SoundLoader.getImage(171);
      scaledOffsets[0][1] = new int[] { input.readInt(), input.readInt() };
      altImages[0][0] = SoundLoader.getImage(167);
      altOffsets[0][0] = new int[] { input.readInt(), input.readInt() };
      altImages[0][1] = SoundLoader.getImage(168);
      altOffsets[0][1] = new int[] { input.readInt(), input.readInt() };
      altImages[0][2] = SoundLoader.getImage(169);
      altOffsets[0][2] = new int[] { input.readInt(), input.readInt() };
      input.close();

      SoundLoader.releaseGroup(327847, 3);
      SoundLoader.loadQueued();

      // scale factors in 1/1024 units
      int[] scales = { 1024, 682, 512, 256 };
      // Sets 1 to 3 are derived from set 0. Offsets shrink by the same factor, for example 30 at
      // scale 682 becomes 30*682>>10 = 19.
      for (int i = 1; i < 4; i++)
      {
        int j;
        for (j = scaledImages[i].length; j-- > 0; )
        {
          scaledImages[i][j] = scaleImage(scaledImages[0][j], scales[i]);
          scaledOffsets[i][j] = new int[] { scaledOffsets[0][j][0] * scales[i] >> 10, scaledOffsets[0][j][1] * scales[i] >> 10 };
        }
        for (j = altImages[i].length; j-- > 0; )
        {
          altImages[i][j] = scaleImage(altImages[0][j], scales[i]);
          altOffsets[i][j] = new int[] { altOffsets[0][j][0] * scales[i] >> 10, altOffsets[0][j][1] * scales[i] >> 10 };
        }
      }

      loadIndexedSprites();
      loadSingleSprites();
      loadMirroredSprites();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Uses the shared GameCanvas.pixels buffer, which must hold at least width*height ints. Rows are
   * swapped end for end in place, and with an odd width the middle pixel stays put. Rows are
   * independent, so counting them down while rowStart moves forward does not change the result.
   */
  public static Image flipImage(Image image)
  {
    int[] buffer = GameCanvas.pixels;
    int width = image.getWidth();
    int height = image.getHeight();
    image.getRGB(buffer, 0, width, 0, 0, width, height);
    int rowStart = 0;
    for (int row = height; row-- > 0; )
    {
      int left = rowStart;
      int right = rowStart + width - 1;
      int count = width / 2;
      while (count-- > 0)
      {
        int tmp = buffer[left];
        buffer[(left++)] = buffer[right];
        buffer[(right--)] = tmp;
      }
      rowStart += width;
    }
    return Image.createRGBImage(buffer, width, height, true);
  }

  // scale is in 1/1024 units; the source pixels are read in behind the scaled output area
  protected static Image scaleImage(Image image, int scale)
  {
    int width = image.getWidth();
    int height = image.getHeight();
    int[] buffer = GameCanvas.pixels;
    // Nearest-neighbour sampling. For example, width 64 at scale 512 gives 32 columns, and column
    // x reads source column x*64/32 = 2x.
    int newWidth = width * scale >> 10;
    int newHeight = height * scale >> 10;
    // The source is placed just past the output area. For scales up to 1024 the destination pixels
    // written from index 0 never reach source pixels that are still unread. The buffer needs
    // newWidth*newHeight + width*height ints.
    int srcOffset = newWidth * newHeight;
    image.getRGB(buffer, srcOffset, width, 0, 0, width, height);
    for (int y = 0; y < newHeight; y++)
    {
      // The source row is chosen with the vertical ratio height/newHeight, as columns use width/newWidth.
      int srcRow = srcOffset + y * height / newHeight * width;
      int dst = y * newWidth;
      for (int x = 0; x < newWidth; x++)
        buffer[(dst++)] = buffer[(srcRow + x * width / newWidth)];
    }
    return Image.createRGBImage(buffer, newWidth, newHeight, true);
  }

  /**
   * The three transform arguments come from row paletteIndex of Game.paletteTable. The same data
   * array is then decoded, so the transform's effect on it decides the resulting image.
   */
  public static Image loadImage(int resourceId, int paletteIndex)
  {
    byte[] data = SoundLoader.getBytes(resourceId);

    MathUtil.transform(data, Game.paletteTable[paletteIndex][0], Game.paletteTable[paletteIndex][1], Game.paletteTable[paletteIndex][2]);
    return Image.createImage(data, 0, data.length);
  }
}
