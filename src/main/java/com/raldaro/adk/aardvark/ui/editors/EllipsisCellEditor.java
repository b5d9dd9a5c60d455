/*
 * Edits a table cell as text in a text field, or in a password field when the value is an
 * encrypted DMProperty, or shows it in a label when text editing is off, next to a "..." button
 * that opens a dialog supplied by a subclass. getTableCellEditorComponent or setEditingValue
 * chooses the active field and fills it. Typed text is turned back into an object by
 * stringValueIntoObject whenever the value is read or editing stops. Enter, a lasting focus loss
 * or the button stop editing and Escape cancels; both notify CellEditorListeners and later hand
 * focus back to the table.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMProperty;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

@SuppressWarnings("serial")
public abstract class EllipsisCellEditor extends JPanel implements TableCellEditor, FocusListener, ActionListener
{
   /**
    * Holds the listeners added by addCellEditorListener; both fire methods walk it.
    */
   protected EventListenerList eventListenerList;
   /**
    * Created on the first notification and reused for every later one, with this editor as source.
    */
   protected transient ChangeEvent changeEvent;

   protected JButton btnBrowse;
   protected JPasswordField passEditor;
   protected JTextField textEditor;
   /**
    * Always one of textEditor or passEditor; every read of typed text goes through it, so it must
    * be the visible field.
    */
   protected JTextField editingComponent;
   protected JLabel txtLabel;

   /**
    * Replaced by the converted text on stop and on the get methods, and by the dialog result.
    */
   protected Object editingValue;

   /**
    * Set by getTableCellEditorComponent; while null, stop and cancel skip handing focus back.
    */
   public JTable workTable;

   protected boolean editing;

   /**
    * isTextEditable is called here, before any subclass fields are initialised, so an override
    * must not rely on them.
    */
   protected EllipsisCellEditor() {
      eventListenerList = new EventListenerList();
      changeEvent = null;
      btnBrowse = new JButton("...");
      passEditor = new JPasswordField();
      textEditor = new JTextField();
      txtLabel = new JLabel();
      editing = false;

      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

      // Fixed height of 22 with free width lets BoxLayout stretch the field across the cell.
      textEditor.setMinimumSize(new Dimension(0, 22));
      textEditor.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));

      passEditor.setMinimumSize(new Dimension(0, 22));
      passEditor.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
      // Only one of the two fields is visible at a time; the password field starts hidden.
      passEditor.setVisible(false);      
      passEditor.setEchoChar('*');

      JPanel panel = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] {textEditor, passEditor});

      // With the label shown, the fields are not added, yet text is still read from
      // editingComponent.
      if (isTextEditable())
         add(panel);
      else
         add(txtLabel);
      
      // Default so stopCellEditing has a field to read before any value is set.
      editingComponent = textEditor;

      txtLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
      txtLabel.setMinimumSize(new Dimension(0, 22));
      txtLabel.setOpaque(false);
      
      add(Box.createHorizontalStrut(3));
      add(btnBrowse);

      SwingUtils.setComponentSize(btnBrowse, UIConstants.SQUARE_BUTTON_SIZE);
      btnBrowse.addActionListener(this);

      // Keeping the button unfocusable stops a click from taking focus from the field, which would
      // run focusLost and end editing before the dialog opens.
      btnBrowse.setRequestFocusEnabled(false);
      btnBrowse.setFocusable(false);

      textEditor.addFocusListener(this);
      textEditor.addActionListener(this);
      // Escape cancels without converting the text, so editingValue keeps its last value.
      textEditor.addKeyListener(new KeyAdapter(){
         @Override
         public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
               cancelCellEditing();
         }         
      });

      passEditor.addFocusListener(this);
      passEditor.addActionListener(this);
      passEditor.addKeyListener(new KeyAdapter(){
         @Override
         public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
               cancelCellEditing();
         }         
      });

   }

   /**
    * Receives the value converted from the current text, so edits typed before clicking reach the
    * dialog.
    */
   protected abstract void showPopupDialog(Object dialogValue);

   protected abstract Object getDialogValue();

   /**
    * Checked right after showPopupDialog; when true, getDialogValue is not called.
    */
   protected abstract boolean wasDialogCancelled();

   public void setEnabled(boolean enabled)
   {
      textEditor.setEnabled(enabled);
      passEditor.setEnabled(enabled);
      btnBrowse.setEnabled(enabled);
   }

   protected String objectValueToString(Object editingValue)
   {
      // A null value throws NullPointerException here unless a subclass overrides this.
      return editingValue.toString();
   }

   /**
    * The old value is passed so an override can build a result of its type; the default ignores it
    * and returns the text.
    */
   protected Object stringValueIntoObject(Object editingValue, String strValue)
   {
      return strValue;
   }

   /**
    * Read only in the constructor, so a later change in the answer has no effect.
    */
   protected boolean isTextEditable()
   {
      return true;
   }

   // Implement ActionListener interface
   public void actionPerformed(ActionEvent ev)
   {
      if (ev.getSource() == btnBrowse) {
         // Example: after typing "abc" and clicking, the default conversion passes "abc" to the
         // dialog.
         editingValue = stringValueIntoObject(editingValue, editingComponent.getText());

         showPopupDialog(editingValue);

         // Editing stops either way; after a cancelled dialog the typed text is kept.
         if (!wasDialogCancelled()) {
            editingValue = getDialogValue();
            String txtValue = objectValueToString(editingValue);
            editingComponent.setText(txtValue);
            txtLabel.setText(txtValue);
         }
         stopCellEditing();
      } else if (ev.getSource() == editingComponent) {
         stopCellEditing();
      }
   }

   // Implement FocusListener interface
   public void focusGained(FocusEvent e)
   {
   }

   public void focusLost(FocusEvent e)
   {
      // Temporary losses, such as switching windows, keep the editor open.
      if (!e.isTemporary()) {
         stopCellEditing();
      }
   }

   /**
    * Same field choice as getTableCellEditorComponent, but without setting the table, the editing
    * flag or focus.
    */
   public void setEditingValue(Object value)
   {
      editingValue = value;

      boolean encrypt = false;
      // Only DMProperty values can be encrypted; any other value is shown as plain text.
      if (value instanceof DMProperty) {
         DMProperty property = (DMProperty) value;
         encrypt = property.getEncryptStyle().isEncrypted();
      }

      String strValue = objectValueToString(editingValue);

      if (encrypt) {
         // As in getTableCellEditorComponent, the field in use is also the one shown.
         editingComponent = passEditor;
         textEditor.setVisible(false);
         passEditor.setVisible(true);
      }
      else {
         editingComponent = textEditor;
         passEditor.setVisible(false);
         textEditor.setVisible(true);
      }
      
      editingComponent.setText(strValue);
            
      txtLabel.setText(strValue);
   }
   
   public Object getEditingValue() {
      // Reading commits the typed text into editingValue as a side effect.
      editingValue = stringValueIntoObject(editingValue, editingComponent.getText());
      return editingValue;
   }

   public String getEditingString() {
      editingValue = stringValueIntoObject(editingValue, editingComponent.getText());
      // Round trip through both conversions, so the string reflects how the text parses.
      return objectValueToString(editingValue);
   }


   // Implement TableCellEditor interface
   public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
   {
      boolean encrypt = false;
      if (value instanceof DMProperty) {
         DMProperty property = (DMProperty) value;
         encrypt = property.getEncryptStyle().isEncrypted();
      }
      
      workTable = table;
      editingValue = value;

      String strValue = objectValueToString(editingValue);

      if (encrypt) {
         editingComponent = passEditor;
         textEditor.setVisible(false);
         passEditor.setVisible(true);
      }
      else {
         editingComponent = textEditor;
         passEditor.setVisible(false);
         textEditor.setVisible(true);
      }
      
      editingComponent.setText(strValue);
      
      txtLabel.setText(strValue);

      editing = true;
      
      // Deferred so focus is requested after the table has added and shown this panel.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            editingComponent.requestFocus();
         }
      });

      return this;
   }

   public Object getCellEditorValue()
   {
      // Returns the value converted at the last stop or read; it does not read the field itself.
      return editingValue;
   }

   public boolean isCellEditable(EventObject anEvent)
   {
      return true;
   }

   public boolean shouldSelectCell(EventObject anEvent)
   {
      return true;
   }

   public boolean stopCellEditing()
   {
      editing = false;

      // Converted before listeners run, since a JTable reads getCellEditorValue inside
      // editingStopped.
      editingValue = stringValueIntoObject(editingValue, editingComponent.getText());

      fireEditingStopped();

      if (this.workTable != null) {
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               workTable.requestFocus();
            }
         });
      }

      return true;
   }

   public void cancelCellEditing()
   {
      // The typed text is discarded and editingValue stays as last converted.
      editing = false;

      fireEditingCanceled();

      if (this.workTable != null) {
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               workTable.requestFocus();
            }
         });
      }

   }

   public void addCellEditorListener(CellEditorListener l)
   {
      eventListenerList.add(CellEditorListener.class, l);
   }

   public void removeCellEditorListener(CellEditorListener l)
   {
      eventListenerList.remove(CellEditorListener.class, l);
   }

   protected void fireEditingStopped()
   {
      Object listeners[] = eventListenerList.getListenerList();
      // The list stores class and listener in pairs, so i steps by two from the end and
      // listeners[i + 1] is the listener; with length 4, i is 2 then 0, so the most recently added
      // is notified first.
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
         if (listeners[i] == CellEditorListener.class) {
            if (changeEvent == null) {
               changeEvent = new ChangeEvent(this);
            }

            ((CellEditorListener) listeners[i + 1]).editingStopped(changeEvent);
         }
      }
   }

   protected void fireEditingCanceled()
   {
      Object listeners[] = eventListenerList.getListenerList();
      // Same pair walk as fireEditingStopped, calling editingCanceled instead.
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
         if (listeners[i] == CellEditorListener.class) {
            if (changeEvent == null) {
               changeEvent = new ChangeEvent(this);
            }

            ((CellEditorListener) listeners[i + 1]).editingCanceled(changeEvent);
         }
      }
   }

}
