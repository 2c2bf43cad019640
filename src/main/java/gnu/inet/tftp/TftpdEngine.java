/*
 * Remote object that a later launch of Tftpd finds in the RMI registry, letting it stop the
 * running server or change its root directory to the first argument passed.
 */
package gnu.inet.tftp;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class TftpdEngine extends UnicastRemoteObject implements TftpdIf {
    public TftpdEngine() throws RemoteException {}

    /**
     * Does nothing if no Tftpd instance exists in this process.
     */
    public void killTask() throws RemoteException {
        Tftpd instance = Tftpd.getInstance();
        if (instance != null)
            instance.killTask();
    }

    public void changeDirectory(TftpdIf2 tftpd2) throws RemoteException {
        String[] args = tftpd2.getArgs();
        if (args != null) {
            Tftpd instance = Tftpd.getInstance();
            if (instance != null)
                instance.setRootDirectory(args[0]);
        }
    }
}
