/*
 * Lays out and paints one list row that can stand for a contact, a group or a user header, with an
 * optional checkbox, status and bubble icons, a title and a subtitle label, a right-aligned
 * avatar, and an action carousel that can expand below the row. The constructor fixes the display
 * flags from a type code, then bind or bindGroup fill the labels and icons from data.
 * measureHeight feeds both getPreferredHeight and paintLayer, so layout and painting agree on the
 * row body. Focus, group binding and expansion share the flags read by the small predicate
 * methods, and execute and handleKey change expansion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 模拟一个条目，用于描述联系人、通信号/群和列表项
 */
public final class EntryPanel extends Item implements Triggerable, KeyHandler
{
	/**
	 * Rows are picked by checkState and columns by dimmed, so checkState must be 0 or 1; type 0
	 * starts it at 1 and type 2 at 0.
	 */
	private static Image[][] checkIcons = {
		{ Resources.loadImage("cboff.png"), Resources.loadImage("cbon.png") },
		{ Resources.loadImage("minus.png"), Resources.loadImage("plus.png") },
	};
	
	/** 状态图标 */
	private Image statusIcon;
	private Image bubbleIcon;
	private Image avatarImage;
	private boolean showStatusIcon;
	private boolean showBubble;
	private boolean showAvatar;
	private boolean showCheckbox;
	private boolean showSecondLine;
	private boolean highlighted;
	private boolean hasSecondary;
	
	/** 显示方式，基本上是预设的 */
	private int variant;
	/** 头像尺寸的下标 */
	private int avatarSize;
	
	/** 用于复选框 */
	private int checkState;
	
	/** 主要和次要行 */
	private Label titleText;
	private Label subtitleText;
	
	/** 快捷操作 */
	private Carousel2 actionMenu;
	private boolean carouselEnabled;
	private boolean expanded;
	
	/** 条目的显示类型 (0-4)，决定如何显示 */
	private int type;
	
	private boolean dimmed;
	
	private int accountId;
	
	private boolean fromGroup;
	/**
	 * Indexes the leftInset, iconGap and rightInset tables in Resources: 0 after bind and 1 after
	 * bindGroup.
	 */
	private int rowKind;
	
	/**
	 * 创建一个条目
	 * 
	 * @param type 显示类型 (0-4)
	 */
	public EntryPanel(int accountId, int type)
	{
		this.accountId = accountId;
		this.type = type;
		// Only types 0 and 3 create actionMenu, and only they can set carouselEnabled, so code
		// guarded by canExpand or expanded can use actionMenu without a null check.
		switch (type)
		{
			case 0:
				actionMenu = new Carousel2(new ContactActionList(accountId));
				visible = true;
				carouselEnabled = Config.getBooleanProperty("DisplayContactCarousel", true);
				variant = 0;
				showStatusIcon = true;
				showSecondLine = true;
				highlighted = false;
				showCheckbox = false;
				checkState = 1;
				showAvatar = false;
				break;
			case 1:
				visible = true;
				carouselEnabled = false;
				variant = 0;
				showStatusIcon = false;
				showSecondLine = false;
				highlighted = false;
				showCheckbox = false;
				showAvatar = false;
				break;
			case 2:
				visible = true;
				carouselEnabled = false;
				variant = 0;
				showStatusIcon = true;
				showSecondLine = false;
				highlighted = false;
				showCheckbox = true;
				checkState = 0;
				showAvatar = false;
				break;
			case 3:
				actionMenu = new Carousel2(new StatusItemList(accountId));
				// For type 3 the same property decides both whether the row is visible and whether
				// it can expand.
				visible = carouselEnabled = Config.getBooleanProperty("DisplayUserCarousel", true);
				variant = 1;
				showStatusIcon = true;
				showSecondLine = true;
				highlighted = false;
				showCheckbox = false;
				showAvatar = true;
				avatarSize = 0;
				// Type 3 starts with a fixed logo as its avatar; type 4 starts with none and gets
				// one only from bind.
				avatarImage = Resources.loadImage(accountId, "ISP_logo_02.png");
				break;
			case 4:
				visible = false;
				carouselEnabled = false;
				variant = 1;
				showStatusIcon = true;
				showSecondLine = false;
				highlighted = false;
				showCheckbox = false;
				showAvatar = true;
				avatarSize = 1;
				break;
		}
		
		titleText = new Label();
		titleText.focusable = true;
		titleText.setText(Resources.variantTitles[variant]);
		titleText.setAlignment(0);
		titleText.setFont(Resources.titleFont);
		
		subtitleText = new Label();
		subtitleText.focusable = true;
		subtitleText.setText(Resources.defaultSubtitle);
		subtitleText.setAlignment(Resources.subtitleAlign);
		subtitleText.setFont(Resources.subtitleFont);
	}
	
	/**
	 * 获取在行动表的当前点
	 */
	public final int getActionIndex()
	{
		return actionMenu != null ? actionMenu.getSelectedIndex() : 0;
	}
	
	public final void setActionIndex(int index)
	{
		if (actionMenu != null)
		{
			actionMenu.setSelectedIndex(index);
		}
	}
	
	/**
	 * 更新项目，将其与数据同步
	 */
	public final void bind(Conversation contact, boolean withNote)
	{
		// Each bind clears the group flags, so a panel reused after bindGroup paints as a contact
		// row again.
		fromGroup = false;
		rowKind = 0;
		String jid = contact.title;
		showBubble = false;
		statusIcon = Resources.loadImage(accountId, 
				Config.getStatusIcon(accountId, contact.level, true));
		
		Community account = AppController.getInstance().getCommunityState(accountId);
		
		//设置用户头像
		if (showAvatar && type == 4 && account.isAvatarSupported())
		{
			if (account.hasAvatar(jid))
			{
				avatarImage = account.getAvatar(jid);
			}
			else
			{
				avatarImage = null;
			}
		}
		// The blocked icon takes the bubble's place, except on type 3 rows; a contact with no
		// session shows no bubble at all.
		if (AppController.getInstance().getCommunity(accountId).isBlockedIgnoreCase(jid) && type != 3)
		{
			bubbleIcon = Resources.loadImage(accountId, "blocked.png");
			showBubble = true;
		}
		else if (contact.session != null)
		{
			if (contact.session.countAll() > 0)
			{
				bubbleIcon = Resources.loadImage(accountId, "bubble.png");
				showBubble = true;
			}
			else
			{
				bubbleIcon = Resources.loadImage(accountId, "non_bubble.png");
				showBubble = true;
			}
		}
		String name;
		if (TextUtil.isNonEmpty(name = contact.subject))
		{
			titleText.setText(name);
		}
		else
		{
			titleText.setText(jid);
		}
		// hasSecondary becomes true only when withNote is set and the note is non-empty; otherwise
		// the subtitle keeps its old text but is not painted.
		hasSecondary = false;
		if (withNote)
		{
			String status;
			if (TextUtil.isNonEmpty(status = contact.note))
			{
				subtitleText.setText(status);
				hasSecondary = true;
			}
			
			if (actionMenu != null)
			{
				actionMenu.setData(contact);
			}
		}
	}
	
	/**
	 * 绑定到一个群
	 */
	public final void bindGroup(ItemList group)
	{
		fromGroup = true;
		rowKind = 1;
		String name;
		if (TextUtil.isNonEmpty(name = group.name))
		{
			titleText.setText(name);
		}
		else
		{
			titleText.setText(group.title);
		}
		dimmed = !group.enabled;
	}
	
	/**
	 * A group row never expands, never shows a status icon, always shows a checkbox, and gets no
	 * contact second line.
	 */
	private boolean canExpand()
	{
		return carouselEnabled && !fromGroup;
	}
	
	private boolean canShowStatus()
	{
		return showStatusIcon && !fromGroup;
	}
	
	private boolean showsCheckbox()
	{
		return showCheckbox || fromGroup;
	}
	
	private boolean hasSecondLine()
	{
		return showSecondLine && !fromGroup && focused;
	}
	
	private boolean hasAvatar()
	{
		return showAvatar && avatarImage != null;
	}
	
	/**
	 * The result is a base height plus an optional second line, a bottom padding that depends on
	 * focus, and a top padding. For example, a focused type 0 contact is titleLine + lineGap +
	 * subtitleLine + focusedBottom[0] + topPadding[0]. Because hasSecondLine needs focus, an
	 * unfocused contact row is one line tall.
	 */
	private int measureHeight()
	{
		int height;
		height = titleText.getLineHeight();
		if (type == 3 && !focused)
		{
			height = Resources.rowHeights[variant];
		}
		else if (type == 2)
		{
			height = Resources.fixedRowHeight;
		}
		else if (type == 0 && fromGroup)
		{
			height = Resources.statusRowHeight;
		}
		else if (type == 4 && hasAvatar())
		{
			height = Resources.rowHeights[avatarSize];
		}
		height += hasSecondLine() || (fromGroup && focused) ? Resources.lineGap + subtitleText.getLineHeight() : 0;
		height += focused ? Resources.focusedBottom[variant] : Resources.idleBottom[variant];
		height += Resources.topPadding[variant];
		return height;
	}
	
	public final int getPreferredHeight()
	{
		// expanded can only be true after canExpand held, so actionMenu is non-null here.
		return measureHeight() 
			+ (expanded ? actionMenu.getContentHeight() : 0);
	}
	
	public final void setFocused(boolean focusedNow)
	{
		super.setFocused(focusedNow);
		
		// Any focus change collapses the carousel and restarts both labels' scrolling from the
		// start.
		expanded = false;
		
		titleText.resetScroll();
		
		subtitleText.resetScroll();
	}
	
	public final void setWidth(int newWidth)
	{
		super.setWidth(newWidth);
		if (actionMenu != null)
		{
			actionMenu.setWidth(newWidth);
		}
	}
	
	public final void invalidate()
	{
		super.invalidate();
		if (actionMenu != null)
		{
			actionMenu.invalidate();
		}
	}
	
	public final void paint(Graphics g)
	{
		paintLayer(g, 0);
	}
	
	public final void paintLayer(Graphics g, int layer)
	{
		titleText.setScrolling(hasTitleClip());
		subtitleText.setScrolling(hasSubtitleClip());
	
		// 绘制焦点或背景标题
		int paintColor = 0;
		// Types 3 and 4 always get a background in color slot 2; other rows fill with slot 3 only
		// while focused.
		if (type == 3 || type == 4)
		{
			paintColor = Resources.getColor(accountId, 2);
			
		} 
		else if (focused)
		{
			paintColor = Resources.getColor(accountId, 3);
		}
		// Layer 1 repaints only the scrolling labels over their own area in the background color,
		// leaving icons and avatar untouched.
		if (layer == 1)
		{
			// 仅重绘滚动中的文本
			if (hasTitleClip())
			{
				g.setColor(paintColor);
				titleText.fillArea(g);
				titleText.paintText(g, layer);
			}
			if (hasSubtitleClip())
			{
				g.setColor(paintColor);
				subtitleText.fillArea(g);
				subtitleText.paintText(g, layer);
			}
		}
		else
		{
			if (focused || (type == 3) || type == 4)
			{
				g.setColor(paintColor);
				g.fillRect(positionX, positionY, width, measureHeight());
			}
			
			//文本总是从左到合理的间距，按需要使每一行相等的高度, 居中
			int textHeight = titleText.getLineHeight() + 
					(hasSecondLine() ? (Resources.lineGap + subtitleText.getLineHeight()) : 0);
			int avatarHeight = hasAvatar() ? Resources.rowHeights[avatarSize] : 0;
			int totalHeight = fromGroup && focused ? 
					(titleText.getLineHeight() + Resources.lineGap + subtitleText.getLineHeight()) :
						Math.max(textHeight, avatarHeight);
			// Centres the text in the taller of text and avatar: text 20 and avatar 40 give an
			// offset of 10. For a focused group row, textHeight is just the title, so the title
			// sits halfway down the two-line space measureHeight reserves.
			int startLineY = (totalHeight - textHeight) / 2;
			int linePositionX = positionX + Resources.leftInset[rowKind];
			int linePositionY = positionY + Resources.topPadding[variant] + startLineY;
			
			//复选框
			if (showsCheckbox())
			{
				Image checkbox = checkIcons[checkState][dimmed ? 1 : 0];
				int checkX = linePositionX + Resources.iconWidth / 2;
				int checkY = linePositionY + titleText.getLineHeight() / 2;
				if (checkbox != null)
				{
					g.drawImage(checkbox,
						checkX,
						checkY, 
						Graphics.HCENTER | Graphics.VCENTER);
				}
				// Each drawn column moves x by its width plus the row kind's gap; insetWidth below
				// adds the same amounts, so the label width matches what is left.
				linePositionX += Resources.iconWidth + Resources.iconGap[rowKind];
			}
			
			boolean drawStatus = canShowStatus();
			if (drawStatus)
			{
				int statusX = linePositionX + Resources.bubbleWidth / 2;
				int statusY = linePositionY + titleText.getLineHeight() / 2;
				if (statusIcon != null)
				{
					g.drawImage(statusIcon,
						statusX, statusY,
						Graphics.HCENTER | Graphics.VCENTER);
				}
				if (showBubble && bubbleIcon != null) 
				{
					g.drawImage(bubbleIcon,
						statusX, statusY,
						Graphics.HCENTER | Graphics.VCENTER);
				}
				linePositionX += Resources.bubbleWidth + Resources.iconGap[rowKind];
			}
			
			//绘制标题和状态, 用剩余的空间
			int insetWidth = 0 + Resources.leftInset[rowKind] +
				(showsCheckbox() ? Resources.iconWidth + Resources.iconGap[rowKind] : 0) +
				(canShowStatus() ? Resources.bubbleWidth + Resources.iconGap[rowKind] : 0) +
				(hasAvatar() ? Resources.avatarLeftMargin + Resources.avatarWidths[avatarSize] : 0) +
				Resources.rightInset[rowKind];
			
			int availableWidth = this.width - insetWidth;
			
			if (type == 3 ||
				type == 4)
			{
				// The same rightSideIconOffset is taken off the avatar's x below, keeping text and
				// avatar from overlapping.
				availableWidth -= Config.getIntProperty("rightSideIconOffset", 0);
			}
			
			titleText.setWidth(availableWidth);
			titleText.setLocation(linePositionX, linePositionY);
			titleText.paint(g);
			
			if (hasSecondary && hasSecondLine()) 
			{
				subtitleText.setWidth(availableWidth);
				subtitleText.setLocation(linePositionX, linePositionY + titleText.getLineHeight() + Resources.lineGap);
				subtitleText.paint(g);
			}
			
			//绘制头像,如果有的话
			if (hasAvatar()) 
			{
				int avatarX = positionX + this.width - Resources.rightInset[rowKind] - Config.getIntProperty("rightSideIconOffset", 0);
				int avatarY = positionY + Resources.topPadding[variant];
				// Clips to the avatar box so a large or scaled image cannot spill over the text;
				// restoreClip below undoes it.
				saveClip(g);
				g.setClip(avatarX - Resources.avatarWidths[avatarSize], 
						avatarY, 
						Resources.avatarWidths[avatarSize], 
						Resources.rowHeights[avatarSize]);
				int x = avatarX - (Resources.avatarWidths[avatarSize] / 2);
				int y = avatarY + (Resources.rowHeights[avatarSize] / 2);
				String avatarDimensions;
				//按首选的头像尺寸缩放并适配
				if ((avatarDimensions = 
					Config.getCommunityProperty(accountId, "avatarPreferredDimensions", null)) != null)
				{
					// The property must be two integers joined by an "x": "48x32" gives a
					// preferred width of 48 and height of 32.
					int preferredWidth = Integer.valueOf(avatarDimensions.substring(0, 
						avatarDimensions.indexOf("x"))).intValue();
					int preferredHeight = Integer.valueOf(avatarDimensions.substring(avatarDimensions.indexOf("x")+1)).intValue();
					int[] newDim = TextUtil.fitDimensions(preferredWidth,
							preferredHeight,
							avatarImage.getWidth(),
							avatarImage.getHeight());
					// x and y are the box centre, so moving back by half the fitted size gives the
					// top-left corner that drawScaledImage takes.
					x -= newDim[0] / 2;
					y -= newDim[1] / 2;
					
					BorderPainter.drawScaledImage(g, avatarImage, x, y, newDim[0], newDim[1]);
				} 
				else
				{
					g.drawImage(this.avatarImage,
							avatarX - (Resources.avatarWidths[avatarSize] / 2),
							avatarY + (Resources.rowHeights[avatarSize] / 2), 
							Graphics.HCENTER | Graphics.VCENTER);
				}
				restoreClip(g);
			}
			if (expanded)
			{
				// The carousel is placed right under the row body, and a 1-pixel separator is
				// drawn over its top edge.
				int menuTop = measureHeight();
				actionMenu.setLocation(positionX, positionY + menuTop);
				actionMenu.paint(g);
				
				g.setColor(Resources.separatorColor);
				g.fillRect(positionX, positionY + menuTop, width, 1);
			}
		}
		//文本溢出时继续滚动
		if (hasTitleClip() || hasSubtitleClip()) 
		{
			// Asks GameCanvas for another effect pass on this panel while either label overflows,
			// which keeps the scrolling going; once neither overflows, no further pass is
			// requested.
			GameCanvas.getInstance().addEffect(50, this);
		}
	}
	
	/** 判断标题字符串超出窗口宽度, 是否需要截断才能显示  */
	private boolean hasTitleClip() 
	{
		return (focused || type == 3 || type == 4) && titleText.isOverflowing();
	}
	
	/** 判断副标题字符串超出窗口宽度, 是否需要截断才能显示  */
	private boolean hasSubtitleClip() 
	{
		return hasSecondary && hasSecondLine() && subtitleText.isOverflowing();
	}
	
	/**
	 * 设置展开或折叠，如果可以
	 */
	public final boolean trySetExpanded(boolean value)
	{
		// Returns false for group rows and types without a carousel, so callers can fall back to
		// their own handling.
		if (canExpand())
		{
			expanded = value;
			// The menu data is cleared on every expand or collapse, and the enclosing list is laid
			// out again through invalidateContainer.
			actionMenu.setData(null);
			actionMenu.setVisible(expanded);
			invalidateContainer();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public final boolean isExpanded()
	{
		return expanded;
	}
	
	/**
	 * 设置灰显状态
	 */
	public final void setChecked(boolean value)
	{
		// Sets dimmed, which picks the image column in checkIcons.
		dimmed = value;
	}
	
	public final boolean execute()
	{
		if (canExpand())
		{
			// The first execute expands the row; later ones go to the carousel and collapse the
			// row only when the carousel reports it ran an action.
			if (!expanded)
			{
				return trySetExpanded(true);
			}
			else if (actionMenu.execute())
			{
				//操作执行后合上
				return trySetExpanded(false);
			}
		}
		return false;
	}
	
	public final boolean handleKey(int keyCode)
	{
		if (expanded)
		{
			boolean handled = actionMenu.handleKey(keyCode);
			// Key code 5, when the carousel does not take it, collapses the row; unlike
			// trySetExpanded this leaves the menu data and its visibility as they are.
			if (!handled && keyCode == 5)
			{
				expanded = false;
				invalidateContainer();
				handled = true;
			}
			return handled;
		}
		return false;
	}
	
	public final boolean handleKeyRelease(int keyCode)
	{
		// Key releases are never consumed.
		return false;
	}
}
