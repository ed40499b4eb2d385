/*
 * Sends either a file's bytes or one int to an address given as a single string. Each constructor
 * stores its inputs and calls send at once, which splits the address into protocol, host, port and
 * path, opens a URLConnection with one extra request header, writes the body and reads the reply.
 * Failures are printed and shown in an error dialog instead of being thrown.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JOptionPane;

public class SendData {
	
	private String dest;
	private String header, headerValue;
	private File file;
	private int value;
	
	public SendData(String dest, File file, String header, String headerValue){
		this.dest=dest;
		this.file=file;
		this.header=header;
		this.headerValue=headerValue;
		send("File");
	}
	
	public SendData(String dest, int value, String header, String headerValue){
		this.dest=dest;
		this.value=value;
		this.header=header;
		this.headerValue=headerValue;
		send("Int");
	}
	
	private void send(String kind){
		String[] temp = dest.split("\\:");
		String prot = temp[0];
		String host;
		int port;
		String request;
		if(temp.length==2){
			String[] tmp = temp[1].substring(2).split("\\/", 2);
			host=tmp[0];
			port=80;
			request=tmp.length > 1 ? tmp[1] : "";
		}
		else{
			host=temp[1].substring(2,temp[1].length());
			String[] tmp = temp[2].split("\\/", 2);
			port=Integer.parseInt(tmp[0]);
			request=tmp.length > 1 ? tmp[1] : "";
		}
		try{
    		URL url = new URL(prot,host,port,"/"+request);
    		URLConnection uc = url.openConnection();
    		uc.setRequestProperty(header, headerValue);
    		uc.setDoOutput(true);
    		OutputStream os = uc.getOutputStream();
    		if(kind.equalsIgnoreCase("File")){
    			FileInputStream fis=new FileInputStream(file);
    			byte[] buf=new byte[fis.available()];
    			fis.read(buf);
    			fis.close();
    			os.write(buf);
    		}
    		// OutputStream.write(int) sends only the low 8 bits, so 300 arrives as 44.
    		if(kind.equalsIgnoreCase("Int")){
    			os.write(value);
    		}
    		os.flush();
    		os.close();
    		// Reading the answer makes the connection complete the request before send returns;
    		// a refusal throws.
    		uc.getInputStream().close();
    	}
    	catch(Exception e) {
    		System.out.println("SendData.send() exception: "+e);
    		JOptionPane.showMessageDialog(null, "Данные не переданы на сервер.", "Ошибка", JOptionPane.ERROR_MESSAGE);
    	}
	}
	
}
