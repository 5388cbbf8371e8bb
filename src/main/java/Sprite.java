/*
 * Positions and draws a point on the track. Shared static tables hold 24-direction sine and cosine
 * values in FixedMath format, along with the wheel, trace and dust sprites. Each instance tracks
 * its map position, height, screen position and grid cell. moveTo places the instance at a short
 * offset from a reference point along one of the 24 directions, then reads height and cell from
 * TrackRenderer. loadSprites must run before drawTrace or drawWheel, which use the static sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

  public static final int[] sinTable;
  public static final int[] cosTable;
  public static ImageSprite wheelSprite;

  private static ImageSprite traceSprite;

  static {
    // 24 entries at 15-degree steps. moveTo takes x from cosTable, so index 0 points along +x and
    // index 6 along +y.
    sinTable = new int[24];
    cosTable = new int[24];
    for (int i = 0; i < 24; i++) {
      // i * 15 degrees goes through toRadians because sinDeg and cosDeg take the same angle units
      // as FixedMath.pi. The results are 12-bit fixed point.
      sinTable[i] = FixedMath.sinDeg(FixedMath.toRadians(i * (360 / 24)));
      cosTable[i] = FixedMath.cosDeg(FixedMath.toRadians(i * (360 / 24)));
    }
  }

  public static ImageSprite[] dustSprites;

  public static final void loadSprites() {
    wheelSprite = createWheel();
    traceSprite = createTrace();
    dustSprites = new ImageSprite[9];
    for (int i = 0; i < dustSprites.length; i++) {
      Image d = Resources.loadImage("dust" + i);
      // Each dust image holds eight frames side by side.
      dustSprites[i] = new ImageSprite(d, d.getWidth() / 8, d.getHeight());
    }
  }

  private static final ImageSprite createWheel() {
    // The rows give each frame's crop x, crop y, width and height. The translation anchors every
    // frame at its bottom centre.
    int[][] table = Resources.loadFrameTable("wheel.bin");

    int cropX[] = table[0];
    int[] cropY = table[1];
    int[] w = table[2];
    int[] h = table[3];

    int translateX[] = new int[cropX.length];
    int translateY[] = new int[cropX.length];

    for (int i = 0; i < cropX.length; i++) {
      translateX[i] = -w[i] / 2;
      translateY[i] = -h[i];
    }

    Image image = Resources.loadImage("wheel");
    return new ImageSprite(image, translateX.length, translateX, translateY, cropX, cropY, w, h);
  }

  private static final ImageSprite createTrace() {
    int cropX[] = {8, 0, 12, 4, 7, 0};
    int[] cropY = {0, 5, 0, 0, 5, 0};
    int[] w = {4, 7, 4, 4, 7, 4};
    int[] h = {5, 3, 5, 5, 3, 5};

    int translateX[] = new int[cropX.length];
    // Left at zero, so trace frames anchor at their top-left corner; drawTrace centres them
    // itself.
    int translateY[] = new int[cropX.length];

    Image image = Resources.loadImage("trace");
    return new ImageSprite(image, translateX.length, translateX, translateY, cropX, cropY, w, h);
  }
  /**
   * Sign applied to the offset in moveTo; -1 reverses it.
   */
  public int direction = 1;
  public Vector2 position = new Vector2();
  private TrackRenderer terrain = null;
  public int height;
  public int lastHeight;
  public Vector2 screenPos = new Vector2();
  public int row;
  public int column;
  public boolean onGround;
  public int facing = 1;
  public int targetHeight;
  public boolean visible;

  public Sprite(TrackRenderer world, int dir) {
    this.terrain = world;
    this.direction = dir;
  }

  public final void drawTrace(Graphics g, int anim) {
    // Only drawn while the point sits at its target height, centred on screenPos and raised by
    // height.
    if (height == targetHeight) {
      traceSprite.drawFrame(g, screenPos.getX() - traceSprite.getFrameWidth() / 2, screenPos.getY() - height - traceSprite.getFrameHeight(), anim);
    }
  }

  public final void drawWheel(Graphics g, int x, int y, int anim) {
    // An anim of -1 skips drawing.
    if (anim > -1) {
      wheelSprite.drawFrame(g, x, y, anim);
    }
  }

  public final boolean moveTo(Vector2 reference, int angle, int end) {
    lastHeight = this.height;
    // 24 sen/cos items
    int distance = 6;
    // Index 12 is 180 degrees, and there the offset is shortened to 5.
    if (angle == 12) {
      distance--;
    }
    if (direction == -1) {
      // For a reversed point, end scales the x offset: -1 keeps it, 0 and 3 take 12/13, 1 and 2
      // take 15/16, and any other value leaves position unchanged. If cosTable[angle] were 4096,
      // -6 * 4096 would round to -6, and -6 * 12 / 13 truncates to -5.
      switch (end) {
        case -1:
          position.setOffset(reference,
                  FixedMath.roundToInt(direction * distance * cosTable[angle]),
                  FixedMath.roundToInt(direction * distance * sinTable[angle]));
          break;
        case 0:
        case 3:
          position.setOffset(reference,
                  FixedMath.roundToInt(direction * distance * cosTable[angle]) * 12 / 13,
                  FixedMath.roundToInt(direction * distance * sinTable[angle]));
          break;
        case 1:
        case 2:
          position.setOffset(reference,
                  (FixedMath.roundToInt(direction * distance * cosTable[angle]) * 15) / 16,
                  FixedMath.roundToInt(direction * distance * sinTable[angle]));
          break;
      }
    } else {
      position.setOffset(reference, FixedMath.roundToInt(direction * distance * cosTable[angle]), FixedMath.roundToInt(direction * distance * sinTable[angle]));
    }
    // Negative coordinates return false before height, column and row are updated, although
    // position and lastHeight have already changed.
    if (position.getX() >= 0 && position.getY() >= 0) {
      this.height = terrain.getSlope(this.position);
      this.column = terrain.cellColumn(this.position.getX());
      this.row = terrain.cellRow(this.position.getY());
    } else {
      return false;
    }
    return true;
  }
}
