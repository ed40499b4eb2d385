/*
 * Stand-in for JAI's javax.media.jai.operator.JPEGDescriptor: decodes a JPEG stream with ImageIO.
 */
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.media.jai.RenderedOp;

public class JPEGDescriptor {

	public static RenderedOp create(InputStream stream, RenderingHints hints) {
		try {
			// Accepts any format ImageIO reads, unlike JAI's JPEG-only decoder; hints are ignored.
			BufferedImage image = ImageIO.read(stream);
			if (image == null)
				throw new IOException("not a JPEG image");
			return new RenderedOp(image);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
