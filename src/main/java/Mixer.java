public class Mixer {

    // keeps bit 2 of 'in', moves its two low bits by (bits >> 2), then toggles the result with 'bits'
    public static int mix(int in, int bits)
     {
                // Example: mix(5, 4) combines 4 | 2 | 0 = 6, and 6 ^ 4 = 2.
                return bits ^ (in & 4 | in << (bits >> 2) & 2 | in >> (bits >> 2) & 1);
     }
}
