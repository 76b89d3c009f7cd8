/*
 * Base for every screen: each lifecycle, update, paint and key hook is empty, so a subclass
 * overrides only what it needs. The default soft commands come from AppMidlet.instance, and
 * screenId is kept as passed.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

class Screen {
    public int screenId;

    public Screen(int screenId) {
        this.screenId = screenId;
    }

    public void enter() {
    }

    public void release() {
    }

    public void update(long from, long to) {
    }

    public void paint(Graphics g) {
    }

    public void keyPressed(int keyCode, int keyState) {
    }

    public void keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public Command getLeftCommand() {
        return AppMidlet.instance.menuCommand;
    }

    public Command getRightCommand() {
        return AppMidlet.instance.extraCommand;
    }
}
