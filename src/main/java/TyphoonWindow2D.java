/*
 * Lays out 2D components on a panel with no layout manager. On each paint, each component's x and
 * y are scaled to the panel's current size and the window image is drawn stretched underneath. The
 * 3D add and addScene do nothing here. After the children are painted, each Monitor2D's camName is
 * written in blue near its top-left corner.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

public class TyphoonWindow2D extends TyphoonWindow {
    
    private ContentPane contentPane;
    
    public TyphoonWindow2D() {
	super();
	// Starts empty; TyphoonWeb.parseStream grows this array and componentCount, and add() below
	// puts each component on the panel.
	components2D = new TyphoonComponent2D[0];
	contentPane = new ContentPane(this);
	this.setContentPane(contentPane);
    }
    
    protected void addScene(String sceneName) { }
    
    protected void add(TyphoonComponent3D item) { }
    
    protected void add(TyphoonComponent2D item) {
        getContentPane().add(item);
    }

    private static class ContentPane extends JPanel {
        final TyphoonWindow2D window;

	public ContentPane(TyphoonWindow2D window) {
            super();
            this.window = window;
            setLayout(null);
        }
            
        public void paint(Graphics g) {
            Dimension d = getSize();
            // координаты объектов заданы в тысячных долях размера окна
            for (int i = 0;i < window.componentCount; i++) {
                // x and y are in thousandths of the panel size, and each component is centered on
                // that point. Example: width 800, x=500, preferred width 40 gives left =
                // 400000/1000 - 20 = 380. Multiplying before dividing keeps the precision of
                // integer division. Setting bounds during paint makes the layout follow resizes.
                window.components2D[i].setBounds(d.width * window.components2D[i].x / 1000 - window.components2D[i].getPreferredSize().width / 2, d.height * window.components2D[i].y / 1000 - window.components2D[i].getPreferredSize().height / 2 + 1, window.components2D[i].getPreferredSize().width, window.components2D[i].getPreferredSize().height);
            }
            if (window.image != null) {
                // With an image, JPanel's own paint is skipped, so the image serves as the
                // background and the children are drawn over it.
                g.drawImage(window.image, 0, 0, d.width, d.height, this);
                paintChildren(g);
            } else super.paint(g);
        }
            
        public void paintChildren(Graphics g) {
            super.paintChildren(g);
            Monitor2D monitor;
            // Only the first componentCount entries are read, so the array must be at least that
            // long.
            for (int i = 0; i < window.componentCount; i++) {
                if (window.components2D[i] instanceof Monitor2D) {
                    monitor = (Monitor2D)window.components2D[i];
                    int x = monitor.getX() + 3;
                    // drawString takes the baseline, so +15 puts the text inside the monitor's top
                    // edge.
                    int y = monitor.getY() + 15;

                    // A null camName is caught and nothing is drawn for that monitor.
                    try {
                        if ((monitor.camName.length()) > 0) {
                            Color oldColor = g.getColor();
                            g.setColor(Color.BLUE);
                            g.drawString(monitor.camName, x, y);
                            g.setColor(oldColor);
                        }
                    } catch (NullPointerException e) { }
                }
            }
        }
    }
}
