/**
 * Mutable integer 2D point with in-place conversions. toIsometric and fromIsometric map between
 * map axes and isometric axes. setIsometric adds a vertical flip, a 160-pixel offset and a camera
 * shift to place a point on screen. setFromFixed and setToFixed convert between pixels and
 * FixedMath values.
 */
public final class Vector2 {

  private int x = 0, y = 0;

  public final int getX() {
    return this.x;
  }

  public final void setX(int x) {
    this.x = x;
  }

  public final int getY() {
    return this.y;
  }

  public final void setY(int y) {
    this.y = y;
  }

  public final void setXY(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void copyFrom(Vector2 v) {
    this.x = v.x;
    this.y = v.y;
  }

  public final void setFromOffsetSum(Vector2 world, Vector2 camera) {
    setIsometric(world.x, world.y, camera);
  }

  /**
   * For example, (10, 4) with camera (0, 0) becomes (6, 7) in isometric form, then y = 160 - 7 =
   * 153.
   */
  public final void setIsometric(int x, int y, Vector2 v) {
    this.x = x;
    this.y = y;

    toIsometric();

    // flip
    this.y = -this.y;

    this.y += 160;

    this.x += -v.getX();
    this.y += v.getY();
  }

  public static final int distanceSquared(int x, int y, Vector2 b) {
    int dx = x - b.x;
    int dy = y - b.y;
    return dx * dx + dy * dy;
  }

  public final void setOffset(Vector2 a, int offsetX, int offsetY) {
    this.x = a.x + offsetX;
    this.y = a.y + offsetY;
  }

  public final void setIsometricOffset(Vector2 a, int offsetX, int offsetY) {
    // Convierte a isométrico y a partir de ahí añade el offset.
    this.x = a.x;
    this.y = a.y;

    toIsometric();

    this.x += offsetX;
    this.y += offsetY;
  }

  public final void toIsometric() {
    // y halves with truncation, so fromIsometric only restores points whose x + y is even: (10, 4)
    // goes to (6, 7) and back, but (3, 0) comes back as (2, 0).
    int iSOx = this.x - this.y;
    int iSOy = (this.x + this.y) / 2;

    this.x = iSOx;
    this.y = iSOy;
  }

  public final void fromIsometric() {
    int nx = this.x + 2 * this.y;
    nx /= 2;

    int ny = 2 * this.y - this.x;
    ny /= 2;
    this.x = nx;
    this.y = ny;
  }

  public final void translate(int offsetX, int offsetY) {
    this.x += offsetX;
    this.y += offsetY;
  }

  public final void setFromFixed(Vector2 v) {
    this.x = FixedMath.roundToInt(v.x);
    this.y = FixedMath.roundToInt(v.y);
  }

  public final void setToFixed(Vector2 v) {
    this.x = FixedMath.fromInt(v.x);
    this.y = FixedMath.fromInt(v.y);
  }

  public final String toString() {
    return new StringBuffer().append("(").append(x).append(", ").append(y).append(")").toString();
  }
}
