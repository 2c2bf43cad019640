package gnu.inet.tftp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Wraps an OutputStream ensuring that data will occur in lines in the aggregate. */
public class LineBufferedOutputStream	extends FilterOutputStream
{
	/** The internal buffer where data is stored. */
	protected byte buf[];

	/** The number of valid bytes in the buffer. This value is
	 * always in the range <code>0</code> through <code>buf.length</code>;
	 * <code>elements buf[0]</code> through <code>buf[count-1]</code>
	 * contain valid byte data.
	 */
	protected int count;

	/** The default buffer size. */
	private static final int DEFAULT_BUFFER_SIZE = 512;

	/**
	 * Creates a new buffered output stream to write data to the
	 * specified underlying output stream.
	 *
	 * @param   out   the underlying output stream.
	 */
	public LineBufferedOutputStream(OutputStream out)	{
		this(out, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Creates a new buffered output stream to write data to the
	 * specified underlying output stream with the specified buffer
	 * size.
	 *
	 * @param   out    the underlying output stream.
	 * @param   size   the buffer size.
	 */
	public LineBufferedOutputStream(OutputStream out, int size)	{
		super(out);
		buf = new byte[size];
	}

	/** Flush the internal buffer */
	public synchronized void flush() throws IOException	{

	
		// Writes each complete line. After a write i is set to 0 and then incremented, so the byte
		// now at index 0 is not rechecked for a newline.
		for( int i = 0; i < count; i++ ) {
			if( buf[i] == '\n' )	{
		
				out.write( buf, 0, i + 1 );
				System.arraycopy( buf,  i + 1, buf, 0, count - (i + 1 ));
				count -= i + 1;
				i = 0;
			}
		
		}
		// Whatever follows the last newline is written as a partial line.
		if( count == 0 )
			return;		// all lines written
		out.write(buf, 0, count);
		count = 0;
	}

	public synchronized void write(int b) throws IOException	{
		buf[count] = (byte)(b & 0xff);
		count++;
		// A full buffer is flushed at once, so the next write always has room.
		if ( count == buf.length)	{
			flush();
		}
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array
	 * starting at offset <code>off</code> to this buffered output stream.
	 *
	 * @param   buf     a byte array.
	 * @param   offset   the offset into the byte array.
	 * @param   len     the number of bytes to write.
	 */
	public synchronized void write(byte buf[], int offset, int len) throws IOException	{
		// Small writes are only buffered.
		if ( len < this.buf.length - count)	{
			System.arraycopy( buf, offset, this.buf, count, len );
			count += len;

			if ( count == this.buf.length)	{
				flush();
			}
		} else {
			flush();
			int i = 0;
			// Large writes go out in whole buffer-size chunks, bypassing line splitting; the
			// remainder, less than one buffer, is kept.
			if( len/ this.buf.length != 0) {
				for( i = 0; i < len/ this.buf.length; i++ )	{
					out.write(buf, offset + i*this.buf.length, this.buf.length);
				}
			}

			if( len % this.buf.length != 0 ) {
				System.arraycopy( buf, offset + i* this.buf.length, this.buf, count, len - i*this.buf.length);
				count += len - i*this.buf.length ;
			}

		}
	}
}
