/*
 * Builds Paint and GradientDrawable objects and draws lines, bars and frames on a Canvas from
 * integer pixel coordinates. The drawing helpers take inclusive end coordinates and add one
 * wherever the Canvas call expects an exclusive right or bottom edge, so a range from 3 to 5
 * covers three pixels.
 */
package com.valvatra.WorkAudioBook.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

public final class PaintUtils
{
	public static Paint createStrokePaint( int color, int width, PathEffect effect )
	{
		Paint paint = new Paint();
		paint.setColor( color );
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth( width );
		paint.setPathEffect( effect );
		return paint;
	}

	public static Paint createFillPaint( int color )
	{
		Paint paint = new Paint();
		paint.setColor( color );
		paint.setStyle( Paint.Style.FILL );
		return paint;
	}

	public static Paint createFilteredFillPaint( int color, ColorFilter filter )
	{
		Paint paint = new Paint();
		paint.setColor( color );
		paint.setStyle( Paint.Style.FILL );
		paint.setColorFilter( filter );
		return paint;
	}

	public static Paint createTextPaint( int color, Typeface typeface, float size )
	{
		// The text paint is the only one here that turns on anti-aliasing.
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		paint.setColor( color );
		paint.setStyle( Paint.Style.FILL );
		paint.setTypeface( typeface );
		paint.setTextSize( size );
		return paint;
	}

	public static GradientDrawable createRoundedDrawable( int fillColor, int strokeWidth, int strokeColor, int cornerRadiusPx )
	{
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor( fillColor );
		// A stroke width or corner radius of zero or less leaves the drawable's default, which is
		// no outline and square corners.
		if( strokeWidth > 0 )
			drawable.setStroke( strokeWidth, strokeColor );
		if( cornerRadiusPx > 0 )
			drawable.setCornerRadius( cornerRadiusPx );
		return drawable;
	}

	public static void fillRect( Canvas c, Paint p, int x1, int y1, int x2, int y2 )
	{
		// inclusive coordinates; drawRect takes exclusive right and bottom
		c.drawRect( x1, y1, x2 + 1, y2 + 1, p );
	}

	/**
	 * Draws four bars of the given thickness inside the inclusive rectangle, so each corner is
	 * painted twice. Example: with x1 0, x2 9 and thickness 2, the right bar starts at 9 - 2 + 1 =
	 * 8 and covers columns 8 and 9.
	 */
	public static void drawFrame( Canvas canvas, Paint paint, int x1, int y1, int x2, int y2, int thickness )
	{
		drawVerticalBar( canvas, paint, x1, y1, y2, thickness );
		drawVerticalBar( canvas, paint, x2 - thickness + 1, y1, y2, thickness );
		drawHorizontalBar( canvas, paint, y1, x1, x2, thickness );
		drawHorizontalBar( canvas, paint, y2 - thickness + 1, x1, x2, thickness );
	}

	public static void drawVerticalLine( Canvas canvas, Paint paint, int x, int y1, int y2 )
	{
		if( canvas.isHardwareAccelerated() )
		{
			// hardware-accelerated canvas: draw as a path through the pixel centres
			Path path = new Path();
			path.moveTo( x + 0.5f, y1 - 0.5f );
			path.lineTo( x + 0.5f, y2 + 1 + 0.5f );
			canvas.drawPath( path, paint );
		}
		else
		{
			// In software drawing the line runs from y1 to y2 + 1 so that the end pixel y2 is
			// included.
			canvas.drawLine( (float)x, y1, (float)x, y2 + 1, paint );
		}
	}

	public static void drawVerticalBar( Canvas canvas, Paint paint, int left, int yMin, int yMax, int thickness )
	{
		// Covers columns left to left + thickness - 1 and rows yMin to yMax, both inclusive.
		canvas.drawRect( left, yMin, left + thickness, yMax + 1, paint );
	}

	public static void drawHorizontalBar( Canvas canvas, Paint paint, int top, int xMin, int xMax, int thickness )
	{
		canvas.drawRect( xMin, top, xMax + 1, top + thickness, paint );
	}
}
