/*
 * Builds a user-settings editor backed by the server's "/admin" path. The constructor parses the
 * connection string the same way as the update panel, asks for the user list through request and
 * response headers, and fills a table model with login, password and three priority columns. The
 * add, delete and save buttons all act on that shared model; save first drops rows whose
 * priorities fail checkInput, then sends the remaining rows back as headers. If loading fails,
 * model stays null and the buttons do nothing.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 Класс управления настройками пользователей
 */
public class UsersMgmt extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1L;
    private DefaultTableModel model;
    private JTable table;
    private String[] columnNames = {"Логин", "Пароль", "Приоритет ОПУ", "Приоритет камер", "Приоритет коммутации"};
    private String host;
    private String prot;
    private int port;

    public UsersMgmt(String connectString) {
        String[] tmp = connectString.split("\\:");
        prot = tmp[0];
        if (tmp.length == 2) {
            host = tmp[1].substring(2, tmp[1].length() - 1);
            port = 80;
        } else {
            host = tmp[1].substring(2, tmp[1].length());
            port = Integer.parseInt(tmp[2].substring(0, tmp[2].length() - 1));
        }
        String[] temp = new String[columnNames.length];
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        try {
            URL url = new URL(prot, host, port, "/admin");
            URLConnection uc = url.openConnection();
            // The server answers through headers: "Users" holds the row count and headers "1" to
            // "n" each hold one user as five comma-separated values, so "admin, secret, 10, 50,
            // 100" becomes five trimmed cells.
            uc.setRequestProperty("Users", "Enum");
            int i = Integer.parseInt(uc.getHeaderField("Users"));
            // data is sized from the count, so a count of zero gives an empty table; a missing or
            // non-numeric count throws and leads to the error dialog.
            final Object[][] data = new Object[i][columnNames.length];
            for (int j = 1; j <= i; j++) {
                temp = uc.getHeaderField(String.valueOf(j)).split(",");
                for (int k = 1; k <= columnNames.length; k++) {
                    data[j - 1][k - 1] = temp[k - 1].trim();
                }
            }
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 1;
            constraints.weighty = 1;
            constraints.gridwidth = 3;
            constraints.fill = GridBagConstraints.BOTH;
            model = new DefaultTableModel(data, columnNames);
            table = new JTable(model);
            table.setRowSelectionAllowed(true);
            table.setColumnSelectionAllowed(false);
            JScrollPane scrollPane = new JScrollPane(table);
            add(scrollPane, constraints);
        } catch (Exception e) {
            // On failure no table is added, but the three buttons below are still created.
            System.out.println("UsersMgmt constructor exception: " + e);
            JOptionPane.showMessageDialog(this, "Не удалось получить список пользователей.", "Ошибка",
                    JOptionPane.ERROR_MESSAGE);
        }
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        JButton button = new JButton("Добавить");
        button.addActionListener(this);
        add(button, constraints);
        constraints.gridx = 1;
        button = new JButton("Удалить");
        button.addActionListener(this);
        add(button, constraints);
        constraints.gridx = 2;
        button = new JButton("Сохранить");
        button.addActionListener(this);
        add(button, constraints);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object item = e.getSource();
        // без списка пользователей (нет связи с сервером) кнопкам нечего менять
        if ((item instanceof JButton) && (model != null)) {
            if ((((JButton) item).getText() == "Добавить")) {
                // The new row's cells stay null until edited; checkInput rejects a null priority
                // cell through its caught exception, so a row saved without its priorities filled
                // in is dropped.
                Object[] user = new Object[columnNames.length];
                model.addRow(user);
            }
            if (((JButton) item).getText() == "Удалить") {
                if (table.getSelectedRow() > -1) {
                    model.removeRow(table.getSelectedRow());
                }
            }
            if (((JButton) item).getText() == "Сохранить") {
                // Save does nothing on an empty table; when validation removes every row, it still
                // sends a "Number" of 0.
                if (table.getRowCount() != 0) {
                    for (int i = 0; i < table.getRowCount(); i++) {
                        if (!checkInput(i)) {
                            // Stepping i back after removeRow rechecks the same index, which now
                            // holds the next row; without it, a row right after an invalid one
                            // would be skipped.
                            model.removeRow(i);
                            i--;
                        }
                    }
                    try {
                        URL url = new URL(prot, host, port, "/admin");
                        URLConnection uc = url.openConnection();
                        uc.setRequestProperty("Users", "Update");
                        // Rows go out as headers "1" to "n" with the five cells joined by commas,
                        // the same format the constructor reads.
                        uc.setRequestProperty("Number", String.valueOf(table.getRowCount()));
                        if (table.getRowCount() > -1) {
                            for (int i = 0; i < table.getRowCount(); i++) {
                                String headerField = (String) table.getValueAt(i, 0);
                                for (int j = 1; j < columnNames.length; j++) {
                                    headerField += "," + (String) table.getValueAt(i, j);
                                }
                                uc.setRequestProperty(String.valueOf(i + 1), headerField);
                            }
                        }
                        // Opening the input stream is what sends the request with these headers;
                        // closing it discards the reply.
                        uc.getInputStream().close();
                    } catch (Exception e1) {
                        JOptionPane.showMessageDialog(this, "Пользователи не сохранены.", "Ошибка",
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * Only columns from index 2 onward, the priorities, are checked: an empty string or a number
     * from 1 to 100 passes, while "0", "101", "abc" or a null cell fails.
     */
    private boolean checkInput(int rowNumber) {
        String s = "";
        for (int i = 2; i < table.getColumnCount(); i++) {
            s = (String) table.getValueAt(rowNumber, i);
            try {
                if (s.length() > 0) {
                    int j = Integer.parseInt(s);
                    if ((j < 1) || (j > 100)) {
                        return false;
                    }
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }
}
