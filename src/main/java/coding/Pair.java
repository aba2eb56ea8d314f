package coding;

/**
 * Untyped holder for two values; callers cast first and second.
 */
public final class Pair {
  public Object first, second;
}// end of Pair
