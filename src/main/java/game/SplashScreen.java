/*
 * Shows an image centered on a background color, or centered text lines when there is no image. It
 * moves to nextScreen once duration has passed on AppMidlet.clock, or when soft left or fire is
 * pressed. The finished flag makes that move happen once per entry; enter resets the flag and
 * records the start time.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen {
    String[] lines;
    int duration;
    int backgroundColor;
    long startTime;
    int nextScreen;
    String imagePath;
    Image image;
    boolean finished;

    public SplashScreen(int screenId, String resPath, String text, String[] lines, int nextScreen, int duration, int backgroundColor) {
        super(screenId);
        this.nextScreen = nextScreen;
        this.imagePath = resPath;
        this.duration = duration;
        this.backgroundColor = backgroundColor;
        this.lines = lines;
    }

    @Override
    public void enter() {
        this.image = null;
        this.finished = false;
        if (this.imagePath != null) {
            this.image = AppMidlet.loadResourceImage(this.imagePath);
        }
        this.startTime = AppMidlet.clock;
    }

    @Override
    public void release() {
        this.image = null;
    }

    @Override
    public void update(long from, long to) {
        // Timing compares AppMidlet.clock with the time recorded in enter, not the from and to
        // arguments. The move waits until more than duration has passed.
        if (this.finished || AppMidlet.clock - this.startTime <= this.duration) {
            return;
        }
        this.finished = true;
        AppMidlet.changeScreen(this.nextScreen);
    }

    @Override
    public void paint(Graphics g) {
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
        if (this.image != null) {
            g.drawImage(this.image, AppMidlet.viewWidth >> 1, AppMidlet.viewHeight >> 1, 3);
            // With an image, the text lines are not drawn.
            return;
        }
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int lineHeight = g.getFont().getHeight() + 2;
        int y = (AppMidlet.viewHeight - (this.lines.length * lineHeight)) >> 1;
        for (int i = 0; i < this.lines.length; i++) {
            // Each line is centered on its own measured width.
            int x = (AppMidlet.viewWidth - g.getFont().stringWidth(this.lines[i])) >> 1;
            g.drawString(this.lines[i], x, y + (i * lineHeight), 20);
        }
    }

    @Override
    public void keyPressed(int keyCode, int keyState) {
        if (this.finished) {
            return;
        }
        if (keyCode != AppMidlet.keySoftLeft && keyCode != AppMidlet.keyFire) {
            return;
        }
        this.finished = true;
        AppMidlet.changeScreen(this.nextScreen);
    }

    @Override
    public Command getLeftCommand() {
        return AppMidlet.instance.backCommand;
    }
}
