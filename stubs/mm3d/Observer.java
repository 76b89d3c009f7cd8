/*
 * GameEngine.update makes these calls while a level runs.
 */
package mm3d;

/**
 * Stand-in for the game engine's observer: what the engine reports to the game while a level
 * runs. The game's level screen and its demo implement it.
 */
public interface Observer {
    /**
     * The round is over; state 1 is the time running out.
     */
    void onTimeUp(int state);

    /**
     * The marble reached the goal.
     */
    void finishRound();

    void addScore(int points);

    /**
     * Asks for a sound: soundId indexes the game's sound table, a higher priority plays first.
     */
    void queueSound(int soundId, int priority);

    boolean isPlayerStarted(int soundId);

    /**
     * The marble bumped into the edge of the field.
     */
    void onBump();
}
