import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The first screen: the loading strip steps through its three frames for one second while the
 * game starts.
 */
public final class LoadingScreen {

  private static final long DURATION = 1000;

  private static int width;
  private static int height;
  private static long startTime;
  private static ImageSprite bar;

  public static final void setSize(int w, int h) {
    width = w;
    height = h;
    Image image = Resources.loadImage("loading");
    bar = new ImageSprite(image, image.getWidth() / 3, image.getHeight());
    bar.setPosition((w - bar.getFrameWidth()) / 2, (h - bar.getFrameHeight()) / 2);
    startTime = System.currentTimeMillis();
  }

  private static final long elapsed() {
    return System.currentTimeMillis() - startTime;
  }

  public static final void paint(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, width, height);
    // A paint already queued when finish() ran finds no bar.
    if (bar == null) {
      return;
    }
    bar.setFrame((int) Math.min(2, elapsed() * 3 / DURATION));
    bar.draw(g);
  }

  public static final boolean isReady() {
    return elapsed() >= DURATION;
  }

  public static final void finish() {
    bar.dispose();
    bar = null;
  }
}
