/*
 * GameEngine decrements left directly.
 */
package mm3d;

/**
 * Stand-in for the game engine's level clock: the time left, in ms.
 */
public class Timer {
    int left;

    /**
     * Sets the time left to seconds, or with replace false adds them to the level's own time.
     */
    public void set(int seconds, boolean replace) {
        this.left = (replace ? 0 : this.left) + seconds * 1000;
    }
}
