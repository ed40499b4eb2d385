/*
 * Stand-in for JAI's javax.media.jai.Interpolation: the bilinear kind that the client asks for,
 * carried as the Java 2D interpolation it stands for.
 */
package javax.media.jai;

import java.awt.image.AffineTransformOp;

public class Interpolation {
	public static final int INTERP_NEAREST = 0;
	public static final int INTERP_BILINEAR = 1;

	final int type;

	private Interpolation(int type) {
		this.type = type;
	}

	public static Interpolation getInstance(int type) {
		return new Interpolation(type == INTERP_BILINEAR ? AffineTransformOp.TYPE_BILINEAR
				: AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
	}
}
