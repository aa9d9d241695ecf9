/**
 * Holds two int values, first and second, with no behaviour.
 */
public class Pair {

    int first, second;
}
