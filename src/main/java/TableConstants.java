/**
 * Two millisecond delays converted to fixed-point seconds, plus fixed integer tables of codes,
 * four rows of colors and edge values.
 */
interface TableConstants
{
	/**
	 * With a fixed shift of 10, 2000 ms gives 2048.
	 */
	int longDelay = (2000 << FixedPointShift.fixedShift) / 1000;

	int shortDelay = (500 << FixedPointShift.fixedShift) / 1000;

	int[] firstCodes = { 13, 23, 115, 30, 25, 105, 110, 98 };

	int[] secondCodes = { 32, 17, 32, 20 };

	int[] thirdCodes = { 25, 23, 13, 15 };

	int[] fourthCodes = { 72, 27, 160, 58, 29, 122, 161, 113 };

	int[][] colorTable = { { 28, 22, 68, 70 }, { 89, 37, 82, 58 },
			{ 27, 82, 79, 53 }, { 85, 73, 58, 47 } };

	int[] edgeValues = { 0, 194, 176, 12 };

	int[] edgeAltValues = { 0, 207, 176, 12 };
}
