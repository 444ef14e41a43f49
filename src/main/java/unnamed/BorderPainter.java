/*
 * Static drawing helpers for the canvas: a translucent white screen wash, row-by-row rectangles,
 * rounded or square boxes with optional border, solid fill or vertical gradient, and
 * nearest-neighbour image scaling. Shapes are built from one-pixel-high drawRect calls or single
 * drawRGB rows, so no off-screen image is needed. Box corners come from three parallel tables
 * indexed by the same style number, which must lie in 0 to 4. The one piece of shared state is a
 * cached scanline that drawBackground reuses across calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BorderPainter
{
    /**
     * One row of translucent white, reused across calls and reallocated only when the screen is
     * wider than it.
     */
    private static int[] scanlineBuffer;
    /**
     * Per style, the indent of each corner row counted from the top; the row count is also the
     * corner height. Style 0 has one row with no indent, so its corners are square.
     */
    private static final int[][] borderPatterns = new int[][]
    {
        new int[]
        {
            0
        }
        , new int[]
        {
            2, 1
        }
        , new int[]
        {
            4, 2, 1, 1
        }
        , new int[]
        {
            3, 1, 1, 0
        }
        , new int[]
        {
            5, 3, 2, 1, 1, 0
        }
    };
    /**
     * Per style and corner row, the width of the border piece drawn at each side; 0 draws nothing,
     * as on each style's first row, where the top line covers the edge.
     */
    private static final int[][] borderOffsets = new int[][]
    {
        new int[]
        {
            0
        }
        , new int[]
        {
            0, 1
        }
        , new int[]
        {
            0, 2, 1, 1
        }
        ,
        new int[]
        {
            0, 2, 3, 3
        }
        , new int[]
        {
            0, 2, 4, 3, 2, 3
        }
    };
    /**
     * Per style, the border thickness in pixels; drawBorder passes it minus one to drawRect, which
     * then covers that many rows or columns.
     */
    private static final int[] borderWidths = new int[]
    {
        1, 1, 1, 2, 2
    };

    public static void drawBackground(Graphics graphics)
    {
        int width = Resources.screenWidth;
        int height = Resources.screenHeight;
        if(scanlineBuffer == null || scanlineBuffer.length < width)
        {
            scanlineBuffer = new int[width];
            // Alpha from Resources in the top byte over white in the low 24 bits.
            int color = Resources.backgroundAlpha << 24 | 16777215;

            for(int index = 0; index < width; ++index)
            {
                scanlineBuffer[index] = color;
            }
        }

        for(int row = 0; row < height; ++row)
        {
            // The same buffer is blended into each row with alpha processing on, giving an even
            // wash over the whole screen.
            graphics.drawRGB(scanlineBuffer, 0, width, 0, row, width, 1, true);
        }
    }

    /**
     * Draws one pixel-high line per entry: rows[0] holds the x offsets and rows[1] the widths,
     * which must be at least as long as rows[0].
     */
    public static void drawRectRows(Graphics graphics, int x, int y, int[][] rows)
    {
        int count = rows[0].length;

        for(int row = 0; row < count; ++row)
        {
            graphics.drawRect(x + rows[0][row], y + row, rows[1][row] - 1, 0);
        }
    }

    /**
     * Bit 1 adds a border, bit 2 a solid fill, bit 4 a vertical gradient; bits 8, 16 and 32 turn
     * off rounding at the bottom, left and right. colors starts with the border color when bit 1
     * is set, followed by the fill color or the two gradient end colors.
     */
    public static void drawBorder(Graphics graphics, int x, int y, int width, int height, int flags, int style, int[] colors)
    {
        int hasBorder = (flags & 1) != 0 ? 1 : 0;
        int hasFill = (flags & 2) != 0 ? 1 : 0;
        int hasGradient = (flags & 4) != 0 ? 1 : 0;
        int roundBottom = (flags & 8) == 0 ? 1 : 0;
        int roundLeft = (flags & 16) == 0 ? 1 : 0;
        int roundRight = (flags & 32) == 0 ? 1 : 0;
        // Fill and gradient both paint full interior rows; the gradient color wins when both bits
        // are set.
        int fillRows = hasFill | hasGradient;
        int fillColor = 0;
        int gradientStart = 0;
        int gradientEnd = 0;
        int startRed = 0;
        int startGreen = 0;
        int endRed = 0;
        int endGreen = 0;
        int borderColor = 0;
        if(hasBorder != 0)
        {
            borderColor = colors[0];
        }

        if(hasFill != 0)
        {
            fillColor = hasBorder != 0 ? colors[1] : colors[0];
        }

        if(hasGradient != 0)
        {
            gradientStart = hasBorder != 0 ? colors[1] : colors[0];
            gradientEnd = hasBorder != 0 ? colors[2] : colors[1];
            startRed = gradientStart >> 16 & 255;
            endRed = gradientEnd >> 16 & 255;
            startGreen = gradientStart >> 8 & 255;
            endGreen = gradientEnd >> 8 & 255;
            gradientStart &= 255;
            gradientEnd &= 255;
        }

        int inset = borderPatterns[style][0];
        int cornerRows = borderPatterns[style].length;
        int lineWidth = borderWidths[style] - 1;

        // Each row draws its interior line first and its edge pieces after, so border pixels sit
        // on top of the fill.
        for(int row = 0; row < height; ++row)
        {
            int indent = 0;
            int edgeWidth = 0;
            if(row < cornerRows)
            {
                indent = borderPatterns[style][row];
                edgeWidth = borderOffsets[style][row];
            }
            else if(roundBottom != 0 && row >= height - cornerRows)
            {
                // Bottom corner rows read the top tables in reverse: with 4 corner rows and height
                // 20, row 19 reads entry 0 and row 16 reads entry 3.
                int mirrored = height - row - 1;
                indent = borderPatterns[style][mirrored];
                edgeWidth = borderOffsets[style][mirrored];
            }

            int leftIndent = roundLeft != 0 ? indent : 0;
            int totalIndent = leftIndent + (roundRight != 0 ? indent : 0);
            if(fillRows != 0)
            {
                if(hasGradient != 0)
                {
                    // 16.16 fraction of the way down: with height 10 at row 5 it is 32768, so a
                    // red run from 0 to 255 gives 0 + (32768 * 255 >> 16) = 127.
                    int ratio = (row << 16) / height;
                    graphics.setColor((startRed + (ratio * (endRed - startRed) >> 16)) << 16 | (startGreen + (ratio * (endGreen - startGreen) >> 16)) << 8 | (gradientStart + (ratio * (gradientEnd - gradientStart) >> 16)));
                }
                else
                {
                    graphics.setColor(fillColor);
                }

                // A drawRect of height 0 draws one row; the width minus both indents keeps the
                // line inside the rounded outline.
                graphics.drawRect(x + leftIndent, y + row, width - 1 - totalIndent, 0);
            }

            if(hasBorder != 0 && edgeWidth > 0)
            {
                graphics.setColor(borderColor);
                graphics.drawRect(x + indent, y + row, edgeWidth - 1, 0);
                // The right piece mirrors the left one and ends at x + width - indent - 1.
                graphics.drawRect(x + width - indent - edgeWidth, y + row, edgeWidth - 1, 0);
            }
        }

        if(hasBorder != 0)
        {
            graphics.setColor(borderColor);
            // Top and bottom lines run between the first-row insets; the side lines stop
            // cornerRows short of each end, where the corner pieces take over.
            graphics.drawRect(x + inset, y, width - 1 - (inset << 1), lineWidth);
            graphics.drawRect(x + inset, y - lineWidth + height - 1, width - 1 - (inset << 1), lineWidth);
            graphics.drawRect(x, y + cornerRows, lineWidth, height - (cornerRows << 1) - 1);
            graphics.drawRect(x - lineWidth + width - 1, y + cornerRows, lineWidth, height - (cornerRows << 1) - 1);
        }
    }

    public static void drawScaledImage(Graphics graphics, Image image, int x, int y, int targetWidth, int targetHeight)
    {
        // Nearest-neighbour scaling done one target row at a time, so only two row buffers are
        // allocated per call.
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int[] sourceRow = new int[imageWidth];
        // 16.16 fixed-point steps. Source indices are clamped to the last row or column.
        int rowStep = (imageHeight << 16) / targetHeight;
        int columnStep = (imageWidth << 16) / targetWidth;
        int[] targetRow = new int[targetWidth];

        for(int row = 0; row < targetHeight; ++row)
        {
            int sourceY;
            image.getRGB(sourceRow, 0, imageWidth, 0, (sourceY = row * rowStep >> 16) >= imageHeight ? imageHeight - 1 : sourceY, imageWidth, 1);

            for(int column = 0; column < targetWidth; ++column)
            {
                int sourceX;
                // With image width 100 and target width 50 the step is 131072 (2.0), so target
                // column 10 reads source column 20.
                targetRow[column] = sourceRow[(sourceX = column * columnStep >> 16) >= imageWidth ? imageWidth - 1 : sourceX];
            }

            graphics.drawRGB(targetRow, 0, targetWidth, x, y + row, targetWidth, 1, true);
        }
    }
}
