/*
 * Starts the server with logging off and checks that a read still succeeds while no tftpd.log
 * appears.
 */
package gnu.inet.tftp;

import static gnu.inet.tftp.ServerHarness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The server started with logging=0. */
public class TftpdLoggingOffTest {

    @BeforeClass
    public static void startServer() throws Exception {
        start("logging", "0");
    }

    @Test
    public void servesWithoutWritingLogFile() throws Exception {
        byte[] content = file("quiet.bin", 600);
        assertArrayEquals(content, read("quiet.bin"));
        // Waits well past the read so that a log file written late would already exist.
        Thread.sleep(1500);
        assertFalse(new File("tftpd.log").exists());
    }
}
