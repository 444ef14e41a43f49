/*
 * Builds the about screen for a community: a header, plus a status bar when displayHeaderBar is
 * set, over one focusable text block that shows the logo and the about text filled in with the
 * version. The right soft key dispatches user action 99 for the community.
 */
package unnamed;

public final class MainMenuScreen 
                   extends CarouselScreen 
{
    public MainMenuScreen(int communityId)  
	{
        super(communityId, new Command2(null, null));

        // Overlay widgets
        final SoftKey right = new SoftKey(Strings.get(communityId, Strings.backText),
    			new UserControllerAction(communityId, 99));
        commands.rightCommand = right;
        overlayCarousel.setChildren(new Item[]{
			    displayHeaderBar ? new StatusItem(communityId): null, 
			    new Header(communityId, Strings.get(communityId, Strings.headerText))});
           
        // Full screen widgets
        TextBlock textBlock = new TextBlock(communityId);
        textBlock.setFont(Resources.titleFont);
        textBlock.setIcon(Resources.logo);
        textBlock.setPadding(1, 0, 1, 0);        
        textBlock.focusable = true;
        
    	// Config.getVersion inserts "0." before the last component, so a descriptor version of
    	// 6.0.0 is shown as 6.0.0.0.
    	String version = Config.getVersion();
        
    	textBlock.setText(Strings.get(-1, Strings.aboutText, version));
        
        // Set the topic bar height
        secondaryBar.setValue(textBlock.getLineHeight());
        secondaryBar.setChildren(new Item[]{textBlock});
       
        // Create content and add to screen
        secondaryBar.attachTo(new CarouselItem(communityId, 3));
        setFocus(secondaryBar);
        
        // Layout
        container.invalidate();
    }
}
/* end of file */
