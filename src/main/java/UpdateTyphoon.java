/*
 * Builds a panel that shows the installed "Тайфун" software version and uploads an update folder
 * to the server. The constructor splits the connection string into protocol, host and port,
 * fetches a binary block from the "/11" path, and parseStream checks its checksum and appends the
 * two version numbers to the label. Pressing the button picks a directory, stored in fc, and
 * starts a worker thread whose run calls runUpdate. runUpdate sends every regular file with
 * SendData and then a completion message, so fc must be set before that thread starts.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 Класс обновления ПО "Тайфун"
 */
public class UpdateTyphoon extends JPanel implements ActionListener, Runnable {
    private static final long serialVersionUID = 1L;
    private String connectString;
    private String prot;
    private String host;
    private int port;
    private JLabel label;
    private JTextArea log;
    private JFileChooser fc;
    private JProgressBar pb;

    public UpdateTyphoon(String connectString) {
        super();
        String[] tmp = connectString.split("\\:");
        prot = tmp[0];
        if (tmp.length == 2) {
            host = tmp[1].substring(2, tmp[1].length() - 1);
            port = 80;
        } else {
            host = tmp[1].substring(2, tmp[1].length());
            port = Integer.parseInt(tmp[2].substring(0, tmp[2].length() - 1));
        }
        this.connectString = connectString;
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        label = new JLabel("Текущая версия ПО \"Тайфун\" ");
        try {
            URL url = new URL(prot, host, port, "/11");
            // parseStream returns false only on a checksum mismatch, so the loop makes at most
            // three requests in total; any other error is logged inside parseStream, which then
            // reports true and ends the retries.
            boolean result = parseStream(new DataInputStream(url.openStream()));
            // блок с неверной контрольной суммой запрашивается еще не более двух раз
            for (int tries = 1; !result && tries < 3; tries++) {
                result = parseStream(new DataInputStream(url.openStream()));
            }
        } catch (Exception e) {
            // If the connection cannot be opened, the label keeps only its prefix text and the
            // rest of the panel is still built.
            System.out.println("UpdateTyphoon constructor exception: " + e);
        }
        constraints.insets = new Insets(5, 0, 5, 0);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.insets = new Insets(0, 2, 0, 0);
        add(label, constraints);
        JButton button = new JButton("Обновить");
        button.addActionListener(this);
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 0;
        constraints.weighty = 1;
        add(button, constraints);
        pb = new JProgressBar();
        pb.setIndeterminate(true);
        pb.setVisible(false);
        pb.setStringPainted(true);
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.weightx = 0;
        constraints.weighty = 0;
        add(pb, constraints);
        log = new JTextArea(5, 20);
        log.setMargin(new Insets(5, 5, 5, 5));
        log.setEditable(false);
        JScrollPane logScrollPane = new JScrollPane(log);
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 3;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.insets = new Insets(0, 5, 0, 0);
        constraints.fill = GridBagConstraints.BOTH;
        add(logScrollPane, constraints);
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object item = e.getSource();
        // A chosen directory starts the upload on a separate thread named TyphoonUpdate, so the
        // event thread is not held up by the transfer.
        if ((item instanceof JButton) && (((JButton) item).getText() == "Обновить")) {
            fc = new JFileChooser();
            fc.setDialogTitle("Укажите папку, содержащую обновление");
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                if (fc.getSelectedFile().isDirectory()) {
                    new Thread(this, "TyphoonUpdate").start();
                } else {
                    JOptionPane.showMessageDialog(this, "Выбирать надо директорию!!!", "Ошибка",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    @Override
    public void run() {
        runUpdate();
    }

    private void runUpdate() {
        // The progress bar counts every entry of the folder, directories included, so three files
        // and one subfolder give 4 steps while only three uploads happen.
        File[] files = fc.getSelectedFile().listFiles();
        pb.setMaximum(files.length);
        pb.setValue(0);
        pb.setIndeterminate(false);
        pb.setVisible(true);
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                // Each file goes to connectString plus "updateTyphoon" with its name in a
                // "FileName" field; the log line is written after SendData's constructor returns.
                new SendData(connectString + "updateTyphoon", files[i], "FileName", files[i].getName());
                log.append("Файл " + files[i].getName() + " передан.\r\n");
                pb.setValue(i + 1);
                repaint();
            } else {
                pb.setValue(i + 1);
                repaint();
            }
            try {
                // A 50 ms pause separates consecutive entries.
                Thread.sleep(50);
            } catch (Exception e) {
                System.out.println("TyphoonUpdate.runUpdate() exception: " + e);
            }
        }
        // The "Update" = "Complete" message is sent after the loop, even when the folder held no
        // files, and marks the end of the upload set.
        new SendData(connectString + "updateTyphoon", 1, "Update", "Complete");
        log.append("Файлы переданы, обновление ПО \"Тайфун\" начато\r\n");
        pb.setVisible(false);
        pb.setIndeterminate(true);
        Thread.currentThread().interrupt();
    }

    private boolean parseStream(DataInputStream input) {
        try {
            // The first four bytes hold the block length in little-endian order, and that length
            // counts the length field itself; mark and reset rewind so readBlock reads the whole
            // block from its first byte.
            input.mark(5);
            int size = Integer.reverseBytes(input.readInt());
            input.reset();
            byte[] buf = readBlock(input, size);
            // вычисление и проверка CRC32
            CRC32 crc32 = new CRC32();
            // Bytes 0–3 are the length and 4–7 the stored checksum, so the checksum covers
            // everything from offset 8 to the end.
            crc32.update(buf, 8, buf.length - 8);
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(buf));
            size -= 4;
            is.skip(4);
            // The stored checksum is read little-endian and masked to an unsigned value so it
            // compares with getValue as a long; a stored int of -1 becomes 4294967295.
            long crc = (Integer.reverseBytes(is.readInt())) & 0xFFFFFFFFL;
            if (crc != crc32.getValue()) {
                System.out.println("Ошибка контрольной суммы!!!");
                is.close();
                return false;
            }
            // After the checksum the reader is at offset 8; skipping 6 moves to 14, where two
            // little-endian ints hold the major and minor numbers, appended as, for example, "3"
            // then ".12".
            is.skip(6);
            buf = new byte[4];
            int number = ((Integer.reverseBytes(is.readInt())));
            label.setText(label.getText() + String.valueOf(number));
            number = (Integer.reverseBytes(is.readInt()));
            label.setText(label.getText() + "." + String.valueOf(number));
        } catch (Exception e) {
            System.out.println("TyphoonUpdate.parseStream() exception: " + e);
        } finally {
            // The network stream is closed in every case, including a checksum failure, so each
            // retry opens a fresh connection.
            try {
                input.close();
            } catch (IOException e) {
            }
        }
        return true;
    }

    /**
     * Reads exactly size bytes in pieces of at most 8192, since one read may return fewer bytes
     * than asked; for size 20000 with full reads it takes 8192, 8192 and 3616 bytes. A negative
     * size throws IOException, a stream that ends early throws EOFException, and size 0 returns an
     * empty array.
     */
    private static byte[] readBlock(DataInputStream input, int size) throws IOException {
        if (size < 0) {
            throw new IOException("Неверный размер блока: " + size);
        }
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, chunk.length));
        int remaining = size;
        while (remaining > 0) {
            int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
