/*
 * Owns the canvas that runs the game, switching between startup, splash, menu, race and pause
 * states and passing each state's work to MenuScreen, TrackRenderer or PauseMenu. setState does
 * the loading work for a transition. For heavy loads it wraps that work between startLoop and
 * stopLoop, so a GameLoopThread animates a progress bar in the LOADING state while the caller
 * blocks. Key events are gathered into a bit mask that tick hands to the active screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Drives the game as a state machine: tick() advances the current state and paint() draws it.
 */
public final class GameScreen extends GameCanvas {

  public static Display display = null;

  private GameLoopThread loop = null;

  /**
   * Bit mask of held keys built by keyToMask. MENU and PAUSE_MENU ticks clear it after each
   * hand-off, while RACE leaves it set so held keys keep acting until released.
   */
  private volatile int keyState = 0;
  private TrackRenderer gameWorld = null;
  private MenuScreen menuScreen = null;

  private ImageSprite progressBar;

  private GameMIDlet midlet;

  private static final byte VOID = 0;
  private static final byte STARTING = 1;
  private static final byte SPLASH = 2;
  private static final byte MENU = 3;
  private static final byte RACE = 4;
  /**
   * LOADING is only entered through startLoop and only left through stopLoop.
   */
  private static final byte LOADING = 5;
  private static final byte PAUSE_MENU = 6;

  /**
   * -1 matches no case until the constructor sets VOID, whose tick builds everything else.
   */
  private int state = -1;

  /**
   * State to return to from the pause menu; resume goes back to it.
   */
  private int previousState = 1;

  public static final void vibrate(int value) {
    if (display != null && SettingsStore.vibrationMode == 0) {
      display.vibrate(value);
    }
  }

  public GameScreen(GameMIDlet midlet) {
    // Passing false keeps key events flowing to keyPressed and keyReleased.
    super(false);
    setFullScreenMode(true);
    
    this.midlet = midlet;
    
    display = Display.getDisplay(this.midlet);
    
    setState(VOID);
  }

  private Image splashImage = null;

  /**
   * savedState holds the target state while LOADING is shown; pendingState is the latest target
   * passed to setState.
   */
  private int savedState = -1, pendingState = -1;

  /**
   * pendingState is set first so startLoop can save it and stopLoop can restore it. Inside the
   * switch this.state still holds the old state, which the RACE and PAUSE_MENU cases
   * rely on.
   */
  private final void setState(int state) {
    pendingState = state;

    switch (state) {
      case SPLASH:
        System.out.println("state splash");
        // paint drops this image after drawing it once.
        splashImage = Resources.loadImage("splash");
        break;
      case STARTING:
        // Matches the 128x160 screen size that tick uses to centre the progress bar.
        LoadingScreen.setSize(128, 160);
        break;
      case MENU:
        SettingsStore.stopSound();
        // Blocks the caller while the loop thread animates the progress bar; stopLoop then puts
        // MENU back.
        startLoop();
        Resources.sleep(500);
        gameWorld.freeResources();
        menuScreen.loadResources();
        stopLoop();
        // Only ever set to true, here, after the first full menu load; isLoaded reports it.
        loaded = true;
        SettingsStore.setSoundState(0);
        break;
      case RACE:
        // The track only loads when coming from the menu. Returning from the pause menu goes
        // straight to resuming race sound.
        if (this.state == MENU) {
          SettingsStore.stopSound();
          startLoop();
          Resources.sleep(500);
          menuScreen.discardResources();
          TrackRenderer.loadStatic();
          gameWorld.loadResources();
          gameWorld.startRace();
          stopLoop();
        }
        SettingsStore.setSoundState(1);
        break;
      case VOID:
        System.out.println("state void");
        break;
      case PAUSE_MENU:
        if (this.state != PAUSE_MENU) {
          // Remembered so resume can return to it. pauseMenu.open gets false over a race and true
          // over any other state.
          previousState = this.state;

          switch (previousState) {
            case RACE:
              pauseMenu.open(false);
              break;
            default:
              pauseMenu.open(true);
          }
          this.state = state;

          // Returns early, so the stopSound below only runs when PAUSE_MENU is set while already
          // active.
          return;
        }
        SettingsStore.stopSound();
        break;
    }

    this.state = state;
  }

  public final void startLoop() {
    // startLoop must be followed by stopLoop on the same thread. paint draws the progress bar
    // while the state is LOADING.
    savedState = pendingState;
    this.state = LOADING;

    loop = new GameLoopThread(this);
    loop.running = true;
    loop.start();
  }

  public final void stopLoop() {
    Resources.sleep(100);
    // running is volatile, so the loop thread sees the change. join waits for the thread's last
    // repaint request before the saved state is restored.
    this.loop.running = false;

    try {
      loop.join();
    } catch (InterruptedException ignored) {}

    this.loop = null;
    this.state = savedState;
  }

  public final void disposeWorld() {
    if (this.gameWorld != null) {
      this.gameWorld.freeResources();
      this.gameWorld = null;
    }
  }

  /**
   * Shows results with the fixed values 4, 99, 59, 99 and 0 in the place, minutes, seconds,
   * milliseconds and score positions that showResults uses.
   */
  public final void showQuitResults() {
    keyState = 0;
    setState(MENU);
    menuScreen.setResults(gameWorld.getLoadedTrack(), 4, 99, 59, 99, 0);
  }

  public final void showResults(int place, int minutes, int seconds, int milliseconds, int score) {
    keyState = 0;
    // setState(MENU) runs first, so the menu is loaded before it receives the results.
    setState(MENU);
    menuScreen.setResults(gameWorld.getLoadedTrack(), place, minutes, seconds, milliseconds, score);
  }

  public final void exit() {
    // PAUSE_MENU - 16 is -10, which matches no case, so tick and paint do nothing while the MIDlet
    // quits.
    setState(PAUSE_MENU - 16);
    midlet.quit();
  }

  public final int getPlayerIndex() {
    return menuScreen.getPlayerIndex();
  }

  public final Image getMap(int track) {
    return TrackRenderer.getMap(track);
  }

  protected final void keyPressed(int keyCode) {
    this.keyState = this.keyState | keyToMask(keyCode);
  }

  private final int keyToMask(int keyCode) {
    // Direction bits are 1 left, 2 right, 4 up, 8 down and 16 fire, so keys 4, 6, 2, 8 and 5 act
    // as arrows.
    switch (keyCode) {
      // Other keys take higher single bits, such as star at 16 << 8 = 4096 and 0 at 32 << 6 =
      // 2048, so every listed key sets a bit of its own.
      case KEY_STAR:
        return 16 << 8;
      case KEY_NUM0:
        return 32 << 6;
      case KEY_NUM1:
        return 32;
      case KEY_NUM2:
        return 4;
      case KEY_NUM3:
        return 64;
      case KEY_NUM4:
        return 1;
      case KEY_NUM5:
        return 16;
      case KEY_NUM6:
        return 2;
      case KEY_NUM7:
        return 16 << 4;
      case KEY_NUM8:
        return 8;
      case KEY_NUM9:
        return 16 << 5;
      case KEY_POUND:
        return 16 << 6;
      case -6:
        return 16 << 9; // Left Soft.
      case -7:
        return 16 << 10; // Right Soft.
      default:
        // Codes not matched above fall back to the device's game action, then to its key name.
        switch (getGameAction(keyCode)) {
          case UP:
            return 4;
          case DOWN:
            return 8;
          case LEFT:
            return 1;
          case RIGHT:
            return 2;
          case FIRE:
            return 16;
          case GAME_A:
            return 16 << 9;
          case GAME_B:
            return 16 << 10;
        }

        String key = getKeyName(keyCode);

        if (key.equals("SOFT1")) {
          return 16 << 9;
        } else if (key.equals("SOFT2")) {
          return 16 << 10;
        } else if (key.equals("SELECT")) {
          return 16;
        } else if (key.equals("UP")) {
          return 4;
        } else if (key.equals("DOWN")) {
          return 8;
        } else if (key.equals("LEFT")) {
          return 1;
        } else if (key.equals("RIGHT")) {
          return 2;
        }

        // Every unrecognised key shares this one bit, 32768.
        return 16 << 11;
    }
  }

  protected final void keyReleased(final int key) {
    // Clears the same bit keyPressed set. Because unrecognised keys share one bit, releasing any
    // of them clears it for all.
    this.keyState = this.keyState & (~keyToMask(key));
  }

  public final void paint(Graphics g) {
    switch (this.state) {
      case STARTING:
        LoadingScreen.paint(g);
        break;
      case PAUSE_MENU:
        this.pauseMenu.paint(g);
        break;
      case LOADING:
        // Fills a band 108 pixels wide starting at x = 10, reaching 3 pixels above and below the
        // bar, before drawing the bar's current frame.
        g.setColor(0xF1F1F1);
        g.fillRect(10, progressBar.drawY - 3, 108, progressBar.getFrameHeight() + 6);
        progressBar.draw(g);
        break;
      case SPLASH:
        if (splashImage != null) {
          g.drawImage(splashImage, 0, 0, 0);
          // The splash is drawn once; later paints in SPLASH draw nothing.
          splashImage = null;
        }
        break;
      case MENU:
        this.menuScreen.paint(g);
        break;
      case RACE:
        this.gameWorld.paint(g);
        break;
    }
  }

  public final void openPauseMenu() {
    setState(PAUSE_MENU);
  }

  public final void resume(boolean fromMenu) {
    // Sound is set for the state being returned to. setState(RACE) then sees this.state as
    // PAUSE_MENU and skips loading, while setState(MENU) reloads the menu in full.
    if (previousState == RACE) {
      SettingsStore.setSoundState(1);
    } else if (previousState == MENU) {
      SettingsStore.setSoundState(0);
    }

    setState(previousState);
  }

  public final void restartRace() {
    // The race restarts in place before returning to the state the game was paused from.
    this.gameWorld.startRace();
    resume(false);
  }

  public final void afterPause() {
    if (this.state == MENU) {
      SettingsStore.setSoundState(0);
    }
  }

  public final void enterGame(boolean arcade) {
    setState(RACE);
  }

  private final void requestRepaint() {
    repaint();
  }

  public final void tick() {

    switch (this.state) {
      case VOID:
        // The first tick builds every screen. The loading image holds three frames side by side,
        // and the sprite is centred on the 128x160 screen.
        pauseMenu = new PauseMenu(this);
        this.menuScreen = new MenuScreen(this);
        this.gameWorld = new TrackRenderer(this);
        Image loadingBar = Resources.loadImage("loading");
        progressBar = new ImageSprite(loadingBar, loadingBar.getWidth() / 3, loadingBar.getHeight());
        progressBar.setPosition((128 - progressBar.getFrameWidth()) / 2, (160 - progressBar.getFrameHeight()) / 2);

        setState(STARTING);
        break;
      case STARTING:
        // Keeps repainting until LoadingScreen reports it is ready.
        if (!LoadingScreen.isReady()) {
          requestRepaint();
          break;
        }

        LoadingScreen.finish();
        setState(SPLASH);
        break;
      case SPLASH:
        requestRepaint();
        // The repaint is requested before the cache is released. The splash then stays for 1.5 s
        // before the MENU transition loads the menu.
        Resources.releaseCache();
        Resources.sleep(1500);
        setState(MENU);
        break;
      case MENU:
        Thread.yield();
        this.menuScreen.handleKey(this.keyState);
        this.keyState = 0;
        // handleKey may switch the state, for example into RACE, and the menu repaint is skipped
        // in that case.
        if (this.state != MENU)
          break;
        requestRepaint();
        break;
      case RACE:
        // The loop body runs exactly once per tick.
        for (int step = 0; step < 1; step++) {
          Thread.yield();
          this.gameWorld.update(this.keyState);
          Thread.yield();
          // update can change the state, so the camera update and the repaint are skipped then.
          if (this.state != RACE)
            return;
        }
        this.gameWorld.updateCamera();
        if (this.state != RACE)
          return;
        requestRepaint();
        break;
      case PAUSE_MENU:
        this.pauseMenu.handleKey(this.keyState);
        this.keyState = 0;
        requestRepaint();
        break;
    }
  }

  public final void quitRace() {
    // When called from PAUSE_MENU, setState(RACE) only restores race sound before TrackRenderer
    // ends the race.
    setState(RACE);
    this.gameWorld.quitRace();
  }

  public final void setArcade(boolean arcade) {
    this.gameWorld.setArcade(arcade);
  }
  private boolean loaded = false;

  public final boolean isLoaded() {
    return this.loaded;
  }
  private PauseMenu pauseMenu;

  /**
   * Static accessors used by GameLoopThread.
   */
  static final ImageSprite getProgressBar(GameScreen screen) {
    return screen.progressBar;
  }

  static final void repaintFrom(GameScreen screen) {
    screen.requestRepaint();
  }
}
