package com.valvatra.WorkAudioBook.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.valvatra.WorkAudioBook.text.ArrayUtils;

import java.util.Arrays;

/**
 * Keeps provider output in side-by-side bitmaps of pageWidth each, so scrolling re-renders only
 * the slots it exposes. Slot 0 is never rendered or drawn.
 */
public final class BitmapScrollCache
{
	private int width;
	private int height;
	private CanvasRenderer provider;
	private int pageCount;
	private Bitmap[] bitmaps;
	private Bitmap[] spareBitmaps;
	private boolean[] rendered;
	private boolean firstDraw;
	private int scrollOffset;
	private int pageWidth;
	private Canvas canvas;
	private Rect clipRect;
	private Rect destRect;
	private Rect srcRect;

	public BitmapScrollCache( CanvasRenderer provider, int pageCount )
	{
		this.provider = provider;
		this.pageCount = pageCount;
		this.bitmaps = new Bitmap[this.pageCount + 2];
		this.rendered = new boolean[this.pageCount + 2];
		this.firstDraw = true;
		this.canvas = new Canvas();
		this.clipRect = new Rect();
		this.destRect = new Rect();
		this.srcRect = new Rect();
		this.spareBitmaps = new Bitmap[this.pageCount + 2];
	}

	public void setViewport( int width, int height )
	{
		// Bitmaps are rebuilt only when width leaves its bucket of pageCount*6 or the height
		// changes. With pageCount 10, widths 0..59 share a bucket.
		boolean sameSize = width / this.pageCount / 6 == this.width / this.pageCount / 6 && height == this.height;
		this.width = width;
		this.height = height;
		if( sameSize ) {
			// Cached bitmaps are still valid. Do nothing.
			return;
		}
		// Old bitmaps are recycled here and must not be drawn again.
		for( Bitmap bitmap : this.bitmaps ) {
			if( bitmap != null )
				bitmap.recycle();
		}
		// After swaps the spare array may still point at the recycled bitmaps.
		this.spareBitmaps = new Bitmap[this.pageCount + 2];
		// Example: width 75, pageCount 10 gives 75/10/6 = 1, so pageWidth is 1*6+6 = 12.
		this.pageWidth = this.width / this.pageCount / 6 * 6 + 6;
		for( int i = 0; i < this.bitmaps.length; i++ )
			this.bitmaps[i] = Bitmap.createBitmap( this.pageWidth, this.height, Bitmap.Config.ARGB_8888 );
		Arrays.fill( this.rendered, false );
		this.firstDraw = true;
		this.canvas = new Canvas();
	}

	public void invalidateAll()
	{
		Arrays.fill( this.rendered, false );
		// Keeps the bitmaps. It only forces every slot to re-render and resets the scroll origin
		// on the next draw.
		this.firstDraw = true;
	}

	public void draw( Canvas canvas )
	{
		// Nothing is drawn until setViewport has set a positive width and height.
		if( this.width <= 0 || this.height <= 0 )
			return;

		int scrollX = this.provider.getScrollX();
		if( this.firstDraw ) {
			this.firstDraw = false;
			this.scrollOffset = scrollX;
		} else {
			int logicalOffset;
			// Floor division also for negative distances. With pageWidth 100 and scrollOffset 500,
			// scrollX 450 gives -1 and 399 gives -2.
			if( scrollX >= this.scrollOffset )
				logicalOffset = ( scrollX - this.scrollOffset ) / this.pageWidth;
			else
				logicalOffset = -( ( this.scrollOffset - 1 - scrollX ) / this.pageWidth + 1 );
			// A shift of a whole array length or more keeps nothing, so all slots re-render from a
			// new origin.
			if( Math.abs( logicalOffset ) >= this.bitmaps.length ) {
				// scrolled away from the cache
				Arrays.fill( this.rendered, false );
				this.scrollOffset = scrollX;
			} else if( Math.abs( logicalOffset ) >= 1 ) {
				this.shiftBitmaps( -logicalOffset );
			}
		}

		// Always in 0..pageWidth-1. The first draw and a reset give 0, and a shift moves
		// scrollOffset by whole pages.
		int intraOffset = scrollX - this.scrollOffset;
		// Only slots marked unrendered are drawn again. Slot i starts at x = (i-1)*pageWidth -
		// intraOffset.
		for( int i = 1; i < this.bitmaps.length; i++ ) {
			if( !this.rendered[i] ) {
				this.canvas.setBitmap( this.bitmaps[i] );
				this.provider.draw( this.canvas, ( i - 1 ) * this.pageWidth - intraOffset );
				this.rendered[i] = true;
			}
		}

		// draw visible portion
		canvas.getClipBounds( this.clipRect );

		// get leftmost pixel
		int leftPixel = this.clipRect.left + intraOffset;
		// get bitmap that contains the leftmost pixel
		int leftBitmap = leftPixel / this.pageWidth + 1;  // +1 because leftmost is skipped
		// get offset of the leftmost pixel into the bitmap
		int leftOffset = leftPixel % this.pageWidth;

		// get rightmost pixel
		int rightPixel = this.clipRect.right + intraOffset - 1;
		// get bitmap that contains the rightmost pixel
		int rightBitmap = rightPixel / this.pageWidth + 1;  // +1 because leftmost is skipped
		// get offset of the rightmost pixel into the bitmap
		int rightOffset = rightPixel % this.pageWidth;

		// Walks the clip range slot by slot, trimming the first and last slots. Clip left 0,
		// intraOffset 30, pageWidth 100 starts in slot 1 at offset 30.
		for( int i = leftBitmap; i <= rightBitmap; i++ ) {
			int pos = ( i - 1 ) * this.pageWidth - intraOffset;
			this.destRect.set(
				i == leftBitmap ? leftOffset : 0,
				this.clipRect.top,
				i == rightBitmap ? (rightOffset + 1) : this.pageWidth,
				this.clipRect.bottom );
			this.srcRect.set(
				this.destRect.left + pos,
				this.destRect.top,
				this.destRect.right + pos,
				this.destRect.bottom );
			canvas.drawBitmap( this.bitmaps[i], this.destRect, this.srcRect, null );
		}
	}

	/**
	 * Rotates into the spare array and swaps the two, so scrolling allocates no arrays.
	 */
	private void shiftBitmaps( int logicalOffset )
	{
		ArrayUtils.rotateInto( this.bitmaps, this.spareBitmaps, logicalOffset );
		Bitmap[] temp = this.bitmaps;
		this.bitmaps = this.spareBitmaps;
		this.spareBitmaps = temp;
		this.scrollOffset -= this.pageWidth * logicalOffset;

		// The rendered flags move with their bitmaps. Vacated slots get false, so the next draw
		// renders them.
		ArrayUtils.shiftFill( this.rendered, logicalOffset, false );
	}
}
