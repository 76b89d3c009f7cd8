/*
 * Shows wrapped text in a scrollable box with an optional header image, logo, title, progress bar
 * and left and right icons whose actions go to a Callback. The constructor sets the static layout
 * sizes from AppMidlet.deviceType, so all instances and drawIcons share them. enter wraps the
 * text, sizes the box and loads the images, so it must run before paint; release drops the images.
 * update scrolls while an up or down key is held and advances progress, reporting each value to
 * the listener. Icon actions fire only when there is no progress bar or progress has passed 100.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {
    static int scrollSpeed = 200;
    public static int rowMargin = 4;
    public static int rowPadding = 2;
    public static int scrollBarWidth = 6;
    static int progressHeight = 6;
    public static int border = 1;
    int boxHeight;
    /**
     * Held state of the scroll keys: index 0 is up and index 1 is down. setKeyHeld sets them, and
     * keyReleased, enter and resume clear them.
     */
    private boolean[] keys;
    int textMaxHeight;
    /**
     * Scroll offset of the text in pixels from its top. update keeps it within 0..textMaxHeight -
     * contentHeight.
     */
    int dy;
    /**
     * Goes up by step on each update and may end above 100; any value above 100 counts as
     * finished.
     */
    int progress;
    int boxWidth;
    int wrapWidth;
    int contentHeight;
    Callback listener;
    Command leftCommand;
    Command rightCommand;
    int leftAction;
    Image lineImage;
    String headerImagePath;
    int rightAction;
    Image headerImage;
    // extra height taken from the text box when positive
    int reservedHeight;
    Image logo;
    String title;
    String text;
    String logoImagePath;
    String[] content;
    /**
     * Amount added to progress on each update. Zero or less means there is no progress bar, so the
     * icons and their actions are live at once.
     */
    int step;
    Image leftIcon;
    Image rightIcon;

    public GameScreen(int screenId, Callback listener, String headerImagePath, String logoImagePath, String title, String text, int step, Image leftIcon, int leftAction, Image rightIcon, int rightAction, Command leftCommand, Command rightCommand) {
        super(screenId);
        this.keys = new boolean[2];
        this.reservedHeight = -1;
        // Any other deviceType leaves the static sizes as they were last set.
        switch (AppMidlet.deviceType) {
            case 0:
                border = 0;
                rowMargin = 1;
                rowPadding = 0;
                progressHeight = 4;
                scrollBarWidth = 2;
                scrollSpeed = 100;
                break;
            case 1:
                border = 1;
                rowMargin = 2;
                rowPadding = 0;
                progressHeight = 6;
                scrollBarWidth = 6;
                scrollSpeed = 200;
                break;
            case 2:
                border = 1;
                rowMargin = 3;
                rowPadding = 0;
                progressHeight = 8;
                scrollBarWidth = 8;
                scrollSpeed = 300;
                break;
        }
        this.listener = listener;
        this.headerImagePath = headerImagePath;
        this.logoImagePath = logoImagePath;
        this.title = title;
        this.text = text;
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.leftAction = leftAction;
        this.rightAction = rightAction;
        this.step = step;
        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;
    }

    /**
     * Only stores the text; it is wrapped, and its height measured, on the next enter.
     */
    public final void setText(String text) {
        this.text = text;
    }

    private void wrapText() {
        this.content = AppMidlet.wrapText(1, this.text, this.wrapWidth);
        // Each line takes the body font height plus rowPadding; e.g. 12 lines of height 14 with
        // padding 0 give 168.
        this.textMaxHeight = this.content.length * (AppMidlet.fontHeight(1) + rowPadding);
    }

    @Override
    public final Command getRightCommand() {
        return this.rightCommand;
    }

    @Override
    public final Command getLeftCommand() {
        return this.leftCommand;
    }

    @Override
    public final void enter() {
        // The text box leaves room for the scroll bar, and the text wraps a margin inside it on
        // each side. Example: viewWidth 176, rowMargin 2, scrollBarWidth 6 gives boxWidth 164 and
        // wrapWidth 160.
        this.boxWidth = (AppMidlet.viewWidth - (3 * rowMargin)) - scrollBarWidth;
        this.wrapWidth = this.boxWidth - (2 * rowMargin);
        // Must come after wrapWidth is set, because wrapping uses it.
        wrapText();
        for (int i = 0; i < 2; i++) {
            this.keys[i] = false;
        }
        this.progress = 0;
        this.headerImage = null;
        if (this.headerImagePath != null) {
            this.headerImage = AppMidlet.loadResourceImage(this.headerImagePath);
        }
        this.logo = null;
        if (this.logoImagePath != null) {
            this.logo = AppMidlet.loadResourceImage(this.logoImagePath);
        }
        this.dy = 0;
        this.lineImage = AppMidlet.loadResourceImage("line.png");
        // Example: viewHeight 208, a title font 16 high and rowMargin 2 give bottom 18 and a box
        // 190 high before the menu and header deductions.
        int bottom = rowMargin;
        if (this.title != null) {
            bottom = AppMidlet.fontHeight(0) + rowMargin;
        }
        // The text box takes the view minus the title row, menu row and header image.
        this.boxHeight = AppMidlet.viewHeight - bottom;
        if (this.leftIcon != null || this.rightIcon != null) {
            this.boxHeight -= AppMidlet.menuHeight + rowMargin;
        }
        if (this.headerImage != null) {
            this.boxHeight -= this.headerImage.getHeight();
        }
        // reservedHeight is ignored unless some box height remains after it, so a value at or
        // above boxHeight has no effect.
        if (this.reservedHeight > 0 && this.reservedHeight < this.boxHeight) {
            this.boxHeight -= this.reservedHeight;
        }
        this.contentHeight = this.boxHeight - (2 * rowMargin);
        // On small views the subtractions can go negative; such sizes are raised to 1.
        // contentHeight is derived before boxHeight is clamped.
        if (this.boxHeight < 0) {
            this.boxHeight = 1;
        }
        if (this.contentHeight < 0) {
            this.contentHeight = 1;
        }
    }

    @Override
    public final void release() {
        this.headerImage = null;
        this.logo = null;
        this.lineImage = null;
    }

    @Override
    public final void update(long from, long to) {
        // A zero or negative time step leaves the scroll offset alone, but progress still advances
        // below.
        int dt = (int) (to - from);
        if (dt > 0) {
            // Example: textMaxHeight 300, contentHeight 120 keeps dy within 0..180.
            int maxScroll = this.textMaxHeight - this.contentHeight;
            if (maxScroll < 0) {
                maxScroll = 0;
            }
            if (this.keys[0]) {
                // Example: scrollSpeed 200 and dt 40 give 8 pixels; dt 2 gives 0, which is raised
                // to 1 so a held key always moves. When both keys are held, the moves cancel out.
                int delta = (scrollSpeed * dt) / 1000;
                if (delta < 1) {
                    delta = 1;
                }
                this.dy -= delta;
            }
            if (this.keys[1]) {
                int delta2 = (scrollSpeed * dt) / 1000;
                if (delta2 < 1) {
                    delta2 = 1;
                }
                this.dy += delta2;
            }
            // Clamping follows both moves. When the text is shorter than the area, maxScroll is 0
            // and dy stays 0.
            if (this.dy < 0) {
                this.dy = 0;
            }
            if (this.dy > maxScroll) {
                this.dy = maxScroll;
            }
        }
        // listener.step sees progress before the increment. Example: step 30 reports 0, 30, 60 and
        // 90, then progress becomes 120 and reporting stops; step 25 reports 0 through 100 and
        // ends at 125.
        if (this.step <= 0 || this.progress > 100) {
            return;
        }
        if (this.listener != null) {
            this.listener.step(this.progress);
        }
        this.progress += this.step;
    }

    @Override
    public final void paint(Graphics g) {
        g.setColor(2517163);
        g.fillRect(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
        AppMidlet.drawBackground(g);
        if (this.logo != null) {
            g.drawImage(this.logo, 0, 0, 20);
        }
        int top = 0;
        if (this.headerImage != null) {
            top = this.headerImage.getHeight();
            g.drawImage(this.headerImage, AppMidlet.viewWidth >> 1, 0, 17);
        } else {
            top = rowMargin;
        }
        if (this.title != null) {
            AppMidlet.drawTextCentered(g, 0, this.title, AppMidlet.viewWidth >> 1, top, AppMidlet.viewWidth - (rowMargin * 2), 17);
            top += AppMidlet.fontHeight(0);
        }
        int top2 = top + rowMargin;
        int w = this.boxWidth;
        // Text that fits the area gets no scroll bar, so the lines and the text span the full
        // width inside the margins.
        if (this.textMaxHeight < this.contentHeight) {
            w = AppMidlet.viewWidth - (2 * rowMargin);
        }
        if (this.lineImage != null) {
            // The line image is cropped to a centered strip w wide. It is drawn at the top and the
            // bottom edges of the box.
            g.drawRegion(this.lineImage, (this.lineImage.getWidth() - w) >> 1, 0, w, this.lineImage.getHeight(), 0, rowMargin, top2, 20);
            g.drawRegion(this.lineImage, (this.lineImage.getWidth() - w) >> 1, 0, w, this.lineImage.getHeight(), 0, rowMargin, top2 + this.boxHeight, 20);
        }
        g.setClip(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
        int top3 = top2 + rowMargin;
        // Clipping to the text area hides lines scrolled above or below it.
        g.setClip(0, top3, AppMidlet.viewWidth, this.contentHeight);
        int left = rowMargin * 2;
        // Without a scroll bar the text shifts right by half the space the bar would take, which
        // centers it in the wider area.
        if (this.textMaxHeight < this.contentHeight) {
            left += (rowMargin + scrollBarWidth) / 2;
        }
        for (int i = 0; i < this.content.length; i++) {
            int y = (top3 + (i * (AppMidlet.fontHeight(1) + rowPadding))) - this.dy;
            if (y + (AppMidlet.fontHeight(1) + rowPadding) >= top3 && y - (AppMidlet.fontHeight(1) + rowPadding) <= top3 + this.contentHeight) {
                // Anchor 17 is TOP | HCENTER, so each line is centered on the middle of the wrap
                // width, shifted one pixel right and down.
                AppMidlet.drawText(g, 1, this.content[i], left + (this.wrapWidth / 2) + 1, y + 1, 2315655, 17);
            }
        }
        g.setClip(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
        int maxScroll = this.textMaxHeight - this.contentHeight;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        if (this.textMaxHeight >= this.contentHeight) {
            // The scroll position is scaled to 0..1024. The maxScroll > 0 test avoids dividing by
            // zero.
            AppMidlet.drawScrollBar(g, (2 * rowMargin) + this.boxWidth, top3 - rowMargin, this.textMaxHeight, maxScroll > 0 ? 1024 * this.dy / maxScroll : 0, scrollBarWidth, this.boxHeight, null);
        }
        if (this.step > 0) {
            // ph is the bar height plus border and frame; deviceType 1 gives 6 + 2 + 1 = 9.
            int ph = progressHeight + (2 * border) + 1;
            if (this.progress <= 100) {
                g.setColor(4486351);
                g.fillRoundRect(1, (AppMidlet.viewHeight - 1) - ph, (AppMidlet.viewWidth - 2) + 1, ph, 3, 3);
                g.setColor(2517163);
                g.drawRect(2, ((AppMidlet.viewHeight - 1) - ph) + 1, (AppMidlet.viewWidth - 2) - 2, ph - 3);
                g.setColor(4420298);
                g.fillRect(3, ((AppMidlet.viewHeight - 1) - ph) + 2, (AppMidlet.viewWidth - 2) - 3, ph - 4);
                g.setColor(16777215);
                // pb is the inner width the fill can cover: viewWidth 176 with border 1 gives 171,
                // and progress 50 then fills 85 pixels.
                int pb = AppMidlet.viewWidth - (2 * (1 + border)) - 1;
                int fill = (pb * this.progress) / 100;
                if (fill > pb) {
                    fill = pb;
                }
                g.fillRect(1 + border + 1, ((AppMidlet.viewHeight - 1) - ph) + border + 1, fill, progressHeight - 1);
            }
        }
        // Icons appear under the same condition in which keyPressed fires their actions.
        if (this.step <= 0 || this.progress > 100) {
            drawIcons(g, this.leftIcon, this.rightIcon);
        }
    }

    /**
     * Draws the icons of the left and right actions; Frame places its icons here too.
     */
    static void drawIcons(Graphics g, Image leftIcon, Image rightIcon) {
        // In widescreen the left icon sits vertically centered at the left edge and the right icon
        // at the bottom-left corner. Otherwise the left icon is bottom-centered and the right icon
        // sits bottom-right. Every position uses the static rowMargin.
        if (AppMidlet.widescreen) {
            if (leftIcon != null) {
                g.drawImage(leftIcon, rowMargin, AppMidlet.viewHeight >> 1, 6);
            }
            if (rightIcon == null) {
                return;
            }
            g.drawImage(rightIcon, rowMargin, AppMidlet.viewHeight - rowMargin, 36);
            return;
        }
        if (leftIcon != null) {
            g.drawImage(leftIcon, AppMidlet.viewWidth >> 1, AppMidlet.viewHeight - rowMargin, 33);
        }
        if (rightIcon == null) {
            return;
        }
        g.drawImage(rightIcon, AppMidlet.viewWidth - rowMargin, AppMidlet.viewHeight - rowMargin, 40);
    }

    @Override
    public final void keyPressed(int keyCode, int keyState) {
        // Held-key tracking runs before the progress test, so the text scrolls while the bar is
        // still filling.
        setKeyHeld(keyCode);
        // Keys act once progress passes 100, after the listener's last step, when the icons are
        // painted.
        if (this.step <= 0 || this.progress > 100) {
            // The fire key triggers the left action. A missing icon or listener, or an action of
            // -1 or equal to keyFire, drops the press.
            if (keyCode == AppMidlet.keyFire) {
                if (this.leftIcon == null || this.leftAction == -1 || this.leftAction == AppMidlet.keyFire || this.listener == null) {
                    return;
                }
                this.listener.action(this.leftAction, 0);
                return;
            }
            if (keyCode == AppMidlet.keySoftRight) {
                if (this.rightIcon == null || this.rightAction == -1 || this.rightAction == AppMidlet.keyFire || this.listener == null) {
                    return;
                }
                this.listener.action(this.rightAction, 0);
                return;
            }
            // The clear key is a second route to the right action, open only while the right icon
            // is AppMidlet.fallbackIcon or AppMidlet.exitImage.
            if (keyCode == AppMidlet.keyClear && (this.rightIcon == AppMidlet.fallbackIcon || this.rightIcon == AppMidlet.exitImage)) {
                if (this.rightAction == -1 || this.rightAction == AppMidlet.keyFire || this.listener == null) {
                    return;
                }
                this.listener.action(this.rightAction, 0);
            }
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
        // Keys 2 and 8 are aliases for up and down.
        if (keyCode == Canvas.KEY_NUM2 || keyCode == AppMidlet.keyUp) {
            this.keys[0] = false;
        } else if (keyCode == Canvas.KEY_NUM8 || keyCode == AppMidlet.keyDown) {
            this.keys[1] = false;
        }
    }

    private void setKeyHeld(int keyCode) {
        // Scroll keys are latched only when the text is taller than the area; keyReleased clears
        // them regardless.
        if (this.textMaxHeight > this.contentHeight) {
            if (keyCode == Canvas.KEY_NUM2 || keyCode == AppMidlet.keyUp) {
                this.keys[0] = true;
            } else if (keyCode == Canvas.KEY_NUM8 || keyCode == AppMidlet.keyDown) {
                this.keys[1] = true;
            }
        }
    }

    /**
     * Clears held keys so scrolling does not continue after a pause.
     */
    @Override
    public final void resume() {
        for (int i = 0; i < 2; i++) {
            this.keys[i] = false;
        }
    }
}
