import java.awt.image.BufferedImage;

import javax.swing.JInternalFrame;

//Шаблон дочернего окна	

public abstract class TyphoonWindow extends JInternalFrame
{
    private static final long serialVersionUID = 1L;
    
    protected String name = "Name";//имя дочернего окна
    protected BufferedImage image = null; //изображение дочернего окна
    /**
     * Bounds the loops over components2D, so it must never exceed that array's length.
     */
    protected int componentCount = 0; //количество объектов
    
    protected TyphoonComponent2D[] components2D; //добавленные 2D объекты
    protected TyphoonComponent3D[] components3D; //добавленные 3D объекты
    
    public TyphoonWindow() { //конструктор
	// Null layout means children are placed only through setBounds, which TyphoonWindow2D does
	// while painting.
	setLayout(null);
	this.setFrameIcon(null);
	setResizable(true);
	setIconifiable(true);
	setFocusable(true);
	setVisible(true);
    }
    
    abstract protected void addScene(String sceneName);
    
    abstract protected void add(TyphoonComponent2D item);
    
    abstract protected void add(TyphoonComponent3D item);
}
