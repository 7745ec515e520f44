/**
 * Tuning constants in fixed point: angles in turn units, speeds multiplied by 10/36, millisecond
 * times as fixed-point seconds, and half and four whole units.
 */
final class ScaleConstants2
{
	/**
	 * 45 and 26 degrees in units where a full turn is 1 << angleShift.
	 */
	static int maxSwayAngle = (45 << AudioUtil.angleShift) / 360;

	static final int angleLimit = (26 << AudioUtil.angleShift) / 360;

	/**
	 * Multiplying by 10/36 maps 36 to 10, so 150 becomes about 41.7 wholes.
	 */
	static final int speedMetric = (150 << FixedPointShift.fixedShift) * 10 / 36;

	static final int scaledDistance = AudioUtil.rescaleToFixed(200, 8);

	static final int[] speedLimits = { 30, 25, 20, 15, 10 };

	static final int timeoutLong = (3000 << FixedPointShift.fixedShift) / 1000;

	static final int timeoutShort = (1500 << FixedPointShift.fixedShift) / 1000;

	/**
	 * Five sixths of timeoutShort, the equivalent of 1250 ms.
	 */
	static final int fadeLevel = timeoutShort * 5 / 6;

	static final int minDelay = (200 << FixedPointShift.fixedShift) / 1000;

	static final int maxDelay = (800 << FixedPointShift.fixedShift) / 1000;

	static final int wallFriction = AudioUtil.scaleUnit >> 1;

	static final int quadUnit = AudioUtil.scaleUnit << 2;
}
