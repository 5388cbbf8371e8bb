import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * A racer: a motorcycle with a heading in the 24 directions of Sprite's tables, moving in fixed
 * point over the track. racers[0] is steered by the keys; the others drive by the track's
 * direction data.
 */
public final class PlayerData {

  // Images "player_" + type; type 0 is faster on the straights, type 1 turns and accelerates
  // quicker.
  public static final String[] playerTypes = {"fast", "agile"};

  // Offsets of the camera from the followed racer; the view leads toward its heading.
  public static int cameraX;
  public static int cameraY;

  // Bonus usage (menu option 11, pause row 3): the bonuses won in the simulator improve the human.
  public static boolean bonusEnabled = true;

  private static final int FRAME_MS = 51;
  private static final int CRASH_FRAMES = 20;
  private static final int SPIN_FRAMES = 24;
  private static final int BOOST_FRAMES = 40;
  private static final int[] colors = {0x0040FF, 0xFF8000, 0x00A000, 0x8000C0, 0xC0C000};

  // Top speed in pixels a millisecond and its gain, fixed point; startRace sets them.
  public int speed;
  public int acceleration;

  // On the start cell having come round the track: the next crossing of the line ends a lap.
  public boolean leading = false;

  private final TrackRenderer world;
  private final int power;
  private final Vector2 fixed = new Vector2();
  private final Vector2 position = new Vector2();
  private final Sprite front;
  private final Sprite rear;
  private final Tile tile = new Tile();
  private final Tile target = new Tile();

  private int type = -1;
  private int topSpeed;
  private int gain;
  private int brake;
  private int steerPeriod = 1;
  private int offRoad = 2;

  private int heading;
  private int velocity;
  private int steerCount;
  private int lap;
  private int place = 4;
  private int lastDistance;
  private int loopCells;
  private int score;
  private SimulatorData item;
  private boolean targeted;
  private int spin;
  private int crash;
  private int boost;
  private int air;
  private int lift;
  private boolean flying;
  private boolean skidding;
  private int wheelFrame;
  private int dustFrame;
  private boolean finished;

  public PlayerData(TrackRenderer world, int power) {
    this.world = world;
    this.power = power;
    front = new Sprite(world, 1);
    rear = new Sprite(world, -1);
  }

  public static final void init() {
    cameraX = -64;
    cameraY = -88;
  }

  public static final void loadStatic() {
    Sprite.loadSprites();
  }

  public static final void freeStatic() {
    Sprite.wheelSprite.dispose();
    Sprite.wheelSprite = null;
    for (int i = 0; i < Sprite.dustSprites.length; i++) {
      Sprite.dustSprites[i].dispose();
    }
    Sprite.dustSprites = null;
  }

  /**
   * Makes this racer the human's, of the given player type.
   */
  public final void setPlayerType(int type) {
    this.type = type;
  }

  public final void place(int x, int y) {
    position.setXY(x, y);
    fixed.setToFixed(position);
  }

  /**
   * Puts the racer on the grid at rest, facing the driving direction, with the speeds of its type.
   */
  public final void start() {
    heading = TrackRenderer.isReversed() ? 0 : 12;
    velocity = 0;
    lap = 1;
    place = 4;
    leading = false;
    finished = false;
    score = 0;
    item = null;
    targeted = false;
    spin = 0;
    crash = 0;
    boost = 0;
    air = 0;
    lift = 0;
    flying = false;
    topSpeed = speed * power / 100;
    gain = acceleration >> 6;
    brake = gain * 3;
    steerPeriod = 1;
    offRoad = 2;
    if (type == 0) {
      topSpeed = topSpeed * 110 / 100;
      steerPeriod = 2;
    } else if (type == 1) {
      gain = gain * 5 / 4;
    }
    if (type >= 0 && bonusEnabled) {
      int won = RmsStorage.getSetting3();
      for (int i = 0; i < won && i < SimulatorData.bonusIds.length; i++) {
        switch (SimulatorData.bonusIds[i]) {
          case 0:
            topSpeed += speed / 20;
            break;
          case 1:
            gain += gain / 8;
            break;
          case 2:
            offRoad = 3;
            break;
          case 3:
            brake += gain;
            break;
        }
      }
    }
    loopCells = 0;
    for (int row = 0; row < TrackRenderer.distanceField.length; row++) {
      for (int col = 0; col < TrackRenderer.distanceField[row].length; col++) {
        loopCells = Math.max(loopCells, TrackRenderer.distanceField[row][col]);
      }
    }
    lastDistance = world.distanceAt(position.getX(), position.getY());
    placeWheels();
  }

  /**
   * The human's frame: left and right steer, up accelerates, down brakes, fire uses the item.
   * Before the start nothing moves.
   */
  public final void steer(int keys) {
    if (!world.isStarted()) {
      return;
    }
    if ((keys & 16) != 0 && item != null) {
      useItem();
    }
    int turn = 0;
    if ((keys & 1) != 0) {
      turn = 1;
    } else if ((keys & 2) != 0) {
      turn = -1;
    }
    steerCount++;
    if (steerCount < steerPeriod) {
      turn = 0;
    } else if (turn != 0) {
      steerCount = 0;
    }
    drive((keys & 4) != 0 ? 1 : ((keys & 8) != 0 ? -1 : 0), turn);
    cameraX = -64 + (20 * (Sprite.cosTable[heading] - Sprite.sinTable[heading]) >> 12);
    cameraY = -88 + (24 * (Sprite.cosTable[heading] + Sprite.sinTable[heading]) >> 12);
  }

  /**
   * A computer racer's frame: it turns toward the heading the track gives a little ahead of it
   * and holds the speed the track allows there.
   */
  public final void advance() {
    int x = position.getX() + (24 * Sprite.cosTable[heading] >> 12);
    int y = position.getY() + (24 * Sprite.sinTable[heading] >> 12);
    if (world.distanceAt(x, y) < 1) {
      x = position.getX();
      y = position.getY();
    }
    // Cells off the racing line hold no direction data.
    int value = world.distanceAt(x, y) > 0 ? world.getTileHeight(x, y) : 0;
    int turn = 0;
    int percent = 100;
    if (value > 0) {
      int diff = ((value & 0xFF) - heading + 24) % 24;
      if (diff != 0) {
        turn = diff < 12 ? 1 : -1;
      }
      percent = (value >> 8) & 0xFF;
    }
    drive(velocity < topSpeed * percent / 100 ? 1 : 0, turn);
    updateAnimation();
  }

  private final void drive(int throttle, int turn) {
    skidding = false;
    if (crash > 0) {
      crash--;
      velocity = 0;
      return;
    }
    if (spin > 0) {
      spin--;
      heading = (heading + 1) % 24;
      velocity -= velocity / 8;
      skidding = true;
    } else if (!flying) {
      heading = (heading + turn + 24) % 24;
    }
    int max = boost > 0 ? topSpeed * 5 / 4 : topSpeed;
    if (boost > 0) {
      boost--;
    }
    if (world.cellDirection(position.getX(), position.getY()) == 0) {
      // Off the road the top speed drops.
      max = max * offRoad / 4;
      skidding = velocity > 0;
    }
    if (flying) {
      throttle = 0;
    } else if (throttle > 0) {
      velocity += gain;
    } else if (throttle < 0) {
      velocity -= brake;
      skidding = velocity > 0;
    } else {
      velocity -= gain / 2;
    }
    if (velocity > max) {
      velocity = Math.max(max, velocity - gain * 2);
    }
    if (velocity < 0) {
      velocity = 0;
    }
    move();
  }

  private final void move() {
    int oldX = position.getX();
    int oldFixedX = fixed.getX();
    int oldFixedY = fixed.getY();
    int step = velocity * FRAME_MS;
    int x = fixed.getX() + FixedMath.mul(step, Sprite.cosTable[heading]);
    int y = fixed.getY() + FixedMath.mul(step, Sprite.sinTable[heading]);
    moveTo(x, y);
    int cell = world.cellIndex(position.getX(), position.getY());
    if (cell == 21 || cell == 22) {
      // An object or a tree: a hard hit crashes, a soft one stops the racer before it.
      if (velocity > topSpeed / 2) {
        crash = CRASH_FRAMES;
        hit(200, 40);
      }
      velocity = 0;
      fixed.setXY(oldFixedX, oldFixedY);
      position.setFromFixed(fixed);
    }
    placeWheels();
    countLaps(oldX);
  }

  /**
   * Places the wheels on their ground. Going fast over the top of a ramp throws the racer into the
   * air until it comes down.
   */
  private final void placeWheels() {
    front.moveTo(position, heading, heading / 6);
    rear.moveTo(position, heading, heading / 6);
    int ground = Math.max(front.height, rear.height);
    int cell = world.cellIndex(position.getX(), position.getY());
    if (flying) {
      lift--;
      air += lift;
      if (air <= ground) {
        air = ground;
        flying = false;
        hit(0, 55);
      }
    } else if (ground < air && cell >= 13 && cell < 19 && velocity > topSpeed / 2) {
      flying = true;
      lift = 3;
      air += lift;
    } else {
      air = ground;
    }
    front.targetHeight = flying ? -1 : front.height;
    rear.targetHeight = flying ? -1 : rear.height;
  }

  /**
   * A lap ends when the racer crosses the start line in the driving direction having come round;
   * the followed racer's lap time is offered as the best, and the last lap finishes the race.
   */
  private final void countLaps(int oldX) {
    int distance = world.distanceAt(position.getX(), position.getY());
    if (distance != lastDistance) {
      leading = distance == 1 && lastDistance == loopCells;
      lastDistance = distance;
    }
    int x = position.getX();
    int line = TrackRenderer.startX;
    boolean crossed = TrackRenderer.isReversed() ? oldX < line && x >= line : oldX > line && x <= line;
    if (crossed && distance == 1 && leading && !finished) {
      leading = false;
      lap++;
      if (this == world.current) {
        world.commitBestTime();
        hit(0, 72);
      }
      if (lap > TrackRenderer.laps) {
        finished = true;
        world.onRacerArrive(this, false);
      }
    }
  }

  /**
   * Vibrates for the given time and plays a note, for the followed racer only.
   */
  private final void hit(int vibration, int note) {
    if (this != world.current) {
      return;
    }
    if (vibration > 0) {
      GameScreen.vibrate(vibration);
    }
    if (TrackRenderer.soundEnabled) {
      try {
        Manager.playTone(note, 100, 60);
      } catch (Exception ex) {
        // No sound device: the game goes on silent.
      }
    }
  }

  /**
   * Pushes this racer off another that it touches; running into it much faster spins it.
   */
  public final void avoid(PlayerData other) {
    int dx = other.position.getX() - position.getX();
    int dy = other.position.getY() - position.getY();
    if (dx * dx + dy * dy >= 100 || flying || other.flying) {
      return;
    }
    if (dx * Sprite.cosTable[heading] + dy * Sprite.sinTable[heading] > 0 && velocity > other.velocity) {
      if (velocity - other.velocity > topSpeed / 2 && spin == 0) {
        spin = SPIN_FRAMES / 2;
        hit(100, 48);
      }
      velocity = other.velocity;
    }
    moveTo(fixed.getX() + (dx > 0 ? -FixedMath.ONE : FixedMath.ONE),
        fixed.getY() + (dy > 0 ? -FixedMath.ONE : FixedMath.ONE));
  }

  /**
   * Moves the racer to a fixed point, kept inside the grid with its wheels: up to cols (or rows) *
   * 128 - 17 a point lies in the grid, and the wheels stand up to 6 px from the centre.
   */
  private final void moveTo(int x, int y) {
    int maxX = FixedMath.fromInt(TrackRenderer.cellGrid[0].length * 128 - 17 - 6);
    int maxY = FixedMath.fromInt(TrackRenderer.cellGrid.length * 128 - 17 - 6);
    fixed.setXY(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
    position.setFromFixed(fixed);
  }

  /**
   * A pickup taken: points, and for the followed racer the pickup as its item.
   */
  final void collect(SimulatorData pickup) {
    score += SimulatorData.POINTS;
    if (pickup != null) {
      item = pickup;
    }
    hit(0, 84);
  }

  private final void useItem() {
    switch (item.getColor()) {
      case 0:
        boost = BOOST_FRAMES;
        break;
      case 1:
        score += SimulatorData.POINTS * 5;
        break;
      case 2:
        PlayerData rival = world.getRival();
        if (rival != null && rival.targeted) {
          rival.spin = SPIN_FRAMES;
          rival.velocity /= 2;
          rival.setTarget(false);
          score += SimulatorData.POINTS * 2;
        }
        break;
    }
    item = null;
  }

  public final void updateView(Vector2 camera) {
    front.screenPos.setFromOffsetSum(front.position, camera);
    rear.screenPos.setFromOffsetSum(rear.position, camera);
  }

  /**
   * Leaves skid marks in the track buffer while braking, sliding or off the road.
   */
  public final void drawOnBuffer(Graphics g) {
    if (skidding && velocity > 0) {
      rear.drawTrace(g, heading / 4);
      front.drawTrace(g, heading / 4);
    }
  }

  public final void draw(Graphics g) {
    int lifted = air - Math.max(front.height, rear.height);
    int fx = front.screenPos.getX();
    int fy = front.screenPos.getY() - front.height - lifted;
    int rx = rear.screenPos.getX();
    int ry = rear.screenPos.getY() - rear.height - lifted;
    if (skidding || crash > 0) {
      Sprite.dustSprites[crash > 0 ? 8 : heading / 3].drawFrame(g, rx - 4, ry - 8, dustFrame);
    }
    int frame = crash > 0 ? -1 : wheelFrame;
    rear.drawWheel(g, rx, ry, frame);
    front.drawWheel(g, fx, fy, frame);
    g.setColor(colors[type >= 0 ? type : 2 + power % 3]);
    if (crash > 0) {
      g.fillRect(Math.min(fx, rx) - 2, Math.max(fy, ry) - 2, Math.abs(fx - rx) + 4, 3);
    } else {
      g.drawLine(rx, ry - 4, fx, fy - 4);
      g.drawLine(rx, ry - 5, fx, fy - 5);
      g.fillRect((fx + rx) / 2 - 2, (fy + ry) / 2 - 12, 4, 7);
    }
    if (targeted) {
      g.setColor(0xFF0000);
      g.drawArc((fx + rx) / 2 - 8, (fy + ry) / 2 - 16, 16, 16, 0, 360);
    }
  }

  public final void updateAnimation() {
    if (velocity > 0) {
      wheelFrame = (wheelFrame + 1) % 3;
    }
    dustFrame = (dustFrame + 1) % 8;
  }

  public final Vector2 getPosition() {
    return position;
  }

  /**
   * The front wheel's point.
   */
  public final Vector2 getPoint() {
    return front.position;
  }

  public final Tile getTile() {
    tile.i = world.cellRow(position.getY());
    tile.j = world.cellColumn(position.getX());
    return tile;
  }

  public final Tile getTarget() {
    target.i = world.cellRow(front.position.getY());
    target.j = world.cellColumn(front.position.getX());
    return target;
  }

  public final int getSpeedReadout() {
    return velocity * 2000 >> 12;
  }

  public final boolean isSpinning() {
    return spin > 0;
  }

  public final boolean isCrashed() {
    return crash > 0;
  }

  public final int getPlace() {
    return place;
  }

  public final void setPlace(int place) {
    this.place = place;
  }

  public final int getLap() {
    return lap;
  }

  public final int getScore() {
    return score;
  }

  public final SimulatorData getItem() {
    return item;
  }

  public final void setTarget(boolean targeted) {
    this.targeted = targeted;
  }
}
