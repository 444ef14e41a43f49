/*
 * Shows a contact's profile in an overlay, with a header that says whether the contact is the
 * user, is blocked or is not blocked. The body holds nickname, user id, status label, level with
 * icon, an optional note and an avatar image. The constructor only marks the body as deferred, and
 * the body is built when onStateChanged reports an entry with reason 0 or 1. refresh(true)
 * rebuilds at once instead when the conditions in its comment hold. The OK soft key sends "OK" to
 * handleEvent, which dismisses the account's alert and dispatches action 99.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import ui.Main;

public final class AccountInfoScreen extends CarouselScreen implements ActionHandler {
	private boolean deferred = false;
	public Conversation account;
	private String imageName;
		
	public AccountInfoScreen(int id, Conversation account, String imageName) {
		super(id, new Command2(new SoftKey(Strings.get(id, Strings.OK_LABEL), new MessageTask("OK")), null));
		
		this.account = account;
		
		this.imageName = imageName;
		
		String text;
		// Both checks ignore case: a title matching the community nickname reads as self, and
		// otherwise the community's block list decides.
		if ( Main.equalsIgnoreCase( account.title, AppController.getInstance().getCommunityState(id).nickname ) ) {
			text = Strings.get(id, Strings.STATUS_SELF);
		} else {
			if ( AppController.getInstance().getCommunity(id).isBlockedIgnoreCase(account.title) ) {
				text = Strings.get(id, Strings.STATUS_BLOCKED);
			} else {
				text = Strings.get(id, Strings.STATUS_NOT_BLOCKED);
			}
		}
		
		overlayCarousel.setChildren(new Item[] {
			displayHeaderBar ? new StatusItem(id) : null,
			new Header(id, text),
		});
		
		// With false this only sets deferred, so no body exists until the first entry.
		refresh(false);
	}
	
	
	public final void onStateChanged(UiNode screen, boolean start, int reason) {
		// buildContent(false) rebuilds only when a refresh set deferred, so repeated entries
		// without a refresh keep the existing children.
		if ( start && ( reason == 0 || reason == 1 )) {
			buildContent(false);
			
			setFocus(secondaryBar);
			container.invalidate();
		}
		// Because && binds tighter than ||, start matters only for reason 0; reasons 2 (with the
		// menu closed) and 3, or a BaseScreen source, request the avatar whatever start is.
		if ( start && reason == 0 || 
				reason == 2 && !GameCanvas.getInstance().isMenuOpen() || 
				reason == 3 ||
				screen instanceof BaseScreen
		) {
			if ( AppController.getInstance().getCommunityState(accountIndex).isAvatarSupported() ) {
				AppController.getInstance().getCommunityState(accountIndex).requestAvatar( account.title );
			}
		}
	}
	
	
	private void buildContent(boolean forceRebuild) {
		// The flag is cleared before the test, so each deferred request causes one rebuild.
		boolean wasDeferred = deferred;
		deferred = false;
		
		if (wasDeferred || forceRebuild) {
			String nickname;
			String userText;
			String profileText;
			
			userText = Strings.get( Strings.USER_ID_LABEL ) + ":";
			profileText = Strings.get( accountIndex, Strings.STATUS_LABEL) + ":";
			
			nickname = account.subject;
			// A null or empty subject falls back to the title, so "alice" with no subject shows
			// "alice" twice.
			if ( account.subject==null || account.subject.equals("") )
				nickname = account.title;
			
			// The text ends at the status label; the level text and its icon follow as the next
			// child.
			String profileTextString = new StringBuffer().append(
				Strings.get( Strings.NICKNAME_LABEL ) ).append(":").append("\n").append(nickname).append( "\n" ).append( 
				"\n").append(
				userText).append( "\n" ).append(
				account.title).append( "\n\n" ).append(
				profileText).append( "\n" ).toString();
			
			TextBlock profile = new TextBlock(accountIndex);
			profile.setFont(Resources.defaultFont);
			profile.setPadding(4, 4, 4, 4);
			profile.setAlignment(0, 0);
			profile.focusable = true;
			profile.setText(profileTextString);
			
			KeyValueItem user = new KeyValueItem(accountIndex,
					Strings.get( accountIndex, account.level, true),
					Resources.loadImage( accountIndex, Config.getStatusIcon(accountIndex, account.level, true)), 
					10
					);
			
			// The block is always added as a child, but it gets a font, padding and text only when
			// a note exists.
			TextBlock noteBlock = new TextBlock( accountIndex );
			
			if ( account.note != null && !account.note.equals("") ) {
				noteBlock.setFont(Resources.defaultFont);
				noteBlock.setPadding(4, 4, 4, 4);
				noteBlock.setAlignment(0, 0);
				noteBlock.focusable = true;
			
				StringBuffer sb = new StringBuffer();
				sb.append( "\n" ).append(
					Strings.get(accountIndex, Strings.NOTE_LABEL ) ).append( ":" ).append( "\n" ).append(
					account.note);
				String note = sb.toString();
				noteBlock.setText( note );
			}
			
			// Prefer the contact's avatar; fall back to the screen's default image.
			Image image = null;
			if ( AppController.getInstance().getCommunityState(accountIndex).isAvatarSupported() 
			   && AppController.getInstance().getCommunityState(accountIndex).hasAvatar( account.title ) 
			 ) {
				image = AppController.getInstance().getCommunityState(accountIndex).getAvatar( account.title );
			}
			
			if ( image == null ) {
				image = Resources.loadImage(accountIndex, imageName);
			}
			
			AnimatedImage avatar = new AnimatedImage(image);
			avatar.visible = true;
			avatar.setPadding(1, 5, 1, 25);
			secondaryBar.setValue( profile.getLineHeight() );
			secondaryBar.setChildren(new Item[] { profile, user, noteBlock, avatar});
			
			container.invalidate();
		}
	}

	
	// Rebuilds at once only while this screen is the top overlay; otherwise the rebuild waits for the next entry.
	public final void refresh(boolean immediate) {
		if (immediate && GameCanvas.getInstance().getBaseScreen() == this) {
			buildContent(true);
			GameCanvas.getInstance().requestRepaint();
		} else
			deferred = true;
	}
	
	
	public final void handleEvent(Object data) {
		// Only the "OK" string sent by the constructor's soft key is handled.
		if (data.equals("OK")) {
			AlertManager.getInstance().dismiss(accountIndex);
			Task.dispatch(new UserControllerAction(accountIndex, 99));
		}
	}
}
