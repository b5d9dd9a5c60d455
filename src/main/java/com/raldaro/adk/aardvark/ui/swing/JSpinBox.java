package com.raldaro.adk.aardvark.ui.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A simple spin control used for getting numbers with fixed range from the user.
 */

public class JSpinBox extends JPanel {

   /**
    * Model used as the backend holding data and fielding events
    */
   protected SpinModel model;

   /**
    * Spinfield with controls for modifying value of the spin model
    */
   protected SpinField spinField;

   /**
    * spin control buttons
    */
   protected SpinButtons spinButtons;

   /**
    * Constructor, creates the SpinButtons object
    *
    */
   public JSpinBox() {
      // The value starts at 0 within 0 to 100 inclusive, without wrapping.
      this(0, 0, 100, false);
   }

   /**
    * Constructor, creates the SpinButtons object
    *
    * @param value
    *           value of spinner
    * @param min
    *           minimal allowed value (inclusive)
    * @param max
    *           maximal allowed value (inclusive)
    * @param wrap
    *           whether the value wraps around
    */
   public JSpinBox(int value, int min, int max, boolean wrap) {

      this(new DefaultSpinModel(value, min, max, wrap));
   }

   /**
    * Constructor, creates the SpinButtons object
    *
    * @param model
    *           Model used as the backend holding data and fielding events
    */
   public JSpinBox(SpinModel model) {

      this.model = model;
      this.spinField = new SpinField(model);
      this.spinButtons = new SpinButtons(model);

      initGui();
   }

   /*
    * (non-Javadoc)
    *
    * @see java.awt.Component#addKeyListener(java.awt.event.KeyListener)
    */
   @Override
   public synchronized void addKeyListener(KeyListener l) {

      super.addKeyListener(l);

      // Also registered on the field, because key presses go to the focused text field rather than
      // to this panel.
      spinField.addKeyListener(l);
   }

   /*
    * (non-Javadoc)
    *
    * @see java.awt.Component#removeKeyListener(java.awt.event.KeyListener)
    */
   @Override
   public synchronized void removeKeyListener(KeyListener l) {

      super.removeKeyListener(l);

      spinField.removeKeyListener(l);
   }

   /**
    * Set value of SpinBox
    *
    * @param value
    *           new value
    */
   public void setValue(int value) {

      model.setValue(value);
   }

   /**
    * Get current value of SpinBox
    *
    * @return current value of SpinBox
    */
   public int getValue() {

      return model.getValue();
   }

   /*
    * (non-Javadoc)
    *
    * @see java.awt.Component#setBackground(java.awt.Color)
    */
   @Override
   public void setBackground(Color color) {

      // The JPanel constructor installs look-and-feel colours before spinField is assigned, hence
      // the null check. The colour goes only to the field, not to this panel.
      if (spinField != null) {
         spinField.setBackground(color);
      }
   }

   /*
    * (non-Javadoc)
    *
    * @see java.awt.Component#setEnabled(boolean)
    */
   @Override
   public void setEnabled(boolean b) {

      super.setEnabled(b);

      // Children are enabled and disabled with the panel so that neither typing nor the buttons
      // can change a disabled box.
      spinField.setEnabled(b);
      spinButtons.setEnabled(b);
   }

   /*
    * (non-Javadoc)
    *
    * @see java.awt.Component#requestFocus()
    */
   @Override
   public void requestFocus() {

      // Focus is sent to the field, since the panel itself takes no input.
      spinField.requestFocus();
   }

   /*
    * (non-Javadoc)
    *
    * @see java.awt.Component#grabFocus()
    */
   @Override
   public void grabFocus() {

      spinField.grabFocus();
   }

   /*
    * (non-Javadoc)
    *
    * @see java.awt.Component#addFocusListener(java.awt.event.FocusListener)
    */
   @Override
   public synchronized void addFocusListener(FocusListener fl) {

      super.addFocusListener(fl);

      // Same null guard as setBackground, in case this is called before spinField is assigned.
      if (spinField != null) {
         spinField.addFocusListener(fl);
      }
   }

   /*
    * (non-Javadoc)
    *
    * @see java.awt.Component#removeFocusListener(java.awt.event.FocusListener)
    */
   @Override
   public synchronized void removeFocusListener(FocusListener fl) {

      super.removeFocusListener(fl);

      if (spinField != null) {
         spinField.removeFocusListener(fl);
      }
   }

   /**
    * Set minimal allowed value (inclusive)
    *
    * @param min
    *           minimal allowed value
    */
   public void setMinimum(int min) {

      // Unlike setMaximum, the field's document is not limited here.
      model.setMinimum(min);

      /* update of buttons might be needed now */
      spinButtons.stateChanged(null);
   }

   /**
    * Set maximal allowed value (inclusive)
    *
    * @param max
    *           maximal allowed value
    */
   public void setMaximum(int max) {

      model.setMaximum(max);

      /* update the document */
      ((IntegerDocument) spinField.getDocument()).setMax(max);

      /* update of buttons might be needed now */
      spinButtons.stateChanged(null);
   }

   /**
    * Initialize GUI of component
    */
   protected void initGui() {

      setLayout(new java.awt.BorderLayout());
      setBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED));

      add(spinField, java.awt.BorderLayout.CENTER);
      // The buttons take their preferred width on the right and the field fills the rest.
      add(spinButtons, java.awt.BorderLayout.EAST);
   }

   /**
    * Returns the model.
    *
    * @return the model.
    */
   public SpinModel getModel() {

      return model;
   }

   /**
    * Returns the spinField.
    *
    * @return the spinField.
    */
   public SpinField getSpinField() {

      return spinField;
   }
}
