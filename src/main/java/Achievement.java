/**
 * Tracks one goal against a target, using a kind code that selects the rule, an op code for the
 * comparison, a condition code that gates arming, and values that hold move codes or a single
 * number. The constructors fill these and then build the label through buildText, which reads kind
 * and values, so both are set before it is called. While a goal is live, check is called
 * repeatedly: most kinds set armed while GameCore.comboActive is true, then scan the finished
 * combo's recorded moves in GameCore.comboMoves to add progress and disarm. checkSimple evaluates
 * end-of-run totals, and both set reached to 1 on success. reset clears per-run progress.
 */
public final class Achievement {


    /**
     * check only records kind 22 progress when mode is 0, and checkSimple just returns the cached
     * result when mode is 1.
     */
    public int mode, kind, target;
    /**
     * Comparison code passed to compare: 1 means at least, 2 means below, and any other value
     * means equal.
     */
    private int op;
    private int[] values;
    /**
     * Per-entry completion flags, allocated only for kind 11.
     */
    private boolean[] done;
    public int progress;
    /**
     * Selects the canTrigger rule.
     */
    private int condition;
    public char[] label, hint, subtitle;
    /**
     * Kind 24 only: levels is the number of rounds needed and levelIndex counts the completed
     * rounds.
     */
    public int levels, levelIndex;
    public boolean achieved;
    /**
     * Set while a qualifying combo is running and cleared once its moves have been scanned.
     */
    private boolean armed;
    /**
     * reached latches to 1 on success; reset leaves it and achieved unchanged.
     */
    public int reached, counter;

    /**
     * The single-value form: values gets one zero entry, and the label is formatted with target.
     */
    public Achievement(int mode, int kind, int target, int op, int textId,
                       boolean flag, int extra, int condition) {
        this.mode = mode;
        this.kind = kind;
        this.values = new int[1];
        this.progress = 0;
        this.target = target;
        this.op = op;
        this.label = buildText(textId, target);
        this.achieved = false;
        this.armed = false;
        this.condition = condition;
        this.reached = 0;
        this.counter = 0;
    }

    /**
     * For the sequence kinds (8 to 12 and 24), values gets count copies of value. For every other
     * kind, count becomes target and value is stored as the only entry.
     */
    public Achievement(int mode, int kind, int count, int value, int op,
                       int textId, boolean flag, int extra, int condition) {
        this.mode = mode;
        this.kind = kind;
        this.progress = 0;

        if (kind == 8 || kind == 9 || kind == 10 || kind == 12 || kind == 11
                || kind == 24) {
            if (kind == 24) {
                // kind 24 packs the number of rounds into the high 16 bits
                this.levels = (count >> 16) & 0xFFFF;
                this.levelIndex = 0;
                // Example: count 0x00030004 gives levels 3 and leaves 4 entries.
                count &= 0xFFFF;
            }
            this.values = new int[count];
            for (int i = 0; i < count; i++) {
                this.values[i] = value;
            }
            if (kind == 11) {
                this.done = new boolean[count];
                for (int i = 0; i < count; i++) {
                    this.done[i] = false;
                }
            }
        } else {
            this.values = new int[1];
            this.target = count;
            this.values[0] = value;
        }

        if (24 == kind) {
            // Kind 24 labels show the round count, not the entry count.
            this.label = buildText(textId, levels);
        } else {
            this.label = buildText(textId, count);
        }
        this.op = op;
        this.achieved = false;
        this.armed = false;
        this.condition = condition;
        this.reached = 0;
        this.counter = 0;
    }

    /**
     * Copies the caller's array, so later changes to it do not reach this goal; target stays 0.
     */
    public Achievement(int mode, int kind, int[] values, int op, int textId,
                       boolean flag, int extra, int condition) {
        this.mode = mode;
        this.kind = kind;
        this.values = new int[values.length];
        this.progress = 0;

        for (int i = 0; i < values.length; i++) {
            this.values[i] = values[i];
        }
        if (kind == 11) {
            this.done = new boolean[values.length];
            for (int i = 0; i < values.length; i++) {
                this.done[i] = false;
            }
        }

        this.op = op;
        this.label = buildText(textId, values.length);
        this.achieved = false;
        this.armed = false;
        this.condition = condition;
        this.reached = 0;
        this.counter = 0;
    }

    /**
     * Same as the array form, but also sets target to count.
     */
    public Achievement(int mode, int kind, int[] values, int count, int op,
                       int textId, boolean flag, int extra, int condition) {
        this.mode = mode;
        this.kind = kind;
        this.values = new int[values.length];
        this.progress = 0;
        this.target = count;

        for (int i = 0; i < values.length; i++) {
            this.values[i] = values[i];
        }
        if (kind == 11) {
            this.done = new boolean[values.length];
            for (int i = 0; i < values.length; i++) {
                this.done[i] = false;
            }
        }

        this.op = op;
        this.label = buildText(textId, values.length);
        this.achieved = false;
        this.armed = false;
        this.condition = condition;
        this.reached = 0;
        this.counter = 0;
    }

    /**
     * Fetches the text for textId and replaces its placeholder with a segment built from the
     * value. Kind 2 formats the value as an amount. Text 233 joins the text for each entry's value
     * plus 199 with "-", so values {3,5} join texts 202 and 204. Text 201 appends the text at 201
     * plus value to the number.
     */
    public final char[] buildText(int textId, int value) {
        char[] text = AudioUtil.getCharArray(textId);
        char[] segment = null;

        if (kind == 2) {
            segment = GameCore.formatAmount(value).toCharArray();
        } else if (textId == 233) {
            segment = AudioUtil.getCharArray(values[0] + 199);
            if (values.length > 1) {
                for (int j = 1; j < values.length; j++) {
                    segment = GameCore.concat(segment, GameCore.concat("-".toCharArray(),
                            AudioUtil.getCharArray(values[j] + 199)));
                }
            }
        } else if (textId == 201) {
            segment = new StringBuffer().append(GameCore.formatNumber(value))
                    .append(AudioUtil.getString(textId + value)).toString().toCharArray();
        } else {
            segment = GameCore.formatNumber(value).toCharArray();
        }

        // kind 10 inserts the value twice
        if (kind != 10) {
            return GameCore.replacePlaceholder(text, segment);
        }
        return GameCore.replacePlaceholder(GameCore.replacePlaceholder(text, segment), segment);
    }

    /**
     * Only kind 14 acts here. It arms while a combo is active and canTrigger allows it. After a
     * combo ends with at least one recorded move, it disarms if any move before the first zero
     * code matches code 2.
     */
    public final void updateArmed(Car car) {
        switch (kind) {
            case 14:
                if (armed && !GameCore.comboActive && GameCore.comboMoves[0][0] != 0) {
                    for (int idx = 0; idx < GameCore.comboMoves.length; idx++) {
                        if (GameCore.comboMoves[idx][0] == 0) return;
                        if (matches(2, GameCore.comboMoves[idx][0])) {
                            armed = false;
                        }
                    }
                } else if (GameCore.comboActive && canTrigger(car)) {
                    armed = true;
                }
                return;
        }
    }

    /**
     * In mode 0, only kind 22 acts: a pending impulse sets progress to target+10, so with target 5
     * progress becomes 15, which checkSimple later compares against target.
     */
    public final boolean check(Car car) {
        if (mode == 0) {
            if (kind == 22 && Car.impulsePending) {
                this.progress = target + 10;
            }
            return false;
        }

        // Once achieved, the result sticks and no further progress is recorded.
        if (achieved) return achieved;

        switch (kind) {
            case 6:
            case 14:
                // A first value of 2 compares the grind count directly and skips the combo scan.
                if (values[0] == 2) {
                    achieved = compare(op, GameCore.grindCount, target);
                    break;
                }
                if (armed && !GameCore.comboActive && GameCore.comboMoves != null) {
                    for (int j = 0; j < GameCore.comboMoves.length; j++) {
                        if (GameCore.comboMoves[j][0] == 0) break;
                        if (values[0] == GameCore.comboMoves[j][0]
                                || matches(values[0], GameCore.comboMoves[j][0])) {
                            armed = false;
                            if (kind == 5) progress++;
                            else progress += GameCore.comboPoints[j];
                        }
                        // Kind 14 with first value 0 adds the points of every recorded move.
                        if (kind == 14 && values[0] == 0) {
                            armed = false;
                            progress += GameCore.comboPoints[j];
                        }
                    }
                } else if (GameCore.comboActive && canTrigger(car)) {
                    armed = true;
                }
                achieved = compare(op, progress, target);
                // Kind 6 clears progress after each evaluation, so only one finished combo's
                // points count; kind 14 keeps summing across combos.
                if (kind == 6) {
                    progress = 0;
                }
                break;

            case 21:
                achieved = car.flagSet;
                break;

            // With several values, target counts down by each finished combo's score. For example,
            // target 500 after combos of 300 and 250 becomes -50, which is achieved. The
            // single-value form is judged in checkSimple.
            case 3:
                if (values.length > 1) {
                    if (armed && !GameCore.comboActive && GameCore.comboMoves != null) {
                        target -= GameCore.comboScore;
                        armed = false;
                    } else if (GameCore.comboActive) {
                        armed = true;
                    }
                    achieved = target <= 0;
                }
                break;

            case 13:
                achieved = compare(op, GameCore.trickTotal, target);
                break;

            case 7:
                // Only while a combo runs and its latest move matches; the target in seconds
                // becomes milliseconds, so 3 becomes 3000.
                if (!GameCore.comboActive
                        || (values[0] != GameCore.comboMoves[GameCore.comboCount - 1][0]
                        && !matches(values[0],
                        GameCore.comboMoves[GameCore.comboCount - 1][0])))
                    break;
                achieved = compare(op, GameCore.comboTime, toMillis(target));
                break;

            case 15:
                if (armed && !GameCore.comboActive && GameCore.comboMoves != null) {
                    // The loop walks back over the recorded moves; each that matches adds the
                    // finished combo's time.
                    for (int k = GameCore.comboCount - 1; k >= 0; k--) {
                        if ((values[0] == GameCore.comboMoves[k][0]
                                || matches(values[0],
                                GameCore.comboMoves[k][0]))) {
                            progress += GameCore.comboTime;
                        }
                    }
                    armed = false;
                } else if (GameCore.comboActive) {
                    armed = true;
                }
                // Progress is in milliseconds and is truncated to seconds, so 2500 counts as 2.
                achieved = compare(op, toSeconds(progress), target);
                break;

            case 8:
            case 9:
            case 10:
            case 24:
                // progress is the index of the next expected entry, and each matching move
                // advances it by that move's step (comboMoves[j][1]). Matching uses matchesKind
                // with Car.mirrored.
                int prevProgress = progress;
                if (armed && !GameCore.comboActive && GameCore.comboMoves != null) {
                    for (int j = 0;
                         j < GameCore.comboMoves.length && GameCore.comboMoves[j][0] != 0
                                 && progress < values.length; j++) {
                        if (values[progress] == GameCore.comboMoves[j][0]
                                || matchesKind(values[progress], GameCore.comboMoves[j][0],
                                Car.mirrored)) {
                            progress += GameCore.comboMoves[j][1];
                            if (kind == 10) break;
                            continue;
                        }
                        // Kinds 8 and 24 must match without a break: any mismatch after a start
                        // restarts the sequence. Kind 9 keeps partial progress across mismatches
                        // and across combos.
                        if (progress > 0
                                && (kind == 8 || kind == 24)) {
                            progress = 0;
                        }
                    }
                    if (progress < values.length
                            && (kind == 8 || kind == 24)) {
                        progress = 0;
                    }
                    // Kind 10 advances at most one step per combo and restarts if a combo adds no
                    // step.
                    if (kind == 10 && progress == prevProgress) {
                        progress = 0;
                    }
                    armed = false;
                    // A full run counts one round and restarts progress; with levels 3, only the
                    // third completion stays achieved.
                    if (kind == 24) {
                        achieved = progress >= values.length;
                        if (achieved) {
                            progress = 0;
                            levelIndex++;
                            if (levelIndex < levels) {
                                achieved = false;
                            }
                        }
                        break;
                    }
                    achieved = progress >= values.length;
                } else if (GameCore.comboActive && canTrigger(car)) {
                    armed = true;
                } else if (GameCore.comboMoves == null) {
                    armed = false;
                }
                break;

            case 11:
                if (armed && !GameCore.comboActive && GameCore.comboMoves != null) {
                    // Each recorded move marks the first unmarked entry it matches, so order does
                    // not matter, but duplicate entries need separate moves.
                    for (int j = 0; j < GameCore.comboMoves.length && GameCore.comboMoves[j][0] != 0;
                         j++) {
                        for (int n = 0; n < values.length; n++) {
                            if (done[n]
                                    || (values[n] != GameCore.comboMoves[j][0]
                                    && !matches(values[n], GameCore.comboMoves[j][0])))
                                continue;
                            done[n] = true;
                            break;
                        }
                    }
                    armed = false;
                    // Counts the leading marked entries; the count equals the length only when
                    // every entry is marked.
                    int j = 0;
                    while (j < done.length && done[j]) j++;
                    achieved = j == done.length;
                } else if (GameCore.comboActive) {
                    armed = true;
                } else if (GameCore.comboMoves[0][0] == 0) {
                    armed = false;
                }
                break;

            case 17:
                // Once a combo ends, if any of its moves matches the first value, that single
                // combo's score is compared with target.
                if (GameCore.comboMoves != null && armed && !GameCore.comboActive
                        && GameCore.comboMoves[0][0] != 0) {
                    armed = false;
                    for (int j = 0; j < GameCore.comboMoves.length && GameCore.comboMoves[j][0] != 0;
                         ++j) {
                        if (values[0] == GameCore.comboMoves[j][0]
                                || matches(values[0], GameCore.comboMoves[j][0])) {
                            achieved = compare(op, GameCore.comboScore, target);
                            break;
                        }
                    }
                } else if (GameCore.comboActive) {
                    armed = true;
                }
                break;

            case 23:
                // Arms when the condition holds and succeeds if Car.completed is seen while armed.
                // With condition 0, canTrigger is always true, so the third branch never disarms.
                if (!armed && canTrigger(car)) {
                    armed = true;
                } else if (armed && Car.completed) {
                    achieved = true;
                    armed = false;
                } else if (armed && !canTrigger(car)
                        && !Car.completed) {
                    armed = false;
                }
                break;

            case 12:
                // Each call while a side is triggered adds one for each entry equal to
                // Car.activeSide.
                if (Car.sideTriggered && canTrigger(car) && values != null) {
                    for (int j = 0; j < values.length; ++j) {
                        if (Car.activeSide == values[j]) {
                            ++progress;
                        }
                    }
                }
                // Target 0 requires as many hits as there are entries, and a positive target sets
                // the count itself. The op is fixed at at-least, and a negative target never
                // succeeds.
                if (target == 0) {
                    achieved = compare(1, progress,
                            values.length);
                } else if (target > 0) {
                    achieved = compare(1, progress, target);
                }
                break;

            case 16:
                // Adds frame milliseconds while an impulse is pending and the car moves; whole
                // seconds are compared, so 2999 ms counts as 1.
                if (Car.impulsePending && Car.speed > 0) {
                    progress += GameCore.deltaMillis;
                }
                achieved = compare(op, progress / 1000, target);
                break;

            case 20:
                if (Car.mirrored && GameCore.currentPosition != GameCore.startPosition) {
                    achieved = compare(op, target++,
                            GameCore.trackLength / 2);
                }
                break;

            case 25:
                achieved = compare(op, GameCore.stats[5], target);
                break;

            case 27:
                achieved = compare(op, GameCore.stats[6], target);
                break;

            case 28:
                achieved = compare(op, GameCore.stats[4], target);
                break;

            case 19:
                achieved = compare(op, Car.animOffset, target);
                break;
        }

        if (achieved) {
            reached = 1;
        }
        return achieved;
    }

    /**
     * End-of-run evaluation, skipped for mode 1. Kinds 6 and 7 compare zero with target, so the
     * result depends only on op and target: op 2 with target 1 gives true.
     */
    public final boolean checkSimple() {
        if (mode == 1) return achieved;
        switch (kind) {
            case 6:
                achieved = compare(op, 0, target);
                break;

            case 1:
                achieved = compare(op, GameCore.levelScore, target);
                break;

            case 7:
                achieved = compare(op, 0, target);
                break;

            case 3:
                if (values.length == 1) {
                    achieved = compare(op, GameCore.bestCombo, target);
                } else {
                    achieved = target <= 0;
                }
                break;

            case 4:
                // Equality with zero, so this holds only when failCount is 0.
                achieved = compare(0, 0, GameCore.failCount);
                break;

            case 2:
                achieved = compare(op, GameCore.earnings, target);
                break;

            case 22:
                achieved = compare(op, progress, target);
                break;

            case 26:
                achieved = compare(op, GameCore.finishTime, target);
                break;
        }

        if (achieved) {
            reached = 1;
        }
        return achieved;
    }

    /**
     * The overloads widen to long, so every comparison goes through the three-way switch below.
     */
    private static boolean compare(int op, int a, int b) {
        return compare(op, (long) a, (long) b);
    }

    private static boolean compare(int op, int a, long b) {
        return compare(op, (long) a, b);
    }

    // op 1: at least, op 2: below, anything else: equal
    private static boolean compare(int op, long a, long b) {
        switch (op) {
            case 1:
                return a >= b;
            case 2:
                return a < b;
            default:
                return a == b;
        }
    }

    private static boolean matches(int code, int key) {
        return matchesKind(code, key, false);
    }

    /**
     * Codes 1 to 7 stand for groups of move keys; any other code returns false, so callers test
     * exact equality first. Codes 6 and 7 swap keys 82 and 83 when mirror is set. Code 1 accepts
     * any non-zero key except 78, the only key that code 2 accepts.
     */
    private static boolean matchesKind(int code, int key, boolean mirror) {
        switch (code) {
            case 3:
                return key == 77 || key == 76 || key == 81
                        || key == 84 || key == 85 || key == 86
                        || key == 87 || key == 88;
            case 4:
                return key == 80 || key == 79;
            case 5:
                return key == 82 || key == 84 || key == 85
                        || key == 86 || key == 83;
            case 6:
                return (mirror && key == 82)
                        || (!mirror && key == 83);
            case 7:
                return (!mirror && key == 82)
                        || (mirror && key == 83);
            case 2:
                return key == 78;
            case 1:
                return key != 78 && key != 0;
        }
        return false;
    }

    private static long toMillis(int value) {
        // The long factor keeps large second counts from overflowing int arithmetic.
        return 0L + value * 1000L;
    }

    private static int toSeconds(long value) {
        return (int) value / 1000;
    }

    /**
     * Clears per-run progress, rounds and kind 11 marks; achieved, armed, reached and target are
     * left as they are.
     */
    public final void reset() {
        this.progress = 0;
        this.levelIndex = 0;
        if (kind == 11) {
            for (int i = 0; i < values.length; i++) {
                done[i] = false;
            }
        }
    }

    /**
     * Condition 1 needs a pending impulse without Car.resumed, and condition 2 needs both.
     * Condition 0 and any other value always allow.
     */
    private boolean canTrigger(Car car) {
        if (condition == 0) return true;
        if (condition == 1) {
            return !Car.resumed && Car.impulsePending;
        }
        if (condition == 2) {
            return Car.resumed && Car.impulsePending;
        }
        return true;
    }
}
