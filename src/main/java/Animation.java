/**
 * Playback position of a BattleSprite within its current action. One frame of an action lasts one
 * tick.
 */
public final class Animation {
    /** Position in the current action's frame list, from 0. */
    public int frame = 0;
    /** Set once the current action has played to its end; a looping action keeps it set. */
    public boolean done = false;

    /**
     * Starts an action from its first frame.
     */
    public final void restart() {
        this.frame = 0;
        this.done = false;
    }

    /**
     * Advances one tick over an action of length frames. At the end a looping action starts over
     * and any other holds its last frame. Returns true on the tick the action reaches its end.
     */
    public final boolean step(int length, boolean loop) {
        if (this.frame < length - 1) {
            this.frame += 1;
            return false;
        }
        this.done = true;
        if (loop) {
            this.frame = 0;
        }
        return true;
    }
}
