/*
 * Starts the server with logStdout set to 2 and checks that it still serves a read and shows the
 * request in the window's log area.
 */
package gnu.inet.tftp;

import static gnu.inet.tftp.ServerHarness.*;
import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The server started with a logStdout value other than 0 and 1. */
public class TftpdLogStdoutValueTest {

    @BeforeClass
    public static void startServer() throws Exception {
        start("logStdout", "2");
    }

    @Test
    public void servesAndLogsToWindow() throws Exception {
        byte[] content = file("two.bin", 600);
        assertArrayEquals(content, read("two.bin"));
        // Polls the log area until the request line shows up.
        waitUntil(() -> tftpd._logWriter._log.getText().contains("Received Read Request from 127.0.0.1 for two.bin"));
    }
}
