/*
 * A text field laid out left to right with an optional trailing component or caption, which can
 * also check its text as an integer in an inclusive range. The range constructors show that range
 * as a caption and re-check the value each time the field loses focus. getLong parses and
 * range-checks the text; getInt calls it first, then parses the text again as an int.
 */
package gnu.inet.tftp;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FieldPanel extends JPanel 
{
public final JTextField getField() { return _field; }
public String getText() {
    return _field.getText();
}

public void setText( String text ) {
    _field.setText( text );
}

public FieldPanel( int width )
{
    // BoxLayout needs this panel as its target, so the layout is set after super returns.
    super( null );
    setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
    _field = new JTextField( width );
    add( _field );
}
public FieldPanel( int width, JComponent c )
{
    this( width );
    add( c );
}
public FieldPanel( int width, JComponent c, String units )
{
    this( width );
    add( c );
    add( new JLabel( units ) );
}
/**
 * With min 0, max 10 and units "s", the caption is " 0..10 s".
 */
public FieldPanel( int width, int min, int max, String units )
{
    this( width );
    _min = min;
    _max = max;

    StringBuffer label = new StringBuffer();
    label.append( " " );
    label.append( "" + min + ".." + max );

    if( units != null ) {
        label.append( " " );
        label.append( units );
    }
    add( new JLabel( label.toString() ) );
    _field.addFocusListener( new IntegerValidation() );

}
public FieldPanel( int width, JComponent c, int averageCharWidth )
{
    this( width );

    Dimension dimension = _field.getPreferredSize();
    // The field's minimum width becomes columns times the given pixel width, e.g. 20 x 7 = 140;
    // the height stays the preferred height.
    dimension.width = width * averageCharWidth;
    _field.setMinimumSize( dimension );

    add( c );
}
public FieldPanel( int width, int min, int max, String units, int averageCharWidth )
{
    this( width );
    _min = min;
    _max = max;

    StringBuffer label = new StringBuffer();
    label.append( " " );
    label.append( "" + min + ".." + max );
    if( units != null ) {
        label.append( " " );
        label.append( units );
    }
    add( new JLabel( label.toString() ) );

    Dimension dimension = getPreferredSize();
    // Here the whole panel's minimum width also counts the caption's characters: width 5 plus "
    // 0..10 s" (8 characters), at 7 pixels each, gives 91.
    dimension.width = (width + label.length()) * averageCharWidth;
    setMinimumSize( dimension );
    _field.addFocusListener( new IntegerValidation() );

}
class IntegerValidation implements FocusListener {

    public void focusLost(FocusEvent e)
    {
        try {
            // The result and any parse or range error are discarded here.
            FieldPanel.this.getInt();
        } catch ( Exception ex )
        {
        }
    }
    public void focusGained(FocusEvent e) { }

}
public int getInt() throws Exception
{
    long l;
    int n = 0;
    String s = _field.getText();
    s = s.trim();

    // getLong validates first and throws on bad text or an out-of-range value.
    l = getLong();
    if( l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ) {
        s = s.toLowerCase();
        if( s.startsWith( "0x" ) ) {
            s = s.substring( 2  );
            n = Integer.parseInt( s, 16 );
        } else {
            try {
                n = NumberFormat.getInstance().parse( _field.getText() ).intValue();  // throws ParseException
            } catch ( ParseException e )
            {
                throw new Exception( e.getMessage() );
            }
        }
    }
    if( l >= _min && l <= _max )
        return( n );
    else {
        throw new Exception(  _field.getText() + " is not a valid value.\n"
            + "Valid values are in the range of " + _min + ".." + _max );
    }
}
public long getLong()  throws Exception
{
    long min = _min;
    long max = _max;
    long n = 0;
    String s = _field.getText();
    s = s.trim();
    s = s.toLowerCase();

    // Hex such as "0x1F" gives 31, and the prefix matches in either case.
    if( s.startsWith( "0x" ) ) {
        s = s.substring( 2  );
        n = Long.parseLong( s, 16 );
    } else {
        try {
            // NumberFormat stops at the first character it cannot use, so "12abc" gives 12 and
            // "3.7" gives 3; grouping follows the default locale.
            n = NumberFormat.getInstance().parse( _field.getText() ).longValue();  // throws ParseException
        } catch ( ParseException e )
        {
            throw new Exception( e.getMessage() );
        }

    }
    // _min and _max default to 0, so without a range constructor or setRange only 0 passes.
    if( n >= min && n <= max )
        return( n );
    else {
        throw new Exception(  _field.getText() + " is not a valid value.\n"
            + "Valid values are in the range of " + _min + ".." + _max );
    }
}
public void	setEnabled(boolean enabled)	{
    // Applies to every child: the field, the caption and any extra component.
    for( int i = getComponentCount() - 1; i >= 0; i-- ) {
        getComponent( i ).setEnabled( enabled );
    }
    super.setEnabled( enabled );
}

public void	setFont(Font font) {
    super.setFont( font );
    // The JPanel constructor can call setFont before _field is assigned.
    if( _field != null )
        _field.setFont( font );
}
/**
 * Affects later checks only; a range caption already added keeps the old numbers.
 */
public void setRange( int min, int max) {
    _min = min;
    _max = max;
}

JTextField _field;
public int _min;
public int _max;
}
