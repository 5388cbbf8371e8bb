/**
 * Background loop for loading screens: while running is true it advances the progress bar one
 * frame, asks for a repaint and sleeps 30 ms. GameScreen.stopLoop clears running and joins the
 * thread.
 */
final class GameLoopThread extends Thread {

  public volatile boolean running;
  private final GameScreen screen;

  GameLoopThread(GameScreen screen) {
    this.screen = screen;
    this.running = false;
  }

  public final void run() {
    while (running) {
      GameScreen.getProgressBar(screen).nextFrame();
      GameScreen.repaintFrom(screen);
      try {
        Thread.sleep(30);
      } catch (InterruptedException ex) {
        /* Ignore */
      }
      Thread.yield();
    }
  }
}
