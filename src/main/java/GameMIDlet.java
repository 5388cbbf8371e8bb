import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the GameScreen once, makes it current and runs the thread that calls tick()
 * about every 51 ms, the frame the race timer counts.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

  private static final int FRAME = 51;

  private GameScreen screen = null;

  private volatile boolean running = false;

  protected final void startApp() {
    if (screen == null) {
      screen = new GameScreen(this);
    } else {
      screen.afterPause();
    }
    Display.getDisplay(this).setCurrent(screen);
    if (!running) {
      running = true;
      new Thread(this).start();
    }
  }

  /**
   * Opens the pause menu once the menu has loaded; the frame thread goes on so it can be used.
   */
  protected final void pauseApp() {
    if (screen != null && screen.isLoaded()) {
      screen.openPauseMenu();
    }
  }

  protected final void destroyApp(boolean unconditional) {
    running = false;
    if (screen != null) {
      screen.disposeWorld();
    }
    SettingsStore.stopSound();
  }

  public final void quit() {
    destroyApp(true);
    notifyDestroyed();
  }

  public final void run() {
    while (running) {
      long start = System.currentTimeMillis();
      screen.tick();
      long wait = FRAME - (System.currentTimeMillis() - start);
      Resources.sleep(wait > 1 ? wait : 1);
    }
  }
}
