/*
 * load(0) sets the clock to 30 + 5·level + 10·section seconds and places the marble. Each update
 * then spends dt ms of clock, moves the marble by the held keys, clamps it to the view, and
 * reports time-up, bumps and the goal to the Observer. After time-up or the goal, updates do
 * nothing until setActive or reset restarts.
 */
package mm3d;

import javax.microedition.lcdui.Graphics;

import game.AppMidlet;

/**
 * Stand-in for the game's 3D engine and renderer, which are not part of this project. A marble
 * rolls with the arrow keys over a plain field that fills the view, from a start that depends on
 * the level to the goal in the bottom-left corner, while the level's clock counts down.
 */
public class GameEngine {
    /**
     * Marble speed in pixels per second while an arrow key is held.
     */
    private static final int SPEED = 80;
    private static final int RADIUS = 6;
    private static final int GOAL_RADIUS = 10;
    // Sound ids of the game's sound table: collision1, game_over and goal.
    private static final int SOUND_BUMP = 10;
    private static final int SOUND_TIME_UP = 17;
    private static final int SOUND_GOAL = 18;

    public boolean running = true;
    public Observer observer;
    public Timer timer = new Timer();
    private int level;
    private int section;
    private int time;
    // Marble centre in 1/1000 px, so that a speed in px/s times a step in ms adds up exactly.
    private int x;
    private int y;
    private boolean touching;
    private boolean paused;
    private boolean finished;
    private boolean hints;
    private boolean hintShown;

    public GameEngine(int level, int section, boolean timeAttack) {
        this.level = level;
        this.section = section;
    }

    /**
     * One loading step: step 0 lays out the level, later steps have nothing left to load.
     */
    public void load(int progress) {
        if (progress == 0) {
            this.time = (30 + 5 * this.level + 10 * this.section) * 1000;
            restart();
        }
    }

    public int getTime() {
        return this.time;
    }

    public int getTimeLeft() {
        return this.timer.left;
    }

    /**
     * Points for each second left when the goal is reached.
     */
    public static int getTimeBonus() {
        return 50;
    }

    /**
     * Restarts the level; the clock runs only while active.
     */
    public void setActive(boolean active) {
        restart();
        this.running = active;
    }

    public void reset(boolean hints) {
        restart();
        this.running = true;
        this.hints = hints;
    }

    public void enableHints() {
        this.hints = true;
    }

    public void disableHints() {
        this.hints = false;
    }

    public void hideHints() {
        this.hintShown = false;
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    public void stop() {
        this.running = false;
        this.finished = true;
    }

    private void restart() {
        this.x = (AppMidlet.viewWidth - 30 - 12 * this.level) * 1000;
        this.y = (30 + 20 * this.section) * 1000;
        this.timer.left = this.time;
        this.touching = false;
        this.finished = false;
        this.hintShown = false;
    }

    /**
     * keys holds 0 left, 1 right, 2 up, 3 down; previousMs and nowMs are the level times of the
     * frame before and of this one.
     */
    public void update(boolean[] keys, long previousMs, long nowMs) {
        int dt = (int) (nowMs - previousMs);
        if (dt <= 0 || this.paused || this.finished) {
            return;
        }
        if (this.running) {
            this.timer.left -= dt;
            if (this.timer.left <= 0) {
                this.timer.left = 0;
                this.finished = true;
                this.observer.queueSound(SOUND_TIME_UP, 90);
                this.observer.onTimeUp(1);
                return;
            }
        }
        int dx = (keys[1] ? 1 : 0) - (keys[0] ? 1 : 0);
        int dy = (keys[3] ? 1 : 0) - (keys[2] ? 1 : 0);
        this.x += dx * SPEED * dt;
        this.y += dy * SPEED * dt;
        int min = RADIUS * 1000;
        int maxX = (AppMidlet.viewWidth - RADIUS) * 1000;
        int maxY = (AppMidlet.viewHeight - RADIUS) * 1000;
        boolean edge = this.x < min || this.y < min || this.x > maxX || this.y > maxY;
        this.x = Math.max(min, Math.min(maxX, this.x));
        this.y = Math.max(min, Math.min(maxY, this.y));
        // A bump counts once for each time the marble runs into the edge.
        if (edge && !this.touching) {
            this.observer.onBump();
            if (!this.observer.isPlayerStarted(SOUND_BUMP)) {
                this.observer.queueSound(SOUND_BUMP, 50);
            }
        }
        this.touching = edge;
        this.hintShown = this.hints;
        if (Math.abs(this.x / 1000 - goalX()) < GOAL_RADIUS && Math.abs(this.y / 1000 - goalY()) < GOAL_RADIUS) {
            this.finished = true;
            this.observer.queueSound(SOUND_GOAL, 90);
            this.observer.finishRound();
        }
    }

    private static int goalX() {
        return GOAL_RADIUS + 2;
    }

    private static int goalY() {
        return AppMidlet.viewHeight - GOAL_RADIUS - 2;
    }

    /**
     * Draws the field, the goal, the hint pointer and the marble over the whole view.
     */
    public void paint(Graphics g, long time) {
        int mx = this.x / 1000;
        int my = this.y / 1000;
        g.setColor(0x3A7D44);
        g.fillRect(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
        g.setColor(0x202020);
        g.fillArc(goalX() - GOAL_RADIUS, goalY() - GOAL_RADIUS, 2 * GOAL_RADIUS, 2 * GOAL_RADIUS, 0, 360);
        if (this.hintShown) {
            g.setColor(0xFFFF00);
            g.drawLine(mx, my, mx + (goalX() - mx) / 4, my + (goalY() - my) / 4);
        }
        g.setColor(0xD0D0FF);
        g.fillArc(mx - RADIUS, my - RADIUS, 2 * RADIUS, 2 * RADIUS, 0, 360);
    }
}
