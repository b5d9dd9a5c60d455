/*
 * Shows a modal dialog that collects SQL Server connection details and a playback time range, and
 * remembers up to ten recent connections in GlobalSettings. The constructor builds the controls,
 * loads the saved connections, fills the fields from the newest one and then blocks in setVisible
 * until the dialog is disposed. Only OK with valid fields saves the current connection to the head
 * of the recent list and sets isOK to true. The caller then reads getConnectionProperties,
 * getStartTime and getEndTime. The instance combo is filled in order from recentConnections, so a
 * selected combo index is used to look up the same record there.
 */
package com.raldaro.adk.aardvark.tools.playback;

import com.raldaro.adk.aardvark.GlobalSettings;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.data.store.playback.SQLServerConnectionPool.ConnectionProperty;
import com.raldaro.adk.runtime.service.concurrency.ScheduleFactory;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * A Dialog for the user to enter a SQL Server connection and database.
 */
public class ConnectionDialog extends JDialog implements ActionListener
{
   /**
    * Preset lengths for the Quick Time combo. A preset sets the end time to now and the start time
    * to now minus its duration, so LAST_HOUR picked at 14:00 gives 13:00 to 14:00.
    */
   private enum QuickTime
   {
      LAST_HOUR(ScheduleFactory.HOUR_MILLISECONDS),
      LAST_DAY(ScheduleFactory.DAY_MILLISECONDS),
      LAST_WEEK(ScheduleFactory.WEEK_MILLISECONDS);

      private long duration;

      private QuickTime(long duration)
      {
         this.duration = duration;
      }

      public long getDuration()
      {
         return duration;
      }
   }

   /**
    * Joins the six fields of a saved connection: instance, database, Windows-auth flag, user name,
    * password (saved empty) and quick-time name. No field may contain it, or splitting shifts every
    * later field.
    */
   private static final String SEPARATOR = "~~";

   /**
    * Set only by close. It is true only after OK has passed validateFields.
    */
   private boolean ok = false;

   /**
    * Saved connection records joined with SEPARATOR, newest first.
    */
   private List<String> recentConnections;

   private final JComboBox<String> instanceCombo = new JComboBox<String>();
   private final JTextField databaseText = new JTextField("SpotlightPlaybackDatabase");
   private final JCheckBox windowsAuthCheck = new JCheckBox("", false);
   private final JTextField usernameText = new JTextField();
   private final JPasswordField passwordText = new JPasswordField();
   /**
    * Not final because initUI builds it with a leading blank entry.
    */
   private JComboBox<QuickTime> quickTimeCombo;
   private final JTextField startTimeText = new JTextField();
   private final JTextField endTimeText = new JTextField();

   private final JButton okButton = new JButton("OK");
   private final JButton cancelButton = new JButton("Cancel");

   public ConnectionDialog(Frame owner, long startTime, long endTime)
   {
      super(owner, "Connect to a Playback Database", true);

      // initUI must run first, because loading the saved connections selects combo entries and
      // fills fields that initUI creates.
      initUI();
      loadRecentConnections();

      // When no preset is selected after loading, for example with no saved connections or a saved
      // CUSTOM range, the caller's times fill the fields. When a preset is selected,
      // setConnectionDetails has already set times relative to now.
      if (quickTimeCombo.getSelectedIndex() < 0)
         setTimes(startTime, endTime);

      pack();
      setResizable(false);
      SwingUtils.centreDialog(owner, this);

      // Escape key is same as Cancel
      getRootPane().registerKeyboardAction(new AbstractAction ()
      {
         public void actionPerformed(ActionEvent e)
         {
            close(false);
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

      // Enter key is same as OK
      getRootPane().setDefaultButton(okButton);

      // On a modal dialog this call blocks until close disposes it, so isOK and the getters hold
      // the final values once the constructor returns.
      setVisible(true);
   }

   private void initUI()
   {
      selectWinAuth(true); // default to windows auth enabled

      windowsAuthCheck.addItemListener(new ItemListener ()
      {
         public void itemStateChanged(ItemEvent evt)
         {
            selectWinAuth(evt.getStateChange() == ItemEvent.SELECTED);
         }
      });

      // A leading null gives the combo a blank entry that selects no preset. The three presets
      // give four entries.
      QuickTime[] quickTimes = new QuickTime[QuickTime.values().length + 1];
      quickTimes[0] = null;
      System.arraycopy(QuickTime.values(), 0, quickTimes, 1, QuickTime.values().length);
      quickTimeCombo = new JComboBox<QuickTime>(quickTimes);
      quickTimeCombo.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            QuickTime quickTime = (QuickTime)quickTimeCombo.getSelectedItem();
            // Choosing the blank entry leaves the time fields as they are, so custom times the
            // user typed are kept.
            if (quickTime != null)
            {
               long endTime = System.currentTimeMillis();
               long startTime = endTime - quickTime.getDuration();
               setTimes(startTime, endTime);
            }
         }
      });

      JPanel controlPanel = SwingUtils.makePanel(BoxLayout.PAGE_AXIS, true, Box.createVerticalStrut(5),
            SwingUtils.makeFieldPanel("SQL Server instance", 125, instanceCombo),
            SwingUtils.makeFieldPanel("Database name", 125, databaseText),
            SwingUtils.makeFieldPanel("Windows authentication?", 125, windowsAuthCheck),
            SwingUtils.makeFieldPanel("User name", 125, usernameText),
            SwingUtils.makeFieldPanel("Password", 125, passwordText), Box.createVerticalStrut(5),
            SwingUtils.makeFieldPanel("Start Time", 125, startTimeText),
            SwingUtils.makeFieldPanel("End Time", 125, endTimeText), Box.createVerticalStrut(5),
            SwingUtils.makeFieldPanel("Quick Time", 125, quickTimeCombo), Box.createVerticalStrut(5));

      JPanel contentPanel = new JPanel();
      contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.PAGE_AXIS));

      contentPanel.add(SwingUtils.makeRaisedPanel("Enter the connection details:", controlPanel));
      contentPanel.add(Box.createVerticalStrut(10));
      contentPanel.add(SwingUtils.makeButtonPanel(this, 10, okButton, cancelButton));
      contentPanel.add(Box.createVerticalStrut(10));
      contentPanel.add(Box.createGlue());

      setContentPane(contentPanel);

      instanceCombo.addActionListener(new ActionListener ()
      {
         public void actionPerformed(ActionEvent e)
         {
            // A typed instance name that is not in the list gives index -1, so the other fields
            // are not overwritten.
            if (instanceCombo.getSelectedIndex() >= 0)
               setConnectionDetails(recentConnections.get(instanceCombo.getSelectedIndex()));
         }
      });
      // Editable, so a new instance can be typed. getSelectedItem then returns the typed text.
      instanceCombo.setEditable(true);
   }

   public boolean isOK()
   {
      return ok;
   }

   public void actionPerformed(ActionEvent e)
   {
      // If validation fails the dialog stays open with the error shown. Cancel closes without any
      // checks.
      if (e.getSource() == okButton)
      {
         if (validateFields())
         {
            saveRecentValues();
            close(true);
         }
      }
      else if (e.getSource() == cancelButton)
      {
         close(false);
      }
   }

   /**
    * Keeps each instance at most once, with the last used first. Saving A on [B, A, C] gives [A,
    * B, C].
    */
   private void saveRecentValues()
   {
      // remove current instance from the recent connections list
      String currentInstance = (String)instanceCombo.getSelectedItem();
      int index = -1;
      // Stops at the first match, so at most one old record is removed.
      for (int n = 0; index < 0 && n < recentConnections.size(); n++)
      {
         // Matching includes the separator, so instance "srv" does not match a record for "srv2".
         if (recentConnections.get(n).startsWith(currentInstance + SEPARATOR))
            index = n;
      }

      if (index >= 0)
         recentConnections.remove(index);

      // add the current instance to the head of the recent connections list
      String quickTime = (quickTimeCombo.getSelectedIndex() < 0) ? "CUSTOM" : ((QuickTime)quickTimeCombo.getSelectedItem()).name();
      // The field order must match the indexes setConnectionDetails reads: instance, database,
      // Windows-auth flag, user name, an empty password field, then the quick-time name.
      recentConnections.add(0, instanceCombo.getSelectedItem() + SEPARATOR + databaseText.getText()
            + SEPARATOR + windowsAuthCheck.isSelected() + SEPARATOR + usernameText.getText()
            + SEPARATOR + "" + SEPARATOR
            + quickTime);

      // store the values back into the global settings
      for (int n = 0; n < recentConnections.size(); n++)
         GlobalSettings.setValue("LastPlaybackConnection" + n, recentConnections.get(n));
   }

   private void loadRecentConnections()
   {
      // load up to 10 recent connections from the global settings
      recentConnections = new ArrayList<String>(10);
      // Empty or missing keys are skipped, so gaps in the numbering close up in the list.
      for (int n = 0; n < 10; n++)
      {
         String connection = GlobalSettings.getValue("LastPlaybackConnection" + n);
         if (!Strings.isNullOrEmpty(connection))
            recentConnections.add(connection);
      }

      // set recent instances into the combo box
      int index = 0;
      String[] instances = new String[recentConnections.size()];
      for (String connection : recentConnections)
      {
         // split treats its argument as a regular expression. "~~" has no special characters, so
         // it matches literally.
         String[] fields = connection.split(SEPARATOR);
         if (fields.length > 0)
            instances[index++] = fields[0];
      }
      instanceCombo.setModel(new DefaultComboBoxModel<String>(instances));

      // The newest record fills all fields.
      if (instances.length > 0)
      {
         instanceCombo.setSelectedIndex(0);
         setConnectionDetails(recentConnections.get(0));
      }
   }

   private void setConnectionDetails(String details)
   {
      // Empty fields inside a record survive the split, for example "srv~~db~~true~~~~~~LAST_DAY"
      // gives six fields with an empty user name and password. Fewer than six fields throws
      // IllegalArgumentException.
      String[] fields = details.split(SEPARATOR);
      if (fields.length < 6)
         throw new IllegalArgumentException("invalid connection details: " + details);

      databaseText.setText(fields[1]);
      selectWinAuth(Boolean.parseBoolean(fields[2]));
      usernameText.setText(fields[3]);
      // Saved records hold an empty password, so a restored connection needs it typed again.
      passwordText.setText(fields[4]);

      // A stored preset recomputes the times from now. Any other name clears the selection and
      // leaves the time fields unchanged.
      QuickTime quickTime = CollectionUtils.findEnum(QuickTime.class, fields[5]);
      if (quickTime != null)
      {
         quickTimeCombo.setSelectedItem(quickTime);
         long now = System.currentTimeMillis();
         setTimes(now - quickTime.getDuration(), now);
      }
      else
         quickTimeCombo.setSelectedIndex(-1);
   }

   /**
    * User name and password apply only without Windows authentication, so they are disabled, not
    * cleared; the user name is still saved.
    */
   private void selectWinAuth(boolean selected)
   {
      windowsAuthCheck.setSelected(selected);
      usernameText.setEnabled(!selected);
      passwordText.setEnabled(!selected);
   }

   /**
    * Uses the same format that getStartTime and getEndTime parse, so the values round-trip.
    */
   private void setTimes(long startTime, long endTime)
   {
      startTimeText.setText(PlaybackBrowser.FORMAT_WITH_YEAR.format(new Date(startTime)));
      endTimeText.setText(PlaybackBrowser.FORMAT_WITH_YEAR.format(new Date(endTime)));
   }

   private void close(boolean ok)
   {
      this.ok = ok;
      // Disposing ends the modal wait in the constructor.
      dispose();
   }

   private boolean validateFields()
   {
      // Collects every problem so that all of them are shown together in one message, one per
      // line. The password and the time fields are not checked.
      List<String> errors = new ArrayList<String>();

      if (Strings.isNullOrEmpty((String)instanceCombo.getSelectedItem()))
         errors.add("Database instance must be specified.");
      if (Strings.isNullOrEmpty(databaseText.getText()))
         errors.add("Database name must be specified.");
      if (!windowsAuthCheck.isSelected())
      {
         if (Strings.isNullOrEmpty(usernameText.getText()))
            errors.add("Select Windows authentication or enter a user name.");
      }

      boolean valid = errors.isEmpty();
      if (!valid)
      {
         String message = Strings.join("\n", errors.toArray(new String[errors.size()])).toString();
         JOptionPane.showMessageDialog(this,
               message,
               "Connection details are not valid",
               JOptionPane.ERROR_MESSAGE);
      }

      return valid;
   }

   /**
    * Splits the instance at a backslash, so "dbhost\SQL2019" gives HOST dbhost and INSTANCE
    * SQL2019, while "dbhost" alone sets no INSTANCE. User name and password are added only without
    * Windows authentication.
    */
   public Map<String, String> getConnectionProperties()
   {
      Map<String, String> properties = new HashMap<String, String>();
      properties.put(ConnectionProperty.ENABLED.getPropertyName(), Boolean.toString(true));

      // "\\\\" is the regular expression for one literal backslash.
      String[] tokens = ((String)instanceCombo.getSelectedItem()).split("\\\\");
      properties.put(ConnectionProperty.HOST.getPropertyName(), tokens[0]);
      if (tokens.length > 1)
         properties.put(ConnectionProperty.INSTANCE.getPropertyName(), tokens[1]);
      properties.put(ConnectionProperty.DATABASENAME.getPropertyName(), databaseText.getText());
      boolean winAuth = windowsAuthCheck.isSelected();
      properties.put(ConnectionProperty.INTEGRATED_SECURITY.getPropertyName(), Boolean.toString(winAuth));
      if (!winAuth)
      {
         properties.put(ConnectionProperty.USERNAME.getPropertyName(), usernameText.getText());
         properties.put(ConnectionProperty.PASSWORD.getPropertyName(), new String(passwordText.getPassword()));
      }

      return properties;
   }

   public long getStartTime()
   {
      long time = 0;
      try
      {
         time = PlaybackBrowser.FORMAT_WITH_YEAR.parse(startTimeText.getText()).getTime();
      }
      catch (ParseException e)
      {
         // Text that does not parse falls back to the current time instead of failing. getEndTime
         // does the same.
         time = System.currentTimeMillis();
      }
      return time;
   }

   public long getEndTime()
   {
      long time = 0;
      try
      {
         time = PlaybackBrowser.FORMAT_WITH_YEAR.parse(endTimeText.getText()).getTime();
      }
      catch (ParseException e)
      {
         time = System.currentTimeMillis();
      }
      return time;
   }

   /**
    * Opens a test frame whose button shows the dialog with a range from the epoch to now. Escape
    * exits the program.
    */
   public static void main(String[] args)
   {
      SwingUtils.tweakPLAF();

      final JFrame f = new JFrame("Test ConnectionDialog");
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
            new ConnectionDialog(f, 0, System.currentTimeMillis());
         }
      });
      panel.add(button);

      f.setContentPane(panel);
      f.setVisible(true);
   }
}
