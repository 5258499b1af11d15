import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a tile map and contains all the neccessary attributes and methods
 * to handle input/output and collisions with the map. It also handles
 * displaying of the tiles to the screen.
 */
public final class TileMap {

	// real position of a local origin
	public int originX;

	// x,y position of local origin in terms of 8x8 tiles
	private int viewCol;
	private int viewRow;

	// size of local window on the screen (in tiles)
	private int viewCols;
	private int viewRows; 	// size of viewport (in 8x8 tiles)
	private int scrollCol;
	private int scrollRow;

	// tile map dimensions
	private int cols;
	private int rows;

	// limits of viewport scrolling
	private int minCol;
	private int minRow;
	private int maxCol;
	private int maxRow; // limits of viewport scrolling (in tiles)

	/**
	 * Tiles description
	 */

	private byte[] tiles;
	private byte[] tileFlags;
	private byte[] tileBlockMask;
	private byte[] tileEvents;

	private int fallbackTile; // fallback tile (from the middle of the tile
								// image)
	private int[] animFrames; // indices of animated frames (to recognize them
								// during render)

	public int pixelWidth; 	// map graphical dimensions
	public int pixelHeight;

	public int respawnX, respawnY;
	public int spawnX; // x center of the last touched tile flagged with 0x20

	private final int noneIndex = -1;

	private final int viewW; 	
	private final int viewH; 	// size of screen window

	/**
	 * last probed tile position
	 */
	public int tileCol;
	public int tileRow;
	/**
	 * set when the probed actor belongs to the map owner
	 */
	private boolean hitOwner;
	/**
	 * owner whose probing triggers the negative tile events
	 */
	public Shooter mapOwner;

	// buffered drawing
	private static int tilesPerRow;
	private static Image buffer;
	public static Image tileImage;
	private static Graphics bufferGraphics;

	/**
	 * Allocates a map buffer that speeds up screen update
	 */

	public static void allocBuffer( int viewW, int viewH ) {
		// Width is ((viewW+5)>>3)+1 whole tiles, e.g. 176 px gives 23 tiles = 184 px; this must
		// match viewCols in setBounds, since drawTile wraps at viewCols.
		buffer = Image.createImage( ( ( viewW + 5 ) >> 3 ) + 1 << 3, ( ( viewH + 5 ) >> 3 ) + 1 << 3 );
		bufferGraphics = buffer.getGraphics();
		// load images, check sizes and other view-specific attributes
		tileImage = GMIDlet.images[ 8 ];
		// Tiles are 8x8, so the atlas holds width/8 tiles per row.
		tilesPerRow = tileImage.getWidth() >> 3;
	}

	/**
	 * Wraps index around specified period.
	 * 
	 * @param value
	 *            input value of coordinate
	 * @param maxLength
	 *            period to wrap around
	 * @return wrapped value
	 */
	public static int wrapIndex( int value, int maxLength ) {
		// maxLength must be positive; wrapIndex(-3, 10) is 7 and wrapIndex(23, 10) is 3.
		while ( value < 0 )
			value += maxLength;
		if ( value >= maxLength )
			value %= maxLength;
		return value;
	}

	/**
	 * Creates new tile map
	 * 
	 * @param viewW
	 *            width of view window in pixels
	 * @param viewH
	 *            height of view window in pixels
	 */
	public TileMap( int viewW, int viewH ) {
		this.viewW = viewW;
		this.viewH = viewH;
	}

	
	/**
	 * Method that is called to inform tilemap of a moving object, so that she can scroll her tiles.
	 * 
	 * @param x
	 *            visible object's center x coordinate
	 * @param y
	 *            visible object's center y coordinate
	 * @return true if window was scrolled, false otherways
	 */
	public boolean scrollTo( int x, int y ) {
		// Only x carries the origin shift; y is used as given.
		x += originX; // real player x

		int offsX = viewCol;
		int offsY = viewRow; // old offset starting col, row

		viewCol = x >> 3; // new offset starting col
		viewRow = y >> 3; // new offset starting row

		if ( viewCol < minCol )
			viewCol = minCol;
		if ( viewRow < minRow )
			viewRow = minRow;
		if ( viewCol > maxCol )
			viewCol = maxCol;
		if ( viewRow > maxRow )
			viewRow = maxRow;

		final int scrlX = viewCol - offsX; // dx
		final int scrlY = viewRow - offsY; // dy
		int col, row;

		if ( scrlX != 0 || scrlY != 0 ) { // map scrolled, move the window contents and repaint
			int scrlClearX = viewCol + viewCols;
			int scrlClearY = viewRow + viewRows;

			// A step of at most one tile shifts the ring origin and repaints only the exposed row
			// and column; larger jumps, including the first after setBounds, repaint the whole
			// buffer.
			if ( Math.abs( scrlX ) < 2 && Math.abs( scrlY ) < 2 ) {
				scrollCol = wrapIndex( scrollCol + scrlX, viewCols );
				scrollRow = wrapIndex( scrollRow + scrlY, viewRows );

				// fill in the tiles in the exposed area
					if ( scrlY > 0 )
						for ( col = viewCol; col < scrlClearX; col++ )
							drawTile( col, scrlClearY - 1 );

					if ( scrlY < 0 )
						for ( col = viewCol; col < scrlClearX; col++ )
							drawTile( col, viewRow );

					if ( scrlX > 0 )
						for ( row = viewRow; row < scrlClearY; row++ )
							drawTile( scrlClearX - 1, row );

					if ( scrlX < 0 )
						for ( row = viewRow; row < scrlClearY; row++ )
							drawTile( viewCol, row );
				return true;
			}

			// A full repaint restarts the ring at slot 0.
			scrollCol = scrollRow = 0;
			
			for ( col = viewCol; col < scrlClearX; col++ )
				for ( row = viewRow; row < scrlClearY; row++ )
					drawTile( col, row );

			return true;
		}
		return false;
	} // end of scrollTo


	/**
	 * Renders currently simulated view window to the screen.
	 * 
	 * @param x
	 *            x position of the view
	 * @param y
	 *            y position of the view
	 */
	public void draw( int x, int y ) {
		final int origOffsX = x + originX - ( viewCol << 3 );
		final int origOffsY = y - ( viewRow << 3 ); // viewport offsets

		// first part is widthbuffer - imgOffsetX, inside image
		// second part is outside the screen boundaries
		final int partA = Math.min( viewW, ( ( viewCols - scrollCol << 3 ) - origOffsX ) );
		// The buffer is a ring, so the view splits into up to four rectangles. With 23 columns,
		// scrollCol 5, offset 3 and viewW 176, partA is 141 px and partC 35 px.
		final int partB = Math.min( viewH, ( ( viewRows - scrollRow << 3 ) - origOffsY ) );
		final int partC = viewW - partA;
		final int partD = viewH - partB;

		if ( partA > 0 && partB > 0 ) {
				GMIDlet.graphics.setClip( 0, 0, partA, partB );

			// The negative offset moves the ring slot at scrollCol,scrollRow to the screen origin.
			GMIDlet.graphics.drawImage( buffer, -( ( scrollCol << 3 ) + origOffsX ), -( ( scrollRow << 3 ) + origOffsY ),  Graphics.TOP | Graphics.LEFT );
		}

		if ( partC > 0 && partB > 0 ) {
			GMIDlet.graphics.setClip( partA, 0, partC, partB );
			GMIDlet.graphics.drawImage( buffer, partA, -( ( scrollRow << 3 ) + origOffsY ), Graphics.TOP | Graphics.LEFT );
		}

		if ( partA > 0 && partD > 0 ) {
			GMIDlet.graphics.setClip( 0, partB, partA, partD );
			GMIDlet.graphics.drawImage( buffer, -( ( scrollCol << 3 ) + origOffsX ), partB, Graphics.TOP | Graphics.LEFT );
		}

		if ( partC > 0 && partD > 0 ) {
			GMIDlet.graphics.setClip( partA, partB, partC, partD );
		GMIDlet.graphics.drawImage( buffer, partA, partB, Graphics.TOP | Graphics.LEFT );
		}
	}
 

	/**
	 * Renders specified tile to back buffer.
	 * 
	 * @param col
	 *            column of tile map
	 * @param row
	 *            row of tile map
	 */
	private void drawTile( int col, int row ) {
		// get the tile index, convert it to a graphics offset, and refresh graphics buffer
		int tileIndex = unsignedByte(  tiles[ wrapIndex( col, cols )  +  ( wrapIndex( row, rows ) * cols ) ] );
		// Map coordinates become the tile's ring slot in the buffer.
		col = wrapIndex( col - viewCol + scrollCol, viewCols ) << 3;
		row = wrapIndex( row - viewRow + scrollRow, viewRows ) << 3;

		// Byte 0 draws the fallback tile, bytes 1 and 2 draw atlas tiles 0 and 1, and bytes 3 and
		// up draw animFrames[byte-3]+2.
		tileIndex--;
		
		if ( tileIndex == -1 )
			tileIndex = fallbackTile;
		else if ( tileIndex > 1 )
			tileIndex = animFrames[ tileIndex - 2 ] + 2;

		// Clipping to one cell and offsetting the atlas shows a single tile; with 16 tiles per
		// row, tile 18 is read from (16, 8).
		bufferGraphics.setClip( col , row , 8,8);
		bufferGraphics.drawImage(tileImage, col-((tileIndex  % tilesPerRow)<< 3), row-((tileIndex / tilesPerRow)<< 3), Graphics.TOP | Graphics.LEFT);
	} // end of drawTile



	/**
	 * Renders specified tile to back buffer if it lies inside the view window.
	 * 
	 * @param col
	 *            column of tile map
	 * @param row
	 *            row of tile map
	 */
	private void drawTileIfVisible( int col, int row ) {
		// Only tiles inside the current window live in the ring buffer.
		if ( col >= viewCol && col < viewCol + viewCols && row >= viewRow && row < viewRow + viewRows )
			drawTile( col, row );
	} // end of drawTileIfVisible
	


	/**
	 * Checks the tile under the actor's position.
	 * 
	 * @param actor
	 *            object to probe collision of
	 * @return hit flag for shooters and the map owner, pass flags otherwise
	 */
	public int probeActor( Sprite actor ) {
		final int col = ( actor.x + originX ) >> 3;
		final int row = ( actor.y ) >> 3; // tilemap col,row

		if ( !inBounds( col, row ) )
			return NONE; // out of the scrolling area

		tileCol = wrapIndex( col, cols );
		tileRow = wrapIndex( row, rows );
		final int tileIx = unsignedByte(  tiles[ tileCol  +  ( tileRow * cols ) ] );
		// Tile bytes index tileFlags directly, so they must stay below typeCount+3.
		final byte typeFlags = tileFlags[ tileIx ];

		// Flags pile up in hitMask; this method never clears it.
		actor.hitMask |= typeFlags;

		if ( mapOwner != null && actor.userData == mapOwner ) {
			hitOwner = true;
			
			// negative event indices are triggered only by the map owner
			final int evt = tileEvents[ tileIx ];
			
			// Event -1 fills script slot 0, -2 slot 1, and so on.
			if ( evt < 0 ) GameEngine.setScriptData( -evt - 1, new short[] { ( short ) tileCol, ( short ) tileRow } );

			// Owner and shooters get bit 2 as 0 or 1; other actors get the two PASS bits.
			return ( typeFlags & 4 ) >> 2;
		}
		if ( actor.userData instanceof Shooter )
			return ( typeFlags & 4 ) >> 2;
		return typeFlags & PASS;
	}

	/**
	 * Collects the collision flags of all tiles covered by the bounds of a
	 * given sprite, using half-tile block masks where a tile has one.
	 * 
	 * @param actor
	 *            object to probe collision of
	 * @param noEvents
	 *            if true, tile events are not triggered
	 * @return collected collision flags, also added to the actor's hit mask
	 */
	public int sweepActor( Sprite actor, boolean noEvents ) {
		int flags = NONE;
		hitOwner = false;

		// Pixel bounds give whole tiles at >>3 and 4 px half-tiles at >>2.
		final int opCol0 = actor.x + originX - actor.getBoundLeft();
		final int opCol1 = actor.x + originX + actor.getBoundRight();
		final int opRow0 = actor.y - actor.getBoundTop();
		final int opRow1 = actor.y + actor.getBoundBottom();

		final int tCol0 = opCol0 >> 3;
		final int tCol1 = opCol1 >> 3;

		final int tRow0 = opRow0 >> 3;
		final int tRow1 = opRow1 >> 3;

		final int oCol0 = opCol0 >> 2;
		final int oCol1 = opCol1 >> 2;
		
		final int oRow0 = opRow0 >> 2;
		final int oRow1 = opRow1 >> 2;

		for ( int tCol = tCol0; tCol <= tCol1; tCol++ )

		for ( int tRow = tRow0; tRow <= tRow1; tRow++ ) {
				
				if ( !inBounds( tCol, tRow ) )
					continue;
	
				tileCol = wrapIndex( tCol, cols );
				tileRow = wrapIndex( tRow, rows );
				final int tileIx = unsignedByte(  tiles[ tileRow * cols + tileCol ] );

				if ( !noEvents ) {
					int evt = tileEvents[ tileIx ];
					// Positive events fire for any actor, event n into slot n-1.
					if ( evt > 0 ) GameEngine.setScriptData( evt - 1, new short[] { ( short ) tileCol, ( short ) tileRow } );
				}
				
				// Two bits per quarter, low to high: top-left, top-right, bottom-left,
				// bottom-right; a quarter counts only if the actor's half-tile range covers it. A
				// masked tile skips tileFlags and the 0x20 spawn check.
				final int blockFlags = tileBlockMask[ tileIx ];
				if ( blockFlags != 0 ) {
					// positions of 4 possible half-tiles in the 1 full tile
					final int twoCol = tCol << 1;
					final int twoRow = tRow << 1;

					int blockage = blockFlags;
						
					if ( twoRow >= oRow0 && twoRow <= oRow1 && twoCol >= oCol0 && twoCol <= oCol1 )
						flags |= blockage & PASS;
					
					blockage >>= 2;
					
					if ( twoRow >= oRow0 && twoRow <= oRow1 && twoCol + 1 >= oCol0 && twoCol + 1 <= oCol1 )
						flags |= blockage & PASS;

					blockage >>= 2;
					
					if ( twoRow + 1 >= oRow0 && twoRow + 1 <= oRow1 && twoCol >= oCol0 && twoCol <= oCol1 )
						flags |= blockage & PASS;
						
					blockage >>= 2;
					
					if ( twoRow + 1 >= oRow0 && twoRow + 1 <= oRow1 && twoCol + 1 >= oCol0 && twoCol + 1 <= oCol1 )
						flags |= blockage & PASS;
				} else {
					final byte typeFlags = tileFlags[ tileIx ];
					
					flags |= typeFlags;
					// Centre pixel of the tile column.
					if ( ( typeFlags & 0x20 ) != 0 ) spawnX = ( tileCol << 3 ) + 4;
				}
		  } // outer loop
		
		actor.hitMask |= flags;
		return flags;
	}

	/**
	 * Walks the tiles on the line between two points and returns the first
	 * non-zero collision value: the upper flag bits if opaque is set, the
	 * two lowest bits otherwise.
	 */
	public int raycast( int x0, int y0, int x1, int y1, boolean opaque ) {
		int startCol = ( x0 + originX ) >> 3;
		int startRow = ( y0 ) >> 3;
		
		int endCol = ( x1 + originX ) >> 3;
		int endRow = ( y1 ) >> 3;
		
		final int direction = Sprite.getDirectionFromVector( x1 - x0, y1 - y0 );
		
		final int xStep = Sprite.getStepX( direction );
		final int yStep = Sprite.getStepY( direction );
		
		// Diagonals walk the shorter span, so columns 2 to 7 and rows 2 to 5 check 3 tiles.
		final int rayLength = xStep == 0 ? Math.abs( endRow - startRow ) : ( yStep == 0 ? Math.abs( endCol - startCol ) : Math.min( Math.abs( endCol - startCol ), Math.abs( endRow - startRow ) ) );
		
		// The start tile is checked, the end tile never; no scroll-limit check, coordinates wrap.
		for ( int c = rayLength - 1; c >= 0; startCol += xStep, startRow += yStep, c-- ) {
			// Masking with 127 keeps the opaque result to bits 2 to 6.
			final int typeFlags = tileFlags[ unsignedByte( tiles[ wrapIndex( startCol, cols ) + wrapIndex( startRow, rows ) * cols ] ) ] & 127;
			
			final int collision = opaque ? typeFlags >> 2 : typeFlags & PASS;
			if ( collision != 0 ) return collision;
		}
		
		return NONE;
	}

	/**
	 * Loads tile map from a stream.
	 * 
	 * @param stream
	 *            stream to read the map from
	 */
	public void load( DataInputStream stream ) throws IOException {
		int num;
		// Order: size, tiles, counts, animations, default flags, then flag, mask and event
		// records.
		cols = stream.readShort();
		rows = stream.readShort();

		tiles = new byte[ cols * rows ];
		stream.readFully( tiles );

		int animDesc = unsignedByte( stream.readByte() );			// number of animation descriptions
		final int typeCount = unsignedByte( stream.readByte() ) + 1;	// number of tile types

		// Atlas area/128 is half the 8x8 tile count, the middle tile; 128x64 px gives 64 of 128.
		fallbackTile = ( tileImage.getWidth() * tileImage.getHeight() ) >> 7;

		animFrames = new int[ typeCount ];
		while ( animDesc > 0 ) {
			int offset = stream.readShort() - 3;
			int tile = unsignedByte( stream.readByte() );
			animDesc--;
			// Animated bytes must be 3 or more.
			animFrames[ tile - 3 ] = offset;
		}

		final byte typeFlags = stream.readByte(); // common type flags

		tileFlags = new byte[ typeCount + 3 ];
		tileBlockMask = new byte[ typeCount + 3 ];
		tileEvents = new byte[ typeCount + 3 ];
		
		for ( int i = tileFlags.length - 1; i >= 0; i-- ) {
			tileFlags[ i ] = typeFlags;
		}	
		
		// Bytes 0 to 2 never collide unless a flag record sets them.
		tileFlags[ 0 ] = NONE;
		tileFlags[ 1 ] = NONE;
		tileFlags[ 2 ] = NONE;

		// flags
		num = stream.readShort();
		while ( num-- > 0 ) {
			final int tile = unsignedByte( stream.readByte() );
			tileFlags[ tile ] = stream.readByte();
		} // end of while

		// block masks
		num = stream.readShort();
		while ( num-- > 0 ) {
			tileBlockMask[ unsignedByte( stream.readByte() ) ] = stream.readByte();
		}
		
		// event indices
		num = stream.readShort();
		while ( num-- > 0 ) {
			tileEvents[ unsignedByte( stream.readByte() ) ] = stream.readByte();
		}
	} // end of load



	/**
	 * setting map boundaries and theirs adjustments
	 */
	public void setBounds( int colFrom, int rowFrom, int colTo, int rowTo ) {
		// Bounds count whole copies of the map, which repeats; two copies of 40 columns give 80
		// tiles, 640 px.
		final int dx = ( colTo - colFrom ) * cols;
		final int dy = ( rowTo - rowFrom ) * rows;
		pixelWidth = dx << 3;
		pixelHeight = dy << 3;
		viewCols = ( ( viewW + 5 ) >> 3 ) + 1;
		viewRows = ( ( viewH + 5 ) >> 3 ) + 1;
		
		if ( viewCols > dx ) viewCols = dx;
		if ( viewRows > dy ) viewRows = dy;
		
		minCol = colFrom * cols;
		minRow = rowFrom * rows;
		maxCol = colTo * cols - viewCols; // limits of viewport scrolling in terms of a local tilemap
		maxRow = rowTo * rows - viewRows;
		// A far-off column forces the next scrollTo into a full repaint.
		viewCol = 0xC0000000; // make scrollmap forced to redraw at a new place
	} // end of setBounds

	/**
	 * checks if the tile lies inside the scrolling limits
	 */
	private boolean inBounds( int col, int row ) {
		// maxCol + viewCols equals colTo * cols.
		return col >= minCol && col < maxCol + viewCols && row >= minRow && row < maxRow + viewRows;
	}

	// masks
	public static final int NONE = 0;
	public static final int PASS = 3;

	public static int unsignedByte( byte value ) {
		if ( value < 0 )
			return value + 0x100;
		return value;
	}

	/**
	 * Replaces a tile and redraws it if it is visible.
	 */
	public void setTile( int tCol, int tRow, byte typeId ) {
		
		// Coordinates are not wrapped here and must lie inside one map copy.
		final int tIndex = ( tCol  +  ( tRow * cols ) );
		
		tiles[ tIndex ] = typeId;
		drawTileIfVisible( tCol, tRow );
	}
} // end of class TileMap
