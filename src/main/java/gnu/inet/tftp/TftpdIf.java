package gnu.inet.tftp;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 *  Remote interface of a running server, bound in the RMI registry
 *  under {@link Tftpd#RMI_NAME}. A second start uses it to hand its
 *  arguments to the running server.
 */
public interface TftpdIf extends Remote {
    public void killTask() throws RemoteException;

    /**
     * Takes a second start's arguments; with -root it moves the running server's root.
     */
    public void changeDirectory(TftpdIf2 tftpd2) throws RemoteException;
}
