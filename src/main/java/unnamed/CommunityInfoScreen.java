/*
 * Shows a centred, bordered square panel holding a community's title and its About.png image,
 * sized once for the screen in a static block. Painting draws two nested borders, the title inside
 * the inner border and the image at the bottom-right corner, then the children; every key hides
 * the idle layer and is consumed.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen showing information about a community.
 */
public final class CommunityInfoScreen extends BaseScreen {

    private static int originX;
    private static int originY;
    private static int panelWidth;
    private static int panelHeight;
    private static int margin = 8;
    private Font font = Resources.defaultFont;
    private TextBlock titleLabel;
    private Image aboutImage;

    static {
        // Find meaningful sizing and origin for infobox
        if (Resources.screenHeight >= Resources.screenWidth) {
            // The panel starts as a square with the shorter screen side, then is clamped to leave
            // margin (plus Command2.borderWidth vertically). For example, on a 176 by 208 screen
            // the width becomes min(176, 160) = 160.
            panelHeight = panelWidth = Resources.screenWidth;
        } else {
            panelWidth = panelHeight = Resources.screenHeight;
        }
        panelWidth = Math.min(panelWidth, Resources.screenWidth - 2 * margin);
        panelHeight = Math.min(panelHeight, Resources.screenHeight - 2 * (margin + Command2.borderWidth));

        // middle of the screen for origin
        originX = (Resources.screenWidth - panelWidth) / 2;
        originY = (Resources.screenHeight - panelHeight) / 2;
    }

    /**
     * Create a new screen and associate it to a community id.
     *
     * @param communityId the id of the community this screen relates to
     */
    public CommunityInfoScreen(int communityId) {
        super(communityId, null);

        System.out.print("COMMUNITY: " + communityId);

        titleLabel = new TextBlock(communityId);
        titleLabel.setText(Strings.get(communityId, Strings.titleKey));
        titleLabel.setFont(font);
        titleLabel.setAlignment(0);
        titleLabel.focusable = true;

        aboutImage = Resources.loadImage(communityId, "About.png");
    }

    public final int getScreenKind() {
        return 5;
    }

    public final void paint(Graphics g) {
        // The title sits 2 pixels for the outer border plus 4 of spacing inside the panel, and its
        // width leaves the same space on both sides.
        titleLabel.setLocation(originX + 2 + 4, originY + 2 + 4);

        BorderPainter.drawBorder(g, originX, originY, panelWidth, panelHeight,
                3, 3, new int[]{15132390, 16777215});
        BorderPainter.drawBorder(g, originX + 2, originY + 2,
                panelWidth - 4, panelHeight - 4,
                1, 1, new int[]{13421772, 16777215});

        titleLabel.setWidth(panelWidth - 4 - 8);
        titleLabel.invalidate();

        g.drawImage(aboutImage, originX + panelWidth - 2, originY + panelHeight - 2,
                Graphics.RIGHT | Graphics.BOTTOM);

        titleLabel.paint(g);

        // paint children
        super.paint(g);
    }

    public final boolean handleKey(int key) {
        IdleTimer.hideIdleLayer();
        // Returning true consumes every key, so none reaches other handlers while this screen is
        // shown.
        return true;
    }

    public final void onLeave(UiNode oldScreen, boolean nextScreen) {
        super.onLeave(oldScreen, nextScreen);
        IdleTimer.hideIdleLayer();
    }
}
