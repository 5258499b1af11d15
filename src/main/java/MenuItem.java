import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The type decides how content is read: String, String[], MenuItem, MenuItem[], Object[] {label,
 * content}, a byte[] image or a byte[] progress bar.
 */
public final class MenuItem {
	/**
	 * type of the menu item
	 */
	public final int type;
	/**
	 * internal content object of the menu item
	 */
	public final Object content;
	
	/**
	 * index of the displayed element when the content is an array
	 */
	public int index;
	/**
	 * Compared against -1 here only when set; paint never reads color or caret.
	 */
	public int color = -1;
	public int caret = -1;
		
	/**
	 * vertical offset at which the item is drawn
	 */
	public int baseY = 5;
	
	/**
	 * general flags for menu item
	 */
	public int flags; 
	public boolean visible;
	/**
	 * parent menu
	 */
	public ScrollMenu parent;
	
	public MenuItem( final int type, final Object content ) {
		this.type = type;
		this.content = content;
	}
	
	/**
	 * Paints the item and moves the graphics origin below it.
	 * @param g
	 */
	public final void paint( Graphics g, int anchor ) {		
		switch (type) {
			case TYPE_TEXT:
				if (content instanceof String) // menu item name
					g.drawString((String) content, 0, baseY, anchor);
				else if (content instanceof String[]) // array of menu item names
					g.drawString(((String[]) content)[index], 0, baseY, anchor);
				else if (content instanceof MenuItem) // nested menu items
					((MenuItem) content).paint(g, anchor);
				else
					// array of nested menu items
					((MenuItem[]) content)[index].paint(g, anchor);
				break;

			case TYPE_LABEL:
				g.drawString((String) content, 0, baseY, anchor);
				break;
	
			case TYPE_TEXT_BOX:
				StringBuffer text;
				String buff = 
					( text = getText() ).toString();  
				// A secret box shows stars unless it is the parent's selected item and the parent
				// is editing; without a parent no masking or placeholder applies.
				if (((flags & SECRET_TEXT_BOX) != 0) && (text.length() > 0) && (parent != null) && ((parent.selected != this) || (!parent.editing)))
					buff = "*****" ;
				// Empty text shows the placeholder even for secret boxes, since masking needs
				// length > 0.
				if (text.length() == 0 && (parent != null) && ((parent.selected != this) || (!parent.editing)))
					buff = "...";
				buff = "[ " + buff + " ]";
				// For Object[] content, element 0 is the label printed before the box and element
				// 1 is the StringBuffer from getText.
				if (content instanceof Object[])
					g.drawString(((Object[]) content)[0] + buff, 0, baseY, anchor);
				else
					g.drawString(buff, 0, baseY, anchor);
				break;

			case TYPE_IMAGE:
				// Image content is either the bytes themselves or Object[] {String label, byte[]
				// image}.
				final byte[] image = content instanceof byte[] ? ( byte[] ) content : ( byte[] ) ( ( Object[] ) content )[ 1 ];
				// The label is right-anchored at x 0, so it ends where the image starts; getWidth
				// adds both widths.
				if (image != content) // preceding label, ending where the image starts
					g.drawString((String) ((Object[]) content)[0], 0, baseY, Graphics.RIGHT | Graphics.TOP);
				// A 2-byte image is drawn whole; longer arrays pass five bytes to drawFrame, and
				// getWidth divides the image width by image[1] and getHeight its height by
				// image[2].
				if ( image.length == 2 ) // full image
					GMIDlet.drawImageByIndex( image[ 0 ], 0, baseY, image[ 1 ] );
				else
					GMIDlet.drawFrame( image[ 0 ], 0, baseY, image[ 1 ], image[ 2 ], image[ 3 ], image[ 4 ] );
				break;
	
			case TYPE_PROGRESS:
				g.setColor( 0xd3d3d3 );
				
				byte prc = ( ( byte[] ) content )[ 0 ];
				
				// Three bytes {percent, width, height} give a filled bar centred on x 0; width 100
				// at 40 percent fills 40 px starting at -50.
				if ( ( ( byte[] ) content ).length == 3 ) {
					g.fillRect( -( ( ( byte[] ) content )[ 1 ] >> 1 ), baseY, ( ( ( byte[] ) content )[ 1 ] * Math.min( prc, 100 ) ) / 100, ( ( byte[] ) content )[ 2 ] );			
				} else {
					// Otherwise a block a quarter of the bar wide slides along it; width 80 at 50
					// percent puts the 20 px block at 50*60/100-40 = -10.
					int width = ( ( byte[] ) content )[ 1 ] >> 2;
					g.fillRect( ( prc * ( ( ( byte[] ) content )[ 1 ] - width ) ) / 100 - ( ( ( byte[] ) content )[ 1 ] >> 1 ), baseY, width, ( ( byte[] ) content )[ 2 ] );			
					( ( byte[] ) content )[ 0 ] = ( byte ) ( ( prc + ( ( byte[] ) content )[ 3 ] ) % 101 );
				}
				
				g.setColor( 0xdddda0 );
				
				// The outline spans the full width from -width/2, matching the fill.
				g.drawRect( -( ( ( byte[] ) content )[ 1 ] >> 1 ), baseY, ( ( byte[] ) content )[ 1 ], ( ( byte[] ) content )[ 2 ] );
				break;
		}
		
		// skip spacing if nested menu with no spacing
		if ( type != TYPE_TEXT || ( !( content instanceof MenuItem ) && !( content instanceof MenuItem[] ) ) )	
			// shift graphics downwards, letter height + space size
			g.translate(0, baseY + getHeight());
	}

	/**
	 * Returns text information from the item, either the content itself or
	 * the second element of the content array.
	 * 
	 * @return text information stored in this item.
	 */
	public final StringBuffer getText() {
		// Throws ClassCastException if the content, or element 1 of an Object[], is not a
		// StringBuffer.
		return content instanceof Object[] ? ( StringBuffer ) ( ( Object [] ) content ) [ 1 ] : ( StringBuffer ) content;
	}
		
	/**
	 * Called by views to see which content is currently displayed in the menu item.
	 * @return
	 */
	public final int getIndex()
	{
		return index;
	}
	
	/**
	 * Called by views to change which content is currently displayed in the menu item.
	 * @param index
	 */
	public final void setIndex( int index )
	{
		this.index = index;
	}
	
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_LABEL = 1;
	public static final int TYPE_TEXT_BOX = 3;
	public static final int TYPE_SUBMENU = 5;
	public static final int TYPE_IMAGE = 6;
	public static final int TYPE_PROGRESS = 7;

	/**
	 * A bit in flags, not a type value.
	 */
	public static final int SECRET_TEXT_BOX = 2;
	
	/**
	 * Labels, images and progress bars can never take the selection.
	 */
	public final boolean isSelectable() {
		return ( type == TYPE_TEXT_BOX ) ||
			   ( type == TYPE_TEXT ) ||
			   ( type == TYPE_SUBMENU );
	}	
	
	/**
	 * Measures the height of current item string inside list.
	 * 
	 * @return height of the item with regard to its application
	 */
	public final int getHeight() {
		switch ( type ) {
			case TYPE_TEXT:
			case TYPE_LABEL:
			case TYPE_TEXT_BOX:
				// Nested items take the height of the nested item; text boxes fall through to the
				// font height.
				if ( content instanceof MenuItem ) return ( ( MenuItem ) content ).getHeight();
				if ( content instanceof MenuItem[] ) return ( ( MenuItem[] ) content ) [ index ].getHeight();
				return getFont().getHeight();

			case TYPE_IMAGE:
				final byte[] image = content instanceof byte[] ? ( byte[] ) content : ( byte[] ) ( ( Object[] ) content ) [ 1 ];
				if ( image.length == 2 ) return GMIDlet.getImageHeight( image [ 0 ] );
				// Height of one frame: image height divided by the row count in image[2].
				return GMIDlet.getImageHeight( image [ 0 ] ) / image [ 2 ];

			case TYPE_PROGRESS:
				return ( ( byte[] ) content ) [ 2 ];
						
			default:
				return 0;
		}
	}

	/**
	 * Calculates width of an item. 
	 * @return current width of an item
	 */
	public final int getWidth() {
		int width = 0;
		
		byte[] loadedImage;
		
		switch ( type ) {
		case TYPE_TEXT:
		case TYPE_LABEL:
			if ( content instanceof String ) return getFont().stringWidth( ( String ) content );
			else if ( content instanceof String[] ) return getFont().stringWidth( ( ( String[] ) content ) [ index ] );
			else if ( content instanceof MenuItem ) return ( ( MenuItem ) content ).getWidth();
			else return ( ( MenuItem[] ) content ) [ index ].getWidth();
			
		case TYPE_IMAGE:
			if ( content instanceof byte[] ) loadedImage = ( ( byte[] ) content );				// loaded image
			else {
				width += getFont().stringWidth( ( String ) ( ( Object[] ) content ) [ 0 ] );		// preceding string
				loadedImage = ( ( byte[] ) ( ( Object[] ) content ) [ 1 ] );						// loaded image
			}
			
			if ( loadedImage.length == 2 )															// image frames
				width += GMIDlet.getImageWidth( loadedImage[ 0 ] );
			else
				width += GMIDlet.getImageWidth( loadedImage[ 0 ] ) / loadedImage[ 1 ]; 		
			return width;
			
		default:
			return 0;
		}
	}
		
	/**
	 * Picks font from the parent menu. Without a parent, returns general labels font. 
	 * @return font to measure and draw with
	 */
	public final Font getFont() {
		// A parent's font overrides the general label font.
		return parent != null ? parent.font : GMIDlet.labelFont;
	}

} // end of class MenuItem
