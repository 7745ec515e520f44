/**
 * Shared tuning numbers in fixed point: speeds are converted from km/h, millisecond durations are
 * turned into fixed-point seconds by shifting and then dividing by 1000, and sizes are multiples
 * of AudioUtil.scaleUnit. Because the shifts use FixedPointShift.fixedShift, every derived value
 * changes with that shift.
 */
final class GameConstants {

    /**
     * Pairs of packed 0xRRGGBB colour ints.
     */
    static final int[] PALETTE_A = {16777215, 16449010};
    static final int[] PALETTE_B = {13099515, 16379362};
    static final int[] PALETTE_C = {13492715, 16048081};

    /**
     * Values scaled by 10/36 into fixed point (km/h to m/s), e.g. 45 becomes (45 << shift) * 10 / 36.
     */
    static final int PANEL_WIDTH =
            (45 << FixedPointShift.fixedShift) * 10 / 36;
    static final int SPEED_CAP =
            (75 << FixedPointShift.fixedShift) * 10 / 36;

    static final int GRAVITY = AudioUtil.scaleUnit * 10;
    static final int ROW_GAP = AudioUtil.scaleUnit * 2;
    static final int TEXT_WIDTH =
            (400 << FixedPointShift.fixedShift) * 10 / 36;
    static final int TEXT_HEIGHT =
            (230 << FixedPointShift.fixedShift) * 10 / 36;

    /**
     * For example, 600 ms becomes (600 << shift) / 1000, which is 0.6 of a fixed-point unit.
     */
    static final int STEP_SMALL =
            (600 << FixedPointShift.fixedShift) / 1000;
    static final int STEP_LARGE =
            (1500 << FixedPointShift.fixedShift) / 1000;
    static final int STEP_MIN = STEP_SMALL;
    static final int STEP_MID = STEP_SMALL;
    static final int STEP_MAX =
            (1500 << FixedPointShift.fixedShift) / 1000;
    static final int DELAY_SHORT =
            (400 << FixedPointShift.fixedShift) / 1000;
    static final int BAR_WIDTH = AudioUtil.scaleUnit * 30 / 100;
    /**
     * These three are not final, so they can be changed at run time.
     */
    static int TIMER_LIMIT = 180;
    static int SCORE_START = 100;
    static int SCORE_STEP = 100;
    /**
     * Sway limits come in pairs, with one value for steering and one for idle.
     */
    static final int SWAY_ACCEL_STEERING = 60 << FixedPointShift.fixedShift;
    static final int SWAY_ACCEL_IDLE = 40 << FixedPointShift.fixedShift;
    static final int SWAY_SPEED_MIN = 5 << FixedPointShift.fixedShift;
    static final int SWAY_SPEED_MAX_STEERING = 60 << FixedPointShift.fixedShift;
    static final int SWAY_SPEED_MAX_IDLE = 45 << FixedPointShift.fixedShift;
    static final int SWAY_RATE_MAX_STEERING = 25 << FixedPointShift.fixedShift;
    static final int SWAY_RATE_MAX_IDLE = 35 << FixedPointShift.fixedShift;
    static final int SPEED_CRAWL = 6 << FixedPointShift.fixedShift;
    static final int SPEED_WALK = 12 << FixedPointShift.fixedShift;
    static final int SPEED_JOG = 25 << FixedPointShift.fixedShift;
    static final int SPEED_CREEP = 10 << FixedPointShift.fixedShift;
    static final int HANG_TIME =
            (200 << FixedPointShift.fixedShift) / 1000;
    static final int BORDER_SIZE = AudioUtil.scaleUnit << 1;
    /**
     * Because 1000/1000 is exact, RATE_UNIT is exactly one unit (1 << shift), and RATE_LIMIT below
     * is ten units.
     */
    static final int RATE_UNIT =
            (1000 << FixedPointShift.fixedShift) / 1000;
    static final int RATE_LIMIT =
            (10000 << FixedPointShift.fixedShift) / 1000;
    static final int crashEffect = 0;        // the effect animation a crash plays
    static final int railTrickLabel = 12;    // the text shown while hold or grind points grow
    static final int gameOverState = 63;     // the state a player crash at rest leads to
}
