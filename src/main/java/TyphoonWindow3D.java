import com.microcrowd.loader.java3d.max3ds.Loader3DS;
import com.sun.j3d.exp.swing.JCanvas3D;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;
import com.sun.j3d.utils.behaviors.mouse.MouseWheelZoom;
import com.sun.j3d.utils.pickfast.PickCanvas;

import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PickInfo;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.event.MouseInputAdapter;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * 3D-окно отображения инфраструктуры
 */
public class TyphoonWindow3D extends TyphoonWindow
{
	/**
	 * Mouse behaviours run only while the view platform's activation sphere (radius 100) meets
	 * this sphere. Moving the camera roughly 400 units from the origin therefore stops them
	 * responding.
	 */
	private BoundingSphere bounds = new BoundingSphere(new Point3d(0.0, 0.0,0.0), 300.0);
	/** визуальный элемент окна */
	protected JCanvas3D canvas;
	/** ТрансформГруп для вьюПлатформы */
	private TransformGroup viewTransformGroup;
	/** ТрансформГруп для оборудования */
	private TransformGroup parentGroup;
	/** Канвас для выбора мышью */
	private PickCanvas pickCanvas;
	
	/** 3D-элемент инфраструктуры, на которой находится мышь */
	protected TyphoonComponent3D picked;

	/** 3D-элемент инфраструктуры, на который наводилась мышь */
	protected TyphoonComponent3D previousPicked;
	
	/** создание нового окна */
	public TyphoonWindow3D()
	{
		super();

		components3D = new TyphoonComponent3D[0];
		
		// создаем канвас для отрисовки
		canvas = new JCanvas3D(new GraphicsConfigTemplate3D());
		// Preferred and current size are both set, so the canvas is 256 x 256 before any layout
		// runs.
		Dimension dim = new Dimension(256, 256);
		canvas.setPreferredSize(dim);
		canvas.setSize(dim);

		setContentPane(canvas);
	}
	
	/**
	 * загрузка сцены
	 * @param sceneName имя файла с моделью сцены, в формате 3ds
	 */
	protected void addScene(String sceneName)
	{
		/** слушатель мыши для канваса */
		CustomMouseListener mouseListener = new CustomMouseListener(this);

		View view = new View();
		
		File f = new File(sceneName);
		try
	    {
			// If the file cannot be loaded, getScene returns null and createUniverse throws on it.
			// The catch below reports this, and then no view canvas, listeners or pick canvas are
			// set up.
			Scene scene = getScene(f.toURI().toURL());
			BranchGroup universeBranch = createUniverse(view, scene);
			// The canvas is added only after createUniverse has attached the view platform to this
			// view.
			view.addCanvas3D(canvas.getOffscreenCanvas3D());
			canvas.addMouseListener(mouseListener);
			canvas.addMouseMotionListener(mouseListener);
			// канвас для выбора мыши
			pickCanvas  = new PickCanvas(canvas.getOffscreenCanvas3D(), universeBranch);
			pickCanvas.setMode(PickInfo.PICK_GEOMETRY);
			// The scene graph path flag is required, because mouseMoved reads getSceneGraphPath()
			// from every result.
			pickCanvas.setFlags(PickInfo.SCENEGRAPHPATH | PickInfo.CLOSEST_INTERSECTION_POINT);

			// The tolerance is in pixels around the cursor.
			pickCanvas.setTolerance(4.0f);
	    }
		catch(Exception e)
		{
			System.out.println("TyphoonWindow3D.addScene() exception: " + e);
		}
	}
	
	protected void add(TyphoonComponent2D item)
	{
	}
	
	/**
	 * добавление визуального компонента
	 * @param item объект, который необходимо добавить
	 */
	protected void add(TyphoonComponent3D item)
	{
		// A live group accepts only BranchGroup children, so each item is wrapped. parentGroup
		// stays null until addScene has run, so a call before that throws.
		BranchGroup itemBG = new BranchGroup();
		
		itemBG.addChild(item);
		parentGroup.addChild(itemBG);
	}
	
	/**
	 * преобразование файла в сцену
	 * @param location путь к файлу, в котором записана сцена
	 * @return сцена
	 */
	private Scene getScene(URL location)
	{
		try
		{
			return new Loader3DS().load(location);
		}
		catch (IOException e)
		{
			System.out.println("TyphoonWindow3D.getScene() exception: " + e);
			return null;
		}
	}

   /**
	 * создание вселенной ТупфуновскиЙ
	 * @param view
	 * @param scene
	 * @return ветвь сцены
	 */
	private BranchGroup createUniverse(View view, Scene scene)
	{
       VirtualUniverse universe = new VirtualUniverse();
       Locale locale = new Locale(universe);

       // создаем ветвь для сцены
       BranchGroup sceneBranch = new BranchGroup();

       // создаем группы трансформации остального оборудования
       parentGroup = new TransformGroup();

       // Capabilities must be set before the branch is compiled and made live. The children
       // capabilities let add() attach items afterwards.
       parentGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
       parentGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
       parentGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
       parentGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
       parentGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);

       // добавление сцены на ветку
       addSceneToBranch(parentGroup, scene);

       Transform3D tr = new Transform3D();
       // With no camera in the file the view stays at the origin looking down -Z. This puts the
       // equipment 150 units in front of it and 50 below.
       tr.setTranslation(new Vector3f(0.0f, -50.0f, -150.0f));
       parentGroup.setTransform(tr);

       sceneBranch.addChild(parentGroup);

       // создаем ветвь для вьюплатформмы
       BranchGroup viewBranchGroup = new BranchGroup();

       sceneBranch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
       viewBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

       //создаем вьюплатформы
       ViewPlatform platform = new ViewPlatform();
       viewTransformGroup = new TransformGroup();
       viewTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
       viewTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

       // разместить платформу в точке камеры
       TransformGroup[] viewGroups = scene.getViewGroups();
       Transform3D viewTransform = new Transform3D();

       // используем первую точку камеры по умолчанию
       if (viewGroups != null && viewGroups.length > 0)
       {
           // Only the first camera of the file is used. With none, viewTransform stays the
           // identity.
           viewGroups[0].getTransform(viewTransform);
       }

       // добавить поведение для мыши
       addBehavior(viewTransformGroup);

       // установить положение точки камеры
       viewTransformGroup.setTransform(viewTransform);

       // добавить вьюплатформу в группу трансформации
       viewTransformGroup.addChild(platform);

       // добавить вьюплатформу на ветку
       viewBranchGroup.addChild(viewTransformGroup);

       // определить политику прикрепления и радиус активизации
       platform.setViewAttachPolicy(View.NOMINAL_SCREEN);
       platform.setActivationRadius(100);

       // настроить просмотр и добавить канвас
       configureView(platform, view);
       
       sceneBranch.setCapability(BranchGroup.ALLOW_DETACH);

       // скомпилировать ветку и добавить к грфу вселенной
       viewBranchGroup.compile();
       sceneBranch.compile();

       locale.addBranchGraph(viewBranchGroup);
       locale.addBranchGraph(sceneBranch);
       
       return sceneBranch;
	}

	   /**
 	 * добавление поведения мыши
 	 * @param viewTransformGroup
 	 */
 	private void addBehavior(TransformGroup viewTransformGroup)
 	{

         MouseRotate rot = new MouseRotate( canvas, viewTransformGroup);

        rot.setSchedulingBounds(bounds);
        // The behaviours move the camera, not the model. The negative factor reverses the drag
        // direction the default factor would give.
        rot.setFactor(-0.03);
        viewTransformGroup.addChild(rot);

        MouseTranslate trans = new MouseTranslate(canvas, viewTransformGroup);
        trans.setSchedulingBounds(bounds);
        trans.setFactor(1.0);
        viewTransformGroup.addChild(trans);

        MouseWheelZoom zoom = new MouseWheelZoom(canvas, viewTransformGroup);
        zoom.setSchedulingBounds(bounds);
        zoom.setFactor(1.0);
        viewTransformGroup.addChild(zoom);
 	}

	/**
	 * конфигурация просмотра
	 * @param platform
	 * @param view
	 */
	private void configureView(ViewPlatform platform, View view)
	{
	   // создать и настроить физические обьекты
	   PhysicalBody body = new PhysicalBody();
	   PhysicalEnvironment environment = new PhysicalEnvironment();
	
	   // настроить и прикрепить вьюплатформу
	   view.setPhysicalEnvironment(environment);
	   view.setPhysicalBody(body);
	   view.attachViewPlatform(platform);
	   
	   // определить клипирование 
	   view.setBackClipDistance(1000.0);
	   // The model at about 150 units lies inside this 1 to 1000 range.
	   view.setFrontClipDistance(1.0);
	}

	/**
	 * Добавление сцены на ветку для трансформации
	 * @param branch
	 * @param scene
	 */
	private void addSceneToBranch(TransformGroup branch, Scene scene)
	{
       BranchGroup modelGroup = scene.getSceneGroup();
       
       // скомпилировать модель для большей производительности
       modelGroup.compile();

       // добавить модель
       branch.addChild(modelGroup);
	}


	/**
	 * кастомный слушатель событий
	 *
	 */
	private static class CustomMouseListener extends MouseInputAdapter
	{
		/** владелец слушателя */
		final private TyphoonWindow3D owner;
		
		/** конструктор */
		private CustomMouseListener(TyphoonWindow3D owner)
	    {
			this.owner = owner;
	    }
		/**
		 * выбор компонента при движении мыши
		 */
		public void mouseMoved(MouseEvent e)
		{
		
			try
			{
	            // pickAllSorted returns null when nothing is under the cursor. Reading its length then
	            // throws, and the outer catch clears the selection.
	            owner.pickCanvas.setShapeLocation(e);
	            
	            PickInfo[] pickInfo = owner.pickCanvas.pickAllSorted();
	            
	            for(int j = 0; j < pickInfo.length; j++)
	            {
	            	//вытянуть обьект из пикИнфо
	            	int i = pickInfo[j].getSceneGraphPath().nodeCount();
		        	// The deepest group on the path is taken. A component whose shapes are its
		        	// direct children is found this way.
		        	Node item = pickInfo[j].getSceneGraphPath().getNode(i - 1);
		        	
		        	// если пикнутый обьект является ТyphoonComponent3D,
		        	// то запомнить его и выделить
		        	if (item instanceof TyphoonComponent3D)
		        	{
		        		try
		        		{
		         	        // A different component is deselected first, which also stores it as
		         	        // previousPicked.
		         	        if (item != owner.picked)
		         	        {
		         	        	mouseExited(e);
		         	        }
		        		}
		        		catch (NullPointerException npe)
		        		{
		        			
		        		}
		        		
		            	owner.picked = (TyphoonComponent3D) item;
		            	
		        		mouseEntered(e);
	     
		        		// The first component among the results, the nearest along the ray, wins.
		        		return;
		        	}
		        	else
		        	{
		        		// Each non-component hit clears the selection; a component found later in
		        		// the results selects again.
		        		mouseExited(e);
		        	}
	            }
	        }

			catch (NullPointerException npe)
			{
	            mouseExited(e);
	        }

		}

		/**
		 * слушатель кликов клавишей мыши
		 */
		public void mouseClicked(MouseEvent e)
		{
			if(e.getButton() == MouseEvent.BUTTON3)
			{
	        	try
	        	{
		        	// Screen coordinates of the pointer are used, not the event's canvas
		        	// coordinates.
		        	int x = MouseInfo.getPointerInfo().getLocation().x;
	
		        	int y = MouseInfo.getPointerInfo().getLocation().y;
		        	
		        	// With nothing picked this throws. The catch swallows it, and the click falls
		        	// through to closing the previous menu.
		        	owner.picked.showMenu(x, y, true);
		        	
		        	return;
	        	}
	        	catch(Exception npe)
	        	{
	        		
	        	}
			}
	        
			try
			{
				// previousPicked is the component the mouse last left. Any click other than a menu
				// opening closes its menu and drops the reference.
				owner.previousPicked.showMenu(0, 0, false);
				owner.previousPicked = null;
			}
			catch(Exception npe)
			{
				
			}
		}

	    /**
	     * слушатель вхождения мыши в зону компонента
	     *
	     */
		public void mouseEntered(MouseEvent e)
		{
			// These handlers also receive the canvas's own enter and exit events, because the
			// listener is registered with addMouseListener. Leaving the canvas therefore
			// deselects.
			try
	        {
				Transform3D tr = new Transform3D();
				// The current camera transform is passed to the component on selection.
				owner.viewTransformGroup.getTransform(tr);

				owner.picked.setSelected(true, tr);
	        }
			catch (NullPointerException npe)
	        {
				
	        }
		}
	    
	    /**
	     * слушатель выхода мыши из зоны компонента
	     *
	     */
		public void mouseExited(MouseEvent e)
		{

			try
			{
				// With nothing picked this throws before the fields change, so previousPicked
				// keeps its earlier value.
				owner.picked.setSelected(false, null);
				
				owner.previousPicked = owner.picked;
				owner.picked = null;
			}
			catch (NullPointerException npe)
			{
			}
		}
	}

}
