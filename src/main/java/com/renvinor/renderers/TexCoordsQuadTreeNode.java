/*
 * Builds a fixed-depth quadtree of texture-coordinate quads over the unit square, where each child
 * covers one quarter of its parent's rectangle. The public constructor builds the whole tree at
 * once, and calculateTBOs must run before any texBuf is read, since texBuf stays null until it is
 * filled. RasterCullThread descends it with getChild to draw a quarter, sixteenth and so on of a
 * cached ancestor texture in place of a missing tile.
 */
package com.renvinor.renderers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TexCoordsQuadTreeNode {
  public final float[] coords;
  public FloatBuffer texBuf;

  public final float minX;
  public final float minY;
  public final float size;

  public final TexCoordsQuadTreeNode topLeft;
  public final TexCoordsQuadTreeNode topRight;
  public final TexCoordsQuadTreeNode bottomRight;
  public final TexCoordsQuadTreeNode bottomLeft;
  public final TexCoordsQuadTreeNode parent;

  private TexCoordsQuadTreeNode(TexCoordsQuadTreeNode parent, int nodeType, int depth) {
    this.parent = parent;
    // A child's side is half its parent's; e.g. nodeType 2 under the root gives size 0.5 and minX
    // = minY = 0.5, so its quad spans 0.5 to 1 on both axes.
    size = (parent.size / 2.0f);
    switch (nodeType) {
      case 0:
        minX = parent.minX;
        minY = parent.minY;
        break;
      case 1:
        minX = parent.minX + size;
        minY = parent.minY;
        break;
      case 2:
        minX = parent.minX + size;
        minY = parent.minY + size;
        break;
      // Any nodeType other than 0, 1 or 2 falls through to the bottom-left quarter, matching
      // getChild's default.
      default:
      case 3:
        minX = parent.minX;
        minY = parent.minY + size;
        break;
    }
    coords = new float[] {
        minX           , minY + size,
        minX + size    , minY + size,
        minX           , minY,
        minX + size    , minY
    };
    if (depth > 1) {
      topLeft = new TexCoordsQuadTreeNode(this, 0, depth - 1);
      topRight = new TexCoordsQuadTreeNode(this, 1, depth - 1);
      bottomRight = new TexCoordsQuadTreeNode(this, 2, depth - 1);
      bottomLeft = new TexCoordsQuadTreeNode(this, 3, depth - 1);
    }
    else {
      topLeft = null;
      topRight = null;
      bottomRight = null;
      bottomLeft = null;
    }
  }
  
  public TexCoordsQuadTreeNode(int depth) {
    parent = null;
    coords = new float[] {
        0.0f, 1.0f,
        1.0f, 1.0f,
        0.0f, 0.0f,
        1.0f, 0.0f
    };
    minX = 0.0f;
    minY = 0.0f;
    this.size = 1.0f;
    // A depth of 1 or less makes the root a leaf; depth d yields d levels.
    if (depth > 1) {
      topLeft = new TexCoordsQuadTreeNode(this, 0, depth - 1);
      topRight = new TexCoordsQuadTreeNode(this, 1, depth - 1);
      bottomRight = new TexCoordsQuadTreeNode(this, 2, depth - 1);
      bottomLeft = new TexCoordsQuadTreeNode(this, 3, depth - 1);
    }
    else {
      topLeft = null;
      topRight = null;
      bottomRight = null;
      bottomLeft = null;
    }
  }
  
  public void calculateTBOs(GL10 gl) {
    // A direct buffer in native byte order holds the eight floats at four bytes each; its position
    // is reset to 0 so readers start at the first coordinate.
    ByteBuffer texBB = ByteBuffer.allocateDirect(coords.length * Float.SIZE / 8);
    texBB.order(ByteOrder.nativeOrder());
    texBuf = texBB.asFloatBuffer();
    texBuf.put(coords);
    ((Buffer) texBuf).position(0);
    if (topLeft != null) {
      topLeft.calculateTBOs(gl);
      topRight.calculateTBOs(gl);
      bottomRight.calculateTBOs(gl);
      bottomLeft.calculateTBOs(gl);
    }
  }
  
  public TexCoordsQuadTreeNode getChild(int nodeType) {
    switch (nodeType) {
      case 0: return topLeft;
      case 1: return topRight;
      case 2: return bottomRight;
      default: return bottomLeft;
    }
  }
}
