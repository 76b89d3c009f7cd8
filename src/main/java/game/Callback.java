package game;

/**
 * Receives the steps of a loading screen and the actions of menus, icons and dialogs.
 */
interface Callback {
    /**
     * Called with 0, step, 2 * step, ... while a screen loads.
     */
    void step(int progress);

    /**
     * Called with a command id and, for option rows, the chosen index.
     */
    void action(int action, int value);
}
