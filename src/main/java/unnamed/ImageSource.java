package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageSource {
  void setListener(Carousel2 carousel2);
  int getCount();
  boolean isPresent(int index);
  void setData(Object data);
  void load();
  void reset();
  boolean isReady();
  int getWidth();
  Image getImage(int width, boolean enlarge);
  int getHeight();
  int getDepth();
  String getName(int method);
}
