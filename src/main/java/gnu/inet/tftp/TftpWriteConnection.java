package gnu.inet.tftp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
*
* The class <code>gnu.inet.tftp.TftpWriteConnection</code> handles
* reading a file and sending it as the DATA packets of a TFTP
* transfer. This class is used internally by TftpServerConnection, but
* can be used directly for custom TFTP server implementations.
*
* @see TftpServerConnection
*/
public class TftpWriteConnection {
    
    // File I/O and Socket data structures
    DatagramSocket sock;
    InetAddress ria;
    FileInputStream istream;

    // Port information
    int remoteport = 0;

    /**
     * A full DATA packet is the 4-byte header plus 512 bytes read from the file.
     */
    int maxPacketSize = 516;
    int debug = 0;
    /**
     * Bounds both receive timeouts and resends of the same block. setMaxTries keeps it above 0.
     */
    int maxDATAtries = 3;

    // Connection Mode
    boolean connectionMode = false;

    // Log Information
    PrintStream logWriter;
    
    /**
     * The stream is read but never closed here. It may be null when the object is only used for
     * sendError.
     */
    TftpWriteConnection ( DatagramSocket ds, InetAddress ia, FileInputStream fstream, int dbstate ) {
	sock = ds;
	debug = dbstate;
	ria = ia;
	istream = fstream;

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
     * initial RRQ and is just handling the data, then this needs to be
     * set to 'true' to skip the initial receive ACK operations.
     *
     * @param connMode 	If 'true', then skip the initial ACK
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
	if( rport > 0 )
	    remoteport = rport;
    }

    /**
     * Sets the maximum amount of times to wait for an ACK packet
     * before considering the connection dead. This should be > 0
     *
     * @param tries	The max tries. This should be > 0
     *
     */
    void setMaxTries( int tries ) {
	if( tries > 0 )
	    maxDATAtries = tries;
    }

    /**
     * Send the DATA packet to the remote client.
     *
     * @param p		The DATA packet to be sent
     *
     * @return		'true' if successful, 'false' if not
     *
     */
    private boolean sendDATA ( DatagramPacket p ) {

	try {

	    sock.send(p);
	    
	    return true;
	} catch ( IOException e ) {

	    logWriter.println ( "Failed to Send DATA packet: " + e );
	    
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

	// Set once the short final block has been sent. Success is returned only when that block's ACK
	// comes back.
	int isFinished = 0;
	int isRead = 1;

	int blocknum = 1;
	int oldblocknum = 0;
	int pblocknum = 0;

	// Sized as a full packet, so an ERROR packet with message text is received whole and not just
	// its first 4 bytes.
	byte[] ACKdata = new byte[maxPacketSize];
	int DATAtries = 0;
	int RECVtries = 0;

	byte[] data = new byte[maxPacketSize];
	
	//////////////////////////////////////////////////////////////////////
	//
	// This is the packet code for a DATA packet
	//
	//////////////////////////////////////////////////////////////////////
	data[0] = 0;
	data[1] = TftpServerConnection.TFTP_DATA;
	
	//////////////////////////////////////////////////////////////////////
	//
	// A large datalength to kick off the loop also used to check
	// if the last packet was sent
	//
	//////////////////////////////////////////////////////////////////////
	int datalength = maxPacketSize;

	boolean DATAretcode = false;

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

	// Main Loop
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
		    
		    // A timeout only waits again. The last DATA packet is resent only when an older ACK
		    // arrives.
		    sock.receive(ACKp);
	    
		} catch ( InterruptedIOException iioe ) {
		    
		    //////////////////////////////////////////////////////////////////////
		    //
		    // Socket timed out and nothing was received
		    // This is not a crash, if after maxDATAtries
		    // is reached, then the connection is dead.
		    //
		    //////////////////////////////////////////////////////////////////////
		    logWriter.println( "Error Receiving Packet: " + iioe );
		    
		    // RECVtries counts 0..3 with the default maxDATAtries of 3, so the fifth timeout with
		    // no accepted packet in between ends the transfer.
		    if( RECVtries > maxDATAtries ) {
			
			logWriter.println( "Waited to many times for ACK packet" );
			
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
		if( !ria.equals( ACKp.getAddress() ) || ( remoteport != 0 && ACKp.getPort() != remoteport ) )
		    continue;

		// Only packets from the peer reset the timeout count. Stray packets neither reset it nor
		// add to it.
		RECVtries = 0;

		if( remoteport == 0 ) {

		    remoteport = ACKp.getPort();
		    p.setPort( remoteport );
		
		    // Fill in addressing information
		    p.setAddress( ria );
		}
	
		datalength = ACKp.getLength();
		
		if( debug > 0 ) {
		    
		    logWriter.println( "Received Packet: " + ACKp );
		    logWriter.println( "Type: " + ACKdata[0] + ACKdata[1] );
		    
		    if( ACKdata[1] == TftpServerConnection.TFTP_DATA ) {
			logWriter.println( "Received DATA Packet( Len: " + datalength + " )" );
			logWriter.println( ACKp.getData() );
		    }
		    
		    if( ACKdata[1] == TftpServerConnection.TFTP_ACK ) {
			logWriter.println( "Received ACK Packet( Len: " + datalength + " )" );
			logWriter.println( "ACK: " + (((ACKdata[2] & 0xff)<<8) + (ACKdata[3] & 0xff)) );
		    }
		
		}
		
		if( isError( ACKdata ) ) {
		    
		    logWriter.println( "Received ERROR Packet" );
		    
		    printError( ACKdata );
		    isRead = 0;
		    
		    return false;
		}
		
		//////////////////////////////////////////////////////////////////////
		//
		// Check to see if this is even an ACK packet
		//
		//////////////////////////////////////////////////////////////////////
		if( ACKdata[1] != TftpServerConnection.TFTP_ACK ) {
		    
		    sendError( (short)4 , "Expected ACK Packet" );

		    logWriter.println( "Expected ACK Packet" );
		    
		    return false;
		}
		
		//////////////////////////////////////////////////////////////////////
		//
		// Get the current Block Number
		//
		//////////////////////////////////////////////////////////////////////
		pblocknum = (((ACKdata[2] & 0xff)<<8) + (ACKdata[3] & 0xff));
	    } 
		
	    //////////////////////////////////////////////////////////////////////
	    //
	    // Check for Duplicate Block #'s, and also Invalid Block #'s
	    //
	    //////////////////////////////////////////////////////////////////////
	    if( (pblocknum == oldblocknum) || skipLoop ) {
	
		// Connection mode starts without an ACK. Block 1 is read and sent, leaving oldblocknum 1
		// and blocknum 2, so ACK 1 is expected next.
		if( skipLoop ) {
		
		    oldblocknum = 0;
		    pblocknum = 1;
		    blocknum = 1;

		    skipLoop = false;

		    //////////////////////////////////////////////////////////////////////
		    //
		    // Set the addressing information here, because the RRQ was
		    // already received.
		    //
		    //////////////////////////////////////////////////////////////////////
		    p.setAddress( ria );
	
		    //////////////////////////////////////////////////////////////////////
		    //
		    // Now add the port number to the DATA packet so that it will go
		    // right back to the remote host
		    //
		    //////////////////////////////////////////////////////////////////////
		    if( remoteport == 0 ) {
			logWriter.println( "Failed to set remote port. Exiting" );
		    
			return false;
		    } else {
			p.setPort( remoteport );
		    }		
		
		}

		// The ACK for the final short block has arrived, so nothing is left to send.
		if( isFinished == 1 ) {

		    return true;
		}

		if( debug > 0 )
		    logWriter.println( "Received Correct Block Num: " + pblocknum );
		
		//////////////////////////////////////////////////////////////////////
		//
		// Read the next block of DATA from the file
		//
		//////////////////////////////////////////////////////////////////////
		if( debug > 0 )
		    logWriter.println( "Read DATA from File" );
		
		try {
		    
		    // Returns -1 at end of file. A file that is a multiple of 512 bytes therefore ends
		    // with an empty block: 1024 bytes goes out as blocks 1 and 2 full and block 3 with 0
		    // bytes.
		    datalength = istream.read( data, 4, (data.length-4) );
		    
		} catch ( IOException IOe ) {

		    logWriter.println( "Failed to read DATA packet from file: " + IOe );
		    
		    return false;
		}
		
		if( debug > 0 )
		    logWriter.println( "Read " + datalength + " bytes" );
		
		//////////////////////////////////////////////////////////////////////
		//
		// Check for the last packet
		// If we sent the last packet, then next time round,
		// return the true state
		//
		//////////////////////////////////////////////////////////////////////
		if( datalength < 512 ) {

		    isFinished = 1;

		    // -1 becomes 0, so the final packet is just the 4-byte header.
		    if( datalength < 0 )
			datalength = 0;
		}
		
		//////////////////////////////////////////////////////////////////////
		//
		// Set the packet length based on (DATA + 4) header size
		//
		//////////////////////////////////////////////////////////////////////
		p.setLength( (datalength + 4) );
		
		//////////////////////////////////////////////////////////////////////
		//
		// Reset the Tries to send information
		//
		//////////////////////////////////////////////////////////////////////
		DATAtries = 0;
		
		//////////////////////////////////////////////////////////////////////
		//
		// Send the packet to the Client
		//
		//////////////////////////////////////////////////////////////////////
		
		if( debug > 0 )
		    logWriter.println( "Sending the DATA Packet" );
		
		//////////////////////////////////////////////////////////////////////
		//
		// Now Load the block number information
		//
		//////////////////////////////////////////////////////////////////////
		data[2] = (byte) (0xff & ( blocknum >> 8 ) );
		// Only the low 16 bits go on the wire: block 258 is sent as 0x01 0x02, and block 65536 as
		// 0x00 0x00.
		data[3] = (byte) (0xff & blocknum );
		
		if( debug > 0 )
		    logWriter.println( "Sending Packet #: " +  
				       (((data[2] & 0xff)<<8) + (data[3] & 0xff)) );
		
		DATAretcode = sendDATA( p );
		
		if( !DATAretcode )
		    return false;
		
		// oldblocknum now equals the block just sent, which is the ACK number expected next.
		oldblocknum++;
		blocknum++;	

	    } else if( pblocknum < oldblocknum ) {
		
		if( debug > 0 )
		    logWriter.println( "Received Duplicate Block Num: " + pblocknum );
		
		// DATAtries is reset only when a new block goes out. With maxDATAtries 3 the block is
		// resent four times, and the fifth older ACK fails the transfer.
		if( DATAtries > maxDATAtries ) {
		    
		    sendError( (short)4 , "Too Many Retries" );
		    
		    logWriter.println( "Failed to Receive proper ACK for DATA packet" );

		    if( isFinished == 1 )
			logWriter.println( "File was sent off completely" );

		    return false;
		}
		
		//////////////////////////////////////////////////////////////////////
		//
		// Try sending the packet again
		//
		//////////////////////////////////////////////////////////////////////
		if( debug > 0 )
		    logWriter.println( "Sending the DATA Packet" );
		
		// p still holds the last block and its number, so the resend is identical.
		if( !sendDATA( p ) )
		    return false;
		
		DATAtries++;
		
	    } else if( pblocknum > oldblocknum ) {
		
		if( debug > 0 )
		    logWriter.println( "Received Incorrect Block Num: " + pblocknum );
		//////////////////////////////////////////////////////////////////////
		//
		// Send an error packet saying invalid block number
		//
		//////////////////////////////////////////////////////////////////////
		
		sendError( (short)4 , "Invalid BLOCK number" );
		
		// An ACK for a block not yet sent matches no data, so the transfer stops.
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

	// Layout is a 2-byte opcode, a 2-byte code, the text and a zero byte; "Invalid BLOCK number"
	// gives 4 + 20 + 1 = 25 bytes.
	byte[] data = new byte[ (5 + str.length()) ];
	
	data[0] = 0;
	data[1] = TftpServerConnection.TFTP_ERROR;
	data[2] = (byte) (0xff & (ErrorCode>>8));
	data[3] = (byte) (0xff & ErrorCode);
	
	byte[] bytes = str.getBytes();
	
	System.arraycopy( bytes, 0, data, 4, bytes.length);
	
	data[4 + bytes.length] = 0;  
	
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
