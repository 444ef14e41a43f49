/*
 * Draws a horizontal bar with one icon slot per community, highlights the active one, and lets
 * left and right keys change the active community. The images are static and load on the first
 * construction. Each view keeps its own window of visibleSlots slots starting at scrollOffset.
 * moveSelection shifts that window by one slot when the new community would fall outside it, and
 * paint advances it when the active community was changed elsewhere.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactBarView extends Item implements KeyHandler
{
    /**
     * One pair per community: index 0 is the inactive icon and index 1 the active one.
     */
    private static Image[][] icons;
    private static Image background;
    private static Image margins;
    private int scrollOffset;
    private int visibleSlots;
    
    public ContactBarView() {
        if (ContactBarView.background == null) {
            ContactBarView.background = Resources.loadImage("ComBar_BG.png");
        }
        if (ContactBarView.margins == null) {
            ContactBarView.margins = Resources.loadImage("ComBar_Margins.png");
        }
        if (ContactBarView.icons == null) {
            ContactBarView.icons = new Image[Config.getCommunityCount()][2];
            for (int i = 0; i < Config.getCommunityCount(); ++i) {
                ContactBarView.icons[i][0] = Resources.loadImage(i, "ComBar_off.png");
                ContactBarView.icons[i][1] = Resources.loadImage(i, "ComBar_on.png");
            }
        }
        // Slots are 54 wide. Example: a 240-wide background gives (240 - 16 - 16 + 8) / 54 = 216 /
        // 54 = 4 slots.
        this.visibleSlots = (ContactBarView.background.getWidth() - 16 - 16 + 8) / 54;
        // Capped so the window never runs past the last community.
        if (this.visibleSlots > Config.getCommunityCount()) {
            this.visibleSlots = Config.getCommunityCount();
        }
        this.scrollOffset = 0;
        this.focusable = false;
    }
    
    public final int getHeight() {
        return ContactBarView.background.getHeight();
    }
    
    private boolean moveSelection(final int step) {
        final int activeCommunity;
        int target;
        // A zero step or a target outside 0..count-1 returns false, so the key is not consumed.
        if ((target = (activeCommunity = AppController.getActiveCommunity()) + step) != activeCommunity && target >= 0 && target < Config.getCommunityCount()) {
            // The window scrolls one slot per move. Example: with 4 visible slots, offset 0 and
            // active 3, a step of +1 gives target 4, which exceeds 3, so the offset becomes 1.
            if (target < this.scrollOffset) {
                --this.scrollOffset;
            }
            else if (target > this.scrollOffset + this.visibleSlots - 1) {
                ++this.scrollOffset;
            }
            AppController.setActiveCommunity(target);
            // Passes 1 when moving forward and 2 when moving back.
            AppController.getInstance().showActiveScreen((step > 0) ? 1 : 2);
            return true;
        }
        return false;
    }
    
    public final void paint(final Graphics graphics) {
        final int activeCommunity = AppController.getActiveCommunity();
        // Brings the view back when the active community was changed elsewhere, until the active
        // index is the last drawn slot.
        while (activeCommunity > this.scrollOffset + this.visibleSlots - 1) {
            ++this.scrollOffset;
        }
        int slotX = this.positionX + 16;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(ContactBarView.background, this.positionX, this.positionY, 20);
        for (int n = this.scrollOffset; n < this.scrollOffset + this.visibleSlots; ++n) {
            int posY = this.positionY;
            // Only the active slot gets the margin frame and arrows. The arrows sit 10 below the
            // top and are drawn only when there is more than one community: left unless it is the
            // first, right unless it is the last.
            if (n == activeCommunity) {
                graphics.drawImage(ContactBarView.margins, slotX, this.positionY, 20);
                graphics.drawImage(ContactBarView.icons[n][1], slotX + 2, this.positionY, 20);
                if (Config.getCommunityCount() > 1) {
                    posY += 10;
                    graphics.setColor(Resources.arrowColor);
                    if (activeCommunity > 0) {
                        BorderPainter.drawRectRows(graphics, slotX - 1 - Resources.ARROW_OFFSET, posY, Resources.LEFT_ARROW);
                    }
                    if (activeCommunity < Config.getCommunityCount() - 1) {
                        BorderPainter.drawRectRows(graphics, slotX + 46 + 1, posY, Resources.RIGHT_ARROW);
                    }
                }
            }
            else {
                graphics.drawImage(ContactBarView.icons[n][0], slotX + 2, this.positionY, 20);
            }
            // Each slot advances 54, the same width used to compute visibleSlots.
            slotX += 54;
        }
    }
    
    public final boolean handleKey(final int keyCode) {
        // Left and right keys switch community only while the controller reports not exiting.
        if (!AppController.getInstance().isExiting()) {
            switch (keyCode) {
                case 2: {
                    return this.moveSelection(-1);
                }
                case 3: {
                    return this.moveSelection(1);
                }
            }
        }
        return false;
    }
    
    public final boolean handleKeyRelease(final int keyCode) {
        return false;
    }
}
