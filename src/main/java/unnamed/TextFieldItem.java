/*
 * Wraps a multi-tap editor as a labelled list item, passing keys, focus, painting, height and
 * width changes through to it. The constructor sets the initial text before attaching the editor
 * to this item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class TextFieldItem extends TextItem implements KeyHandler
{
    private MultiTapTextField editor;

    public TextFieldItem(int community, int constraints, int capacity, String text, String label, String hint, int inputMode)
    {
        super(community, label);
        // Constraint bit TextField.SENSITIVE on the ICQ community gets a symbols-only key map. Every
        // other case uses the given input mode.
        if((constraints & TextField.SENSITIVE) == TextField.SENSITIVE && community == Config.icqIndex)
        {
            this.editor = new MultiTapTextField(community, new KeyMap[]
            {
                KeyMap.SYMBOLS
            }, capacity, constraints, KeyCodes.modeExtra);
        }
        else
        {
            this.editor = new MultiTapTextField(community, capacity, constraints, inputMode);
        }

        this.editor.submitText(text, true);
        this.editor.setParent(this);
    }

    public final void setEditorText(String text)
    {
        this.editor.submitText(text, true);
    }

    public final String getText()
    {
        return this.editor.getText();
    }

    public final boolean handleKey(int key)
    {
        return this.editor.handleKey(key);
    }

    public final boolean handleKeyRelease(int key)
    {
        return this.editor.handleKeyRelease(key);
    }

    public final void setFocused(boolean focused)
    {
        this.editor.setActive(focused);
        super.setFocused(focused);
    }

    public final void setCaretPosition(int position)
    {
        // Moves the caret relatively by position minus getMode(): with getMode() at 5 and position
        // 2 it scrolls by -3.
        this.editor.scrollBy(-1 * (this.editor.getMode() - position));
    }

    public final boolean isEmpty()
    {
        return this.editor.isTextEmpty();
    }

    public final void drawContent(Graphics graphics, int x, int y)
    {
        this.editor.setLocation(x, y);
        this.editor.paint(graphics);
    }

    public final int getContentHeightOf()
    {
        return this.editor.getHeight();
    }

    public final void updateView()
    {
        this.editor.invalidate();
    }

    public final void updateWidth(int width)
    {
        this.editor.resetCursor(width);
    }

    public final void refreshIfNeeded()
    {
        // Only the label block is refreshed, and only when hasText is set.
        if(this.hasText)
        {
            this.textBlock.invalidate();
        }
    }

    public final int getCaretPosition()
    {
        // Returns the editor's mode field as the caret position.
        return this.editor.mode;
    }
}
