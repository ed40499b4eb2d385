import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Sensor icon chosen from images by status. imageIndex always stays within 0 to 9, inside the
 * 10-entry array. With status -1 the previous index is kept.
 */
public class Sensor2D extends TyphoonComponent2D 
{

	private static final long serialVersionUID = 1L;
	// Массив с изображениями
	protected BufferedImage images[] = new BufferedImage[10];
	// Текущий индекс в массиве изображений
	protected int imageIndex;
	
	/**
	 * Конструктор компонента GUI для отражения информационного состояния сенсора
	 */
	public Sensor2D()
	{
		super(null);
	}
	
	/**
	 * Инициализация компонента.
	 */
    protected void init()
    {
    	// Вначале задаем имя сенсора в качестве подсказки
    	setToolTipText(typhoonName);
    	// Если есть связь 
    	if (getStatus() != -1)
	    {
    		// Сначала проверяем принадлежит ли сенсор к данному тифону
       		// Если сенсор не принадлежит
   			if ((getStatus() & 0x10000) == 0) imageIndex = 0;
       		// если принадлежит, то начинаем отображение данных разными иконками
   			else 
   			{
   				// Для типа 1:
				if (type == 1)
				{
					// если нет тревоги
					if ((getStatus() & 0x0001) == 0) imageIndex = 2;
					// если есть, то
					else 
					{
						// меняем иконку сенсор
						imageIndex = 1;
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
						// Codes are the status minus 0x10000, so a case matches only when the
						// owner bit is set and no higher bits are. 0x1000C gives 12, fire alarm,
						// icon 8. 0x30001 is owned but gives 131073 and falls to the default icon
						// 9.
						case 0: 
							// То рисуем соответствующую иконку
			        		imageIndex = 9;
			        		break;
						// Codes 1 and 15 share icon 1 with a type 1 alarm. Code 0 and unknown
						// codes share icon 9.
						case 1:
							// меняем иконку сенсор
							imageIndex = 1;
							// устанавливаем подсказку
							setToolTipText(getToolTipText()+" - тревога проникновения!!!");
							break;
						case 4:
							// то рисуем соответствующую иконку
			        		imageIndex = 2;
			        		break;
						case 3:	
			        		// то рисуем соответствующую иконку
	        				imageIndex = 3;
	        				break;
						case 12:	
							// меняем иконку сенсор
							imageIndex = 8;
							// устанавливаем подсказку
							setToolTipText(getToolTipText()+" - пожарная тревога!!!");
	        				break;
						case 14:
							// То рисуем соответствующую иконку
	        				imageIndex = 4;
	        				// устанавливаем подсказку
							setToolTipText(getToolTipText()+" - обрыв!!!");
	        				break;
						case 27:
							// То рисуем соответствующую иконку
	        				imageIndex = 6;
	        				break;
						case 15:	
			        		// то рисуем соответствующую иконку
	        				imageIndex = 1;
	        				// устанавливаем подсказку
							setToolTipText(getToolTipText()+" - тихая тревога!!!");
	        				break;
						case 13:	
			        		// то рисуем соответствующую иконку
	        				imageIndex = 7;
	        				break;
						case 26:
							// Рисуем сигнал короткого замыкания
			        		imageIndex = 5;
	        				// устанавливаем подсказку
							setToolTipText(getToolTipText()+" - короткое замыкание!!!");
			        		break;
						default: 
							// То рисуем соответствующую иконку
			        		imageIndex = 9;
					}
				}
			}
		}
    	// Проставляем соответвующую иконку
		setIcon(new ImageIcon(images[imageIndex]));	
	
    	
    }

}
