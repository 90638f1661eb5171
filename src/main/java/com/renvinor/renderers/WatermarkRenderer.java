/*
 * Draws a bitmap as a textured quad placed directly in clip coordinates, on top of whatever is
 * already rendered. The constructor fills a fixed quad buffer once. Each draw uploads the bitmap
 * into a padded texture only when a different bitmap object arrives, then replaces both matrix
 * stacks with its own transforms, draws, and pops them again.
 */
package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.renvinor.utils.GLUtils;
import com.renvinor.utils.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class WatermarkRenderer {
    /**
     * -1 means no texture is uploaded yet; draw tests this to decide whether to build one.
     */
    private int glTextureId = -1;

    private Bitmap bitmap;

    private FloatBuffer vertexBuffer;

    private FloatBuffer texCoordBuffer;

    public WatermarkRenderer() {
        // [-1,+1] quad
        float[] verts = new float[] {
                -1, -1, 0,
                +1, -1, 0,
                -1, +1, 0,
                +1, +1, 0
        };

        // 32 / 8 is four bytes per float, and native byte order lets GL read the buffer directly.
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(verts.length * 32 / 8);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexByteBuffer.asFloatBuffer();
        vertexBuffer.put(verts);
        ((Buffer) vertexBuffer).position(0);
    }

    public void draw(GL10 gl, final Bitmap bitmap, final float hAlign, final float vAlign, final float scale, final float aspect) {

        // Bitmaps are compared by reference, so a new bitmap object frees the old texture and
        // forces the rebuild below.
        if (this.bitmap != bitmap && glTextureId != -1) {
            GLUtils.deleteTexture(gl, glTextureId);
            glTextureId = -1;
        }

        if (glTextureId == -1) {
            int textureWidth = Utils.upperPow2(bitmap.getWidth());
            int textureHeight = Utils.upperPow2(bitmap.getHeight());
            Bitmap scaledBitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
            scaledBitmap.setDensity(bitmap.getDensity());

            Canvas canvas = new Canvas(scaledBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);

            // generate texture
            glTextureId = GLUtils.buildMipmaps(gl, scaledBitmap);
            scaledBitmap.recycle();

            // Only the bitmap's part of the padded texture is sampled; for example, a
            // 100-pixel-wide bitmap in a 128-wide texture gives maxU 0.78125.
            float maxU = (float) bitmap.getWidth() / textureWidth;
            float maxV = (float) bitmap.getHeight() / textureHeight;
            // Bottom vertices take maxV and top vertices take 0, so the bitmap's first row is
            // drawn at the top.
            float[] texCoords = new float[] {
                    0, maxV, maxU, maxV, 0, 0, maxU, 0
            };

            ByteBuffer texCoordByteBuffer = ByteBuffer.allocateDirect(texCoords.length * 32 / 8);
            texCoordByteBuffer.order(ByteOrder.nativeOrder());
            texCoordBuffer = texCoordByteBuffer.asFloatBuffer();
            texCoordBuffer.put(texCoords);
            ((Buffer) texCoordBuffer).position(0);

            this.bitmap = bitmap;
        }

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureId);

        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDepthMask(false);
        gl.glAlphaFunc(GL10.GL_GREATER, 0.01f);
        // Source factor ONE expects colors already multiplied by alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        // The longer side maps to scale, then one axis shrinks by aspect; for example, scale 0.5,
        // a 200x100 bitmap and aspect 2 give 0.25 on both axes.
        float baseScale = scale / Math.max(bitmap.getWidth(), bitmap.getHeight());
        float scaleX = baseScale * Math.min(1 / aspect, 1) * bitmap.getWidth();
        float scaleY = baseScale * Math.min(aspect, 1) * bitmap.getHeight();
        // With hAlign 1 the right edge lands at x = 1, with -1 the left edge at -1, and with 0 the
        // quad is centered.
        gl.glTranslatef((1 - scaleX) * hAlign, (1 - scaleY) * vAlign, 0);
        gl.glScalef(scaleX, scaleY, 1);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

        gl.glColor4f(1, 1, 1, 1);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();

        gl.glDepthMask(true);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

}
