/*
 * Stand-in for JAI's javax.media.jai.RenderedOp (JAI core is not served by any registry reachable
 * here). Only the members the client calls: an image that hands its pixels over as a BufferedImage.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp extends BufferedImage {

	public RenderedOp(BufferedImage image) {
		super(image.getColorModel(), image.getRaster(), image.isAlphaPremultiplied(), null);
	}

	public BufferedImage getAsBufferedImage() {
		return this;
	}
}
