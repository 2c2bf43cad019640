package gnu.inet.tftp;

public class LogElement {
    public static final int PRINTLN = 1;
    public static final int PRINT = 2;
    public static final int WRITE = 3;
    public static final int WRITEINT = 4;

    int _type = 0;
    Object _msg;
        int _offset;
        int _length;

    public int getType() { return _type; }
    public Object getObject() { return _msg; }
    public byte[] getBuf() { return (byte[]) _msg; }
    public int getOffset() { return _offset; }
    public int getLength() { return _length; }
    public String getString() { return (String) _msg; }

    public LogElement( int type, Object msg ) {
        _type = type;
        // Stores the toString of msg, so a later change to msg does not change the entry; a null
        // msg is stored as "null".
        _msg = String.valueOf( msg );
    }
    public LogElement( int type, byte[] buf, int off, int len ) {
        _type = type;

        // Copies the whole array, not just off..off+len, so the caller may reuse buf after the
        // call returns.
        byte buf2[] = new byte[ buf.length ];
        System.arraycopy( buf, 0, buf2, 0, buf2.length );
        _msg = buf2;
        _offset = off;
        _length = len;
    }
    public LogElement( int type, String msg ) {
        _type = type;
        _msg = msg;
    }
}
