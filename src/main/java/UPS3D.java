/*
 * Builds the 3D model of a UPS and keeps it in step with its integer status. createVisual adds a
 * grey box body and a darker set of button shapes. init then updates the tooltip, sets the
 * inherited offline flag, attaches or detaches offlineCross, and either removes or rebuilds the
 * charge meter. The meter is a detachable BranchGroup that fillChargeMeter refills and adds again
 * on each online pass. Its colour follows the charge taken from bits 8 to 15 of the status.
 */
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

/**
 * ИБП<br>
 */
public class UPS3D extends TyphoonComponent3D
{
	//*************************************
	//
	//      ПОЛЯ
	//
	//*************************************

	/**
	 * Заряд аккумулятора
	 */
	private int charge = 0;

	/**
	 * группа, содержашая индикатор зарида
	 */
	private BranchGroup chargeMeter;

	//*************************************
	//
	//      МЕТОДЫ
	//
	//*************************************

	/**
	 * конструктор
	 */
	public UPS3D()
	{
		super(null);
		
		chargeMeter = new BranchGroup();
		
		// ALLOW_DETACH lets init remove the meter from the live scene graph before it is rebuilt
		// and added again.
		chargeMeter.setCapability(BranchGroup.ALLOW_DETACH);
		
		// Starting at -1 skips the status branch in init, so offline stays false and a meter for
		// the initial charge of 0 is built.
		setStatus(-1);
	}
	
	protected void createVisual()
	{
		//Визуальное представление ИБП
		Appearance look = new Appearance();
		// These capability bits allow the transparency attributes and the appearance to be changed
		// after the shape is live.
		look.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		Color3f objColor = new Color3f(0.5f, 0.5f, 0.5f);
		Color3f black = new Color3f(0f, 0f, 0f);
		Color3f white = new Color3f(1f, 1f, 1f);
		look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));

		look.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, (float)0.1));

		Shape3D child = new Shape3D(GeometryGenerator.getBox(2.0f, 3.0f, 2.0f, 4.0f, 6.0f, 4.0f), look);
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		addChild(child);
		
		// кнопки включения и выбора режима питания
		look = new Appearance();

		objColor = new Color3f(0.3f, 0.3f, 0.3f);
		look.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
		// The three boxes share one Shape3D, so they share one appearance.
		child = new Shape3D(GeometryGenerator.getBox(-0.3f, 3.1f, 0.1f, 1.4f, 0.1f, 0.2f), look);
		child.addGeometry(GeometryGenerator.getBox(-0.9f, 3.1f, 0.7f, 0.2f, 0.1f, 1.4f));
		child.addGeometry(GeometryGenerator.getBox(1.7f, 3.1f, 0.1f, 1.4f, 0.1f, 0.2f));
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		addChild(child);
	}

	/** НАЧАЛЬНАЯ ИНИЦИАЛИЗАЦИЯ */
	protected void init()
	{
		super.init();
		
		// offline is reset on every call and set again only for a status with bit 1 clear, so it
		// reflects the latest status alone.
		offline = false;
		
        if (getStatus() != -1)
        {
	        if ((getStatus() & 1) == 1)
	        {
	        	try
	        	{
	            	// If the cross is not attached, removal may throw; that exception is ignored.
	            	removeChild(offlineCross);
	            }
	        	catch (Exception npe)	
	        	{
	        	}

	        	// проверка на включение
	        	 if ((getStatus() & 2) == 2)
	        	 {
	        		 // включено

	        		 // проверка на работу от аккумулятора
	        		 if ((getStatus() & 4) == 4)
	        		 {
	        			 // работа от аккумулятора
	        			 setToolTipText(getToolTipText() + ". Устройство работает от аккумулятора");
	        		 }

	        	 }
	        	 else
	        	 {
	        		 // выключено

	        		 setToolTipText(getToolTipText() + ". Устройство выключено");
	        	 }

	        	 // уровень заряда аккумулятора
	        	 charge = Integer.rotateRight(getStatus(), 8) & 0xFF;

	        }
	        else
	        {
	        	// нанести иконку потери связи

	        	setToolTipText(getToolTipText() + " - потеря связи");
	        	
	        	offline = true;
	        	
	        	try
	        	{
	            	// An exception from adding the cross, such as when it already has this parent,
	            	// is ignored.
	            	addChild(offlineCross);
	            }
	        	catch (Exception npe)	
	        	{
	        	}
	        	
	        }

        }
        
        if (offline)
        {
        	try
	    	{
        		removeChild(chargeMeter);
	        }
	    	catch (Exception npe)	
	    	{
	    	}
        }
        else
        {
        	try
        	{
        		// удалить крестик, если он есть
        		try
        		{
        			removeChild(offlineCross);
        		}
        		catch (Exception npe)
        		{
        		}
        		
        		// The meter must be detached before fillChargeMeter adds it again, because a Java
        		// 3D node can have only one parent. Any exception in this block skips the refill
        		// entirely.
        		removeChild(chargeMeter);

        		// заполнить индикатор заряда
        		fillChargeMeter();
        	}
        	// проверка на ошибку
        	catch (Exception npe)
        	{
        		
        	}
        }

	}

	/**
	 * заполнение индикатора заряда
	 *
	 */
	private void fillChargeMeter()
	{
		// нанесение заряда
		Appearance look = new Appearance();

		Color3f objColor = new Color3f(1f, 1f, 0f);

		// The two checks do not overlap: above 80 is green, below 50 is red, and 50 to 80 keeps
		// the yellow default.
		if (charge > 80)
       {
          objColor = new Color3f(0f, 1f, 0f);
       }

       if (charge < 50)
       {
          objColor = new Color3f(1f, 0f, 0f);
       }

      Color3f black = new Color3f(0f, 0f, 0f);
      Color3f white = new Color3f(1f, 1f, 1f);

      look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));

      // убрать прежний индикатор
      chargeMeter.removeAllChildren();
      // The meter rises from the bottom of the body (y -3 to 3) by 6 * charge / 100. Charge 75 gives
      // 3 - 150/100f = 1.5 and 450/100f = 4.5, so y -3 to 1.5; charge 100 gives 3 and 6.
      chargeMeter.addChild(new Shape3D(GeometryGenerator.getBox(2.0f, 3 - (6 * (100 - charge) / 100f), 2.0f, 4.0f, 6 * charge / 100f, 4.0f), look));
      // The meter is refilled while detached and then attached again here.
      addChild(chargeMeter);
	}

}
