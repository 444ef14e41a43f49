package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Holds the look of the application for a 240x320 screen: images, fonts, colours, paddings and
 * sizes. Images are read from the jar, per community from Config.communityFolder(c) and otherwise
 * from /GENERAL/, and are kept once loaded.
 */
public final class Resources
{
    /** Screen size. */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * This is worked out once, when the class loads; a later change to screenWidth leaves it
     * unchanged.
     */
    public static boolean isLowRes = screenWidth < 240;

    /** Loaded images by path. A path that could not be loaded maps to NOT_FOUND. */
    private static Hashtable images = new Hashtable();
    /**
     * Hashtable takes no null values, so this marker records a failed load and the path is not
     * tried again.
     */
    private static final Object NOT_FOUND = new Object();
    private static final String GENERAL_FOLDER = "/GENERAL/";

    /** Logo shown on the main menu screen; set by init. */
    public static Image logo;

    // Fonts
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * All these names hold the same Font object as font; assigning one of them later leaves the
     * others unchanged.
     */
    public static Font defaultFont = font;
    public static Font FONT = font;
    public static Font DEFAULT_STYLE = font;
    public static Font TEXT_STYLE = font;
    public static Font bodyFont = font;
    public static Font messageFont = font;
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font hintFont = smallFont;
    public static Font subtitleFont = smallFont;
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font titleFont = boldFont;
    public static Font labelFont = boldFont;
    public static Font headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font HEADER_FONT = headerFont;
    public static Font tabFont = headerFont;
    /** Carousel label font for theme 0 and theme 1. */
    public static Font[] indicatorFonts = { smallFont, headerFont };

    // Colours (0xRRGGBB)
    public static int COLOR_PRIMARY = 0xffffff;
    public static int COLOR_SECONDARY = 0x000000;
    /** Grey used for dialog text and for plain scroll thumbs. */
    public static int DARK_GREY = 0x5a5a5a;
    public static int HEADER_BG = 0xe6e6e6;
    public static int HEADER_COLOR = 0x333333;
    public static int headerColor = 0xdde4ee;
    public static int arrowColor = 0x797979;
    public static int barBackground = 0xe8e8e8;
    public static int barInactiveColor = 0xb0b0b0;
    public static int selectionColor = 0xc9daf0;
    public static int separatorColor = 0xd0d0d0;
    public static int subtitleColor = 0x707070;
    public static int tabTextColor = 0x000000;
    /** Alpha (0-255) of the white veil drawn by BorderPainter.drawBackground. */
    public static int backgroundAlpha = 160;
    /** Per carousel theme: strip background, arrow colour, label colour, selection fill and corners. */
    public static int[] backgroundColors = { 0xffffff, 0xf2f2f2 };
    public static int[] arrowColors = { 0x797979, 0x797979 };
    public static int[] indicatorColors = { 0x000000, 0x000000 };
    public static int[][] selectionColors = { { 0xc9daf0, 0xffffff }, { 0xc9daf0, 0xf2f2f2 } };

    /**
     * Theme colours by community; slot 0 is the background, 1 the highlight, 2 a marked row and
     * 3 a focused row.
     */
    private static final int[] GENERAL_THEME = { 0xeef3fa, 0x3a6ea5, 0xf4f4f4, 0xc9daf0 };
    private static final int[] MSN_THEME = { 0xe8f0fb, 0x1f5fa8, 0xf2f6fc, 0xc3d7f2 };
    private static final int[] YAHOO_THEME = { 0xf1eaf7, 0x6a2c91, 0xf7f3fa, 0xdccaea };
    private static final int[] ICQ_THEME = { 0xeaf6e6, 0x3c8a2e, 0xf3faf1, 0xcde8c5 };
    private static final int[] AIM_THEME = { 0xfff6dc, 0xd98e04, 0xfffaec, 0xfbe3a6 };

    // Text placement
    public static int ALIGN_CENTER = 1;
    public static int subtitleAlign = 0;
    public static int TEXT_OFFSET = 0;
    public static int baselineOffset = 0;
    public static int textBaselineOffset = 0;
    public static int lineGap = 1;
    public static int textGap = 2;
    /** Width given to the progress screen's message text. */
    public static int messageLabelWidth = -1;
    public static String defaultText = "";
    public static String defaultTitle = "";
    public static String defaultSubtitle = "";
    public static String[] variantTitles = { "", "" };

    // Paddings and sizes
    public static int padding = 2;
    public static int PAD = 4;
    public static int PADDING = 4;
    public static int PAD_SIDE = 4;
    public static int PAD_LEFT = 4;
    public static int PAD_RIGHT = 4;
    public static int SPACING = 3;
    public static int BAR_GAP = 3;
    /**
     * This copies screenWidth when the class loads and does not follow later changes.
     */
    public static int DIALOG_WIDTH = screenWidth;
    /** Visible text rows of a dialog with an entry heading and with a text heading. */
    public static int ENTRY_DIALOG_ROWS = 3;
    public static int TEXT_DIALOG_ROWS = 4;
    /** Width of a full-screen container. */
    public static int CONTAINER_WIDTH = screenWidth;
    public static int headerPaddingLeft = 4;
    public static int headerPaddingTop = 2;
    public static int headerPaddingRight = 4;
    public static int headerPaddingBottom = 2;
    public static int itemSpacing = 4;
    public static int lineWidth = 2;
    public static int paddingTop = 3;
    public static int paddingBottom = 3;
    public static int boxSize = 14;
    public static int gap = 4;
    public static int CHECK_SIZE = 16;
    public static int ICON_SIZE = 16;
    public static int iconWidth = 16;
    public static int iconSlotWidth = 20;
    public static int bubbleWidth = 16;
    public static int avatarLeftMargin = 4;
    public static int fixedRowHeight = 18;
    public static int statusRowHeight = 18;
    public static int tabHeight = 20;
    public static int tabBarHeight = 6;
    public static int tabPadding = 4;
    public static int arrowMargin = 3;
    public static int arrowSpacing = 6;
    public static int ARROW_OFFSET = 4;
    public static int tabPaddingWithArrows = 12;
    /** Scroll thumb width, least height and cap height. */
    public static int THUMB_WIDTH = 4;
    public static int THUMB_MIN_HEIGHT = 8;
    public static int CAP_HEIGHT = 2;
    /** Width of the black rounded corners of the screen. */
    public static int borderSize = 3;

    /** Per list row layout (index 0 is the common one). */
    public static int[] PAD_TOP = { 4, 4 };
    public static int[] PAD_BOTTOM = { 3, 3 };
    public static int[] MARGIN_LEFT = { 4, 4 };
    public static int[] MARGIN_RIGHT = { 4, 4 };
    public static int[] CHECK_GAP = { 4, 4 };
    /** Per carousel theme or entry variant. */
    public static int[] topPadding = { 2, 2 };
    public static int[] bottomPadding = { 2, 2 };
    public static int[] indicatorGap = { 2, 2 };
    public static int[] sideMargin = { 4, 4 };
    public static int[] arrowLeftOffset = { 2, 2 };
    public static int[] arrowRightOffset = { 2, 2 };
    public static int[] focusedBottom = { 3, 3 };
    public static int[] idleBottom = { 2, 2 };
    /** By entry variant or avatar size. */
    public static int[] rowHeights = { 24, 32 };
    public static int[] avatarWidths = { 24, 32 };
    /** By row kind: a plain row and a row inside a group. */
    public static int[] leftInset = { 4, 12 };
    public static int[] rightInset = { 4, 4 };
    public static int[] iconGap = { 4, 4 };

    // Shapes as rows for BorderPainter.drawRectRows: rows[0] holds x offsets, rows[1] widths.
    public static int arrowWidth = 4;
    public static int arrowHeight = 7;
    /**
     * Both rows hold arrowHeight entries, and no offset plus width goes past arrowWidth; the
     * largest here is 0 + 4.
     */
    public static int[][] leftArrow = { { 3, 2, 1, 0, 1, 2, 3 }, { 1, 2, 3, 4, 3, 2, 1 } };
    public static int[][] rightArrow = { { 0, 0, 0, 0, 0, 0, 0 }, { 1, 2, 3, 4, 3, 2, 1 } };
    /**
     * These are aliases of the same arrays, so changing an element through one changes it for all.
     */
    public static int[][] leftArrowIcon = leftArrow;
    public static int[][] rightArrowIcon = rightArrow;
    public static int[][] arrowLeftImage = leftArrow;
    public static int[][] arrowRightImage = rightArrow;
    public static int[][] LEFT_ARROW = leftArrow;
    public static int[][] RIGHT_ARROW = rightArrow;
    public static int checkWidth = 7;
    public static int checkHeight = 6;
    public static int[][] checkIcon = { { 6, 5, 4, 0, 1, 2 }, { 1, 2, 2, 5, 3, 1 } };
    /** Menu item arrows, centred in an iconWidth wide column. */
    public static int iconHeight = 7;
    /**
     * Offsets of 6 to 9 with widths of up to 4 keep both icons within columns 6 to 9 of the 16.
     */
    public static int[][] leftIcon = { { 9, 8, 7, 6, 7, 8, 9 }, { 1, 2, 3, 4, 3, 2, 1 } };
    public static int[][] rightIcon = { { 6, 6, 6, 6, 6, 6, 6 }, { 1, 2, 3, 4, 3, 2, 1 } };
    public static int[][] TOP_CAP = { { 1, 0 }, { 2, 4 } };
    public static int[][] BOTTOM_CAP = { { 0, 1 }, { 4, 2 } };
    public static int[][] borderTopLeft = { { 0, 0, 0 }, { 3, 1, 1 } };
    public static int[][] borderTopRight = { { 0, 2, 2 }, { 3, 1, 1 } };
    public static int[][] borderBottomLeft = { { 0, 0, 0 }, { 1, 1, 3 } };
    public static int[][] borderBottomRight = { { 2, 2, 0 }, { 1, 1, 3 } };

    private Resources() {}

    /**
     * Called once at start-up, after the configuration is loaded.
     */
    public static void init()
    {
        // This is null when About.png cannot be loaded, so users of logo must allow for that.
        logo = loadImage("About.png");
    }

    public static boolean isSupportedWidth(int width)
    {
        // Only an exact match with screenWidth counts as supported.
        return width == screenWidth;
    }

    /**
     * Loads an image of a community, or the general one when the community has none. Returns
     * null when neither exists.
     */
    public static Image loadImage(int communityId, String name)
    {
        Image image = loadFile(Config.communityFolder(communityId) + name);
        // With -1 there is no second lookup; any other id falls back to /GENERAL/.
        if (image == null && communityId != -1)
        {
            image = loadFile(GENERAL_FOLDER + name);
        }
        return image;
    }

    public static Image loadImage(String name)
    {
        return loadImage(-1, name);
    }

    private static Image loadFile(String path)
    {
        Object cached = images.get(path);
        if (cached == null)
        {
            try
            {
                cached = Image.createImage(path);
            }
            catch (Exception e)
            {
                cached = NOT_FOUND;
            }
            // Both a loaded image and NOT_FOUND are cached, so a path is not read again once it
            // has an entry.
            images.put(path, cached);
        }
        return cached == NOT_FOUND ? null : (Image) cached;
    }

    /**
     * @return colour slot 0-3 of the community's theme; -1 and unknown ids get the general theme
     */
    public static int getColor(int communityId, int slot)
    {
        int[] theme = GENERAL_THEME;
        if (communityId == Config.msnIndex)
        {
            theme = MSN_THEME;
        }
        else if (communityId == Config.yahooIndex)
        {
            theme = YAHOO_THEME;
        }
        else if (communityId == Config.icqIndex)
        {
            theme = ICQ_THEME;
        }
        else if (communityId == Config.aimIndex)
        {
            theme = AIM_THEME;
        }
        // A slot outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return theme[slot];
    }
}
