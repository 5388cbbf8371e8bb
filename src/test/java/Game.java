import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's Headless mode in this JVM and sends keys
 * through GameScreen as the emulator sends them.
 */
final class Game {

  static final int LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, FIRE = 53, STAR = 42, SOFT = -6;

  // GameScreen states: the menu, the race, the pause menu.
  static final int MENU = 3, RACE = 4, PAUSE = 6;

  static GameScreen screen;

  // The screen states seen while the game started.
  static final java.util.List<Integer> startStates = new java.util.ArrayList<>();

  /** Starts the MIDlet with the given record store and waits for the menu background. */
  static GameScreen start(String rms) {
    Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "GameMIDlet"});
    waitFor(() -> GameScreen.display != null && GameScreen.display.getCurrent() instanceof GameScreen, 20000);
    screen = (GameScreen) GameScreen.display.getCurrent();
    waitFor(() -> {
      if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != state()) {
        startStates.add(state());
      }
      return screen.isLoaded() && state() == MENU;
    }, 20000);
    // The menu tune is still being tried while the state is already set.
    sleep(1500);
    return screen;
  }

  static GameScreen start() {
    return start("memory");
  }

  /** Holds a key for the given frames, then releases it. */
  static void hold(int key, int frames) {
    screen.keyPressed(key);
    sleep(frames * 51L);
    screen.keyReleased(key);
    sleep(200);
  }

  static void press(int... keys) {
    for (int key : keys) {
      hold(key, 6);
      if (state() == MENU) {
        // The menu takes keys again once the open row's panel has reached its size.
        waitFor(() -> getInt(menu(), "_panelHeight") == getInt(menu(), "_maximumMovement"), 5000);
      }
    }
  }

  /** From the main menu's first row: opens the menu on the given row. */
  static void open(int row) {
    for (int i = 0; i < row; i++) {
      press(DOWN);
    }
    press(FIRE);
  }

  /** From the main menu: START on the open track of SIMULATOR (row 0) or ARCADE (row 1). */
  static void startRace(int mode, int track) {
    open(mode);
    for (int i = 0; i < track; i++) {
      press(RIGHT);
    }
    press(DOWN, DOWN, DOWN, FIRE);
    waitFor(() -> state() == RACE && world().isStarted(), 30000);
  }

  /**
   * Rides the human's racer as a player would, holding up and steering toward the heading the
   * track gives a little ahead, until the race screen is left or the condition holds.
   */
  static void ride(Condition done, long ms) {
    long end = System.currentTimeMillis() + ms;
    screen.keyPressed(UP);
    int steering = 0;
    try {
      while (state() == RACE && !done.holds()) {
        if (System.currentTimeMillis() > end) {
          throw new AssertionError("race not over in time");
        }
        PlayerData me = racers()[0];
        int heading = getInt(me, "heading");
        int x = me.getPosition().getX() + (24 * Sprite.cosTable[heading] >> 12);
        int y = me.getPosition().getY() + (24 * Sprite.sinTable[heading] >> 12);
        int key = 0;
        if (world().distanceAt(x, y) > 0) {
          int diff = ((world().getTileHeight(x, y) & 0xFF) - heading + 24) % 24;
          key = diff == 0 ? 0 : (diff < 12 ? LEFT : RIGHT);
        }
        if (key != steering) {
          if (steering != 0) {
            screen.keyReleased(steering);
          }
          if (key != 0) {
            screen.keyPressed(key);
          }
          steering = key;
        }
        sleep(25);
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      screen.keyReleased(UP);
      if (steering != 0) {
        screen.keyReleased(steering);
      }
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    }
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  static void waitFor(Condition condition, long ms) {
    long end = System.currentTimeMillis() + ms;
    try {
      while (!condition.holds()) {
        if (System.currentTimeMillis() > end) {
          throw new AssertionError("timed out");
        }
        sleep(20);
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /** A private field of an object, or a static one when owner is a Class. */
  static Object get(Object owner, String name) {
    try {
      Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner instanceof Class ? null : owner);
    } catch (ReflectiveOperationException ex) {
      throw new RuntimeException(ex);
    }
  }

  static int getInt(Object owner, String name) {
    return ((Number) get(owner, name)).intValue();
  }

  static int state() {
    return getInt(screen, "state");
  }

  static MenuScreen menu() {
    return (MenuScreen) get(screen, "menuScreen");
  }

  /** The menu on screen (-1 the background, 0 the main menu, 24 the initials). */
  static int menuId() {
    return getInt(menu(), "_menu");
  }

  static int row() {
    return getInt(menu(), "_rowSelection");
  }

  static int page() {
    return getInt(menu(), "_pageIndex");
  }

  static TrackRenderer world() {
    return (TrackRenderer) get(screen, "gameWorld");
  }

  /** The race timer in milliseconds. */
  static int raceTime() {
    return getInt(world(), "lapSeconds") * 1000 + getInt(world(), "lapMillis");
  }

  static PlayerData[] racers() {
    return (PlayerData[]) get(world(), "racers");
  }
}
