/*
 * Sets an icon from the inherited image and, for camera types 2, 3 and 4, adds a popup menu that
 * opens a live view. The constructor takes the protocol, host and upload port from the connect
 * string, init sets the icon and builds the menu for the current type, and actionPerformed handles
 * a menu choice. For types 2 and 3 it builds an HTML page that embeds a player for the camera at
 * ip and port, uploads that page and a launcher page to host, and asks the applet context to open
 * the launcher. Type 4 starts a local TelesteView process instead.
 */
import java.applet.AppletContext;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class Monitor2D extends TyphoonComponent2D {
	
	static final long serialVersionUID = 1L;	
		
	/**
	 * Port of the camera's media stream, used only in the player URLs written into the pages; the
	 * constructor does not set it, so it starts at 0.
	 */
	protected int port;
	/**
	 * Port on host that the generated pages are uploaded to, parsed from the connect string, or 80
	 * when the string names none.
	 */
	protected int connectionPort;
	
	/**
	 * Camera address written into the player pages and passed to TelesteView; it is null after
	 * construction, and a null here is appended as the text null.
	 */
	protected String ip;
	/**
	 * Credentials that escapeParam writes into the player pages; both start as null.
	 */
	protected String login;
	protected String pass;
	protected String prot;
	/**
	 * Server that receives the uploaded pages, taken from the connect string and kept apart from
	 * ip.
	 */
	protected String host;
	/**
	 * A non-empty name selects the indexed-copy path in init; null or empty uses image as it is.
	 */
	protected String camName=null;
	
	/**
	 * Opens the launcher page; it is null after construction, so until it is assigned the call
	 * throws inside the try and no window opens.
	 */
	protected AppletContext context;
	
	public Monitor2D (String connectString) {
		super (connectString);			
		
		String[] tmp=connectString.split("\\:");
		
		prot=tmp[0];
				
		if(tmp.length==2){
			// Drops the leading // and the last character, so //host/ gives host; the string must
			// end with one extra character such as a slash.
			host=tmp[1].substring(2, tmp[1].length()-1);
			connectionPort=80;
		}else{
			host=tmp[1].substring(2, tmp[1].length());
			// Drops the last character of the third part, so 8080/ parses to 8080 and 8080 without
			// a slash parses to 808; a non-numeric part throws NumberFormatException out of the
			// constructor.
			connectionPort=Integer.parseInt(tmp[2].substring(0, tmp[2].length()-1));
		}
		
		context=null;
		
		pass=null;
		login=null;		
		ip=null;
	}
	
	/**
	 * Escapes a value placed inside a double-quoted HTML attribute that is itself inside a
	 * single-quoted JavaScript string. Markup characters become entities, and backslash, CR, LF,
	 * U+2028 and U+2029 become JavaScript escapes so the string literal cannot end early. For
	 * example, a'b becomes a&#39;b. Each character is handled once, so nothing is escaped twice. A
	 * null value becomes the text "null".
	 */
	private static String escapeParam(String value) {
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '\'': out.append("&#39;"); break;
				case '\\': out.append("\\\\"); break;
				case '\r': out.append("\\r"); break;
				case '\n': out.append("\\n"); break;
				case '\u2028': out.append("\\u2028"); break;
				case '\u2029': out.append("\\u2029"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	protected void init(){
		super.init();
		// Removes any menu left from an earlier init before a new one is built; when menu is null
		// the NullPointerException is ignored.
		try{
		remove(menu);
		}catch(NullPointerException e){}
		
		try{
			// A null camName throws here and falls to the catch, which uses image as it is, just
			// as an empty name does.
			if(camName.length()>0){
				// Copies the pixels into a new image that shares the source's IndexColorModel, so
				// the icon holds its own raster and not image itself; the cast needs image to be
				// indexed.
				BufferedImage tImage=new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, (IndexColorModel)image.getColorModel());
				tImage.setData(image.getData());
				setIcon (new ImageIcon(tImage));
				tImage.flush();
			}else{
				setIcon (new ImageIcon(image));
			}
		}catch(NullPointerException e){
			setIcon (new ImageIcon(image));
		}
		
		// Each type gets its own labels, and actionPerformed tells the two type 2 items apart only
		// by these texts, so a label changed here must also be changed there. Types other than 2,
		// 3 and 4 get no menu.
		if (type==2){
			menu=new JPopupMenu();
			JMenuItem menuItem=new JMenuItem("Открыть MPEG-4");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			menuItem=new JMenuItem("Открыть JPEG");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			add(menu);
			// In demo state the menu is still added, but disabled.
			if (isDemoState)menu.setEnabled(false);
			}
		
		if (type==3){
			menu=new JPopupMenu();
			JMenuItem menuItem=new JMenuItem("Открыть окно");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			add(menu);
			if (isDemoState)menu.setEnabled(false);
			}
		
		if (type==4){
			menu=new JPopupMenu();
			JMenuItem menuItem=new JMenuItem("Открыть Teleste");
			menuItem.addActionListener(this);
			menu.add(menuItem);
			add(menu);
			if (isDemoState)menu.setEnabled(false);
			}
			
		
		}
	
	public void actionPerformed(ActionEvent e) {

		
		
		Object item=e.getSource();
		
		// Only menu items act; for type 2 the label picks the stream, while types 3 and 4 act on
		// any item.
		if (item instanceof JMenuItem) {
		
		if (type==2){
		
		String str=((JMenuItem)item).getText();
					
		if(str=="Открыть MPEG-4"){
			
			try{
			// Builds a page whose script writes an ActiveX player object that points at the RTSP
			// MPEG-4 stream on ip and port.
			StringBuffer buff=new StringBuffer();
			
			buff.append("<html><body><script language=\"JAVASCRIPT\">\r\n");
			buff.append("var BaseURL = \"http://").append(ip).append("/\";\r\n");
			buff.append("var DisplayWidth = \"100%\";\r\n");
			buff.append("var DisplayHeight = \"100%\";\r\n");
			buff.append("var MediaURL = \"rtsp://").append(ip).append(":").append(port).append("/mpeg4/1/media.amp\";\r\n");
			buff.append("var output = \"\";\r\n");
			buff.append("output  = '<OBJECT ID=\"Player\" width='\r\n");
			buff.append("output += DisplayWidth;\r\n");
			buff.append("output += ' height=';\r\n");
			buff.append("output += DisplayHeight;\r\n");
			buff.append("output += ' CLASSID=\"CLSID:DE625294-70E6-45ED-B895-CFFA13AEB044\" ';\r\n");
			buff.append("output += 'CODEBASE=\"';\r\n");
			buff.append("output += BaseURL;\r\n");
			buff.append("output += 'activex/AMC.cab#version=3,32,19,0\">';\r\n");
			buff.append("output += '<PARAM NAME=\"MediaURL\" VALUE=\"';\r\n");
			buff.append("output += MediaURL + '\">';\r\n");
			buff.append("output += '<param name=\"MediaType\" value=\"auto-sense\">';\r\n");
			// Credentials pass through escapeParam because they sit inside both a JavaScript
			// string and an HTML attribute.
			buff.append("output += '<param name=\"MediaUsername\" value=\"").append(escapeParam(login)).append("\">';\r\n");
			buff.append("output += '<param name=\"MediaPassword\" value=\"").append(escapeParam(pass)).append("\">';\r\n");
			buff.append("output += '<param name=\"ShowStatusBar\" value=\"0\">';\r\n");
			buff.append("output += '<param name=\"ShowToolbar\" value=\"0\">';\r\n");
			buff.append("output += '<param name=\"AutoStart\" value=\"1\">';\r\n");
			buff.append("output += '<param name=\"StretchToFit\" value=\"1\">';\r\n");
			buff.append("output += '<BR></OBJECT>';\r\n");
			buff.append("document.write(output);\r\n");
			buff.append("document.Player.ToolbarConfiguration =\"play,+snapshot,+fullscreen\"\r\n");
			buff.append("</script></body></html>");			 
			String html=buff.toString();
			
			// With doOutput set, writing to the HTTP connection sends the page as a POST request
			// body to /axis.html on host at connectionPort.
			URL formUrl = new URL(prot, host, connectionPort, "/axis.html");
			URLConnection uc = formUrl.openConnection();   
			uc.setAllowUserInteraction(true);          
			uc.setDoOutput(true);
			
			OutputStream os = uc.getOutputStream();
	      	os.write(html.getBytes());
	       	os.flush();
	      	// Opening the input stream sends the request and waits for the response; without this
	      	// step the upload does not complete. The response body is not read.
	      	uc.getInputStream().close();
	      	os.close();
	      	
	      	// The launcher page opens axis.html in a 550 by 400 window without toolbars and then
	      	// closes its own window.
	      	html="<html><body><script language=\"JAVASCRIPT\">\r\n" +
	      	"window.open('axis.html','','Toolbar=0,Location=0,Directories=0,Status=0,Menubar=0,Scrollbars=0,Resizable=1,Width=550,Height=400');\r\n" +
	      	"window.close();\r\n" +
	      	"</script></body></html>";
	   			
	      	formUrl = new URL(prot, host, connectionPort, "/temp.html");
	   		uc = formUrl.openConnection();   
	   		uc.setAllowUserInteraction(true);          
	   		uc.setDoOutput(true);
		
	   		os = uc.getOutputStream();
	      	os.write(html.getBytes());
	       	os.flush();
	       	uc.getInputStream().close();
	      	os.close();
	       	
	      	// Shows the uploaded launcher in a new browser window; any failure above, such as a
	      	// null context or an unreachable host, is swallowed by the catch and nothing opens.
	      	context.showDocument(formUrl, "_blank");    	
						
			}catch(Exception exc){}
			}
		
		if(str=="Открыть JPEG"){
			try{
			// Uses the same upload and launch steps as MPEG-4, but the page plays the MJPEG CGI
			// stream from ip over HTTP.
			StringBuffer buff=new StringBuffer();
			
			buff.append("<html><body><script language=\"JAVASCRIPT\">\r\n");
			buff.append("var BaseURL = \"http://").append(ip).append("/\";\r\n");
			buff.append("var DisplayWidth = \"704\";\r\n");
			buff.append("var DisplayHeight = \"576\";\r\n");
			buff.append("var File = \"axis-cgi/mjpg/video.cgi?resolution=2CIFEXP&camera=1\";\r\n");
			buff.append("var output = \"\";\r\n");
			// The script uses the ActiveX player only for Internet Explorer on a platform that is
			// not Mac; other browsers get a plain IMG tag.
			buff.append("if ((navigator.appName == \"Microsoft Internet Explorer\") && (navigator.platform != \"MacPPC\") && (navigator.platform != \"Mac68k\"))\r\n");
			buff.append("{\r\n");
			buff.append("  // If Internet Explorer under Windows then use ActiveX\r\n");
			buff.append("  output  = '<OBJECT ID=\"Player\" width='\r\n");
			buff.append("  output += DisplayWidth;\r\n");
			buff.append("  output += ' height=';\r\n");
			buff.append("  output += DisplayHeight;\r\n");
			buff.append("  output += ' CLASSID=\"CLSID:DE625294-70E6-45ED-B895-CFFA13AEB044\" ';\r\n");
			buff.append("  output += 'CODEBASE=\"';\r\n");
			buff.append("  output += BaseURL;\r\n");
			buff.append("  output += 'activex/AMC.cab#version=3,32,19,0\">';\r\n");
			buff.append("  output += '<PARAM NAME=\"MediaURL\" VALUE=\"';\r\n");
			buff.append("  output += BaseURL;\r\n");
			buff.append("  output += File + '\">';\r\n");
			buff.append("  output += '<param name=\"MediaType\" value=\"mjpeg-unicast\">';\r\n");
			buff.append("  output += '<param name=\"MediaUsername\" value=\"").append(escapeParam(login)).append("\">';\r\n");
			buff.append("  output += '<param name=\"MediaPassword\" value=\"").append(escapeParam(pass)).append("\">';\r\n");
			buff.append("  output += '<param name=\"ShowStatusBar\" value=\"0\">';\r\n");
			buff.append("  output += '<param name=\"ShowToolbar\" value=\"0\">';\r\n");
			buff.append("  output += '<param name=\"AutoStart\" value=\"1\">';\r\n");
			buff.append("  output += '<param name=\"StretchToFit\" value=\"1\">';\r\n");
			buff.append("  output += '<BR><B>Axis Media Control</B><BR>';\r\n");
			buff.append("  output += 'The AXIS Media Control, which enables you ';\r\n");
			buff.append("  output += 'to view live image streams in Microsoft Internet';\r\n");
			buff.append("  output += ' Explorer, could not be registered on your computer.';\r\n");
			buff.append("  output += '<BR></OBJECT>';\r\n");
			buff.append("} else {\r\n");
			buff.append("  // If not IE for Windows use the browser itself to display\r\n");
			buff.append("  theDate = new Date();\r\n");
			buff.append("  output  = '<IMG SRC=\"';\r\n");
			buff.append("  output += BaseURL;\r\n");
			buff.append("  output += File;\r\n");
			// Appends the current time in milliseconds so that each load has a distinct URL.
			buff.append("  output += '&dummy=' + theDate.getTime().toString(10);\r\n");
			buff.append("  output += '\" HEIGHT=\"';\r\n");
			buff.append("  output += DisplayHeight;\r\n");
			buff.append("  output += '\" WIDTH=\"';\r\n");
			buff.append("  output += DisplayWidth;\r\n");
			buff.append("  output += '\" ALT=\"Camera Image\">';\r\n");
			buff.append("}\r\n");
			buff.append("document.write(output);\r\n");
			buff.append("document.Player.ToolbarConfiguration = \"play,+snapshot,+fullscreen\"\r\n");
			buff.append("</SCRIPT></body></html>");			 
			String html=buff.toString();
			
			URL formUrl = new URL(prot, host, connectionPort, "/axis.html");
			URLConnection uc = formUrl.openConnection();   
			uc.setAllowUserInteraction(true);          
			uc.setDoOutput(true);
			
			OutputStream os = uc.getOutputStream();
	      	os.write(html.getBytes());
	       	os.flush();
	      	uc.getInputStream().close();
	      	os.close();
	      	
	      	html="<html><body><script language=\"JAVASCRIPT\">\r\n" +
	   			"window.open('axis.html','','Toolbar=0,Location=0,Directories=0,Status=0,Menubar=0,Scrollbars=0,Resizable=1,Width=550,Height=400');\r\n" +
	   			"window.close();\r\n" +
	   			"</script></body></html>";
	   			
	   		formUrl = new URL(prot, host, connectionPort, "/temp.html");
	   		uc = formUrl.openConnection();   
	   		uc.setAllowUserInteraction(true);          
	   		uc.setDoOutput(true);
		
	   		os = uc.getOutputStream();
	   		os.write(html.getBytes());
	   		os.flush();
	   		uc.getInputStream().close();
	   		os.close();
	   			
	   		context.showDocument(formUrl, "_blank");
			
			}catch(Exception exc){}
					
			}
		}
		
		// Runs for any menu item. It embeds a different player CLASSID and an MPEG-2 stream
		// fetched over HTTP from ip and port, then uploads and launches as for type 2.
		if (type==3){
                    try{
                        StringBuffer buff=new StringBuffer();

                        buff.append("<html><body><script language=\"JAVASCRIPT\">\r\n");
                        buff.append("var BaseURL = \"http://").append(ip).append("/\";\r\n");
                        buff.append("var DisplayWidth = \"100%\";\r\n");
                        buff.append("var DisplayHeight = \"100%\";\r\n");
                        buff.append("var MediaURL = \"http://").append(ip).append(":").append(port).append("/mpeg2/video.mpeg\";\r\n");
                        buff.append("var output = \"\";\r\n");
                        buff.append("output  = '<OBJECT ID=\"Player\" width='\r\n");
                        buff.append("output += DisplayWidth;\r\n");
                        buff.append("output += ' height=';\r\n");
                        buff.append("output += DisplayHeight;\r\n");
                        buff.append("output += ' CLASSID=\"CLSID:745395C8-D0E1-4227-8586-624CA9A10A8D\" ';\r\n");
                        buff.append("output += 'CODEBASE=\"';\r\n");
                        buff.append("output += BaseURL;\r\n");
                        buff.append("output += 'activex/AMC.cab#version=3,32,19,0\">';\r\n");
                        buff.append("output += '<PARAM NAME=\"MediaURL\" VALUE=\"';\r\n");
                        buff.append("output += MediaURL + '\">';\r\n");
                        buff.append("output += '<param name=\"MediaType\" value=\"mpeg2-unicast\">';\r\n");
                        buff.append("output += '<param name=\"MediaUsername\" value=\"").append(escapeParam(login)).append("\">';\r\n");
                        buff.append("output += '<param name=\"MediaPassword\" value=\"").append(escapeParam(pass)).append("\">';\r\n");
                        buff.append("output += '<param name=\"ShowStatusBar\" value=\"0\">';\r\n");
                        buff.append("output += '<param name=\"ShowToolbar\" value=\"0\">';\r\n");
                        buff.append("output += '<param name=\"AutoStart\" value=\"1\">';\r\n");
                        buff.append("output += '<param name=\"StretchToFit\" value=\"1\">';\r\n");
                        buff.append("output += '<BR></OBJECT>';\r\n");
                        buff.append("document.write(output);\r\n");
                        buff.append("document.Player.ToolbarConfiguration =\"play,+snapshot,+fullscreen\"\r\n");
                        buff.append("</script></body></html>");			 
                        String html=buff.toString();

                        URL formUrl = new URL(prot, host, connectionPort, "/axis.html");
                        URLConnection uc = formUrl.openConnection();   
                        uc.setAllowUserInteraction(true);          
                        uc.setDoOutput(true);

                        OutputStream os = uc.getOutputStream();
                        os.write(html.getBytes());
                        os.flush();
                        uc.getInputStream().close();
                        os.close();

                        html="<html><body><script language=\"JAVASCRIPT\">\r\n" +
                        "window.open('axis.html','','Toolbar=0,Location=0,Directories=0,Status=0,Menubar=0,Scrollbars=0,Resizable=1,Width=550,Height=400');\r\n" +
                        "window.close();\r\n" +
                        "</script></body></html>";

                        formUrl = new URL(prot, host, connectionPort, "/temp.html");
                        uc = formUrl.openConnection();   
                        uc.setAllowUserInteraction(true);          
                        uc.setDoOutput(true);

                        os = uc.getOutputStream();
                        os.write(html.getBytes());
                        os.flush();
                        uc.getInputStream().close();
                        os.close();

                        context.showDocument(formUrl, "_blank");    	

		}catch(Exception exc){}
			
			}
		
		if (type==4){
			// TelesteView gets the camera address and the local network address as arguments
			String initString=ip+" ";
			String localAddresses="";
				try{
				Enumeration<NetworkInterface> nets=NetworkInterface.getNetworkInterfaces();
				NetworkInterface netint;
				while(nets.hasMoreElements()){
					netint=nets.nextElement();
					Enumeration<InetAddress> address=netint.getInetAddresses();
					while(address.hasMoreElements()){
						InetAddress a=address.nextElement();
						// Addresses are appended in the order the interfaces and their addresses
						// are enumerated, so which one ends up first depends on that order.
						if(a instanceof Inet4Address && !a.isLoopbackAddress())localAddresses+=a.toString();
					}
				}
				// Only IPv4 addresses other than loopback are listed, so after dropping the first '/'
				// and splitting, index 0 is the local network address, here 192.168.0.2. With none,
				// substring throws and the catch skips the launch.
				String[] localIPs=localAddresses.substring(1,localAddresses.length()).split("\\/");
				initString+=localIPs[0];
						
				// The combined string goes to the process as a single argument, and the operating
				// system resolves the executable name; if the process cannot start, the exception
				// is swallowed.
				String command[]={"TelesteView.exe",initString};
				new ProcessBuilder(command).start();
				}catch(Exception exc){}
		
			}
		
		}
	}
}
