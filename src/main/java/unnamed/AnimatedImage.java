package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one image, optionally as a vertical strip of equal-height frames picked by elapsed time.
 */
public final class AnimatedImage extends Item
{
   // 0 aligns the image left, any other value centers it
   private int alignment = 1;

   public boolean animated;
   public boolean paused;
   public int frameCount;
   public int frameDuration;

   public int frameHeight;
   public Image image;

   public AnimatedImage(Image image)
   {
      this.image = image;
      // Defaults to the whole image as a single frame; for a strip, set this to one frame's
      // height.
      frameHeight = image.getHeight();
   }

   public final int getAreaHeight()
   {
      // With focusable set the area grows with the frame plus insets; otherwise the fixed height
      // is used and the frame is centered in it.
      if(focusable)
      {
         return padTop + frameHeight + padBottom;
      }
      return height;
   }

   public final void paint(Graphics g)
   {
      if(image == null)
         return;
      saveClip(g);
      int areaHeight = getAreaHeight();
      g.clipRect(positionX, positionY, getWidth(), areaHeight);

      // Get the Image dimension
      int width = image.getWidth();

      // compute the start coordinates
      int imgX = (alignment == 0)
         // aligns the image on the left side of the item
         ? positionX
         // centers the image
         : positionX + (getWidth() - width) / 2;
      int imgY = positionY + (focusable ? padTop : (height - frameHeight) / 2);

      if(animated)
      {   // draw the right frame
         int tick = GameCanvas.getInstance().getElapsedTime();
         // frameDuration and frameCount must be non-zero when animated, or these divisions throw.
         // Example: tick 1050, duration 100, 4 frames gives frame 10 % 4 = 2.
         int frameTick = tick / frameDuration;
         int frameNumber = frameTick % frameCount;
         g.clipRect(imgX, imgY, width, frameHeight);
         // Shifting the strip up by frameNumber frame heights puts the chosen frame inside the
         // clip set just above.
         g.drawImage(image, imgX, imgY - (frameNumber * frameHeight), Graphics.TOP | Graphics.LEFT);

         // If the animation is not playing all the time automatically
         // the repaint is invoked by the control that "plays" the animation.
         if(!paused)
         {
            GameCanvas.getInstance().scheduleRepaint(frameDuration);
         }
      }
      else
      {
         g.drawImage(image, imgX, imgY, Graphics.TOP | Graphics.LEFT);
      }
      restoreClip(g);
   }
}
