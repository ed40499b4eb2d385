import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

/**
 * Sensor drawn as a blue ellipsoid and recoloured by status in init.
 */
public class Sensor3D extends TyphoonComponent3D {
	
	public Sensor3D()
	{
		super(null);
	}
	
	protected void createVisual()
	{
		Appearance look = new Appearance();
		look.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);   // Возможность изменения внешнего вида объекта      
		Color3f objColor = new Color3f(0.0f, 0.0f, 1.0f);
		Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
		// init replaces this shape's appearance through getChild(0), so it must be the first
		// child.
		Shape3D child = new Shape3D(GeometryGenerator.getEllipsoid(25, 2.0f, GeometryGenerator.CREATE, null), look);
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
	    addChild(child);
	}
    
    protected void init()
	{
		super.init();
		Appearance look = new Appearance();
		Color3f objColor = new Color3f(0.0f, 0.0f, 1.0f);
		Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		// Проверяем связь с тифоном
		if (getStatus() != -1)
		{
			// Сначала проверяем принадлежит ли сенсор к данному тифону
    		// Если сенсор не принадлежит
			if ((getStatus() & 0x10000) == 0) objColor = new Color3f(0.0f, 0.0f, 1.0f);
    		// если принадлежит, то начинаем отображение данных разными цветами
			else 
			{
				// Для типа 1:
				if (type == 1)
				{
					// если нет тревоги
					if ((getStatus() & 0x0001) == 0) objColor = new Color3f(0.0f, 1.0f, 0.0f);
					// если есть, то
					else 
					{
						// меняем цвет сенсора
						objColor = new Color3f(1.0f, 0.0f, 0.0f);
						// устанавливаем подсказку
						setToolTipText(getToolTipText()+" - тревога!!!");
					}
				}
				// Для типов 2 и 3:
				if (type == 2 || type == 3)
				{
					// Отображаем код состояния сенсора тифона
					switch(getStatus()-65536)
					{
						// Codes are the status minus 0x10000. Codes 0 and 3 are yellow and 4 is
						// green. Alarm and fault codes are red. Unknown codes are blue, the same
						// as a sensor that is not owned.
						case 0: 
							// То рисуем соответствующим цветом
			        		objColor = new Color3f(1.0f, 1.0f, 0.0f);
			        		break;
						case 1:
							// меняем цвет сенсора
							objColor = new Color3f(1.0f, 0.0f, 0.0f);
							// устанавливаем подсказку
							setToolTipText(getToolTipText()+" - тревога проникновения!!!");
							break;
						case 4:
							// то рисуем соответствующим цветом
			        		objColor = new Color3f(0.0f, 1.0f, 0.0f);
			        		break;
						case 3:	
			        		// то рисуем соответствующим цветом
	        				objColor = new Color3f(1.0f, 1.0f, 0.0f);
	        				break;
						case 12:	
							// меняем цвет сенсора
							objColor = new Color3f(1.0f, 0.0f, 0.0f);
							// устанавливаем подсказку
							setToolTipText(getToolTipText()+" - пожарная тревога!!!");
	        				break;
						case 14:
							// То рисуем соответствующим цветом
	        				objColor = new Color3f(1.0f, 0.0f, 0.0f);
	        				// устанавливаем подсказку
							setToolTipText(getToolTipText()+" - обрыв!!!");
	        				break;
						case 27:
							// То рисуем соответствующим цветом
	        				objColor = new Color3f(1.0f, 0.0f, 0.0f);
	        				break;
						case 15:	
			        		// то рисуем соответствующим цветом
	        				objColor = new Color3f(1.0f, 0.0f, 0.0f);
	        				// устанавливаем подсказку
							setToolTipText(getToolTipText()+" - тихая тревога!!!");
	        				break;
						case 13:	
			        		// то рисуем соответствующим цветом
	        				objColor = new Color3f(1.0f, 0.0f, 0.0f);
	        				break;
						case 26:
							// Рисуем сигнал короткого замыкания
			        		objColor = new Color3f(1.0f, 0.0f, 0.0f);
	        				// устанавливаем подсказку
							setToolTipText(getToolTipText()+" - короткое замыкание!!!");
			        		break;
						default: 
							// То рисуем соответствующим цветом
			        		objColor = new Color3f(0.0f, 0.0f, 1.0f);
			        		break;
					}
				}
			}
		}
		// A fresh appearance is built each time, so status -1, or an owned sensor of a type other
		// than 1, 2 or 3, turns the sensor back to blue. Type 1 with status 0x10001 gives red and
		// the " - тревога!!!" tooltip.
		look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
		Shape3D child = (Shape3D) getChild(0);
		child.setAppearance(look);
	}

}
