/*
 * A screen that shows one image. Built with screen id -1, it is a bare viewer that paints
 * pageImage centred on white. With a real id, it places the image in the secondary bar with
 * centring offsets, under a header and soft-key commands. One static instance is shared: a real-id
 * constructor stores itself, and getInstance and fetchInstance reuse that instance while
 * overwriting its screen id. loadImage decodes bytes and scales them to the bar width, while
 * setImage takes a ready image. Of the keys, only key 6 reaches the camera capture state, and a
 * one-element lock array makes keys that arrive during that work get swallowed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class ImageViewer extends CarouselScreen implements ActionHandler {
  /** Currently open image. */
  private Image pageImage;

  /**
   * While true, handleKey ignores every key and returns false.
   */
  private boolean loading;
  private Player player;
  private VideoControl videoControl;
  /**
   * Top-left paint position of displayImage: centred when the image is smaller than the secondary
   * bar along that axis, else 0.
   */
  private int yOffset;
  private int xOffset;
  /**
   * Used as the key-handling monitor; element 0 is true when no key is being processed.
   */
  private boolean[] lock;
  private boolean tall;
  private boolean wide;
  /**
   * Holds scrollPixels only when the image is both wider and taller than the bar, otherwise 0.
   */
  private int scrollStep;
  private Image displayImage;
  private boolean redraw;
  /**
   * When true, paint draws only displayImage over black; when false, it paints the carousel
   * content instead.
   */
  private boolean showImage;
  /**
   * Type names taken from the comma-separated SupportedImageTypes property, rebuilt by each
   * real-id constructor and searched by indexOfType.
   */
  private static Vector supportedTypes;
  private static ImageViewer instance;
  private static int scrollPixels = 15;
  private CameraCapture viewListener;

  public ImageViewer(int screenId) {
    super(screenId);
    pageImage = null;
    loading = false;
    player = null;
    videoControl = null;
    yOffset = 0;
    xOffset = 0;
    tall = false;
    wide = false;
    scrollStep = 0;
    displayImage = null;
    redraw = false;
    showImage = false;
    // A -1 id skips the shared instance, the lock, the type list and the bar setup, so only the -1
    // paths of handleKey and paint suit it.
    if (screenId == -1) {
      return;
    }
    instance = this;
    this.screenId = screenId;
    lock = new boolean[]{true};
    supportedTypes = new Vector();
    String types = Config.getStringProperty("SupportedImageTypes", "");
    // getField is called with i + 1, so its field numbering starts at one here.
    int count = TextUtil.countSeparated(types, ',');
    for (int i = 0; i < count; i++) {
      supportedTypes.addElement(TextUtil.getField(types, ',', i + 1));
    }
    // There are no soft keys until showMessage builds them.
    commands = null;
    secondaryBar.setChildren(new Item[0]);
    container.invalidate();
  }

  public final void setViewListener(CameraCapture listener) {
    this.viewListener = listener;
  }

  public final CameraCapture getViewListener() {
    return viewListener;
  }

  /**
   * Replaces the header with message when one is given, builds the two soft keys and rebuilds the
   * container from the three bars. With label -1, the left key is a Menu key that opens a
   * ChatMenuTask for index. With any other label, the left key sends index to the user controller.
   * The Back key always sends action 99.
   */
  public final void showMessage(int index, int label, String message) {
    if (message != null) {
      instance.overlayCarousel.setChildren(
          new Item[]{new Header(screenId, message)});
    }
    if (label == -1) {
      commands = new Command2(
          new SoftKey(Strings.get(screenId, Strings.LABEL_MENU),
              new ChatMenuTask(index, screenId)),
          new SoftKey(Strings.get(screenId, Strings.LABEL_BACK),
              new UserControllerAction(screenId, 99)));
    } else {
      commands = new Command2(
          new SoftKey(Strings.get(screenId, label),
              new UserControllerAction(screenId, index)),
          new SoftKey(Strings.get(screenId, Strings.LABEL_BACK),
              new UserControllerAction(screenId, 99)));
    }
    container.setChildren(
        new Item[]{overlayCarousel, secondaryBar, thirdBar});
    container.invalidate();
  }

  /**
   * Decodes bytes, scales the picture to the bar width while keeping its aspect ratio, then sets
   * offsets and flags. Null bytes clear the bar and pageImage and return false. Any decoding or
   * scaling exception also returns false.
   */
  public final boolean loadImage(byte[] bytes) {
    if (bytes == null) {
      if (secondaryBar.getChildren().length > 0) {
        secondaryBar.setChildren(new Item[0]);
      }
      pageImage = null;
      return false;
    }
    try {
      pageImage = Image.createImage(bytes, 0, bytes.length);
      int width = secondaryBar.getWidth();
      Image newImage = createImage(pageImage, width);
      // Image.createImage(Image) gives an immutable copy of the mutable buffer that createImage
      // drew into.
      pageImage = Image.createImage(newImage);
    } catch (Exception e) {
      return false;
    }
    // Because the scaled width equals the bar width, xOffset is 0 and wide is false here, so
    // scrollStep stays 0.
    xOffset = pageImage.getWidth() < secondaryBar.getWidth() ?
        (secondaryBar.getWidth() - pageImage.getWidth()) / 2 : 0;
    yOffset = pageImage.getHeight() < secondaryBar.getHeight() ?
        (secondaryBar.getHeight() - pageImage.getHeight()) / 2 : 0;
    wide = pageImage.getWidth() > secondaryBar.getWidth();
    tall = pageImage.getHeight() > secondaryBar.getHeight();
    scrollStep = tall && wide ? scrollPixels : 0;
    displayImage = pageImage;
    redraw = false;
    // Each successful load appends one more ClearBackgroundItem to the bar's existing children.
    secondaryBar.appendItem(new ClearBackgroundItem(this));
    return true;
  }

  /**
   * Takes an already decoded image without scaling it. With a -1 screen id, only pageImage is
   * stored, for the bare paint. A null image clears the bar and displayImage and requests a full
   * repaint. Otherwise, offsets are computed as in loadImage and an ImageOverlayItem is appended.
   */
  public final void setImage(Image image) {
    this.pageImage = image;
    if (screenId == -1) {
      return;
    }
    if (image != null) {
      xOffset = image.getWidth() < secondaryBar.getWidth() ?
          (secondaryBar.getWidth() - image.getWidth()) / 2 : 0;
      yOffset = image.getHeight() < secondaryBar.getHeight() ?
          (secondaryBar.getHeight() - image.getHeight()) / 2 : 0;
      wide = image.getWidth() > secondaryBar.getWidth();
      tall = image.getHeight() > secondaryBar.getHeight();
      // Example: a 300x400 image in a 240x280 bar is both wide and tall, so scrollStep becomes 15,
      // and both offsets are 0 since it is larger on each axis.
      scrollStep = tall && wide ? scrollPixels : 0;
      displayImage = image;
      redraw = false;
      // appendItem is given a non-null child array to extend.
      if (secondaryBar.getChildren() == null) {
        secondaryBar.setChildren(new Item[0]);
      }
      secondaryBar.appendItem(new ImageOverlayItem(this));
      return;
    } else {
      if (secondaryBar.getChildren().length > 0) {
        secondaryBar.setChildren(new Item[0]);
      }
    }
    displayImage = null;
    GameCanvas.getInstance().requestFullRepaint();
  }

  /** Just a simple image scaling method. */
  private static Image createImage(Image image, int screenWidth) {
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    // The height keeps the aspect ratio: a 320x240 image scaled to 240 wide gives 240 * 240 / 320
    // = 180.
    int height = screenWidth * imageHeight / imageWidth;
    Image newImage;
    Graphics graphics = (newImage = Image.createImage(
        screenWidth, height)).getGraphics();
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < screenWidth; x++) {
        // Nearest-neighbour sampling: each target pixel is a 1x1 clip, and the source is shifted
        // so that source column x * imageWidth / screenWidth lands on x. Example: for 320 to 240,
        // x = 3 samples column 4, drawn at 3 - 4 = -1. This makes one drawImage call per target
        // pixel.
        graphics.setClip(x, y, 1, 1);
        graphics.drawImage(
            image,
            x - (x * imageWidth) / screenWidth,
            y - (y * imageHeight) / height,
            Graphics.LEFT | Graphics.TOP);
      }
    }
    return newImage;
  }

  /**
   * The argument is ignored; loading is always cleared.
   */
  public final void resetLoading(boolean reset) {
    loading = false;
  }

  /**
   * Returns false only while loading; in every other case the key is consumed. If another key is
   * still being processed, the flag is already false, so this key is swallowed. Key 6 sets the
   * CameraCapture state to 1, any exception from that is dropped, and then the flag is released.
   */
  public final boolean handleKey(int key) {
    if (loading) {
      return false;
    } else if (screenId == -1) {
      return true;
    } else {
      synchronized (lock) {
        if (!lock[0]) {
          return true;
        } else {
          lock[0] = false;
        }
      }
      try {
        // Keys other than 6 release the flag here, because they return before the release at the
        // end.
        if (6 != key) {
          synchronized (lock) {
            lock[0] = true;
          }
          return true;
        }

        if (!loading) {
          CameraCapture.getInstance(screenId, false).setState(1);
        }
      } catch (Exception e) {
      }

      synchronized (lock) {
        lock[0] = true;
      }
    }
    return true;
  }

  public final void handleEvent(Object event) {

  }

  /**
   * Creates the shared instance on first use, otherwise reuses it, and either way overwrites its
   * screen id with the one given.
   */
  public static ImageViewer getInstance(int screenId) {
    if (instance == null) {
      instance = new ImageViewer(screenId);
    }
    instance.screenId = screenId;
    return instance;
  }

  /**
   * Behaves exactly like getInstance.
   */
  public static ImageViewer fetchInstance(int screenId) {
    if (instance == null) {
      instance = new ImageViewer(screenId);
    }
    instance.screenId = screenId;
    return instance;
  }

  /**
   * Returns -1 for an unknown type. supportedTypes exists only after a constructor with a real
   * screen id has run.
   */
  public static int indexOfType(String type) {
    return supportedTypes.indexOf(type);
  }

  public final void paint(Graphics graphics) {
    if (screenId == -1) {
      graphics.setColor(0xffffff);
      graphics.fillRect(0, 0, Resources.screenWidth, Resources.screenHeight);
      // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
      graphics.drawImage(pageImage, Resources.screenWidth / 2, Resources.screenHeight / 2, 3);
    } else {
      graphics.setColor(0);
      graphics.fillRect(0, 0, container.getWidth(), container.getHeight());
      if (showImage) {
        if (displayImage != null) {
          graphics.drawImage(displayImage, xOffset, yOffset,
              Graphics.LEFT | Graphics.TOP);
        }
      } else {
        super.paint(graphics);
      }
    }
  }

  public final void onStateChanged(UiNode source, boolean state, int value) {
  }

  /**
   * Drops only pageImage; displayImage and the bar children stay as they are.
   */
  public final void onLeave(UiNode source, boolean state) {
    pageImage = null;
  }

  public static void flushCache() {
    GameCanvas.getInstance().requestFullRepaint();
  }

  public final void setVideoControl(VideoControl videoControl) {
    this.videoControl = videoControl;
  }

  public final VideoControl getVideoControl() {
    return videoControl;
  }

  public final void setPlayer(Player player) {
    this.player = player;
  }

  public final Player getPlayer() {
    return player;
  }

  public final void setLoading(boolean loading) {
    this.loading = loading;
  }

  /**
   * Updates the header as showMessage does, but keeps the current commands and does not invalidate
   * the container.
   */
  public final void setStatus(String status) {
    instance.overlayCarousel.setChildren(
        new Item[]{new Header(screenId, status)});
    container.setChildren(
        new Item[]{overlayCarousel, secondaryBar, thirdBar});
  }

  public final void refresh() {
    container.setChildren(
        new Item[]{overlayCarousel, secondaryBar, thirdBar});
    container.invalidate();
  }

  public final void hideImage(boolean hide) {
    showImage = !hide;
  }

  public final int getContentHeight() {
    return overlayCarousel.getHeight();
  }

  public final int getScreenHeight() {
    return secondaryBar.getHeight();
  }

  public final int getScreenWidth() {
    return secondaryBar.getWidth();
  }

  /**
   * Both this accessor and getFooter return the secondary bar.
   */
  static Carousel getBody(ImageViewer viewer) {
    return viewer.secondaryBar;
  }

  static Carousel getFooter(ImageViewer viewer) {
    return viewer.secondaryBar;
  }

  static Image getDisplayImage(ImageViewer viewer) {
    return viewer.displayImage;
  }

  static int getXOffset(ImageViewer viewer) {
    return viewer.xOffset;
  }

  static int getYOffset(ImageViewer viewer) {
    return viewer.yOffset;
  }
}
