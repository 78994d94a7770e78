/*
 * EditText that blocks automatic scrolling while the framework pre-draws, lays out or changes
 * focus. lockDepth counts how many of those calls are active, and while it is above zero scrollTo
 * and bringPointIntoView do nothing. Only scrolls requested outside those calls, such as the one
 * from selectRange, move the view.
 */
package com.valvatra.WorkAudioBook.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.Selection;
import android.util.AttributeSet;
import android.widget.EditText;

@SuppressWarnings( "unused" )
public class SelectableEditText extends EditText
{
	/**
	 * A counter rather than a flag, so nested locked calls release the lock only when the
	 * outermost one returns.
	 */
	private int lockDepth;

	//region Initialization
	public SelectableEditText( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}
	//endregion

	//region View management overrides
	@Override
	public boolean bringPointIntoView( int offset )
	{
		if( this.lockDepth > 0 )
			return false;
		return super.bringPointIntoView( offset );
	}

	@Override
	public boolean onPreDraw()
	{
		this.lockDepth++;
		boolean result = super.onPreDraw();
		this.lockDepth--;
		return result;
	}

	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom )
	{
		this.lockDepth++;
		super.onLayout( changed, left, top, right, bottom );
		this.lockDepth--;
	}

	@Override
	public void scrollTo( int x, int y )
	{
		if( this.lockDepth > 0 )
			return;
		super.scrollTo( x, y );
	}

	@Override
	protected void onFocusChanged( boolean focused, int direction, Rect previouslyFocusedRect )
	{
		this.lockDepth++;
		super.onFocusChanged( focused, direction, previouslyFocusedRect );
		this.lockDepth--;
	}
	//endregion

	//region Selection management
	public void clearSelection()
	{
		Selection.removeSelection( getText() );
	}

	public void selectRange( int start, int end )
	{
		// An empty range removes the selection instead of placing a cursor.
		if( start == end )
			clearSelection();
		else {
			setSelection( start, end );
			bringPointIntoView( end );
		}
	}
	//endregion
}
