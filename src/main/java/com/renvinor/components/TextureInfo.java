package com.renvinor.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.renvinor.utils.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Texture information holder class. Contains the texture bitmap, texture
 * coordinates, size and wrap modes.
 */
public class TextureInfo {
	public final Bitmap bitmap;
	public final float[] texCoords;
	public final float width;
	public final float height;
	/**
	 * Direct buffer in native byte order holding texCoords, positioned at 0 for reading.
	 */
	public final FloatBuffer texCoordBuf;
	public final int wrapS;
	public final int wrapT;
	
	/** clamp wrap mode. **/
	public static final int CLAMP = 0;
	/** repeat wrap mode. **/
	public static final int REPEAT = 1;
	/**
	 * Constructor.
	 * 
	 * @param bitmap
	 *            bitmap to be used
	 * @param texCoords
	 *            texture coordinates corresponding to a normal x,y quad
	 * @param width
	 *            width of the texture in the map coordinates
	 * @param height
	 *            height of the texture in the map coordinates
	 */
	public TextureInfo(final Bitmap bitmap, final float[] texCoords,
			final float width, final float height) {
		this(bitmap, texCoords, width, height, CLAMP, CLAMP);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param bitmap
	 *            bitmap to be used
	 * @param texCoords
	 *            texture coordinates corresponding to a normal x,y quad
	 * @param width
	 *            width of the texture in the map coordinates
	 * @param height
	 *            height of the texture in the map coordinates
	 * @param wrapS
	 *            s wrap mode clamp/repeat
	 * @param wrapT
	 *            t wrap mode clamp/repeat
	 */
	public TextureInfo(final Bitmap bitmap, final float[] texCoords,
			final float width, final float height, final int wrapS, final int wrapT) {
		this.bitmap = bitmap;
		this.width = width;
		this.height = height;
		this.wrapS = wrapS;
		this.wrapT = wrapT;
		// Copied so later changes to the caller's array don't alter this texture's coordinates.
		this.texCoords = texCoords.clone();

		// set texture buffer
		final ByteBuffer texCoordByteBuf = ByteBuffer
				.allocateDirect(texCoords.length * (Float.SIZE / Byte.SIZE));
		// Native order is needed so the floats read back correctly from the direct buffer.
		texCoordByteBuf.order(ByteOrder.nativeOrder());
		this.texCoordBuf = texCoordByteBuf.asFloatBuffer();
		// put advances the position, so it is reset to 0 afterwards so readers start at the first
		// coordinate.
		this.texCoordBuf.put(texCoords);
		((Buffer) this.texCoordBuf).position(0);
	}

	/**
	 * Create a repeating texture from the bitmap scaled to power-of-two
	 * dimensions.
	 * 
	 * @param bitmap
	 *            bitmap to create the info from.
	 * @param pixelSize
	 *            size factor of the texture
	 * @return new texture info
	 */
	public static TextureInfo createScaled(final Bitmap bitmap,
			final float pixelSize) {
		final int oldWidth = bitmap.getWidth();
		final int oldHeight = bitmap.getHeight();
		// For example, a 300x200 bitmap gives a 512x256 texture.
		final int w = Utils.upperPow2(bitmap.getWidth());
		final int h = Utils.upperPow2(bitmap.getHeight());
		// Full 0..1 range, since the scaled bitmap fills the whole power-of-two texture.
		float[] texCoords = new float[] { 0.0f, 1.0f, 1.0f,
				1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
		// The image is stretched to w x h, so the aspect ratio is distorted in pixels. The world
		// height below restores it from the original sizes.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		Bitmap texBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		texBitmap.setDensity(bitmap.getDensity());
		Canvas canvas = new Canvas(texBitmap);
		canvas.drawBitmap(scaled, 0, 0, null);

		// Height keeps the source aspect ratio. For 300x200 it is pixelSize*500000*200/300.
		return new TextureInfo(texBitmap, texCoords, pixelSize * 500000.0f,
				oldHeight * pixelSize / oldWidth * 500000.0f, REPEAT, REPEAT);
	}
	
	/**
	 * Texture with the bitmap placed into a power-of-two bitmap. Sets aspect
	 * ratio automatically.
	 * 
	 * @param bitmap
	 *            bitmap to create the info from.
	 * @param size
	 *            size factor of the texture
	 * @return new texture info
	 */
	public static TextureInfo createFromSize(final Bitmap bitmap, final float size) {
		final int oldWidth = bitmap.getWidth();
		final int oldHeight = bitmap.getHeight();
		final int w = Utils.upperPow2(bitmap.getWidth());
		final int h = Utils.upperPow2(bitmap.getHeight());
		// Fraction of the texture that the unscaled image covers. For 300x200 in 512x256, these
		// are about 0.586 and 0.781.
		final float oldXRange = oldWidth / (float) w;
		final float oldYRange = oldHeight / (float) h;
		float[] texCoords = new float[] { 0.0f, oldYRange, oldXRange,
				oldYRange, 0.0f, 0.0f, oldXRange, 0.0f };

		final Bitmap texBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		texBitmap.setDensity(bitmap.getDensity());
		
		final Canvas canvas = new Canvas(texBitmap);
		// Drawn unscaled at the top-left. The rest of the texture stays transparent, and the
		// texture coordinates crop it out.
		canvas.drawBitmap(bitmap, 0, 0, null);
		
		return new TextureInfo(texBitmap, texCoords, size * 500000.0f,
				size * oldHeight / oldWidth * 500000.0f, CLAMP, CLAMP);
	}
	
	
	
	/**
	 * A ring or circle texture. Pass in texture as width/height ratio that does
	 * not match image ratio, for this to work.
	 * 
	 * @param bitmap
	 *            bitmap to create the info from
	 * @param size
	 *            size factor of the texture
	 * @param ratio
	 *            ratio factor
	 * @return new texture info for ring texture
	 */
	
	public static TextureInfo createFromSizeAndStretch(final Bitmap bitmap, final float size, final float ratio) {
		// Ring texture: the width keeps its fraction of the texture, and T is driven by the ratio
		// instead of the bitmap size.
		final int oldWidth = bitmap.getWidth();
		final int oldHeight = bitmap.getHeight();
		final int w = Utils.upperPow2(bitmap.getWidth());
		final int h = Utils.upperPow2(bitmap.getHeight());
		final float oldXRange = oldWidth / (float) w;

		// here, the ratio can be something else than image w/h
		final float oldYRange = 1 / ratio * oldWidth / oldHeight;
		
		float[] texCoords = new float[] { 0.0f, oldYRange, oldXRange,
				oldYRange, 0.0f, 0.0f, oldXRange, 0.0f };

		// stretch the height to a power of two, keep the width
		final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, oldWidth, h, true);
		
		final Bitmap texBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		texBitmap.setDensity(bitmap.getDensity());
		
		final Canvas canvas = new Canvas(texBitmap);
		canvas.drawBitmap(scaled, 0, 0, null);
		
		// CLAMP on S and REPEAT on T match the coordinates above, where only T may exceed 1.
		return new TextureInfo(texBitmap, texCoords, size * 500000.0f,
				oldHeight * size / oldWidth * 500000.0f, CLAMP, REPEAT);
	}	

}
