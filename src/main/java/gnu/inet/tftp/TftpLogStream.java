package gnu.inet.tftp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 *  Log stream of the TFTP server. Writes through to the primary log
 *  stream (the log file) when it is in use, else to the system out
 *  stream, and flushes it, so the log shows each line once written.
 */
public class TftpLogStream extends OutputStream {

    private PrintStream logPrimary = null;

    private boolean usePrimary = false;

    public void setLogPrimary(PrintStream primary) {
        logPrimary = primary;
    }

    public void useLogPrimary(boolean use) {
        usePrimary = use;
    }

    /**
     * Call setLogPrimary before useLogPrimary(true), or the target is null.
     */
    private PrintStream target() {
        return usePrimary ? logPrimary : System.out;
    }

    public void write(int b) throws IOException {
        // A single byte goes through the array write so it is flushed too.
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        PrintStream out = target();
        out.write(buf, off, len);
        // Flushing after each write is what shows every line at once.
        out.flush();
    }

    public void flush() throws IOException {
        target().flush();
    }
}
