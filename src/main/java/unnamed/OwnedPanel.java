/*
 * Text field that stays hidden, with zero height and no painting, until it accepts a key; from
 * then on it paints as focused and reports each accepted key and each accepted cancel to its owner
 * via handleEvent(true). A cancel that leaves the text empty resets the input and hides it again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OwnedPanel extends MultiTapTextField implements KeyHandler {
    private boolean activated;
    private ContactRegistry owner;

    public OwnedPanel( int communityIndex, int maxLength, ContactRegistry owner )
    {
        super( communityIndex, maxLength, 131072, 0 );
        this.owner = owner;
        setActive( false );
        setPadding( 4, 4, 4, 4 );
    }

    public final void deactivate()
    {
        if( activated )
        {
            resetInput();
            activated = false;
            invalidateContainer();
        }
    }

    public final boolean onCancel()
    {
        boolean ret;

        if( ret = super.onCancel() )
        {
            owner.handleEvent( true );
        }

        if( isTextEmpty() )
        {
            deactivate();
        }

        return ret;
    }

    public final boolean handleKey( int keyCode )
    {
        return dispatchKey( keyCode, false );
    }

    public final boolean handleKeyRelease( int keyCode )
    {
        return dispatchKey( keyCode, true );
    }

    private boolean dispatchKey( int keyCode, boolean keyReleasedFlag )
    {
        // Key codes 2 and 3 are refused so that they reach other handlers.
        if( keyCode == 2 || keyCode == 3 )
        {
            return false;
        }

        boolean ret;

        if( ret = keyReleasedFlag ? super.handleKeyRelease( keyCode ) : super.handleKey( keyCode ) )
        {
            // Key code 8 counts as handled but neither activates the panel nor notifies the owner.
            if( keyCode == 8 )
            {
                return true;
            }

            if( !activated )
            {
                activated = true;
                // The container is invalidated because the preferred height jumps from 0 to the
                // field's full height.
                invalidateContainer();
            }

            owner.handleEvent( true );
        }

        return ret;
    }

    public final int getPreferredHeight()
    {
        if( activated )
        {
            return super.getPreferredHeight();
        }
        else
        {
            return 0;
        }
    }

    public final void paint( Graphics g )
    {
        if( activated )
        {
            // Forces the focused look whenever the panel is shown.
            focused = true;
            super.paint( g );
        }
    }
}
