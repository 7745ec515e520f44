interface ScaleConstants
{
	/**
	 * 800/1000 scaled by 2^fixedShift and truncated; with a shift of 8 this gives 204.
	 */
	int accelerationRate = (800 << FixedPointShift.fixedShift) / 1000;	// 0.8 in fixed point
}
