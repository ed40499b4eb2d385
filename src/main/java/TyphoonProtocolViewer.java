/*
 * Swing window that fetches a server's list of protocol dates over a socket, then downloads the
 * protocol for the chosen date and shows its records, filtered by theme checkboxes and an optional
 * word filter. The constructor builds the UI and sends command 1. A background receiver thread
 * reads text header lines and Content-Length framed binary bodies, and parseData decodes those
 * bodies. Selecting a date in the list restarts the receiver with command 2 and that date.
 * Downloaded chunks accumulate in protoData, which showProt decodes again in full whenever a
 * theme, the filter or the download state changes. Printing and saving both work from the text
 * area's current contents.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Runnable supplies the receiver thread's body and Printable renders the shown protocol with a
 * header.
 */
public class TyphoonProtocolViewer extends JFrame implements ActionListener,ListSelectionListener,Printable,Runnable{

private static final long serialVersionUID = 1L;

private JCheckBox operatorInfo,alertInfo,networkInfo,hardwareInfo,otherInfo,skdInfo,useFilter;
private JList list;
private JTextField filterField;
private JTextArea protocolArea;
private JLabel protocolLoad,dateLabel;
private JProgressBar protocolProgress;
/**
 * Session id taken from the server's first "ID:" line. Zero means none has been received yet, so
 * startThread sends no ID header.
 */
private long id = 0;
private ProxySocket s;
private ByteArrayOutputStream protoData;
/**
 * commandCode 1 requests the list of dates and 2 requests the protocol for year/month/day.
 * chunkNumber holds the value from the last reply header, which is the total chunk count when
 * resultCode is 3.
 */
private int systemNumber,commandCode,chunkNumber;
/**
 * Volatile because the Swing thread sets it and the receiver loop reads it.
 */
private volatile boolean stop = false;
private Thread receiver;
/**
 * The date strings go into the request's Time header. They start as zeros for the date-list
 * request and are later set by valueChanged from the selected list entry.
 */
private String connectString,year,month,day,name;

public TyphoonProtocolViewer(String connectString,String name,int systemNumber){

setSize(636,611);
setResizable(false);
setTitle("Просмотр протокола работы видеосервера \"Тайфун\"");
setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
setLocationRelativeTo(getParent());
setLayout(new GridBagLayout());
GridBagConstraints c = new GridBagConstraints();
c.insets = new Insets(5,5,5,0);

//Меню

JMenuBar mb = new JMenuBar();
JMenu fileMenu = new JMenu("Файл");
JMenuItem menuItem  = new JMenuItem("Сохранить в файл");
menuItem.addActionListener(this);
fileMenu.add(menuItem);
menuItem  = new JMenuItem("Печать");
menuItem.addActionListener(this);
fileMenu.add(menuItem);
mb.add(fileMenu);
setJMenuBar(mb);

//Верхняя крайняя левая панель с чекбоксами

JPanel panel = new JPanel();
panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));

operatorInfo = new JCheckBox("Действия оператора");
operatorInfo.addActionListener(this);

alertInfo = new JCheckBox("Тревожные события");
alertInfo.addActionListener(this);

networkInfo = new JCheckBox("Информация о работе в компьютерной сети");
networkInfo.addActionListener(this);

hardwareInfo = new JCheckBox("Информация о работе оборудования");
hardwareInfo.addActionListener(this);

otherInfo = new JCheckBox("Другая информация");
otherInfo.addActionListener(this);

skdInfo = new JCheckBox("Информация системы доступа");
skdInfo.addActionListener(this);

panel.add(new JLabel("Включаемая в протокол информация"));
panel.add(Box.createVerticalStrut(5));
panel.add(operatorInfo);
panel.add(alertInfo);
panel.add(networkInfo);
panel.add(hardwareInfo);
panel.add(otherInfo);
panel.add(skdInfo);
panel.add(Box.createVerticalStrut(10));

protocolLoad = new JLabel("Загрузка протокола");
protocolLoad.setVisible(false);
panel.add(protocolLoad);

protocolProgress = new JProgressBar();
protocolProgress.setIndeterminate(true);
protocolProgress.setVisible(false);
panel.add(protocolProgress);

c.gridx = 0;
c.gridy = 0;
c.weighty = 1;
c.weightx = 1;
c.anchor = GridBagConstraints.NORTHWEST;
add(panel,c);

//Верхняя крайняя правая панель со списком

panel = new JPanel();
panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));

dateLabel = new JLabel("Дата");
dateLabel.setLabelFor(list);
dateLabel.setPreferredSize(new Dimension(100,15));
panel.add(dateLabel);
panel.add(Box.createVerticalStrut(5));
list = new JList();
list.setModel(new DefaultListModel());
list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
list.setLayoutOrientation(JList.VERTICAL);
list.setVisibleRowCount(-1);
list.addListSelectionListener(this);
JScrollPane listScroller = new JScrollPane(list);
listScroller.setPreferredSize(new Dimension(100,149));
listScroller.setAlignmentX(LEFT_ALIGNMENT);
panel.add(listScroller);

c.gridx = 1;
c.weightx = 0;
c.insets = new Insets(5,5,5,5); 
c.anchor = GridBagConstraints.NORTHWEST;
add(panel,c);

//Панель фильтра

panel = new JPanel();
panel.setLayout(new GridBagLayout());
GridBagConstraints panelConstraints = new GridBagConstraints();
panelConstraints.anchor = GridBagConstraints.SOUTHWEST;

panel.add(new JLabel("Фильтр просмотра"),panelConstraints);

useFilter = new JCheckBox("Использовать фильтр");
useFilter.addActionListener(this);
panelConstraints.gridy = 1;
panel.add(useFilter,panelConstraints);

filterField = new JTextField();
filterField.setEditable(true);
filterField.setEnabled(false);
filterField.setPreferredSize(new Dimension(466,20));
// Runs showProt again on every key release, so the filter applies while the user types.
filterField.addKeyListener(new CustomKeyListener(this));
panelConstraints.gridx = 1;
panelConstraints.fill = GridBagConstraints.HORIZONTAL;
panelConstraints.insets = new Insets(0,3,0,0);
panelConstraints.weightx = 1;
panel.add(filterField,panelConstraints);

c.gridx = 0;
c.gridy = 1;
c.weightx = 1;
c.weighty = 0;
c.gridwidth = 2;
c.insets = new Insets(0,5,0,0); 
c.anchor = GridBagConstraints.SOUTHWEST;
add(panel,c);

//Нижняя панель с текстом протокола

protocolArea = new JTextArea();
protocolArea.setEditable(false);
listScroller = new JScrollPane(protocolArea);
listScroller.setPreferredSize(new Dimension(630,291));
c.insets = new Insets(0,0,0,0);
c.gridy = 2;
c.weighty = 1;
add(listScroller,c);

this.year = "0000";
this.month = "00";
this.day = "00";

commandCode = 1;

this.systemNumber = systemNumber;
this.connectString = connectString;
this.name = name;

// Command 1 with the all-zero date requests the list of available dates.
startThread(commandCode);

protoData = new ByteArrayOutputStream();

setVisible(true);

}

/**
 * Theme checkboxes and the filter toggle redraw the protocol from protoData without contacting the
 * server. Menu items print or save the text area.
 */
public void actionPerformed(ActionEvent e){

Object item = e.getSource();

if(item == useFilter){
	if(useFilter.isSelected()){
		filterField.setEnabled(true);
	}
	else{
		// The text is cleared before the field is disabled, so the showProt call that follows
		// shows the records unfiltered.
		filterField.setText("");
		filterField.setEnabled(false);
	}
	showProt();
}

if((item == operatorInfo)||(item == alertInfo)||(item == networkInfo)||
   (item == hardwareInfo)||(item == otherInfo)||(item == skdInfo)) showProt();

if(item instanceof JMenuItem){
	if(((JMenuItem) item).getText() == "Печать"){
		PrinterJob pjob = PrinterJob.getPrinterJob();
		PageFormat pf = new PageFormat();
		pf.setOrientation(PageFormat.PORTRAIT);
		pjob.setPrintable(this,pf);
		if(pjob.printDialog()){
			// Print failures are ignored without telling the user.
			try{pjob.print();}catch(Exception pjex) {}
		}
	}

	if(((JMenuItem) item).getText() == "Сохранить в файл"){
		JFileChooser fc = new JFileChooser();
		SimpleFileFilter sff = new SimpleFileFilter("txt","Текстовые файлы");
		fc.setFileFilter(sff);
		fc.setDialogTitle("Сохранение протокола");
		if(fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION){
			try{
				FileOutputStream fos = new FileOutputStream(fc.getSelectedFile());
				// getBytes() writes the text in the platform default charset, whereas incoming
				// data is decoded as windows-1251.
				fos.write(protocolArea.getText().getBytes());
				fos.flush();
				fos.close();			
			}catch(Exception fcex){
				JOptionPane.showMessageDialog(this,"Протокол не сохранен.","Ошибка",JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}

}

/**
 * Acts only on the final event of a selection change. Entries have the form "dd.mm.yyyy", so
 * characters 0-2, 3-5 and 6-10 give day, month and year. The current receiver is stopped before
 * the protocol request for that date is sent.
 */
public void valueChanged(ListSelectionEvent e){

String s;

	if(!e.getValueIsAdjusting()){
		stopThread();
		s = (String) ((DefaultListModel) list.getModel()).getElementAt(list.getSelectedIndex());
		day = s.substring(0,2);
		month = s.substring(3,5);
		year = s.substring(6,10);
		commandCode = 2;
		startThread(commandCode);
	}

}

/**
 * Drawing is scaled by 0.7, so the 12-unit line step takes 8.4 points. Three header lines (title,
 * selected themes, filter) are followed by at most pageLines protocol lines.
 */
public int print(Graphics g, PageFormat pf, int pageIndex)
{
	String s = (String) ((DefaultListModel) list.getModel()).getElementAt(list.getSelectedIndex());
	int lastY = 12;
	try{
		//сколько строк протокола помещается на странице под заголовком
		int pageLines = (int)((pf.getImageableHeight() / 0.7d - 48) / 12);
		// The text ends with "\r\n", so its last line is empty and is not counted. For example,
		// with 150 records the line count is 151, so pages 0, 1 and 2 exist (starts 0, 73, 146 <
		// 150) and page 3 (219) does not.
		if(pageIndex * pageLines >= Math.max(protocolArea.getLineCount() - 1, 1)) return NO_SUCH_PAGE;
	
		Graphics2D g2d = (Graphics2D)g;
		g2d.translate(pf.getImageableX(),pf.getImageableY());
		g2d.scale(0.7d,0.7d);
		g2d.setFont(new Font("",Font.BOLD,16));
		// System number 0 gets the control-server title and any other number gets the video-server
		// title with its number.
		if(systemNumber == 0) g2d.drawString("Протокол работы сервера управления \"Тайфун\" объекта " + name + " за " + s,10,lastY);
		else g2d.drawString("Протокол работы видеосервера \"Тайфун\" № " + String.valueOf(systemNumber) + " объекта " + name + " за " + s,10,lastY);
		lastY+=12;
		g2d.setFont(new Font("",Font.BOLD,14));
		s = "Выбранные темы:";
		if(operatorInfo.isSelected()) s+=" \"" + operatorInfo.getText() + "\"";
		if(alertInfo.isSelected()) s+=" \"" + alertInfo.getText() + "\"";
		if(networkInfo.isSelected()) s+=" \"" + networkInfo.getText() + "\"";
		if(hardwareInfo.isSelected()) s+=" \"" + hardwareInfo.getText() + "\"";
		if(otherInfo.isSelected()) s+=" \"" + otherInfo.getText() + "\"";
		if(skdInfo.isSelected()) s+=" \"" + skdInfo.getText() + "\"";
		g2d.drawString(s,10,lastY);
		lastY+=12;
		if(useFilter.isSelected()){
			s = "Применен фильтр:";
			s+=" \"" + filterField.getText() + "\".";
		}
		else s = "Фильтр не применяется";
		g2d.drawString(s,10,lastY);
		lastY+=12;
		g2d.setFont(new Font("",Font.PLAIN,12));
		for(int i=pageIndex * pageLines; i<Math.min(protocolArea.getLineCount() - 1, (pageIndex + 1) * pageLines); i++){
			int lineStart = protocolArea.getLineStartOffset(i);
			int lineEnd = protocolArea.getLineEndOffset(i);
			// Subtracting 2 from the length drops the "\r\n" that decodeRecord appends to each
			// record.
			g2d.drawString(protocolArea.getText(lineStart,lineEnd - lineStart - 2),10,lastY + 12);
			lastY+=12;
		}
	}
	catch(Exception ex){
		System.out.println("TyphoonProtocolViewer.print() exception: " + ex);
		return NO_SUCH_PAGE;
	}
	return PAGE_EXISTS;
}

/**
 * After the join, stop is cleared and a new connection is opened. The request is header lines
 * ended by a blank line. If connecting or writing fails, a no-connection message is shown and no
 * thread is started.
 */
private void startThread(int commandCode){

//прежняя нить приема, если еще работает, завершается по stop, установленному до этого, а не сброшенному здесь
if((receiver != null)&&(receiver != Thread.currentThread())) try{receiver.join();}catch(InterruptedException iex){}

stop = false;

try{
	s = new ProxySocket(connectString,"22");
	if(id != 0) s.out.write("ID: " + String.valueOf(id) + "\r\n");
	s.out.write(("Time: " + year + "." + month + "." + day + "\r\n"));
	s.out.write(("System: " + String.valueOf(systemNumber) + "\r\n"));
	s.out.write("CommandCode: "+ String.valueOf(commandCode) + "\r\n\r\n");
	s.out.flush();
}catch(Exception sex){
	protocolArea.setText("Нет связи с сервером!\r\n");
	return;
}

// Thread names include the session id, which is 0 on the first request.
receiver = new Thread(this,"TyphoonProtocolViewer" + String.valueOf(id));
receiver.start();

}

/**
 * Setting stop and then closing the socket makes a blocked read in the receiver fail, which ends
 * its loop. The progress widgets are returned to their hidden, indeterminate state. This is called
 * from both the Swing thread and the receiver.
 */
private void stopThread(){

stop = true;
protocolProgress.setVisible(false);
protocolLoad.setVisible(false);
protocolProgress.setIndeterminate(true);
try{s.close();}catch(Exception sex) {}
System.gc();

}

public void run(){

	socketReceive();

}

/**
 * Reads one line at a time up to LF, storing each byte as one char. The stored line keeps its
 * trailing CR, which is why the parses below cut length - 1. Only lines containing
 * "Content-Length" are followed by a binary body; other lines are discarded.
 */
private void socketReceive(){

int i,j;
String str = "";

try{
	while(true){
		if(stop) break;
		i = s.is.read();
		while(i != 0x0A){
			if(i == -1) throw new EOFException();
			str+=(char) i;
			i = s.is.read();
		}
		// For example, "ID: 42\r" gives substring(3, len-1) = " 42", which trims to 42. The id is
		// set only once per window.
		if((id == 0)&&(str.contains("ID:"))) id = Long.parseLong(str.substring(3,str.length() - 1).trim());
		if(str.contains("Content-Length")){
			// "Content-Length: " is 16 characters, so "Content-Length: 1024\r" yields 1024. The
			// skipped 2 bytes are the CRLF of the blank line that ends the header.
			j = Integer.parseInt(str.substring(16,str.length() - 1).trim());
			s.is.skip(2);
			if(j < 0) throw new IOException("Content-Length: " + j);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			while(j>0){
				i = s.is.available();
				if(i != -1){
					// Each read asks for min(4096, max(available, 1), remaining bytes), so it asks
					// for at least one byte. For example, with 10000 bytes left: if nothing is
					// available it requests 1 byte, and if 6000 are available it requests 4096.
					i = s.is.read(chunk,0,Math.min(chunk.length,Math.min(Math.max(i,1),j)));
					if(i == -1) throw new EOFException();
					if(i > 0){
						content.write(chunk,0,i);
						j-=i;
					}
				}
			}
			parseData(new DataInputStream(new ByteArrayInputStream(content.toByteArray())));
		}
		str = "";
	}
}catch(Exception sex){
	System.out.println("TyphoonProtocolViewer.socketReceive() exception: " + sex);
	if(stop) Thread.currentThread().interrupt();
	else{ 
		stopThread();
		startThread(commandCode);
	}
}

}

/**
 * Clears the text area. Nothing is shown if no theme is selected or no data has arrived; otherwise
 * all of protoData is decoded as windows-1251, one record per line.
 */
private void showProt(){

BufferedReader br;
String protoStr;

protocolArea.setText("");

if((operatorInfo.isSelected())||(alertInfo.isSelected())||(networkInfo.isSelected())||
   (hardwareInfo.isSelected())||(otherInfo.isSelected())||(skdInfo.isSelected()))
	if(protoData.size() > 0){

		try{
			br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(protoData.toByteArray()),Charset.forName("windows-1251")));
			while(br.ready()){
				protoStr = br.readLine();
				protoStr = decodeRecord(protoStr);
				if(protoStr.length() > 0) protocolArea.append(protoStr);
			}
		}catch(IOException ioex){}
	}

}

/**
 * A record is a two-digit theme number, one separator character, then the encoded text. Themes 2
 * to 7 map to checkbox indexes 0 to 5; for example, "04" selects networkInfo. An empty result
 * means the record is hidden.
 */
private String decodeRecord(String protoStr){

boolean[] isThemeRequested = new boolean[6];
byte[] chars;
String filterContent[];
int themeNumber;
String result = "";

if(operatorInfo.isSelected()) isThemeRequested[0] = true;
if(alertInfo.isSelected()) isThemeRequested[1] = true;
if(networkInfo.isSelected()) isThemeRequested[2] = true;
if(hardwareInfo.isSelected()) isThemeRequested[3] = true;
if(otherInfo.isSelected()) isThemeRequested[4] = true;
if(skdInfo.isSelected()) isThemeRequested[5] = true;
themeNumber = Integer.parseInt(protoStr.substring(0,2));

if(themeNumber - 2 < isThemeRequested.length)
	if(isThemeRequested[themeNumber - 2]){
		//Текст записи закодирован XOR с 0xAA
		chars = protoStr.substring(3,protoStr.length()).getBytes(Charset.forName("windows-1251"));
		for(int i=0; i<chars.length; i++){
			chars[i] ^= 0xAA;
			if(chars[i] == -107) chars[i] = 50;
		}
		result = new String(chars,Charset.forName("windows-1251"));
		result+="\r\n";
		// The filter text is split on single spaces, and a record is kept only if it contains
		// every word.
		if(useFilter.isSelected()){
			filterContent = filterField.getText().split("\\ ");
			for(int i=0; i<filterContent.length; i++){
				if(!result.contains(filterContent[i]))
					{
					result = "";
					break;
					}
			}
		}	
	}

return result;

}

/**
 * The body starts with 22 bytes that are skipped, then little-endian ints: command code, 4 skipped
 * bytes, result code, chunk number and payload size. DataInputStream reads big-endian, hence each
 * reverseBytes. Any exception drops the whole message silently.
 */
private void parseData(DataInputStream dis){

byte[] buf;
int commandCode;
int resultCode;
int size;

try{

	dis.skip(22);

	commandCode = dis.readInt();
	commandCode = Integer.reverseBytes(commandCode);
	dis.skip(4);

	resultCode = dis.readInt();
	resultCode = Integer.reverseBytes(resultCode);
	chunkNumber = dis.readInt();
	chunkNumber = Integer.reverseBytes(chunkNumber);
	size = dis.readInt();
	size = Integer.reverseBytes(size);

	switch(commandCode){

	case 1: if(resultCode == 0){
			int day,month,year;
			// The date-list payload is 12-byte (day, month, year) triples. Month and day are
			// padded to two digits, and triples containing a zero are not listed.
			while(size>0){
				day = dis.readInt();
				day = Integer.reverseBytes(day);
				month = dis.readInt();
				month = Integer.reverseBytes(month);
				year = dis.readInt();
				year = Integer.reverseBytes(year);
				size-=12;
				this.day = String.valueOf(day);
				this.month = String.valueOf(month);
				this.year = String.valueOf(year);
				if(this.month.length() == 1) this.month = "0" + this.month;
				if(this.day.length() == 1) this.day = "0" + this.day;
				if((day != 0)&&(month != 0)&&(year != 0)) ((DefaultListModel) list.getModel()).addElement(this.day + "." + this.month + "." + this.year);
				Thread.sleep(5);
			}
		}
		if(resultCode == 1){
			dateLabel.setText("Нет протоколов");
			list.setEnabled(false);
		}
		// Case 1 falls through into case 2, so with resultCode 1 the not-found message is also
		// written to the text area.
		stopThread();
		//далее общая обработка кодов результата
	case 2: if(resultCode == 1){
			protocolArea.setText("");
			protocolArea.append("Не найден файл протокола!\r\n");
			stopThread();
		}
		if(resultCode == 2){
			protocolArea.setText("");
			protocolArea.append("Система занята, повторите попытку позже!\r\n");
			stopThread();
		}
		if(resultCode == 3){
			buf = readPayload(dis,size);
			// Result 3 is the first chunk and starts a new buffer, replacing any earlier protocol.
			protoData = new ByteArrayOutputStream();
			protoData.write(buf);
			// A chunkNumber of 1 means the whole protocol came in one chunk. Otherwise the
			// progress bar spans 1 to chunkNumber and each result-4 chunk adds one; for example,
			// with 5 chunks it reads 1, then 2, 3 and 4 before result 5 hides it.
			if(chunkNumber == 1){
				protocolProgress.setVisible(false);
				protocolLoad.setVisible(false);
				protocolProgress.setIndeterminate(true);
				stopThread();
				showProt();
			}
			else{
				protocolLoad.setVisible(true);
				protocolProgress.setMinimum(1);
				protocolProgress.setMaximum(chunkNumber);
				protocolProgress.setValue(1);
				protocolProgress.setIndeterminate(false);
				protocolProgress.setVisible(true);
			}
		}
		if(resultCode == 4){
			buf = readPayload(dis,size);
			protoData.write(buf);
			protocolProgress.setValue(protocolProgress.getValue()+1);
		}
		// Result 5 is the last chunk. It ends the download and shows the assembled protocol.
		if(resultCode == 5){
			buf = readPayload(dis,size);
			protoData.write(buf);
			protocolProgress.setVisible(false);
			protocolLoad.setVisible(false);
			protocolProgress.setIndeterminate(true);
			stopThread();
			showProt();
		}
	}

}catch(Exception prex){
}

}

/**
 * The stream wraps a byte array, so available() is the number of bytes left. The payload is
 * therefore cut to what arrived: a size of 5000 with 4000 bytes left reads 4000 bytes.
 */
private static byte[] readPayload(DataInputStream dis,int size) throws IOException{

	byte[] buf = new byte[Math.min(size,dis.available())];
	dis.readFully(buf);
	return buf;

}

/**
 * Static listener that holds the viewer it redraws.
 */
private static class CustomKeyListener extends KeyAdapter {

	private final TyphoonProtocolViewer viewer;

	private CustomKeyListener(TyphoonProtocolViewer viewer){

		this.viewer = viewer;

	}

	public void keyReleased(KeyEvent e){

	Object item = e.getSource();

		if(item == viewer.filterField) viewer.showProt();

	}
}

}
