package unnamed;

/**
 * A screen holding three carousels in a three column layout.
 */
public class CarouselScreen extends UiNode {

    /**
     * The first carousel, expanded.
     */
    public Carousel overlayCarousel;

    /**
     * The second carousel.
     */
    public Carousel secondaryBar;

    /**
     * The third carousel, expanded.
     */
    public Carousel thirdBar;

    /**
     * Display the overlay carousel for this screen.
     */
    public boolean displayOverlayCarousel;

    /**
     * Display the header bar for this screen.
     */
    public boolean displayHeaderBar;

    /**
     * Create a carousel screen with the default left command.
     *
     * @param linkMode the mode index of this screen.
     */
    public CarouselScreen(int linkMode) {
        this(linkMode, null);
    }

    /**
     * Create a carousel screen.
     *
     * @param linkMode the mode index of this screen.
     *
     * @param leftCommand the command passed to the UiNode, or null.
     */
    public CarouselScreen(int linkMode, Command2 leftCommand) {
        super(linkMode, leftCommand);

        // The container is sized before the carousels are created. Its height of Command2.barTop
        // ends the layout where the command bar begins.
        container = new ThreeColumnLayout();
        container.setBounds(0, 0, Resources.CONTAINER_WIDTH, Command2.barTop);
        // The first and third carousels share item mode 0 and are focusable. The middle one uses
        // mode 1 and is never made focusable here.
        overlayCarousel = new Carousel(new CarouselItem(linkMode, 0));
        overlayCarousel.focusable = true;
        secondaryBar = new Carousel(new CarouselItem(linkMode, 1));
        thirdBar = new Carousel(new CarouselItem(linkMode, 0));
        thirdBar.focusable = true;
        container.setChildren(new Item[]{overlayCarousel, secondaryBar, thirdBar});
        overlayCarousel.enableAltMode(2);
        secondaryBar.enableAltMode(2);
        thirdBar.enableAltMode(2);

        // Both flags default to true when the property is absent.
        displayOverlayCarousel = Config.getBooleanProperty("DisplayOverlayCarousel", true);
        displayHeaderBar = Config.getBooleanProperty("DisplayHeaderBar", true);
    }

    /**
     * This screen supplies neither a header nor a footer.
     */
    public KeyHandler getHeader() {
        return null;
    }

    public Carousel2 getFooter() {
        return null;
    }
}
