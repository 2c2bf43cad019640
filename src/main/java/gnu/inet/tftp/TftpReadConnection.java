package gnu.inet.tftp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
*
* The class <code>gnu.inet.tftp.TftpReadConnection</code> handles
* receiving the DATA packets of a TFTP transfer and writing them to
* a file. This class is used internally by TftpServerConnection, but
* can be used directly for custom TFTP server implementations.
*
* @see TftpServerConnection
*/
public class TftpReadConnection {
    DatagramSocket sock;
    InetAddress ria;
    FileOutputStream ostream;
    int remoteport;
    /**
     * 516 is a 4-byte header plus 512 data bytes. A DATA packet shorter than this ends the
     * transfer.
     */
    int maxPacketSize = 516;
    int debug = 0;
    /**
     * Bounds both receive timeouts and repeats of the same block. setMaxTries keeps it above 0.
     */
    int maxACKtries = 3;
    boolean connectionMode = false;
    PrintStream logWriter;

    /**
     * The stream is written to but never closed here, so the caller closes it after
     * processConnection.
     */
    TftpReadConnection (DatagramSocket ds, InetAddress ia, FileOutputStream fstream, int dbstate) {
	sock = ds;
	debug = dbstate;
	ria = ia;
	ostream = fstream;
	logWriter = System.out;
    }

    /**
     * Sets the log writer print stream. This allows the caller to
     * set where the logging operations will be sent to, ie. a file.
     *
     * @param pw 	Output print stream
     *
     */
    void setLogWriter( PrintStream pw ) {
	if( pw != null )
	    logWriter = pw;
	else
	    logWriter = System.out;
    }

    /**
     * Sets the connection mode. If the Server already received the 
     * initial WRQ and is just handling the data, then this needs to be
     * set to 'true' to skip the initial receive packet operations.
     *
     * @param connMode 	If 'true', then skip the initial receive
     *
     */
    void setConnectionMode( boolean connMode ) {
	connectionMode = connMode;
    }

    /**
     * Sets the remote port. If the Server knows the port that is
     * the remote port, then it will set this.
     *
     * @param rport	The remote port. This should be > 0
     *
     */
    void setRemotePort( int rport ) {
	// Values of 0 or less are ignored. In connection mode the port must already be set, or
	// processConnection fails at once.
	if( rport > 0 )
	    remoteport = rport;
    }

    /**
     * Sets the maximum amount of times to wait for a DATA packet
     * before considering the connection dead. This should be > 0
     *
     * @param tries	The max tries. This should be > 0
     *
     */
    void setMaxTries( int tries ) {
	if( tries > 0 )
	    maxACKtries = tries;
    }

    /**
     * Send the ACK packet to the remote client.
     *
     * @param p		The ACK packet to be sent
     *
     * @return		'true' if successful, 'false' if not
     *
     */
    private boolean sendACK ( DatagramPacket p ) {
	try {
	    sock.send(p);
	    
	    return true;
	} catch ( IOException e ) {
	    logWriter.println ( "Failed to Send ACK packet: " + e );
	    
	    return false;
	}
    }

    /**
     * Process a connection. This is the method that is used
     * to actually talk to the Client, and handles the packing and
     * unpacking of the DATA packets.
     *
     */
    public boolean processConnection() {

	// Returns true only once a DATA packet shorter than maxPacketSize has been acknowledged and
	// written. Every other exit returns false.
	int isRead = 1;
	int blocknum = 1;
	int oldblocknum = 0;
	int pblocknum = 0;
	byte[] ACKdata = new byte[4];
	int ACKtries = 0;
	int RECVtries = 0;
	boolean ACKretcode = false;

	// This is the packet code for an ACK packet
	ACKdata[0] = 0;
	ACKdata[1] = TftpServerConnection.TFTP_ACK;

	//////////////////////////////////////////////////////////////////////
	//
	// Set up the buffer for receiving the initial and 
	// following packets, 516 is the size of a data packet
	//
	//////////////////////////////////////////////////////////////////////
	byte[] data = new byte[maxPacketSize];

	//////////////////////////////////////////////////////////////////////
	//
	// A large datalength to kick off the loop also used to check
	// if the last packet was sent
	//
	//////////////////////////////////////////////////////////////////////
	int datalength = maxPacketSize;

	// ACKp gets its address either from the first accepted packet or from the connection-mode
	// start below.
	DatagramPacket ACKp = new DatagramPacket(ACKdata, ACKdata.length);
	DatagramPacket p = 
	    new DatagramPacket(data, maxPacketSize);

	boolean skipLoop = connectionMode;

	//////////////////////////////////////////////////////////////////////
	//
	// If ConnectionMode is false, then the remote port is taken
	// from the first packet that we receive
	//
	//////////////////////////////////////////////////////////////////////
	if( !skipLoop )
	    remoteport = 0;

	// Main Read Loop
	while (isRead == 1) {  

	    if( !skipLoop ) {
		
		//////////////////////////////////////////////////////////////////////
		//
		// Receive the packet from the remote host
		//
		//////////////////////////////////////////////////////////////////////
		if( debug > 0 )
		    logWriter.println( "Receiving Packet" );

		try {
		    
		    sock.receive(p);
		
		} catch ( InterruptedIOException iioe ) {
		    
		    //////////////////////////////////////////////////////////////////////
		    //
		    // Socket timed out and nothing was received
		    // This is not a crash, if after maxACKtries
		    // is reached, then the connection is dead.
		    //
		    //////////////////////////////////////////////////////////////////////
		    logWriter.println( "Error Receiving Packet: " + iioe );
		    
		    // RECVtries counts 0..3 with the default maxACKtries of 3, so the fifth timeout with
		    // no accepted packet in between ends the transfer. A timeout sends nothing and only
		    // waits again.
		    if( RECVtries > maxACKtries ) {
			
			logWriter.println( "Waited to many times for DATA packet" );
			
			return false;
		    } else {
			
			RECVtries++;
		    }
		    
		    logWriter.println( "Continuing to wait for Packet" );
		    
		    continue;
		} catch ( IOException e ) {
		    
		    logWriter.println( "Error Receiving Packet: " + e );
		    
		    return false;
		}

		// Packets from any other host or port are not part of this transfer
		if( !ria.equals( p.getAddress() ) || ( remoteport != 0 && p.getPort() != remoteport ) )
		    continue;

		// Only packets from the peer reset the timeout count. Stray packets neither reset it nor
		// add to it.
		RECVtries = 0;

		//////////////////////////////////////////////////////////////////////
		//
		// Take the remote port from the first packet received
		//
		//////////////////////////////////////////////////////////////////////
		if( remoteport == 0 ) {
		    remoteport = p.getPort();
		    
		    // Fill in ACK packet addressing information
		    ACKp.setPort( remoteport );
		    ACKp.setAddress( ria );
		}

		// The length includes the 4-byte header, so 516 means a full 512-byte block.
		datalength = p.getLength();
		
		if( debug > 0 ) {
		    
		    logWriter.println( "Received Packet: " + p );
		    logWriter.println( "Type: " + data[0] + data[1] );
		    
		    if( data[1] == TftpServerConnection.TFTP_DATA ) {
			logWriter.println( "Received DATA Packet( Len: " + datalength + " )" );
			logWriter.println( p.getData() );
		    }
		}
		
		if( isError( data ) ) {
		    
		    logWriter.println( "Received ERROR Packet" );
		    
		    printError( data );
		    isRead = 0;
		    
		    return false;
		}
		
		//////////////////////////////////////////////////////////////////////
		//
		// Check to see if this is even a DATA packet
		//
		//////////////////////////////////////////////////////////////////////
		if( data[1] != TftpServerConnection.TFTP_DATA ) {
		    
		    sendError( (short)4 , "Expected DATA Packet" );
		    
		    logWriter.println( "Expected DATA Packet" );
		    
		    return false;
		}
		
		//////////////////////////////////////////////////////////////////////
		//
		// Get the current Block Number
		//
		//////////////////////////////////////////////////////////////////////
		pblocknum = (((data[2] & 0xff)<<8) + (data[3] & 0xff));
	    } else if ( skipLoop == true ) {

		//////////////////////////////////////////////////////////////////////
		//
		// Kick start the loop by acknowledging block 0
		//
		//////////////////////////////////////////////////////////////////////
		oldblocknum = -1;
		pblocknum = 0;
		// With oldblocknum -1 and blocknum 0, the matching branch below runs once and leaves them
		// at 0 and 1, as for a transfer started by a received packet.
		blocknum = 0;

		skipLoop = false;

		//////////////////////////////////////////////////////////////////////
		//
		// Set the addressing information here, because the WRQ was
		// already received.
		//
		//////////////////////////////////////////////////////////////////////
		ACKp.setAddress( ria );
	
		//////////////////////////////////////////////////////////////////////
		//
		// Now add the port number to the ACK packet so that it will go
		// right back to the remote host
		//
		//////////////////////////////////////////////////////////////////////
		if( remoteport == 0 ) {
		    logWriter.println( "Failed to set remote port. Exiting" );
		    
		    return false;
		} else {
		    ACKp.setPort( remoteport );
		}


	    }
		
	    //////////////////////////////////////////////////////////////////////
	    //
	    // Check for Duplicate Block #'s, and also Invalid Block #'s
	    //
	    //////////////////////////////////////////////////////////////////////
	    if( pblocknum == blocknum ) {
		
		//////////////////////////////////////////////////////////////////////
		//
		// Reset the Tries to send information
		//
		//////////////////////////////////////////////////////////////////////
		
		if( debug > 0 )
		    logWriter.println( "Received Correct Block Num: " + pblocknum );
		
		// oldblocknum trails blocknum by one. The next new block is blocknum, and a repeat of this
		// one is oldblocknum.
		oldblocknum++;
		blocknum++;
		ACKtries = 0;
		
		//////////////////////////////////////////////////////////////////////
		//
		// Send the packet to the Client
		//
		//////////////////////////////////////////////////////////////////////
		if( debug > 0 )
		    logWriter.println( "Acknowleding the Packet" );
		
		// Fill in the miscellaneous ACK information
		ACKdata[2] = data[2];
		// On the connection-mode pass the data buffer is still all zero bytes, so this first ACK
		// carries block 0.
		ACKdata[3] = data[3];
		
		ACKretcode = sendACK( ACKp );
		
		// Block 0 only kick starts the transfer and carries no data
		if( !skipLoop && pblocknum != 0 ) {
		    //////////////////////////////////////////////////////////////////////
		    //
		    // Write the data into the file output stream
		    //
		    //////////////////////////////////////////////////////////////////////
		    if( debug > 0 )
			logWriter.println( "Writing DATA to File" );
		    
		    try {
			
			// datalength counts the header, so a 104-byte packet writes 100 bytes taken from
			// offset 4.
			ostream.write( data, 4, (datalength-4) );
			
		    } catch ( IOException IOe ) {
			
			logWriter.println( "Failed to write DATA packet to file: " + IOe );
			
			return false;
		    }
		}
		
		if( !ACKretcode )
		    return false;
		
		// Under 516 bytes means under 512 data bytes, which marks the last block; a bare 4-byte
		// packet also ends it. On the block 0 pass, datalength is still 516, so the loop
		// continues.
		if( datalength < maxPacketSize ) {
		    
		    if( debug > 0 )
			logWriter.println( "Received Termination Packet" );
		    
		    return true;
		}
	    } else if( pblocknum == oldblocknum ) {
		
		if( debug > 0 )
		    logWriter.println( "Received Duplicate Block Num: " + pblocknum );
		
		// ACKtries is reset only by a new block. With maxACKtries 3 the same block is
		// re-acknowledged four times, and its fifth repeat fails the transfer.
		if( ACKtries > maxACKtries ) {
		    
		    sendError( (short)4 , "Too Many Retries" );
		    
		    logWriter.println( "Failed to Receive proper ACK for DATA packet" );
		    
		    return false;
		}
		
		//////////////////////////////////////////////////////////////////////
		//
		// Try ack-ing the packet again
		//
		//////////////////////////////////////////////////////////////////////
		if( debug > 0 )
		    logWriter.println( "Acknowleding the Packet" );
		
		// ACKdata still holds the last acknowledged block number, so this repeats that ACK
		// unchanged.
		if( !sendACK( ACKp ) )
		    return false;
		
		ACKtries++;

	    } else {
		
		if( debug > 0 )
		    logWriter.println( "Received Incorrect Block Num: " + pblocknum );
		//////////////////////////////////////////////////////////////////////
		//
		// Send an error packet saying invalid block number
		//
		//////////////////////////////////////////////////////////////////////
		
		sendError( (short)4 , "Invalid BLOCK number" );
		
		return false;
	    }
	}
    
	return true;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Error Helper/Handling Methods
    //
    //////////////////////////////////////////////////////////////////////

    /*
      Generic Structure of Error packet, for TFTP
      2 byte int + 2 byte int + null terminated str
      2 byte int = ERROR packet (5)
      2 byte int = error code
      null terminated str = error string
    */

    DatagramPacket BuildErrorPacket( short ErrorCode, String str ) {

	// Layout is a 2-byte opcode, a 2-byte code, the text and a zero byte; "Too Many Retries" gives
	// 4 + 16 + 1 = 21 bytes.
	byte[] data = new byte[ (5 + str.length()) ];
	
	data[0] = 0;
	data[1] = TftpServerConnection.TFTP_ERROR;
	data[2] = (byte) (0xff & (ErrorCode>>8));
	data[3] = (byte) (0xff & ErrorCode);
	
	byte[] bytes = str.getBytes();
	
	System.arraycopy( bytes, 0, data, 4, bytes.length);
	
	data[4 + bytes.length] = 0;  
	
	// Addressed to ria and whatever remoteport holds at the moment of the call.
	return new DatagramPacket( data, data.length, ria, remoteport );
    }

    void sendError( short ErrorCode, String str ) {
	
	try {
	    sock.send( BuildErrorPacket( ErrorCode, str ) );
	} catch ( IOException e ) {
	    logWriter.println( "Error on Sending ERROR Packet: " + e );
	}
    }

    boolean isError( byte[] data ) {

	// Only the low opcode byte is compared. All opcodes used here fit in it.
	if( data[1] == TftpServerConnection.TFTP_ERROR )
	    return true;
	else 
	    return false;
    }

    void printError( byte[] data ) {

	logWriter.println( "Error: " + (short)( ( data[2]<<8 ) +data[3] ) );
	
	String str = readString( data, 4 );
	
	if( str.length() != 0 )
	    logWriter.println( "ErrorStr: " + str );
	else {  
	    
	    // Used only when the packet has no message text. Only the low byte of the code selects the
	    // line.
	    switch(data[3]) {
	    case 0:
		logWriter.println("Not defined, see error message (if any).");
		break;
		
	    case 1:
		logWriter.println("File not found.");
		break;
		
	    case 2:
		logWriter.println("Access violation.");
		break;
		
	    case 3:
		logWriter.println("Disk full or allocation exceeded.");
		break;
		
	    case 4:
		logWriter.println("Illegal TFTP operation.");
		break;
		
	    case 5:
		logWriter.println("Unknown transfer ID.");
		break;
		
	    case 6:
		logWriter.println("File already exists.");
		break;
		
	    case 7:
		logWriter.println("No such user.");
		break;

	    default:
		logWriter.println("File not found.");
		break;
	    }
	}
    }

    /**
     * Collects bytes from off up to a zero byte or the array end, one char per byte. Returns an
     * empty string when rs[off] is zero or off is past the end.
     */
    protected String readString(byte[] rs, int off) {
	String s = new String();
	off--;
	while(++off < rs.length && rs[off] != 0)
	    s += (char)rs[off];
	return s;
    }
}
