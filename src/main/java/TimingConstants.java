/**
 * Tuning numbers and lower/upper bound pairs; the final arrays take three pairs into fixed point
 * and multiply them by 10/36.
 */
final class TimingConstants
{
	static int defaultMode = 0;

	static int baseSpeed = 70;

	static int idleSpeed = 55;

	static int[] rangeOne = { 28, 40 };

	static int[] rangeTwo = { 8, 12 };

	static int[] rangeThree = { 22, 26 };

	static int[] rangeFour = { 45, 60 };

	static int[] rangeFive = { 30, 40 };

	static int[] rangeSix = { 102, 108 };

	static int[] rangeSeven = { 90, 95 };

	static int[] rangeEight = { 70, 80 };

	static int stepCount = 7;

	static int frameCount = 8;

	static int maxLevels = 6;

	static int columnCount = 8;

	static int rowCount = 8;

	static int pageLimit = 9;

	/**
	 * Computed once at class load from rangeOne, which is declared above so it is already set.
	 * With fixedShift 10, 28 gives 28672 * 10 / 36 = 7964 and 40 gives 11377. Later changes to
	 * rangeOne do not reach these values.
	 */
	static final int[] railSpeedRange = {
			(rangeOne[0] << FixedPointShift.fixedShift) * 10 / 36,
			(rangeOne[1] << FixedPointShift.fixedShift) * 10 / 36 };

	static final int[] scaledRangeTwo = {
			(rangeTwo[0] << FixedPointShift.fixedShift) * 10 / 36,
			(rangeTwo[1] << FixedPointShift.fixedShift) * 10 / 36 };

	static final int[] jumpImpulseRange = {
			(rangeThree[0] << FixedPointShift.fixedShift) * 10 / 36,
			(rangeThree[1] << FixedPointShift.fixedShift) * 10 / 36 };
}
