package gnu.inet.tftp;

import java.io.Serializable;

/**
 *  Arguments of a second start, passed by value to the running server.
 */
public interface TftpdIf2 extends Serializable {
    /**
     * The second start's command-line arguments, e.g. { "-root", "movedroot" }.
     */
    public String[] getArgs();
}
