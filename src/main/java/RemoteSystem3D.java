import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Remote system drawn as a grey box. Status bits from getStatus() attach indicator branches to it.
 * For type 1, the popup menu can request a program update over a ProxySocket, and the reply is
 * read on a background thread.
 */
public class RemoteSystem3D extends TyphoonComponent3D implements Runnable {
	
	private ProxySocket socket;
	private volatile boolean noStopRequested;
	private String name;
	private BranchGroup versionInfo;
	private BranchGroup connectionUpInfo;
	private BranchGroup connectionDownInfo;
	private BranchGroup clockSyncro;
	private Shape3D versionShape;
	private Shape3D connectionUpShape;
	private Shape3D connectionDownShape;
	private Shape3D clockSyncroShape;

	/**
	 * Конструктор. компонента GUI для отражения информационного объекта "удаленная система".
	 * @param connectString Адрес удаленной системы
	 * @param name Символьное имя удаленной системы
	 */
	public RemoteSystem3D(String connectString, String name)
	{
		super(connectString);
		offline = false;
		// сохраняем символьное имя удаленной системы
		this.name = name;
		// В этой ветке хранятся признаки изменения версии
        versionInfo = new BranchGroup();
        versionInfo.setCapability(BranchGroup.ALLOW_DETACH);
        versionShape = new Shape3D();
        versionShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        // Each indicator has one copy at z = +1.001 and one at z = -1.001, just outside the z = ±1
        // plane of the body geometry, so it shows from the front and the back.
        versionShape.addGeometry(GeometryGenerator.getDisk(11, -1.2f, 0f, 1.001f, 0.5f, 0.5f, GeometryGenerator.Z_ORIENTATION));
        versionShape.addGeometry(GeometryGenerator.getDisk(11, 1.2f, 0f, -1.001f, 0.5f, 0.5f, GeometryGenerator.Z_ORIENTATION));
        versionInfo.addChild(versionShape);     
        // В этой ветке хранятся признаки изменения статуса связи с вышестоящим объектом
        connectionUpInfo = new BranchGroup();
        connectionUpInfo.setCapability(BranchGroup.ALLOW_DETACH);
        connectionUpShape = new Shape3D();
        connectionUpShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        connectionUpShape.addGeometry(GeometryGenerator.getTriangle(new Point3f(0.8f, 0.2f, 1.001f), new Point3f(2.0f, 0.2f, 1.001f), new Point3f(1.4f, 1.0f, 1.001f)));
        connectionUpShape.addGeometry(GeometryGenerator.getTriangle(new Point3f(-0.8f, 0.2f, -1.001f), new Point3f(-2.0f, 0.2f, -1.001f), new Point3f(-1.4f, 1.0f, -1.001f)));
        connectionUpInfo.addChild(connectionUpShape);        
        // В этой ветке хранятся признаки изменения статуса связи с системы с нижестоящим объектом
        connectionDownInfo = new BranchGroup();
        connectionDownInfo.setCapability(BranchGroup.ALLOW_DETACH);
        connectionDownShape = new Shape3D();
        connectionDownShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        connectionDownShape.addGeometry(GeometryGenerator.getTriangle(new Point3f(2.0f, -0.2f, 1.001f), new Point3f(0.8f, -0.2f, 1.001f), new Point3f(1.4f, -1.0f, 1.001f)));
        connectionDownShape.addGeometry(GeometryGenerator.getTriangle(new Point3f(-2.0f, -0.2f, -1.001f), new Point3f(-0.8f, -0.2f, -1.001f), new Point3f(-1.4f, -1.0f, -1.001f)));
        connectionDownInfo.addChild(connectionDownShape);
        // В этой ветке хранится признак необходимости синхронизации часов
        clockSyncro = new BranchGroup();
        clockSyncro.setCapability(BranchGroup.ALLOW_DETACH);
        clockSyncroShape = new Shape3D();
        clockSyncroShape.addGeometry(GeometryGenerator.getDisk(11, -0.1f, 0f, 1.001f, 0.5f, 0.5f, GeometryGenerator.Z_ORIENTATION));
        clockSyncroShape.addGeometry(GeometryGenerator.getDisk(11, 0.1f, 0f, -1.001f, 0.5f, 0.5f, GeometryGenerator.Z_ORIENTATION));
        // Only the clock indicator gets a fixed colour here; the other indicator shapes are
        // recoloured in init for each status.
        Appearance look = new Appearance();
        Color3f objColor = new Color3f(1.0f, 1.0f, 0.0f);
		Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
		clockSyncroShape.setAppearance(look);	
        clockSyncro.addChild(clockSyncroShape);
	}
	
	/**
	 * Отрисовываем графическую модель удаленной системы.
	 */
	protected void createVisual()
	{
		Appearance look = new Appearance();
		look.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);   // Возможность изменения внешнего вида объекта      
		Color3f objColor = new Color3f(0.5f, 0.5f, 0.5f);
		Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
		// This shape must stay child 0, because init reads it back with getChild(0) to change its
		// transparency.
		Shape3D child = new Shape3D(GeometryGenerator.getBox(2, 2, 1, 4, 4, 2, new Point3d()), look);
		child.addGeometry(GeometryGenerator.getTriangle(new Point3f(-2.0f, 2.0f, 1.0f), new Point3f(-1.6f, 2.0f, 1.0f), new Point3f(-1.6f, 2.4f, 1.0f)));
		child.addGeometry(GeometryGenerator.getTriangle(new Point3f(-1.6f, 2.4f, -1.0f), new Point3f(-1.6f, 2.0f, -1.0f), new Point3f(-2.0f, 2.0f, -1.0f)));
		child.addGeometry(GeometryGenerator.getQuad(new Point3f(-2.0f, 2.0f, 1.0f), new Point3f(-1.6f, 2.4f, 1.0f), new Point3f(-1.6f, 2.4f, -1.0f), new Point3f(-2.0f, 2.0f, -1.0f)));
		child.addGeometry(GeometryGenerator.getBox(2, 2.4f, 1, 3.6f, 0.4f, 2, new Point3d()));
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
	    addChild(child);
	}

    /**
     * Инициализация удаленной системы.
     */
    protected void init()
	{
		// init rebuilds the indicators from scratch each time: the thread is stopped, every status
		// branch is detached, and then branches are re-added for the current status.
		super.init();
		// Останаливаем нить приема-передачи данных
		stopThread();
		// Помечаем, что связь есть
		offline = false;
		// удаляем объекты статуса
		try {	
			 // Each removal has its own try, so a branch that is not attached does not stop the
			 // other removals.
			 removeChild(connectionUpInfo);
		}
		catch (Exception exc) {};
		try {
			 removeChild(connectionDownInfo);
		}
		catch (Exception exc) {};
		try {	
			 removeChild(versionInfo);
		} catch (Exception exc) {};
		try {
			 removeChild(clockSyncro);
		} catch (Exception exc) {};
		try {
			 removeChild(offlineCross);
		} catch (Exception exc) {};
		// Задаем цвет сигналов состояния
		Appearance look = new Appearance();
		Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		// Если есть связь, то приступаем к отображению статуса
		if (getStatus() != -1)
		{
			// Для типов 1 и 3
			if (type == 1 || type == 3)
			{
				// рисуем сигнал связи с вышестоящим объектом
				if ((getStatus() & 0x0001) == 0x0001)
				{
					// Up-link bit 0x0001 shows the upper triangles in blue, or in purple when
					// 0x0002 is also set. For example, status 0x0003 gives purple upper triangles.
					look = new Appearance();
				    Color3f objColor = new Color3f(0.0f, 0.0f, 1.0f);
				    if ((getStatus() & 0x0002) == 0x0002) objColor = new Color3f(0.5f, 0.0f, 0.5f);
					look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
					connectionUpShape.setAppearance(look);
					try {
						addChild(connectionUpInfo);
					} catch (Exception exc) {};
				}
				// рисуем сигнал связи с нижестоящим объектом
				if ((getStatus() & 0x0004) == 0x0004)
				{
					// Down-link bit 0x0004 shows the lower triangles, purple when 0x0008 is also
					// set.
					look = new Appearance();
				    Color3f objColor = new Color3f(0.0f, 0.0f, 1.0f);
				    if ((getStatus() & 0x0008) == 0x0008) objColor = new Color3f(0.5f, 0.0f, 0.5f);
					look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
					connectionDownShape.setAppearance(look);
					try {
						addChild(connectionDownInfo);
					} catch (Exception exc) {};
				}
			    // если есть связи с нижестящим и вышестоящим блоком, то
				if (((getStatus() & 0x0001) == 0x0001) && ((getStatus() & 0x0004) == 0x0004))
			    {					
				    // отображаем состояние сигнала расинхронизации часов
			    	if ((getStatus() & 0x0010) == 0x0010)
					{
						// The clock and version indicators appear only when both link bits are
						// set. Status 0x0035 adds the clock disk and a blue version disk, 0x0075
						// turns the version disk yellow, and 0x0005 shows it green.
						setToolTipText(getToolTipText()+" - требуется синхронизация часов");
						try {
							addChild(clockSyncro);
						} catch (Exception exc) {};
					}  	
					// отображаем состояние сигнала версии программы 
					if ((getStatus() & 0x0020) == 0x0020)
					{
				    	look = new Appearance();
					    Color3f objColor = new Color3f(0.0f, 0.0f, 1.0f);
					    if ((getStatus() & 0x0040) == 0x0040) objColor = new Color3f(1.0f, 1.0f, 0.0f);
						look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
						versionShape.setAppearance(look);
						
					}
					else
					{
						look = new Appearance();
						Color3f objColor = new Color3f(0.0f, 1.0f, 0.0f);
						look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
						versionShape.setAppearance(look);
					}
					try {
						addChild(versionInfo);
					} catch (Exception exc) {};
					
			    }
			    else
			    {
			    	// For types 1 and 3, a missing up or down link marks the system offline even
			    	// when the other link bit is set.
			    	setToolTipText(getToolTipText()+" - потеря связи");
			    	offline = true;
			    }
			}
			// Для типов 2 и 4
			if (type == 2 || type == 4)
			{
				// рисуем сигнал связи
				if ((getStatus() & 0x0001) == 0x0001)
				{
					look = new Appearance();
				    Color3f objColor = new Color3f(0.0f, 0.0f, 1.0f);
					look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
					connectionUpShape.setAppearance(look);
					try {
						addChild(connectionUpInfo);
					} catch (Exception exc) {};
				}
				else 
				{
					// Types 2 and 4 have a single link bit. Status -1 skips all indicators and
					// leaves offline false.
					setToolTipText(getToolTipText()+" - потеря связи");
					offline = true;
				}
			}
		}
	    // Child 0 is the body from createVisual. Its existing appearance is reused, so only the
	    // transparency changes and the grey material is kept.
	    Shape3D child = (Shape3D) getChild(0);
        // Достаем параметры внешнего вида объекта
		Appearance childApp = child.getAppearance();
		// если связь с тифоном нарушена, то делаем его прозрачным 
		if (offline)
		{
			// Создаем объект управления свойствами прозрачности
			childApp.setTransparencyAttributes (new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.05f));
			// Устанавливаем параметры внешнего вида
			child.setAppearance(childApp);
			// This try keeps a failed add of the cross from stopping the menu setup below.
			try {
				addChild(offlineCross);
			} catch (Exception exc) {};
		}
		// в противном случае он непрозрачен
		else
		{
			// устанавливаем свойства прозрачности
			childApp.setTransparencyAttributes (new TransparencyAttributes(TransparencyAttributes.NONE, 0.05f));
			// Устанавливаем параметры внешнего вида
			child.setAppearance(childApp);
			try {
				removeChild(offlineCross);
			} catch (Exception exc) {};
		}
		
		///////// Формируем выпадающее меню для взаимодействия с пользователем ///////////  
        
		if (type == 1)
		{
			// Создаем контейнер
			menu = new JPopupMenu();
	        // Устанавливаем цвет фона
	        menu.setBackground(Color.white);    
	        // Создаем пунт для возможности обновления версии программы
	        JMenuItem menuItem = new JMenuItem("Обновление версии программы");
		    // The component listens to its own menu items, and actionPerformed tells them apart by
		    // their text, so the labels here and there must match.
		    menuItem.addMouseListener(this);
	        menuItem.addActionListener(this);
	        // Устанавливаем цвет фона
	        menuItem.setBackground(Color.white);
	        // помещаем пункт в контейнер
		    menu.add(menuItem);
		    // Both items are disabled while offline or in demo state.
		    menuItem.setEnabled(!offline & !isDemoState);	
		    // Создаем пунт для просмотра протокола работы
	        menuItem = new JMenuItem("Просмотр протокола работы");
		    menuItem.addMouseListener(this);
	        menuItem.addActionListener(this);
	        // Устанавливаем цвет фона
	        menuItem.setBackground(Color.white);
	        // помещаем пункт в контейнер
		    menu.add(menuItem);
		    menuItem.setEnabled(!offline & !isDemoState); 
		}
	}
	
    /**
	 * Выполняем определенное действие при щелчке мыши по одному из пунктов контекстного меню
	 * @param e Событие, возникшее при щелчке мыши
	 */
	public void actionPerformed(ActionEvent e) 
	{ 
		// The parent handling runs first for every event.
		super.actionPerformed(e);
		Object item = e.getSource();
		// The update request is sent only for type 1, which is the only type that builds this
		// menu.
		if (item instanceof JMenuItem && ((JMenuItem)item).getText() == "Обновление версии программы" && type == 1)
		{
			// выполняем запрос системы с указанием, что посылаем файл с обновлением
			try
			{
				// Подключаемся к серверу
				socket = new ProxySocket(connectString, "12");
				// запрос на посылку файла с обновлением
				socket.out.write("Number: "+String.valueOf(typhoonNumber)+"\r\n\r\n");
				// The empty line ends the request header. The reply is read by the receive thread
				// started below.
				socket.out.flush();	
			} 
			catch (Exception ex)
			{System.out.println("RemoteSystem3D.actionPerformed() exception: "+ex); return;}
			// Запускаем процесс ожидания
			startThread(); 
		}
		if (item instanceof JMenuItem && ((JMenuItem)item).getText() == "Просмотр протокола работы")
		{
			new TyphoonProtocolViewer(connectString, name, typhoonNumber);
		}
	}
	
	/**
	 * Стартуем нить приема данных от сервера
	 */
	private void startThread()
	{
		// Устанавливаем признак разрешения на обмен с сервером
		noStopRequested = true;
		// Создаем новую нить
        new Thread(this, "UpdateTyphoon"+String.valueOf(typhoonNumber)).start();
	}
	
	/**
	 * Прерываем выполнение нити.
	 */
	private void stopThread() 
	{
	    // The flag is cleared before closing, so the receive loop ends once collectData returns.
	    // Until the first update request the socket is null, and the error from close is
	    // swallowed.
	    noStopRequested = false;
	    try {
	        socket.close();
	    } 
	    catch (Exception e) {};
	    // Вызываем очистку памяти
	    System.gc(); 
	}
	
	/**
	 * Реализация нити, в рамках которой осуществляется прием данных от сервера
	 */
	public void run()
	{
		// Ждем, когда сервер пришлет новые данные
		socketReceive();
	}
	
	/**
	 * Handles one message per collectData call until stopThread clears the flag; parseData does
	 * this itself on return codes 1 to 4.
	 */
	private void socketReceive()
	{
		// Проверяем разрешено ли еще обновление данных
		while (noStopRequested)
		{
			// Парсируем поступившие данные
        	parseData(new DataInputStream(new ByteArrayInputStream(socket.collectData())));
		}
	}
	
	/**
	 * Парсируем пришедшую информацию.
	 * @param input Поток с информацией, полученный от сервера
	 */
	private void parseData(DataInputStream input)
	{
		// Инициализируем массив цветов для палитры
		int cmap[] = new int[16];
		cmap[0] = 0xFF000000;
		cmap[1] = 0xFF800000;
		cmap[2] = 0xFF008000;
		cmap[3] = 0xFF808000;
		cmap[4] = 0xFF000080;
		cmap[5] = 0xFF800080;
		cmap[6] = 0xFF008080;
		cmap[7] = 0xFF808080;
		cmap[8] = 0xFFC0C0C0;
		cmap[9] = 0xFFFF0000;
		cmap[10] = 0xFF00FF00;
		cmap[11] = 0xFFFFFF00;
		cmap[12] = 0xFF0000FF;
		cmap[13] = 0xFFFF00FF;
		cmap[14] = 0xFF00FFFF;
		cmap[15] = 0xFFFFFFFF;
		// Message layout: 6 skipped bytes, a little-endian return code, 4 skipped status bytes, a
		// little-endian message length and its text, then a little-endian data length and the
		// data, which is skipped. Bytes 05 00 00 00 read by readInt as 0x05000000 become 5 after
		// reverseBytes. A return code of 1 to 4 stops the thread, but the rest of the message is
		// still parsed. An empty input is ignored.
		try
		{
			// Если поток не пустой, то
			if (input.available() > 0)
			{
				// Пропускаем код операции
				input.skip(6);
				// читаем возвращаемый код
				int returnCode = Integer.reverseBytes(input.readInt());
				// если получили "разрыв соединения" то останавливаем нить
				if (returnCode == 1 || returnCode == 2 || returnCode == 3 || returnCode == 4) stopThread();
				// Пропускаем СТАТУС
				input.skip(4);
				// читаем Message
				int length = Integer.reverseBytes(input.readInt());
				// The message text, when present, becomes the name and tooltip. Its length is
				// capped to the bytes left, so a length larger than the message cannot over-read.
				if (length > 0)
				{
					byte[] buf = new byte[Math.min(length, input.available())];
					input.read(buf, 0, buf.length);
					typhoonName = new String(buf);
					setToolTipText(typhoonName);
				}
				// читаем длину данных
				length = Integer.reverseBytes(input.readInt());
				// пропускаем данные
				input.skipBytes(length);
			}
		}
		catch (Exception e){System.out.println("RemoteSystem3D.parseData() exception: "+e);}
	}
	
}
