/*
 * A PrintStream that shows logged output in a read-only JTextArea. Each overridden print, println
 * and write call becomes a LogElement on a queue and starts a one-second timer. When the timer
 * fires, it stops itself and, if entries are waiting and no drain is pending, schedules run with
 * invokeLater. run empties the queue into the text area in order, then clears the pending flag.
 */
package gnu.inet.tftp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;

public class LogWriter extends PrintStream implements Runnable, ActionListener {
    static final int MAX_LINES = 4000;
    static final int DELETE_LINES = 2000;
    
    Vector _logQueue = new Vector();
    Boolean _invokePending = new Boolean( false );
    Timer _invokeTimer;
    public JTextArea _log = new JTextArea();


    public LogWriter()
    { 
        super( System.err );
        _log.setEditable( false ); 
        // The one-second delay batches entries, so output appears up to about a second after it is
        // queued.
        _invokeTimer = new Timer( 1000, this );
    }
    public void actionPerformed(ActionEvent e) {
        if( e.getSource() != _invokeTimer )
            return;
        // The timer stops after one tick, before the queue is checked; queueLog restarts it
        // for new entries.
        _invokeTimer.stop();
        if( !_logQueue.isEmpty() ) {
            synchronized( _invokePending ) {
                if( _invokePending.equals( new Boolean( false) )) {
                    _invokePending = new Boolean( true );
                    SwingUtilities.invokeLater( this );
                }
            }
        }
    }
    public void run() {
        LogElement element;

        while( !_logQueue.isEmpty() ) {
            element = (LogElement) _logQueue.elementAt( 0 );
            _logQueue.removeElementAt( 0 );

            try {
                if( _log.getLineCount() >= MAX_LINES )
                    _log.replaceRange( null, 0,
                        _log.getLineStartOffset( DELETE_LINES ) );
            } catch ( BadLocationException e )
            {
            } catch ( Exception e )
            {
            }

            switch( element.getType() ) {
            default:
                break;
            case LogElement.PRINTLN:
                Object msg = element.getObject();
                _log.append( msg + "\n" );
                // Moving the caret to the end keeps the newest line in view; only println does
                // this.
                _log.setCaretPosition( _log.getDocument().getLength() );
                break;

            case LogElement.PRINT:
                msg = element.getObject();
                _log.append( msg.toString() );
                break;

            case LogElement.WRITE:
                // The bytes are decoded with the platform default charset, using the offset and
                // length recorded when the entry was queued.
                _log.append( new String(
                    element.getBuf(),
                    element.getOffset(),
                    element.getLength()
                    ));
                break;

            case LogElement.WRITEINT:
                _log.append( element.getString() );
                break;

            }
        }
        // Cleared only after the queue is empty; entries queued later are picked up by the next
        // timer tick.
        synchronized( _invokePending ) {
            _invokePending = new Boolean( false );
        }
    }
    public void queueLog( LogElement element )
    {
        _logQueue.addElement( element );
        if( ! _invokeTimer.isRunning() )
            _invokeTimer.restart();
    }

    public synchronized void println( Object msg ) {
        queueLog( new LogElement( LogElement.PRINTLN, msg ) );
    }
    public void print( Object msg )
    {
        queueLog( new LogElement( LogElement.PRINT, msg ) );
    }
    public void write(byte buf[], int off, int len) {
        queueLog( new LogElement( LogElement.WRITE, buf, off, len ) );
    }
    public void write( int b )
    {
        // A single byte is logged as its character.
        queueLog( new LogElement( LogElement.WRITEINT, String.valueOf( (char) ( b & 0xff ) ) ) );
    }


}
