/*
 * Base for modal edit dialogs: the constructor builds and shows the dialog at once, asking the
 * subclass for a title and content, then adds OK and Cancel buttons below. Because the dialog is
 * modal, construction ends only after a button closes it, so callers read isClickedOk right after
 * creating the dialog. The OK listener records the choice, disposes the dialog and then calls
 * okayPressed, while Cancel only records and disposes. Subclasses call createEditBox from
 * initDialogContent to add labelled text rows.
 */
package spry.ui.util;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public abstract class EditDialog {
  
  /**
   * Stays false unless OK was pressed; Cancel sets it back to false.
   */
  protected boolean clickedOk = false;
  protected JDialog dialog;
  
  public EditDialog() {
    super();
    // The getTitle and initDialogContent hooks run inside this superclass constructor, before any
    // subclass field initializers have run.
    draw();
  }
  
  protected ActionListener getOkListener() {
    return new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        clickedOk = true;
        dialog.dispose();
        okayPressed();
      }
    };
  }
  protected ActionListener getCancelListener() {
    return new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        clickedOk = false;
        dialog.dispose();
      }      
    };
  }
  
  /**
   * Get called when the Okay button is pressed
   */
  protected abstract void okayPressed();

  /**
   * Get the label to display on the button.
   * @return
   */
  protected String getOkayButtonLabel() {
    return "OK";
  }
  
  protected void draw() {
    dialog = new JDialog();
    dialog.setTitle(getTitle());
    Box mainBox = Box.createVerticalBox();
    initDialogContent(mainBox);
    dialog.add(mainBox);
    mainBox.add(Box.createVerticalStrut(10));    
    addButtonRow(mainBox);
    dialog.setModal(true);
    dialog.pack();
    // Blocks here until a listener disposes the modal dialog.
    dialog.setVisible(true);
  }
  
  protected void addButtonRow(JComponent box) {
    Box south = Box.createHorizontalBox();
    
    JButton okButton = new JButton("OK");
    okButton.addActionListener(getOkListener());
    south.add(okButton);
    
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(getCancelListener());
    south.add(cancelButton);
    
    box.add(south);
  }

  public boolean isClickedOk() {
    return clickedOk;
  }
  
  protected abstract void initDialogContent(Box box);
  protected abstract String getTitle();
  
  
  /**
   * Create an edit field.
   * @param parent Box to receive the field.
   * @param isPassword Set to true if this is a password field.
   * @return
   */
  protected JTextField createEditBox(JComponent parent, String labelText, boolean isPassword) {
    Box hBox = Box.createHorizontalBox();
    hBox.add(Box.createHorizontalStrut(40));

    JLabel label = new JLabel(labelText);
    label.setPreferredSize(new Dimension(190,20));
    hBox.add(label);
    hBox.add(Box.createHorizontalStrut(20));

    JTextField tf = isPassword ? new JPasswordField() : new JTextField();
    tf.setColumns(50);

    hBox.add(tf);
    hBox.add(Box.createHorizontalGlue());
    // Capping the field at its preferred size stops the box layout from stretching it, and the
    // glue takes the spare width instead.
    tf.setMaximumSize(tf.getPreferredSize());
    parent.add(hBox);
    return tf;
  }

}
