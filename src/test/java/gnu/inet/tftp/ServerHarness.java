package gnu.inet.tftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the server in this JVM as a start from the command line does, and
 * talks TFTP to it on 127.0.0.1. Surefire runs each test class in its own JVM, in target/test-run.
 */
class ServerHarness {
    static final InetAddress HOST = InetAddress.getLoopbackAddress();

    static Tftpd tftpd;

    /**
     * Writes tftpd.properties with the given key and value pairs, starts Tftpd.main. The keys
     * that the file lacks take the defaults that Tftpd reads for them (tftpdroot, tftpd.log).
     */
    static Tftpd start(String... settings) throws Exception {
        Properties props = new Properties();
        // With 0 the log goes to tftpd.log, which waitForLog reads; a test may override this.
        props.put("logStdout", "0");
        // A short timeout keeps the retry and timeout tests quick; TftpdTest pauses 1500 ms to
        // pass it.
        props.put("socketTimeout", "1000");
        // Settings alternate key and value, and a later pair overrides the defaults above; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2)
            props.put(settings[i], settings[i + 1]);
        // The old log is deleted so waitForLog and the logging-off test see only this run's lines.
        new File("tftpd.log").delete();
        try (FileOutputStream out = new FileOutputStream("tftpd.properties")) {
            props.store(out, null);
        }
        Thread main = new Thread(() -> Tftpd.main(new String[] { "-visible", "false" }));
        // A daemon thread lets the test JVM exit while the server still serves.
        main.setDaemon(true);
        main.start();
        // Listening once the main thread waits in the receive of port 69.
        waitUntil(() -> Arrays.stream(main.getStackTrace()).anyMatch(
            e -> e.getClassName().equals(DatagramSocket.class.getName())
              && e.getMethodName().equals("receive")));
        // Called only once the server is listening, so this is the running instance.
        tftpd = Tftpd.getInstance();
        return tftpd;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // 200 tries of 100 ms give up after about 20 seconds.
            assertTrue("timed out", i < 200);
            Thread.sleep(100);
        }
    }

    /** Waits until nothing holds the UDP port. */
    static void waitClosed(int port) throws InterruptedException {
        waitUntil(() -> {
            // Binding succeeds only once no socket holds the port.
            try (DatagramSocket s = new DatagramSocket(port)) {
                return true;
            } catch (SocketException e) {
                return false;
            }
        });
    }

    /** Waits until the log file holds the text. */
    static void waitForLog(String text) throws InterruptedException {
        waitUntil(() -> {
            try {
                // A log that is missing or unreadable counts as not yet written.
                return new String(Files.readAllBytes(new File(tftpd.logFile).toPath())).contains(text);
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** Puts a file of random bytes below the server's current root. */
    static byte[] file(String name, int size) throws IOException {
        byte[] content = new byte[size];
        // Seeded with the size, so the same size always gives the same bytes.
        new Random(size).nextBytes(content);
        Files.write(new File(tftpd._rootDirectory, name).toPath(), content);
        return content;
    }

    static DatagramSocket socket() throws IOException {
        // Port 0 takes any free port; the 3000 ms timeout makes a missing reply throw
        // SocketTimeoutException instead of hanging.
        DatagramSocket s = new DatagramSocket(0, HOST);
        s.setSoTimeout(3000);
        return s;
    }

    static void request(DatagramSocket s, int opcode, String name) throws IOException {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0);
        p.write(opcode);
        // Request layout: two-byte opcode, name, zero byte, mode, zero byte. Opcodes are below
        // 256, so the high byte is 0.
        p.write((name + "\0octet\0").getBytes());
        // Only requests go to port 69; the rest of a transfer goes to the address the server
        // answered from.
        s.send(new DatagramPacket(p.toByteArray(), p.size(), HOST, 69));
    }

    static DatagramPacket receive(DatagramSocket s) throws IOException {
        // 516 is the 4-byte header plus 512 data bytes.
        DatagramPacket p = new DatagramPacket(new byte[516], 516);
        s.receive(p);
        return p;
    }

    static int block(DatagramPacket p) {
        // Block number as an unsigned big-endian value, e.g. bytes 0x80 0x00 give 32768.
        return ((p.getData()[2] & 0xff) << 8) + (p.getData()[3] & 0xff);
    }

    /** Sends ACK of the block to where the packet came from. */
    static void ack(DatagramSocket s, DatagramPacket from, int block) throws IOException {
        // Opcode 4; the casts keep the low 16 bits of the block number.
        byte[] ack = { 0, 4, (byte) (block >> 8), (byte) block };
        s.send(new DatagramPacket(ack, 4, from.getSocketAddress()));
    }

    /** Acknowledges DATA from the given packet on until the last, short one; returns the payloads. */
    static List<byte[]> receiveBlocks(DatagramSocket s, DatagramPacket data) throws IOException {
        List<byte[]> blocks = new ArrayList<>();
        while (true) {
            // Each packet must be DATA (opcode 3) carrying the next block number, counting from 1.
            assertEquals(3, data.getData()[1]);
            assertEquals(blocks.size() + 1, block(data));
            blocks.add(Arrays.copyOfRange(data.getData(), 4, data.getLength()));
            ack(s, data, block(data));
            // A packet under 516 bytes is the last one, so a file of whole 512-byte blocks ends
            // with an empty block.
            if (data.getLength() < 516)
                return blocks;
            data = receive(s);
        }
    }

    static List<byte[]> readBlocks(String name) throws IOException {
        try (DatagramSocket s = socket()) {
            request(s, 1, name);
            return receiveBlocks(s, receive(s));
        }
    }

    static byte[] join(List<byte[]> blocks) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : blocks)
            out.write(b);
        return out.toByteArray();
    }

    static byte[] read(String name) throws IOException {
        return join(readBlocks(name));
    }

    static void write(String name, byte[] content) throws IOException {
        try (DatagramSocket s = socket()) {
            request(s, 2, name);
            DatagramPacket ack = receive(s);
            // length / 512 + 1 blocks, e.g. 700 bytes go as 512 and 188, and 1024 bytes as 512,
            // 512 and 0.
            for (int block = 1; block <= content.length / 512 + 1; block++) {
                assertEquals(4, ack.getData()[1]);
                // The request is answered with ACK 0, and block n with ACK n.
                assertEquals(block - 1, block(ack));
                int off = (block - 1) * 512;
                int len = Math.min(512, content.length - off);
                byte[] data = new byte[4 + len];
                data[1] = 3;
                data[2] = (byte) (block >> 8);
                data[3] = (byte) block;
                System.arraycopy(content, off, data, 4, len);
                s.send(new DatagramPacket(data, data.length, ack.getSocketAddress()));
                ack = receive(s);
            }
            assertEquals(content.length / 512 + 1, block(ack));
        }
    }
}
