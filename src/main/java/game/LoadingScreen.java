/*
 * Shows a progress bar that fills as update adds step to progress and reports each value to a
 * Callback, with an optional bottom-left image, header image and title. Once progress passes 100,
 * the screen moves to nextScreen on the next update, or when soft left or fire is pressed. A
 * nextScreen of -1 keeps the screen open, and the full bar stays drawn. The constructor sets the
 * static bar sizes from AppMidlet.deviceType.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends Screen {

    static int barHeight = 6;
    public static int border = 1;

    int progress;
    int step;
    Callback listener;
    String imagePath;
    String headerImagePath;
    String title;
    int nextScreen;

    Image image;

    Image headerImage;

    public LoadingScreen(int screenId, Callback listener, int step, String imagePath, String headerImagePath, String title, int nextScreen) {
        super(screenId);
        this.nextScreen = nextScreen;
        this.listener = listener;
        this.step = step;
        this.imagePath = imagePath;
        this.headerImagePath = headerImagePath;
        this.title = title;
        // Any other deviceType keeps the current static sizes.
        switch (AppMidlet.deviceType) {
            case 0:
                barHeight = 4;
                border = 0;
                return;
            case 1:
                barHeight = 6;
                border = 1;
                return;
            case 2:
                barHeight = 8;
                border = 1;
                return;
            default:
                return;
        }
    }

    @Override
    public final void enter() {
        this.image = null;
        if (this.imagePath != null) {
            this.image = AppMidlet.loadResourceImage(this.imagePath);
        }
        if (this.headerImagePath != null) {
            this.headerImage = AppMidlet.loadResourceImage(this.headerImagePath);
        }
        // Progress restarts at 0 on every entry, so the listener is stepped from 0 again.
        this.progress = 0;
    }

    @Override
    public final void release() {
        this.image = null;
        this.headerImage = null;
    }

    @Override
    public final void update(long from, long to) {
        // Example: step 40 reports 0, 40 and 80, then progress is 120. A step of 0 or less never
        // passes 100, so the listener is called on every update.
        if (this.progress <= 100) {
            if (this.listener != null) {
                this.listener.step(this.progress);
            }
            this.progress += this.step;
        } else if (this.nextScreen != -1) {
            AppMidlet.changeScreen(this.nextScreen);
        }
    }

    @Override
    public final Command getLeftCommand() {
        // The back command is offered only when there is a next screen to move to; otherwise the
        // base class command applies.
        if (this.nextScreen == -1) {
            return super.getLeftCommand();
        }
        return AppMidlet.instance.backCommand;
    }

    @Override
    public final void paint(Graphics g) {
        g.setColor(2517163);
        g.fillRect(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
        AppMidlet.drawBackground(g);
        int ph = barHeight + (2 * border) + 1;
        // The title sits a third of the way down, or below the header image if that is taller.
        int py = (AppMidlet.viewHeight - ph) / 3;
        if (this.image != null) {
            g.drawImage(this.image, 0, AppMidlet.viewHeight, 36);
        }
        if (this.headerImage != null) {
            g.drawImage(this.headerImage, AppMidlet.viewWidth >> 1, 0, 17);
            py = Math.max(py, this.headerImage.getHeight());
        }
        // With no next screen the bar stays after completion. Progress may then exceed 100, and
        // the cap on fill keeps the bar in its frame.
        if (this.progress <= 100 || this.nextScreen == -1) {
            g.setColor(4486351);
            g.fillRect(1, (AppMidlet.viewHeight - 1) - ph, (AppMidlet.viewWidth - 2) + 1, ph);
            g.setColor(2517163);
            g.drawRect(2, ((AppMidlet.viewHeight - 1) - ph) + 1, (AppMidlet.viewWidth - 2) - 2, ph - 3);
            g.setColor(4420298);
            g.fillRect(3, ((AppMidlet.viewHeight - 1) - ph) + 2, (AppMidlet.viewWidth - 2) - 3, ph - 4);
            g.setColor(16777215);
            int pb = AppMidlet.viewWidth - (2 * (1 + border)) - 1;
            // Example: pb 171 and progress 120 give 205, which is cut to 171.
            int fill = (pb * this.progress) / 100;
            if (fill > pb) {
                fill = pb;
            }
            g.fillRect(1 + border + 1, ((AppMidlet.viewHeight - 1) - ph) + border + 1, fill, barHeight - 1);
        }
        if (this.title != null) {
            AppMidlet.drawClippedText(g, 0, this.title, AppMidlet.viewWidth >> 1, py, AppMidlet.viewWidth, 16777215, 17);
        }
    }

    @Override
    public final void keyPressed(int keyCode, int keyState) {
        // Keys are ignored until progress passes 100, after the listener's last step.
        if (this.progress <= 100) {
            return;
        }
        if ((keyCode == AppMidlet.keySoftLeft || keyCode == AppMidlet.keyFire) && this.nextScreen != -1) {
            AppMidlet.changeScreen(this.nextScreen);
        }
    }
}
