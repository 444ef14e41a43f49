/*
 * Form item that shows the current option name in a centred label with a square button at its
 * right, and behaves in one of three ways chosen by mode. Mode 0 opens a Menu of one ActionCommand
 * per option, and the choice comes back through selectIndex. Mode 1 steps to the next option on
 * each execute. Mode 2 draws two arrow buttons and, once key code 6 has toggled it on, cycles
 * options with key codes 2 and 3. Every change made by mode 1 execute, selectIndex or mode 2 keys
 * runs the listener task if one is set, and losing focus switches toggling off.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OptionSelector extends TextItem implements Triggerable, KeyHandler {
    private ActionCommand[] items;
    private String[] options;
    private Task listener;
    private Label label;
    private int[] normalColors;
    private int[] focusColors;
    private int[] borderColors;
    private int[] backgroundColors;
    private int mode;
    private boolean toggled;
    private int selectedIndex;

    public OptionSelector( int communityId, Task callback, int optionMode, String[] optionNames, int defaultOption, String labelText )
    {
        super( communityId, labelText );
        this.toggled = false;
        this.backgroundColors = new int[]{16777215};
        // The label has to exist, and options has to be set, before setSelectedIndex below,
        // because that call writes the option text into the label.
        this.label = new Label();
        this.label.setFont( Resources.defaultFont );
        this.label.focusable = true;
        this.label.setPadding( Resources.padding, Resources.padding, Resources.padding, Resources.padding );
        this.label.setTextColor( 0 );
        this.label.setAlignment( Graphics.HCENTER, 0 );
        this.options = optionNames;
        setSelectedIndex( defaultOption );
        this.listener = callback;
        this.mode = optionMode;

        if( mode == 0 )
        {
            items = new ActionCommand[optionNames.length];

            for( int i = 0; i < items.length; i++ )
            {
                // Each command carries its option index, so the menu can report which option was
                // picked.
                items[i] = new ActionCommand( this, i, optionNames[i] );
            }
        }

        focusColors = new int[]{Resources.getColor( communityId, 1 )};
        normalColors = new int[]{11053224};
        borderColors = new int[]{14211288};
    }

    public OptionSelector( int communityId, int defaultIndex, String[] textOptions, int initialChoice, String labelText )
    {
        // Delegates with no listener in mode 0, using initialChoice as the starting option.
        this( communityId, null, 0, textOptions, initialChoice, labelText );
    }

    public final void setSelectedIndex( int selectedOption )
    {
        selectedIndex = selectedOption;
        // The index must lie within options; the label shows the new text right away.
        label.setText( options[selectedIndex] );
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    public final boolean execute()
    {
        switch( mode )
        {
        case 0:
            // Passes the current index to the Menu along with the menu items.
            GameCanvas.getInstance().setScreenWithMode( new Menu( items, selectedIndex, 0 ), 5 );
            break;
        case 1:
            // Wraps around: with 3 options, index 2 steps to 0.
            setSelectedIndex( ( selectedIndex + 1 ) % options.length );

            if( listener != null )
            {
                listener.run();
            }

            break;
        }

        return true;
    }

    public final void selectIndex( int indexOfSelection )
    {
        setSelectedIndex( indexOfSelection );
        // Clears overlays once the choice is stored.
        GameCanvas.getInstance().clearOverlays();

        if( listener != null )
        {
            listener.run();
        }
    }

    public final void drawContent( Graphics g, int x, int y )
    {
        int h = label.getPreferredHeight();
        // The button is a square of side h, the label height, at the right edge; prevX is a second
        // square to its left, used only in mode 2.
        int buttonX = x + width - h;
        int prevX = x + width - ( h << 1 );
        BorderPainter.drawBorder( g, x, y, width - h, h, 34, 1, backgroundColors );
        BorderPainter.drawBorder( g, buttonX, y, h, h, 18, 1, borderColors );

        if( mode == 2 )
        {
            BorderPainter.drawBorder( g, prevX + 1, y, h, h, 3, 1, new int[]{focusColors[0], borderColors[0]} );
        }

        g.setColor( normalColors[0] );
        g.fillRect( buttonX, y, 1, h );
        // A focused item gets frame style 3 in the focus colour, otherwise style 1 in the normal
        // colour.
        int frameStyle = focused ? 3 : 1;
        BorderPainter.drawBorder( g, x, y, width, h, 1, frameStyle, focused ? focusColors : normalColors );
        g.setColor( 0 );

        if( mode == 2 )
        {
            // In mode 2 the arrows use the focus colour while toggled and grey otherwise.
            if( toggled )
            {
                g.setColor( focusColors[0] );
            }
            else
            {
                g.setColor( 9539985 );
            }

            BorderPainter.drawRectRows( g, buttonX + ( h - Resources.arrowWidth ) / 2, y + ( h - Resources.arrowHeight ) / 2, Resources.leftArrowIcon );
            BorderPainter.drawRectRows( g, prevX + ( h - Resources.arrowWidth ) / 2, y + ( h - Resources.arrowHeight ) / 2, Resources.rightArrowIcon );
        }
        else
        {
            BorderPainter.drawRectRows( g, buttonX + ( h - Resources.checkWidth ) / 2, y + ( h - Resources.checkHeight ) / 2, Resources.checkIcon );
        }

        label.setLocation( x, y );

        // In mode 2 the option text is also grey until the item is toggled on.
        if( !toggled && mode == 2 )
        {
            label.setTextColor( 9539985 );
        }
        else
        {
            label.setTextColor( 0 );
        }

        label.paint( g );
    }

    public final int getContentHeightOf()
    {
        return label.getPreferredHeight();
    }

    public final void updateView()
    {
        label.invalidate();
    }

    public final void updateWidth( int width )
    {
        int labelHeight = label.getPreferredHeight();

        // room for the buttons right of the label
        if( mode == 2 )
        {
            // Mode 2 shows two buttons, so twice the label height is kept free; other modes keep
            // one button width.
            labelHeight <<= 1;
        }

        label.setWidth( width - labelHeight );
    }

    public final boolean handleKey( int keyCode )
    {
        boolean ret = false;

        // Key code 6 flips toggled in every mode, but only mode 2 reads it to step options.
        if( keyCode == 6 )
        {
            toggled = !toggled;
        }

        if( mode == 2 && toggled )
        {
            switch( keyCode )
            {
            case 2:
                // Steps back with wraparound: with 3 options, index 0 becomes 3, and (3 - 1) % 3
                // gives 2, the last option.
                if( selectedIndex == 0 )
                {
                    selectedIndex = options.length;
                }

                setSelectedIndex( ( selectedIndex - 1 ) % options.length );

                if( listener != null )
                {
                    listener.run();
                }

                ret = true;
                break;
            case 3:
                setSelectedIndex( ( selectedIndex + 1 ) % options.length );

                if( listener != null )
                {
                    listener.run();
                }

                ret = true;
                break;
            }
        }

        // True only when an option was stepped, so other keys stay free for other handlers.
        return ret;
    }

    public final boolean handleKeyRelease( int keyCode )
    {
        return false;
    }

    public final void setFocused( boolean focusState )
    {
        // Losing focus ends toggle mode, so the arrow keys stop changing the option.
        if( !focusState )
        {
            toggled = false;
        }

        super.setFocused( focusState );
    }
}
