/*
 * Row item for one contact: a title label, an optional subtitle, and a left column holding a
 * checkbox and either the contact's avatar with a status overlay or a fixed icon. setState chooses
 * which of these appear and whether the row is shown, dimmed or enabled, and bind fills avatar,
 * overlay and texts from a Conversation. Height and painting both add the subtitle line only while
 * isCompact holds, that is when the row is dimmed, or enabled and focused. Painting on layer 1
 * redraws just the labels that overflow and scroll.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactRow extends Item {
    
    /**
     * Display mode 0 to 3 as set by setState; paintLayer also reads it to give state 3 its own
     * background colour.
     */
    private int state;
    
    private Label title;
    private Label subtitle;
    private Image icon;
    
    private boolean showAvatar;
    private boolean showCheck;
    private boolean showCheckmark;
    private boolean dimmed;
    private boolean enabled;
    private boolean showSubtitle;
    
    private int accountIndex;
    private Image avatar;
    private Image statusIcon;
    private boolean hasStatus;
    
    /**
     * Loaded once for the class; paintLayer draws only the first image.
     */
    private static Image[] checkboxImages;
    static {
        checkboxImages = new Image[] {
            Resources.loadImage("cboff.png"),
            Resources.loadImage("cbon.png")
        };
    }


    public ContactRow(int communityId, int style) {
        accountIndex = communityId;
        
        // Rows start in state 1: the icon column shows the image from setIcon and no avatar.
        setState(1);
        
        title = new Label();
        title.focusable = true;
        title.setFont(Resources.titleFont);
        title.setTextColor(0);
        
        subtitle = new Label();
        subtitle.focusable = true;
        subtitle.setFont(Resources.subtitleFont);
        subtitle.setTextColor(Resources.subtitleColor);
    }

    
    public final void setState(int state) {
        this.state = state;
        
        // 0 shows the avatar column, 1 the icon column, 2 a checkbox, and 3 hides the row and
        // marks it dimmed and disabled. Any other value stores the state but leaves the flags as
        // they were.
        switch (state) {
        
            case 0:
                visible = true;
                showAvatar = true;
                dimmed = false;
                enabled = true;
                showCheckmark = false;
                showCheck = false;
                break;
            
            case 1:
                visible = true;
                showAvatar = false;
                dimmed = false;
                enabled = true;
                showCheckmark = true;
                showCheck = false;
                break;
                
            case 2:
                visible = true;
                showAvatar = false;
                dimmed = false;
                enabled = true;
                showCheckmark = false;
                showCheck = true;
                break;
                
            case 3:
                visible = false;
                showAvatar = false;
                dimmed = true;
                enabled = false;
                showCheckmark = true;
                showCheck = false;
                break;
        }
    }

    public final void setIcon(Image image) {
        this.icon = image;
    }
    
    /**
     * Only the title text is applied, and only when non-null; the subtitle is hidden until bind
     * shows one.
     */
    public final void setTitle(String title, String subtitle) {
        if (title != null) {
            this.title.setText(title);
        }
        showSubtitle = false;
    }
    
    public final void bind(Conversation contact, boolean subtitle) {
        String uin = contact.title;
        hasStatus = false;
        // The avatar is the status icon for the contact's level, looked up for this row's
        // community.
        avatar = Resources.loadImage(accountIndex, Config.getStatusIcon(accountIndex, contact.level, true));
        // Blocked takes precedence over the session bubble. With no session and not blocked,
        // hasStatus stays false, and the old statusIcon is kept but not drawn.
        if (AppController.getInstance().getCommunity(accountIndex).isBlockedIgnoreCase(uin)) {
            statusIcon = Resources.loadImage(accountIndex, "blocked.png");
            hasStatus = true;
        } else if (contact.session != null) {
            if (contact.session.countAll() > 0) {
                statusIcon = Resources.loadImage(accountIndex, "bubble.png");
                hasStatus = true;
            } else {
                statusIcon = Resources.loadImage(accountIndex, "non_bubble.png");
                hasStatus = true;
            }
        }
        // The subject is preferred as the title, with the contact's title field as fallback.
        if (TextUtil.isNonEmpty(contact.subject)) {
            title.setText(contact.subject);
        } else {
            title.setText(uin);
        }
        
        showSubtitle = false;
        // The subtitle shows only when requested and the note is non-empty; otherwise the label
        // keeps its previous text but stays hidden.
        if (subtitle && TextUtil.isNonEmpty(contact.note)) {
            this.subtitle.setText(contact.note);
            showSubtitle = true;
        }
    }
    
    private boolean isCompact() {
        return (dimmed || (enabled && focused));
    }

    public final int getHeight() {
        // Example: a title line of 16, a subtitle line of 14, SPACING 2 and pads of 3 give 22 when
        // not compact and 38 when compact, so gaining focus makes the row taller.
        int h = title.getLineHeight() + ((isCompact()) ? Resources.SPACING + subtitle.getLineHeight() : 0);
        return Resources.PAD_TOP[0] + h + Resources.PAD_BOTTOM[0];
    }
    
    public final void setFocused(boolean focused) {
        // Both labels' scroll positions are reset whenever focus changes.
        super.setFocused(focused);
        title.resetScroll();
        subtitle.resetScroll();
    }

    public final void paint(Graphics g) {
        paintLayer(g, 0);
    }
    
    public final void paintLayer(Graphics g, int layer) {
        int clr;
        // A label scrolls only while it overflows and is shown: the title when the row is focused,
        // the subtitle when it is laid out in the compact form.
        title.setScrolling(isTitleVisible());
        subtitle.setScrolling(isSubtitleVisible());
        
        if (state == 3) {
            clr = Resources.getColor(accountIndex, 2);
        } else if (focused) {
            clr = Resources.getColor(accountIndex, 3);
        } else {
            clr = 0x000000;
        }
        
        // Layer 1 repaints just the scrolling labels over a fill of the row colour; any other
        // layer draws the whole row.
        if (layer == 1) {
            if (isTitleVisible()) {
                g.setColor(clr);
                title.fillArea(g);
                title.paintLayer(g, layer);
            }
            if (isSubtitleVisible()) {
                g.setColor(clr);
                subtitle.fillArea(g);
                subtitle.paintLayer(g, layer);
            }
        } else {
            // The background is filled only for a focused row or a state 3 row.
            if (focused || state == 3) {
                g.setColor(clr);
                g.fillRect(positionX, positionY, width, getHeight());
            }
            
            int ox = positionX;
            int oy = positionY;
            int w = width;
            int marginTop = Resources.PAD_TOP[0];
            int marginLeft = Resources.MARGIN_LEFT[0];
            int marginRight = Resources.MARGIN_RIGHT[0];
            
            int cy = oy + marginTop;
            // The checkbox is centred in a CHECK_SIZE column at the title's mid-line, and the text
            // start moves right past it and its gap.
            if (showCheck) {
                int cx = ox + marginLeft + Resources.CHECK_SIZE / 2;
                Image checkbox = checkboxImages[0];
                if (checkbox != null) {
                    g.drawImage(checkbox, cx, cy + title.getLineHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                marginLeft += Resources.CHECK_SIZE + Resources.CHECK_GAP[0];
            }
            
            // The avatar is drawn with its overlay centred on top of it, or else the fixed icon is
            // drawn. For example, MARGIN_LEFT 4, ICON_SIZE 24 and a gap of 4 start the text 32
            // pixels in when there is no checkbox.
            if (showAvatar || showCheckmark) {
                int cx = ox + marginLeft + Resources.ICON_SIZE / 2;
                if (showAvatar) {
                    if (avatar != null) {
                        g.drawImage(avatar, cx, cy + title.getLineHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (hasStatus) {
                        if (statusIcon != null) {
                            g.drawImage(statusIcon, cx, cy + title.getLineHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                } else {
                    if (icon != null) {
                        g.drawImage(icon, cx, cy + title.getLineHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                marginLeft += Resources.ICON_SIZE + Resources.CHECK_GAP[0];
            }
            
            // Title and subtitle share the width left between the left columns and the right
            // margin.
            int tw = w - (marginLeft + marginRight);
            int tx = ox + marginLeft;
            title.setWidth(tw);
            title.setLocation(tx, cy);
            title.paint(g);
            
            if (showSubtitle) {
                // This is the same condition getHeight uses to add the subtitle line, so the drawn
                // content matches the measured height.
                if (isCompact()) {
                    subtitle.setWidth(tw);
                    subtitle.setLocation(tx, cy + title.getLineHeight() + Resources.SPACING);
                    subtitle.paint(g);
                }
            }
        }
        
        // While a label is scrolling, the row registers itself with the canvas through addEffect
        // on each paint.
        if (isTitleVisible() || isSubtitleVisible()) {
            GameCanvas.getInstance().addEffect(50, this);
        }
    }
    
    private boolean isTitleVisible() {
        // True when the row is focused and the title overflows its width; this drives title
        // scrolling and the layer 1 repaint.
        return focused && title.isOverflowing();
    }
    
    /**
     * True when the subtitle is laid out (shown and compact) and overflows its width.
     */
    private boolean isSubtitleVisible() {
        return showSubtitle && isCompact() && subtitle.isOverflowing();
    }

}
