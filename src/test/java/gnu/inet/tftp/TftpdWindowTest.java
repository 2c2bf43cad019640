/*
 * Checks two window jobs on a server that logs to its window: Ok in the properties dialog, and the
 * Clear menu item emptying the log area.
 */
package gnu.inet.tftp;

import static gnu.inet.tftp.ServerHarness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The window's menu jobs, with the log shown in the window. */
public class TftpdWindowTest {

    @BeforeClass
    public static void startServer() throws Exception {
        start("logStdout", "1");
    }

    @Test
    public void propertiesOkAppliesAndStoresValidValuesOnly() throws Exception {
        File stored = new File("tftpd.properties");
        byte[] before = Files.readAllBytes(stored.toPath());
        PropertyDialog dialog = new PropertyDialog(tftpd);
        dialog._rootDirectory.setText("dialogroot");
        // 0 is rejected, so this Ok must change neither the server nor the stored file, not even
        // the root text already changed above.
        dialog._maxRetries.setText("0");
        dialog._buttons[0].doClick();
        assertTrue(dialog._status.getText().contains("0 is not a valid value"));
        // 3 and tftpdroot are the values the harness start leaves, as its properties file sets
        // neither key.
        assertEquals(3, tftpd.maxRetries);
        assertEquals("tftpdroot", tftpd._rootDirectory);
        assertArrayEquals(before, Files.readAllBytes(stored.toPath()));

        dialog._maxRetries.setText("5");
        dialog._socketTimeout.setText("2000");
        // Unticking logging sets the server's logging to 0, which is stored as well.
        dialog._logging.setSelected(false);
        dialog._buttons[0].doClick();
        assertEquals(5, tftpd.maxRetries);
        assertEquals(2000, tftpd.socketTimeout);
        assertEquals(0, tftpd.logging);
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(stored)) {
            props.load(in);
        }
        assertEquals("dialogroot", props.getProperty("rootDirectory"));
        assertEquals("5", props.getProperty("maxRetries"));
        assertEquals("2000", props.getProperty("socketTimeout"));
        assertEquals("0", props.getProperty("logging"));
        assertEquals("dialogroot", tftpd._rootDirectory);
        // A read after Ok shows the new root is in use.
        byte[] content = file("next.bin", 100);
        assertArrayEquals(content, read("next.bin"));
    }

    @Test
    public void clearEmptiesLogWindow() throws Exception {
        JTextArea log = tftpd._logWriter._log;
        // Waits for startup output so that Clear runs after it and the area stays empty.
        waitUntil(() -> log.getText().contains("Properties Dump"));
        String[] text = new String[1];
        // Runs the click and the read together on the event dispatch thread.
        SwingUtilities.invokeAndWait(() -> {
            tftpd.clearItem.doClick();
            text[0] = log.getText();
        });
        assertEquals("", text[0]);
    }
}
