/*
 * A list entry that shows either a title with a timestamp beside it above a message, or just a
 * message in one of three styles. invalidate narrows the title so that the title and timestamp fit
 * the width, and paint stacks the title row above the message block. Focus, keys and activation
 * are passed to the message block. Triggering opens a chat menu for the text selected in it.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LabeledTextItem extends Item implements Triggerable, Focusable {

    private static Font titleFont = Resources.defaultFont;
    private static Font detailFont = Resources.defaultFont;
    private static Font hintFont = Resources.hintFont;
    private static Font smallFont = Resources.smallFont;
    private static Font boldFont = Resources.boldFont;
    /**
     * The width of one space in the title font, used to separate the title from the timestamp.
     */
    private static int spaceWidth = titleFont.stringWidth(" ");
    private static int leftInset = Resources.leftInset[0];
    private static int gap = 4;
    private static int topPadding = 2;
    private static int bottomPadding = 2;
    private int style;
    private Label labelItem;
    private Label detailItem;
    private TextBlock textItem;
    private boolean hasLabel, filled;
    private int owner;
    private boolean drawTopLine;

    /**
     * The titled form: filled paints a background rectangle behind the entry, and otherwise only a
     * one-pixel top line is drawn.
     */
    public LabeledTextItem(int accountIndex, String title, boolean filled, long timestamp, String message) {

        owner = accountIndex;
        style = 0;
        labelItem = new Label();
        labelItem.focusable = true;
        labelItem.setTextColor(15269888);
        labelItem.setFont(titleFont);
        labelItem.setText(title);

        detailItem = new Label();
        detailItem.focusable = true;
        detailItem.setAutoSize(true);
        detailItem.setTextColor(8421504);
        detailItem.setFont(detailFont);
        detailItem.setText(Strings.formatTimestamp(timestamp));

        textItem = new TextBlock(accountIndex);
        textItem.focusable = true;
        textItem.linksEnabled = true;
        textItem.setTextColor(0);
        textItem.setFont(hintFont);
        textItem.setText(message);

        hasLabel = true;
        this.filled = filled;
        drawTopLine = true;
    }

    /**
     * Style 1 uses a small font, style 2 a bold font with the title color; any other value keeps
     * the text block's defaults but is still stored.
     */
    public LabeledTextItem(int accountIndex, String message, int mode) {

        owner = accountIndex;
        style = mode;
        textItem = new TextBlock(accountIndex);
        textItem.focusable = true;
        textItem.setText(message);

        if (mode == 1) {

            textItem.setTextColor(0);
            textItem.setFont(smallFont);
        }
        if (mode == 2) {

            textItem.setTextColor(15269888);
            textItem.setFont(boldFont);
        }

        hasLabel = false;
        drawTopLine = true;
    }

    public final int getStyle() {

        return style;
    }

    public final int getPreferredHeight() {

        return topPadding + (hasLabel ? labelItem.getLineHeight() : 0) + textItem.getHeight() + bottomPadding + 1;
    }

    public final void setWidth(final int width) {

        super.setWidth(width);
        // The message block is indented by leftInset plus gap.
        textItem.setWidth(width - (leftInset + gap));
    }

    public final void invalidate() {

        if (hasLabel) {
            labelItem.setAutoSize(true);
            labelItem.updateLayout();
            detailItem.updateLayout();
            // The room left for the title; for example width 240, inset 4, timestamp 60, space 4
            // and gap 4 leave 168. The title is first sized to its text and is fixed to this width
            // only if it is wider.
            final int available = width - (leftInset + detailItem.getWidth() + spaceWidth + gap);
            if (labelItem.getWidth() > available) {
                labelItem.setAutoSize(false);
                labelItem.setWidth(available);
                labelItem.updateLayout();
            }
        }
        textItem.invalidate();
    }

    public final void paint(final Graphics g) {

        if (filled) {
            g.setColor(16777215);
            // The fill starts one pixel down and is one pixel shorter, which leaves the top row of
            // the preferred height unpainted.
            g.fillRect(positionX, positionY + 1, Resources.lineWidth, getPreferredHeight() - 1);
        }

        int offsetX = positionX + leftInset;
        int offsetY = positionY + topPadding;

        if (hasLabel) {
            labelItem.setLocation(offsetX, offsetY);
            labelItem.paint(g);
            detailItem.setLocation(offsetX + labelItem.getWidth() + spaceWidth, offsetY);
            detailItem.paint(g);
            // The message starts below the title label's preferred height, while
            // getPreferredHeight counts only its line height.
            offsetY += labelItem.getPreferredHeight();
        }

        textItem.setLocation(offsetX, offsetY);
        textItem.paint(g);
        // The top line is drawn only for unfilled entries.
        if (drawTopLine && !filled) {
            g.setColor(16777215);
            g.fillRect(positionX, positionY, Resources.lineWidth, 1);
        }
    }

    /**
     * An entry with no title and no text.
     */
    public static LabeledTextItem createEmpty() {

        return new LabeledTextItem(-1, "", 0);
    }

    public static int getFontHeight() {

        return hintFont.getHeight();
    }

    // Triggerable
    public final boolean execute() {

        String url = textItem.getSelectedText();

        // Opens ChatMenuTask 18 with the selected text and style 0 only when the text block has a
        // selection; always returns false.
        if (url != null) {

            Hashtable params = new Hashtable();
            params.put("text", url);
            params.put("style", new Integer(0));

            Task.dispatch(new ChatMenuTask(18, params, owner));
        }
        return false;
    }

    public final String getText() {

        return textItem.getSelectedText();
    }

    public final void setFocused(boolean flag) {

        super.setFocused(flag);
        // Focus is passed on so that the text block's selection follows the entry.
        textItem.setFocused(flag);
    }

    public final void setSelectable(boolean flag) {

        // Changes only this entry's flag, while isFocusable and isSelectable below ask the text
        // block.
        focusable = flag;
    }

    public final boolean handleKey(int key) {

        // Only keys that the text block consumes are reported as handled.
        if (textItem.handleKey(key)) {
            return true;
        }
        return false;
    }

    public final boolean handleKeyRelease(int key) {

        return false;
    }

    public final boolean executeSelected() {

        return false;
    }

    public final boolean isFocusable() {
        return textItem.isFocusable();
    }

    public final boolean isSelectable() {

        return textItem.isSelectable();
    }

    public final void deactivate() {
        textItem.deactivate();
    }

    public final void activate() {
        textItem.activate();
    }
}
