/*
 * Lays out an array of equally sized images as a grid item, draws them with a frame around the
 * selected cell, and moves the range of visible rows as the selection moves. setWidth has to run
 * before painting or scrolling, because it works out columns and rows, and paint,
 * getPreferredHeight and handleScroll all read them. Cell size comes from the first image plus a
 * two-pixel gap. selectedIndex is set from outside and read by paint, handleScroll and
 * getSelectedLabel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageGridView extends Item {
    private boolean animated;
    private String[] labels;
    public Image[] images;
    public int selectedIndex;
    public int rows;
    public int columns;
    public int rowsInView;
    public int firstRow;
    public int lastRow;
    private int backgroundColor;
    private boolean drawBackground;
    private int frameIndex;
    private int frameCount;

    public ImageGridView( int resourceIndex, Image[] gridImages, String[] gridLabels, boolean frames )
    {
        this.firstRow = 0;
        this.lastRow = 0;
        this.selectedIndex = 0;
        this.labels = gridLabels;
        this.drawBackground = true;
        this.backgroundColor = Resources.getColor( resourceIndex, 0 );
        // Copies the references into a new array, so later changes to the caller's array don't
        // change the grid.
        this.images = new Image[gridImages.length];

        for( int i = 0; i < gridImages.length; i++ )
        {
            this.images[i] = gridImages[i];
            this.animated = false;
            this.frameCount = 1;
        }
    }

    public final void setWidth( int width )
    {
        // With width 100 and 22-pixel images, 100 / 24 gives 4 columns; the width must fit at
        // least one cell, since columns is the divisor on the next line.
        columns = width / ( images[0].getWidth() + 2 );    // two pixles between cells
        rows = images.length / columns;

        // Rounds up: 10 images in 4 columns gives 2 full rows plus one partial row, 3 in all.
        if( images.length % columns != 0 )
        {
            rows++;
        }

        super.setWidth( width );
    }

    public final int getPreferredHeight()
    {
        // The extra 2 pixels are the outer border above and below the rows.
        return getCellHeight() * rows + 2;
    }

    public final void paint( Graphics g )
    {

        if( drawBackground )
        {
            g.setColor( backgroundColor );
            g.fillRect( positionX, positionY, getWidth(), getPreferredHeight() );
        }

        if( images != null )
        {
            // The clip is saved and restored around drawing so that the grid clip and any per-cell
            // frame clip don't affect later painting.
            saveClip( g );
            g.clipRect( positionX, positionY, getWidth(), getPreferredHeight() );

            int objectY = 1;

            for( int i = 0; i < rows; i++ )
            {
                int objectX = 1;

                for( int j = 0; j < columns; j++ )
                {
                    int iconIndex = j + i * columns;

                    // The last row may be partial, so the row ends as soon as the index passes the
                    // last image.
                    if( iconIndex > images.length - 1 )
                    {
                        break;
                    }

                    int objectWidth = images[j + i * columns].getWidth();
                    // Images are treated as vertical strips of frameCount frames, so this is the
                    // height of one frame.
                    int objectHeight = images[j + i * columns].getHeight() / frameCount;

                    int drawX = positionX + objectX + 1;
                    int drawY = positionY + objectY + 1;

                    if( iconIndex == selectedIndex )
                    {
                        g.setColor( 0 );
                        g.drawRect( drawX - 1, drawY - 1, objectWidth + 1, objectHeight + 1 );
                    }

                    if( animated )
                    {
                        g.clipRect( drawX, drawY, objectWidth, objectHeight );
                        // Shifts the image up by frameIndex frames so only the current frame falls
                        // inside the cell clip, then asks for a repaint in 100 ms to show the next
                        // frame.
                        g.drawImage( images[iconIndex], drawX, drawY - frameIndex * objectHeight, Graphics.TOP | Graphics.LEFT );
                        frameIndex = ( frameIndex + 1 ) % frameCount;
                        GameCanvas.getInstance().scheduleRepaint( 100 );
                    }
                    else
                    {
                        g.drawImage( images[iconIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT );
                    }

                    // extra pixel for border
                    objectX += images[iconIndex].getWidth() + 1 + 1;
                }

                objectY += images[i].getHeight() + 1 + 1;
            }

            restoreClip( g );
        }
    }

    public final boolean handleScroll( int availableHeight, int scrollDirection )
    {
        // Example: 4 columns, firstRow 0 and room for 3 rows gives lastRow 2; a selectedIndex of 9
        // is past 8, the first cell of lastRow, so the window moves to rows 1 to 3 and true is
        // returned.
        rowsInView = availableHeight / getCellHeight();

        lastRow = firstRow + rowsInView - 1;

        if( selectedIndex > lastRow * columns )
        {
            firstRow++;
            lastRow++;
            return true;
        }

        if( selectedIndex < firstRow * columns )
        {
            firstRow--;
            lastRow--;
            return true;
        }

        // No scroll when the selection is inside the window and not on the first cell of lastRow;
        // otherwise direction 1 moves down, -1 moves up, and any other value returns true without
        // moving.
        if( selectedIndex != lastRow * columns && selectedIndex >= firstRow * columns )
        {
            return false;
        }

        if( scrollDirection == 1 )
        {
            // down
            firstRow++;
            lastRow++;
        }
        else if( scrollDirection == -1 )
        {
            // up
            firstRow--;
            lastRow--;
        }

        return true;
    }

    public final String getSelectedLabel()
    {
        // Labels are indexed in parallel with images.
        return labels[selectedIndex];
    }

    public final int getCellHeight()
    {
        return images[0].getHeight() + 2;
    }
}
