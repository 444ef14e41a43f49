/*
 * Draws the soft key bar along the bottom edge of the screen and maps soft key codes to its left
 * and right commands. Key 0 runs the left command, key 1 (on press, and on release when
 * hasLeftAction is set) runs the right one, and key 9 looks for a command whose label or menu
 * entry reads as the community's OK or cancel text. The two label layouts are static, so every bar
 * instance shares them and sets their text again on each paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Soft key bar showing the left and right commands.
 */
public final class Command2 extends Item implements KeyHandler {
	
	/**
	 * The bar is two spacings plus one label font line tall, and barTop puts it flush with the
	 * bottom of the screen.
	 */
	public static int barHeight = Resources.SPACING + Resources.SPACING + Resources.labelFont.getHeight();
	public static int barTop = Resources.screenHeight - barHeight;
	public static int labelHeight = barHeight, borderWidth = barHeight;
	private static Label leftLayout, rightLayout;
	static {
		leftLayout = createLayout();
		leftLayout.setLocation(0, barTop);
		leftLayout.setAlignment(0, 0);
		leftLayout.setPadding(Resources.PAD_LEFT, Resources.SPACING, Resources.PAD_RIGHT, 0);
		
		rightLayout = createLayout();
		// Each label is half the screen wide (see createLayout), so the right label begins at the
		// screen's midpoint.
		rightLayout.setLocation(Resources.screenWidth/2, barTop);
		rightLayout.setAlignment(2, 0);
		rightLayout.setPadding(Resources.PAD_RIGHT, Resources.SPACING, Resources.PAD_LEFT, 0);
	}

	public SoftKey leftCommand;
	public SoftKey rightCommand;
	public boolean hasLeftAction, enabled = true;
	public int communityId;

	public Command2(SoftKey leftCommand, SoftKey rightCommand) {
		this.rightCommand = rightCommand;
		this.leftCommand = leftCommand;
	}
	
	private static Label createLayout() {
		Label result = new Label();
		result.setFont(Resources.labelFont);
		result.setAlignment(Resources.ALIGN_CENTER);
		result.setSize(Resources.screenWidth / 2, barHeight);
		result.setScrolling(true);
		return result;
	}

	public final boolean handleKey(int keyCode) {
		switch (keyCode) {
		case 0:
			if (leftCommand != null) {
				// With the shared OK key on the left, the press goes to the active screen's
				// focused item instead of the key's own action, and counts as handled even when
				// nothing is focused.
				if (leftCommand == SoftKey.okKey) {
					UiNode activeScreen = GameCanvas.getInstance().getActiveScreen();
					Focusable f;
					if ((f = activeScreen.focusedItem) != null) {
						f.executeSelected();
					}
				} else {
					leftCommand.dispatchAction();
				}
				return true;
			}
			break;
		case 1:
			return runRightCommand();
		case 9:
			// Key 9 tries the right command before the left one and stops at the first that
			// dispatches successfully.
			if (matchesCommand(rightCommand)) return true;
			if (matchesCommand(leftCommand)) return true;
			break;
		}
		return false;
	}
	
	public final boolean handleKeyRelease(int keyCode) {
		if (keyCode == 1 && hasLeftAction) return runRightCommand();
		return false;
	}
	
	private boolean runRightCommand() {
		if (rightCommand != null) {
			// The shared cancel key on the right clears the canvas overlays instead of dispatching
			// its own action.
			if (rightCommand == SoftKey.cancelKey) {
				GameCanvas.getInstance().clearOverlays();
			} else {
				rightCommand.dispatchAction();
			}
			return true;
		}
		return false;
	}
	
	private boolean matchesCommand(SoftKey softKey) {
		String ok = Strings.get(communityId, Strings.okLabel);
		String cancel = Strings.get(communityId, Strings.cancelLabel);
		if (softKey != null) {
			if (softKey.getLabel().equals(ok) || softKey.getLabel().equals(cancel)) {
				return softKey.dispatchAction();
			} else if (softKey.getAction() instanceof ChatMenuTask) {
				// For a menu action the menu is built on each call, and only its first entry whose
				// text equals OK or cancel is executed.
				MenuItem[] menuItems = ((ChatMenuTask) softKey.getAction()).buildMenu().getItems();
				if (menuItems != null) {
					for (int i = 0; i < menuItems.length; i++) {
						if (menuItems[i].getText().equals(ok) || menuItems[i].getText().equals(cancel)) {
							return menuItems[i].execute();
						}
					}
				}
			}
		}
		return false;
	}
	
	public final void paint(Graphics g) {
		paintLayer(g, 0);
	}
	
	public final void paintLayer(Graphics g, int state) {
		g.setColor(Resources.barBackground);
		// The fill starts one pixel below barTop, which leaves that top row for the border line
		// drawn next.
		g.fillRect(0, barTop + 1, Resources.screenWidth, barHeight - 1);
		// top border
		if (!enabled) g.setColor(Resources.barInactiveColor);
		else g.setColor(Resources.getColor(communityId, 1));
		g.fillRect(0, barTop, Resources.screenWidth, 1);
		// softkey left
		boolean overflow = false;
		if (leftCommand != null) {
			leftLayout.setText(leftCommand.getLabel());
			leftLayout.paintText(g, state);
			overflow |= leftLayout.isOverflowing();
		}
		// softkey right
		if (rightCommand != null) {
			rightLayout.setText(rightCommand.getLabel());
			rightLayout.paintText(g, state);
			overflow |= rightLayout.isOverflowing();
		}
		// Labels are set to scroll, so when either text is too wide for its half, the bar
		// registers itself with the canvas through addEffect on every paint.
		if (overflow) GameCanvas.getInstance().addEffect(50, this);
	}
}
