/*
 * Draws a map marker pop-up into a power-of-two texture bitmap. The pop-up is a rounded, bordered
 * box with a title line, optional newline-separated description lines, and a downward triangle
 * under its bottom edge. The first drawMarkerLabel call runs measure, which sizes the box from the
 * text bounds and keeps the sizes and the Paint in fields; later calls reuse them and only redraw.
 * The Paint leaves measure set to the description alignment. drawMarkerLabel restores that
 * alignment after drawing the title and uses it to pick the description x position.
 */
package com.renvinor.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renvinor.components.TextureInfo;
import com.renvinor.style.LabelStyle;

/**
 * This class handles the drawing of title and description. <br />
 * 
 * The annotation style can be customized with LabelStyle to match with the other GUI elements of the map application. <br />
 * 
 * If the default style is not suitable, then one can create his own annotation rendering class by extending the Label class.
 */

public class DefaultLabel extends Label {
	/**
	 * Shared style for the constructors that take no LabelStyle, built with every builder default.
	 */
	private final static LabelStyle DEFAULT_STYLE = LabelStyle.builder().build();

	private final String title;
	private final String description;
	private int titleHeight;
	private int descriptionHeight;
	private int descriptionWidth;

	private int width;
	private int height;
	private final LabelStyle style;
	/**
	 * Stays null until measure runs; drawMarkerLabel relies on that to measure once, on the first
	 * draw.
	 */
	private Paint paint = null;

	public DefaultLabel(String title, String descr, LabelStyle style) {
		this.title = title;
		this.description = descr;
		this.style = style;
	}

	public DefaultLabel(String title) {
		this(title, null, DEFAULT_STYLE);
	}

	public DefaultLabel(String title, String description) {
		this(title, description, DEFAULT_STYLE);
	}

	public DefaultLabel(String title, String description, Align descriptionAlign) {
		// Builds a fresh style that differs from the defaults only in description alignment.
		this(title, description, LabelStyle.builder().setDescriptionAlign(descriptionAlign).build());
	}

	/**
	 * Returns the annotation title.
	 * 
	 * @return title label
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the annotation description.
	 * 
	 * @return description label
	 */
	public String getDescription() {
		return description;
	}

	/*
	 * Method for defining label sizes.
	 */
	private void measure() {
		// The text alignment set here is the description alignment and is left on the Paint,
		// because drawMarkerLabel reads it back to place the description lines.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(style.descriptionAlign);
		paint.setStyle(Paint.Style.FILL);

		paint.setTypeface(style.titleFont);
		paint.setTextSize(style.titleSize);

		Rect bounds = new Rect();
		paint.getTextBounds(title, 0, title.length(), bounds);
		titleHeight = bounds.height();
		if (description != null) {
			paint.setTypeface(style.descriptionFont);
			paint.setTextSize(style.descriptionSize);

			String[] lines = description.split("\n");
			Rect lineBounds = new Rect();
			int textHeight = 0;
			int textWidth = 0;
			for (String line : lines) {
				paint.getTextBounds(line, 0, line.length(), lineBounds);
				textHeight += lineBounds.height();
				textWidth = Math.max(textWidth, lineBounds.width());
			}

			descriptionHeight = textHeight;
			descriptionWidth = textWidth;

			this.width = Math.max(bounds.width(), descriptionWidth) + style.edgePadding * 2;
			this.height = bounds.height() + descriptionHeight + (style.edgePadding * 2) + (lines.length * style.linePadding);
		} else {
			descriptionHeight = 0;
			descriptionWidth = 0;

			this.width = bounds.width() + style.edgePadding * 2;
			this.height = bounds.height() + style.edgePadding * 2;

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renvinor.ui.Label#drawMarkerLabel()
	 */
	@Override
	public TextureInfo drawMarkerLabel() {
		if (paint == null) {
			measure();
		}
		// Extra rows below the box leave room for the pointer triangle. It starts borderSize above
		// the box bottom, so only triangleSize minus borderSize of it sticks out, and nothing is
		// added when the border is at least as large as the triangle.
		TextureInfo textInfo = getTextureInfo(width, height + Math.max(0, style.triangleSize - style.borderSize));
		Canvas canvas = new Canvas(textInfo.bitmap);

		// background and border
		paint.setColor(style.borderColor);
		canvas.drawRoundRect(new RectF(0, 0, width, height), style.roundedOutside, style.roundedOutside, paint);
		paint.setColor(style.backgroundColor);
		canvas.drawRoundRect(new RectF(style.borderSize, style.borderSize, width - style.borderSize, height - style.borderSize),
				style.roundedInside, style.roundedInside, paint);

		// triangle
		Path triangle = new Path();
		triangle.moveTo(0, 0);
		triangle.lineTo(style.triangleSize, 0);
		triangle.lineTo(style.triangleSize / 2, style.triangleSize);
		triangle.lineTo(0, 0);

		// The inner triangle is inset by 1.4 times the border, cut to a whole number (borderSize 3
		// gives 4), so the border colour shows along its slanted sides; its tip is raised by 1.5
		// times that inset.
		float borderThickness = (int) (style.borderSize * 1.4);
		Path innerTriangle = new Path();
		innerTriangle.moveTo(borderThickness, 0);
		innerTriangle.lineTo(style.triangleSize - borderThickness, 0);
		innerTriangle.lineTo(style.triangleSize / 2, style.triangleSize - 1.5f * borderThickness);
		innerTriangle.lineTo(borderThickness, 0);

		// Moves the origin so the triangle is centred horizontally and overlaps the bottom border,
		// where its background fill hides the border line at the joint; setMatrix(null) below
		// undoes the shift before text is drawn.
		canvas.translate(width / 2 - style.triangleSize / 2, height - style.borderSize);
		paint.setColor(style.borderColor);
		canvas.drawPath(triangle, paint);
		paint.setColor(style.backgroundColor);
		canvas.drawPath(innerTriangle, paint);
		canvas.setMatrix(null);

		// text
		paint.setColor(style.titleColor);
		paint.setTypeface(style.titleFont);
		paint.setTextSize(style.titleSize);
		// Saves the description alignment that measure left on the Paint, so it survives the title
		// being drawn with its own alignment.
		Align alignment = paint.getTextAlign();
		paint.setTextAlign(style.titleAlign);
		// The title baseline sits edgePadding plus the measured title height below the top edge.
		canvas.drawText(title, width / 2, style.edgePadding + titleHeight, paint);
		paint.setTextAlign(alignment);

		if (description != null) {
			paint.setColor(style.descriptionColor);
			paint.setTypeface(style.descriptionFont);
			paint.setTextSize(style.descriptionSize);

			// Left alignment anchors at the inner padding, centre at the middle and right at the
			// inner padding from the right edge, matching how Paint anchors text for each Align.
			int x = style.edgePadding;
			if (Align.CENTER.equals(paint.getTextAlign())) {
				x = width / 2;
			} else if (Align.RIGHT.equals(paint.getTextAlign())) {
				x = width - style.edgePadding;
			}
			drawDescriptionLines(canvas, paint, description, x, style.edgePadding + titleHeight);
		}
		return textInfo;
	}

	/**
	 * Each baseline goes below the previous one by that line's own measured height plus
	 * linePadding, starting from the title baseline y. Line heights may therefore differ, and the
	 * total matches the height that measure reserved.
	 */
	private void drawDescriptionLines(Canvas canvas, Paint paint, String description, int x, int y) {
		Rect bounds = new Rect();
		String[] lines = description.split("\n");
		int height = 0;
		for (int i = 0; i < lines.length; i++) {
			paint.getTextBounds(lines[i], 0, lines[i].length(), bounds);
			height += bounds.height() + style.linePadding;
			canvas.drawText(lines[i], x, y + height, paint);
		}
	}

}
