/*
 * Static helpers that draw red marks over an image-sized area: a thick diagonal cross, an
 * exclamation mark, or a two-pixel frame. The image is used only for its width and height. Each
 * leaves the Graphics color set to red.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public class TyphoonPaint {
    
    public TyphoonPaint() { }
    
    protected static void paintCross(Graphics g, BufferedImage image) {
	g.setColor(Color.RED);
	for (int i = 0; i < 3; i++) {
            // For a width of 32, each line runs from x=i to x=30+i for i = 0..2, so three adjacent
            // lines form one thick stroke.
            g.drawLine(i, 0, image.getWidth() - 2 + i, image.getHeight());
            g.drawLine(i, image.getHeight(), image.getWidth() - 2 + i, 0);
        }
    }
    
    protected static void paintExclamation(Graphics g, BufferedImage image) {
	g.setColor(Color.RED);
	g.fillRect(image.getWidth() / 2 - 1, 1, 3, image.getHeight() - 6);
	g.drawLine(image.getWidth() / 2, 0, image.getWidth() / 2, image.getHeight() - 4);
	g.fillRect(image.getWidth() / 2 - 1, image.getHeight() - 3, 3, 3);
    }
    
    protected static void paintRect(Graphics g, BufferedImage image) {
	g.setColor(Color.RED);
	for (int i = 0; i < 2; i++) 
	    g.drawRect(i, i, image.getWidth() -1 - i*2, image.getHeight() - 1 - i*2);
    }
}
