/**
 * Integer maths. Most values are 16.16 fixed point: toFixed(1) is 65536.
 */
public class MathUtil {
    public static int toFixed(int x) {
        return x << 16;
    }

    public static int toInt(int f) {
        return f >> 16;
    }

    public static int mulFixed(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    public static int divFixed(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /** Drops 10 fractional bits: a phase in 1/1024 of a tile times the tile size gives pixels. */
    public static int fromFixed10(int x) {
        return x >> 10;
    }

    /** From a at t=0 to b at t=200 (the animation time in ms); t outside 0..200 is held at the end. */
    public static int interpolate(int a, int b, int t) {
        t = clamp(t, 0, 200);
        return a + (int) ((long) (b - a) * t / 200);
    }

    /** Marquee speed for a base speed n: the ms-per-pixel divisors are multiples of it. */
    public static int speedScale(int n) {
        return n;
    }

    /** d, or 1 when d is zero, so it can be divided by. */
    public static int safeDivisor(int d) {
        return d == 0 ? 1 : d;
    }

    /** base to the power exp (exp >= 0). */
    public static int pow(int base, int exp) {
        int r = 1;
        while (exp-- > 0) {
            r *= base;
        }
        return r;
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
