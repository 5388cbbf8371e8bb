import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The arcade pickups that lie on the track, and the bonuses that simulator wins give.
 */
public final class SimulatorData {

  // Bonuses: each track won in the simulator gives bonusCounts[track] of them, in bonusIds order.
  public static final int[] bonusCounts = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  public static final int[] bonusIds = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1};
  // What each bonus does to the human's racer, see PlayerData.start().
  public static final String[] bonusNames = {"TOP SPEED", "ACCELERATION", "GRIP", "BRAKES"};

  /**
   * Where the bonuses of a track start in bonusIds.
   */
  public static final int getBonusOffset(int track) {
    int offset = 0;
    for (int i = 0; i < track; i++) {
      offset += bonusCounts[i];
    }
    return offset;
  }

  /**
   * Keeps how many bonuses have been won (RMS setting 3).
   */
  public static final void setBonusOffset(int offset) {
    RmsStorage.setSetting3(offset);
  }

  public static final ImageSprite getBonusIcons() {
    Image image = Resources.loadImage("bonus_icons");
    return new ImageSprite(image, image.getHeight(), image.getHeight());
  }

  // Pickups. Colour 0 speeds the holder up, 1 gives more points, 2 is aimed at the nearest rival.
  private static final int[] colors = {0x00C0FF, 0xFFE000, 0xFF00FF};
  private static final int RETURN_FRAMES = 200;
  public static final int POINTS = 10;

  private static int originX;
  private static int originY;
  private static int nextColor = 0;
  private static final Vector2 screen = new Vector2();

  private final int row;
  private final int col;
  private final int color;
  private int busy = 0;
  private PlayerData holder = null;

  public SimulatorData(int row, int col) {
    this.row = row;
    this.col = col;
    // The colours follow each other along the track.
    this.color = nextColor;
    nextColor = (nextColor + 1) % colors.length;
  }

  public static final void reset() {
    nextColor = 0;
  }

  public static final void setOrigin(int x, int y) {
    originX = x;
    originY = y;
  }

  public final int getColor() {
    return color;
  }

  public final void update() {
    if (busy > 0) {
      busy--;
    }
  }

  public final boolean isBusy() {
    return busy > 0;
  }

  public final boolean isAt(int row, int col) {
    return this.row == row && this.col == col;
  }

  /**
   * The racer takes the pickup: it scores, and the followed racer holds it as its item until used.
   */
  public final void onRacer(boolean followed, PlayerData racer) {
    busy = RETURN_FRAMES;
    if (followed) {
      holder = racer;
    }
    racer.collect(followed ? this : null);
  }

  public final void draw(Graphics g, Vector2 camera) {
    g.setColor(colors[color]);
    if (holder != null && holder.getItem() == this) {
      g.fillArc(originX - 4, originY - 4, 8, 8, 0, 360);
    }
    if (busy == 0) {
      // The centre of the sub-cell, as paintCell places its tile.
      screen.setIsometric(col * 16 - 8, row * 16 - 8, camera);
      g.fillArc(screen.getX() - 3, screen.getY() - 3, 6, 6, 0, 360);
    }
  }
}
