/*
 * Keeps a cursor over a table of rows, turns keys into listener actions and draws the rows as
 * translucent panels that scroll when they don't fit. The constructor's move(1) puts the cursor on
 * the first enabled row. keyPressed then moves it with move, or steps an option row with choose,
 * which writes the new index back into the row and reports it; it also sends the left or right
 * action. paint reads rows, selected and mode on every frame and also adjusts first so the cursor
 * stays in view, so the scroll position only settles when a frame is drawn.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu of rows drawn as panels under a header image and a title. Rows are {Integer command,
 * String label, Integer enabled}, and option rows add {Vector choices, Integer chosen}. The row
 * arrays are read as they are drawn and moved over, so they may change after the frame is built.
 * Mode 1 shows a table of names (row index 1) and scores (row index 5) with no cursor.
 */
public final class Frame extends Screen {
    /**
     * Gets every action: keyPressed calls it for commands and soft keys, and choose calls it for
     * each change of an option row.
     */
    Callback listener;
    Image background;
    String headerImagePath;
    Image headerImage;
    String title;
    Image leftIcon;
    /**
     * -1 sends nothing on fire, AppMidlet.keyFire makes fire activate the selected row, and any
     * other value is sent on fire with the selected index as value.
     */
    int leftAction;
    Image rightIcon;
    /**
     * -1 makes soft-right and clear do nothing.
     */
    int rightAction;
    Command leftCommand;
    Command rightCommand;
    /**
     * Shared with the caller, not copied: choose writes the chosen index into element 4 of a row.
     */
    Object[][] rows;
    /**
     * Stays -1 when no row is enabled, and keyPressed then ignores every key but soft-right and
     * clear.
     */
    int selected = -1;
    // the first row shown when the rows do not fit
    int first;
    /**
     * 1 turns the frame into a score table: no highlight, no cursor keys, every row in full colour
     * with row[5] on the right.
     */
    int mode;
    /**
     * When false, move stops at the first and last rows instead of going round.
     */
    boolean wrap = true;

    /**
     * extra1 and extra2 are null in every call and are not read.
     */
    public Frame(int screenId, Callback listener, Image background, Object extra1, Object extra2, String headerImagePath, String title, Image leftIcon, int leftAction, Image rightIcon, int rightAction, Command leftCommand, Command rightCommand, Object[][] rows) {
        super(screenId);
        this.listener = listener;
        this.background = background;
        this.headerImagePath = headerImagePath;
        this.title = title;
        this.leftIcon = leftIcon;
        this.leftAction = leftAction;
        this.rightIcon = rightIcon;
        this.rightAction = rightAction;
        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;
        this.rows = rows;
        // Starting from -1, the first step lands on row 0, so the cursor starts on the first
        // enabled row, e.g. row 1 when row 0 is dimmed.
        move(1);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /**
     * Takes the index as is, without checking that the row is enabled or in range.
     */
    public void select(int index) {
        this.selected = index;
    }

    public int selectedIndex() {
        return this.selected;
    }

    /**
     * Moves the cursor to the row that carries the command.
     */
    public void setAction(int command) {
        // Scans every row, so when several carry the command the last one wins; if none does, the
        // cursor stays.
        for (int i = 0; i < this.rows.length; i++) {
            if (((Integer) this.rows[i][0]).intValue() == command) {
                this.selected = i;
            }
        }
    }

    /**
     * Moves the cursor on to the next row, as after a won level.
     */
    public void refresh() {
        move(1);
    }

    public Command getLeftCommand() {
        return this.leftCommand;
    }

    public Command getRightCommand() {
        return this.rightCommand;
    }

    public void enter() {
        if (this.headerImagePath != null) {
            this.headerImage = AppMidlet.loadResourceImage(this.headerImagePath);
        }
    }

    public void release() {
        this.headerImage = null;
    }

    /**
     * Any value but 0 in element 2 counts as enabled.
     */
    private boolean isEnabled(int i) {
        return ((Integer) this.rows[i][2]).intValue() != 0;
    }

    /**
     * A row is an option only with both a choice vector at index 3 and a chosen index at 4.
     */
    private boolean isOption(int i) {
        return this.rows[i].length > 4 && this.rows[i][3] != null;
    }

    /**
     * Moves the cursor by dir over the enabled rows, wrapping at the ends when wrap is set.
     */
    private void move(int dir) {
        // At most rows.length steps, so with no enabled row the loop ends and the cursor stays.
        // With rows 0 and 2 dimmed and the cursor on 3 of 4, a step of 1 gives 4, wraps to 0,
        // skips it and stops on 1.
        int i = this.selected;
        for (int n = 0; n < this.rows.length; n++) {
            i += dir;
            if (i < 0 || i >= this.rows.length) {
                if (!this.wrap) {
                    // Without wrap the cursor stays where it was, even after passing dimmed rows
                    // on the way.
                    return;
                }
                // Adding the length first keeps -1 from giving a negative index: (-1 + 4) % 4 = 3.
                i = (i + this.rows.length) % this.rows.length;
            }
            if (isEnabled(i)) {
                this.selected = i;
                return;
            }
        }
    }

    /**
     * Steps the selected option row's choice by dir and reports it to the listener.
     */
    private void choose(int dir) {
        // Other rows ignore left and right.
        if (!isOption(this.selected)) {
            return;
        }
        Object[] row = this.rows[this.selected];
        int count = ((Vector) row[3]).size();
        // The count is added so a step back from 0 wraps: with three choices, (0 - 1 + 3) % 3 = 2.
        // The vector must hold at least one choice, as its size is the modulus.
        int chosen = (((Integer) row[4]).intValue() + dir + count) % count;
        // Written into the shared row, so the caller sees the new choice and paint shows it.
        row[4] = new Integer(chosen);
        this.listener.action(((Integer) row[0]).intValue(), chosen);
    }

    public void keyPressed(int keyCode, int keyState) {
        // As in GameScreen, clear acts as soft-right where the right icon is the exit or fallback
        // image.
        if (keyCode == AppMidlet.keySoftRight || (keyCode == AppMidlet.keyClear && (this.rightIcon == AppMidlet.fallbackIcon || this.rightIcon == AppMidlet.exitImage))) {
            // Works in every mode and even with no row selected.
            if (this.rightAction != -1) {
                this.listener.action(this.rightAction, 0);
            }
            return;
        }
        // Score tables and frames with no enabled row take no other keys.
        if (this.mode == 1 || this.selected < 0) {
            return;
        }
        if (keyCode == AppMidlet.keyUp || keyCode == Canvas.KEY_NUM2) {
            move(-1);
        } else if (keyCode == AppMidlet.keyDown || keyCode == Canvas.KEY_NUM8) {
            move(1);
        } else if (keyCode == AppMidlet.keyLeft) {
            choose(-1);
        } else if (keyCode == AppMidlet.keyRight) {
            choose(1);
        } else if (keyCode == AppMidlet.keyFire && this.leftAction == AppMidlet.keyFire) {
            if (isOption(this.selected)) {
                choose(1);
            } else if (isEnabled(this.selected)) {
                this.listener.action(((Integer) this.rows[this.selected][0]).intValue(), 0);
            }
        } else if (keyCode == AppMidlet.keyFire && this.leftAction != -1) {
            this.listener.action(this.leftAction, this.selected);
        }
    }

    public void paint(Graphics g) {
        int margin = GameScreen.rowMargin;
        if (this.background != null) {
            g.drawImage(this.background, 0, 0, 20);
        } else if (AppMidlet.instance.isPlaying()) {
            AppMidlet.instance.renderLevel(g);
        } else {
            g.setColor(2517163);
            g.fillRect(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
            AppMidlet.drawBackground(g);
        }
        // Without a header the rows start one margin down; with one they start right below the
        // image, with no margin.
        int top = margin;
        if (this.headerImage != null) {
            // Anchor 17 is TOP|HCENTER, so the header is centred on the view.
            g.drawImage(this.headerImage, AppMidlet.viewWidth >> 1, 0, 17);
            top = this.headerImage.getHeight();
        }
        if (this.title != null) {
            AppMidlet.drawTextCentered(g, 0, this.title, AppMidlet.viewWidth >> 1, top, AppMidlet.viewWidth - (margin * 2), 17);
            top += AppMidlet.fontHeight(0) + margin;
        }
        // Widescreen leaves only a margin at the bottom; otherwise a strip of menuHeight stays
        // free.
        int bottom = AppMidlet.widescreen ? AppMidlet.viewHeight - margin : AppMidlet.viewHeight - AppMidlet.menuHeight;
        int panelHeight = AppMidlet.fontHeight(0) + 2;
        int rowHeight = panelHeight + margin;
        // Whole rows only: with 200 pixels free and rows 20 high, 10 rows show.
        int visible = (bottom - top) / rowHeight;
        boolean scrolls = visible < this.rows.length;
        if (scrolls) {
            // Room for the arrows that tell whether there is more above or below.
            top += AppMidlet.tarrowEnImage.getHeight() + margin;
            bottom -= AppMidlet.barrowEnImage.getHeight() + margin;
            // At least one row shows, even when the arrows leave less room than a row.
            visible = Math.max(1, (bottom - top) / rowHeight);
            // Scrolls just far enough to keep the cursor in view: with 5 visible rows and the
            // cursor on 6, first becomes 6 - 5 + 1 = 2 and rows 2 to 6 show.
            if (this.selected >= 0 && this.selected < this.first) {
                this.first = this.selected;
            }
            if (this.selected >= this.first + visible) {
                this.first = this.selected - visible + 1;
            }
            // The enabled arrow shows only when rows lie beyond the window; anchor 33 puts the top
            // arrow's bottom edge a margin above the rows, and 17 puts the bottom arrow's top edge
            // a margin below them.
            g.drawImage(this.first > 0 ? AppMidlet.tarrowEnImage : AppMidlet.tarrowDiImage, AppMidlet.viewWidth >> 1, top - margin, 33);
            g.drawImage(this.first + visible < this.rows.length ? AppMidlet.barrowEnImage : AppMidlet.barrowDiImage, AppMidlet.viewWidth >> 1, bottom + margin, 17);
        } else {
            // All rows fit, so any earlier scroll is dropped.
            this.first = 0;
        }
        int left = AppMidlet.widescreen ? 25 : margin * 2;
        int width = AppMidlet.viewWidth - left - (margin * 2);
        for (int i = this.first; i < this.rows.length && i < this.first + visible; i++) {
            Object[] row = this.rows[i];
            int y = top + ((i - this.first) * rowHeight);
            // Score tables never highlight a row.
            if (i == this.selected && this.mode != 1) {
                drawPanel(g, left, y, width, panelHeight, 15300408, 11162146, 15905422, 15502681, 176);
            } else {
                drawPanel(g, left, y, width, panelHeight, 2259455, 1135803, 8565759, 4689919, 176);
            }
            int color = this.mode == 1 || isEnabled(i) ? 16777215 : 9474208;
            String value = null;
            if (this.mode == 1) {
                value = row[5].toString();
            } else if (isOption(i)) {
                value = (String) ((Vector) row[3]).elementAt(((Integer) row[4]).intValue());
            }
            // The value's width plus a margin comes off the label's room, so a long label is
            // clipped before it reaches the value.
            int valueWidth = value == null ? 0 : AppMidlet.textWidth(0, value) + margin;
            AppMidlet.drawClippedText(g, 0, (String) row[1], left + margin, y + 1, width - (margin * 2) - valueWidth, color, 20);
            if (value != null) {
                // Anchor 24 is TOP|RIGHT, so the value ends one margin inside the panel's right
                // edge.
                AppMidlet.drawText(g, 0, value, (left + width) - margin, y + 1, color, 24);
            }
        }
        GameScreen.drawIcons(g, this.leftIcon, this.rightIcon);
    }

    /**
     * Draws a panel with the given alpha (0 to 255): a light top line, the colour above the
     * middle, the lower colour below it and a dark bottom line.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int color, int dark, int light, int lower, int alpha) {
        // Nothing is drawn for an empty size, so createRGBImage never gets an empty array.
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            // j is the pixel's line within the panel.
            int j = i / w;
            int c = j == 0 ? light : j == h - 1 ? dark : j < h / 2 ? color : lower;
            // Alpha goes into the top byte, so the colours must leave it clear; createRGBImage is
            // told the array carries alpha, so the panel blends over what lies beneath.
            rgb[i] = (alpha << 24) | c;
        }
        g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, 20);
    }
}
