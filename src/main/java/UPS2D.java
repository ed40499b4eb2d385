/*
 * Draws the 2D icon and tooltip of a UPS from its integer status. init rebuilds the tooltip from
 * typhoonName on every call, then takes one of three paths. Status -1 shows the base image as it
 * is. A status with bit 1 clear adds a cross and a lost-link note. A status with bit 1 set widens
 * a copy of the image by six pixels and draws a battery gauge in the new strip, with notes for
 * power-off and battery mode. The charge percentage comes from bits 8 to 15 of the status.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javax.swing.ImageIcon;

/**
 * ИБП<br>
 */
public class UPS2D extends TyphoonComponent2D
{
	//*************************************
	//
	//      ПОЛЯ
	//
	//*************************************

	private static final long serialVersionUID = 1L;

	/**
	 * Заряд аккумулятора
	 */
	private int charge;

	//*************************************
	//
	//      МЕТОДЫ
	//
	//*************************************

	/**
	 * конструктор
	 */
	public UPS2D()
	{
		super(null);

		// Status -1 sends init down the never-connected branch, which only shows the base image.
		setStatus(-1);
	}
	
    /** НАЧАЛЬНАЯ ИНИЦИАЛИЗАЦИЯ */
    protected void init()
    {
        setToolTipText(typhoonName);
        
        if (getStatus() != -1)
        {
	        // Bit 1 marks a live link; bits 2 and 4 are read only inside this branch.
	        if ((getStatus() & 1) == 1)
	        {
	        	// скопировать изображение
	        	BufferedImage tImage = new BufferedImage(image.getWidth() + 6, image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, (IndexColorModel)image.getColorModel());
	        	Graphics2D g = tImage.createGraphics();
	        	// setData copies the source raster into the top-left of the wider image, so the
	        	// six extra columns on the right hold the gauge.
	        	tImage.setData(image.getData());
	        	Color oldColor = g.getColor();
	
	        	// проверка на включение
	        	 if ((getStatus() & 2) == 2)
	        	 {
	        		 // включено
	
	        		 // проверка на работу от аккумулятора
	        		 if ((getStatus() & 4) == 4)
	        		 {
	        			 // работа от аккумулятора
	        			 setToolTipText(getToolTipText() + ". Устройство работает от аккумулятора");
	
	        			 //нанести знак восклицания
	        			 TyphoonPaint.paintExclamation(g, tImage);
	        		 }
	
	        	 }
	        	 else
	        	 {
	        		 // выключено
	        		 setToolTipText(getToolTipText() + ". Устройство выключено");
	        	 }
	
	
	        	 // показать уровень зоряда аккумулятора
	        	 charge = Integer.rotateRight(getStatus(), 8) & 0xFF;
	        	 // Rotating right by 8 and masking the low byte takes bits 8 to 15, so status
	        	 // 0x4B07 gives 0x4B and the tooltip reads 75%.
	        	 setToolTipText(getToolTipText() + ". Уровень зарядки аккумулятора - " + String.valueOf(charge) + "%");
	
	        	 // нанесение заряда
	
	        	// рамка аккумулятора
	        	 g.setColor(Color.BLACK);
	             g.drawRect(tImage.getWidth() - 6, 0, 6, tImage.getHeight());
	
	             // фон аккумулятора
	             g.setColor(Color.WHITE);
	             // The white background sits one pixel inside the black frame on every side.
	             g.fillRect(tImage.getWidth() - 5, 1, 4, tImage.getHeight() - 2);
	
	             // зарядка в зависимости от процентов
	            if (charge > 80)
	            {
	            	g.setColor(Color.GREEN);
	            }
	            else
	            {
	            	// The bands are: above 80 green, below 50 red, and 50 to 80 yellow.
	            	if (charge < 50)
	            	{
	            		g.setColor(Color.RED);
	            	}
	            	else
	            	{
	            		g.setColor(Color.YELLOW);
	            	}
	            }
	
	        	 // сама зарядка
	            g.fillRect(tImage.getWidth() - 5, tImage.getHeight() - 1 - ((tImage.getHeight() - 2) * charge / 100), 4, (tImage.getHeight() - 2) * charge / 100);
	
	        	 // The bar above is (height - 2) * charge / 100 pixels tall and ends at row height
	        	 // - 2. For a 32-pixel image at 75%, 30 * 75 / 100 = 22, so rows 9 to 30 are
	        	 // filled.
	        	 g.setColor(oldColor);
	
	        	 // отрисовать изображение на иконку
	        	 this.setIcon(new ImageIcon(tImage));
	
	        	 tImage.flush();
	        	 
	        }
	        else
	        {
	        	// скопировать изображение
	        	BufferedImage tImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, (IndexColorModel)image.getColorModel());
	        	Graphics2D g = tImage.createGraphics();
	        	tImage.setData(image.getData());
	        	Color oldColor = g.getColor();

	        	// нанести иконку потери связи
	        	setToolTipText(getToolTipText() + " - потеря связи");
	    		// The offline copy keeps the original width, so no gauge is drawn on this path.
	    		TyphoonPaint.paintCross(g, tImage);

	    		g.setColor(oldColor);
	    		this.setIcon(new ImageIcon(tImage));

	    		tImage.flush();
	        }

        }
        else
        {
            // нет связи еще вообще ниразу
        	try
        	{
        		// Any NullPointerException here is swallowed and leaves the icon unchanged.
        		this.setIcon(new ImageIcon(image));
        	}
        	catch(NullPointerException npe)
        	{
        	}
        }

    }

}
