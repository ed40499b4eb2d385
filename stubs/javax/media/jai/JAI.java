/*
 * Stand-in for JAI's javax.media.jai.JAI: only the "scale" operation the client uses (source,
 * x scale, y scale, x translation, y translation, interpolation), done by Java 2D.
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

public class JAI {

	public static RenderedOp create(String operation, ParameterBlock params) {
		if (!"scale".equalsIgnoreCase(operation))
			throw new IllegalArgumentException(operation);
		BufferedImage image = (BufferedImage) params.getSource(0);
		float xScale = params.getFloatParameter(0), yScale = params.getFloatParameter(1);
		BufferedImage result = new BufferedImage(Math.max(1, Math.round(image.getWidth() * xScale)),
				Math.max(1, Math.round(image.getHeight() * yScale)), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, ((Interpolation) params.getObjectParameter(4)).hint);
		g.drawImage(image, new AffineTransform(xScale, 0, 0, yScale, params.getFloatParameter(2),
				params.getFloatParameter(3)), null);
		g.dispose();
		return new RenderedOp(result);
	}
}
