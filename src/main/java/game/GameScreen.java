package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable wrapped-text panel with an optional header, logo, title and step-driven progress bar.
 * The left and right icons trigger listener actions.
 */
public final class GameScreen extends Screen {
    static int scrollSpeed = 200;
    public static int rowMargin = 4;
    public static int rowPadding = 2;
    public static int barHeight = 6;
    static int progressHeight = 6;
    public static int border = 1;
    int topMargin;
    private boolean[] keys;
    int textMaxHeight;
    int dy;
    int progress;
    int contentPad;
    int hugePad;
    int contentHeight;
    Callback listener;
    Command leftCommand;
    Command rightCommand;
    int leftAction;
    Image image;
    String headerImagePath;
    int rightAction;
    Image headerImage;
    // extra height taken from the text box when positive
    int reservedHeight;
    Image logo;
    String title;
    String text;
    String logoImage;
    String[] content;
    int step;
    Image leftIcon;
    Image rightIcon;

    /**
     * The layout fields set in this switch are static, so every GameScreen shares the values from
     * the most recent construction. A deviceType outside 0..2 keeps whatever values were there
     * before.
     */
    public GameScreen(int screenId, Callback listener, String headerImagePath, String logoImage, String title, String text, int step, Image leftIcon, int leftAction, Image rightIcon, int rightAction, Command leftCommand, Command rightCommand) {
        super(screenId);
        this.keys = new boolean[2];
        this.reservedHeight = -1;
        switch (AppMidlet.deviceType) {
            case 0:
                border = 0;
                rowMargin = 1;
                rowPadding = 0;
                progressHeight = 4;
                barHeight = 2;
                scrollSpeed = 100;
                break;
            case 1:
                border = 1;
                rowMargin = 2;
                rowPadding = 0;
                progressHeight = 6;
                barHeight = 6;
                scrollSpeed = 200;
                break;
            case 2:
                border = 1;
                rowMargin = 3;
                rowPadding = 0;
                progressHeight = 8;
                barHeight = 8;
                scrollSpeed = 300;
                break;
        }
        this.listener = listener;
        this.headerImagePath = headerImagePath;
        this.logoImage = logoImage;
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

    public final void setText(String text) {
        this.text = text;
    }

    private void wrapText() {
        this.content = AppMidlet.wrapText(1, this.text, this.hugePad);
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
        // contentPad is the text-box width minus the scroll bar, and hugePad is the wrap width.
        // Example: viewWidth 176, rowMargin 2, barHeight 6 gives contentPad 164 and hugePad 160.
        this.contentPad = (AppMidlet.viewWidth - (3 * rowMargin)) - barHeight;
        this.hugePad = this.contentPad - (2 * rowMargin);
        // Must come after hugePad is set, because wrapping uses it.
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
        if (this.logoImage != null) {
            this.logo = AppMidlet.loadResourceImage(this.logoImage);
        }
        this.dy = 0;
        this.image = AppMidlet.loadResourceImage("line.png");
        int bottom = 0 + rowMargin;
        if (this.title != null) {
            bottom = 0 + (AppMidlet.fontHeight(0) + rowMargin);
        }
        // topMargin becomes the text-box height: the view minus the title row, menu row and header
        // image.
        this.topMargin = AppMidlet.viewHeight - bottom;
        if (this.leftIcon != null || this.rightIcon != null) {
            this.topMargin -= AppMidlet.menuHeight + rowMargin;
        }
        if (this.headerImage != null) {
            this.topMargin -= this.headerImage.getHeight();
        }
        // Only applied when it still leaves positive room.
        if (this.reservedHeight > 0 && this.reservedHeight < this.topMargin) {
            this.topMargin -= this.reservedHeight;
        }
        this.contentHeight = this.topMargin - (2 * rowMargin);
        // contentHeight is derived before this clamp. Both are kept at least 1 so clip and scroll
        // sizes never go zero or negative.
        if (this.topMargin < 0) {
            this.topMargin = 1;
        }
        if (this.contentHeight < 0) {
            this.contentHeight = 1;
        }
    }

    @Override
    public final void release() {
        this.headerImage = null;
        this.logo = null;
        this.image = null;
    }

    @Override
    public final void update(long from, long to) {
        // A zero or negative interval skips scrolling but still advances progress.
        int dt = (int) (to - from);
        if (dt > 0) {
            // Despite the name, this is the largest scroll offset. Example: textMaxHeight 300,
            // contentHeight 120 keeps dy within 0..180.
            int ymin = this.textMaxHeight - this.contentHeight;
            if (ymin < 0) {
                ymin = 0;
            }
            if (this.keys[0]) {
                // scrollSpeed is pixels per second, with dt in milliseconds. At 200 and dt 30 this
                // gives 6 px.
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
            if (this.dy < 0) {
                this.dy = 0;
            }
            if (this.dy > ymin) {
                this.dy = ymin;
            }
        }
        // The listener sees progress before each increment, starting at 0. With step 25 it gets 0,
        // 25, 50, 75, 100, and then progress stops at 125.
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
            top = 0 + this.headerImage.getHeight();
            g.drawImage(this.headerImage, AppMidlet.viewWidth >> 1, 0, 17);
        } else {
            top = 0 + rowMargin;
        }
        if (this.title != null) {
            AppMidlet.drawTextCentered(g, 0, this.title, AppMidlet.viewWidth >> 1, top, AppMidlet.viewWidth - (rowMargin * 2), 17);
            top += AppMidlet.fontHeight(0);
        }
        int top2 = top + rowMargin;
        int w = this.contentPad;
        // Text that fits gets no scroll bar, so the divider line spans the full inner width.
        if (this.textMaxHeight < this.contentHeight) {
            w = AppMidlet.viewWidth - (2 * rowMargin);
        }
        if (this.image != null) {
            // Draws a centred w-wide slice of line.png, once above the text box and once at its
            // bottom edge.
            g.drawRegion(this.image, (this.image.getWidth() - w) >> 1, 0, w, this.image.getHeight(), 0, rowMargin, top2, 20);
            g.drawRegion(this.image, (this.image.getWidth() - w) >> 1, 0, w, this.image.getHeight(), 0, rowMargin, top2 + this.topMargin, 20);
        }
        g.setClip(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
        int top3 = top2 + rowMargin;
        // Clip to the text box so partly scrolled lines are cut at its edges.
        g.setClip(0, top3, AppMidlet.viewWidth, this.contentHeight);
        int left = rowMargin * 2;
        if (this.textMaxHeight < this.contentHeight) {
            left += (rowMargin + barHeight) / 2;
        }
        for (int i = 0; i < this.content.length; i++) {
            int y = (top3 + (i * (AppMidlet.fontHeight(1) + rowPadding))) - this.dy;
            // Only lines within one row of the visible window are drawn.
            if (y + (AppMidlet.fontHeight(1) + rowPadding) >= top3 && y - (AppMidlet.fontHeight(1) + rowPadding) <= top3 + this.contentHeight) {
                // Anchor 17 is TOP|HCENTER, so x is the middle of the wrap width.
                AppMidlet.drawText(g, 1, this.content[i], left + (this.hugePad / 2) + 1, y + 1, 2315655, 17);
            }
        }
        g.setClip(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
        int ymin = this.textMaxHeight - this.contentHeight;
        if (ymin < 0) {
            ymin = 0;
        }
        if (this.textMaxHeight >= this.contentHeight) {
            // The scroll position is scaled to 0..1024. The ymin > 0 test avoids dividing by zero.
            AppMidlet.drawScrollBar(g, (2 * rowMargin) + this.contentPad, top3 - rowMargin, this.textMaxHeight, ymin > 0 ? 1024 * this.dy / ymin : 0, barHeight, this.topMargin, null);
        }
        if (this.step > 0) {
            // Bar height plus a border on each side plus 1.
            int ph = progressHeight + (2 * border) + 1;
            if (this.progress <= 100) {
                g.setColor(4486351);
                g.fillRoundRect(1, (AppMidlet.viewHeight - 1) - ph, (AppMidlet.viewWidth - 2) + 1, ph, 3, 3);
                g.setColor(2517163);
                g.drawRect(2, ((AppMidlet.viewHeight - 1) - ph) + 1, (AppMidlet.viewWidth - 2) - 2, ph - 3);
                g.setColor(4420298);
                g.fillRect(3, ((AppMidlet.viewHeight - 1) - ph) + 2, (AppMidlet.viewWidth - 2) - 3, ph - 4);
                g.setColor(16777215);
                int pb = AppMidlet.viewWidth - (2 * (1 + border)) - 1;
                // Example: viewWidth 176, border 1 gives pb 171, and progress 50 fills 85 px.
                int fill = (pb * this.progress) / 100;
                if (fill > pb) {
                    fill = pb;
                }
                g.fillRect(1 + border + 1, ((AppMidlet.viewHeight - 1) - ph) + border + 1, fill, progressHeight - 1);
            }
        }
        // Icons appear only when there is no progress bar or it has passed 100.
        if (this.step <= 0 || this.progress > 100) {
            drawIcons(g, this.leftIcon, this.rightIcon);
        }
    }

    /**
     * Draws the icons of the left and right actions; Frame places its icons here too.
     */
    static void drawIcons(Graphics g, Image leftIcon, Image rightIcon) {
        // Widescreen places the left icon at mid-left (anchor 6, LEFT|VCENTER) and the right
        // icon at bottom-left (36, BOTTOM|LEFT). Otherwise they sit bottom-centre (33) and
        // bottom-right (40).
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
        setKeyHeld(keyCode);
        // Keys act once progress passes 100, after the listener's last step, when the icons are
        // painted.
        if (this.step <= 0 || (this.step > 0 && this.progress > 100)) {
            if (keyCode == AppMidlet.keyFire) {
                // An action of -1 or equal to keyFire is treated as no action.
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
            // The clear key acts as the right soft key only when the right icon is the fallback or
            // exit image.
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
        // 50 and 56 are the MIDP codes for keys 2 and 8. They are aliases for up and down.
        if (keyCode == 50 || keyCode == AppMidlet.keyUp) {
            this.keys[0] = false;
        } else if (keyCode == 56 || keyCode == AppMidlet.keyDown) {
            this.keys[1] = false;
        }
    }

    private void setKeyHeld(int keyCode) {
        // A hold registers only when the text overflows, but release always clears it.
        if (this.textMaxHeight > this.contentHeight) {
            if (keyCode == 50 || keyCode == AppMidlet.keyUp) {
                this.keys[0] = true;
            } else if (keyCode == 56 || keyCode == AppMidlet.keyDown) {
                this.keys[1] = true;
            }
        }
    }

    /**
     * Clears held keys so scrolling does not continue after a reset.
     */
    @Override
    public final void reset() {
        for (int i = 0; i < 2; i++) {
            this.keys[i] = false;
        }
    }
}
