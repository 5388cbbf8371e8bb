/**
 * Fixed-point arithmetic on plain ints with 12 fractional bits, so 4096 stands for 1.0. fromInt
 * shifts an integer in, and roundToInt rounds a value back out to the nearest integer. mul and div
 * remove the signs, shift both operands right until the intermediate result fits in 31 bits, then
 * put the sign back, giving up low bits to gain range. parseFixed turns decimal text into this
 * format and builds the public constants. sinDeg and cosDeg evaluate a polynomial on an angle
 * folded into -90..90 degrees.
 */
public final class FixedMath {

  private final static int shift = 12;
  private final static int precisionBits = 4;
  private final static int one = 1 << shift; //0x1000
  private final static int fracMask = one - 1; // MASCARA
  private final static int parseScale = 10000;
  private static int shiftRight = 0;

  public final static int roundToInt(int fp) {
    // roundAt(fp, 0) adds half (2048) away from zero, so 1.5 (6144) becomes 8192 and shifts down
    // to 2.
    int prec = roundAt(fp, 0);

    if (prec > 0) {
      return prec >> shift; // x.5 is rounded up
    } else {
      // For negative values prec is already 2048 below fp, and >> floors toward minus infinity, so
      // adding 1 gives the rounded result: -1.7 (-6963) gives prec -9011, which shifts to -3 and
      // then becomes -2.
      return (prec >> shift) + 1;
    }
  }

  public final static int roundAt(int fp, int n) {
    int ten = 10;

    for (int i = 0; i < n; i++) {
      ten *= 10;
    }

    // With n = 0 this goes through div's whole-divisor branch: 20480 / 10 = 2048, which is 0.5.
    // Each extra n divides by another 10.
    int rounder = div(fromInt(5), fromInt(ten));
    if (fp < 0) {
      rounder = -rounder;
    }
    return fp + rounder;
  }

  public final static int fromInt(int i) {
    return i << shift;
  }

  public final static int div(int x, int y) {
    if (y == one) {
      return x;
    }

    int shifts = shift;
    boolean signed = false;
    if ((y & fracMask) == 0) {
      // A whole-number divisor needs no rescaling, because dividing by the plain integer keeps x's
      // scale.
      return x / (y >> shifts);
    }
    if (x < 0 && y > 0 || x > 0 && y < 0) {
      signed = true;
    }
    if (x < 0) {
      x = -x;
    }
    if (y < 0) {
      y = -y;
    }

    // Shrinks both operands until x << shifts fits in 31 bits. The final << (shift - shifts)
    // restores the scale lost here.
    while (max(x, y) >= 1 << (31 - shifts)) {
      x = x >> 1;
      y = y >> 1;
      shifts--;
    }

    int z = (x << shifts) / y << (shift - shifts);
    if (signed) {
      return -z;
    } else {
      return z;
    }
  }

  public final static int parseFixed(String str) {
    int sign = str.charAt(0) == '-' ? 1 : 0;
    int nstart = sign;
    // With no decimal point this "-1" parses to -1, and the +1 below turns the fraction into 0.
    String spoint = "-1";
    int npoint = str.indexOf('.');
    if (npoint >= 0) {
      spoint = str.substring(npoint + 1, str.length());

      // The fraction is padded or cut to exactly four digits, counted in ten-thousandths, so "5"
      // becomes "5000".
      while (spoint.length() < precisionBits) {
        spoint += "0";
      }
      if (spoint.length() > precisionBits) {
        spoint = spoint.substring(0, precisionBits);
      }
    } else {
      npoint = str.length();
    }
    int ipart = 0;
    if (nstart != npoint) {
      ipart = Integer.parseInt(str.substring(nstart, npoint));
    }
    int fpart = Integer.parseInt(spoint) + 1;

    // For "0.5", fpart is 5001, and (5001 << 12) / 10000 = 2048, which is 0.5.
    int res = (ipart << shift) + (fpart << shift) / parseScale;
    if (sign == 1) {
      res = -res;
    }
    return res;
  }

  public static final int max(int a, int b) {
    return a >= b ? a : b;
  }
  public static final int TEN = fromInt(10);
  public static final int ONE = fromInt(1);
  public static final int POINT_ONE = parseFixed("0.1");
  public static final int HALF = parseFixed("0.5");
  public static final int THREE_QUARTERS = parseFixed("0.75");
  public static final int POINT_THREE = parseFixed("0.3");

  private static int initialPhase = 12868;
  private static int[] sineTable = {one, 11134, 30266, 82270, 223636};

  // pi in fixed point
  public static int pi = initialPhase;

  public static final int toRadians(int x) {
    return div(mul(pi, fromInt(x)), ONE_EIGHTY);
  }

  public final static int cosDeg(int x) {
    return sinDeg((pi / 2) - x);
  }

  private static final int ONE_EIGHTY = fromInt(180);

  public final static int sinDeg(int x) {
    // x arrives in the units of pi and toRadians. Multiplying by 180/pi turns it into degrees
    // before the reduction modulo 360.
    x = mul(x, div(fromInt(180), pi));
    x = (x % fromInt(360));

    if (x < 0) {
      x += fromInt(360);
    }

    // Folding uses sin(180 - x) = sin x and maps 270..360 onto -90..0, so the polynomial only sees
    // -90..90, scaled to -1..1 by the division below.
    if (x >= fromInt(90) && x < fromInt(270)) {
      x = fromInt(180) - x;
    } else if (x >= fromInt(270) && x < fromInt(360)) {
      x = -(fromInt(360) - x);
    }

    x = div(x, fromInt(90));
    int x2 = mul(x, x);
    x = mul(mul(mul(mul(-18 >> shiftRight, x2) + (326 >> shiftRight), x2)
            - (2646 >> shiftRight), x2) + (6434 >> shiftRight), x);
    return x;
  }

  public final static int mul(int x, int y) {

    // 12 bits are the fractional part
    int shifts = shift;
    int mask = fracMask;
    boolean signed = false;

    if ((x & mask) == 0) {
      // An integral operand is shifted down to a plain integer, so the other operand keeps its
      // scale.
      return (x >> shifts) * y;
    }
    if ((y & mask) == 0) {
      return x * (y >> shifts);
    }
    if (x < 0 && y > 0 || x > 0 && y < 0) {
      signed = true;
    }
    if (x < 0) {
      x = -x;
    }
    if (y < 0) {
      y = -y;
    }

    while (max(x, y) >= 1 << (31 - shifts)) {
      x = x >> 1;
      y = y >> 1;
      shifts--;
      mask = mask >> 1;
    }

    // The product is built from parts: whole times whole, then fraction times fraction, whole
    // times fraction and fraction times whole, each rescaled by shifts.
    int z = (x >> shifts) * (y >> shifts) << shifts;

    z += (x & mask) * (y & mask) >> shifts;
    z += (x & ~mask) * (y & mask) >> shifts;
    z += (x & mask) * (y & ~mask) >> shifts;
    z = z << (shift - shifts);

    // A product too large for the sign bit comes out negative and is reported as an
    // ArithmeticException.
    if (z < 0) {
      throw new ArithmeticException("Overflow");
    }

    if (signed) {
      z = -z;
    }

    return z;
  }
}
