/*
 * Carries an argument array; TftpdEngine.changeDirectory reads its first element as the new root
 * directory.
 */
package gnu.inet.tftp;

public class Tftpd2 implements TftpdIf2 {
    String[] _args = null;

    public Tftpd2(String[] args) {
        super();
        _args = args;
    }

    public String[] getArgs() {
        return _args;
    }
}
