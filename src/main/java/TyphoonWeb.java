/*
 * Runs an applet client for a video server: it logs in, downloads the rooms and their devices as
 * binary little-endian packets from URLs on the applet's code base, and shows each room as an
 * internal frame in a desktop pane with a matching tab. One Runnable serves two threads. While
 * firstLaunch is true it runs initApplet, which authenticates, calls parseStream once per request
 * path and then builds the GUI. After that it runs socketReceive, which reads live status messages
 * and passes each to parseData to update the matching component. Mouse and focus listeners turn
 * clicks into camera-to-monitor switching or camera control menus, and keep tabs and frames in
 * step. Window geometry and the status-update choice are kept as key=value lines in a per-user
 * text file, read by getParams and written by setParams.
 */
import com.sun.j3d.exp.swing.JCanvas3D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

/**
 * Serves as the applet, the listener for menus and the checkbox, the tab change listener and the
 * body of both worker threads. The fields below carry state between these roles and between the
 * threads.
 */
public class TyphoonWeb extends JApplet implements ActionListener, Runnable, ChangeListener { //главный класс
    
    static final long serialVersionUID = 1L;
    /**
     * Rooms in server order. Command 1 or 23 in parseStream creates this array, and later commands
     * index it as winNum - 1, so room number 1 from the server is element 0. It stays null until
     * one of those commands has been parsed.
     */
    private TyphoonWindow typhoonWindow[]; //массив комнат
    /**
     * Camera chosen for switching; 0 blocks cameraToMonitor. parseStream also writes each loaded
     * camera's number here, so after loading it holds the number of the last camera parsed.
     */
    private int camNum = 0;
    /**
     * Monitor chosen for switching, with the same rules as camNum; after loading it holds the
     * number of the last monitor parsed.
     */
    private int monNum = 0;
    /**
     * Server port taken from the code base by init; 80 when the code base names no port.
     */
    private int port;
    /**
     * connectString is the full code base URL and is handed to most component constructors.
     * camName is the name of the last camera clicked, which cameraToMonitor passes to the target
     * monitor.
     */
    private String connectString, camName = null;
    private String host, prot;
    /**
     * Value of the applet's Name parameter. It is part of the settings file name and is passed to
     * dialogs, remote systems and the status window.
     */
    private String name;
    /**
     * firstLaunch selects the work run() does and is cleared only after a successful load.
     * noStopRequested is the loop flag of socketReceive: startThread sets it and stopThread clears
     * it. isDemoState copies the server's demo flag and disables commands and menu entries.
     */
    private boolean firstLaunch = true, noStopRequested, isDemoState;
    /**
     * Paths requested in turn by initApplet. Each entry is paired by index with an infoStrings
     * entry that completes the progress label, so both arrays must keep the same length and order.
     */
    private String[] requestStrings = //строки запроса способствующие получению различной информации от сервера
           {"/1", "/2", "/4", "/7", "/17", "/19", "/21", "/10"};
    /**
     * Label endings shown after "Получение информации о" while the path at the same index loads.
     */
    private String[] infoStrings = 
           {" планировках", " камерах", "б ОПУ", " мониторах", " датчиках",
            " микрофонах", "б устройствах UPS", "б удаленных системах"};
    /**
     * Progress bar of the loading screen. Each parseStream block sets its maximum to that block's
     * record count and advances it by one per record.
     */
    private JProgressBar pb;
    
    /**
     * Reads the per-user settings file USERPROFILE/Cookies/USERNAME@name[1].txt and returns its
     * lines. It counts the lines first, then rewinds to the mark and reads them again into an
     * array of exactly that size. It returns an empty array when the file does not exist or any
     * exception occurs, so callers can always loop over the result without a null check.
     */
    private String[] getParams() { //получения параметров
        String sep = System.getProperty("file.separator");
        String path = System.getenv("USERPROFILE");
        path += sep + "Cookies";
        File f = new File(path + sep + 
                          System.getenv("USERNAME") + "@" + name + "[1].txt");
        try {
            if (f.exists()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path + sep + System.getenv("USERNAME") + "@" + name + "[1].txt")));
                int length = 0;
                // The mark limit is the file length plus one, so the mark is still valid after the
                // counting pass has consumed the whole file and reset() can rewind to the start.
                in.mark((int)(f.length() + 1));
                // Counting pass: one readLine per line until the reader reports nothing more to
                // read.
                while (in.ready()) {
                    in.readLine();
                    length++;
                }
                // Second pass reads the same lines again, now stored, into the array sized by the
                // count.
                in.reset();
                String[] params = new String[length];
                for (int i = 0; i < length; i++)
                    params[i] = in.readLine();
                return params;
            }
        }
        catch (Exception e) {System.out.println("TyphoonWeb.getParams() exception: " + e);}
        // A missing file and a read failure look the same to callers: zero settings.
        return new String[0];
    }
    
    /**
     * Overwrites the settings file with one entry per line, each ended by CRLF; an empty array
     * leaves an empty file. Any failure, such as a missing Cookies folder, is swallowed, so the
     * settings are simply not saved.
     */
    private void setParams(String params[]) {
        String sep = System.getProperty("file.separator");
        String path = System.getenv("USERPROFILE");
        path += sep + "Cookies";
        File f = new File(path + sep + 
                          System.getenv("USERNAME") + "@" + name + "[1].txt");
        try {
            // Opening the stream truncates the old file, so callers must pass the full list of
            // entries, not only the changed ones.
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f));
            if (params.length > 0)
                for (int i = 0; i < params.length; i++)
                    out.write(params[i] + "\r\n");
            out.flush();
            out.close();
        }
        catch (Exception e) {}
    }
    
    public void init() { //метод init апплета
        connectString = getCodeBase().toString();
        String tmp[] = connectString.split("\\:");
        prot = tmp[0];
        // Two parts means no explicit port. The trailing slash is still attached to the host part
        // here, which is why the substring stops one character early.
        if (tmp.length == 2) {
            host = tmp[1].substring(2, tmp[1].length() - 1);
            port = 80;
        }
        else {
            host = tmp[1].substring(2, tmp[1].length());
            // The port part still ends with the path slash, so the last character is cut before
            // parsing. A code base with a longer path would make parseInt throw here.
            port = Integer.parseInt(tmp[2].substring(0, tmp[2].length() - 1));
        }
        // Null when the page omits the parameter; the settings file name then contains the text
        // null.
        name = getParameter("Name");
    }
    
    /**
     * The first start launches the loading thread. Later starts, after a stop, restart only the
     * status receiver, and only while the user has status updates switched on. useState is created
     * by initApplet, so the second branch expects a completed load. If authorization failed,
     * firstLaunch is still true and the next start runs the whole load again.
     */
    public void start() {
        if (firstLaunch)
            new Thread(this, "InitApplet").start();
        else if (useState.getState())
            startThread();
    }
    
    /**
     * Clears the loop flag and closes the socket, then drops the thread reference so startThread
     * creates a new thread on the next start.
     */
    public void stop() {
        stopThread();
        stateThread = null;
    }
    
    /**
     * Shuts down in this order: the status window and its thread, any open video and archive
     * frames, a disconnect request to the server, and finally saving each room's position and size
     * to the settings file.
     */
    public void destroy() { //метод destroy апплета
        try {
	    // The NullPointerException catch covers sessions where status updates never started and
	    // statusWindow or statusThread is null.
	    statusWindow.setStop(true);
	    statusThread.interrupt();
	    statusWindow.dispose();
	} catch (NullPointerException e) {}
	Frame[] frames = Frame.getFrames();
	for (int i = 0; i < frames.length; i++) {
	    // Sends a closing event and then a closed event, so those frames run their own close
	    // handlers as if the user had closed them.
	    if (frames[i] instanceof CameraVideo || frames[i] instanceof ArchiveViewer) {
		frames[i].dispatchEvent(new WindowEvent(frames[i], WindowEvent.WINDOW_CLOSING));
		frames[i].dispatchEvent(new WindowEvent(frames[i], WindowEvent.WINDOW_CLOSED));
	    }
	}
       	try { 
	    // The disconnect request carries the login as a header. getContentLength makes the
	    // connection actually happen; the reply is ignored, and all failures are swallowed.
	    URL url = new URL(prot, host, port, "/" + "disconnect");
	    URLConnection uc = url.openConnection();
	    uc.setRequestProperty("Login", authInfo.login);              
	    uc.getContentLength();
	} catch (Exception e) {}
	// Geometry is merged into the existing settings so that other entries, such as useState,
	// survive the rewrite.
	String[] params = getParams();
	try {
	    for (int i = 0; i < typhoonWindow.length; i++) {
		boolean windowInfoExists = false;
		for (int j = 0; j < params.length; j++) {
		    // Replaces an existing WindowN= entry in place with x,y,width,height, for example
		    // Window0=10,100,300,300. Including the = keeps Window1= from matching Window11=.
		    if (params[j].contains("Window" + String.valueOf(i) + "=")) {
			params[j] = "Window" + String.valueOf(i) + "=" + 
				      String.valueOf(typhoonWindow[i].getX()) + "," +
				      String.valueOf(typhoonWindow[i].getY()) + "," +
				      String.valueOf(typhoonWindow[i].getWidth()) + "," + 
				      String.valueOf(typhoonWindow[i].getHeight());
			windowInfoExists = true;
			break;
		    }
		}
		// Without an entry for this room, the array is grown by one and the entry appended at the
		// end; params is then replaced by the longer copy.
		if (!windowInfoExists) {
		    String[] s = new String[params.length + 1];
		    System.arraycopy(params, 0, s, 0, params.length);
		    s[s.length - 1] = "Window" + String.valueOf(i) + "=" + 
				  String.valueOf(typhoonWindow[i].getX()) + "," +
				  String.valueOf(typhoonWindow[i].getY()) + "," +
				  String.valueOf(typhoonWindow[i].getWidth()) + "," + 
				  String.valueOf(typhoonWindow[i].getHeight());
		    params = new String[s.length];
		    System.arraycopy(s, 0, params, 0, s.length);
		}
	    }
	}
	catch (NullPointerException e) {}
	setParams(params);	
	System.gc();
    }
    
    /**
     * Dispatches on firstLaunch. The InitApplet thread loads everything, and any thread started
     * after initApplet has cleared the flag becomes the status receiver.
     */
    public void run() { //метод run потока
        if (firstLaunch)
            initApplet();
        else
            socketReceive();
    }
    
    /**
     * Reads one packet from ins and applies its commands to typhoonWindow. A packet starts with a
     * little-endian total size, which counts these header bytes, and a checksum of everything
     * after byte 8. A sequence of commands follows, each a 6-byte header and a count of records.
     * The size counter stops the loop, and command 0 stops it early. Returns true once a known
     * command has been handled. It returns false on a checksum mismatch or any exception, such as
     * a bad room number or truncated data, and changes made before the exception remain.
     */
    private boolean parseStream(final DataInputStream ins) { //парсинг потока с данными от сервера
        boolean result = false;
        try {
            int size;
            long crc;
	    byte[] buf;
	    TyphoonComponent2D[] tmpComponents2D;
            int length;
            DataInputStream is;
            {ins.mark(5);
            // Every integer on the wire is little-endian, so each readInt result goes through
            // reverseBytes.
            size = Integer.reverseBytes(ins.readInt());
            buf = new byte[size];
            ins.reset();
            ins.readFully(buf);}
            CRC32 crc32 = new CRC32();
            // The checksum covers bytes 8 to the end: everything after the size and checksum
            // fields.
            crc32.update(buf, 8, buf.length - 8);
            is = new DataInputStream(new ByteArrayInputStream(buf));
            is.skip(4);
            // Masking with 4294967295L (all 32 low bits) turns the signed int into its unsigned
            // value, so a checksum with the top bit set can still equal the long from CRC32.
            crc = (long)(Integer.reverseBytes(is.readInt())) & 4294967295L;
            // size now counts only the command area; a 100-byte packet leaves 92.
            size -= 8;
            if (crc != crc32.getValue()) {
                System.out.println("Ошибка контрольной суммы!!!");
                is.close();
                return result;
            }
            while (size > 0) {
                // Each command header is 6 bytes: a 2-byte code followed by 4 bytes that are
                // skipped.
                short command = Short.reverseBytes((short)(is.readUnsignedShort()));
                is.skip(4);
                size -= 6;
                switch (command) {
                    // Command 0 ends the packet no matter how many bytes remain, and counts as
                    // success.
                    case 0:
                        size = 0;
                        result = true;
                        break;
                    // Command 1: list of rooms, all 2D. It replaces typhoonWindow entirely, so it
                    // must arrive before any component command that looks rooms up by number. Each
                    // record is a length-prefixed name followed by a length-prefixed background
                    // image.
                    case 1:
                        {
                        int count = Integer.reverseBytes(is.readInt());
                        size -= 4;
                        if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            // The count is now known, so the bar switches from the indeterminate
                            // state set in initApplet to counting rooms.
                            pb.setIndeterminate(false);
                            
                            typhoonWindow = new TyphoonWindow[count];
                            for (int i = 0; i < count; i++) {
                                typhoonWindow[i] = new TyphoonWindow2D();
                                length = Integer.reverseBytes(is.readInt());
                                if (length > 0) {
                                    is.read(buf = new byte[length], 0, length);
                                    typhoonWindow[i].name = new String(buf);
                                }
                                else
                                    typhoonWindow[i].name = " ";
                                // Each length-prefixed field uses 4 bytes plus its content; a
                                // 10-byte name takes 14.
                                size -= (4 + length);
                                length = Integer.reverseBytes(is.readInt());
                                if (length > 0) {
                                    is.read(buf = new byte[length], 0, length);
                                    // The background image is decoded as is; a zero length leaves
                                    // the image unset.
                                    typhoonWindow[i].image = ImageIO.read(new ByteArrayInputStream(buf));
                                }
                                size -= (4 + length);
                                pb.setValue(i + 1);
                            }
                        }
                        result = true;
                        break;
                        }
                    // Command 2: cameras in 2D rooms. Each record has a room number (1-based), x,
                    // y, camera number, type and OPU number, then a length-prefixed name and a
                    // length-prefixed icon.
                    case 2:
                        {
                        int count = Integer.reverseBytes(is.readInt());
                        size -= 4;
                        if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            
                            int winNum, j;
                            for (int i = 0; i < count; i++) {
                                winNum = Integer.reverseBytes(is.readInt());
                                size -= 4;
                                // Grows the room's component array by one. With two components
                                // already present, componentCount becomes 3, a 3-slot array
                                // receives the old two and the new camera goes into slot 2.
                                // componentCount and components2D.length must stay equal for the
                                // copy to fit.
                                typhoonWindow[winNum - 1].componentCount++;
                                j = typhoonWindow[winNum - 1].componentCount;
                                tmpComponents2D = new TyphoonComponent2D[j];
                                System.arraycopy(typhoonWindow[winNum - 1].components2D, 0, 
                                                 tmpComponents2D, 0, typhoonWindow[winNum - 1].components2D.length);
                                tmpComponents2D[j - 1] = new Camera2D(connectString);
                                tmpComponents2D[j - 1].x = Integer.reverseBytes(is.readInt());
                                tmpComponents2D[j - 1].y = Integer.reverseBytes(is.readInt());
                                tmpComponents2D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				// Records this camera as the current one for switching, so the last camera parsed
				// is the default.
				camNum = tmpComponents2D[j - 1].typhoonNumber;
                                tmpComponents2D[j - 1].type = Integer.reverseBytes(is.readInt());
				((Camera2D)tmpComponents2D[j - 1]).OPUNumber = Integer.reverseBytes(is.readInt());
                                tmpComponents2D[j - 1].isDemoState = isDemoState;
                                length = Integer.reverseBytes(is.readInt());
                                if (length > 0) {
                                    is.read(buf = new byte[length], 0, length);
                                    tmpComponents2D[j - 1].typhoonName = new String(buf);
                                }
                                // Six ints (x, y, number, type, OPU number and the name length)
                                // plus the name bytes.
                                size -= (6 * 4 + length);
                                length = Integer.reverseBytes(is.readInt());
                                if (length > 0) {
                                    is.read(buf = new byte[length], 0, length);
                                    BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
                                    // A palette icon is rebuilt with a transparent entry. The
                                    // colour of the bottom-right pixel is looked up in the
                                    // palette, and its index becomes the transparent index; if
                                    // that pixel matches cmap[5], trans becomes 5. An icon that is
                                    // not palette-based is kept as decoded.
                                    if (tmpImage.getColorModel() instanceof IndexColorModel) {
                                        IndexColorModel cm = (IndexColorModel)tmpImage.getColorModel();
                                        int cmap[] = new int[cm.getMapSize()];
                                        cm.getRGBs(cmap);
                                        int trans = tmpImage.getRGB(tmpImage.getWidth() - 1, tmpImage.getHeight() - 1);
                                        for (int k = 0; k < cmap.length; k++)
                                            if (trans == cmap[k])
                                                trans = k;
                                        // The new colour model keeps the same palette but marks
                                        // one index transparent. setData then copies the pixel
                                        // indices unchanged into an image that uses this model.
                                        cm = new IndexColorModel(16, cmap.length, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
                                        tmpComponents2D[j - 1].image = new BufferedImage(tmpImage.getWidth(), tmpImage.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
                                        tmpComponents2D[j - 1].image.setData(tmpImage.getData());
                                        cm.finalize();
                                    }
                                    else
                                        tmpComponents2D[j - 1].image = tmpImage;
                                    // Only the decoded temporary is flushed; the component keeps
                                    // its own rebuilt or assigned image.
                                    tmpImage.flush();
                                }
                                size -= (4 + length);
                                // Installs the grown array only after the whole record has been
                                // read.
                                typhoonWindow[winNum - 1].components2D = tmpComponents2D;
                                
                                pb.setValue(i + 1);
                            }
                        }
                        result = true;
                        break;
                        }
                    // Command 4: OPU units in 2D rooms. The record layout matches the cameras',
                    // except the fifth int is the number of the camera the unit controls. The
                    // right-click handler later uses that number.
                    case 4:
                        {
                        int count = Integer.reverseBytes(is.readInt());
                        size -= 4;
                        if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            
                            int winNum, j;
                            for (int i = 0; i < count; i++) {
                                winNum = Integer.reverseBytes(is.readInt());
                                size -= 4;
                                typhoonWindow[winNum - 1].componentCount++;
                                j = typhoonWindow[winNum - 1].componentCount;
                                tmpComponents2D = new TyphoonComponent2D[j];
                                System.arraycopy(typhoonWindow[winNum - 1].components2D, 0, 
                                                 tmpComponents2D, 0, typhoonWindow[winNum - 1].components2D.length);
                                tmpComponents2D[j - 1] = new OPU2D();
                                tmpComponents2D[j - 1].x = Integer.reverseBytes(is.readInt());
                                tmpComponents2D[j - 1].y = Integer.reverseBytes(is.readInt());
                                tmpComponents2D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
                                tmpComponents2D[j - 1].type = Integer.reverseBytes(is.readInt());
				// Camera linked to this OPU; showCameraControls looks it up on right-click.
				tmpComponents2D[j - 1].camNumber = Integer.reverseBytes(is.readInt());
                                tmpComponents2D[j - 1].isDemoState = isDemoState;
                                length = Integer.reverseBytes(is.readInt());
                                if (length > 0) {
                                    is.read(buf = new byte[length], 0, length);
                                    tmpComponents2D[j - 1].typhoonName = new String(buf);
                                }
                                size -= (6 * 4 + length);
                                length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
                                    is.read(buf = new byte[length], 0, length);
                                    BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
                                    if (tmpImage.getColorModel() instanceof IndexColorModel) {
                                        IndexColorModel cm = (IndexColorModel)tmpImage.getColorModel();
                                        int cmap[] = new int[cm.getMapSize()];
                                        cm.getRGBs(cmap);
                                        int trans = tmpImage.getRGB(tmpImage.getWidth() - 1, tmpImage.getHeight() - 1);
                                        for (int k = 0; k < cmap.length; k++)
                                            if (trans == cmap[k])
                                                trans = k;
                                        cm = new IndexColorModel(16, cmap.length, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
                                        tmpComponents2D[j - 1].image = new BufferedImage(tmpImage.getWidth(), tmpImage.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
                                        tmpComponents2D[j - 1].image.setData(tmpImage.getData());
                                        cm.finalize();
                                    }
                                    else
                                        tmpComponents2D[j - 1].image = tmpImage;
                                    tmpImage.flush();
                                }
                                size -= (4 + length);
                                typhoonWindow[winNum - 1].components2D = tmpComponents2D;
                                
                                pb.setValue(i + 1);
                            }
                        }
                        result = true;
                        break;
                        }
                    // Command 7: monitors in 2D rooms. The fixed part has five ints, with no fifth
                    // number field as cameras have, and is followed by extra fields that depend on
                    // the monitor type.
                    case 7:
                        {
                        int count = Integer.reverseBytes(is.readInt());
                        size -= 4;
                        if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            
                            int winNum, j;
                            for (int i = 0; i < count; i++) {
                                winNum = Integer.reverseBytes(is.readInt());
                                size -= 4;
                                typhoonWindow[winNum - 1].componentCount++;
                                j = typhoonWindow[winNum - 1].componentCount;
                                tmpComponents2D = new TyphoonComponent2D[j];
                                System.arraycopy(typhoonWindow[winNum - 1].components2D, 0, 
                                                 tmpComponents2D, 0, typhoonWindow[winNum - 1].components2D.length);
                                tmpComponents2D[j - 1] = new Monitor2D(connectString);
                                tmpComponents2D[j - 1].x = Integer.reverseBytes(is.readInt());
                                tmpComponents2D[j - 1].y = Integer.reverseBytes(is.readInt());
                                tmpComponents2D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				// Records this monitor as the current switching target, so the last monitor parsed
				// is the default.
				monNum = tmpComponents2D[j - 1].typhoonNumber;
                                tmpComponents2D[j - 1].type = Integer.reverseBytes(is.readInt());
                                tmpComponents2D[j - 1].isDemoState = isDemoState;
                                length = Integer.reverseBytes(is.readInt());
                                if (length > 0) {
                                    is.read(buf = new byte[length], 0, length);
                                    tmpComponents2D[j - 1].typhoonName = new String(buf);
                                }
                                // Five ints (x, y, number, type and the name length) plus the name
                                // bytes.
                                size -= (5 * 4 + length);
                                length = Integer.reverseBytes(is.readInt());
                                if (length > 0) {
                                    is.read(buf = new byte[length], 0, length);
                                    BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
                                    if (tmpImage.getColorModel() instanceof IndexColorModel) {
                                        IndexColorModel cm = (IndexColorModel)tmpImage.getColorModel();
                                        int cmap[] = new int[cm.getMapSize()];
                                        cm.getRGBs(cmap);
                                        int trans = tmpImage.getRGB(tmpImage.getWidth() - 1, tmpImage.getHeight() - 1);
                                        for (int k = 0; k < cmap.length; k++)
                                            if (trans == cmap[k])
                                                trans = k;
                                        cm = new IndexColorModel(16, cmap.length, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
                                        tmpComponents2D[j - 1].image = new BufferedImage(tmpImage.getWidth(), tmpImage.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
                                        tmpComponents2D[j - 1].image.setData(tmpImage.getData());
                                        cm.finalize();
                                    }
                                    else
                                        tmpComponents2D[j - 1].image = tmpImage;
                                    tmpImage.flush();
                                }
                                size -= (4 + length);
                                // Types 2 and 3 carry a port and then IP, login and password
                                // strings, each length-prefixed; the monitor also receives the
                                // applet context. The reader must know the type to stay aligned
                                // with the stream.
                                if (tmpComponents2D[j - 1].type == 2 || tmpComponents2D[j - 1].type == 3) {
                                    ((Monitor2D)tmpComponents2D[j - 1]).context = getAppletContext();
                                    ((Monitor2D)tmpComponents2D[j - 1]).port = Integer.reverseBytes(is.readInt());
                                    length = Integer.reverseBytes(is.readInt());
                                    if (length > 0) {
                                        is.read(buf = new byte[length], 0, length);
                                        ((Monitor2D)tmpComponents2D[j - 1]).ip = new String(buf);
                                    }
                                    // The port int plus the IP length int plus the IP bytes.
                                    size -= (2 * 4 + length);
                                    length = Integer.reverseBytes(is.readInt());
                                    if (length > 0) {
                                        is.read(buf = new byte[length], 0, length);
                                        ((Monitor2D)tmpComponents2D[j - 1]).login = new String(buf);
                                    }
                                    size -= (4 + length);
                                    length = Integer.reverseBytes(is.readInt());
                                    if (length > 0) {
                                        is.read(buf = new byte[length], 0, length);
                                        ((Monitor2D)tmpComponents2D[j - 1]).pass = new String(buf);
                                    }
                                    size -= (4 + length);
                                }
                                // Type 4 carries only an IP string. Any other type has no extra
                                // fields.
                                if (tmpComponents2D[j - 1].type == 4) {
                                    length = Integer.reverseBytes(is.readInt());
                                    if (length > 0) {
                                        is.read(buf = new byte[length], 0, length);
                                        ((Monitor2D)tmpComponents2D[j - 1]).ip = new String(buf);
                                    }
                                    size -= (4 + length);
                                }
                                typhoonWindow[winNum - 1].components2D = tmpComponents2D;
                                
                                pb.setValue(i + 1);
                            }
                        }
                        result = true;
                        break;
                        }
                    // Command 10: remote systems in 2D rooms. Each is built with the connect
                    // string and the applet name, and the record has five ints plus a name and an
                    // icon.
                    case 10:
                        {
                        int count = Integer.reverseBytes(is.readInt());
                        size -= 4;
                        if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            
                            int winNum, j;
                            for (int i = 0; i < count; i++) {
                                winNum = Integer.reverseBytes(is.readInt());
                                size -= 4;
                                typhoonWindow[winNum - 1].componentCount++;
                                j = typhoonWindow[winNum - 1].componentCount;
                                tmpComponents2D = new TyphoonComponent2D[j];
                                System.arraycopy(typhoonWindow[winNum - 1].components2D, 0, 
                                                 tmpComponents2D, 0, typhoonWindow[winNum - 1].components2D.length);
                                tmpComponents2D[j - 1] = new RemoteSystem2D(connectString, name);
                                tmpComponents2D[j - 1].x = Integer.reverseBytes(is.readInt());
                                tmpComponents2D[j - 1].y = Integer.reverseBytes(is.readInt());
                                tmpComponents2D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
                                tmpComponents2D[j - 1].type = Integer.reverseBytes(is.readInt());
                                tmpComponents2D[j - 1].isDemoState = isDemoState;
                                length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
                                    is.read(buf = new byte[length], 0, length);
                                    tmpComponents2D[j - 1].typhoonName = new String(buf);
                                }
                                size -= (5 * 4 + length);
                                length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
                                    is.read(buf = new byte[length], 0, length);
                                    BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
                                    if (tmpImage.getColorModel() instanceof IndexColorModel) {
                                        IndexColorModel cm = (IndexColorModel)tmpImage.getColorModel();
                                        int cmap[] = new int[cm.getMapSize()];
                                        cm.getRGBs(cmap);
                                        int trans = tmpImage.getRGB(tmpImage.getWidth() - 1, tmpImage.getHeight() - 1);
                                        for (int k = 0; k < cmap.length; k++)
                                            if (trans == cmap[k])
                                                trans = k;
                                        cm = new IndexColorModel(16, cmap.length, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
                                        tmpComponents2D[j - 1].image = new BufferedImage(tmpImage.getWidth(), tmpImage.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
                                        tmpComponents2D[j - 1].image.setData(tmpImage.getData());
                                        cm.finalize();
                                    }
                                    else
                                        tmpComponents2D[j - 1].image = tmpImage;
                                    tmpImage.flush();
                                }
                                size -= (4 + length);
                                typhoonWindow[winNum - 1].components2D = tmpComponents2D;
                                
                                pb.setValue(i + 1);
                            }
                        }
                        result = true;
                        break;
                        }
                    // Command 17: sensors in 2D rooms. Instead of one icon, each record carries
                    // exactly ten length-prefixed images, stored in images[0] to images[9]. Unlike
                    // the other kinds, sensors do not get the demo flag.
                    case 17:
                        {
                        int count = Integer.reverseBytes(is.readInt());
			size -= 4;
			if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            
			    int winNum, j, z;
			    for (int i = 0; i < count; i++) {
				winNum = Integer.reverseBytes(is.readInt());
				size -= 4;
				typhoonWindow[winNum - 1].componentCount++;
				j = typhoonWindow[winNum - 1].componentCount;
				tmpComponents2D = new TyphoonComponent2D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components2D, 0, tmpComponents2D, 0, typhoonWindow[winNum - 1].components2D.length);
				tmpComponents2D[j - 1] = new Sensor2D();
				tmpComponents2D[j - 1].x = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].y = Integer.reverseBytes(is.readInt());				
				tmpComponents2D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].type = Integer.reverseBytes(is.readInt());
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents2D[j - 1].typhoonName = new String(buf);
				}
				size -= (5 * 4 + length);
				// All ten image slots are always read. A slot whose length is 0 consumes only its
				// 4-byte length and stays unset.
				for (z = 0; z < 10; z++) { 			    
				    length = Integer.reverseBytes(is.readInt());
				    if (length > 0) {
					is.read(buf = new byte[length], 0, length);
					BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
					if (tmpImage.getColorModel() instanceof IndexColorModel) {
					    IndexColorModel cm = (IndexColorModel)tmpImage.getColorModel();
					    int cmap[] = new int[cm.getMapSize()];
					    cm.getRGBs(cmap);
					    int trans = tmpImage.getRGB(tmpImage.getWidth() - 1, tmpImage.getHeight() - 1);
					    for (int k = 0; k < cmap.length; k++)
						if (trans == cmap[k])
						    trans = k;
					    // Same transparency rebuild as for icons, but with a 4-bit model.
					    cm = new IndexColorModel(4, cmap.length, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
					    ((Sensor2D)tmpComponents2D[j - 1]).images[z] = new BufferedImage(tmpImage.getWidth(), tmpImage.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
					    ((Sensor2D)tmpComponents2D[j - 1]).images[z].setData(tmpImage.getData());
					    cm.finalize();
					}
					else
					    ((Sensor2D)tmpComponents2D[j - 1]).images[z] = tmpImage;
					tmpImage.flush();
				    }
				    size -= (4 + length);
				}
				typhoonWindow[winNum - 1].components2D = tmpComponents2D;
				
				pb.setValue(i + 1);
			    }
			}
			result = true;
                        break;
                        }
                    // Command 19: microphones in 2D rooms. The record has five ints, a name and an
                    // icon, the same layout as remote systems.
                    case 19:
                        {
			int count = Integer.reverseBytes(is.readInt());
			size -= 4;
			if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            
			    int winNum, j;
			    for (int i = 0; i < count; i++) {
				winNum = Integer.reverseBytes(is.readInt());
				size -= 4;
				typhoonWindow[winNum - 1].componentCount++;
				j = typhoonWindow[winNum - 1].componentCount;
				tmpComponents2D = new TyphoonComponent2D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components2D, 0, tmpComponents2D, 0, typhoonWindow[winNum - 1].components2D.length);
				tmpComponents2D[j - 1] = new Microphone2D(connectString);
				tmpComponents2D[j - 1].x = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].y = Integer.reverseBytes(is.readInt());				
				tmpComponents2D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].type = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].isDemoState = isDemoState;
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents2D[j - 1].typhoonName = new String(buf);
				}
				size -= (5 * 4 + length);
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
				    if (tmpImage.getColorModel() instanceof IndexColorModel) {
					IndexColorModel cm = (IndexColorModel)tmpImage.getColorModel();
					int cmap[] = new int[cm.getMapSize()];
					cm.getRGBs(cmap);
					int trans = tmpImage.getRGB(tmpImage.getWidth() - 1, tmpImage.getHeight() - 1);
					for (int k = 0; k < cmap.length; k++)
					    if (trans == cmap[k])
						trans = k;
					cm = new IndexColorModel(16, cmap.length, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
					tmpComponents2D[j - 1].image = new BufferedImage(tmpImage.getWidth(), tmpImage.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
					tmpComponents2D[j - 1].image.setData(tmpImage.getData());
					cm.finalize();
				    }
				    else
					tmpComponents2D[j - 1].image = tmpImage;
				    tmpImage.flush();
				}
				size -= (4 + length);
				typhoonWindow[winNum - 1].components2D = tmpComponents2D;
				
				pb.setValue(i + 1);
			    }
			}
			result = true;
			break;
                        }
                    // Command 21: UPS units in 2D rooms, with the same five-int, name and icon
                    // layout.
                    case 21:
                        {
			int count = Integer.reverseBytes(is.readInt());
			size -= 4;
			if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            
			    int winNum, j;
			    for (int i = 0; i < count; i++) {
				winNum = Integer.reverseBytes(is.readInt());
				size -= 4;
				typhoonWindow[winNum - 1].componentCount++;
				j = typhoonWindow[winNum - 1].componentCount;
				tmpComponents2D = new TyphoonComponent2D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components2D, 0, tmpComponents2D, 0, typhoonWindow[winNum - 1].components2D.length);
				tmpComponents2D[j - 1] = new UPS2D();
				tmpComponents2D[j - 1].x = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].y = Integer.reverseBytes(is.readInt());				
				tmpComponents2D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].type = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].isDemoState = isDemoState;
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents2D[j - 1].typhoonName = new String(buf);
				}
				size -= (5 * 4 + length);
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
				    if (tmpImage.getColorModel() instanceof IndexColorModel) {
					IndexColorModel cm = (IndexColorModel)tmpImage.getColorModel();
					int cmap[] = new int[cm.getMapSize()];
					cm.getRGBs(cmap);
					int trans = tmpImage.getRGB(tmpImage.getWidth() - 1, tmpImage.getHeight() - 1);
					for (int k = 0; k < cmap.length; k++)
					    if (trans == cmap[k])
						trans = k;
					cm = new IndexColorModel(16, cmap.length, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
					tmpComponents2D[j - 1].image = new BufferedImage(tmpImage.getWidth(), tmpImage.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
					tmpComponents2D[j - 1].image.setData(tmpImage.getData());
					cm.finalize();
				    }
				    else
					tmpComponents2D[j - 1].image = tmpImage;
				    tmpImage.flush();
				}
				size -= (4 + length);
				typhoonWindow[winNum - 1].components2D = tmpComponents2D;
				
				pb.setValue(i + 1);
			    }
			}
			result = true;
			break;
                        }
                    // Command 23: a room list in which each room can be 2D or 3D; it replaces
                    // typhoonWindow as command 1 does. Each record has a length-prefixed name, a
                    // flag (0 for a 2D room with a background image, 1 for a 3D scene) and then
                    // the body for that flag. Any other flag leaves the slot null and reads no
                    // body.
                    case 23:
                        {
			int count = Integer.reverseBytes(is.readInt());
			size -= 4;
			if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            pb.setIndeterminate(false);

			    typhoonWindow = new TyphoonWindow[count];
			    int j;
			    int flag3D, textureCount;
			    String s;
			    FileOutputStream f;
			    for (int i = 0; i < count; i++) {
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    s = new String(buf);
				}
				else
				    s = " ";
				size -= (4 + length);
				// The flag is read after the name, so the name is held in s until the right room
				// object exists.
				flag3D = Integer.reverseBytes(is.readInt());
				size -= 4;
				if (flag3D == 0) {
				    typhoonWindow[i] = new TyphoonWindow2D();
				    typhoonWindow[i].name = s;
				    length = Integer.reverseBytes(is.readInt());
				    if (length > 0) {
					is.read(buf = new byte[length], 0, length);
					typhoonWindow[i].image = ImageIO.read(new ByteArrayInputStream(buf));
				    }
				    size -= (4 + length);
				}
				// 3D room: the scene bytes are written to temp.3ds in the working directory and
				// each texture is written under its own name. addScene then loads the scene, and
				// afterwards the scene file and textures are deleted. Textures are written before
				// addScene and removed only after it. The room's canvas then gets the shared mouse
				// listener, because 3D clicks arrive on the canvas rather than on component
				// objects.
				if (flag3D == 1) {
				    typhoonWindow[i] = new TyphoonWindow3D();
				    typhoonWindow[i].name = s;
				    length = Integer.reverseBytes(is.readInt());
				    if (length > 0) {
					is.read(buf = new byte[length], 0, length);
					f = new FileOutputStream("temp.3ds");
					f.write(buf);
					f.close();
				    }
				    // The texture count follows the scene bytes, so this record's share of size is
				    // two ints plus the scene length.
				    textureCount = Integer.reverseBytes(is.readInt());
				    size -= (2 * 4 + length);
				    // Names are kept so that the same files can be found again for deletion after
				    // the scene loads.
				    String[] textures = new String[textureCount];
				    if (textureCount > 0) {
					for (j = 0; j < textureCount; j++) {
					    length = Integer.reverseBytes(is.readInt());
					    if (length > 0) {
						is.read(buf = new byte[length], 0, length);
						s = new String(buf);
						textures[j] = s;
					    }
					    size -= (4 + length);
					    length = Integer.reverseBytes(is.readInt());
					    if (length > 0) {
						is.read(buf = new byte[length], 0, length);
						// resolveTextureFile returns null for a name whose canonical path lies
						// outside the working directory. Such a texture is read from the stream
						// but not written.
						File textureFile = resolveTextureFile(textures[j]);
						if (textureFile != null) {
						    f = new FileOutputStream(textureFile);
						    f.write(buf);
						    f.close();
						}
					    }					    
					    size -= (4 + length);
					}
				    }
				    // The fixed name temp.3ds means the scene file is overwritten for every 3D
				    // room in the list.
				    typhoonWindow[i].addScene("temp.3ds");
				    File f2 = new File("temp.3ds");
				    f2.delete();
				    for (j = 0; j < textureCount; j++) {
					f2 = resolveTextureFile(textures[j]);
					if (f2 != null)
					    f2.delete();
				    }
				    ((TyphoonWindow3D)typhoonWindow[i]).canvas.addMouseListener(mouseListener);
				}
				
				pb.setValue(i + 1);

			    }
			}
			result = true;
			break;
                        }
                    // Command 24: cameras in rooms of either kind. Every record has the same
                    // layout whatever the room kind: room number, x, y, number, type, OPU number,
                    // name, icon, then seven floats (translation, three rotation angles in
                    // degrees, scale). A 2D room uses x, y and the icon and skips the floats. A 3D
                    // room skips x, y and the icon and builds a transform from the floats.
                    case 24:
                        {
			int count = Integer.reverseBytes(is.readInt());
			size -= 4;
			if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            
			    int winNum, j;
			    for (int i = 0; i < count; i++) {
				winNum = Integer.reverseBytes(is.readInt());
				size -= 4;
				// componentCount is raised before the room kind is checked, so it counts the
				// components of whichever array the room uses.
				typhoonWindow[winNum - 1].componentCount++;
				j = typhoonWindow[winNum - 1].componentCount;
			    if (typhoonWindow[winNum - 1] instanceof TyphoonWindow2D) {
				tmpComponents2D = new TyphoonComponent2D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components2D, 0, tmpComponents2D, 0, typhoonWindow[winNum - 1].components2D.length);
				tmpComponents2D[j - 1] = new Camera2D(connectString);
				tmpComponents2D[j - 1].x = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].y = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				camNum = tmpComponents2D[j - 1].typhoonNumber;
				tmpComponents2D[j - 1].type = Integer.reverseBytes(is.readInt());
				((Camera2D)tmpComponents2D[j - 1]).OPUNumber = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].isDemoState = isDemoState;
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents2D[j - 1].typhoonName = new String(buf);
				}
				size -= (6 * 4 + length);
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
				    if (tmpImage.getColorModel() instanceof IndexColorModel) {
					IndexColorModel cm = (IndexColorModel)tmpImage.getColorModel();
					int cmap[] = new int[cm.getMapSize()];
					cm.getRGBs(cmap);
					int trans = tmpImage.getRGB(tmpImage.getWidth() - 1, tmpImage.getHeight() - 1);
					for (int k = 0; k < cmap.length; k++)
					    if (trans == cmap[k])
						trans = k;
					cm = new IndexColorModel(16, cmap.length, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
					tmpComponents2D[j - 1].image = new BufferedImage(tmpImage.getWidth(), tmpImage.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
					tmpComponents2D[j - 1].image.setData(tmpImage.getData());
					cm.finalize();
				    }
				    else
					tmpComponents2D[j - 1].image = tmpImage;
				    tmpImage.flush();
				}
				size -= (4 + length);
				typhoonWindow[winNum - 1].components2D = tmpComponents2D;
				// 28 bytes are the seven 4-byte floats, which a 2D room does not use.
				is.skipBytes(28);
				size -= 28;
			    }
			    if (typhoonWindow[winNum - 1] instanceof TyphoonWindow3D) {
				TyphoonComponent3D[] tmpComponents3D = new TyphoonComponent3D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components3D, 0, tmpComponents3D, 0, typhoonWindow[winNum - 1].components3D.length);
				tmpComponents3D[j - 1] = new Camera3D(connectString);
				// 8 bytes are the x and y ints, which a 3D room does not use.
				is.skipBytes(8);
				tmpComponents3D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				camNum = tmpComponents3D[j - 1].typhoonNumber;
				tmpComponents3D[j - 1].type = Integer.reverseBytes(is.readInt());
				((Camera3D)tmpComponents3D[j - 1]).OPUNumber = Integer.reverseBytes(is.readInt());
				tmpComponents3D[j - 1].isDemoState = isDemoState;
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents3D[j - 1].typhoonName = new String(buf);
				}
				size -= (6 * 4 + length);
				length = Integer.reverseBytes(is.readInt());
				// The icon has no use in 3D and is skipped by its length.
				is.skipBytes(length);
				Transform3D tr = new Transform3D();
				Vector3f trans = new Vector3f();
				// Floats come in little-endian order and map to scene axes as x to X, y to -Z and
				// z to Y. A server position (1, 2, 3) becomes the translation (1, 3, -2).
				float value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setX(value);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setZ(-1 * value);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setY(value);
				tr.setTranslation(trans);
				Matrix3f m1 = new Matrix3f();
				Matrix3f m2 = new Matrix3f();
				Matrix3f m3 = new Matrix3f();
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				// Angles are in degrees and become radians; 90 becomes π/2. The Z angle is negated
				// to match the flipped axis.
				m1.rotX((float)(value * Math.PI / 180));
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m2.rotZ((float)(-1 * value * Math.PI / 180));
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m3.rotY((float)(value * Math.PI / 180));
				// The rotation is the product of the X, Z and Y rotations in that order; changing
				// the order changes the orientation.
				m1.mul(m2); m1.mul(m3);
				tr.setRotation(m1);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				// A single float gives a uniform scale.
				tr.setScale(value);
				tmpComponents3D[j - 1].setTransform(tr);
				// The component joins the room's scene graph; the grown array is stored
				// afterwards.
				typhoonWindow[winNum - 1].add(tmpComponents3D[j - 1]);
				typhoonWindow[winNum - 1].components3D = tmpComponents3D;
				// The icon length int and seven floats: 8 * 4 bytes plus the icon length.
				size -= (8 * 4 + length);
			    }
			    
			    pb.setValue(i + 1);
			}
		    }
			result = true;
                        break;
                        }
                    // Command 25: OPU units in rooms of either kind. The layout matches command
                    // 24, with the fifth int holding the linked camera number in both branches.
                    case 25:
                        {
			int count = Integer.reverseBytes(is.readInt());
			size -= 4;
			if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            
			    int winNum, j;
			    for (int i = 0; i < count; i++) {
				winNum = Integer.reverseBytes(is.readInt());
				size -= 4;
				typhoonWindow[winNum - 1].componentCount++;
				j = typhoonWindow[winNum - 1].componentCount;
			    if (typhoonWindow[winNum - 1] instanceof TyphoonWindow2D) {
				tmpComponents2D = new TyphoonComponent2D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components2D, 0, tmpComponents2D, 0, typhoonWindow[winNum - 1].components2D.length);
				tmpComponents2D[j - 1] = new OPU2D();
				tmpComponents2D[j - 1].x = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].y = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].type = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].camNumber = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].isDemoState = isDemoState;
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents2D[j - 1].typhoonName = new String(buf);
				}
				size -= (6 * 4 + length);
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
				    if (tmpImage.getColorModel() instanceof IndexColorModel) {
					IndexColorModel cm = (IndexColorModel)tmpImage.getColorModel();
					int cmap[] = new int[cm.getMapSize()];
					cm.getRGBs(cmap);
					int trans = tmpImage.getRGB(tmpImage.getWidth() - 1, tmpImage.getHeight() - 1);
					for (int k = 0; k < cmap.length; k++)
					    if (trans == cmap[k])
						trans = k;
					cm = new IndexColorModel(16, cmap.length, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
					tmpComponents2D[j - 1].image = new BufferedImage(tmpImage.getWidth(), tmpImage.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
					tmpComponents2D[j - 1].image.setData(tmpImage.getData());
					cm.finalize();
				    }
				    else
					tmpComponents2D[j - 1].image = tmpImage;
				    tmpImage.flush();
				}
				size -= (4 + length);
				typhoonWindow[winNum - 1].components2D = tmpComponents2D;
				is.skipBytes(28);
				size -= 28;
			    }
			    if (typhoonWindow[winNum - 1] instanceof TyphoonWindow3D) {
				TyphoonComponent3D[] tmpComponents3D = new TyphoonComponent3D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components3D, 0, tmpComponents3D, 0, typhoonWindow[winNum - 1].components3D.length);
				tmpComponents3D[j - 1] = new OPU3D();
				is.skipBytes(8);
				tmpComponents3D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				tmpComponents3D[j - 1].type = Integer.reverseBytes(is.readInt());
				tmpComponents3D[j - 1].camNumber = Integer.reverseBytes(is.readInt());
				tmpComponents3D[j - 1].isDemoState = isDemoState;
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents3D[j - 1].typhoonName = new String(buf);
				}
				size -= (6 * 4 + length);
				length = Integer.reverseBytes(is.readInt());
				is.skipBytes(length);
				Transform3D tr = new Transform3D();
				Vector3f trans = new Vector3f();
				float value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setX(value);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setZ(-1 * value);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setY(value);
				tr.setTranslation(trans);
				Matrix3f m1 = new Matrix3f();
				Matrix3f m2 = new Matrix3f();
				Matrix3f m3 = new Matrix3f();
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m1.rotX((float)(value * Math.PI / 180));
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m2.rotZ((float)(-1 * value * Math.PI / 180));
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m3.rotY((float)(value * Math.PI / 180));
				m1.mul(m2); m1.mul(m3);
				tr.setRotation(m1);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				tr.setScale(value);
				tmpComponents3D[j - 1].setTransform(tr);
				typhoonWindow[winNum - 1].add(tmpComponents3D[j - 1]);
				typhoonWindow[winNum - 1].components3D = tmpComponents3D;
				size -= (8 * 4 + length);
			    }
			    
			    pb.setValue(i + 1);
			}
		    }
			result = true;
                        break;
                        }
                    // Command 26: monitors in rooms of either kind. The base record has five ints,
                    // a name and an icon. It is followed by the type-dependent extra fields from
                    // command 7 and then the seven floats, in that order in both branches.
                    case 26:
                        {
			int count = Integer.reverseBytes(is.readInt());
			size -= 4;
			if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            
			    int winNum, j;
			    for (int i = 0; i < count; i++) {
				winNum = Integer.reverseBytes(is.readInt());
				size -= 4;
				typhoonWindow[winNum - 1].componentCount++;
				j = typhoonWindow[winNum - 1].componentCount;
			    if (typhoonWindow[winNum - 1] instanceof TyphoonWindow2D) {
				tmpComponents2D = new TyphoonComponent2D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components2D, 0, tmpComponents2D, 0, typhoonWindow[winNum - 1].components2D.length);
				tmpComponents2D[j - 1] = new Monitor2D(connectString);
				tmpComponents2D[j - 1].x = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].y = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				monNum = tmpComponents2D[j - 1].typhoonNumber;
				tmpComponents2D[j - 1].type = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].isDemoState = isDemoState;
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents2D[j - 1].typhoonName = new String(buf);
				}
				size -= (5 * 4 + length);
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
				    if (tmpImage.getColorModel() instanceof IndexColorModel) {
					IndexColorModel cm = (IndexColorModel)tmpImage.getColorModel();
					int cmap[] = new int[cm.getMapSize()];
					cm.getRGBs(cmap);
					int trans = tmpImage.getRGB(tmpImage.getWidth() - 1, tmpImage.getHeight() - 1);
					for (int k = 0; k < cmap.length; k++)
					    if (trans == cmap[k])
						trans = k;
					cm = new IndexColorModel(16, cmap.length, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
					tmpComponents2D[j - 1].image = new BufferedImage(tmpImage.getWidth(), tmpImage.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
					tmpComponents2D[j - 1].image.setData(tmpImage.getData());
					cm.finalize();
				    }
				    else
					tmpComponents2D[j - 1].image = tmpImage;
				    tmpImage.flush();
				}
				size -= (4 + length);
				if (tmpComponents2D[j - 1].type == 2 || tmpComponents2D[j - 1].type == 3) {
				    ((Monitor2D)tmpComponents2D[j - 1]).context = getAppletContext();
				    ((Monitor2D)tmpComponents2D[j - 1]).port = Integer.reverseBytes(is.readInt());
				    length = Integer.reverseBytes(is.readInt());
				    if (length > 0) {
					is.read(buf = new byte[length], 0, length);
					((Monitor2D)tmpComponents2D[j - 1]).ip = new String(buf);
				    }
				    size -= (2 * 4 + length);
				    length = Integer.reverseBytes(is.readInt());
				    if (length > 0) {
					is.read(buf = new byte[length], 0, length);
					((Monitor2D)tmpComponents2D[j - 1]).login = new String(buf);
				    }
				    size -= (4 + length);
				    length = Integer.reverseBytes(is.readInt());
				    if (length > 0) {
					is.read(buf = new byte[length], 0, length);
					((Monitor2D)tmpComponents2D[j - 1]).pass = new String(buf);
				    }
				    size -= (4 + length);
				}
				if (tmpComponents2D[j - 1].type == 4) {
				    length = Integer.reverseBytes(is.readInt());
				    if (length > 0) {
					is.read(buf = new byte[length], 0, length);
					((Monitor2D)tmpComponents2D[j - 1]).ip = new String(buf);
				    }
				    size -= (4 + length);
				}
				typhoonWindow[winNum - 1].components2D = tmpComponents2D;
				// In the 2D branch the 28 float bytes come after the monitor extras, so they are
				// skipped only once those extras have been read.
				is.skipBytes(28);
				size -= 28;
			    }
				if (typhoonWindow[winNum - 1] instanceof TyphoonWindow3D) {
				    TyphoonComponent3D[] tmpComponents3D = new TyphoonComponent3D[j];
				    System.arraycopy(typhoonWindow[winNum - 1].components3D, 0, tmpComponents3D, 0, typhoonWindow[winNum - 1].components3D.length);
				    tmpComponents3D[j - 1] = new Monitor3D(connectString);
				    is.skipBytes(8);
				    tmpComponents3D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				    monNum = tmpComponents3D[j - 1].typhoonNumber;
				    tmpComponents3D[j - 1].type = Integer.reverseBytes(is.readInt());
				    tmpComponents3D[j - 1].isDemoState = isDemoState;
				    length = Integer.reverseBytes(is.readInt());
				    if (length > 0) {
					is.read(buf = new byte[length], 0, length);
					tmpComponents3D[j - 1].typhoonName = new String(buf);
				    }
				    // Five ints (room number excluded) plus the name; the skipped 8 bytes of x and
				    // y are counted within the five.
				    size -= (5 * 4 + length);
				    length = Integer.reverseBytes(is.readInt());
				    is.skipBytes(length);
				    // The skipped icon: its length int plus its bytes.
				    size -= (4 + length);
				    // The extra fields sit between the icon and the floats, so they must be read
				    // before the transform.
				    if (tmpComponents3D[j - 1].type == 2 || tmpComponents3D[j - 1].type == 3) {
					((Monitor3D)tmpComponents3D[j - 1]).context = getAppletContext();
					((Monitor3D)tmpComponents3D[j - 1]).port = Integer.reverseBytes(is.readInt());
					length = Integer.reverseBytes(is.readInt());
					if (length > 0) {
					    is.read(buf = new byte[length], 0, length);
					    ((Monitor3D)tmpComponents3D[j - 1]).ip = new String(buf);
					}
					size -= (2 * 4 + length);
					length = Integer.reverseBytes(is.readInt());
					if (length > 0) {
					    is.read(buf = new byte[length], 0, length);
					    ((Monitor3D)tmpComponents3D[j - 1]).login = new String(buf);
					}
					size -= (4 + length);
					length = Integer.reverseBytes(is.readInt());
					if (length > 0) {
					    is.read(buf = new byte[length], 0, length);
					    ((Monitor3D)tmpComponents3D[j - 1]).pass = new String(buf);
					}
					size -= (4 + length);
				    }
				    if (tmpComponents3D[j - 1].type == 4) {
					length = Integer.reverseBytes(is.readInt());
					if (length > 0) {
					    is.read(buf = new byte[length], 0, length);
					    ((Monitor3D)tmpComponents3D[j - 1]).ip = new String(buf);
					}
					size -= (4 + length);
				    }
				    Transform3D tr = new Transform3D();
				    Vector3f trans = new Vector3f();
				    float value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				    trans.setX(value);
				    value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				    trans.setZ(-1 * value);
				    value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				    trans.setY(value);
				    tr.setTranslation(trans);
				    Matrix3f m1 = new Matrix3f();
				    Matrix3f m2 = new Matrix3f();
				    Matrix3f m3 = new Matrix3f();
				    value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				    m1.rotX((float)(value * Math.PI / 180));
				    value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				    m2.rotZ((float)(-1 * value * Math.PI / 180));
				    value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				    m3.rotY((float)(value * Math.PI / 180));
				    m1.mul(m2); m1.mul(m3);
				    tr.setRotation(m1);
				    value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				    tr.setScale(value);
				    tmpComponents3D[j - 1].setTransform(tr);
				    typhoonWindow[winNum - 1].add(tmpComponents3D[j - 1]);
				    typhoonWindow[winNum - 1].components3D = tmpComponents3D;
				    // Only the 28 float bytes are left to count; the icon was counted above.
				    size -= 28;
				}
				
				pb.setValue(i + 1);
			    }
			}
			result = true;
                        break;
                        }
                    // Command 27: remote systems in rooms of either kind, built with the connect
                    // string and applet name; the layout matches command 24 without the fifth int.
                    case 27:
                        {
			int count = Integer.reverseBytes(is.readInt());
			size -= 4;
			if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            
			    int winNum, j;
			    for (int i = 0; i < count; i++) {
				winNum = Integer.reverseBytes(is.readInt());
				size -= 4;
				typhoonWindow[winNum - 1].componentCount++;
				j = typhoonWindow[winNum - 1].componentCount;
			    if (typhoonWindow[winNum - 1] instanceof TyphoonWindow2D) {
				tmpComponents2D = new TyphoonComponent2D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components2D, 0, tmpComponents2D, 0, typhoonWindow[winNum - 1].components2D.length);
				tmpComponents2D[j - 1] = new RemoteSystem2D(connectString, name);
				tmpComponents2D[j - 1].x = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].y = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].type = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].isDemoState = isDemoState;
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents2D[j - 1].typhoonName = new String(buf);
				}
				size -= (5 * 4 + length);
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
				    if (tmpImage.getColorModel() instanceof IndexColorModel) {
					IndexColorModel cm = (IndexColorModel)tmpImage.getColorModel();
					int cmap[] = new int[cm.getMapSize()];
					cm.getRGBs(cmap);
					int trans = tmpImage.getRGB(tmpImage.getWidth() - 1, tmpImage.getHeight() - 1);
					for (int k = 0; k < cmap.length; k++)
					    if (trans == cmap[k])
						trans = k;
					cm = new IndexColorModel(16, cmap.length, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
					tmpComponents2D[j - 1].image = new BufferedImage(tmpImage.getWidth(), tmpImage.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
					tmpComponents2D[j - 1].image.setData(tmpImage.getData());
					cm.finalize();
				    }
				    else
					tmpComponents2D[j - 1].image = tmpImage;
				    tmpImage.flush();
				}
				typhoonWindow[winNum - 1].components2D = tmpComponents2D;
				is.skipBytes(28);
				// The icon and the skipped floats are counted together: 4 + icon length + 28.
				size -= (4 + length + 28);
			    }
			    if (typhoonWindow[winNum - 1] instanceof TyphoonWindow3D) {
				TyphoonComponent3D[] tmpComponents3D = new TyphoonComponent3D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components3D, 0, tmpComponents3D, 0, typhoonWindow[winNum - 1].components3D.length);
				tmpComponents3D[j - 1] = new RemoteSystem3D(connectString, name);
				is.skipBytes(8);
				tmpComponents3D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				tmpComponents3D[j - 1].type = Integer.reverseBytes(is.readInt());
				tmpComponents3D[j - 1].isDemoState = isDemoState;
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents3D[j - 1].typhoonName = new String(buf);
				}
				size -= (5 * 4 + length);
				length = Integer.reverseBytes(is.readInt());
				is.skipBytes(length);
				Transform3D tr = new Transform3D();
				Vector3f trans = new Vector3f();
				float value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setX(value);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setZ(-1 * value);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setY(value);
				tr.setTranslation(trans);
				Matrix3f m1 = new Matrix3f();
				Matrix3f m2 = new Matrix3f();
				Matrix3f m3 = new Matrix3f();
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m1.rotX((float)(value * Math.PI / 180));
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m2.rotZ((float)(-1 * value * Math.PI / 180));
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m3.rotY((float)(value * Math.PI / 180));
				m1.mul(m2); m1.mul(m3);
				tr.setRotation(m1);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				tr.setScale(value);
				tmpComponents3D[j - 1].setTransform(tr);
				typhoonWindow[winNum - 1].add(tmpComponents3D[j - 1]);
				typhoonWindow[winNum - 1].components3D = tmpComponents3D;
				size -= (8 * 4 + length);
			    }
			    
			    pb.setValue(i + 1);
			}
		    }
			result = true;
                        break;
                        }
                    // Command 28: sensors in rooms of either kind. Each record has ten
                    // length-prefixed images between the name and the floats.
                    case 28:
                        {
			int count = Integer.reverseBytes(is.readInt());
			size -= 4;
			if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            
			    int z, winNum, j;
			    for (int i = 0; i < count; i++) {
				winNum = Integer.reverseBytes(is.readInt());
				size -= 4;
				typhoonWindow[winNum - 1].componentCount++;
				j = typhoonWindow[winNum - 1].componentCount;
			    if (typhoonWindow[winNum - 1] instanceof TyphoonWindow2D) {
				tmpComponents2D = new TyphoonComponent2D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components2D, 0, tmpComponents2D, 0, typhoonWindow[winNum - 1].components2D.length);
				tmpComponents2D[j - 1] = new Sensor2D();
				tmpComponents2D[j - 1].x = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].y = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].type = Integer.reverseBytes(is.readInt());
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents2D[j - 1].typhoonName = new String(buf);
				}
				size -= (5 * 4 + length);
				for (z = 0; z < 10; z++) {
				    length = Integer.reverseBytes(is.readInt());
				    if (length > 0) {
					is.read(buf = new byte[length], 0, length);
					BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
					if (tmpImage.getColorModel() instanceof IndexColorModel) {
					    IndexColorModel cm = (IndexColorModel)tmpImage.getColorModel();
					    int cmap[] = new int[cm.getMapSize()];
					    cm.getRGBs(cmap);
					    int trans = tmpImage.getRGB(tmpImage.getWidth() - 1, tmpImage.getHeight() - 1);
					    for (int k = 0; k < cmap.length; k++)
						if (trans == cmap[k])
						    trans = k;
					    cm = new IndexColorModel(4, cmap.length, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
					    ((Sensor2D)tmpComponents2D[j - 1]).images[z] = new BufferedImage(tmpImage.getWidth(), tmpImage.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
					    ((Sensor2D)tmpComponents2D[j - 1]).images[z].setData(tmpImage.getData());
					    cm.finalize();
					}
					else
					    ((Sensor2D)tmpComponents2D[j - 1]).images[z] = tmpImage;
					tmpImage.flush();
				    }
				    size -= (4 + length);
				}
				typhoonWindow[winNum - 1].components2D = tmpComponents2D;
				is.skipBytes(28);
				size -= 28;
			    }
			    if (typhoonWindow[winNum - 1] instanceof TyphoonWindow3D) {
				TyphoonComponent3D[] tmpComponents3D = new TyphoonComponent3D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components3D, 0, tmpComponents3D, 0, typhoonWindow[winNum - 1].components3D.length);
				tmpComponents3D[j - 1] = new Sensor3D();
				is.skipBytes(8);
				tmpComponents3D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				tmpComponents3D[j - 1].type = Integer.reverseBytes(is.readInt());
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents3D[j - 1].typhoonName = new String(buf);
				}
				size -= (5 * 4 + length);
				// A 3D room skips all ten images, counting each slot as 4 bytes plus its length.
				for (z = 0; z < 10; z++) {
				    length = Integer.reverseBytes(is.readInt());
				    size -= (4 + length);
				    is.skipBytes(length);
				}
				Transform3D tr = new Transform3D();
				Vector3f trans = new Vector3f();
				float value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setX(value);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setZ(-1 * value);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setY(value);
				tr.setTranslation(trans);
				Matrix3f m1 = new Matrix3f();
				Matrix3f m2 = new Matrix3f();
				Matrix3f m3 = new Matrix3f();
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m1.rotX((float)(value * Math.PI / 180));
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m2.rotZ((float)(-1 * value * Math.PI / 180));
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m3.rotY((float)(value * Math.PI / 180));
				m1.mul(m2); m1.mul(m3);
				tr.setRotation(m1);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				tr.setScale(value);
				tmpComponents3D[j - 1].setTransform(tr);
				typhoonWindow[winNum - 1].add(tmpComponents3D[j - 1]);
				typhoonWindow[winNum - 1].components3D = tmpComponents3D;
				// Only the 28 float bytes remain to be counted here.
				size -= 28;
			    }
			    
			    pb.setValue(i + 1);
			}
		    }
			result = true;
                        break;
                        }
                    // Command 29: microphones in rooms of either kind; the layout matches command
                    // 27.
                    case 29:
                        {
                        int count = Integer.reverseBytes(is.readInt());
			size -= 4;
			if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            
			    int winNum, j;
			    for (int i = 0; i < count; i++) {
				winNum = Integer.reverseBytes(is.readInt());
				size -= 4;
				typhoonWindow[winNum - 1].componentCount++;
				j = typhoonWindow[winNum - 1].componentCount;
			    if (typhoonWindow[winNum - 1] instanceof TyphoonWindow2D) {
				tmpComponents2D = new TyphoonComponent2D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components2D, 0, tmpComponents2D, 0, typhoonWindow[winNum - 1].components2D.length);
				tmpComponents2D[j - 1] = new Microphone2D(connectString);
				tmpComponents2D[j - 1].x = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].y = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].type = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].isDemoState = isDemoState;
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents2D[j - 1].typhoonName = new String(buf);
				}
				size -= (5 * 4 + length);
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
				    if (tmpImage.getColorModel() instanceof IndexColorModel) {
					IndexColorModel cm = (IndexColorModel)tmpImage.getColorModel();
					int cmap[] = new int[cm.getMapSize()];
					cm.getRGBs(cmap);
					int trans = tmpImage.getRGB(tmpImage.getWidth() - 1, tmpImage.getHeight() - 1);
					for (int k = 0; k < cmap.length; k++)
					    if (trans == cmap[k])
						trans = k;
					cm = new IndexColorModel(16, cmap.length, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
					tmpComponents2D[j - 1].image = new BufferedImage(tmpImage.getWidth(), tmpImage.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
					tmpComponents2D[j - 1].image.setData(tmpImage.getData());
					cm.finalize();
				    }
				    else
					tmpComponents2D[j - 1].image = tmpImage;
				    tmpImage.flush();
				}
				typhoonWindow[winNum - 1].components2D = tmpComponents2D;
				is.skipBytes(28);
				size -= (4 + length + 28);
			    }
			    if (typhoonWindow[winNum - 1] instanceof TyphoonWindow3D) {
				TyphoonComponent3D[] tmpComponents3D = new TyphoonComponent3D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components3D, 0, tmpComponents3D, 0, typhoonWindow[winNum - 1].components3D.length);
				tmpComponents3D[j - 1] = new Microphone3D(connectString);
				is.skipBytes(8);
				tmpComponents3D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				tmpComponents3D[j - 1].type = Integer.reverseBytes(is.readInt());
				tmpComponents3D[j - 1].isDemoState = isDemoState;
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents3D[j - 1].typhoonName = new String(buf);
				}
				size -= (5 * 4 + length);
				length = Integer.reverseBytes(is.readInt());
				is.skipBytes(length);
				Transform3D tr = new Transform3D();
				Vector3f trans = new Vector3f();
				float value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setX(value);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setZ(-1 * value);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setY(value);
				tr.setTranslation(trans);
				Matrix3f m1 = new Matrix3f();
				Matrix3f m2 = new Matrix3f();
				Matrix3f m3 = new Matrix3f();
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m1.rotX((float)(value * Math.PI / 180));
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m2.rotZ((float)(-1 * value * Math.PI / 180));
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m3.rotY((float)(value * Math.PI / 180));
				m1.mul(m2); m1.mul(m3);
				tr.setRotation(m1);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				tr.setScale(value);
				tmpComponents3D[j - 1].setTransform(tr);
				typhoonWindow[winNum - 1].add(tmpComponents3D[j - 1]);
				typhoonWindow[winNum - 1].components3D = tmpComponents3D;
				size -= (8 * 4 + length);
			    }
			    
			    pb.setValue(i + 1);
			}
		    }
			result = true;
                        break;
                        }
                    // Command 30: UPS units in rooms of either kind; the layout matches command
                    // 27.
                    case 30:
                        {
                        int count = Integer.reverseBytes(is.readInt());
			size -= 4;
			if (count > 0) {
                            
                            pb.setMaximum(count);
                            pb.setValue(0);
                            
			    int winNum, j;
			    for (int i = 0; i < count; i++) {
				winNum = Integer.reverseBytes(is.readInt());
				size -= 4;
				typhoonWindow[winNum - 1].componentCount++;
				j  = typhoonWindow[winNum - 1].componentCount;
			    if (typhoonWindow[winNum - 1] instanceof TyphoonWindow2D) {
				tmpComponents2D = new TyphoonComponent2D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components2D, 0, tmpComponents2D, 0, typhoonWindow[winNum - 1].components2D.length);
				tmpComponents2D[j - 1] = new UPS2D();
				tmpComponents2D[j - 1].x = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].y = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].type = Integer.reverseBytes(is.readInt());
				tmpComponents2D[j - 1].isDemoState = isDemoState;
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents2D[j - 1].typhoonName = new String(buf);
				}
				size -= (5 * 4 + length);
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    BufferedImage tmpImage = ImageIO.read(new ByteArrayInputStream(buf));
				    if (tmpImage.getColorModel() instanceof IndexColorModel) {
					IndexColorModel cm = (IndexColorModel)tmpImage.getColorModel();
					int cmap[] = new int[cm.getMapSize()];
					cm.getRGBs(cmap);
					int trans = tmpImage.getRGB(tmpImage.getWidth() - 1, tmpImage.getHeight() - 1);
					for (int k = 0; k < cmap.length; k++)
					    if (trans == cmap[k])
						trans = k;
					cm = new IndexColorModel(16, cmap.length, cmap, 0, true, trans, DataBuffer.TYPE_BYTE);
					tmpComponents2D[j - 1].image = new BufferedImage(tmpImage.getWidth(), tmpImage.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm);
					tmpComponents2D[j - 1].image.setData(tmpImage.getData());
					cm.finalize();
				    }
				    else
					tmpComponents2D[j - 1].image = tmpImage;
				    tmpImage.flush();
				}
				typhoonWindow[winNum - 1].components2D = tmpComponents2D;
				is.skipBytes(28);
				size -= (4 + length + 28);
			    }
			    if (typhoonWindow[winNum - 1] instanceof TyphoonWindow3D) {
				TyphoonComponent3D[] tmpComponents3D = new TyphoonComponent3D[j];
				System.arraycopy(typhoonWindow[winNum - 1].components3D, 0, tmpComponents3D, 0, typhoonWindow[winNum - 1].components3D.length);
				tmpComponents3D[j - 1] = new UPS3D();
				is.skipBytes(8);
				tmpComponents3D[j - 1].typhoonNumber = Integer.reverseBytes(is.readInt());
				tmpComponents3D[j - 1].type = Integer.reverseBytes(is.readInt());
				tmpComponents3D[j - 1].isDemoState = isDemoState;
				length = Integer.reverseBytes(is.readInt());
				if (length > 0) {
				    is.read(buf = new byte[length], 0, length);
				    tmpComponents3D[j - 1].typhoonName = new String(buf);
				}
				size -= (5 * 4 + length);
				length = Integer.reverseBytes(is.readInt());
				is.skipBytes(length);
				Transform3D tr = new Transform3D();
				Vector3f trans = new Vector3f();
				float value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setX(value);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setZ(-1 * value);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				trans.setY(value);
				tr.setTranslation(trans);
				Matrix3f m1 = new Matrix3f();
				Matrix3f m2 = new Matrix3f();
				Matrix3f m3 = new Matrix3f();
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m1.rotX((float)(value * Math.PI / 180));
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m2.rotZ((float)(-1 * value * Math.PI / 180));
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				m3.rotY((float)(value * Math.PI / 180));
				m1.mul(m2); m1.mul(m3);
				tr.setRotation(m1);
				value = Float.intBitsToFloat(Integer.reverseBytes(is.readInt()));
				tr.setScale(value);
				tmpComponents3D[j - 1].setTransform(tr);
				typhoonWindow[winNum - 1].add(tmpComponents3D[j - 1]);
				typhoonWindow[winNum - 1].components3D = tmpComponents3D;
				size -= (8 * 4 + length);
			    }
			    
			    pb.setValue(i + 1);
			}
		    }
			result = true;
                        break;
                        }
                }
            }
        }
        catch (Exception ex) {System.out.println("TyphoonWeb.parseStream() exception: " + ex); return false;}
        return result;
    }
    
    /**
     * Resolves a texture name against the canonical working directory and returns it only when its
     * canonical path lies under that directory. With a base of /app, textures/wall.jpg resolves to
     * /app/textures/wall.jpg and is returned, while ../wall.jpg resolves to /wall.jpg and gives
     * null. The same call serves both writing and deleting, so both act on the same file.
     */
    private static File resolveTextureFile(String fileName) throws IOException {
        File base = new File("").getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        // The separator is added to the prefix, so with a base of /app the prefix is /app/ and a
        // sibling path such as /apple/x does not pass.
        String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
        return target.getPath().startsWith(prefix) ? target : null;
    }
    
    /**
     * Sets the loop flag and starts a StateTimer thread unless one is still alive. A null
     * stateThread, after stop or before the first start, throws NullPointerException, and the
     * catch creates the thread instead. firstLaunch is already false by then, so the new thread
     * runs socketReceive.
     */
    private void startThread() {
        try {
            noStopRequested = true;
            if (!stateThread.isAlive()) (stateThread = new Thread(this, "StateTimer")).start();
        }
        catch (NullPointerException npe) {
            stateThread = new Thread(this, "StateTimer");
            stateThread.start();
        }
        catch (Exception e) {System.out.println("TyphoonWeb.startThread() exception: " + e);}
    }
    
    /**
     * Clearing the flag ends socketReceive's loop after its current pass. Closing the socket is
     * attempted, and errors, including a null socket, are ignored.
     */
    private void stopThread() {
        noStopRequested = false;
        try {
            s.close();
        }
        catch (Exception e) {}
    }
    
    /**
     * Opens a ProxySocket on the connect string with "18", sends a Login line and a blank line,
     * then hands each collected chunk to parseData until noStopRequested is cleared. An
     * IOException ends the method at once. A NullPointerException outside the loop makes it wait
     * five seconds and then return. In both cases the thread ends, and only startThread starts a
     * new one.
     */
    private void socketReceive() {
        try {
            s = new ProxySocket(connectString, "18");
            // The login comes from authInfo, so this must run after a successful authorization.
            s.out.write("Login: " + authInfo.login + "\r\n");
            s.out.write("\r\n");
            s.out.flush();
            while (noStopRequested) {
                try {
                    // A NullPointerException inside the loop is ignored and the loop goes on, so
                    // only the flag or an IOException stops it.
                    parseData(new DataInputStream(new ByteArrayInputStream(s.collectData())));
                }
                catch (NullPointerException e) {}
            }
        }
        catch (IOException ioe) {}
        catch (NullPointerException npe) {
            try {
                Thread.sleep(5000);
            }
            catch (InterruptedException ie) {}
        }
    }
    
    /**
     * Handles one status message. The message starts with a 2-byte command. For command 18, 4
     * bytes are skipped, then class, number, type and status are read as little-endian ints. The
     * first component of that class with the same number, searching rooms in order, gets the new
     * type and status, and the method returns. Other commands, unknown classes, components not
     * found and any exception are ignored.
     */
    private void parseData(DataInputStream is) {
        int componentClass, componentNumber, componentType, componentStatus;
        try {
            if (is.available() > 0) {
                byte[] buf = new byte[2];
                is.read(buf, 0, 2);
                // Combines the two bytes with the low byte first; the bytes 18, 0 give 18.
                short command = (short)(buf[0] + (buf[1] << 8));
                if (command == 18) {
                    is.skip(4);
                    componentClass = Integer.reverseBytes(is.readInt());
                    componentNumber = Integer.reverseBytes(is.readInt());
                    componentType = Integer.reverseBytes(is.readInt());
                    componentStatus = Integer.reverseBytes(is.readInt());
                    // Each case scans every room and its first componentCount components, checking
                    // the 2D or 3D array according to the room's kind.
                    switch (componentClass) {
                        case 1: //camera
                            for (int i = 0; i < typhoonWindow.length; i++)
                                for (int j = 0; j < typhoonWindow[i].componentCount; j++) {
                                    if (typhoonWindow[i] instanceof TyphoonWindow2D && typhoonWindow[i].components2D[j] instanceof Camera2D)
                                        if (typhoonWindow[i].components2D[j].typhoonNumber == componentNumber) {
                                            typhoonWindow[i].components2D[j].type = componentType;
                                            typhoonWindow[i].components2D[j].setStatus(componentStatus);
                                            return;
                                        }
                                    if (typhoonWindow[i] instanceof TyphoonWindow3D && typhoonWindow[i].components3D[j] instanceof Camera3D)
                                        if (typhoonWindow[i].components3D[j].typhoonNumber == componentNumber) {
                                            typhoonWindow[i].components3D[j].type = componentType;
                                            typhoonWindow[i].components3D[j].setStatus(componentStatus);
                                            return;
                                        }
                                }
                            break;
                        case 5: //sensor
                            for (int i = 0; i < typhoonWindow.length; i++)
                                for (int j = 0; j < typhoonWindow[i].componentCount; j++) {
                                    if (typhoonWindow[i] instanceof TyphoonWindow2D && typhoonWindow[i].components2D[j] instanceof Sensor2D)
                                        if (typhoonWindow[i].components2D[j].typhoonNumber == componentNumber) {
                                            typhoonWindow[i].components2D[j].type = componentType;
                                            typhoonWindow[i].components2D[j].setStatus(componentStatus);
                                            return;
                                        }
                                    if (typhoonWindow[i] instanceof TyphoonWindow3D && typhoonWindow[i].components3D[j] instanceof Sensor3D)
                                        if (typhoonWindow[i].components3D[j].typhoonNumber == componentNumber) {
                                            typhoonWindow[i].components3D[j].type = componentType;
                                            typhoonWindow[i].components3D[j].setStatus(componentStatus);
                                            return;
                                        }
                                }
                            break;
                        case 6: //remote system
                            for (int i = 0; i < typhoonWindow.length; i++)
                                for (int j = 0; j < typhoonWindow[i].componentCount; j++) {
                                    if (typhoonWindow[i] instanceof TyphoonWindow2D && typhoonWindow[i].components2D[j] instanceof RemoteSystem2D)
                                        if (typhoonWindow[i].components2D[j].typhoonNumber == componentNumber) {
                                            typhoonWindow[i].components2D[j].type = componentType;
                                            typhoonWindow[i].components2D[j].setStatus(componentStatus);
                                            return;
                                        }
                                    if (typhoonWindow[i] instanceof TyphoonWindow3D && typhoonWindow[i].components3D[j] instanceof RemoteSystem3D)
                                        if (typhoonWindow[i].components3D[j].typhoonNumber == componentNumber) {
                                            typhoonWindow[i].components3D[j].type = componentType;
                                            typhoonWindow[i].components3D[j].setStatus(componentStatus);
                                            return;
                                        }
                                }
                            break;
                        case 16: //UPS
                            for (int i = 0; i < typhoonWindow.length; i++)
                                for (int j = 0; j < typhoonWindow[i].componentCount; j++) {
                                    if (typhoonWindow[i] instanceof TyphoonWindow2D && typhoonWindow[i].components2D[j] instanceof UPS2D)
                                        if (typhoonWindow[i].components2D[j].typhoonNumber == componentNumber) {
                                            typhoonWindow[i].components2D[j].type = componentType;
                                            typhoonWindow[i].components2D[j].setStatus(componentStatus);
                                            return;
                                        }
                                    if (typhoonWindow[i] instanceof TyphoonWindow3D && typhoonWindow[i].components3D[j] instanceof UPS3D)
                                        if (typhoonWindow[i].components3D[j].typhoonNumber == componentNumber) {
                                            typhoonWindow[i].components3D[j].type = componentType;
                                            typhoonWindow[i].components3D[j].setStatus(componentStatus);
                                            return;
                                        }
                                }
                            break;
                        case 21: //audio
                            for (int i = 0; i < typhoonWindow.length; i++)
                                for (int j = 0; j < typhoonWindow[i].componentCount; j++) {
                                    if (typhoonWindow[i] instanceof TyphoonWindow2D && typhoonWindow[i].components2D[j] instanceof Microphone2D)
                                        if (typhoonWindow[i].components2D[j].typhoonNumber == componentNumber) {
                                            typhoonWindow[i].components2D[j].type = componentType;
                                            typhoonWindow[i].components2D[j].setStatus(componentStatus);
                                            return;
                                        }
                                    if (typhoonWindow[i] instanceof TyphoonWindow3D && typhoonWindow[i].components3D[j] instanceof Microphone3D)
                                        if (typhoonWindow[i].components3D[j].typhoonNumber == componentNumber) {
                                            typhoonWindow[i].components3D[j].type = componentType;
                                            typhoonWindow[i].components3D[j].setStatus(componentStatus);
                                            return;
                                        }
                                }
                            break;
                    }
                }
            }
        }
        catch (Exception e) {}
        return;
    }
    
    /**
     * Asks the server to switch the chosen camera to the chosen monitor. It requests path /8 with
     * Number set to the camera and Action set to the monitor; getContentLength makes the request
     * happen and the reply is not read. Then every monitor component with that number records the
     * camera name and is re-initialised. Nothing happens in demo mode or while either number is 0.
     */
    private void cameraToMonitor() { //переключение выбранной камеры на выбранный монитор
        if (camNum != 0 && monNum != 0 && !isDemoState)
            try {
                URL url = new URL(prot, host, port, "/" + "8");
                URLConnection uc = url.openConnection();
                uc.setRequestProperty("Number", String.valueOf(camNum));
                uc.setRequestProperty("Action", String.valueOf(monNum));
                uc.getContentLength();
                for (int i = 0; i < typhoonWindow.length; i++)
                    for (int j = 0; j < typhoonWindow[i].componentCount; j++) {
                        // 2D and 3D rooms keep separate arrays, so the room's kind decides which
                        // one is read at index j.
                        if (typhoonWindow[i] instanceof TyphoonWindow2D && typhoonWindow[i].components2D[j] instanceof Monitor2D)
                            if (typhoonWindow[i].components2D[j].typhoonNumber == monNum) {
                                ((Monitor2D)typhoonWindow[i].components2D[j]).camName = camName;
                                typhoonWindow[i].components2D[j].init();
                                // The break leaves only the inner loop, so the scan goes on in
                                // later rooms.
                                break;
                            }
                        if (typhoonWindow[i] instanceof TyphoonWindow3D && typhoonWindow[i].components3D[j] instanceof Monitor3D)
                            if (typhoonWindow[i].components3D[j].typhoonNumber == monNum) {
                                ((Monitor3D)typhoonWindow[i].components3D[j]).camName = camName;
                                typhoonWindow[i].components3D[j].init();
                                break;
                            }
                    }
            }
            catch (IOException e) {}
    }
    
    /**
     * Finds the first camera with the given number in any room and calls its own actionPerformed
     * as if the third entry of its popup menu (index 2) had been chosen, with event id 100.
     * Nothing happens when no camera matches.
     */
    private void showCameraControls(int camNumber) { //показать элементы управления камерой
        for (int i = 0; i < typhoonWindow.length; i++)
            for (int j = 0; j < typhoonWindow[i].componentCount; j++) {
                if (typhoonWindow[i] instanceof TyphoonWindow2D && typhoonWindow[i].components2D[j] instanceof Camera2D) {
                    if (typhoonWindow[i].components2D[j].typhoonNumber == camNumber) {
			typhoonWindow[i].components2D[j].actionPerformed(new ActionEvent(typhoonWindow[i].components2D[j].menu.getComponent(2), 100, ""));
			return;
		    }
		}
                if (typhoonWindow[i] instanceof TyphoonWindow3D && typhoonWindow[i].components3D[j] instanceof Camera3D) {
                    if (typhoonWindow[i].components3D[j].typhoonNumber == camNumber) {
			typhoonWindow[i].components3D[j].actionPerformed(new ActionEvent(typhoonWindow[i].components3D[j].menu.getComponent(2), 100, ""));
			return;
		    }
		}
	    }
    }
    
    /**
     * Handles the status-updates checkbox and the menu entries; both are wired in initApplet.
     */
    public void actionPerformed(ActionEvent e) { //реакции на нажатие кнопки
        Object item = e.getSource();
        boolean useStateExists = false;
	
	if (item == useState) { //если нажата кнопка получения обновления данных
	    
	    String[] params = getParams();
	    
	    // The object status entry is enabled exactly when updates are on, and the rest of this
	    // branch reads that enabled state.
	    state.setEnabled(useState.getState());
	    
	    // Turning updates off stops the status window and both threads, then sets every
	    // component's status to -1 so that no stale state stays on screen.
	    if (!state.isEnabled())
		{
		statusWindow.setStop(true);
		statusWindow.setVisible(false);
		statusThread.interrupt();
		statusThread = null;
		statusWindow.dispose();
		stopThread();
		stateThread.interrupt();
                stateThread = null;
		for (int i = 0; i < typhoonWindow.length; i++)
		    for (int j = 0; j < typhoonWindow[i].componentCount; j++) {
			if (typhoonWindow[i] instanceof TyphoonWindow2D)
			    typhoonWindow[i].components2D[j].setStatus(-1);
			if (typhoonWindow[i] instanceof TyphoonWindow3D)
			    typhoonWindow[i].components3D[j].setStatus(-1);
		    }
		}
	    
	    // Turning updates on starts the receiver thread and a new StatusWindow over the current
	    // rooms.
	    if (state.isEnabled()) //если кнопка свойства объекта активирована, то открывается окно с информацией о состояниях камер, мониторов, датчиков
		{
		startThread();
		statusThread = new Thread(statusWindow = new StatusWindow(typhoonWindow, name), "StatusThread");
		statusThread.start();
	    }
	    
	    // The choice is saved as useState=1 or useState=0, replacing an existing entry or
	    // appending a new one, so initApplet can restore it next time.
	    if (params.length > 0)
		for (int i = 0; i < params.length; i++)
		    if (params[i].contains("useState")) {
			useStateExists = true;
			if (useState.getState()) {
			    params[i] = "useState=1";
			}
			else {
			    params[i] = "useState=0";
			}
			break;			
		    }
	    if (!useStateExists) {
		String[] s = new String[params.length + 1];
		System.arraycopy(params, 0, s, 0, params.length);
		if (useState.getState()) {
		    s[s.length - 1] = "useState=1";
		}
		else {
		    s[s.length - 1] = "useState=0";
		}
		params = new String[s.length];
		System.arraycopy(s, 0, params, 0, s.length);
	    }
	    setParams(params);
	}
	
        // The item text is compared with ==. It matches because each item was created in
        // initApplet from the identical string literal, and equal literals share one interned
        // String; changing the text in only one of the two places breaks the match.
        if (item instanceof JMenuItem) {
            if (((JMenuItem)item).getText() == "Административный интерфейс") //если меню администратора, то откр. админ интерфейс
                new AdminInterface(connectString);
            if (((JMenuItem)item).getText() == "Просмотр протокола") //если меню просмотр протокола, то открывается окно протокола
                new ProtocolViewer(connectString, name);
	    if (((JMenuItem)item).getText() == "Настройка протокола работы") //если меню настройки протокола, то открывается окно настроек протокола
                new ProtocolConfig(connectString);
            if (((JMenuItem)item).getText() == "Просмотр протокола работы видеосервера  \"Тайфун\"")  //если меню просмотр протокола работы тайфуна
                new TyphoonProtocolViewer(connectString, name, 0);
            // Shows the status window created when updates were switched on. The entry is disabled
            // while updates are off.
            if (((JMenuItem)item).getText() == "Состояние объекта") //если меню состояние объекта, то отображаем окошко состояний
                statusWindow.setVisible(true);
        }
    }
    
    /**
     * Selecting a tab selects and de-iconifies the room at the same index. Tabs and typhoonWindow
     * share one order because createGUI adds them together. A veto or a bad index is ignored.
     */
    public void stateChanged(ChangeEvent e) { //действия на переключение комнаты
        Object item = e.getSource();
        if (item == tabbedPane) //если переключение закладок, то становится активной нужная комната
            try {
                typhoonWindow[tabbedPane.getSelectedIndex()].setSelected(true);
                typhoonWindow[tabbedPane.getSelectedIndex()].setIcon(false);
            }
            catch (Exception ex) {}
    }
    
    /**
     * One listener serves room frames, 2D components and 3D canvases. It is created with the
     * applet, so it exists before parseStream attaches it to canvases.
     */
    private CustomMouseListener mouseListener = new CustomMouseListener(this);
    
    /**
     * A static nested class that reaches the applet through outer, so it can set camNum, monNum
     * and camName and call the private switching methods.
     */
    private static class CustomMouseListener extends MouseInputAdapter {
	
        final TyphoonWeb outer;
	
        private CustomMouseListener(TyphoonWeb web) {
	    outer = web;
        }
        
        public void mouseClicked(MouseEvent e) { //обработка кликов мышкой по изображению
            Object item = e.getSource();
            // Left clicks set the camera or monitor number and request a switch each time, so once
            // both numbers are non-zero, every click on either one switches.
            if (e.getButton() == MouseEvent.BUTTON1) { //если левый клик, то происходит принудительная прокачка видео с камеры
                if (item instanceof JCanvas3D) {
		    // The room frame is three parents above the canvas. The picked node of that room
		    // decides the action, and a null frame or node is ignored through the catch.
		    TyphoonWindow3D canvasParent = ((TyphoonWindow3D)(((JCanvas3D)item).getParent().getParent().getParent()));
		    try {
		        Node picked = canvasParent.picked;
                        if (picked instanceof Camera3D) {
                            outer.camNum = ((Camera3D)picked).typhoonNumber;
                            outer.camName = ((Camera3D)picked).typhoonName;
                            outer.cameraToMonitor();
                        }
                        if (picked instanceof Monitor3D) {
                            outer.monNum = ((Monitor3D)picked).typhoonNumber;
                            outer.cameraToMonitor();
                        }
		    }
		    catch (NullPointerException npe) {}
                }
                if (item instanceof Camera2D) {
		    outer.camNum = ((Camera2D)item).typhoonNumber;
		    outer.camName = ((Camera2D)item).typhoonName;
		    outer.cameraToMonitor();
		}
                if (item instanceof Monitor2D) {
		    outer.monNum = ((Monitor2D)item).typhoonNumber;
		    outer.cameraToMonitor();
		}
            }
            if (e.getButton() == MouseEvent.BUTTON3) //если правый клик, то открывается меню управления камерой
	    {
                // Right-clicking an OPU opens the control menu of its linked camera, the camNumber
                // read by command 4 or 25. Demo mode blocks it.
                if (item instanceof OPU2D && !outer.isDemoState)
                        outer.showCameraControls(((OPU2D)item).camNumber);
                if (item instanceof JCanvas3D && !outer.isDemoState) {
		    TyphoonWindow3D canvasParent = ((TyphoonWindow3D)(((JCanvas3D)item).getParent().getParent().getParent()));
		    try {
                        // Same lookup for 3D rooms through the room's picked node.
                        if (canvasParent.picked instanceof OPU3D)
                            outer.showCameraControls(((OPU3D)canvasParent.picked).camNumber);
		    }
		    catch (NullPointerException npe) {}
                }
            }
	}    
	
	public void mouseEntered(MouseEvent e) { //если курсор попал в зону нужной комнаты, то этот комната становится активной
            Object item = e.getSource();
            // Also catches entry into a 2D room frame, since initApplet attaches this listener to
            // each room.
            if (item instanceof TyphoonWindow) {
                try {
                    ((TyphoonWindow)item).setSelected(true);
                }
                catch (PropertyVetoException ex) {}
            }
	}
    }
    
    /**
     * When a room frame gains focus, selects the tab whose title equals the frame title, ignoring
     * case. The first match wins, so among rooms with the same name the first tab is always
     * chosen.
     */
    private static class CustomFocusListener extends FocusAdapter {
	
        final TyphoonWeb outer;
	
        private CustomFocusListener(TyphoonWeb web) {
	    outer = web;
        }
        
        public void focusGained(FocusEvent e) { //действия на переключение комнаты
            Object item = e.getSource();
            if (item instanceof JInternalFrame) {
                String s = ((JInternalFrame)item).getTitle();
                for (int i = 0; i < outer.tabbedPane.getTabCount(); i++)
                    if ((outer.tabbedPane.getTitleAt(i)).equalsIgnoreCase(s)) {
                        outer.tabbedPane.setSelectedIndex(i);
                        return;
                    }
            }
        }
    };
    
    /**
     * Filled in by AuthorizationForm and polled by initApplet. Its login is sent with the
     * disconnect request and on the status socket.
     */
    private AuthorizationInfo authInfo;
    
    /**
     * Runs on the InitApplet thread. It shows a splash screen, authenticates, loads all data
     * behind a progress bar, builds the menus and room contents, then switches to the main GUI and
     * starts status updates if they are enabled. Without authorization it shows the denial reason
     * and leaves firstLaunch set.
     */
    private void initApplet() { //инициализация апплета
        
	URL url;

	getContentPane().setBackground(Color.BLACK);
	setLayout(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	JLabel logo = new JLabel();
	c.gridx = 0;
	c.gridwidth = 3;
	try {
	    // A missing logo resource leaves an empty label; the exception is ignored.
	    logo.setIcon(new ImageIcon(getClass().getResource("/images/Evs.jpg")));
	}
	catch (Exception ex) {}
	add(logo, c);
	
	final JLabel l = new JLabel("Получение информации о пользователе");
	c.gridy = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.anchor = GridBagConstraints.WEST;
	add(l, c);

	pb = new JProgressBar();
        // The bar stays indeterminate until the first count arrives in parseStream.
        pb.setIndeterminate(true);
        pb.setVisible(true);
        pb.setStringPainted(true);
	c.gridy = 2;
	add(pb, c);
        
        validate();
        
        authInfo = new AuthorizationInfo();
        new AuthorizationForm(connectString, name, authInfo);
        // Each form is expected to set changed when it finishes. Success ends the loop with
        // retryCount reset to 0. Failure clears changed, raises retryCount and opens another form.
        // The loop stops waiting once retryCount reaches 2.
        while (!(authInfo.authorized) && authInfo.retryCount < 2) {
            // An empty loop that spins until the form reports a result.
            while(!(authInfo.changed))
                ;
            if (authInfo.authorized) {
                authInfo.retryCount = 0;
                break;
            }
            else {
                authInfo.changed = false;
                authInfo.retryCount++;
                new AuthorizationForm(connectString, name, authInfo);
            }
        }
        if (authInfo.authorized) {
            
            if (authInfo.isAdmin)
                System.out.println("Logged in as admin");
            if (authInfo.isDemoState) {
                isDemoState = authInfo.isDemoState;
                System.out.println("Server is in Demo mode, functions are restricted");
            }
            
            // Paths are requested in array order. The first must produce the room list (command 1
            // or 23), because later commands look rooms up by number.
            for (int i = 0; i < requestStrings.length; i++)
                try {
		    validate();
                    
		    // The label changes before each request, so it names the kind of data being loaded.
		    l.setText("Получение информации о" + infoStrings[i]);
		    
                    url = new URL(prot, host, port, requestStrings[i]);
                    
                    // A path is fetched again until parseStream returns true, so a checksum error
                    // leads to a new download. An exception while opening the URL ends that path
                    // and moves on to the next one.
                    boolean result = parseStream(new DataInputStream(url.openStream()));
                    while (!result)
                        result = parseStream(new DataInputStream(url.openStream()));
                }
                catch (Exception e) {System.out.println("TyphoonWeb.initApplet() exception: " + e);}
            
            remove(l);
            remove(logo);
            remove(pb);
            System.gc();
            // The black splash background gives way to the container's colour once the loading
            // widgets are removed.
            getContentPane().setBackground(getParent().getBackground());
            getContentPane().invalidate();
            
            JMenuBar menuBar = new JMenuBar();
            
	    {JMenu menu = new JMenu("Сервис");
	    JMenuItem menuItem;
            menuItem = new JMenuItem("Просмотр протокола");
	    menuItem.addActionListener(this);
            menuItem.setEnabled(!isDemoState);
	    menu.add(menuItem);
            menuItem = new JMenuItem("Просмотр протокола работы видеосервера  \"Тайфун\"");
	    menuItem.addActionListener(this);
            menuItem.setEnabled(!isDemoState);
	    menu.add(menuItem);
	    // Status updates default to on, and a saved useState=0 turns them off. Demo mode always
	    // forces them off and disables the checkbox.
	    useState = new JCheckBoxMenuItem("Получать обновления состояния", true);
	    String[] params = getParams();
	    if (params.length > 0)
		for (int i = 0; i < params.length; i++)
		    if (params[i].contains("useState") && (params[i].split("\\=")[1]).equalsIgnoreCase("0"))
			useState.setState(false);
	    useState.addActionListener(this);
	    // Bitwise & with the demo flag makes the saved choice apply only outside demo mode.
	    useState.setState(useState.getState() & !isDemoState);
	    useState.setEnabled(!isDemoState);
	    menu.add(useState);
            state = new JMenuItem("Состояние объекта");
	    state.addActionListener(this);
            // Enabled together with the checkbox state, matching the rule kept in actionPerformed.
            state.setEnabled(useState.getState() && !isDemoState);
	    menu.add(state);
	    menuBar.add(menu);}
            
            // The administration menu exists only for admins, and demo mode also disables its
            // entries.
            if (authInfo.isAdmin)
	    {JMenu menu = new JMenu("Администрирование");
	    JMenuItem menuItem;
	    menuItem = new JMenuItem("Административный интерфейс");
	    menuItem.addActionListener(this);
            menuItem.setEnabled(!isDemoState);
	    menu.add(menuItem);
	    menuItem = new JMenuItem("Настройка протокола работы"); //обработка меню настройки протокола работы
	    menuItem.addActionListener(this);
            menuItem.setEnabled(!isDemoState);
	    menu.add(menuItem);
	    menuBar.add(menu);}
            
            setJMenuBar(menuBar);
            
	    // Attaches room contents. Cameras, OPUs and monitors are added, initialised and made
	    // clickable. Remote systems appear only for admins. Other kinds, such as sensors,
	    // microphones and UPS units, are added without a mouse listener. 3D components are only
	    // initialised, because parseStream already placed them in the scene.
	    if (typhoonWindow.length != 0) {
            for (int i = 0; i < typhoonWindow.length; i++) {
                typhoonWindow[i].addMouseListener(mouseListener);
                for (int j = 0; j < typhoonWindow[i].componentCount; j++) {
                    if (typhoonWindow[i] instanceof TyphoonWindow2D) {
                        if (typhoonWindow[i].components2D[j] instanceof Camera2D || typhoonWindow[i].components2D[j] instanceof OPU2D || typhoonWindow[i].components2D[j] instanceof Monitor2D) {
                            typhoonWindow[i].add(typhoonWindow[i].components2D[j]);
                            typhoonWindow[i].components2D[j].init();
                            typhoonWindow[i].components2D[j].addMouseListener(mouseListener);
                        }
                        else if (typhoonWindow[i].components2D[j] instanceof RemoteSystem2D) {
                            if (authInfo.isAdmin) {
                                typhoonWindow[i].add(typhoonWindow[i].components2D[j]);
                                typhoonWindow[i].components2D[j].init();
                            }
                        }
                        else {
                            typhoonWindow[i].add(typhoonWindow[i].components2D[j]);
                            typhoonWindow[i].components2D[j].init();
                        }
                    }
                    // A 3D room keeps its components in components3D, indexed by the same
                    // componentCount.
                    if (typhoonWindow[i] instanceof TyphoonWindow3D)
                        typhoonWindow[i].components3D[j].init();
                }
            }
	    }
            // The GUI must exist before status updates start, since StatusWindow receives the room
            // array.
            createGUI();
            // Cleared before startThread, so the new thread's run() goes to socketReceive rather
            // than loading again.
            firstLaunch = false;
	    
	    if (useState.getState()) {
		startThread();
		statusThread = new Thread(statusWindow = new StatusWindow(typhoonWindow, name), "StatusThread");
		statusThread.start();
            }
	    
	    // The demo notice blocks this thread until it is dismissed; the status thread is already
	    // running by then.
	    if (isDemoState)
                    JOptionPane.showMessageDialog(this, 
                                                  "Работа в демонстрационном режиме!!!\r\n",
                                                  "Внимание",
                                                  JOptionPane.INFORMATION_MESSAGE);
        }
        else {
            // On failure the loading screen stays, minus the progress bar, and the dialog shows
            // the server's reason.
            pb.setVisible(false);
            JOptionPane.showMessageDialog(this, 
                                          "У Вас нет прав на доступ к серверу!!!\r\n" + authInfo.denialReason,
                                          "Ошибка",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Status window and the thread that runs it; both are replaced each time updates are switched
     * on.
     */
    private StatusWindow statusWindow;
    private Thread statusThread;
    /**
     * Receiver thread running socketReceive; null after stop or after updates are switched off.
     */
    private Thread stateThread;
    private JTabbedPane tabbedPane;
    private JDesktopPane pane;
    /**
     * useState is the status-updates checkbox; state is the menu entry that shows the status
     * window and is enabled only while updates are on.
     */
    private JCheckBoxMenuItem useState;
    private JMenuItem state;
    /**
     * Status socket opened by socketReceive and closed by stopThread.
     */
    private ProxySocket s;
    
    /**
     * Puts a fixed-height tab strip above a free-layout desktop pane and adds each room as an
     * internal frame with a matching tab. Each room starts cascaded at (10 + 30 * i, 100) with
     * size 300 by 300, so the third room starts at (70, 100). A saved WindowN=x,y,w,h entry then
     * moves and resizes it.
     */
    private void createGUI() { //создание основного интерфейса
        setLayout(new GridBagLayout());
        setBackground(Color.lightGray);
        
        GridBagConstraints c = new GridBagConstraints();
        
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.BOTH;
        
        tabbedPane = new JTabbedPane();
        tabbedPane.setBackground(Color.lightGray); //фон закладок
        tabbedPane.addChangeListener(this); //обработка событий на закладках
        tabbedPane.setPreferredSize(new Dimension(100, 25));
        tabbedPane.setSize(tabbedPane.getPreferredSize());
        
        pane = new JDesktopPane();
        pane.setBackground(Color.lightGray);
        // A null layout lets each frame keep its own location and size.
        pane.setLayout(null);
	
	for (int i = 0; i < typhoonWindow.length; i++) {
            typhoonWindow[i].setName(typhoonWindow[i].name);
            typhoonWindow[i].setTitle(typhoonWindow[i].name);
	    typhoonWindow[i].setLocation(10 + 30 * i, 100);
            typhoonWindow[i].setSize(300, 300);
	    // Settings are read again for each room. A saved entry with fewer than four numbers, or
	    // one that is not numeric, throws out of this method.
	    String[] params = getParams();
	    for (int j = 0; j < params.length; j++)
		if (params[j].contains("Window" + String.valueOf(i) + "=")) {
		    // Window2=40,50,400,300 becomes the fields 40, 50, 400 and 300, applied as location
		    // and size.
		    params = params[j].split("\\=")[1].split("\\,");
		    typhoonWindow[i].setLocation(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
		    typhoonWindow[i].setSize(Integer.parseInt(params[2]), Integer.parseInt(params[3]));
		}
            // Each room gets its own focus listener so that activating a frame also selects its
            // tab.
            typhoonWindow[i].addFocusListener(new CustomFocusListener(this)); //обработка фокуса для переключения закладок при активизации комнаты
            
            // The tab title and tooltip are the room name, and the tab index equals the room
            // index, which stateChanged relies on.
            tabbedPane.addTab(typhoonWindow[i].name, null, null, typhoonWindow[i].name);
            
            pane.add(typhoonWindow[i]);
        }
        
        // The tab strip takes no spare height, and the desktop pane below it takes all of it.
        c.weighty = 0.0;
        add(tabbedPane, c);
        
        c.gridy = 1;
        c.weighty = 1.0;
        add(pane, c);
    }
    
}
