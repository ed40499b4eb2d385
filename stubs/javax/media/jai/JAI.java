/*
 * Stand-in for JAI's javax.media.jai.JAI: only the "scale" operation the client uses (source,
 * x scale, y scale, x translation, y translation, interpolation), done by Java 2D.
 */
package javax.media.jai;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

public class JAI {

	public static RenderedOp create(String operation, ParameterBlock params) {
		if (!"scale".equalsIgnoreCase(operation))
			throw new IllegalArgumentException(operation);
		BufferedImage image = (BufferedImage) params.getSource(0);
		AffineTransform transform = new AffineTransform(params.getFloatParameter(0), 0, 0,
				params.getFloatParameter(1), params.getFloatParameter(2), params.getFloatParameter(3));
		int width = Math.max(1, Math.round(image.getWidth() * params.getFloatParameter(0)));
		int height = Math.max(1, Math.round(image.getHeight() * params.getFloatParameter(1)));
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		if (transform.getDeterminant() != 0)
			new AffineTransformOp(transform, ((Interpolation) params.getObjectParameter(4)).type)
					.filter(image, result);
		return new RenderedOp(result);
	}
}
