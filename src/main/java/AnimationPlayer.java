/*
 * Plays sprite animation sequences. setSequence starts a non-looping sequence, update advances it
 * by GameCore.frameDelta, and paint draws the current tick. Tick lengths come from the sprite's
 * frame time scaled by FRAME_TIME. When a sequence ends, the next non-negative entry in queue
 * plays, then looping restarts the sequence or it stops on its last tick.
 */
import javax.microedition.lcdui.Graphics;

final class AnimationPlayer {
    /**
     * 66 ms in fixed-point seconds; with a shift of 10 this is 67584/1000 = 67.
     */
    static int FRAME_TIME = (66 << FixedPointShift.fixedShift) / 1000;

    Sprite drawable;
    boolean loop;
    int x, y, flags;
    int[] queue;
    int sequence;
    int accumulator;
    int duration;
    int currentTick;
    byte queueIndex;
    boolean finished = true;
    int frame = 0;

    final void setSequence(int seq) {
        startSequence(seq, false);
    }

    private void startSequence(int seq, boolean loop) {
        // Requesting the running sequence again does not restart it.
        if (sequence == seq && !finished)
            return;

        sequence = seq;
        currentTick = 0;
        duration = sequence >= 0
                ? drawable.getAframeTime(sequence, currentTick)
                * FRAME_TIME
                : 0;
        this.loop = loop;
        finished = false;
    }

    private boolean startNextQueued() {
        if (queue == null)
            return false;
        if (queueIndex + 1 < queue.length
                && queue[queueIndex + 1] >= 0) {
            queueIndex++;
            // Cleared first so that startSequence accepts a queued sequence equal to the current
            // one.
            finished = true;
            startSequence(queue[queueIndex], loop);
            return true;
        }
        return false;
    }

    final void paint(Graphics g) {
        if (drawable == null)
            return;
        int dx = x;
        int dy = y;
        // The sprite's remap is restored after drawing, so other users of the same sprite keep
        // theirs.
        int savedRemap = drawable.currentRemap;
        drawable.setCurrentRemap(frame);
        if (duration >= 0) {
            drawable.drawAframe(g, sequence, currentTick, dx, dy, flags, 0, 0);
        } else if (sequence >= 0) {
            drawable.drawSequence(g, sequence, dx, dy, flags);
        } else if (currentTick >= 0) {
            drawable.drawFrame(g, currentTick, dx, dy, flags, 0, 0);
        }
        drawable.setCurrentRemap(savedRemap);
    }

    final void update() {
        advance(GameCore.frameDelta);
    }

    private void advance(int elapsed) {
        if (finished)
            return;
        // Consumes whole tick durations and keeps the remainder. Elapsed time is added after the
        // loop, so it takes effect on the next update.
        while (accumulator >= duration) {
            accumulator -= duration;
            currentTick++;
            // still inside the sequence, or the next queued sequence was started
            if (currentTick < drawable.getAnimFrameCount(sequence)
                    || startNextQueued()) {
                duration = sequence >= 0
                        ? drawable.getAframeTime(sequence, currentTick)
                        * FRAME_TIME
                        : 0;
                continue;
            }
            if (loop) {
                currentTick = 0;
                duration = sequence >= 0
                        ? drawable.getAframeTime(sequence, currentTick)
                        * FRAME_TIME
                        : 0;
                continue;
            }
            // A non-looping animation stops on its last tick.
            --currentTick;
            finished = true;

        }
        accumulator += elapsed;
    }

}
