/**
 * A sub-cell of the track: i is the sub-cell row, j the sub-cell column.
 */
public final class Tile {

  public int i;
  public int j;
}
