package gnu.inet.tftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Runs one transfer on its own socket. RRQ sends localfile to the client and WRQ stores the
 * client's data in it.
 */
public class TftpServerConnection implements Runnable {

    // Network information
    InetAddress cia;
    /**
     * A fresh socket on an ephemeral local port carries the whole transfer, apart from any socket
     * the request arrived on.
     */
    DatagramSocket conn;  //client connection socket

    int localport;
    int remoteport;
    String localfile;   // Local filename
    int error;
    int debug;  // debug flag
    /**
     * Defaults to 0. The transfer classes ignore values of 0 or less and keep their own default of
     * 3.
     */
    int maxTries;  // times a packet is resent, handed on to the transfer
    int maxPacketSize = 516; // Max # bytes in a TFTP packet

    // Transfer Information
    int TransferType;

    // Log Information
    PrintStream logWriter;

    /**
     * These are compared against the second byte of each packet, so they must stay below 128.
     */
    static final short TFTP_RRQ = 1;
    static final short TFTP_WRQ = 2;
    static final short TFTP_DATA = 3;
    static final short TFTP_ACK = 4;
    static final short TFTP_ERROR = 5;

    static final String TFTP_netascii = "netascii"; 
    static final String TFTP_octet = "octet"; 
    static final String TFTP_mail = "mail";

    TftpServerConnection( InetAddress ia, int rport, String localFilename, 
					int rtype, PrintStream logStream, int dstate ) {

	debug = dstate;
	cia = ia;
	remoteport = rport;
	localfile = localFilename;
	TransferType = rtype;
	logWriter = logStream;

	try {
	    //create client connection socket
	    conn = new DatagramSocket();
	} catch (SocketException e) {
	    logWriter.println( "Datagram Socket Creation Failed: " +  e );

	    // run checks for null and returns at once, so a failed constructor means no transfer takes
	    // place.
	    conn = null;

	    return;
	}
    
	// Lookup and Save the local port the connection was assigned
	localport = conn.getLocalPort();

	if( debug > 0 ) {
	    logWriter.println( "Remote Address: " + cia.getHostAddress() );
	    logWriter.println( "Remote Port: " + remoteport );
	    logWriter.println( "Local File: " + localfile );
	    logWriter.println( "Transfer Type: " + TransferType );
	    logWriter.println( "Log Writer: " + logWriter );
	}
    }

    public void run() {

	if ( conn == null )
	    return;

	//////////////////////////////////////////////////////////////////////
	//
	// If TransferType is RRQ, then we need to send the file's data to 
	// the Client
	//
	//////////////////////////////////////////////////////////////////////
	if ( TransferType == TFTP_RRQ ) {
      
	    if( debug > 0 )
		logWriter.println( "Reading the file: " + localfile );

	    // Make sure the file requested exists
	    File inFile = new File( localfile );

	    if( inFile.exists() == false ) {
	
		logWriter.println( "File does not exist" );
			 
		// Tell the client, so that it does not wait for the file
		TftpWriteConnection tftpWConn = 
		    new TftpWriteConnection( conn, cia, null, debug );
		tftpWConn.setLogWriter( logWriter );
		// The port must be set before sendError, because the error packet is addressed from it.
		// Code 1 is the file-not-found code.
		tftpWConn.setRemotePort( remoteport );
		tftpWConn.sendError( (short)1, "File not found" );

		conn.close();
		return;
	    }

	    if( debug > 0 )
		logWriter.println( "Created Socket: " + conn );

	    try {

		FileInputStream fstream = new FileInputStream( localfile );

		TftpWriteConnection tftpWConn = 
		    new TftpWriteConnection( conn, cia, fstream, debug );

		// Set the logWriter for the new TftpWriteConnection
		tftpWConn.setLogWriter( logWriter );

		// Set the connection mode meaning that we already received the RRQ
		tftpWConn.setConnectionMode( true );

		// Set the remote port number of the TftpWriteConnection
		tftpWConn.setRemotePort( remoteport );

		// Set the maximum times a packet is resent
		tftpWConn.setMaxTries( maxTries );

		// Send the file to the Client
		boolean bSuccessful = 
		    tftpWConn.processConnection();

		fstream.close();

		if( bSuccessful )
		    logWriter.println( "Transfer Successfully Completed" );

	    } catch ( IOException IOe ) {
		logWriter.println( "FileInputStream Creation failed: " + IOe );
	    }
      
      
	} else if ( TransferType == TFTP_WRQ ) {

	    if( debug > 0 )
		logWriter.println( "Writing the file: " + localfile );

	    if( debug > 0 )
		logWriter.println( "Created Socket: " + conn );
      
	    //////////////////////////////////////////////////////////////////////
	    //
	    // Need to check to see if directories need to be created
	    //
	    //////////////////////////////////////////////////////////////////////
	    File outFile = new File( localfile );

	    if( outFile.getParent() != null ) {

		File pathFile  = outFile.getParentFile();

		if( !pathFile.exists() ) {
		    pathFile.mkdirs();
		}
	    }

	    try {

		// Opening the stream creates the file, or truncates an existing one, before any DATA
		// arrives.
		FileOutputStream fstream = new FileOutputStream( localfile );

		TftpReadConnection tftpRConn = 
		    new TftpReadConnection( conn, cia, fstream, debug );

		// Set the logWriter for the new TftpReadConnection
		tftpRConn.setLogWriter( logWriter );

		// Set the connection mode meaning that we already received the WRQ
		tftpRConn.setConnectionMode( true );

		// Set the remote port number of the TftpReadConnection
		tftpRConn.setRemotePort( remoteport );

		// Set the maximum times a packet is resent
		tftpRConn.setMaxTries( maxTries );

		// Receive the file from the Client
		boolean bSuccessful = tftpRConn.processConnection();

		// Close the Output Stream
		fstream.close();

		if( bSuccessful )
		    logWriter.println( "Transfer Successfully Completed" );

	    } catch ( IOException IOe ) {
		logWriter.println( "FileOutputStream Creation failed: " + IOe );
	    } 	
	}   

	// Also reached for a TransferType other than RRQ or WRQ, which only closes the socket.
	conn.close();
    }

    /**
     * Sets the amount of time that the connection socket will wait
     * for a blocking operation.
     *
     * @param time	Wait time, should be > 0
     *
     */
    void setSocketTimeout( int time ) {
        // A timeout makes receive throw the InterruptedIOException that the transfers count as a
        // retry. With 0, receive blocks without limit.
        try {

            conn.setSoTimeout( time );
     
        } catch ( SocketException e ) {

            System.err.println( "Error on setting socket timeout: " + e );
        }
    }

    /**
     * Sets the maximum times a packet is resent before the transfer
     * fails. It is handed on to the transfer's connection.
     *
     * @param tries	The max tries. This should be > 0
     *
     */
    void setMaxTries( int tries ) {
	maxTries = tries;
    }

    /**
     * Gets the amount of time that the connection socket will wait
     * for a blocking operation.
     *
     * @return		Wait time
     *
     * @throws 		SocketException
     */
    int getSocketTimeout( ) throws SocketException  {

	return conn.getSoTimeout();

    }

    /**
     * Expects a zero byte at or after off within rs.
     */
    protected String readString(byte[] rs, int off) {
	String s = new String();
	off--;
	while(rs[++off] != 0)
	    s += (char)rs[off];
	return s;
    }
}
