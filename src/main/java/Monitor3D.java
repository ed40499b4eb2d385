/*
 * Puts a camera monitor into the 3D scene: a grey body with cyan screen panels, the camera name on
 * both faces, and a popup menu whose items open a live view. The constructor reads the protocol,
 * host and upload port from the connection string and attaches two empty label nodes. init later
 * copies camName into those labels and builds the menu from the inherited type. When an item is
 * chosen, actionPerformed either uploads a generated viewer page and a launcher page to
 * host:connectionPort and shows the launcher through the applet context, or, for type 4, starts a
 * local viewer program. ip, port, login, pass and context are not set in this class but are read
 * by those actions.
 */
import com.sun.j3d.utils.geometry.Text2D;

import java.applet.AppletContext;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3d;

/**
 * Relies on the inherited type, menu and isDemoState fields, and calls the superclass init and
 * actionPerformed before its own steps.
 */
public class Monitor3D extends TyphoonComponent3D
{
	/**
	 * Port written into the media URLs of the generated pages, which point at ip; it is separate
	 * from connectionPort, the port the pages are uploaded to.
	 */
	protected int port;
	/**
	 * Upload port on host; 80 when the connection string gives no port.
	 */
	protected int connectionPort;
	/**
	 * Camera address used in each page's BaseURL and MediaURL and passed to the type 4 viewer;
	 * null until assigned elsewhere.
	 */
	protected String ip;
	/**
	 * Camera user name, and on the next line its password; both pass through escapeParam before
	 * being embedded, so a null value is written as the text null.
	 */
	protected String login;
	protected String pass;
	protected String prot;
	protected String host;	
	/**
	 * Text shown on both labels; while it is empty, init leaves the labels blank.
	 */
	protected String camName = "";
	/**
	 * Used to show the launcher page; it starts null, so it must be assigned before a menu action
	 * reaches showDocument.
	 */
	protected AppletContext context;
	/**
	 * Detachable group holding both label transforms, so the labels can be removed from a live
	 * scene together.
	 */
	private BranchGroup textGroup;
	private TransformGroup textTransform1;
	private TransformGroup textTransform2;	
	private Text2D text1;
	private Text2D text2;	
	
	public Monitor3D(String connectString)
	{
		super(connectString);
		// connectString has the form prot://host/ or prot://host:port/
		String[] tmp = connectString.split("\\:");
		prot = tmp[0];
		if (tmp.length == 2)
		{
			host = tmp[1].substring(2, tmp[1].length() - 1);
			connectionPort = 80;
		}
		else
		{
			host = tmp[1].substring(2, tmp[1].length());
			connectionPort = Integer.parseInt(tmp[2].substring(0, tmp[2].length() - 1));
		}
		context = null;
		pass = null;
		login = null;
		ip = null;
		// Capabilities are set here because Java 3D does not allow them to be changed once a node
		// is live or compiled.
		textGroup = new BranchGroup();
		textGroup.setCapability(BranchGroup.ALLOW_DETACH);
		textTransform1 = new TransformGroup();
		// Front label, black, font size 120; geometry write access lets init replace its quad with
		// one sized to the camera name.
		text1 = new Text2D(camName, new Color3f(0.0f, 0.0f, 0.0f), "dialog", 120, Font.PLAIN);
		text1.setCapability(Text2D.ALLOW_GEOMETRY_WRITE);
		Appearance look = text1.getAppearance();
		// Texture write access on the shared appearance is needed because setString redraws the
		// text into a new texture.
		look.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		text1.setAppearance(look);
		textTransform1.addChild(text1);
		textTransform1.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		textTransform2 = new TransformGroup();
		// The back label starts at size 100 and shares the front appearance, but init gives it the
		// size-120 geometry, so both sides end up the same size.
		text2 = new Text2D(camName, new Color3f(0.0f, 0.0f, 0.0f), "dialog", 100, Font.PLAIN);
		text2.setCapability(Text2D.ALLOW_GEOMETRY_WRITE);
		text2.setAppearance(look);
		textTransform2.addChild(text2);
		textTransform2.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		textGroup.addChild(textTransform1);
		textGroup.addChild(textTransform2);		
		this.addChild(textGroup);		
	}

	/**
	 * Makes a value fit inside a single-quoted script string that is itself written as a
	 * double-quoted HTML attribute. HTML-special characters become entities, and backslash, CR, LF
	 * and the two Unicode line separators become script escapes. For example, O'Brien<1> becomes
	 * O&#39;Brien&lt;1&gt;, and a backslash is doubled. String.valueOf turns null into the text
	 * null, so the result is never null.
	 */
	private static String escapeParam(String value)
	{
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\\': sb.append("\\\\"); break;
				case '\r': sb.append("\\r"); break;
				case '\n': sb.append("\\n"); break;
				// U+2028 and U+2029 end a line inside a script string literal just as LF does, so
				// they are escaped too.
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the grey body as one shape: a box, with two tubes and a disk stacked below it along Y
	 * as the stand. A second, cyan shape adds two very thin boxes at z 0.401 and -0.4 as the front
	 * and back screens.
	 */
	protected void createVisual()
	{
		Appearance look = new Appearance();
		look.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		Color3f objColor = new Color3f(0.5f, 0.5f, 0.5f);
		Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
		Shape3D child = new Shape3D(GeometryGenerator.getBox(2.6f, 2.0f, 0.4f, 5.2f, 4.0f, 0.8f), look);
		child.addGeometry(GeometryGenerator.getTube(25, 0.0f, -2.0f, 0.0f, 0.3f, 0.3f, 0.3f, 0.3f, -0.3f, GeometryGenerator.Y_ORIENTATION));
		child.addGeometry(GeometryGenerator.getTube(25, 0.0f, -2.3f, 0.0f, 0.3f, 0.3f, 1.5f, 1.5f, -0.3f, GeometryGenerator.Y_ORIENTATION));
		child.addGeometry(GeometryGenerator.getDisk(25, 0.0f, -2.6f, 0.0f, 1.5f, 1.5f, GeometryGenerator.Y_ORIENTATION));
		// Appearance write access, together with the transparency write flag on the appearance,
		// lets the look be changed after the shape is live.
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		this.addChild(child);
		look = new Appearance();
		objColor = new Color3f(0.5f, 1.0f, 1.0f);
		look.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
		child = new Shape3D(GeometryGenerator.getBox(2.4f, 1.8f, 0.401f, 4.8f, 3.6f, 0.001f), look);
		child.addGeometry(GeometryGenerator.getBox(2.4f, 1.8f, -0.4f, 4.8f, 3.6f, 0.001f));
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		this.addChild(child);		
	}
	
	/**
	 * Runs the superclass init first, then updates the labels and replaces the popup menu for
	 * types 2, 3 and 4; other types keep whatever menu the superclass set.
	 */
	protected void init()
	{
		super.init();		
		try
		{
			if (camName.length() > 0)
			{
				// A temporary size-120 Text2D supplies geometry sized to the new name; both labels
				// copy it so their quads fit the text, and setString redraws each label's texture.
				Text2D t = new Text2D(camName, new Color3f(0.0f, 0.0f, 0.0f), "dialog", 120, Font.PLAIN);
				text1.setGeometry(t.getGeometry());
				text1.setString(camName);
				text2.setGeometry(t.getGeometry());
				text2.setString(camName);
				Transform3D tr = new Transform3D();
				// Centres the front label at about 2.4/21 units per character. A 7-character name
				// gives 7*2.4/21 = 0.8, so the label starts at x -0.8 and sits at z 0.41, just in
				// front of the screen at 0.401.
				tr.setTranslation(new Vector3d(-(camName.length() * 2.4 / 21.0), -0.3, 0.41));
				textTransform1.setTransform(tr);
				tr = new Transform3D();
				// The back label sits at z -0.41 and is turned by pi about Y so it reads correctly
				// from behind; the turn mirrors x, so the +0.8 offset becomes its left edge when
				// seen from that side.
				tr.setTranslation(new Vector3d(camName.length() * 2.4 / 21.0, -0.3, -0.41));
				Matrix3f rot = new Matrix3f();
				rot.rotY((float)(Math.PI));
				tr.setRotation(rot);
				textTransform2.setTransform(tr);
			}
		}
		catch (NullPointerException e)
		{
		}
		if (type == 2)
		{
			// Both items are greyed out in demo mode and report to actionPerformed, which picks
			// the page by the item's label.
			menu = new JPopupMenu();	
			JMenuItem menuItem = new JMenuItem("Открыть MPEG-4");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			menuItem.setEnabled(!isDemoState);			
			menuItem = new JMenuItem("Открыть JPEG");
			menuItem.addActionListener(this);
			menu.add(menuItem);	
			menuItem.setEnabled(!isDemoState);			
		}
		// Type 3 gets a single item; actionPerformed opens its page without checking the label.
		if (type == 3)
		{
			menu = new JPopupMenu();	
			JMenuItem menuItem = new JMenuItem("Открыть окно");
			menuItem.addActionListener(this);
			menu.add(menuItem);	
			menuItem.setEnabled(!isDemoState);			
		}
		// Type 4's single item starts a local viewer program instead of opening a web page.
		if (type == 4)
		{
			menu = new JPopupMenu();	
			JMenuItem menuItem = new JMenuItem("Открыть Teleste");
			menuItem.addActionListener(this);
			menu.add(menuItem);	
			menuItem.setEnabled(!isDemoState);			
		}
	}

	/**
	 * Calls the superclass handler first, then reacts only to menu items. For types 2 and 3 it
	 * builds a viewer page, uploads it as /axis.html, uploads a small /temp.html that opens
	 * axis.html in a 550x400 window and closes itself, and then shows temp.html in a new window.
	 * temp.html must go up after axis.html, because it opens that page as soon as it loads. Any
	 * exception ends the action without a message.
	 */
	public void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);
		Object item = e.getSource();
		if (item instanceof JMenuItem)
		{
			if(type == 2)
			{
				String label = ((JMenuItem)item).getText();
				if (label == "Открыть MPEG-4")
				{
					try
					{
						// The MPEG-4 page points its player at an RTSP stream on ip:port and
						// inserts the user name and password through escapeParam, because they
						// land in a quoted script string inside an attribute.
						String text = "<html><body>" +
		 							  "<script language=\"JAVASCRIPT\">\r\n" +
									  "var BaseURL = \"http://" + ip + "/\";\r\n" +
									  "var DisplayWidth = \"100%\";\r\n" +
									  "var DisplayHeight = \"100%\";\r\n" +
									  "var MediaURL = \"rtsp://" + ip + ":" + port + "/mpeg4/1/media.amp\";\r\n" +
									  "var output = \"\";\r\n" +
									  "output  = '<OBJECT ID=\"Player\" width='\r\n" +
									  "output += DisplayWidth;\r\n" +
									  "output += ' height=';\r\n" +
									  "output += DisplayHeight;\r\n" +
									  "output += ' CLASSID=\"CLSID:DE625294-70E6-45ED-B895-CFFA13AEB044\" ';\r\n" +
									  "output += 'CODEBASE=\"';\r\n" +
									  "output += BaseURL;\r\n" +
									  "output += 'activex/AMC.cab#version=3,32,19,0\">';\r\n" +
									  "output += '<PARAM NAME=\"MediaURL\" VALUE=\"';\r\n" +
									  "output += MediaURL + '\">';\r\n" +
									  "output += '<param name=\"MediaType\" value=\"auto-sense\">';\r\n" +
									  "output += '<param name=\"MediaUsername\" value=\"" + escapeParam(login) + "\">';\r\n" +
									  "output += '<param name=\"MediaPassword\" value=\"" + escapeParam(pass) + "\">';\r\n" +
									  "output += '<param name=\"ShowStatusBar\" value=\"0\">';\r\n" +
									  "output += '<param name=\"ShowToolbar\" value=\"0\">';\r\n" +
									  "output += '<param name=\"AutoStart\" value=\"1\">';\r\n" +
									  "output += '<param name=\"StretchToFit\" value=\"1\">';\r\n" +
									  "output += '<BR></OBJECT>';\r\n" +
									  "document.write(output);\r\n" +
									  "document.Player.ToolbarConfiguration =\"play,+snapshot,+fullscreen\"\r\n" +						 
									  "</script></body></html>";
						// The page is uploaded to host:connectionPort, not to ip, so the upload
						// server and the camera can be different machines.
						URL url = new URL(prot, host, connectionPort, "/axis.html");						
						URLConnection uc = url.openConnection();
						uc.setAllowUserInteraction(true);
						uc.setDoOutput(true);
						OutputStream os = uc.getOutputStream();
						os.write(text.getBytes());
						os.flush();
						// Requesting the input stream is what makes the connection send the
						// written body and wait for the reply; the reply itself is discarded.
						uc.getInputStream().close();
						os.close();
						// Launcher page: it opens axis.html, relative to its own location, in a
						// sized window without toolbars, then closes itself.
						text = "<html><body><script language=\"JAVASCRIPT\">\r\n" +
						 	   "window.open('axis.html','','Toolbar=0,Location=0,Directories=0,Status=0,Menubar=0,Scrollbars=0,Resizable=1,Width=550,Height=400');\r\n" +
							   "window.close();\r\n" +
					 		   "</script></body></html>";
						url = new URL(prot, host, connectionPort, "/temp.html");						
						uc = url.openConnection();
						uc.setAllowUserInteraction(true);
						uc.setDoOutput(true);
						os = uc.getOutputStream();
						os.write(text.getBytes());
						os.flush();
						uc.getInputStream().close();
						os.close();
						// Shows the launcher rather than axis.html, so the viewer opens in the
						// window sized by window.open.
						context.showDocument(url, "_blank");
					}
					catch(Exception e1)
					{
					}
				}
				if (label == "Открыть JPEG")
				{
					try
					{
						// The JPEG page streams motion JPEG from ip at a fixed 704x576. Browsers
						// that cannot host the embedded player get a plain image instead, whose
						// URL carries the current time as dummy, so each load skips the cache.
						String text = "<html><body>" +
        								 "<script language=\"JAVASCRIPT\">\r\n" +
										 "var BaseURL = \"http://" + ip + "/\";\r\n" +
										 "var DisplayWidth = \"704\";\r\n" +
										 "var DisplayHeight = \"576\";\r\n" +
										 "var File = \"axis-cgi/mjpg/video.cgi?resolution=2CIFEXP&camera=1\";\r\n" +
										 "var output = \"\";\r\n" +
										 "if ((navigator.appName == \"Microsoft Internet Explorer\") && (navigator.platform != \"MacPPC\") && (navigator.platform != \"Mac68k\"))\r\n" +
										 "{\r\n" +
										 "  // If Internet Explorer under Windows then use ActiveX\r\n" +
										 "  output  = '<OBJECT ID=\"Player\" width='\r\n" +
									  	 "  output += DisplayWidth;\r\n" +
									  	 "  output += ' height=';\r\n" +
									  	 "  output += DisplayHeight;\r\n" +
									  	 "  output += ' CLASSID=\"CLSID:DE625294-70E6-45ED-B895-CFFA13AEB044\" ';\r\n" +
									  	 "  output += 'CODEBASE=\"';\r\n" +
									  	 "  output += BaseURL;\r\n" +
									  	 "  output += 'activex/AMC.cab#version=3,32,19,0\">';\r\n" +
									  	 "  output += '<PARAM NAME=\"MediaURL\" VALUE=\"';\r\n" +
									  	 "  output += BaseURL;\r\n" +
									  	 "  output += File + '\">';\r\n" +
									  	 "  output += '<param name=\"MediaType\" value=\"mjpeg-unicast\">';\r\n" +
									  	 "  output += '<param name=\"MediaUsername\" value=\"" + escapeParam(login) + "\">';\r\n" +
									  	 "  output += '<param name=\"MediaPassword\" value=\"" + escapeParam(pass) + "\">';\r\n" +
									  	 "  output += '<param name=\"ShowStatusBar\" value=\"0\">';\r\n" +
									  	 "  output += '<param name=\"ShowToolbar\" value=\"0\">';\r\n" +
									  	 "  output += '<param name=\"AutoStart\" value=\"1\">';\r\n" +
									  	 "  output += '<param name=\"StretchToFit\" value=\"1\">';\r\n" +
									  	 "  output += '<BR><B>Axis Media Control</B><BR>';\r\n" +
									  	 "  output += 'The AXIS Media Control, which enables you ';\r\n" +
									  	 "  output += 'to view live image streams in Microsoft Internet';\r\n" +
									  	 "  output += ' Explorer, could not be registered on your computer.';\r\n" +
									 	 "  output += '<BR></OBJECT>';\r\n" +
									  	 "} else {\r\n" +
									 	 "  // If not IE for Windows use the browser itself to display\r\n" +
									 	 "  theDate = new Date();\r\n" +
									  	 "  output  = '<IMG SRC=\"';\r\n" +
									  	 "  output += BaseURL;\r\n" +
									  	 "  output += File;\r\n" +
									  	 "  output += '&dummy=' + theDate.getTime().toString(10);\r\n" +
									  	 "  output += '\" HEIGHT=\"';\r\n" +
									  	 "  output += DisplayHeight;\r\n" +
									  	 "  output += '\" WIDTH=\"';\r\n" +
									  	 "  output += DisplayWidth;\r\n" +
									  	 "  output += '\" ALT=\"Camera Image\">';\r\n" +
									 	 "}\r\n" +
									  	 "document.write(output);\r\n" +
									  	 "document.Player.ToolbarConfiguration = \"play,+snapshot,+fullscreen\"\r\n" +
									  	 "</SCRIPT></body></html>";
						// Upload and launch follow the same steps as the MPEG-4 branch.
						URL url = new URL(prot, host, connectionPort, "/axis.html");						
						URLConnection uc = url.openConnection();
						uc.setAllowUserInteraction(true);
						uc.setDoOutput(true);
						OutputStream os = uc.getOutputStream();
						os.write(text.getBytes());
						os.flush();
						uc.getInputStream().close();
						os.close();
						text = "<html><body><script language=\"JAVASCRIPT\">\r\n" +
		 					   "window.open('axis.html','','Toolbar=0,Location=0,Directories=0,Status=0,Menubar=0,Scrollbars=0,Resizable=1,Width=550,Height=400');\r\n" +
							   "window.close();\r\n" +
					 		   "</script></body></html>";
						url = new URL(prot, host, connectionPort, "/temp.html");						
						uc = url.openConnection();
						uc.setAllowUserInteraction(true);
						uc.setDoOutput(true);
						os = uc.getOutputStream();
						os.write(text.getBytes());
						os.flush();
						uc.getInputStream().close();
						os.close();
						context.showDocument(url, "_blank");
					}
					catch(Exception e1)
					{
					}					
				}
			}
			if (type == 3)
			{
				try
				{
					// Type 3 builds an MPEG-2 page that streams over HTTP from ip:port with a
					// different player class; the upload and launch steps match the type 2
					// branches.
					String text = "<html><body>" +
								  "<script language=\"JAVASCRIPT\">\r\n" +
								  "var BaseURL = \"http://" + ip + "/\";\r\n" +
								  "var DisplayWidth = \"100%\";\r\n" +
								  "var DisplayHeight = \"100%\";\r\n" +
								  "var MediaURL = \"http://" + ip + ":" + port + "/mpeg2/video.mpeg\";\r\n" +
								  "var output = \"\";\r\n" +
								  "output  = '<OBJECT ID=\"Player\" width='\r\n" +
								  "output += DisplayWidth;\r\n" +
								  "output += ' height=';\r\n" +
								  "output += DisplayHeight;\r\n" +
								  "output += ' CLASSID=\"CLSID:745395C8-D0E1-4227-8586-624CA9A10A8D\" ';\r\n" +
								  "output += 'CODEBASE=\"';\r\n" +
								  "output += BaseURL;\r\n" +
								  "output += 'activex/AMC.cab#version=3,32,19,0\">';\r\n" +
								  "output += '<PARAM NAME=\"MediaURL\" VALUE=\"';\r\n" +
								  "output += MediaURL + '\">';\r\n" +
								  "output += '<param name=\"MediaType\" value=\"mpeg2-unicast\">';\r\n" +
								  "output += '<param name=\"MediaUsername\" value=\"" + escapeParam(login) + "\">';\r\n" +
								  "output += '<param name=\"MediaPassword\" value=\"" + escapeParam(pass) + "\">';\r\n" +
								  "output += '<param name=\"ShowStatusBar\" value=\"0\">';\r\n" +
								  "output += '<param name=\"ShowToolbar\" value=\"0\">';\r\n" +
								  "output += '<param name=\"AutoStart\" value=\"1\">';\r\n" +
								  "output += '<param name=\"StretchToFit\" value=\"1\">';\r\n" +
								  "output += '<BR></OBJECT>';\r\n" +
								  "document.write(output);\r\n" +
								  "document.Player.ToolbarConfiguration =\"play,+snapshot,+fullscreen\"\r\n" +						 
								  "</script></body></html>";
						URL url = new URL(prot, host, connectionPort, "/axis.html");						
						URLConnection uc = url.openConnection();
						uc.setAllowUserInteraction(true);
						uc.setDoOutput(true);
						OutputStream os = uc.getOutputStream();
						os.write(text.getBytes());
						os.flush();
						uc.getInputStream().close();
						os.close();
						text = "<html><body><script language=\"JAVASCRIPT\">\r\n" +
		 					   "window.open('axis.html','','Toolbar=0,Location=0,Directories=0,Status=0,Menubar=0,Scrollbars=0,Resizable=1,Width=550,Height=400');\r\n" +
							   "window.close();\r\n" +
					 		   "</script></body></html>";
						url = new URL(prot, host, connectionPort, "/temp.html");						
						uc = url.openConnection();
						uc.setAllowUserInteraction(true);
						uc.setDoOutput(true);
						os = uc.getOutputStream();
						os.write(text.getBytes());
						os.flush();
						uc.getInputStream().close();
						os.close();
						context.showDocument(url, "_blank");
				}
				catch(Exception e1)
				{
				}
			}
			if (type == 4)
			{
				// the viewer gets the camera address and a local address
				String initString = ip + " ";
				// Filled by appending each address's toString, which puts a slash before the
				// address, so the result is a slash-separated list with a leading slash.
				String localAddresses = "";
				try
				{
					for (Enumeration<?> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();)
					{
						NetworkInterface networkInterface = (NetworkInterface)interfaces.nextElement();
						for (Enumeration<?> ips = networkInterface.getInetAddresses(); ips.hasMoreElements();)
						{
							InetAddress address = (InetAddress)ips.nextElement();
							// Only IPv4 addresses that are not loopback are kept.
							if (address instanceof Inet4Address && !address.isLoopbackAddress())
								localAddresses += address.toString();
						}
					}
					String[] localIPs = localAddresses.substring(1, localAddresses.length()).split("\\/");
					initString += localIPs[0];
					String[] commands = new String[] { "TelesteView.exe", initString };
					new ProcessBuilder(commands).start();					
				}
				catch(Exception e1)
				{					
				}
			}
			}
		}
	}
