/*
 * Swing panel that shows runtime statistics from statistic providers in three views: a tree of
 * name levels, a table of the selected node's values, and a list of watched values. A daemon
 * thread checks every 100 ms whether the shared nextRefresh time has passed. When it has, setView
 * sends a "monitor" control command naming the enabled providers, either over the ConnectManager
 * connection or straight to a Launcher. Replies reach processMessage, which reschedules the next
 * request and passes the providers element to processProviders on the event thread, where allStats
 * and the tree are rebuilt from scratch. Snapshots can also be loaded from XML or name=value files
 * through init(File), and saved back as XML.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.Launcher;
import com.raldaro.adk.RuntimeStatisticsProvider;
import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.GlobalSettings;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.JFloatOverButton;
import com.raldaro.adk.aardvark.ui.swing.LabelToolTipHandler;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.TableStateHandler;
import com.raldaro.adk.aardvark.ui.swing.TableToolTipHandler;
import com.raldaro.adk.aardvark.ui.swing.TreeStateHandler;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.DiagnosticServerEnvironment;
import com.raldaro.adk.configuration.Singleton;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessCollector;
import com.raldaro.adk.runtime.collector.script.ScriptCollector;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.collection.SortedLinkedList;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;
import com.raldaro.adk.util.security.Role;
import com.raldaro.adk.util.xml.XMLHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.CompoundHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * The listener methods are registered on specific components in createTreePanel and
 * createStatsPanel. actionPerformed and the list valueChanged tell their sources apart by
 * identity.
 */
public class MonitoringPanel
  extends WorkAreaPanel
  implements MessageListener, WorkArea.ClosureListener, Runnable, TreeSelectionListener, ItemListener, ActionListener, ListSelectionListener
{
  /**
   * Column 0 holds the watch toggle icon, column 1 the statistic name and column 2 its value.
   */
  private static final String[] STAT_COLUMN_NAMES = new String[] { "", "Statistic", "Value" };

  private static final String BASE_SELECTED_TEXT = "Statistics for: ";
  private static final String BASE_DETAILS_TEXT = "Details for: ";

  /**
   * Intervals in seconds, paired index by index with REFRESH_RATES_TEXT, so the combo's selected
   * index picks from both arrays.
   */
  private static final int[] REFRESH_RATES = { 1, 5, 10, 15, 30, 60, 300 };
  private static final String[] REFRESH_RATES_TEXT = { "1 second", "5 seconds", "10 seconds", "15 seconds", "30 seconds", "1 minute", "5 minutes" };
  /**
   * Index 5 gives 60 * 1000 = 60000 ms, which matches the "1 minute" entry that createTreePanel
   * selects at startup.
   */
  private static final long DEFAULT_REFRESH_RATE = REFRESH_RATES[5] * 1000l;

  private static final String SAVE_TITLE = "Save Monitor Statistics";
  private static final Log log = new Log(MonitoringPanel.class.getName());

  private final WorkArea workArea;
  private final List<Action> actionList = new ArrayList<Action>();

  /**
   * Read by the polling loop in run. It is volatile so that a false written by pause or
   * dialogClosed on another thread ends the loop.
   */
  private volatile boolean running = false;
  private Thread upThread;
  /**
   * Epoch millis at which run next sends a request. It is written by run, processMessage and
   * itemStateChanged, which can run on different threads.
   */
  private final AtomicLong nextRefresh = new AtomicLong();

  /**
   * Maps each full statistic name (provider, bullet, property) to its latest value.
   * processProviders clears and refills it; the watched table and saveStats read it.
   */
  private final Map<String, String> allStats = new HashMap<String, String>();
  private long refreshRate = DEFAULT_REFRESH_RATE;
  /**
   * Both stay null while CSV logging is off; btnLogging sets and clears them together.
   */
  private File csvLogFile;
  private PrintStream csvLogWriter;

  /**
   * Lower-cased text of the highlight field. When it is null or empty, no row is highlighted.
   */
  private String highlightString;
  /**
   * Used by setView only when there is no connection, so requests are answered in process.
   */
  private Launcher launcher = null;

  /**
   * Hidden root whose children are the top-level nodes. They are rebuilt on every update.
   */
  private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Agent stats");
  private final JTree tree = new JTree(root, false);
  private final TreeStateHandler treeStateHandler = new TreeStateHandler(this.tree);
  private final ProviderTableModel providerTableModel = new ProviderTableModel();
  private final JTable providerTable = new JTable(providerTableModel);
  private final JButton btnAllProviders = new JButton("All");
  private final JButton btnNoProviders = new JButton("None");
  private final JLabel lblSelectedStats = new JLabel(BASE_SELECTED_TEXT);
  private final StatsTableModel mdlStats = new StatsTableModel();
  private final JXTable tblStats = new JXTable(mdlStats);
  private final TableStateHandler statsStateHandler = new TableStateHandler(this.tblStats, 1);
  private final WatchedStatsTableModel mdlWatchedStats = new WatchedStatsTableModel();
  private final JTable tblWatchedStats = new JTable(mdlWatchedStats);
  private final TableStateHandler watchedStatsStateHandler = new TableStateHandler(this.tblWatchedStats, 1);
  private final JComboBox<String> cmbRefreshRates = new JComboBox<String>(REFRESH_RATES_TEXT);
  private final JTextField txtHighlight = new JTextField(44);
  private final JButton btnLogging = new JButton("Log");
  private final JTextField txtLogFile = new JTextField("off");
  private final JLabel lblDetails = new JLabel(BASE_DETAILS_TEXT);
  private final JTextArea txtDetails = new JTextArea();

  /**
   * Backs the statistics table. Row order comes from the keys list, which is given a
   * case-insensitive comparator, while values are looked up in the stats map.
   */
  private static class StatsTableModel extends AbstractTableModel
  {
    protected Map<String, String> stats = new LinkedHashMap<String, String>();
    protected List<String> keys = new SortedLinkedList<String>(String.CASE_INSENSITIVE_ORDER);

    public int getColumnCount()
    {
      return STAT_COLUMN_NAMES.length;
    }

    public int getRowCount()
    {
      return keys.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
      // Out-of-range coordinates give null instead of an exception.
      if ((rowIndex < 0) || (rowIndex >= getRowCount()) || (columnIndex >= getColumnCount()))
        return null;

      try
      {
        Object key = keys.get(rowIndex);
        switch (columnIndex)
        {
          case 0:
            // The constant TRUE renders as the eye icon through setupTable's Boolean renderer. It
            // marks each row as one that a click can add to the watch list.
            return Boolean.TRUE;
          case 1:
            return key;
          case 2:
            return stats.get(key);
          default:
            return null;
        }
      }
      catch (Exception exception)
      {
        return null;
      }
    }

    @Override
    public String getColumnName(int colIndex)
    {
      return STAT_COLUMN_NAMES[colIndex];
    }

    @Override
    public Class<?> getColumnClass(int colIndex)
    {
      switch (colIndex)
      {
        case 0:
          return Boolean.class;
        case 1: // fall through
        case 2:
          return String.class;
        default:
          return Object.class;
      }
    }

    /**
     * Replaces the whole content. A null map leaves the table empty, which is how a cleared tree
     * selection is shown.
     */
    public void resetStats(Map<String, String> newStats)
    {
      keys.clear();
      stats.clear();
      if (newStats != null)
      {
        keys.addAll(newStats.keySet());
        stats.putAll(newStats);
      }
      super.fireTableDataChanged();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      return false;
    }
  }

  /**
   * Non-static so it can read the panel's allStats and toggle removeAllWatchedStatsAction. Its
   * keys are full statistic names, and it keeps no values of its own.
   */
  private class WatchedStatsTableModel extends StatsTableModel
  {
    private WatchedStatsTableModel()
    {
      super();
    }

    public void addWatchedStat(String fullName)
    {
      // The remove-all action is enabled when the list is empty before a request, and this check
      // runs before the duplicate test.
      if (keys.isEmpty())
      {
        removeAllWatchedStatsAction.setEnabled(true);
      }
      if (!keys.contains(fullName))
      {
        keys.add(fullName);
        // Sorts with natural String order after each insert.
        Collections.sort(keys);
        super.fireTableDataChanged();
      }
    }

    /**
     * Unknown names change nothing in the list. The action is disabled once the list ends up
     * empty.
     */
    public void removeWatchedStat(String fullName)
    {
      if (keys.contains(fullName))
      {
        keys.remove(fullName);
        super.fireTableDataChanged();
      }
      if (keys.isEmpty())
      {
        removeAllWatchedStatsAction.setEnabled(false);
      }
    }

    public void removeAllWatchedStats()
    {
      keys.clear();
      super.fireTableDataChanged();
      removeAllWatchedStatsAction.setEnabled(false);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      if ((rowIndex >= getRowCount()) || (columnIndex >= getColumnCount()))
        return null;

      Object key = keys.get(rowIndex);
      switch (columnIndex)
      {
        case 0:
          // FALSE renders as the crossed icon, so a click on column 0 in the watched table removes
          // the watch.
          return Boolean.FALSE;
        case 1:
          return key;
        case 2:
          // Values are read live from allStats, so every update refreshes the watched rows. A name
          // missing from the latest update, for example one from a provider no longer collected,
          // shows as "<not collected>".
          String value = allStats.get(key);
          if (value == null)
          {
            value = "<not collected>";
          }
          return value;
        default:
          return null;
      }
    }

    /**
     * Called after each rebuild so watched values repaint and the remove-all action matches
     * whether the list has entries.
     */
    public void refresh()
    {
      super.fireTableDataChanged();
      removeAllWatchedStatsAction.setEnabled(!keys.isEmpty());
    }
  }

  /**
   * Tree user object for one level of a statistic name. A full name is split at any of the three
   * separator characters. fullName is the prefix up to this level, name is the segment after its
   * last separator, and props holds the statistics whose names end directly below this node.
   */
  @SuppressWarnings("rawtypes")
  private static class StatsNode implements Comparable<StatsNode>
  {
    /**
     * Any of these characters splits a full statistic name into levels. The bullet is the one
     * processNewStatistics inserts between provider and property.
     */
    private static final char STAT_NAME_SEPARATORS[] = new char[] { ':', '$', '\u2022' };

    private Map<String, String> props;
    private String name;
    protected String fullName;
    /**
     * The separator seen between this node's full name and its direct statistics. It is zero until
     * the first such statistic arrives.
     */
    protected char separator = 0;

    /**
     * For "P•a" the last separator is at index 1, so name is "a". A name with no separator keeps
     * the whole string as its name.
     */
    public StatsNode(String fullName)
    {
      this.fullName = fullName;
      int ndxLastSep = getLastSeparatorIndex(fullName);
      if (ndxLastSep != -1)
        name = fullName.substring(ndxLastSep + 1);
      else
        name = fullName;
      props = new LinkedHashMap<String, String>();
    }

    /**
     * Walks down from this node to the level that owns fullStatName, creating missing child nodes
     * in sorted position on the way, then stores the value. Trace for "P•a$b" at node "P": the
     * last separator is '$' at index 3, so statName is "b". The prefix "P•a" differs from "P", so
     * the next separator from index 2 is found at 3, and child "P•a" is found or created. The
     * recursive call sees a matching prefix, records '$' and stores b.
     */
    public void processStat(final DefaultMutableTreeNode treeNode, final String fullStatName, final String value)
    {
      int ndxStatName = getLastSeparatorIndex(fullStatName);
      // A name without any separator cannot be split into a node and a statistic.
      if (ndxStatName == -1)
        throw new IllegalArgumentException("Invalid fullStatName: " + fullStatName);

      final String statName = fullStatName.substring(ndxStatName + 1);
      // The comparison ignores case, so names that differ only in case share one node.
      if (!fullName.equalsIgnoreCase(fullStatName.substring(0, ndxStatName)))
      {
        // Looks for the separator that ends the next level, starting past this node's prefix and
        // the one character after it. If none is found, the name does not fit below this node.
        int ndxNextSep = getSeparatorIndex(fullStatName, fullName.length() + 1);
        if (ndxNextSep == -1)
          throw new IllegalArgumentException("Invalid fullStatName: " + fullStatName);

        String targetFullName = fullStatName.substring(0, ndxNextSep);
        StatsNode childStatsNode = null;
        DefaultMutableTreeNode childTreeNode = null;
        DefaultMutableTreeNode tempTreeNode;
        StatsNode tempStatsNode;

        // Children are matched by full name, ignoring case, and the first match is reused.
        Enumeration<?> enumer = treeNode.children();
        while (enumer.hasMoreElements())
        {
          tempTreeNode = (DefaultMutableTreeNode)enumer.nextElement();
          tempStatsNode = (StatsNode)tempTreeNode.getUserObject();
          if ((tempStatsNode != null) && tempStatsNode.getFullName().equalsIgnoreCase(targetFullName))
          {
            childStatsNode = tempStatsNode;
            childTreeNode = tempTreeNode;
            break;
          }
        }

        if (childStatsNode == null)
        {
          childStatsNode = new StatsNode(targetFullName);
          childTreeNode = new DefaultMutableTreeNode(childStatsNode);
          SwingUtils.insertSorted(treeNode, childTreeNode);
        }
        childStatsNode.processStat(childTreeNode, fullStatName, value);
      }
      else
      {
        // Only the first separator is kept, so getSeparator reports the character that came with
        // the node's first direct statistic.
        if (separator == 0)
        {
          separator = fullStatName.charAt(ndxStatName);
        }
        props.put(statName, value);
      }
    }

    public String getFullName()
    {
      return fullName;
    }

    public String getName()
    {
      return name;
    }

    public Map<String, String> getProps()
    {
      return props;
    }

    @Override
    public String toString()
    {
      return name;
    }

    /**
     * Orders nodes by short name, ignoring case. A null argument, or one whose name is null, makes
     * this node compare as smaller.
     */
    @Override
    public int compareTo(StatsNode o)
    {
      if (this == o)
        return 0;
      if ((o == null) || (o.name == null))
        return -1;
      return name.compareToIgnoreCase(o.name);
    }

    @Override
    public boolean equals(Object o)
    {
      if (this == o)
        return true;
      if (!(o instanceof StatsNode))
        return false;
      return fullName.equalsIgnoreCase(((StatsNode)o).fullName);
    }

    @Override
    public int hashCode()
    {
      int result = 17;
      result = result * 37 + ((fullName == null) ? 0 : fullName.hashCode());
      return result;
    }

    /**
     * Parses the given string and returns the index of the first character from STAT_NAME_SEPARATORS found in the given string. The entire given String is searched.
     *
     * @param fullStatName
     * @return the index of the first separator found or -1 if a separator wasn't found
     */
    protected static int getSeparatorIndex(String fullStatName)
    {
      int index = -1;
      int ndx;
      for (int i = 0; i < STAT_NAME_SEPARATORS.length; i++)
      {
        ndx = fullStatName.indexOf(STAT_NAME_SEPARATORS[i]);
        if (ndx != -1)
        {
          // Keeps the smallest index over all separator characters. For "x$y:z", '$' at 1 and ':'
          // at 3 give 1.
          index = (index == -1) ? ndx : Math.min(index, ndx);
        }
      }
      return index;
    }

    /**
     * Parses the given string starting at the given fromIndex and returns the index of the first character from STAT_NAME_SEPARATORS found in the given string.
     *
     * @param fullStatName
     * @param fromIndex
     * @return the index of the first separator found or -1 if a separator wasn't found
     */
    protected static int getSeparatorIndex(String fullStatName, int fromIndex)
    {
      int index = -1;
      int ndx;
      for (int i = 0; i < STAT_NAME_SEPARATORS.length; i++)
      {
        ndx = fullStatName.indexOf(STAT_NAME_SEPARATORS[i], fromIndex);
        if (ndx != -1)
        {
          index = (index == -1) ? ndx : Math.min(index, ndx);
        }
      }
      return index;
    }

    /**
     * Parses the given string and returns the index of the last character from STAT_NAME_SEPARATORS found in the given string. The entire given String is searched.
     *
     * @param fullStatName
     * @return the index of the last separator found or -1 if a separator wasn't found
     */
    protected static int getLastSeparatorIndex(String fullStatName)
    {
      int index = -1;
      int ndx;
      for (int i = 0; i < STAT_NAME_SEPARATORS.length; i++)
      {
        ndx = fullStatName.lastIndexOf(STAT_NAME_SEPARATORS[i]);
        if (ndx != -1)
        {
          // Keeps the largest index instead. For "x$y:z" this gives 3.
          index = (index == -1) ? ndx : Math.max(index, ndx);
        }
      }
      return index;
    }

    /**
     * Falls back to '.' for a node with no direct statistics. tableWatchingEdited and the details
     * label use this value to join names.
     */
    public char getSeparator()
    {
      return (separator != 0) ? separator : '.';
    }
  }

  /**
   * Field initializers, including the three actions, run before this body, so the actions already
   * exist when they are added to actionList.
   */
  public MonitoringPanel(WorkArea area)
  {
    super();
    this.workArea = area;

    initUI();

    actionList.add(refreshAction);
    actionList.add(pauseAction);
    actionList.add(saveAction);
  }

  /**
   * The launcher is used by setView only when ConnectManager has no connection.
   */
  public MonitoringPanel(WorkArea area, Launcher launcher)
  {
    this(area);

    this.launcher = launcher;
  }

  public List<Action> getPanelActions()
  {
    return actionList;
  }

  /**
   * With a live connection, the panel subscribes for replies and starts the polling thread.
   * setView then sends the first request at once, or passes it to the launcher. Registering as a
   * closure listener lets dialogClosed undo this setup.
   */
  public void init()
  {
    if (ConnectManager.getConnection() != null)
    {
      ConnectManager.getConnection().addMessageListener(this);
      resume();
    }
    workArea.addClosureListener(this);
    setView();
  }

  /**
   * Loads a saved snapshot instead of live data. The extension decides the format, compared
   * case-insensitively, and anything not ending in ".xml" is read as name=value lines.
   */
  public void init(final File statsFile)
  {
    if (statsFile.getName().toLowerCase().endsWith(".xml"))
    {
      initXMLFile(statsFile);
    }
    else
    {
      initNameValueFile(statsFile);
    }
  }

  private void initXMLFile(final File statsFile)
  {
    try
    {
      // The document root may be the providers element itself or hold one as a direct child. Any
      // failure, including a missing element, is logged and shown in an error dialog instead of
      // being thrown.
      final Document doc = XMLHelper.build(statsFile, false);
      Element providersElement = doc.getRootElement();
      if (providersElement != null && !providersElement.getName().equalsIgnoreCase("providers"))
        providersElement = providersElement.getChild("providers");
      if (providersElement == null)
        throw new ADKException("tried to import a stats file with no <providers> element");
      processProviders(providersElement);
    }
    catch (Exception e)
    {
      String msg = "Failed to process stats file: " + statsFile.getAbsolutePath();
      log.error(msg, e);
      Dialogs.showErrorDialog(workArea.getDialogParent(), msg, e, "View Monitor Snapshot");
    }
  }

  /**
   * Converts name=value lines into the same providers/provider/properties/property structure that
   * the XML reader and live replies use, then passes it to processProviders.
   */
  private void initNameValueFile(final File statsFile)
  {
    final Element providersElement = new Element("providers");
    String providerName = null;
    Element propertiesElement = null;
    BufferedReader br = null;

    try
    {
      boolean done = false;
      String line = null;
      int lineNumber = 0;
      int parseErrorCount = 0;
      final StringBuilder parseErrors = new StringBuilder();
      br = new BufferedReader(new FileReader(statsFile));
      while (!done)
      {
        if ((line = br.readLine()) == null)
        {
          done = true;
        }
        else
        {
          // Blank lines are skipped but still counted, so error messages give the file's physical
          // line numbers.
          line = line.trim();
          ++lineNumber;
          if (line.length() == 0)
            continue;
          // The regex needs whitespace before '=' and splits only at the first match.
          // "ThreadService.active = 5" gives "ThreadService.active" and "5", while "a=5" stays one
          // token and is reported as corrupt.
          final String[] lineTokens = line.split("\\s+=\\s*", 2);
          if ((lineTokens.length == 2) && !Strings.isNullOrEmpty(lineTokens[0]))
          {
            // The key splits at its first '.', giving provider "ThreadService" and property
            // "active". Both parts must be non-empty.
            final String[] keyTokens = lineTokens[0].split("\\.", 2);
            if ((keyTokens.length == 2) && !Strings.isNullOrEmpty(keyTokens[0]) && !Strings.isNullOrEmpty(keyTokens[1]))
            {
              // A new provider element starts whenever the prefix differs from the previous
              // line's. Lines of one provider that are not adjacent therefore produce separate
              // provider elements.
              if ((propertiesElement == null) || !keyTokens[0].equals(providerName))
              {
                providerName = keyTokens[0];
                final Element providerElement = new Element("provider");
                providerElement.setAttribute("name", providerName);
                providersElement.addContent(providerElement);
                propertiesElement = new Element("properties");
                providerElement.addContent(propertiesElement);
              }
              final Element propertyElement = new Element("property");
              propertyElement.setAttribute("name", keyTokens[1]);
              propertyElement.setText(lineTokens[1]);
              propertiesElement.addContent(propertyElement);
            }
            else
            {
              parseErrors.append("Corrupt key data on line " + lineNumber).append(".\n");
              // Reading stops once the error count passes 10, that is, on the eleventh bad line.
              // Lines parsed before that are still shown.
              if (++parseErrorCount > 10)
                done = true;
            }
          }
          else
          {
            parseErrors.append("Corrupt data on line " + lineNumber).append(".\n");
            if (++parseErrorCount > 10)
              done = true;
          }
        }
      }
      // The partial data is displayed first, then all collected parse errors are reported in one
      // dialog.
      processProviders(providersElement);
      if (parseErrorCount > 0)
      {
        Dialogs.showErrorDialog(workArea.getDialogParent(), "Error reading the monitor data from the snapshot file.", parseErrors.toString(), "View Monitor Snapshot");
      }
    }
    catch (Exception e)
    {
      String msg = "Failed to process stats file: " + statsFile.getAbsolutePath();
      log.error(msg, e);
      Dialogs.showErrorDialog(workArea.getDialogParent(), msg, e, "View Monitor Snapshot");
    }
    finally
    {
      if (br != null)
      {
        try
        {
          br.close();
        }
        catch (IOException ioe)
        {}
      }
    }
  }

  /**
   * Polling loop for upThread. When the due time passes, it first pushes nextRefresh an hour
   * (3600000 ms) ahead so the request is not repeated every 100 ms while it waits. processMessage
   * sets the real next time, now plus refreshRate, when the reply arrives; without a reply, the
   * next request goes out an hour later. An interrupt from pause only cuts the sleep short, and
   * the loop ends on the running flag.
   */
  public void run()
  {
    while (running)
    {
      if (System.currentTimeMillis() >= nextRefresh.get())
      {
        nextRefresh.set(System.currentTimeMillis() + 3600000);
        setView();
      }
      try
      {
        Thread.sleep(100);
      }
      catch (Exception ex)
      {
        // ignore
      }
    }
  }

  /**
   * Undoes init: stops polling and removes the message listener from the connection if there still
   * is one.
   */
  public void dialogClosed(JPanel main)
  {
    workArea.removeClosureListener(this);
    running = false;
    if (upThread != null)
    {
      upThread.interrupt();
      upThread = null;
    }
    if (ConnectManager.getConnection() != null)
    {
      ConnectManager.getConnection().removeMessageListener(this);
    }
  }

  /**
   * Handles "monitor" replies and agent errors; other messages are ignored. Null is returned in
   * every branch, so no response goes back. The next refresh is scheduled before parsing, so a
   * malformed reply still resets the timer. Parsing failures other than ProcessMessageException
   * are wrapped in one.
   */
  public Message processMessage(Message msg) throws ProcessMessageException
  {
    if (msg.getMessageType().equals(MessageType.CONTROL_COMMAND) && msg.getProperty("Command").equals("monitor"))
    {
      nextRefresh.set(System.currentTimeMillis() + refreshRate);
      try
      {
        Element providersElement = msg.getXMLData().getChild("providers");
        if (providersElement == null)
          throw new ProcessMessageException("control command has no <providers> element", msg.toString());
        processProviders(providersElement);
      }
      catch (ProcessMessageException pme)
      {
        throw pme;
      }
      catch (Exception ex)
      {
        throw new ProcessMessageException("Failed to parse monitor message", ex);
      }
    }
    else if (msg.getMessageType().equals(MessageType.ERROR_RESPONSE))
    {
      Dialogs.showErrorDialog(this, msg, "Agent error");
    }
    return null;
  }

  /**
   * Refills the stats table with the selected node's direct statistics. statsStateHandler is asked
   * to save its state before the reset and restore it after. With no selection, the table empties
   * and the label shows only its base text.
   */
  public void valueChanged(TreeSelectionEvent e)
  {
    StatsNode statsNode = getSelectedNode();

    statsStateHandler.saveState();
    mdlStats.resetStats((statsNode != null) ? statsNode.getProps() : null);
    lblSelectedStats.setText(BASE_SELECTED_TEXT + ((statsNode != null) ? statsNode.fullName : ""));
    statsStateHandler.restoreState();
  }

  /**
   * JComboBox also fires a DESELECTED event for the old item; only SELECTED is acted on. Picking
   * "10 seconds" (index 2) gives 10 * 1000 = 10000 ms. A changed rate makes the next check due at
   * once and restarts the thread: pause stops it, then pauseAction sees running false, resumes and
   * shows "Pause" again, so a paused panel resumes as well.
   */
  public void itemStateChanged(ItemEvent e)
  {
    if (e.getStateChange() != ItemEvent.SELECTED)
      return;
    long refresh = (long)REFRESH_RATES[cmbRefreshRates.getSelectedIndex()] * 1000l;
    if (refresh != refreshRate)
    {
      refreshRate = refresh;
      nextRefresh.set(System.currentTimeMillis());
      pause();
      pauseAction.actionPerformed(null);
    }
  }

  /**
   * Handles the three buttons from createTreePanel. Log toggles CSV logging to statistics.csv, a
   * path relative to the working directory, and the file is truncated each time logging starts.
   * All and None set the collect flag of every known provider.
   */
  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    if (source == btnLogging)
    {
      try
      {
        if (csvLogWriter == null)
        {
          csvLogFile = new File("statistics.csv");
          csvLogWriter = new PrintStream(new FileOutputStream(csvLogFile, false));
          txtLogFile.setText(csvLogFile.getName());
        }
        else
        {
          csvLogWriter.close();
          csvLogWriter = null;
          csvLogFile = null;
          txtLogFile.setText("off");
        }
      }
      catch (FileNotFoundException ioException)
      {
        log.error("error on saving statistics to statistics.csv", ioException);
      }
    }
    else if (source == btnAllProviders)
    {
      providerTableModel.setAllProvidersStatus(Boolean.TRUE);
    }
    else if (source == btnNoProviders)
    {
      providerTableModel.setAllProvidersStatus(Boolean.FALSE);
    }
  }

  /**
   * Shows the selected row's full name and value in the details area. Row indexes are converted to
   * model indexes because the JXTable view may be sorted.
   */
  public void valueChanged(ListSelectionEvent e)
  {
    if (e.getSource() == tblStats.getSelectionModel())
    {
      int row = tblStats.getSelectedRow();
      if (row == -1)
      {
        lblDetails.setText(BASE_DETAILS_TEXT);
        txtDetails.setText("");
      }
      else
      {
        StatsNode node = getSelectedNode();
        if (node == null)
        {
          lblDetails.setText(BASE_DETAILS_TEXT);
          txtDetails.setText("");
        }
        else
        {
          // The full name is rebuilt as the node's full name, its separator and the statistic
          // name, for example "P•a" + '$' + "b".
          lblDetails.setText(BASE_DETAILS_TEXT + node.getFullName() + node.getSeparator() + mdlStats.getValueAt(tblStats.convertRowIndexToModel(row), 1));
          txtDetails.setText(String.valueOf(mdlStats.getValueAt(tblStats.convertRowIndexToModel(row), 2)));
        }
      }
    }
  }

  /**
   * Each call replaces the whole tree and allStats with what providersElement holds, so statistics
   * absent from it disappear until a later update brings them back. It can be reached from the
   * polling thread or from message delivery, so it reposts itself to the event thread before
   * touching Swing models.
   */
  private void processProviders(final Element providersElement)
  {
    if (!SwingUtilities.isEventDispatchThread())
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          processProviders(providersElement);
        }
      });
      return;
    }
    treeStateHandler.saveState();
    watchedStatsStateHandler.saveState();
    root.removeAllChildren();
    allStats.clear();
    for (Element providerElement : CollectionUtils.cast(providersElement.getChildren("provider"), Element.class))
    {
      String providerName = providerElement.getAttributeValue("name");
      // Providers present in the reply are marked as collecting, and an unknown name becomes a new
      // row in the provider table.
      providerTableModel.setProviderStatus(providerName, Boolean.TRUE);
      Element propertiesElement = providerElement.getChild("properties");
      if (propertiesElement == null)
      {
        log.warn("control command provider \"" + providerName + "\" has no <" + "properties" + "> element");
      }
      else
      {
        processNewStatistics(providerName, CollectionUtils.cast(propertiesElement.getChildren("property"), Element.class));
      }
    }
    ((DefaultTreeModel)tree.getModel()).nodeStructureChanged(root);
    treeStateHandler.restoreState();
    mdlWatchedStats.refresh();
    watchedStatsStateHandler.restoreState();
  }

  /**
   * All properties of one provider share one timestamp in the CSV log. Full names join provider
   * and property with the bullet, so provider "P" and property "a$b" give "P•a$b".
   */
  private void processNewStatistics(final String providerName, final List<Element> stats)
  {
    final long timestamp = System.currentTimeMillis();
    String statName;
    for (Element elmProperty : stats)
    {
      statName = providerName + StatsNode.STAT_NAME_SEPARATORS[2] + elmProperty.getAttributeValue("name");
      processStat(timestamp, statName, elmProperty.getTextTrim());
    }
  }

  /**
   * Records a statistic in allStats and, if enabled, the CSV log, then places it in the tree. The
   * top-level key is the text before the first separator of any kind, such as "P" for "P•a$b". Its
   * node is found among root's children by exact, case-sensitive name, or created in sorted
   * position, and StatsNode.processStat builds the levels below it.
   */
  private void processStat(long timestamp, final String fullName, final String value)
  {
    allStats.put(fullName, value);
    if (csvLogWriter != null)
    {
      // Each CSV line has the form timestamp,"name","value".
      csvLogWriter.println(timestamp + ",\"" + fullName + "\",\"" + value + "\"");
    }
    int keyNdx = StatsNode.getSeparatorIndex(fullName);
    String keyName = (keyNdx == -1) ? fullName : fullName.substring(0, keyNdx);

    DefaultMutableTreeNode treeNode = null;
    DefaultMutableTreeNode tempTreeNode;
    StatsNode statsNode = null;
    StatsNode tempStatsNode;

    Enumeration<?> enumer = root.children();
    while (enumer.hasMoreElements())
    {
      tempTreeNode = (DefaultMutableTreeNode)enumer.nextElement();
      tempStatsNode = (StatsNode)tempTreeNode.getUserObject();
      if ((tempStatsNode != null) && tempStatsNode.getName().equals(keyName))
      {
        statsNode = tempStatsNode;
        treeNode = tempTreeNode;
        break;
      }
    }

    if (statsNode == null)
    {
      statsNode = new StatsNode(keyName);
      treeNode = new DefaultMutableTreeNode(statsNode);
      SwingUtils.insertSorted(root, treeNode);
    }
    statsNode.processStat(treeNode, fullName, value);
  }

  /**
   * Called by setupTable's mouse handler after a click on the icon column; row is a view index and
   * is converted before the name is read. In the watched table the name is already full, so the
   * watch is removed. In the stats table the full name is rebuilt from the selected node so it
   * matches an allStats key, and then it is added.
   */
  @SuppressWarnings("rawtypes")
  protected void tableWatchingEdited(JTable table, int row)
  {
    String statName = (String)table.getModel().getValueAt(table.convertRowIndexToModel(row), 1);
    if (table == tblWatchedStats)
    {
      mdlWatchedStats.removeWatchedStat(statName);
    }
    else if (table == tblStats)
    {
      if (tree.getSelectionModel().isSelectionEmpty())
      {
        return;
      }
      StatsNode statsNode = getSelectedNode();
      if (statsNode != null)
      {
        String fullStatName = statsNode.getFullName() + statsNode.getSeparator() + statName;
        mdlWatchedStats.addWatchedStat(fullStatName);
      }
    }
  }

  protected void setView()
  {
    Message msg = new Message(MessageType.CONTROL_COMMAND);
    msg.setProperty("Command", "monitor");
    StringBuilder sb = new StringBuilder();
    for (String providerName : providerTableModel.getCurrentProviders())
    {
      if (sb.length() > 0)
        sb.append(',');
      sb.append(providerName);
    }
    if ((sb.length() == 0) && (providerTableModel.getRowCount() > 0))
    {
      sb.append("<none>");
    }
    msg.setProperty("options", sb.toString());
    try
    {
      if (ConnectManager.getConnection() != null)
      {
        ConnectManager.getConnection().sendMessage(msg);
      }
      else if (launcher != null)
      {
        // The in-process path tags the request with the admin role and passes the launcher's reply
        // straight into processMessage on the calling thread.
        msg.setProperty("role", Role.ADMIN.name());

        processMessage(launcher.processMessage(msg));
      }
    }
    catch (Exception ex)
    {
      log.error("Failed to send monitor request message", ex);
    }
  }

  /**
   * The interrupt wakes the thread from its 100 ms sleep, and it then exits because running is
   * false.
   */
  protected void pause()
  {
    running = false;
    if (upThread != null)
    {
      upThread.interrupt();
      upThread = null;
    }
  }

  /**
   * Starts a new daemon thread only when none is held or the held one is interrupted. running is
   * set before start so the new loop does not exit at once.
   */
  public void resume()
  {
    if ((upThread == null) || upThread.isInterrupted())
    {
      upThread = new Thread(this);
      upThread.setDaemon(true);
      running = true;
      upThread.start();
    }
  }

  /**
   * Writes allStats as XML in the layout that initXMLFile reads back, adding a ".xml" suffix when
   * it is missing. The TreeMap sorts keys so each provider's statistics form one contiguous run.
   * The loop can therefore open a new provider element only when the prefix before the first
   * bullet changes.
   */
  protected void saveStats()
  {
    File file = promptForFile();
    if ((file == null) || (file.getName() == null))
      return;
    if (!file.getName().trim().toLowerCase().endsWith(".xml"))
      file = new File(file.getParentFile(), file.getName() + ".xml");
    SortedMap<String, String> sortedStats = new TreeMap<String, String>(allStats);
    Element elmProviders = new Element("providers");
    Element elmProvider = new Element("provider");
    Element elmProperties = new Element("properties");
    String[] splitKey;
    String key, property, currProvider = "";
    for (Map.Entry<String, String> mapEntry : sortedStats.entrySet())
    {
      key = mapEntry.getKey();
      // keys are built as provider name + bullet separator + property name
      splitKey = key.split("\u2022", 2);
      if (!currProvider.equals(splitKey[0]))
      {
        currProvider = splitKey[0];
        elmProvider = new Element("provider");
        elmProvider.setAttribute("name", currProvider);
        elmProperties = new Element("properties");
        elmProviders.addContent(elmProvider);
        elmProvider.addContent(elmProperties);
      }
      // With the split limit of 2, the property is all text after the first bullet, which may
      // contain further separators.
      property = null;
      for (int i = 1; i < splitKey.length; i++)
      {
        if (property == null)
          property = splitKey[i];
        else
          property += "." + splitKey[i];
      }
      Element elmProperty = new Element("property");
      elmProperty.setAttribute("name", property);
      elmProperty.setText(mapEntry.getValue());
      elmProperties.addContent(elmProperty);
    }

    try
    {
      FileUtils.writeFile(file, XMLHelper.toNiceString(elmProviders));
    }
    catch (Exception e)
    {
      Dialogs.showErrorDialog(workArea.getDialogParent(), "Failed to save monitor statistics to file", e, SAVE_TITLE);
    }
  }

  /**
   * Returns the user object of the single selected tree node, or null when nothing is selected.
   */
  private StatsNode getSelectedNode()
  {
    StatsNode statsNode = null;
    if (!tree.getSelectionModel().isSelectionEmpty())
    {
      final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();
      statsNode = (StatsNode)treeNode.getUserObject();
    }
    return statsNode;
  }

  /**
   * Starts in the directory stored under GlobalSettings key "FileDir" if it exists, and stores the
   * chosen directory back only when the user approves.
   */
  private File promptForFile()
  {
    JFileChooser chooser = new JFileChooser();
    String dir = GlobalSettings.getValue("FileDir");
    if (dir != null)
    {
      File dirFile = new File(dir);
      if (dirFile.exists())
        chooser.setCurrentDirectory(dirFile);
    }
    chooser.setFileView(Dialogs.FILE_VIEW);
    chooser.setFileFilter(Dialogs.XML_FILE_FILTER);
    chooser.setMultiSelectionEnabled(false);
    chooser.setDialogTitle(SAVE_TITLE);
    if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      GlobalSettings.setValue("FileDir", chooser.getCurrentDirectory().getAbsolutePath());
      return chooser.getSelectedFile();
    }
    return null;
  }

  /**
   * The left side holds the controls and provider tree, and the right side the statistics tables;
   * the divider starts at 250 px.
   */
  private void initUI()
  {
    setLayout(new BorderLayout());
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, createTreePanel(), createStatsPanel());
    split.setDividerLocation(250);

    add(split, BorderLayout.CENTER);
  }

  private JComponent createTreePanel()
  {
    // Index 5 matches DEFAULT_REFRESH_RATE. It is set before the item listener is added, so it
    // does not trigger itemStateChanged.
    cmbRefreshRates.setSelectedIndex(5);
    cmbRefreshRates.addItemListener(this);
    JLabel lblRefresh = new JLabel("Refresh:");
    lblRefresh.setDisplayedMnemonic('R');
    lblRefresh.setLabelFor(cmbRefreshRates);

    final JPanel pnlTop = SwingUtils.makePanel(BoxLayout.X_AXIS, Box.createHorizontalStrut(5), lblRefresh, Box.createHorizontalStrut(5), cmbRefreshRates);
    pnlTop.setMaximumSize(UIConstants.MAXIMUM_SLIM_SIZE);

    btnLogging.setMnemonic('L');
    btnLogging.addActionListener(this);

    final JPanel pnlLog = SwingUtils.makePanel(BoxLayout.X_AXIS, Box.createHorizontalStrut(5), btnLogging, Box.createHorizontalStrut(5), txtLogFile);
    pnlLog.setMaximumSize(UIConstants.MAXIMUM_SLIM_SIZE);

    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    tree.setEditable(false);
    tree.setRowHeight(18);
    tree.setToggleClickCount(1);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.addTreeSelectionListener(this);

    providerTable.setShowGrid(false);
    TableColumnModel tcModel = providerTable.getColumnModel();
    int width;
    // Columns with a positive width get it as their maximum width. The name column's -1 leaves it
    // unlimited.
    for (int n = 0; n < tcModel.getColumnCount(); n++)
    {
      width = providerTableModel.getColumnWidth(n);
      if (width > 0)
        tcModel.getColumn(n).setMaxWidth(width);
    }
    final JXTaskPane providerPane = new JXTaskPane();
    providerPane.setTitle("Select runtime statistic providers");
    providerPane.setCollapsed(false);
    providerPane.setAnimated(true);
    JScrollPane scrollPane = new JScrollPane(providerTable);
    scrollPane.setPreferredSize(new Dimension(Integer.MAX_VALUE, 263));
    providerPane.add(scrollPane, BorderLayout.CENTER);
    btnAllProviders.setMnemonic('A');
    btnAllProviders.addActionListener(this);
    btnNoProviders.setMnemonic('N');
    btnNoProviders.addActionListener(this);
    final JPanel providerButtonPanel = SwingUtils.makePanel(BoxLayout.X_AXIS, Box.createGlue(), btnAllProviders, Box.createGlue(), btnNoProviders, Box.createGlue());
    providerButtonPanel.setOpaque(false);
    providerPane.add(providerButtonPanel, BorderLayout.SOUTH);
    providerPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, 335));

    return SwingUtils.makePanel(BoxLayout.Y_AXIS, pnlTop, Box.createVerticalStrut(5), pnlLog, Box.createVerticalStrut(5), providerPane, Box.createVerticalStrut(5),
                                new JScrollPane(tree));
  }

  private JComponent createStatsPanel()
  {
    lblSelectedStats.setFont(UIConstants.BOLD_FONT);
    new LabelToolTipHandler(lblSelectedStats);
    // The highlight text is read on key release, when the field already holds the new text. A data
    // change event is then fired so the highlighters re-evaluate every row.
    txtHighlight.addKeyListener(new KeyListener()
    {
      public void keyPressed(KeyEvent e)
      {
      }

      public void keyReleased(KeyEvent e)
      {
        highlightString = txtHighlight.getText().toLowerCase();
        ((AbstractTableModel)tblStats.getModel()).fireTableDataChanged();
      }

      public void keyTyped(KeyEvent e)
      {
      }
    });
    final JPanel pnlLabel = SwingUtils.makePanel(BoxLayout.X_AXIS, Box.createHorizontalStrut(5), lblSelectedStats, Box.createHorizontalGlue());
    pnlLabel.setMaximumSize(UIConstants.MAXIMUM_SLIM_SIZE);
    final JPanel pnlHighlight = SwingUtils.makePanel(BoxLayout.X_AXIS, Box.createHorizontalStrut(5), new JLabel("Highlight:"), Box.createHorizontalStrut(5), txtHighlight,
                                                     Box.createHorizontalGlue());
    pnlHighlight.setMaximumSize(UIConstants.MAXIMUM_SLIM_SIZE);

    setupTable(tblStats);
    // the order is relevant, alternate color highlighter needs to be first
    ColorHighlighter first = new ColorHighlighter(HighlightPredicate.EVEN, Color.WHITE, null);
    HighlighterFactory.UIColorHighlighter highlighter = new HighlighterFactory.UIColorHighlighter(new HighlightPredicate()
    {
      // Highlights a row when any column's string contains the search text, ignoring case by
      // comparing lower-cased strings.
      public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
      {
        // avoid highlighting empty string
        if (Strings.isNullOrEmpty(highlightString))
          return false;

        int columnCount = adapter.getColumnCount();
        String cellValue;
        int column = 0;
        while (column < columnCount)
        {
          cellValue = adapter.getStringAt(adapter.row, column);
          if (!Strings.isNullOrEmpty(cellValue) && cellValue.toLowerCase().contains(highlightString))
            return true;
          ++column;
        }

        return false;
      }
    });
    tblStats.addHighlighter(new CompoundHighlighter(first, highlighter));
    final JPanel pnlTop = SwingUtils.makePanel(BoxLayout.Y_AXIS, pnlLabel, Box.createVerticalStrut(2), pnlHighlight, Box.createVerticalStrut(2), new JScrollPane(tblStats),
                                               Box.createVerticalStrut(2), createStatDetailsPanel());

    // Row selection in the stats table drives the details panel through
    // valueChanged(ListSelectionEvent).
    tblStats.getSelectionModel().addListSelectionListener(this);

    final JPanel pnlBottom = new JPanel(new BorderLayout());
    final JLabel lblWatchedStats = new JLabel("Watched Statistics");
    lblWatchedStats.setFont(UIConstants.BOLD_FONT);
    // Disabled until a first watch is added.
    removeAllWatchedStatsAction.setEnabled(false);
    pnlBottom.add(SwingUtils.makePanel(BoxLayout.X_AXIS, new JFloatOverButton(removeAllWatchedStatsAction), Box.createHorizontalStrut(5), lblWatchedStats), BorderLayout.NORTH);
    setupTable(tblWatchedStats);
    pnlBottom.add(new JScrollPane(tblWatchedStats), BorderLayout.CENTER);

    JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pnlTop, pnlBottom);
    // The upper stats area gets 80% of any extra height when the pane is resized.
    splitPane.setResizeWeight(0.8d);
    splitPane.setDividerSize(10);
    splitPane.setOneTouchExpandable(true);

    return splitPane;
  }

  private JComponent createStatDetailsPanel()
  {
    final JPanel panel = new JPanel(new BorderLayout());
    lblDetails.setFont(UIConstants.BOLD_FONT);
    new LabelToolTipHandler(lblDetails);
    final JPanel pnlLabel = SwingUtils.makePanel(BoxLayout.X_AXIS, Box.createHorizontalStrut(5), lblDetails, Box.createHorizontalGlue());
    pnlLabel.setMaximumSize(UIConstants.MAXIMUM_SLIM_SIZE);
    panel.add(pnlLabel, BorderLayout.NORTH);
    panel.add(new JScrollPane(txtDetails), BorderLayout.CENTER);
    txtDetails.setEditable(false);
    txtDetails.setWrapStyleWord(true);
    txtDetails.setLineWrap(true);
    txtDetails.setFont(UIConstants.PLAIN_FONT);
    // Fixing maximum, preferred and minimum height at 100 px keeps the details area the same
    // height inside the vertical box layout.
    final Dimension d = new Dimension(Integer.MAX_VALUE, 100);
    panel.setMaximumSize(d);
    panel.setPreferredSize(d);
    panel.setMinimumSize(new Dimension(0, d.height));
    return panel;
  }

  /**
   * Sets up the renderers and mouse handling on the given table.
   *
   * @param statsTable
   *          Table to setup
   */
  @SuppressWarnings("unchecked")
  private void setupTable(JTable statsTable)
  {
    new TableToolTipHandler(statsTable);
    statsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    final TableColumn firstColumn = statsTable.getColumnModel().getColumn(0);
    firstColumn.setWidth(22);
    firstColumn.setMaxWidth(22);
    firstColumn.setMinWidth(22);
    firstColumn.setPreferredWidth(22);
    firstColumn.setResizable(false);
    // Boolean cells show an icon and no text: TRUE shows the eye and FALSE the cross. In practice
    // this means add in the stats table and remove in the watched table.
    statsTable.setDefaultRenderer(Boolean.class, new DefaultTableCellRenderer()
    {
      @SuppressWarnings("hiding")
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (value instanceof Boolean)
        {
          super.setText("");
          if ((Boolean)value)
            super.setIcon(ImageFinder.getImage("eye_18.gif"));
          else
            super.setIcon(ImageFinder.getImage("crossed_18.gif"));
        }
        return this;
      }
    });
    // A click counts only if press and release land on the same cell; releasing elsewhere clears
    // the armed cell. The column is converted to a model index so the toggle still works after the
    // columns are reordered.
    statsTable.addMouseListener(new MouseAdapter()
    {
      int armedRow = -1;
      int armedCol = -1;

      @Override
      public void mousePressed(MouseEvent e)
      {
        armedRow = statsTable.rowAtPoint(e.getPoint());
        armedCol = statsTable.columnAtPoint(e.getPoint());
      }

      @Override
      public void mouseReleased(MouseEvent e)
      {
        int row = statsTable.rowAtPoint(e.getPoint());
        int col = statsTable.columnAtPoint(e.getPoint());
        if ((row != armedRow) || (col != armedCol))
        {
          armedRow = -1;
          armedCol = -1;
        }
        else
        {
          col = statsTable.convertColumnIndexToModel(col);
          if (col == 0)
          {
            armedRow = -1;
            armedCol = -1;
            tableWatchingEdited(statsTable, row);
          }
        }
      }
    });
  }

  /**
   * Clears the watched list through the model, which also disables this action.
   */
  private final Action removeAllWatchedStatsAction = new AbstractAction()
  {
    {
      putValue(Action.SHORT_DESCRIPTION, "Remove All Watched Statistics");
      putValue(Action.SMALL_ICON, ImageFinder.getImage("crossed_18.gif"));
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
    }

    public void actionPerformed(ActionEvent e)
    {
      mdlWatchedStats.removeAllWatchedStats();
    }
  };

  /**
   * Sends a request at once without touching the schedule; the reply then resets nextRefresh in
   * processMessage.
   */
  private final Action refreshAction = new AbstractAction()
  {
    {
      putValue(Action.SHORT_DESCRIPTION, "Refresh View");
      putValue(Action.SMALL_ICON, ImageFinder.getImage("refresh_16.gif"));
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("F5"));
    }

    public void actionPerformed(ActionEvent e)
    {
      setView();
    }
  };

  /**
   * Toggles polling and swaps its own description and icon so the button offers the opposite
   * operation next time.
   */
  private final Action pauseAction = new AbstractAction()
  {
    {
      putValue(Action.SHORT_DESCRIPTION, "Pause");
      putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-pause.gif"));
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
    }

    public void actionPerformed(ActionEvent e)
    {
      if (running)
      {
        pause();
        putValue(Action.SHORT_DESCRIPTION, "Resume");
        putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-resume.gif"));
        putValue(Action.MNEMONIC_KEY, 117);
      }
      else
      {
        resume();
        putValue(Action.SHORT_DESCRIPTION, "Pause");
        putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-pause.gif"));
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
      }
    }
  };

  private final Action saveAction = new AbstractAction()
  {
    {
      putValue(Action.SHORT_DESCRIPTION, "Save Monitor Statistics");
      putValue(Action.SMALL_ICON, ImageFinder.getImage("save_16.gif"));
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
    }

    public void actionPerformed(ActionEvent e)
    {
      saveStats();
    }
  };

  /**
   * Model for the provider checklist. Rows come from providerNames and the checkbox from
   * providerStatuses, and setProviderStatus keeps the two in step.
   */
  private static class ProviderTableModel extends AbstractTableModel
  {
    private enum Column
    {
      /**
       * A width of -1 marks the name column as having no maximum width.
       */
      COLLECT("Collect?", 55, Boolean.class, true),
      NAME("Statistic Provider", -1, String.class, false);

      private String name;
      private int width;
      private Class<?> dataClass;
      private boolean editable;

      private Column(final String name, final int width, final Class<?> dataClass, final boolean editable)
      {
        this.name = name;
        this.width = width;
        this.dataClass = dataClass;
        this.editable = editable;
      }

      public String getName()
      {
        return name;
      }

      public int getWidth()
      {
        return width;
      }

      public Class<?> getDataClass()
      {
        return dataClass;
      }

      public boolean isEditable()
      {
        return editable;
      }
    }

    private static final Column[] COLUMNS = Column.values();
    private final List<String> providerNames = new SortedLinkedList<String>();
    private final Map<String, Boolean> providerStatuses = new HashMap<String, Boolean>();

    /**
     * Seeds rows with each singleton whose implementing class is a RuntimeStatisticsProvider,
     * named by its interface's simple name. Only THREAD_SERVICE starts out collecting. Six more
     * fixed names are then added, all switched off.
     */
    public ProviderTableModel()
    {
      super();

      for (final Singleton singleton : Singleton.values())
      {
        if (RuntimeStatisticsProvider.class.isAssignableFrom(singleton.getImplementingClass()))
        {
          setProviderStatus(singleton.getInterfaceClass().getSimpleName(), singleton == Singleton.THREAD_SERVICE ? Boolean.TRUE : Boolean.FALSE);
        }
      }

      setProviderStatus(Agent.class.getSimpleName(), Boolean.FALSE);
      setProviderStatus(DiagnosticServerEnvironment.class.getSimpleName(), Boolean.FALSE);
      setProviderStatus(Encryptor.class.getSimpleName(), Boolean.FALSE);
      setProviderStatus(Launcher.class.getSimpleName(), Boolean.FALSE);
      setProviderStatus(OutOfProcessCollector.class.getSimpleName(), Boolean.FALSE);
      setProviderStatus(ScriptCollector.class.getSimpleName(), Boolean.FALSE);
    }

    /**
     * Collects the names whose flag is TRUE, in HashMap iteration order rather than table order.
     */
    public List<String> getCurrentProviders()
    {
      final List<String> currentProviders = new ArrayList<String>();
      for (final Map.Entry<String, Boolean> provider : providerStatuses.entrySet())
      {
        if (provider.getValue())
        {
          currentProviders.add(provider.getKey());
        }
      }
      return currentProviders;
    }

    /**
     * Adds unknown names as rows. A table change is fired only when the stored flag differs, so
     * repeated calls from each update with the same value fire nothing.
     */
    public void setProviderStatus(final String providerName, final Boolean collectStatus)
    {
      final Boolean status = providerStatuses.get(providerName);

      if (status == null)
      {
        providerNames.add(providerName);
      }

      if ((status == null) || !status.equals(collectStatus))
      {
        providerStatuses.put(providerName, collectStatus);
        fireTableDataChanged();
      }
    }

    /**
     * Applies only to names known so far and fires one change event for the whole table.
     */
    public void setAllProvidersStatus(final Boolean collectStatus)
    {
      for (final String providerName : providerNames)
      {
        providerStatuses.put(providerName, collectStatus);
      }

      fireTableDataChanged();
    }

    public int getColumnCount()
    {
      return COLUMNS.length;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
      return COLUMNS[columnIndex].getDataClass();
    }

    @Override
    public String getColumnName(int columnIndex)
    {
      return COLUMNS[columnIndex].getName();
    }

    public int getColumnWidth(int columnIndex)
    {
      return COLUMNS[columnIndex].getWidth();
    }

    public int getRowCount()
    {
      return providerNames.size();
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      return COLUMNS[columnIndex].isEditable();
    }

    /**
     * Unlike the stats models, an out-of-range row throws instead of returning null.
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      if (rowIndex >= providerNames.size())
      {
        throw new IllegalArgumentException("attempted to fetch row " + (rowIndex + 1) + " of " + providerNames.size());
      }

      final String providerName = providerNames.get(rowIndex);

      switch (COLUMNS[columnIndex])
      {
        case COLLECT:
          return providerStatuses.get(providerName);

        case NAME:
          return providerName;

        default:
          throw new IllegalArgumentException("attempted to fetch column " + (columnIndex + 1) + " of " + COLUMNS.length);
      }
    }

    /**
     * Only the COLLECT column is editable, so checkbox edits go through setProviderStatus and are
     * picked up by the next setView.
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
      if (rowIndex >= providerNames.size())
      {
        throw new IllegalArgumentException("attempted to set row " + (rowIndex + 1) + " of " + providerNames.size());
      }

      final String providerName = providerNames.get(rowIndex);

      switch (COLUMNS[columnIndex])
      {
        case COLLECT:
          setProviderStatus(providerName, (Boolean)value);
          break;

        case NAME:
          throw new IllegalArgumentException("the name column is not editable");

        default:
          throw new IllegalArgumentException("attempted to set column " + (columnIndex + 1) + " of " + COLUMNS.length);
      }
    }
  }
}
