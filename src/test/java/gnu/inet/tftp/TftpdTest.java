/*
 * Runs one server, started through the harness with maxRetries 1, against raw UDP clients. The
 * tests cover reads, writes, block numbering, retries, request checks and logging, plus a second
 * start that hands over a new root. All tests share the server and its root, so a test that moves
 * the root restores it.
 */
package gnu.inet.tftp;

import static gnu.inet.tftp.ServerHarness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The server as a start from the command line runs it, with its log in tftpd.log and maxRetries=1. */
public class TftpdTest {

    @BeforeClass
    public static void startServer() throws Exception {
        start("maxRetries", "1");
    }

    @Test
    public void readSendsFileByteForByte() throws Exception {
        byte[] content = file("read.bin", 1300);
        assertArrayEquals(content, read("read.bin"));

        // 1024 bytes fill exactly two 512-byte blocks, so a third, empty block must end the
        // transfer.
        byte[] exact = file("exact.bin", 1024);
        List<byte[]> blocks = readBlocks("exact.bin");
        assertEquals(3, blocks.size());
        assertEquals(0, blocks.get(2).length);
        assertArrayEquals(exact, join(blocks));
    }

    @Test
    public void writeCreatesMissingSubfolder() throws Exception {
        byte[] content = new byte[700];
        // A nonzero last byte shows the final short block was stored, not just padded to length.
        content[699] = 7;
        write("new/sub/up.bin", content);
        File stored = new File(tftpd._rootDirectory, "new/sub/up.bin");
        // Polls the stored length instead of reading the file right after the last ACK.
        waitUntil(() -> stored.length() == 700);
        assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void transfersPastBlock32767() throws Exception {
        // 32768 * 512 + 10 bytes take 32769 blocks, so block numbers go past 32767, the largest
        // value of a signed 16-bit number.
        byte[] content = file("big.bin", 32768 * 512 + 10);
        assertArrayEquals(content, read("big.bin"));
        write("bigup.bin", content);
        File stored = new File(tftpd._rootDirectory, "bigup.bin");
        waitUntil(() -> stored.length() == content.length);
    }

    @Test
    public void transferClosesItsSocket() throws Exception {
        file("closed.bin", 10);
        try (DatagramSocket s = socket()) {
            request(s, 1, "closed.bin");
            DatagramPacket data = receive(s);
            receiveBlocks(s, data);
            // The DATA packet comes from the transfer's own port; waitClosed succeeds once a
            // socket can bind that port again.
            waitClosed(data.getPort());
        }
    }

    @Test
    public void writeTakesDataOnlyFromRequestingPort() throws Exception {
        try (DatagramSocket s = socket(); DatagramSocket other = socket()) {
            request(s, 2, "foreign.bin");
            DatagramPacket ack = receive(s);
            // A DATA block 1 from a second port must be ignored: only the payload ok from the
            // requesting socket may end up in the file.
            other.send(new DatagramPacket(new byte[] { 0, 3, 0, 1, 'x' }, 5, ack.getSocketAddress()));
            s.send(new DatagramPacket(new byte[] { 0, 3, 0, 1, 'o', 'k' }, 6, ack.getSocketAddress()));
            assertEquals(1, block(receive(s)));
        }
        File stored = new File(tftpd._rootDirectory, "foreign.bin");
        waitUntil(() -> stored.length() == 2);
        assertArrayEquals("ok".getBytes(), Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void writeWaitsAgainAfterEachScatteredTimeout() throws Exception {
        try (DatagramSocket s = socket()) {
            request(s, 2, "slow.bin");
            DatagramPacket ack = receive(s);
            for (int block = 1; block <= 3; block++) {
                Thread.sleep(1500);
                // Blocks 1 and 2 are full 516-byte packets of zeros, and block 3 is empty and ends
                // the write. Each is sent 1.5 s late, past the 1000 ms socket timeout the harness
                // sets.
                byte[] data = new byte[block < 3 ? 516 : 4];
                data[1] = 3;
                data[3] = (byte) block;
                s.send(new DatagramPacket(data, data.length, ack.getSocketAddress()));
                ack = receive(s);
                assertEquals(block, block(ack));
            }
        }
    }

    @Test
    public void writeEndedByClientErrorIsNoSuccess() throws Exception {
        try (DatagramSocket server = socket(); DatagramSocket client = socket();
             FileOutputStream out = new FileOutputStream("aborted.bin")) {
            // Drives a TftpReadConnection directly on a local socket pair. The client sends ERROR
            // (opcode 5, code 0, empty message), which must make processConnection return false.
            TftpReadConnection conn = new TftpReadConnection(server, HOST, out, 0);
            conn.setConnectionMode(true);
            conn.setRemotePort(client.getLocalPort());
            client.send(new DatagramPacket(new byte[] { 0, 5, 0, 0, 0 }, 5, HOST, server.getLocalPort()));
            assertFalse(conn.processConnection());
        }
    }

    @Test
    public void requestOutsideRootAndMissingFileAreLogged() throws Exception {
        // The file exists one level above the root, so the silence below comes from the root check
        // and not from a missing file.
        Files.write(new File(tftpd._rootDirectory, "../x").toPath(), new byte[10]);
        try (DatagramSocket s = socket()) {
            request(s, 1, "../x");
            receive(s);
            fail("a request outside the root was answered");
        } catch (SocketTimeoutException expected) {
        }
        waitForLog("Rejected request outside root directory from 127.0.0.1 for ../x");

        try (DatagramSocket s = socket()) {
            // No reply is awaited here; only the log line is checked.
            request(s, 1, "missing.bin");
        }
        waitForLog("File does not exist");
    }

    @Test
    public void logFileShowsRequestsWhileRunning() throws Exception {
        file("logged.bin", 10);
        read("logged.bin");
        waitForLog("Received Read Request from 127.0.0.1 for logged.bin");
    }

    @Test
    public void repeatedAckGetsSameBlockAgain() throws Exception {
        byte[] content = file("again.bin", 1300);
        try (DatagramSocket s = socket()) {
            request(s, 1, "again.bin");
            DatagramPacket first = receive(s);
            byte[] sent = Arrays.copyOf(first.getData(), first.getLength());
            // ACK 0 acknowledges no sent block, so the server must answer with block 1 again, byte
            // for byte, and the transfer then completes normally.
            ack(s, first, 0);
            DatagramPacket again = receive(s);
            assertArrayEquals(sent, Arrays.copyOf(again.getData(), again.getLength()));
            assertArrayEquals(content, join(receiveBlocks(s, again)));
        }
    }

    @Test
    public void maxRetriesSettingLimitsResends() throws Exception {
        file("retries.bin", 1300);
        try (DatagramSocket s = socket()) {
            request(s, 1, "retries.bin");
            DatagramPacket data = receive(s);
            DatagramPacket reply;
            // Each loop pass sends ACK 0 and counts the reply; starting at -1 makes the count end
            // at 2 when two resent DATA packets are followed by the error.
            int resends = -1;
            do {
                ack(s, data, 0);
                reply = receive(s);
                resends++;
            } while (reply.getData()[1] == 3);
            assertEquals(2, resends);
            // The message starts after the 4-byte opcode and error code and drops the closing zero
            // byte.
            assertEquals("Too Many Retries", new String(reply.getData(), 4, reply.getLength() - 5));
        }
    }

    @Test
    public void secondStartMovesRootOfRunningServer() throws Exception {
        String root = tftpd._rootDirectory;
        File moved = new File("movedroot");
        moved.mkdirs();
        Files.write(new File(moved, "moved.bin").toPath(), new byte[] { 1, 2, 3 });
        try {
            // A second JVM with the same class path and -root must exit with 0 after handing the
            // new root to the running server, which then serves from it.
            Process second = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "gnu.inet.tftp.Tftpd", "-root", moved.getPath()).inheritIO().start();
            second.waitFor(60, TimeUnit.SECONDS);
            assertEquals(0, second.exitValue());
            assertArrayEquals(new byte[] { 1, 2, 3 }, read("moved.bin"));
        } finally {
            // Restores the root for the other tests sharing this server.
            tftpd.setRootDirectory(root);
        }
    }
}
