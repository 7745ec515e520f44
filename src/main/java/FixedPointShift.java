/**
 * Holds the fixed-point fraction shift and 125 ms as fixed-point seconds.
 */
final class FixedPointShift
{
  static final int frameInterval = (125 << FixedPointShift.fixedShift) / 1000;
  static final int fixedShift = GameConfig.fixedPointShift;
}
