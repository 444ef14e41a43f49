/*
 * Runs the app's single full-screen MIDP canvas: one base carousel screen plus up to six overlay
 * screens indexed by screen kind, with key routing, layered painting, slide transitions and timed
 * item effects. A screen change goes through setScreenWithMode, which updates the base and overlay
 * slots, notifies the old and new screens, may start a transition, restarts the frame clock, drops
 * pending timers and effects, then shows the canvas and asks for a repaint. Each paint measures
 * milliseconds since the first frame after that change, fires due effects, and picks a paint path
 * from three request flags. It then draws the menu and corner borders and arms a timer slot for
 * the next repaint or effect. Most methods synchronize on the canvas, so key handling, painting
 * and state changes do not interleave.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Main;

public final class GameCanvas extends Canvas {
	/**
	 * The screen last passed to setScreenWithMode; it is offered keys first and receives
	 * onStateChanged notices.
	 */
	private UiNode activeScreen;
	/**
	 * The last CarouselScreen set; it is painted beneath every overlay and supplies the header and
	 * footer menu.
	 */
	private CarouselScreen baseScreen;
	/**
	 * The base screen that was replaced when a different CarouselScreen was last set; goBack
	 * returns to it.
	 */
	private CarouselScreen previousBaseScreen;
	private Displayable currentDisplayable;
	/**
	 * Set whenever this class calls setCurrent itself, so the next showNotify or hideNotify is
	 * consumed instead of being treated as a pause or resume.
	 */
	private boolean displayChangePending;
	private boolean paused;
	/**
	 * Number of coming paints forced onto the full layered path; showNotify sets it to 2 after a
	 * pause.
	 */
	private int forceRedrawFrames = 0;

	private static GameCanvas instance;

	/**
	 * When true, which is the default, hiding and showing the canvas leaves the IdleTimer running.
	 */
	private static boolean idleIgnoresPauseState = Config.getBooleanProperty(
			"idleIgnoresPauseState", true);

	/**
	 * Indexed by BaseScreen.getScreenKind(); a higher index is painted later, and getTopOverlay
	 * picks the highest non-null slot.
	 */
	private BaseScreen[] overlays = new BaseScreen[6];

	private boolean fullRepaintRequested;
	private boolean repaintRequested;
	private boolean repaintOverlaysRequested;

	/**
	 * False only while paintScreen draws a screen that is not active, so addEffectWithType refuses
	 * effects queued during that draw.
	 */
	private boolean drawingScreen = true;

	private boolean menuOpen;
	private Carousel2 activeMenu;

	/**
	 * Recorded even in low-res mode, so keyRepeated can drop repeats that do not match the last
	 * press.
	 */
	private int lastKeyCode;

	/**
	 * Transition lengths in ms; modes 1 to 4 all use the horizontal value, and the vertical value
	 * applies only to mode 5.
	 */
	private static int horizontalTransitionDuration = 500;
	private static int verticalTransitionDuration = 250;
	private static int frameDelay = 50;

	private boolean transitioning;
	/**
	 * Pixels the transition has moved so far, recomputed from elapsedTime on each frame.
	 */
	private int transitionProgress;
	private int transitionFrames;
	private int transitionType;
	/**
	 * Offscreen snapshot of the base screen, allocated once and reused by later transitions.
	 */
	private Image transitionImage;
	private UiNode transitionFrom;
	private UiNode transitionTo;
	private boolean transitionBaseChanged;

	private Timer timer;
	/**
	 * Slot 0 drives repaints, slot 1 effects and slot 2 the menu; the periodic poll task uses id 3
	 * but is not stored here.
	 */
	protected CacheTask[] timerTasks = new CacheTask[4];
	private long firstFrameTime;
	private long currentTime;
	/**
	 * Counts paints since the last screen change; a value of 0 makes the next paint restart the
	 * elapsed clock.
	 */
	private int frameCount;
	/**
	 * Milliseconds from the first frame after the last screen change to the start of the current
	 * paint; effect and repaint targets are measured on this clock.
	 */
	private int elapsedTime;

	/**
	 * Targets on the elapsed clock; Integer.MAX_VALUE means nothing is scheduled.
	 */
	private int nextRepaintAt = Integer.MAX_VALUE;
	private int nextEffectAt = Integer.MAX_VALUE;

	/**
	 * ItemRef entries whose startIndex is the elapsed time when the effect is due; finishedEffects
	 * gathers the ones that come due during a paint requested as an overlay repaint.
	 */
	private Vector pendingEffects = new Vector();
	private Vector finishedEffects = new Vector();

	/**
	 * Set by sizeChanged; while set, keys are ignored and paint blacks out the whole canvas.
	 */
	private boolean lowResMode;
	private int canvasWidth;
	private int canvasHeight;

	/**
	 * Drawn over the black fill in low-res mode when it is not null.
	 */
	private TextBlock overlayPainter;

	public static GameCanvas getInstance() {
		if (instance == null) {
			instance = new GameCanvas();
		}
		return instance;
	}

	public final synchronized void showNotify() {
		// The first notify after one of our own setCurrent calls is swallowed; any later one
		// counts as a real resume.
		if (this.displayChangePending) {
			this.displayChangePending = false;
		} else if (this.paused && this.activeScreen != null) {
			this.forceRedrawFrames = 2;
			this.paused = false;
			this.requestRepaint();
			if (!idleIgnoresPauseState) {
				IdleTimer.resumeTimer();
			}
		}
	}

	public final synchronized void hideNotify() {
		if (this.displayChangePending) {
			this.displayChangePending = false;
		} else if (!this.paused && this.activeScreen != null) {
			// Pausing only records state here; the IdleTimer is paused as well only when
			// idleIgnoresPauseState is false.
			this.paused = true;
			if (!idleIgnoresPauseState) {
				IdleTimer.pause();
			}
		}
	}

	public final synchronized void setDisplayable(Displayable displayable) {
		// Only a real change sets the pending flag, because an unchanged display produces no
		// notify that would clear it.
		if (this.currentDisplayable != displayable) {
			this.currentDisplayable = displayable;
			this.displayChangePending = true;
			Display.getDisplay(Main.midlet).setCurrent(displayable);
		}
	}

	public final synchronized void showCanvas() {
		if (this.currentDisplayable != this) {
			this.currentDisplayable = this;
			this.displayChangePending = true;
			Display.getDisplay(Main.midlet).setCurrent(this);
			// Full-screen mode and a repaint are requested only when the canvas is newly made
			// current.
			setFullScreenMode(true);
			requestRepaint();
		}
	}

	/**
	 * The key is offered first to the active screen's commands, then to the screen itself, then to
	 * the base screen's header, and last to the footer menu. Keys are ignored in low-res mode and
	 * while a transition is running.
	 */
	public final synchronized void keyPressed(int keyCode) {
		lastKeyCode = keyCode;

		if (this.lowResMode) {
			return;
		}

		IdleTimer.resetIdleTimer();

		// Every handler below receives this table index, not the raw key code.
		final int index = KeyCodes.indexOfKey(keyCode);

		boolean screenKeyHandled = false;

		if (this.activeScreen != null && !this.transitioning) {
			UiNode screen = this.activeScreen;
			if (screen.commands != null && screen.commands.handleKey(index)) {
				screenKeyHandled = true;
			} else if (screen.handleKey(index)) {
				screenKeyHandled = true;
			}
		}

		// A key the screen used closes an open menu, which itself requests a repaint; otherwise
		// only the active screen is repainted.
		if (screenKeyHandled) {
			if (this.menuOpen) {
				closeMenu();
			} else {
				requestFullRepaint();
			}
			return;
		}

		KeyHandler keyHandler = null;

		if (this.baseScreen != null) {
			keyHandler = this.baseScreen.getHeader();
			if (keyHandler != null && keyHandler.handleKey(index)) {
				return;
			}
		}

		// Returns the open menu if there is one, otherwise the base screen's footer.
		Carousel2 activeMenu = this.getActiveMenu();
		if (activeMenu != null && activeMenu.hasContent()) {
			if (!this.menuOpen) {
				activeMenu.setVisible(true);
			}

			// The menu reacts only to key indexes 2 and 3, and only before the controller has
			// started exiting. Opening it places it full width just above the bottom edge, 3 pixels up.
			// Timer slot 2 is rearmed for 2000 ms on each key that needs a repaint.
			if (!AppController.getInstance().isExiting() && (index == 2 || index == 3)) {
				boolean menuHandled = activeMenu.handleKey(index);
				// With the menu already open, a key it ignores changed nothing, so no repaint or
				// timer rearm follows.
				boolean skipRepaint = !menuHandled && this.menuOpen;

				if (!this.menuOpen) {
					this.menuOpen = true;
					this.activeMenu = activeMenu;
					activeMenu.setWidth(Resources.screenWidth);
					activeMenu.setLocation(
							0,
							Resources.screenHeight
							- activeMenu.getContentHeight() - 3);
					activeMenu.invalidate();
				}

				if (!skipRepaint) {
					this.requestRepaint();
					scheduleTimer(2, 2000, true);
				}
			}
		}
	}

	public final synchronized void keyRepeated(int keyCode) {
		// Repeats for any key other than the last pressed one are logged and dropped.
		if (keyCode != this.lastKeyCode) {
			DebugLog.logEvent("Possible keyRepeated bug", 16);
			return;
		}

		if (this.lowResMode) {
			return;
		}
		IdleTimer.resetIdleTimer();

		if (this.activeScreen != null && !this.transitioning) {
			UiNode screen = this.activeScreen;
			final int index = KeyCodes.indexOfKey(keyCode);
			boolean screenKeyHandled = false;

			// Repeats are routed to the screen's handleKeyRelease methods, not handleKey, and the
			// header and menu never see them.
			if (screen.commands != null && screen.commands.handleKeyRelease(index)) {
				screenKeyHandled = true;
			} else if (screen.handleKeyRelease(index)) {
				screenKeyHandled = true;
			}

			if (screenKeyHandled) {
				this.requestFullRepaint();
			}
		}
	}

	public final UiNode getActiveScreen() {
		return this.activeScreen;
	}

	public final CarouselScreen getBaseScreen() {
		return this.baseScreen;
	}

	public final CarouselScreen getPreviousBaseScreen() {
		return this.previousBaseScreen;
	}

	public final synchronized void setScreen(UiNode screen) {
		// Mode 0 never animates.
		setScreenWithMode(screen, 0);
	}

	public final synchronized void setScreenWithMode(UiNode screen, int mode) {

		boolean animate = false;
		// Animation needs a screen to leave: modes 1 to 4 animate only into a CarouselScreen and
		// mode 5 only into a BaseScreen; any other pairing switches instantly.
		if (this.activeScreen != null) {
			switch (mode) {
			case 1:
			case 2:
			case 3:
			case 4:
				if (screen instanceof CarouselScreen) {
					animate = true;
				}
				break;
			case 5:
				if (screen instanceof BaseScreen) {
					animate = true;
				}
				break;
			}
		}

		if (animate) {
			// Called before activeScreen and baseScreen change, so the snapshot holds the outgoing
			// base screen.
			this.startTransition(mode, this.activeScreen, screen);
		}

		UiNode previousScreen = this.activeScreen;
		this.activeScreen = screen;

		boolean baseScreenChanged = false;
		if (screen instanceof CarouselScreen) {
			if (screen != this.baseScreen) {
				this.previousBaseScreen = this.baseScreen;
				baseScreenChanged = true;
			}
			this.baseScreen = (CarouselScreen) screen;
		}

		if (previousScreen != null) {
			// The screen being left learns its successor and whether the base screen changed.
			previousScreen.onLeave(screen, baseScreenChanged);
		}

		if (screen instanceof CarouselScreen) {
			// A new base screen clears all overlays.
			int slot = 0;
			while (slot < this.overlays.length) {
				this.overlays[slot] = null;
				slot = slot + 1;
			}
		} else {
			// Any screen that is not a CarouselScreen must be a BaseScreen, or this cast throws
			// ClassCastException.
			BaseScreen baseScreen = (BaseScreen) screen;
			int kind = baseScreen.getScreenKind();

			// Clear the layer of this kind and every layer above it
			int layer = kind;
			while (layer < this.overlays.length) {
				this.overlays[layer] = null;
				layer = layer + 1;
			}

			// Clear top layers for special kinds
			if (kind == 0 || kind == 4 || kind == 5) {
				this.clearTopLayers();
			}

			// Store new screen at its kind slot
			this.overlays[kind] = baseScreen;
		}

		if (screen.container != null) {
			screen.container.invalidate();
		}

		// Code 1 tells the screen an animation is running and 0 that it is not; endTransition
		// later sends 2 and closeMenu sends 3.
		screen.onStateChanged(previousScreen, baseScreenChanged, animate ? 1 : 0);
		if (animate) {
			this.runTransition(baseScreenChanged);
		}
		// Timing is restarted for the new screen; pending effects and timers 0 and 1 are dropped
		// because their targets were on the old clock.
		this.frameCount = 0;
		this.cancelTimer(1);
		this.repaintOverlaysRequested = false;
		this.nextEffectAt = Integer.MAX_VALUE;
		this.pendingEffects.removeAllElements();
		this.cancelTimer(0);
		this.showCanvas();
		this.requestRepaint();
	}

	/**
	 * Reset to base screen.
	 */
	public final void resetToBaseScreen() {
		setScreen(baseScreen);
	}

	/**
	 * Shows again the base screen that the current one replaced, if there is one.
	 */
	public final void goBack() {
		if (previousBaseScreen != null) {
			setScreen(previousBaseScreen);
		}
	}

	/**
	 * An alert slides up over the current screen by its height (mode 5).
	 */
	public final void showAlert(AlertRequest alert) {
		setScreenWithMode(alert, 5);
	}

	/**
	 * Clears the dialog layer (slot 5); the argument is not used.
	 */
	public final void clearDialogLayer(int unused) {
		overlays[5] = null; 
		// Re-setting the topmost remaining screen makes it active again and restarts the frame
		// clock.
		showCurrentScreen(); 
	}

	public final void clearOverlays() {
		// Only slots 2 and 3 are cleared; the other overlays stay.
		clearTopLayers();
		showCurrentScreen();
	}

	public final synchronized void requestFullRepaint() {
		this.fullRepaintRequested = true;
		this.repaint();
	}

	public final synchronized void requestRepaint() {
		this.repaintRequested = true;
		this.repaint();
	}

	public final synchronized void requestOverlayRepaint() {
		this.repaintOverlaysRequested = true;
		this.repaint();
	}

	public final synchronized void paint(Graphics graphics) {
		this.currentTime = System.currentTimeMillis();
		// The first paint after a screen change becomes time zero for elapsedTime.
		if (this.frameCount == 0) {
			this.firstFrameTime = this.currentTime;
			this.elapsedTime = 0;
		} else {
			this.elapsedTime = (int) (this.currentTime - this.firstFrameTime);
		}
		this.frameCount += 1;
		this.nextRepaintAt = Integer.MAX_VALUE;
		this.nextEffectAt = Integer.MAX_VALUE;
		this.finishedEffects.removeAllElements();

		{
			// Walks backwards so removeElementAt does not shift entries not yet visited; due
			// effects are kept for painting only when an overlay repaint was requested, and are
			// otherwise dropped.
			int i = this.pendingEffects.size();
			int j = 1;

			j = i - j;

			do {
				if (j < 0) {
					break;
				}

				ItemRef ref = (ItemRef) this.pendingEffects.elementAt(j);
				if (ref.startIndex <= this.elapsedTime) {

					this.pendingEffects.removeElementAt(j);
					if (this.repaintOverlaysRequested) {
						this.finishedEffects.addElement(ref);
					}
				}
				j = j - 1;
			} while (true);
		}

		{
			// The earliest start among the effects still pending becomes the next effect target.
			int n = this.pendingEffects.size();
			int effectIndex = 0;
			do {
				if (effectIndex >= n) {
					break;
				}

				ItemRef ref = (ItemRef) this.pendingEffects.elementAt(effectIndex);
				int startIndex = ref.startIndex;
				if (startIndex < this.nextEffectAt) {
					this.nextEffectAt = startIndex;
				}
				effectIndex = effectIndex + 1;
			} while (true);
		}

		// Decrements on every paint and goes negative afterwards, which is harmless since only
		// values above zero force the layered path.
		if (this.forceRedrawFrames-- > 0) {
			this.repaintRequested = true;
		}

		// A running transition takes over the frame; otherwise a plain repaint, or no flag at all,
		// draws every layer, a full repaint draws only the active screen, and an overlay repaint
		// redraws only the due effects.
		if (this.transitioning) {
			this.paintTransition(graphics);
		} else if (this.repaintRequested || !this.repaintOverlaysRequested
				&& !this.fullRepaintRequested) {
			if (this.baseScreen != null) {
				this.paintScreen(graphics, this.baseScreen,
						this.baseScreen == this.getCurrentScreen());
			}
			BaseScreen active = this.getTopOverlay();
			for (int i = 0; i < this.overlays.length; i++) {
				BaseScreen overlay = this.overlays[i];
				if (overlay == null) {
					continue;
				}

				boolean isActive;
				if (overlay == active) {
					isActive = true;
				} else {
					isActive = false;
				}
				if (isActive) {
					// Called just before the topmost overlay is painted, between it and the layers
					// beneath.
					BorderPainter.drawBackground(graphics);
				}
				this.paintScreen(graphics, overlay, isActive);
			}
		} else if (this.fullRepaintRequested) {
			if (this.activeScreen != null) {
				this.paintScreen(graphics, this.activeScreen,
						this.activeScreen == this.getCurrentScreen());
			}
		} else if (this.repaintOverlaysRequested) {
			int index = 0;

			int pendingEffectCount = this.finishedEffects.size();
			while (true) {
				if (index >= pendingEffectCount) {
					break;
				}
				// clipRect intersects, so the clip ends as the overlap of every ancestor's
				// rectangle; the item's own bounds are not added.
				ItemRef ref = (ItemRef) this.finishedEffects.elementAt(index);
				Item item = ref.item;
				setClipToScreen(graphics);

				// Build clip rect from item up to screen root
				{
					Item current = null;
					Item currentRef = item;
					do {
						current = currentRef.getParent();
						if (current == null) {
							break;
						}
						currentRef = current;
						graphics.clipRect(current.positionX, current.positionY,
								current.getWidth(), current.getHeight());
					} while (true);

					// Paint the item with merged clip
					item.paintLayer(graphics, ref.endIndex);

					index = index + 1;
				}
			}
			this.finishedEffects.removeAllElements();
		}

		this.repaintRequested = false;
		this.fullRepaintRequested = false;
		this.repaintOverlaysRequested = false;

		// The open menu is drawn after the screens, so it sits over them.
		if (this.menuOpen) {
			setClipToScreen(graphics);
			Carousel2 menuCarousel = this.getActiveMenu();
			menuCarousel.paint(graphics);
		}
		setClipToScreen(graphics);
		graphics.setColor(0);

		// The four corner pieces are drawn last, over everything including the menu.
		BorderPainter.drawRectRows(graphics, 0, 0, Resources.borderTopLeft);
		BorderPainter.drawRectRows(graphics, Resources.screenWidth
				- Resources.borderSize, 0, Resources.borderTopRight);
		BorderPainter.drawRectRows(graphics, 0, Resources.screenHeight
				- Resources.borderSize, Resources.borderBottomLeft);
		BorderPainter.drawRectRows(graphics, Resources.screenWidth
				- Resources.borderSize, Resources.screenHeight
				- Resources.borderSize, Resources.borderBottomRight);

		// Targets are turned into delays from now rounded up to 50 ms steps; with nextRepaintAt
		// 120 and 100 ms elapsed, 20 becomes 50 and the target moves to 150.
		final int elapsedSinceFirstFrame = (int) (System.currentTimeMillis() - this.firstFrameTime);
		int repaintDelay = Integer.MAX_VALUE;
		int effectDelay = Integer.MAX_VALUE;
		boolean needsRepaint = false;

		if (this.nextRepaintAt != Integer.MAX_VALUE) {
			repaintDelay = roundUpTo50(Math.max(0, this.nextRepaintAt - elapsedSinceFirstFrame));
			this.nextRepaintAt = elapsedSinceFirstFrame + repaintDelay;
			needsRepaint = true;
		}

		if (this.nextEffectAt != Integer.MAX_VALUE) {
			effectDelay = roundUpTo50(Math.max(0, this.nextEffectAt - elapsedSinceFirstFrame));
			this.nextEffectAt = elapsedSinceFirstFrame + effectDelay;
			needsRepaint = true;
		}

		// Only one timer is armed: slot 0 when the delays match or the repaint is sooner, slot 1
		// when only an effect is pending or it comes first; the later one is reconsidered on the
		// next paint.
		if (needsRepaint) {
			if (repaintDelay == effectDelay) {
				this.scheduleTimer(0, repaintDelay, true);
			} else if (repaintDelay == Integer.MAX_VALUE || repaintDelay >= effectDelay) {
				if (effectDelay != Integer.MAX_VALUE) {
					this.scheduleTimer(1, effectDelay, true);
				}
			}else {
				this.scheduleTimer(0, repaintDelay, true);
			}
		}

		if (this.lowResMode) {
			// Low-res mode blacks out the whole canvas, not just the screen area, before the
			// overlay painter runs.
			graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

			if (this.overlayPainter != null) {
				this.overlayPainter.paint(graphics);
			}

			setClipToScreen(graphics);
		}
	}

	/**
	 * @param screenContext
	 *            context
	 * @param screenNode
	 *            screen
	 * @param isActiveScreen
	 *            whether active
	 */
	private synchronized void paintScreen(Graphics screenContext, UiNode screenNode,
			boolean isActiveScreen) {
		// While false, effect requests made by the screen being drawn are refused; the flag is
		// restored to true afterwards.
		this.drawingScreen = isActiveScreen;

		setClipToScreen(screenContext);
		screenNode.paint(screenContext);

		if (screenNode.commands != null) {
			GameCanvas instance = getInstance();
			// The commands are painted only for the active screen, with its selection set to this
			// screen's item id first.
			boolean isActiveChild = screenNode.equals(instance.activeScreen);

			if (isActiveChild) {
				setClipToScreen(screenContext);

				// The command bar's selection is set to this screen's item id before it is
				// painted.
				screenNode.commands.communityId = screenNode.itemId;

				screenNode.commands.paint(screenContext);
			}
		}

		this.drawingScreen = true;
	}

	/**
	 * Sets the clip to the full screen area.
	 * 
	 * @param graphicsContext
	 *            context
	 */
	public static void setClipToScreen(Graphics graphicsContext) {
		graphicsContext.setClip(0, 0, Resources.screenWidth,
				Resources.screenHeight);
	}

	/**
	 * Returns x, y, width and height in that order, the layout restoreClip expects.
	 */
	public static int[] saveClip(Graphics context) {
		int[] result = new int[4];
		result[0] = context.getClipX();
		result[1] = context.getClipY();
		result[2] = context.getClipWidth();
		result[3] = context.getClipHeight();
		return result;
	}

	public static void restoreClip(Graphics context, int[] clipData) {
		context.setClip(clipData[0], clipData[1], clipData[2], clipData[3]);
	}

	private void clearTopLayers() {
		this.overlays[2] = null;
		this.overlays[3] = null;
	}

	private BaseScreen getTopOverlay() {
		BaseScreen result = null;

		// Scans from the highest slot down, so the highest-kind overlay wins.
		for (int index = this.overlays.length - 1; index > -1; index -= 1) {
			if (this.overlays[index] != null) {
				result = this.overlays[index];
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the top overlay, else the base screen, which may be null before any carousel was
	 * set.
	 */
	public final UiNode getCurrentScreen() {
		BaseScreen overlay;
		if ((overlay = this.getTopOverlay()) != null) {
			return overlay;
		}else {
			return this.baseScreen;
		}
	}

	private void showCurrentScreen() {
		UiNode screen;

		screen = this.getCurrentScreen();

		if (screen != null)
			this.setScreen(screen);
	}

	private synchronized void startTransition(final int transitionType,
			final UiNode fromScreen, final UiNode toScreen) {
		this.transitionType = transitionType;
		this.transitionFrom = fromScreen;
		this.transitionTo = toScreen;

		// Mode 5 draws only the incoming screen over the background, so no snapshot is taken.
		if (this.transitionType == 5) {

		} else {
			if (this.transitionImage == null) {
				try {
					this.transitionImage = Image.createImage(
							Resources.screenWidth, Resources.screenHeight);
				} catch (Exception e) {
					DebugLog.logError(this, e, "Can\'t create image");
				}
			}
			// If the image could not be created, paintTransition falls back to painting the
			// outgoing screen live on each frame.
			if (this.transitionImage != null) {
				this.paintScreen(this.transitionImage.getGraphics(),
						this.baseScreen, false);
			}
		}
	}

	private synchronized void runTransition(final boolean baseChanged) {
		// Kept so endTransition can repeat the base-changed flag to the target screen.
		this.transitionBaseChanged = baseChanged;
		this.transitioning = true;
		this.transitionFrames = 0;
	}

	private synchronized void paintTransition(Graphics graphics) {
		int screenYOffset = 0;

		if (this.transitionType == 5) {

			final boolean firstFrame;
			if (this.transitionFrames == 0) {
				firstFrame = true;
			} else {
				firstFrame = false;
			}
			if (firstFrame) {
				// The background is cleared only on the first frame; later frames draw the sliding
				// screen over the previous one.
				BorderPainter.drawBackground(graphics);
			}

			BaseScreen targetScreen;

			targetScreen = (BaseScreen) this.transitionTo;

			// Mode 5 slides the target up from an offset equal to its slide height, reaching zero
			// after verticalTransitionDuration ms.
			int animationHeight = targetScreen.getSlideHeight();

			this.transitionProgress = TextUtil.divideFixed(animationHeight
					* this.elapsedTime, this.verticalTransitionDuration);

			if (this.transitionProgress >= animationHeight) {
				this.paintScreen(graphics, this.transitionTo, true);

				this.endTransition();
			} else {
				// The target is drawn shifted down by its remaining slide distance, which shrinks
				// to zero as progress grows.
				screenYOffset = animationHeight - this.transitionProgress;
				graphics.translate(0, screenYOffset);

				UiNode node;

				node = this.transitionTo;

				this.paintScreen(graphics, node, false);

				graphics.translate(0, -screenYOffset);
			}

			// Queues the next frame frameDelay ms after this paint's elapsed time.
			this.scheduleRepaint(this.frameDelay);
		} else {

			// Modes 1 and 4 move content toward negative coordinates and 2 and 3 toward positive;
			// modes 1 and 2 slide horizontally over the screen width, 3 and 4 vertically over its
			// height.
			final int horizontalSign = this.transitionType != 1
					&& this.transitionType != 4 ? 1 : -1;

			boolean horizontalScroll;
			if (this.transitionType != 1 && this.transitionType != 2) {
				horizontalScroll = false;
			} else {
				horizontalScroll = true;
			}

			boolean verticalScroll;
			if (this.transitionType != 3 && this.transitionType != 4) {
				verticalScroll = false;
			} else {
				verticalScroll = true;
			}

			int transitionExtent;

			if (this.transitionType != 1 && this.transitionType != 2) {
				transitionExtent = Resources.screenHeight;
			} else {
				transitionExtent = Resources.screenWidth;
			}

			this.transitionProgress = TextUtil.divideFixed(transitionExtent
					* this.elapsedTime, this.horizontalTransitionDuration);

			if (this.transitionProgress >= transitionExtent) {
				this.paintScreen(graphics, this.transitionTo, true);

				this.endTransition();
			} else {
				// For mode 1 on a 240-wide screen at progress 100, the old screen is drawn at x =
				// -100, the origin then moves by +240 and the new screen is drawn at x = 140.
				int scrolledDistance = horizontalSign * this.transitionProgress;

				int horizontalOffset = scrolledDistance;
				if (!horizontalScroll) {
					horizontalOffset = 0;
				}

				int verticalOffset = scrolledDistance;
				if (!verticalScroll) {
					verticalOffset = 0;
				}

				graphics.translate(horizontalOffset, verticalOffset);

				if (this.transitionImage != null) {
					graphics.drawImage(this.transitionImage, 0, 0, 20);
				} else {
					this.paintScreen(graphics, this.transitionFrom, false);
				}

				graphics.translate(-horizontalSign * transitionExtent
						* (horizontalScroll ? 1 : 0), -horizontalSign
						* transitionExtent * (verticalScroll ? 1 : 0));

				this.paintScreen(graphics, this.transitionTo, false);
				// Undoes both translations, so the origin is back at 0,0 for the menu and borders.
				graphics.translate(-horizontalSign
						* (this.transitionProgress - transitionExtent)
						* (horizontalScroll ? 1 : 0), -horizontalSign
						* (this.transitionProgress - transitionExtent)
						* (verticalScroll ? 1 : 0));
			}

			this.scheduleRepaint(this.frameDelay);
		}
		this.transitionFrames += 1;
	}

	private synchronized void endTransition() {
		UiNode target = this.transitionTo;
		this.transitioning = false;
		this.transitionFrom = null;
		this.transitionTo = null;
		// Code 2 tells the target its entry animation has finished.
		target.onStateChanged(this.transitionFrom,
				this.transitionBaseChanged, 2);
	}

	private Carousel2 getActiveMenu() {
		if (this.menuOpen) {
			return this.activeMenu;
		} else if (this.baseScreen != null) {
			return this.baseScreen.getFooter();
		}else {
			return null;
		}
	}

	public final synchronized void closeMenu() {
		// The base screen is notified with code 3 when the menu closes.
		if (this.menuOpen) {

			this.menuOpen = false;
			this.activeMenu.setVisible(false);
			this.activeMenu = null;
			if (this.baseScreen != null) {
				this.baseScreen.onStateChanged(this.baseScreen, false, 3);
			}
			this.requestRepaint();
		}
	}

	public final boolean isMenuOpen() {
		return this.menuOpen;
	}

	private synchronized boolean scheduleTimer(int slot, int interval, boolean flag) {
		// Any task already in the slot is cancelled first, so each slot has at most one pending
		// task; the flag argument is not used.
		if (this.timerTasks[slot] != null) {
			this.timerTasks[slot].cancel();
			this.timerTasks[slot] = null;
		}
		if (this.timer == null) {
			this.timer = new Timer();
			// MicroEmulator's Timer misses a task scheduled while another of its tasks runs and
			// sleeps on; an idle periodic task (slot 3) makes it look at its tasks every 100 ms.
			this.timer.schedule(new CacheTask(this, 3), 100, 100);
		}
		this.timerTasks[slot] = new CacheTask(this, slot);
		this.timer.schedule(this.timerTasks[slot], interval);
		return true;
	}

	private synchronized void cancelTimer(int slot) {
		if (this.timerTasks[slot] != null) {
			this.timerTasks[slot].cancel();
			this.timerTasks[slot] = null;
		}
	}

	public final int getElapsedTime() {
		return this.elapsedTime;
	}

	/**
	 * @param value
	 *            value
	 * @return value rounded up to a multiple of 50
	 */
	private static int roundUpTo50(int value) {
		int result;

		// Worked values: 120 gives 100 + 50 = 150, 100 stays 100 and 0 stays 0; the callers in
		// paint never pass a negative value.
		result = value / 50 * 50 + (value % 50 > 0 ? 50 : 0);

		return result;
	}

	public final synchronized void scheduleRepaint(int delay) {
		// Non-positive delays are ignored; the earliest requested target wins, measured from this
		// paint's elapsed time.
		if (delay > 0) {
			int delayTarget = this.elapsedTime + delay;
			if (delayTarget < this.nextRepaintAt) {
				this.nextRepaintAt = delayTarget;
			}
		}
	}

	// The delay argument is not used; a fixed delay of 50 is applied.
	public final synchronized void addEffect(int delay, Item effectItem) {
		this.addEffectWithType(50, effectItem, 1);
	}

	public final synchronized boolean addEffectWithType(final int delay,
			final Item item, final int endIndex) {
		// Effects are refused while a non-active screen is being painted or when the delay is not
		// positive.
		if (this.drawingScreen && delay > 0) {

			final int startTime = this.elapsedTime + delay;

			final ItemRef ref = new ItemRef(this, item, startTime, endIndex);

			int index = 0;

			do {
				int n = this.pendingEffects.size();
				if (index >= n) {
					break;
				}

				ItemRef itemRef = (ItemRef) this.pendingEffects.elementAt(index);

				// Only the first entry with the same item and endIndex is replaced, so the new one
				// supersedes it instead of adding a second.
				if (itemRef.item.equals(ref.item) && itemRef.endIndex == ref.endIndex) {
					this.pendingEffects.removeElementAt(index);
					break;
				}
				index = index + 1;
			} while (true);

			this.pendingEffects.addElement(ref);

			// The effect target is lowered only when it also comes before the next repaint.
			if (startTime <= this.nextEffectAt && startTime < this.nextRepaintAt) {
				this.nextEffectAt = startTime;
			}
			return true;
		}

		return false;
	}

	/**
	 * @param targetItem
	 */
	public final void removeEffect(Item targetItem) {
		// Walks backwards so every entry for the item is removed without skipping neighbours.
		int i = this.pendingEffects.size() - 1;

		do {
			if (i < 0) {
				break;
			}

			ItemRef effect = (ItemRef) this.pendingEffects.elementAt(i);

			if (effect.item.equals(targetItem)) {
				this.pendingEffects.removeElementAt(i);
			}

			i -= 1;
		} while (true);
	}

	public final synchronized void sizeChanged(int width, int height) {
		// Mode changes only while this canvas is shown and the new width is supported; the mode
		// then follows Resources.isLowRes and repaints on change.
		if (this.currentDisplayable == this
				&& Resources.isSupportedWidth(width)) {
			if (Resources.isLowRes) {
				if (!this.lowResMode) {
					this.lowResMode = true;
					this.requestRepaint();
				}
			} else if (this.lowResMode) {
				this.lowResMode = false;
				this.requestRepaint();
			}
		}
	}
}
