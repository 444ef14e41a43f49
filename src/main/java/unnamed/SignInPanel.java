/*
 * Centered panel with a title, a label showing the selected entry's label, and a scrolling grid of
 * the community's emoticon images. The static block sizes and places the panel once, from the
 * screen size. handleKey moves the grid selection with wraparound, updates the label, and scrolls
 * the grid only when the selected row changes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SignInPanel extends BaseScreen {
    private static int panelWidth, panelHeight;
    private static int panelX, panelY;
    private static int padding = 8;

    private Font font = Resources.defaultFont;

    private Label bodyLabel;
    private int contentTop;
    private Carousel scrollArea;

    private ImageGridView picker;

    static {
        // The panel is a square whose side is the smaller screen dimension, then clamped to the
        // padding and the soft-key bar.
        if (Resources.screenHeight >= Resources.screenWidth) {
            panelHeight = panelWidth = Resources.screenWidth;
        } else {
            panelWidth = panelHeight = Resources.screenHeight;
        }

        panelWidth = Math.min(panelWidth, Resources.screenWidth - (padding << 1));
        // '+' binds tighter than '<<', so the result is the screen height minus twice (label
        // height + padding). On a 240x320 screen with a label height of 20 the panel is 224x240 at
        // (8,40).
        panelHeight = Math.min(panelHeight, Resources.screenHeight - (Command2.labelHeight + padding << 1));

        panelX = (Resources.screenWidth - panelWidth) / 2;
        panelY = (Resources.screenHeight - panelHeight) / 2;
    }

    public SignInPanel(String title, int screen_id, Command2 commands) {
        super(screen_id, commands);

        // Content view
        Label titleLabel;
        (titleLabel = new Label()).setFont(this.font);
        titleLabel.setText(title);
        titleLabel.setAlignment(0);
        titleLabel.textColor = 0;
        titleLabel.focusable = true;
        titleLabel.setPadding(1, 0, 1, 0);
        titleLabel.setWidth(panelWidth - (padding << 1));
        titleLabel.setLocation(panelX + padding, panelY + padding);

        this.bodyLabel = new Label();
        this.bodyLabel.setText("");
        this.bodyLabel.setFont(this.font);
        this.bodyLabel.setAlignment(0);
        this.bodyLabel.textColor = 0;
        this.bodyLabel.focusable = true;
        this.bodyLabel.setPadding(1, 0, 1, 0);
        this.bodyLabel.setWidth(panelWidth - (padding << 1));
        this.bodyLabel.setLocation(panelX + padding, panelY + titleLabel.getHeight() + padding);

        // contentTop is the offset, from the panel top, at which the grid area starts, just below
        // the title and body labels.
        int top = contentTop = titleLabel.getHeight() + this.bodyLabel.getHeight() + padding + 1;

        String[] names = EmoticonSet.getInstance(screen_id).getCodes();

        Image[] avatars = new Image[names.length];

        // Images are fetched in the order of the codes, so picker index i refers to code i.
        for (int c = 0, n = avatars.length; c < n; c++) {
            avatars[c] = EmoticonSet.getInstance(screen_id).getImage(names[c]);
        }

        picker = new ImageGridView(screen_id, avatars, EmoticonSet.getInstance(screen_id).getNames(), false);

        bodyLabel.setText(picker.getSelectedLabel());

        scrollArea = new Carousel(new CarouselItem(screen_id, 1));
        scrollArea.setBounds(panelX + padding, panelY + top, panelWidth - (padding << 1), panelHeight - top - padding);
        scrollArea.setValue(picker.getCellHeight());
        scrollArea.setChildren(new Item[] { picker });

        this.container = new Item();
        this.container.setChildren(new Item[] { titleLabel, this.bodyLabel, this.scrollArea });

        setFocus(scrollArea);
        this.container.invalidate();
    }

    public final void paint(final Graphics g) {
        // Draw border
        BorderPainter.drawBorder(g, panelX, panelY, panelWidth, panelHeight, 3, 3, new int[] { 15132390, 16777215 });
        BorderPainter.drawBorder(g, panelX + 2, panelY + 2, panelWidth - 4, panelHeight - 4, 1, 1, new int[] { 13421772, 16777215 });

        // Draw content
        super.paint(g);
    }

    public final int getScreenKind() {
        return 0;
    }

    public final boolean handleKey(int keyCode) {
        boolean updated = false;

        int previousSelection = picker.selectedIndex;

        switch (keyCode) {
        case 5:
            // Moves back one row. A negative result wraps by a whole grid: with 4 columns and 3
            // rows, index 1 becomes 9.
            picker.selectedIndex -= picker.columns;

            if (picker.selectedIndex < 0) {
                picker.selectedIndex += picker.columns * picker.rows;
            }
            break;
        case 4:
            picker.selectedIndex += picker.columns;
            
            // Past the end it wraps to the same column in the first row.
            if (picker.selectedIndex > picker.images.length - 1) {
                // With 10 images and 4 columns, index 7 moves to 11 and then wraps to 11 % 4 = 3.
                picker.selectedIndex %= picker.columns;
            }
            break;
        case 3:
            picker.selectedIndex++;

            if (picker.selectedIndex > picker.images.length - 1) {
                picker.selectedIndex = 0;
            }
            break;
        case 2:
            picker.selectedIndex--;

            if (picker.selectedIndex < 0) {
                picker.selectedIndex = picker.images.length - 1;
            }
            break;
        }

        updated = true;

        // Clamps any index that wrapped into empty cells of a partial last row to the last image.
        if (picker.selectedIndex < 0 || picker.selectedIndex > picker.images.length - 1) {
            picker.selectedIndex = picker.images.length - 1;
        }

        // Scrolling is needed only when the row changed: with 4 columns, moving from 2 to 3 stays
        // in row 0.
        if (previousSelection / picker.columns == picker.selectedIndex / picker.columns) {
            updated = false;
        }

        // Update text
        bodyLabel.setText(this.picker.getSelectedLabel());
        bodyLabel.updateLayout();

        // Scroll grid and item
        if (updated) {
            boolean pageScrolled = false;

            // Horizontal moves are mapped to the vertical keys 5 and 4, so a move that crosses a
            // row scrolls like a row step.
            if (keyCode == 5 || keyCode == 2) {
                pageScrolled = this.picker.handleScroll(scrollArea.getSelectedIndex(), -1);
                keyCode = 5;
            } else if (keyCode == 4 || keyCode == 3) {
                pageScrolled = this.picker.handleScroll(scrollArea.getSelectedIndex(), 1);
                keyCode = 4;
            }

            if (pageScrolled) {
                int rowWrap = 0;

                // After the selection wraps outside the visible rows, the view jumps to the last
                // or the first page and the scroll area steps once, instead of the base screen
                // handling the key.
                if (picker.selectedIndex > picker.lastRow * picker.columns) {
                    picker.lastRow = picker.rows;
                    picker.firstRow = picker.lastRow - picker.rowsInView;
                    rowWrap = 1;
                } else if (picker.selectedIndex < picker.firstRow * picker.columns) {
                    picker.firstRow = 0;
                    picker.lastRow = picker.firstRow + picker.rowsInView - 1;
                    rowWrap = 2;
                }

                if (rowWrap == 1) {
                    scrollArea.selectNext();
                } else if (rowWrap == 2) {
                    scrollArea.selectPrevious();
                } else {
                    super.handleKey(keyCode);
                }
            }
        }

        if (keyCode == 6) {
            container.invalidate();
        }

        // Every key is consumed, so none reach other handlers.
        return true;
    }

    public final boolean handleKeyRelease(int keyCode) {
        return false;
    }

    public final String getTitle() {
        return this.picker.getSelectedLabel();
    }
}
