package com.renvinor.geometry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.TextureInfo;
import com.renvinor.projections.Projection;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A text label drawn at a point, either at its own position or attached to a base element. Its
 * measured size and texture live in TextInternalState and are rebuilt only when the text or its
 * style changes.
 */
public class Text extends VectorElement {
	
	/**
	 * Instantiates a stand-alone text object.
	 *
	 * @param mapPos
	 *            Initial position for this text in layer projection coordinates.
	 * @param text
	 *            Text string to display.
	 * @param style
	 *            Style used for all layer zoom levels.
	 * @param metaData
	 *            Meta data associated with this text. Can be for example a string or a
	 *            HashMap. Can be null.
	 */
	public Text(MapPos mapPos, String text, TextStyle style, Object metaData) {
		this(mapPos, text, new StyleSet<TextStyle>(style), metaData);
	}
	
	/**
	 * Instantiates a stand-alone text object.
	 *
	 * @param mapPos
	 *            Initial position for this text in layer projection coordinates.
	 * @param text
	 *            Text string to display.
	 * @param styleSet
	 *            Style set that defines styles for various layer zoom levels.
	 * @param metaData
	 *            Meta data associated with this text. Can be for example a string or a
	 *            HashMap. Can be null.
	 */
	public Text(MapPos mapPos, String text, StyleSet<TextStyle> styleSet, Object metaData) {
		super(null, styleSet, metaData);
		
		this.mapPos = mapPos;
		this.baseElement = null;
		this.text = text;
	}
	
	/**
	 * Instantiates a text object attached to another object.
	 *
	 * @param baseElement
	 *            Element to which the text is attached.
	 * @param text
	 *            Text string to display.
	 * @param style
	 *            Style used for all layer zoom levels.
	 * @param metaData
	 *            Meta data associated with this text. Can be for example a string or a
	 *            HashMap. Can be null.
	 */
	public Text(BaseElement baseElement, String text, TextStyle style, Object metaData) {
		this(baseElement, text, new StyleSet<TextStyle>(style), metaData);
	}
	
	/**
	 * Instantiates a text object attached to another object.
	 *
	 * @param baseElement
	 *            Element to which the text is attached.
	 * @param text
	 *            Text string to display.
	 * @param styleSet
	 *            Style set that defines styles for various layer zoom levels.
	 * @param metaData
	 *            Meta data associated with this text. Can be for example a string or a
	 *            HashMap. Can be null.
	 */
	public Text(BaseElement baseElement, String text, StyleSet<TextStyle> styleSet, Object metaData) {
		super(null, styleSet, metaData);
		
		// An attached text has no position of its own, so NaN marks the position as unset until
		// placement supplies one through updateInternalPlacement.
		this.mapPos = new MapPos(Double.NaN, Double.NaN);
		this.baseElement = baseElement;
		this.text = text;
	}
	
	/**
	 * Returns the current style set for the text. Can be null.
	 *
	 * @return Style set for all layer zoom levels.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public StyleSet<TextStyle> getStyleSet() {
		return (StyleSet<TextStyle>) styleSet;
	}
	
	/**
	 * Sets the new style for the text.
	 *
	 * @param style
	 *            Style for all layer zoom levels.
	 */
	public void setStyle(TextStyle style) {
		setStyleSet(new StyleSet<TextStyle>(style));
	}
	
	/**
	 * Sets the style set for the text.
	 *
	 * @param styleSet
	 *            Style set for all layer zoom levels.
	 */
	public void setStyleSet(StyleSet<TextStyle> styleSet) {
		// Throws NullPointerException on a null style set. An equal set skips the refresh, so
		// setting the same styles again costs no re-render.
		if (!styleSet.equals(this.styleSet)) {
			this.styleSet = styleSet;
			refresh();
		}
	}
	
	/**
	 * Gets the base object for this text.
	 *
	 * @return Base object that this text is attached to. Can be null.
	 */
	public BaseElement getBaseElement() {
		return baseElement;
	}
	
	/**
	 * Sets the base object for this text.
	 *
	 * @param baseElement
	 *            New base object. Can be null.
	 */
	public void setBaseElement(BaseElement baseElement) {
		// This compares references, so an equal but distinct base element still notifies the
		// layer.
		if (baseElement != this.baseElement) {
			this.baseElement = baseElement;
			notifyLayer();
		}
	}
	
	/**
	 * Gets the currently set map position for this text.
	 *
	 * @return This text position. If the text was created attached to a base object, NaN
	 *         coordinates are returned.
	 */
	public MapPos getMapPos() {
		return mapPos;
	}
	
	/**
	 * Sets the position for this text.
	 *
	 * @param mapPos
	 *            New position for this text.
	 */
	public void setMapPos(MapPos mapPos) {
		// Throws on a null position. An equal position does not notify the layer.
		if (!mapPos.equals(this.mapPos)) {
			this.mapPos = mapPos;
			notifyLayer();
		}
	}
	
	/**
	 * Gets the rotation of the text in degrees.
	 *
	 * @return Rotation of the text in degrees.
	 */
	public float getRotation() {
		return rotation;
	}
	
	/**
	 * Sets the rotation of the text in degrees.
	 *
	 * @param rotation
	 *            New rotation of the text in degrees.
	 */
	public void setRotation(float rotation) {
		if (rotation != this.rotation) {
			this.rotation = rotation;
			notifyLayer();
		}
	}
	
	/**
	 * Gets the currently shown text string.
	 *
	 * @return String object describing the currently shown message.
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Sets a new text string for the label.
	 *
	 * @param text
	 *            New text string for the label.
	 */
	public void setText(String text) {
		// Throws on null text. A change calls refresh, which recomputes the size and drops the
		// texture.
		if (!text.equals(this.text)) {
			this.text = text;
			refresh();
		}
	}
	
	@Override
	public synchronized void setActiveStyle(int zoom) {
		TextInternalState internalState = getInternalState();
		if (internalState != null) {
			TextStyle prevStyle = (TextStyle) internalState.activeStyle;
			// A hidden element, or a zoom with no style in the set, gets a null style, which
			// clears the texture as well as the style.
			TextStyle style = visible ? (TextStyle) styleSet.getZoomStyle(zoom) : null;
			if (style == null) {
				clearActiveStyle();
			} else {
				// The size depends only on color, font, size and string, so any other style change
				// keeps the measured size and the texture.
				boolean textDirty = prevStyle == null || !style.color.equals(prevStyle.color) || !style.font.equals(prevStyle.font)
						|| style.size != prevStyle.size;
				// This compares references. An equal string held by a different object still
				// counts as changed and causes a re-measure.
				if (internalState.text != text) {
					textDirty = true;
				}
				
				if (textDirty) {
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setTextAlign(Paint.Align.LEFT);
					paint.setTypeface(style.font);
					paint.setTextSize(style.size);
					Paint.FontMetrics fm = paint.getFontMetrics();
					// The 4 pixels of padding give the 2-pixel inset on each side that
					// createTexture draws with. The same formula must stay in step here so the
					// measured size matches the texture.
					float textWidth = paint.measureText(text) + 4;
					float textHeight = -fm.ascent + fm.descent + 4;
					
					internalState.text = this.text;
					// Pixel size is scaled to map units by 0.006 * 500000 = 3000. For example, a
					// 40 px wide text becomes 120000 units.
					internalState.textWidth = (textWidth) * 0.006f * 500000;
					internalState.textHeight = (textHeight) * 0.006f * 500000;
					// Dropping the texture here makes getTextureInfo redraw it lazily with the new
					// style on next use.
					internalState.releaseTextureInfo();
				}
				
				internalState.zoom = zoom;
				internalState.activeStyle = style;
			}
		}
	}
	
	public synchronized void clearActiveStyle() {
		TextInternalState internalState = getInternalState();
		if (internalState != null) {
			internalState.releaseTextureInfo();
			internalState.zoom = 0;
			internalState.activeStyle = null;
		}
	}
	
	/**
	 * Updates the placement of the text from a position in internal coordinates.
	 *
	 * @param internalPos
	 *            New text position in internal map coordinates.
	 * @param rotation
	 *            New text rotation in degrees.
	 */
	public synchronized void updateInternalPlacement(MapPos internalPos, float rotation) {
		// This requires an attached layer. The user-facing position is updated together with the
		// internal one, so both agree.
		mapPos = layer.getProjection().fromInternal(internalPos.x, internalPos.y);
		this.rotation = rotation;
		// The new state is built only once a state exists, so placement before the element is
		// attached just records the position.
		if (internalState != null) {
			Envelope envelope = new Envelope(internalPos.x, internalPos.y);
			setTextInternalState(new TextInternalState(internalPos, rotation, envelope));
		}
	}
	
	protected static TextureInfo createTexture(String text, TextStyle style) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTypeface(style.font);
		paint.setTextSize(style.size);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float textWidthActual = paint.measureText(text) + 4.0f;
		float textHeightActual = -fm.ascent + fm.descent + 4.0f;
		// The bitmap is rounded up to powers of two, and the UVs cover only the drawn part. For
		// example, 100x30 px text uses a 128x32 bitmap with endU=100/128 and startV=30/32.
		int legalTextureWidth = Utils.upperPow2((int) textWidthActual);
		int legalTextureHeight = Utils.upperPow2((int) textHeightActual);
		float startU = 0.0f;
		// V is flipped: the bottom row gets startV and the top row gets 0, matching the vertex
		// order in uvs.
		float startV = textHeightActual / legalTextureHeight;
		float endU = textWidthActual / legalTextureWidth;
		float endV = 0.0f;
		float[] uvs = new float[] { startU, startV, endU, startV, startU, endV, endU, endV };
		
		Bitmap bitmap = Bitmap.createBitmap(legalTextureWidth, legalTextureHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setColor(Color.WHITE);
		
		// The white 4 px stroke is drawn first and the colored fill over it, giving an outline
		// halo. Swapping the order would hide the fill.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4f);
		
		// The baseline is placed at -ascent plus the 2 px top inset, so ascenders start inside the
		// padding.
		canvas.drawText(text, 2, -fm.ascent + 2, paint);
		
		paint.setColor(style.color.colorInt);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, 2, -fm.ascent + 2, paint);
		
		return new TextureInfo(bitmap, uvs, (textWidthActual) * 0.006f * 500000, (textHeightActual) * 0.006f * 500000); // OPTIMIZE get rid of constants
	}
	
	@Override
	public TextInternalState getInternalState() {
		return (TextInternalState) internalState;
	}
	
	/**
	 * The measured text, size and texture carry over to the replacement state so a move does not
	 * force a re-measure or redraw. The base class also carries over the zoom and active style.
	 */
	protected void setTextInternalState(TextInternalState newInternalState) {
		TextInternalState prevInternal = getInternalState();
		if (prevInternal != null) {
			newInternalState.text = prevInternal.text;
			newInternalState.textWidth = prevInternal.textWidth;
			newInternalState.textHeight = prevInternal.textHeight;
			newInternalState.texture = prevInternal.texture;
		}
		super.setInternalState(newInternalState);
	}
	
	@Override
	public void calculateInternalState() {
		// The base element is projected first so its internal coordinates are current before this
		// state is built.
		if (baseElement != null) {
			baseElement.updateInternal(layer.getProjection());
		}
		MapPos internalMapPos = layer.getProjection().toInternal(mapPos.x, mapPos.y);
		Envelope envelope = new Envelope(internalMapPos.x, internalMapPos.y);
		setTextInternalState(new TextInternalState(internalMapPos, rotation, envelope));
	}
	
	@Override
	public MapPos calculateInternalClickPos(MapPos clickPos) {
		TextInternalState internalState = getInternalState();
		return internalState != null ? internalState.mapPos : null;
	}
	
	
	private BaseElement baseElement;
	
	private MapPos mapPos;
	
	private String text;
	
	private float rotation; // rotation around center

	public static class TextInternalState extends InternalState {
		
		TextInternalState(MapPos mapPos, float rotationDeg, Envelope envelope) {
			super(envelope);
			this.mapPos = mapPos;
			this.rotationDeg = rotationDeg;
		}
		
		/**
		 * The texture is created lazily and cached. It returns null while no style is active.
		 */
		public synchronized TextureInfo getTextureInfo() {
			TextStyle style = (TextStyle) activeStyle;
			if (style == null) {
				return null;
			}
			TextureInfo texture = this.texture;
			if (texture == null) {
				texture = createTexture(text, style);
				this.texture = texture;
			}
			return texture;
		}
		
		public synchronized void releaseTextureInfo() {
			TextureInfo texture = this.texture;
			if (texture != null) {
				this.texture = null;
				// The bitmap is recycled while locking on the texture, so a renderer that locks
				// the same object does not use it mid-recycle.
				synchronized (texture) {
					texture.bitmap.recycle();
				}
			}
		}
		
		public final MapPos mapPos;
		public final float rotationDeg;
		public String text;
		public float textWidth;
		public float textHeight;
		private volatile TextureInfo texture;
	}
	
	public abstract static class BaseElement {
		protected abstract void updateInternal(Projection projection);
	}
	
	public static class BasePoint extends BaseElement {
		
		/**
		 * Instantiates a base point and assigns it MapPos.
		 *
		 * @param mapPos
		 *            Position for this point in layer projection coordinates.
		 */
		public BasePoint(MapPos mapPos) {
			this.mapPos = mapPos;
		}
		
		@Override
		protected void updateInternal(Projection projection) {
			mapPosInternal = projection.toInternal(mapPos.x, mapPos.y);
		}
		
		
		public final MapPos mapPos;
		public MapPos mapPosInternal;
	}
	
	public static class BaseLine extends BaseElement {
		
		public BaseLine(List<MapPos> mapPoses) {
			// The list is copied so that later changes to the caller's list do not change the
			// line.
			this.mapPoses = new ArrayList<MapPos>(mapPoses);
		}
		
		@Override
		protected void updateInternal(Projection projection) {
			// A new list is built on each projection, so readers holding the previous list never
			// see it change.
			mapPosesInternal = new ArrayList<MapPos>();
			for (MapPos mapPos : mapPoses) {
				MapPos mapPosInternal = projection.toInternal(mapPos.x, mapPos.y);
				mapPosesInternal.add(mapPosInternal);
			}
		}
		
		public final List<MapPos> mapPoses;
		public List<MapPos> mapPosesInternal;
	}
}
