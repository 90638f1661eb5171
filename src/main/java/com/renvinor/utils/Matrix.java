package com.renvinor.utils;

/**
 * 4x4 matrix math in the layout of android.opengl.Matrix (column-major: element (row, col) at
 * col * 4 + row), mostly on doubles. Products may write into one of their inputs.
 */
public class Matrix {
	private static void setIdentityM(double[] m) {
		for (int i = 0; i < 16; i++) {
			// The diagonal indices 0, 5, 10 and 15 are the multiples of 5 below 16.
			m[i] = (i % 5 == 0) ? 1 : 0;
		}
	}

	public static void setScaleM(double[] m, double x, double y, double z) {
		setIdentityM(m);
		m[0] = x;
		m[5] = y;
		m[10] = z;
	}

	public static void setTranslateM(double[] m, double x, double y, double z) {
		setIdentityM(m);
		// Translation sits in the last column, indices 12 to 14.
		m[12] = x;
		m[13] = y;
		m[14] = z;
	}

	/**
	 * Rotation by deg degrees about the axis (x, y, z), counter-clockwise looking down the axis.
	 */
	public static void setRotationM(double[] m, double x, double y, double z, double deg) {
		// The axis is normalized, so (0, 0, 2) rotates like (0, 0, 1); a zero axis gives NaN
		// everywhere.
		double len = Math.sqrt(x * x + y * y + z * z);
		x /= len;
		y /= len;
		z /= len;
		double rad = Math.toRadians(deg);
		double s = Math.sin(rad);
		double c = Math.cos(rad);
		double nc = 1 - c;
		// Column-major: m[1] is row 1, column 0. For axis z and 90 degrees, m[1] = 1 and m[4] =
		// -1, so (1, 0, 0) goes to (0, 1, 0).
		m[0] = x * x * nc + c;
		m[1] = y * x * nc + z * s;
		m[2] = x * z * nc - y * s;
		m[3] = 0;
		m[4] = x * y * nc - z * s;
		m[5] = y * y * nc + c;
		m[6] = y * z * nc + x * s;
		m[7] = 0;
		m[8] = x * z * nc + y * s;
		m[9] = y * z * nc - x * s;
		m[10] = z * z * nc + c;
		m[11] = 0;
		m[12] = 0;
		m[13] = 0;
		m[14] = 0;
		m[15] = 1;
	}

	/** result = lhs * rhs */
	public static void multiplyMM(double[] result, int resultOffset, double[] lhs, int lhsOffset, double[] rhs, int rhsOffset) {
		// Built in a temporary, so result may be the same array as lhs or rhs, as concatenateM
		// uses it.
		double[] r = new double[16];
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 4; row++) {
				double sum = 0;
				for (int k = 0; k < 4; k++) {
					// Row row of lhs times column col of rhs.
					sum += lhs[lhsOffset + k * 4 + row] * rhs[rhsOffset + col * 4 + k];
				}
				r[col * 4 + row] = sum;
			}
		}
		System.arraycopy(r, 0, result, resultOffset, 16);
	}

	/** result = lhs * rhs */
	public static void multiplyMM(float[] result, int resultOffset, float[] lhs, int lhsOffset, float[] rhs, int rhsOffset) {
		// Temporary, so result may alias lhs or rhs.
		float[] r = new float[16];
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 4; row++) {
				float sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += lhs[lhsOffset + k * 4 + row] * rhs[rhsOffset + col * 4 + k];
				}
				r[col * 4 + row] = sum;
			}
		}
		System.arraycopy(r, 0, result, resultOffset, 16);
	}

	/** result = m * v, v a 4-vector */
	public static void multiplyMV(double[] result, int resultOffset, double[] m, int mOffset, double[] v, int vOffset) {
		// Temporary, so result may alias v.
		double[] r = new double[4];
		for (int row = 0; row < 4; row++) {
			r[row] = m[mOffset + row] * v[vOffset] + m[mOffset + 4 + row] * v[vOffset + 1] + m[mOffset + 8 + row] * v[vOffset + 2]
					+ m[mOffset + 12 + row] * v[vOffset + 3];
		}
		System.arraycopy(r, 0, result, resultOffset, 4);
	}

	/** result = m * v, v a 4-vector */
	public static void multiplyMV(float[] result, int resultOffset, float[] m, int mOffset, float[] v, int vOffset) {
		float[] r = new float[4];
		for (int row = 0; row < 4; row++) {
			r[row] = m[mOffset + row] * v[vOffset] + m[mOffset + 4 + row] * v[vOffset + 1] + m[mOffset + 8 + row] * v[vOffset + 2]
					+ m[mOffset + 12 + row] * v[vOffset + 3];
		}
		System.arraycopy(r, 0, result, resultOffset, 4);
	}

	/** result = matrices[0] * matrices[1] * ... * matrices[n - 1] */
	public static void concatenateM(double[] result, int resultOffset, double[]... matrices) {
		double[] r = new double[16];
		// An empty list gives the identity.
		setIdentityM(r);
		for (double[] m : matrices) {
			// Multiplied on the right, so the last matrix is the first to act on a vector.
			multiplyMM(r, 0, r, 0, m, 0);
		}
		System.arraycopy(r, 0, result, resultOffset, 16);
	}

	public static void doubleToFloatM(float[] result, int resultOffset, double[] m, int mOffset) {
		for (int i = 0; i < 16; i++) {
			// Values are rounded to float precision.
			result[resultOffset + i] = (float) m[mOffset + i];
		}
	}

	public static void floatToDoubleM(double[] result, int resultOffset, float[] m, int mOffset) {
		for (int i = 0; i < 16; i++) {
			result[resultOffset + i] = m[mOffset + i];
		}
	}

	/**
	 * View matrix of a camera at eye looking at center, as android.opengl.Matrix.setLookAtM.
	 */
	public static void setLookAtM(double[] m, double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ,
			double upX, double upY, double upZ) {
		double fx = centerX - eyeX;
		double fy = centerY - eyeY;
		double fz = centerZ - eyeZ;
		// eye equal to center divides by zero and fills the matrix with NaN.
		double rlf = 1 / Math.sqrt(fx * fx + fy * fy + fz * fz);
		fx *= rlf;
		fy *= rlf;
		fz *= rlf;
		// s = f x up
		double sx = fy * upZ - fz * upY;
		// Zero, and then NaN after normalizing, when up is parallel to the view direction.
		double sy = fz * upX - fx * upZ;
		double sz = fx * upY - fy * upX;
		double rls = 1 / Math.sqrt(sx * sx + sy * sy + sz * sz);
		sx *= rls;
		sy *= rls;
		sz *= rls;
		// u = s x f
		double ux = sy * fz - sz * fy;
		double uy = sz * fx - sx * fz;
		double uz = sx * fy - sy * fx;
		// The rows of the rotation are s, u and -f; column-major storage spreads each row across
		// m[0], m[4], m[8].
		m[0] = sx;
		m[1] = ux;
		m[2] = -fx;
		m[3] = 0;
		m[4] = sy;
		m[5] = uy;
		m[6] = -fy;
		m[7] = 0;
		m[8] = sz;
		m[9] = uz;
		m[10] = -fz;
		m[11] = 0;
		// The translation is minus the rotation times eye; the -f row turns into +f·eye.
		m[12] = -(sx * eyeX + sy * eyeY + sz * eyeZ);
		m[13] = -(ux * eyeX + uy * eyeY + uz * eyeZ);
		m[14] = fx * eyeX + fy * eyeY + fz * eyeZ;
		m[15] = 1;
	}

	/**
	 * Writes the varying elements of a perspective projection (as android.opengl.Matrix.frustumM)
	 * into m; the constant ones (zeros, -1 at index 11) must already be in place.
	 */
	public static void frustumReinitializeM(float[] m, double left, double right, double bottom, double top, double near, double far) {
		// Example: left -1, right 1, near 1 give m[0] = 1; symmetric bounds make m[8] and m[9]
		// zero.
		m[0] = (float) (2 * near / (right - left));
		m[5] = (float) (2 * near / (top - bottom));
		m[8] = (float) ((right + left) / (right - left));
		m[9] = (float) ((top + bottom) / (top - bottom));
		// near 1 and far 3 give m[10] = -2 and m[14] = -3; far equal to near divides by zero.
		m[10] = (float) (-(far + near) / (far - near));
		m[14] = (float) (-2 * far * near / (far - near));
	}
}
