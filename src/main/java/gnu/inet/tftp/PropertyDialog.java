/*
 * Lets the user edit the settings of a running Tftpd. The constructor copies the server's fields
 * into text fields, check boxes and number panels. The Ok button reads the three numbers first,
 * then writes every value back into the server and stores them in tftpd.properties. Close, or any
 * other action source, disposes the dialog without touching the server.
 */
package gnu.inet.tftp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 *  File > Properties... dialog. Shows the server options of the running
 *  {@link Tftpd}; Ok puts them into it and stores them in
 *  <tt>tftpd.properties</tt>, Close leaves everything as it was.
 *  The logging options take effect at the next start.
 */
public class PropertyDialog extends JDialog implements ActionListener {

    Tftpd _tftpd;

    JTextField _rootDirectory = new JTextField(30);
    JTextField _logFile = new JTextField(30);
    JCheckBox _logging = new JCheckBox("On");
    JCheckBox _logStdout = new JCheckBox("Log to the window");
    FieldPanel _socketTimeout = new FieldPanel(8, 0, 600000, "ms");
    FieldPanel _maxRetries = new FieldPanel(4, 1, 100, null);
    FieldPanel _debugMode = new FieldPanel(4, 0, 9, null);
    JLabel _status = new JLabel();
    JButton[] _buttons = DialogUtil.buildButtons(new String[] { "Ok", "Close" }, this);

    public PropertyDialog(Tftpd tftpd) {
        super(tftpd, "Properties");
        _tftpd = tftpd;

        // A logging or logStdout value other than 1, such as 2, shows an unticked box, and a later
        // Ok stores it as 0.
        _rootDirectory.setText(tftpd._rootDirectory);
        _logFile.setText(tftpd.logFile);
        _logging.setSelected(tftpd.logging == 1);
        _logStdout.setSelected(tftpd.logStdout == 1);
        _socketTimeout.setText(Integer.toString(tftpd.socketTimeout));
        _maxRetries.setText(Integer.toString(tftpd.maxRetries));
        _debugMode.setText(Integer.toString(tftpd.debugMode));

        // Labels and values pair by index, so both arrays must keep the same order and length.
        String[] labels = { "Root directory:", "Log file:", "Logging:", "Log output:",
                            "Socket timeout:", "Max retries:", "Debug mode:" };
        JComponent[] values = { _rootDirectory, _logFile, _logging, _logStdout,
                                _socketTimeout, _maxRetries, _debugMode };
        DialogUtil.buildDialog(this, tftpd,
                               DialogUtil.buildPanel(DialogUtil.buildLabels(labels), values),
                               _buttons, _status);
    }

    public void actionPerformed(ActionEvent event) {
        // Only the first button, Ok, applies the values; every other source closes the dialog.
        if (event.getSource() == _buttons[0]) {
            okAction();
        } else {
            dispose();
        }
    }

    void okAction() {
        int socketTimeout, maxRetries, debugMode;
        // All three numbers are parsed before any field is set, so one bad value leaves the server
        // and tftpd.properties unchanged.
        try {
            socketTimeout = _socketTimeout.getInt();
            maxRetries = _maxRetries.getInt();
            debugMode = _debugMode.getInt();
        } catch (Exception ex) {
            _status.setText(ex.getMessage());
            // Repacks so the dialog grows to fit the error message.
            pack();
            return;
        }
        _tftpd.setRootDirectory(_rootDirectory.getText());
        _tftpd.logFile = _logFile.getText();
        _tftpd.logging = _logging.isSelected() ? 1 : 0;
        _tftpd.logStdout = _logStdout.isSelected() ? 1 : 0;
        _tftpd.socketTimeout = socketTimeout;
        _tftpd.maxRetries = maxRetries;
        _tftpd.debugMode = debugMode;
        _tftpd.storeProperties("tftpd.properties");
        dispose();
    }
}
