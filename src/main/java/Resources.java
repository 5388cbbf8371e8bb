import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's resource files and holds small shared helpers. Every resource lies at the root
 * of the jar: images as name.png, data files under their own names.
 */
public final class Resources {

  private static final Random random = new Random();

  public static final Image loadImage(String name) {
    try {
      return Image.createImage("/" + name + ".png");
    } catch (IOException ex) {
      throw new RuntimeException("missing image " + name);
    }
  }

  /**
   * One image of a family, such as "player" and a player type, named prefix_name.png.
   */
  public static final Image loadNamedImage(String prefix, String name) {
    return loadImage(prefix + "_" + name);
  }

  private static final DataInputStream open(String name) {
    return new DataInputStream(Resources.class.getResourceAsStream("/" + name));
  }

  /**
   * A grid of signed bytes: a byte with the row count, one with the column count, then the rows
   * from row 0, a byte a cell.
   */
  public static final int[][] loadGrid(String name) {
    DataInputStream in = open(name);
    try {
      int[][] grid = new int[in.readByte()][in.readByte()];
      for (int row = 0; row < grid.length; row++) {
        for (int col = 0; col < grid[row].length; col++) {
          grid[row][col] = in.readByte();
        }
      }
      in.close();
      return grid;
    } catch (IOException ex) {
      throw new RuntimeException("bad grid " + name);
    }
  }

  /**
   * rows x cols values of bytes bytes each, big-endian, the first byte signed.
   */
  public static final int[][] loadSegments(String name, int bytes, int rows, int cols) {
    DataInputStream in = open(name);
    try {
      int[][] values = new int[rows][cols];
      for (int row = 0; row < rows; row++) {
        for (int col = 0; col < cols; col++) {
          int value = in.readByte();
          for (int b = 1; b < bytes; b++) {
            value = (value << 8) | in.readUnsignedByte();
          }
          values[row][col] = value;
        }
      }
      in.close();
      return values;
    } catch (IOException ex) {
      throw new RuntimeException("bad segment " + name);
    }
  }

  /**
   * 13 margin tiles of 4 rows of 8 unsigned byte samples.
   */
  public static final int[][][] loadHeightMaps(String name) {
    int[][][] maps = new int[13][][];
    DataInputStream in = open(name);
    try {
      for (int i = 0; i < maps.length; i++) {
        maps[i] = new int[4][8];
        for (int row = 0; row < 4; row++) {
          for (int col = 0; col < 8; col++) {
            maps[i][row][col] = in.readUnsignedByte();
          }
        }
      }
      in.close();
      return maps;
    } catch (IOException ex) {
      throw new RuntimeException("bad height maps " + name);
    }
  }

  /**
   * A frame table: a short with the frame count n, then four rows of n shorts (crop x, crop y,
   * width and height of each frame).
   */
  public static final int[][] loadFrameTable(String name) {
    DataInputStream in = open(name);
    try {
      int[][] table = new int[4][in.readShort()];
      for (int row = 0; row < 4; row++) {
        for (int i = 0; i < table[row].length; i++) {
          table[row][i] = in.readShort();
        }
      }
      in.close();
      return table;
    } catch (IOException ex) {
      throw new RuntimeException("bad frame table " + name);
    }
  }

  /**
   * A string table: a short with the count, then each string as MenuScreen.readString reads it,
   * a short length and one unsigned byte a character. The stream is left open after the table.
   */
  public static final String[] readStrings(DataInputStream in) {
    try {
      String[] strings = new String[in.readShort()];
      for (int i = 0; i < strings.length; i++) {
        char[] chars = new char[in.readShort()];
        for (int c = 0; c < chars.length; c++) {
          chars[c] = (char) in.readUnsignedByte();
        }
        strings[i] = new String(chars);
      }
      return strings;
    } catch (IOException ex) {
      throw new RuntimeException("bad string table");
    }
  }

  public static final void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ex) {
      /* Ignore */
    }
  }

  /**
   * 0 to n - 1.
   */
  public static final int randomInt(int n) {
    return (random.nextInt() >>> 1) % n;
  }

  /**
   * Nothing is cached here; the callers have dropped their references, so the VM is asked to
   * reclaim them.
   */
  public static final void releaseCache() {
    System.gc();
  }

  /**
   * The image with every pixel of the given colour made transparent.
   */
  public static final Image recolor(Image image, int color) {
    int width = image.getWidth();
    int height = image.getHeight();
    int[] argb = new int[width * height];
    image.getRGB(argb, 0, width, 0, 0, width, height);
    for (int i = 0; i < argb.length; i++) {
      if ((argb[i] | 0xFF000000) == color) {
        argb[i] = 0;
      }
    }
    return Image.createRGBImage(argb, width, height, true);
  }

  /**
   * The sub-cell midway between two, rounded up.
   */
  public static final int roundAt(int from, int to) {
    return (from + to + 1) / 2;
  }
}
