import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URL;

/**
 * Поток данных от сервера: сокет к хосту и порту апплета, запрос "GET /N HTTP/1.0",
 * строки заголовка пишет вызывающий. Ответ приходит блоками: строки заголовка,
 * "Content-Length: n", пустая строка и n байт данных.
 */

public class ProxySocket {
	private Socket socket;
	private volatile boolean stopped = false;
	public Writer out;
	public InputStream is;

	public ProxySocket(String connectString, String code) throws IOException {
		URL url = new URL(connectString);
		socket = new Socket(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
		is = socket.getInputStream();
		out = new OutputStreamWriter(socket.getOutputStream());
		out.write("GET /" + code + " HTTP/1.0\r\n");
	}

	// Возвращает данные одного блока; после stop(), close() или конца потока - пустой массив
	public byte[] collectData() {
		try {
			int length = -1;
			String line;
			while (!stopped && (line = readLine()) != null) {
				if (line.regionMatches(true, 0, "Content-Length:", 0, 15))
					length = Integer.parseInt(line.substring(15).trim());
				else if (line.length() == 0 && length >= 0) {
					byte[] data = new byte[length];
					new DataInputStream(is).readFully(data);
					return data;
				}
			}
		} catch (Exception e) {}
		return new byte[0];
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int i;
		while ((i = is.read()) != 0x0A) {
			if (i == -1)
				return null;
			if (i != 0x0D)
				line.write(i);
		}
		return line.toString();
	}

	public void stop() {
		stopped = true;
		try {
			socket.shutdownInput();
		} catch (IOException e) {}
	}

	public void close() throws IOException {
		stopped = true;
		socket.close();
	}
}
