/*
 * Builds a horizontal Swing box holding a Create button and a Cancel button, each wired to a
 * listener given at construction; callers add the result of getBox() to their own layout.
 */
package spry.ui;

import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;

/**
 * Define a reusable, programmable, implementation of a box of two buttons
 *
 */
public class ButtonBox {
 private Box buttonBox;

 public ButtonBox(ActionListener okActionListener, ActionListener cancelActionListener) throws Exception {
  // A null for either listener aborts construction with a checked Exception.
  if ((cancelActionListener == null) || (okActionListener == null)) {throw new Exception("null initialization value passed to ButtonBox");}

  this.buttonBox = Box.createHorizontalBox();

  JButton ok = new JButton("Create");
  ok.addActionListener(okActionListener);
  this.buttonBox.add(ok);

  JButton cancel = new JButton("Cancel");
  cancel.addActionListener(cancelActionListener);
  this.buttonBox.add(cancel);
 }

 public Box getBox() {return this.buttonBox;}
}
