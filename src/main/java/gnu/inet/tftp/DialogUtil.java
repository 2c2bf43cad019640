/*
 * Static helpers that build Swing forms and dialogs. The buildPanel methods lay out parallel
 * arrays of label and value components as rows of a GridBagLayout, reusing one GridBagConstraints
 * object that the layout copies on each add. buildPanel2 splits the rows into two side-by-side
 * column groups, and falls back to buildPanel when no rows are left for the second group. The
 * buildDialog methods put such a field panel above a centered row of buttons, optionally with a
 * status line, then pack the dialog and place it over its parent.
 */
package gnu.inet.tftp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class DialogUtil {
  /**
   * Returns the shared instance itself, so changing it changes the spacing of every panel and
   * dialog built afterwards: one pixel above and below, two at each side.
   */
  public static final Insets getInsets() { return _Insets; }
  static Insets _Insets = new Insets(1, 2, 1, 2);

  private DialogUtil() {}

  /**
   * Sets the cell, fill and anchor on the caller's constraints and adds the component with them.
   * Other fields such as weights keep whatever the caller last set. A GridBagLayout stores its own
   * copy, so gbc can be reused for the next component.
   */
  public static void constrain(Container container, Component component,
    GridBagConstraints gbc, int gridx, int gridy, int fill, int anchor)
  {
    gbc.gridx = gridx;
    gbc.gridy = gridy;
    gbc.fill = fill;
    gbc.anchor = anchor;
    container.add(component, gbc);
  }

  /**
   * The weights stay in gbc, so later calls through the shorter overload inherit them.
   */
  public static void constrain(Container container, Component component,
    GridBagConstraints gbc, int gridx, int gridy, double weightx,
    double weighty, int fill, int anchor)
  {
    gbc.weightx = weightx;
    gbc.weighty = weighty;
    constrain(container, component, gbc, gridx, gridy, fill, anchor);
  }

  /**
   * Converts p in place from c's coordinates to screen coordinates, then clamps it so a window of
   * windowSize placed there stays on the default screen. For a 1024x768 screen and a 200x100
   * window, a converted point of (950, -10) becomes (824, 0). If the window is larger than the
   * screen, the upper bound is negative and wins, because it is checked second.
   */
  public static Point getPointOnScreen(Point p, Component c,
    Dimension windowSize)
  {
    SwingUtilities.convertPointToScreen(p, c);
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    d.height -= windowSize.height;
    d.width -= windowSize.width;

    if (p.y < 0)
      p.y = 0;
    if (p.y > d.height)
      p.y = d.height;
    if (p.x < 0)
      p.x = 0;
    if (p.x > d.width)
      p.x = d.width;
    return p;
  }

  /**
   * A null entry leaves a null slot, which the buildPanel methods skip, so that cell stays empty.
   */
  public static JLabel[] buildLabels(String[] label) {
    JLabel[] labels = new JLabel[label.length];
    for (int i=0; i < labels.length; i++)
      if (label[i] != null)
        labels[i] = new JLabel(label[i], SwingConstants.RIGHT);

    return labels;
  }
  public static JPanel buildPanel(JComponent[] labels,
    JComponent[] value)
  {
    JPanel panel = new JPanel(new GridBagLayout());
    buildPanel(panel, labels, value, true);
    return panel;
  }
  public static JPanel buildPanel(JComponent[] labels, JComponent[] value, boolean rightJustify, int ctrlKnt)
  {
    JPanel panel = new JPanel(new GridBagLayout());
    buildPanel2(panel, labels, value, rightJustify, ctrlKnt);
    return panel;
  }

  public static JPanel buildPanel(JComponent[] labels, JComponent[] value,
    boolean rightJustify)
  {
    JPanel panel = new JPanel(new GridBagLayout());
    buildPanel(panel, labels, value, rightJustify);
    return panel;
  }

  public static void buildPanel(Container panel, JComponent[] labels,
    JComponent[] value)
  {
    buildPanel(panel, labels, value, true);
  }
  /* if rightJustify is true, labels are right justified, otherwise they are
   * left justified.  Non labels are always left justified.
   */
  public static void buildPanel(Container panel, JComponent[] labels,
    JComponent[] value, boolean rightJustify)
  {
    // Row i holds labels[i] in column 0 and value[i] in column 1, so value needs at least
    // labels.length entries. The one constraints object is reused, so each setting stays in force
    // for later rows until it is reset.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = _Insets;

    for (int i=0; i < labels.length; i++) {
      gbc.gridy = i;
      if (labels[i] != null) {
        if (rightJustify)
          gbc.anchor = GridBagConstraints.EAST;
        else
          gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        panel.add(labels[i], gbc);
      }

      if (value[i] != null) {
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 1;
        // Only the value column gets horizontal weight, so extra panel width goes to values and
        // not to labels.
        gbc.weightx = 1;
        // Text fields with no column count, and text areas, are stretched to the end of the row by
        // extend; other components keep their preferred size.
        if (value[i] instanceof JTextField
          && ((JTextField)value[i]).getColumns() == 0)
          extend(gbc, panel, value[i]);
        else if (value[i] instanceof JTextArea)
          extend(gbc, panel, value[i]);

        else {
          /* bug workaround; if the height is zero, the entire row
           * collapses in a gridbaglayout.
           */
          if (value[i] instanceof JLabel) {
            String s = ((JLabel)value[i]).getText();
            if (s.length() == 0)
              ((JLabel)value[i]).setText("0");
          }
          panel.add(value[i], gbc);
        }
        gbc.weightx = 0;
      }
    }
  }

  public static void buildPanel2(Container panel, JComponent[] labels,
    JComponent[] value, int ctrlKnt)
  {
    buildPanel2(panel, labels, value, false, ctrlKnt);
  }

  /* if rightJustify is true, labels are left justified and non labels are
   * right justified.  Otherwise it is the opposite.  With no rows left for
   * the second column group this falls back to buildPanel.
   */
  public static void buildPanel2(Container panel, JComponent[] labels,
    JComponent[] value, boolean rightJustify, int ctrlKnt)
  {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = _Insets;

    //  The first ctrlKnt rows go in the first column group, the rest in a second one
    int count, count1, count2;
    count = labels.length;
    // ctrlKnt is clamped to the row count. For example, 5 labels with ctrlKnt 3 put rows 0..2 in
    // columns 0 and 1, and rows 3 and 4 in columns 2 and 3 at grid rows 0 and 1.
    if (ctrlKnt >= count) {
      ctrlKnt = count;
    }
    int addx;
    count1 = ctrlKnt;
    count2 = count - count1;

    // In this fallback, labels follow buildPanel's rule for rightJustify, which is the reverse of
    // this method's rule.
    if (count2 == 0) {
      buildPanel(panel, labels, value, rightJustify);
      return;
    }

    for (int i=0; i < count1; i++) {
      gbc.gridy = i;
      if (labels[i] != null) {
        if (rightJustify)
          gbc.anchor = GridBagConstraints.WEST;
        else
          gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx = 0;
        panel.add(labels[i], gbc);
      }

      if (value[i] != null) {
        if (rightJustify)
          gbc.anchor = GridBagConstraints.EAST;
        else
          gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 1;
        gbc.weightx = 1;
        // extend0 fills the cell without spanning the remaining columns, since spanning would run
        // into the second group.
        if (value[i] instanceof JTextField
          && ((JTextField)value[i]).getColumns() == 0)
          extend0(gbc, panel, value[i]);
        else
          panel.add(value[i], gbc);
        gbc.weightx = 0;
      }
    }

    addx = 0;
    for (int i=count1; i< count; i++) {
      // Grid rows restart at 0, so the second group sits beside the first.
      gbc.gridy = i - count1;
      gbc.weightx = 0;
      if (labels[i] != null) {
        if (rightJustify)
          gbc.anchor = GridBagConstraints.WEST;
        else
          gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx = 2 + addx;
        panel.add(labels[i], gbc);
      }

      if (value[i] != null) {
        if (rightJustify)
          gbc.anchor = GridBagConstraints.EAST;
        else
          gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 3 + addx;
        gbc.weightx = 1;
        // Columns 2 and 3 are the last ones, so extend's span to the row end takes no cell from
        // the other group.
        if (value[i] instanceof JTextField
          && ((JTextField)value[i]).getColumns() == 0)
          extend(gbc, panel, value[i]);
        else
          panel.add(value[i], gbc);
        gbc.weightx = 0;
      }
    }
  }

  /**
   * Fill is set back to NONE after the add, so later components keep their preferred width.
   */
  static void extend0(GridBagConstraints gbc, Container panel, JComponent value) {
    gbc.fill = GridBagConstraints.HORIZONTAL;
    panel.add(value, gbc);
    gbc.gridwidth = 1;
    gbc.fill = GridBagConstraints.NONE;
  }

  /**
   * Both branches fill horizontally and span to the end of the row, and a text area also spans two
   * rows. Afterwards the shared constraints are put back to one cell with no fill.
   */
  static void extend(GridBagConstraints gbc, Container panel, JComponent value) {
    if (value instanceof JTextArea) {
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.gridheight = 2;
      panel.add(value, gbc);
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.NONE;
    }
    else {
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      panel.add(value, gbc);
      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.NONE;
    }
  }

  /**
   * Every button shares one listener, which can tell the buttons apart by source or by action
   * command, which is the label text.
   */
  public static JButton[] buildButtons(String[] labels, ActionListener listener) {
    JButton b[] = new JButton[labels.length];
    for (int i=0; i < labels.length; i++) {
      b[i] = new JButton(labels[i]);
      b[i].addActionListener(listener);
    }
    return b;
  }

  /**
   * The dialog must itself implement ActionListener, or the cast throws. It receives both Ok and
   * Close, and Ok becomes the default button.
   */
  public static void buildDialog(JDialog dialog, Container parent,
    Container fields)
  {
    String buttons[] = { "Ok", "Close" };
    buildDialog(dialog, parent, fields, buildButtons(buttons, (ActionListener)dialog));
  }

  public static void buildDialog(JDialog dialog, Container parent, Container fields,
    AbstractButton[] buttons)
  {
    JPanel main = new JPanel(new BorderLayout());
	    main.setBorder(new EmptyBorder(_Insets));
    main.add("Center", fields);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 5));
    for (int i=0; i < buttons.length; i++)
      buttonPanel.add(buttons[i]);
    // buttons must be non-empty and buttons[0] a JButton, because that button becomes the one
    // Enter activates.
    dialog.getRootPane().setDefaultButton((JButton)buttons[0]);

    main.add("South", buttonPanel);

    dialog.getContentPane().add(main);
    // pack sizes the dialog first, so setLocationRelativeTo can center it over parent using its
    // final size.
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    dialog.setResizable(false);
  }
  public static void buildDialog(JDialog dialog, Container parent, Container fields,
    AbstractButton[] buttons, JLabel status )
  {
    JPanel main = new JPanel(new BorderLayout());
	    main.setBorder(new EmptyBorder(_Insets));
    main.add("Center", fields);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 5));
    for (int i=0; i < buttons.length; i++)
      buttonPanel.add(buttons[i]);
    dialog.getRootPane().setDefaultButton((JButton)buttons[0]);


    JPanel bottom = new JPanel(new BorderLayout());
	
	// A single space gives the empty status label one line of height when the dialog is packed, so
	// later messages fit in the fixed-size dialog.
	status.setText(" ");
	status.setForeground(		Color.red);
	status.setBorder( null );
	bottom.add( status, BorderLayout.SOUTH );
    bottom.add( buttonPanel, BorderLayout.NORTH );
	
    main.add("South", bottom );

    dialog.getContentPane().add(main);
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    dialog.setResizable(false);
  }

  
}
