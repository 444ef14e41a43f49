/*
 * Contract for a listener-driven source of indexed items that can be loaded, reset and activated,
 * each item having a plain or selected image, a name and shared item dimensions.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageSource {
  void setListener(Carousel2 listener);
  int getCount();
  boolean activateItem(int index);
  void setData(Object data);
  void load();
  void reset();
  boolean isReady();
  int getFlags();
  Image getImage(int index, boolean selected);
  int getItemWidth();
  int getItemHeight();
  String getName(int index);
}
