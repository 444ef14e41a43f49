/*
 * Shows a looping animated image above a message, for progress while some work runs. The header
 * children depend on pre-login state, showLiveTab and the display flags. setMessage replaces the
 * text. onStateChanged marks the alert active on every call and closes it when the account's
 * screen is a LoginForm outside pre-login. It also pauses or resumes the animation with the
 * screen's state.
 */
package unnamed;

public final class ProgressScreen extends CarouselScreen {
	private TextBlock messageLabel;
	private AnimatedImage progressImage;
	
	
	public ProgressScreen(int account, String title, int image_id, Command2 cmd, boolean showLiveTab) {
		super(account, cmd);
		
		// The first child is null before login or with the live tab; otherwise it is the carousel
		// or the menu, chosen by displayOverlayCarousel.
		overlayCarousel.setChildren(new Item[] {
			DownloadManager.isPreLogin() || showLiveTab ? null : displayOverlayCarousel ? (Item) AppController.getInstance().getCarousel() : (Item) AppController.getInstance().getMenu(),
			displayHeaderBar ? new StatusItem(account, showLiveTab) : null,
		});
		
		messageLabel = new TextBlock(account);
		messageLabel.setFont(Resources.messageFont);
		messageLabel.setTextColor(0);
		messageLabel.setAlignment(1, 0);
		messageLabel.focusable = true;
		messageLabel.setWidth(Resources.messageLabelWidth);
		messageLabel.setPadding(4, 4, 4, 4);
		
		progressImage = new AnimatedImage(Resources.loadImage(account, "progress_anim.png"));
		// The strip holds square frames stacked vertically.
		int frames = progressImage.image.getHeight() / progressImage.image.getWidth();
		// At 250 ms per frame, 8 frames make a two-second loop.
		progressImage.frameDuration = 250;
		progressImage.frameCount = frames;
		progressImage.animated = true;
		progressImage.frameHeight = progressImage.image.getHeight() / frames;
		progressImage.visible = true;
		
		secondaryBar.setChildren(new Item[] {
			progressImage,
			messageLabel,
		});
		
		secondaryBar.attachTo(new CarouselItem(account, 1));
		secondaryBar.alignment = 1;
		
		setMessage(title);
	}
	

	public final void setMessage(String title) {
		messageLabel.setText(title);
		// Both the label and the bar are invalidated so the bar lays out again for the new text.
		messageLabel.invalidate();
		secondaryBar.invalidate();
	}
	
	
	public final KeyHandler getHeader() {
		return displayOverlayCarousel ? (KeyHandler) AppController.getInstance().getCarousel() : AppController.getInstance().getMenu(); 
	}
	
	
	public final Carousel2 getFooter() {
		return displayOverlayCarousel ?  AppController.getInstance().getCarousel().getSessionScreen() : null;
	}
	
	
	public final void onStateChanged(UiNode screen, boolean start, int reason) {
		// This runs on every state change, whatever start and reason are.
		AlertManager.getInstance().markActive(accountIndex);
		if ( start && ( reason == 0 || reason == 2 ) ) {
			if ( !DownloadManager.isPreLogin() ) {
				if ( AppController.getInstance().getScreen(accountIndex) instanceof LoginForm ) 
				    AlertManager.getInstance().dismiss(accountIndex);
			}
		}
		
		if ( start && ( reason == 0 || reason == 1 ) ) {
			setFocus( overlayCarousel );
			container.invalidate();
		}
		
		
		if (start) {
			if ( reason == 1 ) {
				progressImage.paused = true;
			} else if ( reason == 2 ) {
				progressImage.paused = false;
				// Resuming schedules a repaint one frame later so the animation starts moving
				// again.
				GameCanvas.getInstance().scheduleRepaint(progressImage.frameDuration);
			}
		}
	}
}
