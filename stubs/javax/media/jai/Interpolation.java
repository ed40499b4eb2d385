/*
 * Stand-in for JAI's javax.media.jai.Interpolation: the kind the client asks for, carried as the
 * Java 2D rendering hint it stands for.
 */
package javax.media.jai;

import java.awt.RenderingHints;

public class Interpolation {
	public static final int INTERP_NEAREST = 0;
	public static final int INTERP_BILINEAR = 1;

	final Object hint;

	private Interpolation(Object hint) {
		this.hint = hint;
	}

	public static Interpolation getInstance(int type) {
		return new Interpolation(type == INTERP_BILINEAR ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
				: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}
}
