/*
 * Provides a reusable modal dialog with three editable combo boxes for regular-expression filters
 * on monitored entity, package and table names. The dialog is built once and shown with
 * showDialog, which blocks until it is hidden. Closing hides rather than disposes, so the entries
 * persist between showings. update swaps the suggestion lists while keeping the current entries.
 * Set and Clear close with isOK true, Clear after blanking all three fields; Cancel and Escape
 * close with isOK false. Callers then read the get*Pattern methods.
 */
package com.raldaro.adk.aardvark.tools.playback;

import com.raldaro.adk.aardvark.ui.swing.SwingUtils;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A Dialog for the user to enter regular expression filters for Playback data.
 */
public class FilterDialog extends JDialog implements ActionListener
{
   /**
    * Changed only by close, and reset by showDialog.
    */
   private boolean ok = false;

   private final JComboBox<String> meRegexCombo = new JComboBox<String>();
   private final JComboBox<String> packageRegexCombo = new JComboBox<String>();
   private final JComboBox<String> tableRegexCombo = new JComboBox<String>();

   private final JButton setButton = new JButton("Set");
   private final JButton clearButton = new JButton("Clear");
   private final JButton cancelButton = new JButton("Cancel");

   public FilterDialog(Frame owner, String[] meNames, String[] packageNames, String[] tableNames)
   {
      super(owner, "Create filters for Playback data", true);

      initUI(meNames, packageNames, tableNames);

      pack();
      setResizable(false);

      // Escape key is same as Cancel
      getRootPane().registerKeyboardAction(new AbstractAction ()
      {
         public void actionPerformed(ActionEvent e)
         {
            close(false);
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

      // Enter key is same as Set
      getRootPane().setDefaultButton(setButton);
   }

   /**
    * Each selection is saved before the model is replaced, because a new model selects its first
    * entry. A saved pattern that is not in the new list is still kept, since the combos are
    * editable. With no saved pattern, the field is left blank.
    */
   public void update(String[] meNames, String[] pkgNames, String[] tblNames)
   {
      Object meSelection = meRegexCombo.getSelectedItem();
      meRegexCombo.setModel(new DefaultComboBoxModel<String>(meNames));
      if (meSelection != null)
         meRegexCombo.setSelectedItem(meSelection);
      else
         meRegexCombo.setSelectedIndex(-1);

      Object pkgSelection = packageRegexCombo.getSelectedItem();
      packageRegexCombo.setModel(new DefaultComboBoxModel<String>(pkgNames));
      if (pkgSelection != null)
         packageRegexCombo.setSelectedItem(pkgSelection);
      else
         packageRegexCombo.setSelectedIndex(-1);

      String tblSelection = (String)tableRegexCombo.getSelectedItem();
      tableRegexCombo.setModel(new DefaultComboBoxModel<String>(tblNames));
      if (tblSelection != null)
         tableRegexCombo.setSelectedItem(tblSelection);
      else
         tableRegexCombo.setSelectedIndex(-1);
   }

   public void showDialog(Frame owner)
   {
      // Closing the window from its frame hides it without calling close, so this reset keeps a
      // true from an earlier Set from carrying over.
      ok = false;
      SwingUtils.centreDialog(owner, this);
      setVisible(true);
   }

   private void initUI(String[] meNames, String[] packageNames, String[] tableNames)
   {
      // A new model selects its first name, so the index is cleared afterwards to start each
      // filter blank.
      meRegexCombo.setModel(new DefaultComboBoxModel<String>(meNames));
      meRegexCombo.setEditable(true);
      meRegexCombo.setSelectedIndex(-1);

      packageRegexCombo.setModel(new DefaultComboBoxModel<String>(packageNames));
      packageRegexCombo.setEditable(true);
      packageRegexCombo.setSelectedIndex(-1);

      tableRegexCombo.setModel(new DefaultComboBoxModel<String>(tableNames));
      tableRegexCombo.setEditable(true);
      tableRegexCombo.setSelectedIndex(-1);

      String rePrefix = "Enter a regular expression that filters the ";
      meRegexCombo.setToolTipText(rePrefix + "monitored entity names.");
      packageRegexCombo.setToolTipText(rePrefix + "package names.");
      tableRegexCombo.setToolTipText(rePrefix + "table names.");

      JPanel controlPanel = SwingUtils.makePanel(BoxLayout.PAGE_AXIS, true, Box.createVerticalStrut(5),
            SwingUtils.makeFieldPanel("Monitored Entity Filter", 125, meRegexCombo),
            SwingUtils.makeFieldPanel("Package Filter", 125, packageRegexCombo),
            SwingUtils.makeFieldPanel("Table Filter", 125, tableRegexCombo),
            Box.createVerticalStrut(5));

      JPanel contentPanel = new JPanel();
      contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.PAGE_AXIS));

      contentPanel.add(SwingUtils.makeRaisedPanel("Set the filter regular expressions:", controlPanel));
      contentPanel.add(Box.createVerticalStrut(10));
      contentPanel.add(SwingUtils.makeButtonPanel(this, 10, setButton, clearButton, cancelButton));
      contentPanel.add(Box.createVerticalStrut(10));

      setContentPane(contentPanel);

      setButton.setMnemonic('S');
      clearButton.setMnemonic('C');
   }

   public boolean isOK()
   {
      return ok;
   }

   /**
    * Returns the text as entered, or null when the field is blank. It is not checked as a regular
    * expression here.
    */
   public String getMonitoredEntityPattern()
   {
      return (String)meRegexCombo.getSelectedItem();
   }

   public void setMonitoredEntityPattern(String pattern)
   {
      meRegexCombo.setSelectedItem(pattern);
   }

   public String getPackagePattern()
   {
      return (String)packageRegexCombo.getSelectedItem();
   }

   public void setPackagePattern(String pattern)
   {
      packageRegexCombo.setSelectedItem(pattern);
   }

   public String getTablePattern()
   {
      return (String)tableRegexCombo.getSelectedItem();
   }

   public void setTablePattern(String pattern)
   {
      tableRegexCombo.setSelectedItem(pattern);
   }

   public void actionPerformed(ActionEvent e)
   {
      if (e.getSource() == setButton)
      {
         close(true);
      }
      else if (e.getSource() == clearButton)
      {
         meRegexCombo.setSelectedIndex(-1);
         packageRegexCombo.setSelectedIndex(-1);
         tableRegexCombo.setSelectedIndex(-1);
         close(true);
      }
      else if (e.getSource() == cancelButton)
      {
         close(false);
      }
   }

   private void close(boolean ok)
   {
      this.ok = ok;
      // Hiding keeps the dialog and its entries for the next showDialog.
      setVisible(false);
   }

   /**
    * Opens a test frame with sample names. It calls setVisible directly, so showDialog's centring
    * and reset are skipped.
    */
   public static void main(String[] args)
   {
      SwingUtils.tweakPLAF();

      final JFrame f = new JFrame("Test Filter Dialog");
      f.setBounds(200, 200, 800, 600);
      f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      f.getRootPane().registerKeyboardAction(new AbstractAction ()
      {
         public void actionPerformed(ActionEvent e)
         {
            System.exit(0);
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

      JPanel panel = new JPanel(new FlowLayout());
      JButton button = null;
      button = new JButton(new AbstractAction("Connect...")
      {
         public void actionPerformed(ActionEvent e)
         {
            new FilterDialog(f, new String[] {"testhost1", "testhost2_sql2005_sqlserver"},
                  new String[] {"sqlserver_spotlight", "windows", "winregistry"},
                  new String[] {"sqlblockedprocesses", "logicaldisks", "memory"}).setVisible(true);
         }
      });
      panel.add(button);

      f.setContentPane(panel);
      f.setVisible(true);
   }
}
