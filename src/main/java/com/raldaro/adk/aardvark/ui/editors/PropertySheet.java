/*
 * Base class for property sheets: a subclass's defineProperties builds labelled editor rows for
 * the fields of one data model object, and the sheet loads an object into those editors, writes
 * edits back and keeps the editors in step with model changes. Construction runs defineProperties,
 * then updatePanelSizes to align the labels, then layoutComponents to place the rows either in one
 * scrolling column or, once startNewTab has been called, in tabs. loadObject registers the sheet
 * with the model and the work area. Each edit returns through propertyChanged, which saves it and
 * fires a model event, and focusOut saves the focused editor and unregisters the sheet.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.DataModelListener;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.WorkAreaPanel;
import com.raldaro.adk.aardvark.ui.help.HelpEnabledControl;
import com.raldaro.adk.aardvark.ui.help.JHelpPanel;
import com.raldaro.adk.aardvark.ui.swing.BorderLessScrollPane;
import com.raldaro.adk.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public abstract class PropertySheet extends WorkAreaPanel
    implements WorkArea.ClosureListener, DataModelListener, PropertyChangeListener, HelpEnabledControl {
  private final WorkArea      workArea;
  private final DataModel     dataModel;
  private DMObject            dataObject;
  /**
   * Every row in the order it was added, including separators, headings and fillers; flat mode
   * lays these out directly and updatePanelSizes always sizes from this list.
   */
  private final List<JPanel>        propertyPanels = new ArrayList<JPanel>();
  /**
   * Only the real editors, in the order they were added; loading, saving and closing go through
   * this list.
   */
  private final List<PropertyEditor> editors        = new ArrayList<PropertyEditor>();
  private boolean             tabMode        = false;
  /**
   * Tab name to its rows; the LinkedHashMap keeps tabs in the order startNewTab created them.
   */
  private final Map<String, List<JPanel>> tabMap         = new LinkedHashMap<String, List<JPanel>>();
  private String              currentTab;
  /**
   * Guards registration so loadObject adds the model and closure listeners only once until
   * focusOut removes them.
   */
  private boolean             listening      = false;
  private JTabbedPane         tab;
  /**
   * The initializer uses the runtime subclass, so each concrete sheet gets its own help context.
   */
  private String              helpContextID = this.getClass().getName();

  public PropertySheet(WorkArea wa, DataModel dm) {
    // Build help context ID string, so that it does not have to be computed all the time.
    helpContextID = helpContextID.substring(helpContextID.lastIndexOf('.') + 1); // Just class name
    // Subclass field initializers have not yet run when defineProperties is called here, so
    // subclasses can only rely on state set before this constructor body.
    workArea = wa;
    dataModel = dm;
    defineProperties();
    updatePanelSizes();
    layoutComponents();
  }

  @Override
  public boolean shouldRequestFocus() {
    return false;
  }

  protected WorkArea getWorkArea() {
    return workArea;
  }

  protected DataModel getDataModel() {
    return dataModel;
  }

  public String getHelpContextID() {
    // In tab mode the selected tab's title is appended with spaces turned into underscores, for
    // example a tab "General Settings" gives the class name followed by ".General_Settings",
    // matching the IDs given to the tab panels in layoutComponents.
    return tabMode ? helpContextID + "." + tab.getTitleAt(tab.getSelectedIndex()).replaceAll(" ", "_") : helpContextID;
  }

  protected abstract void defineProperties();

  protected void redefineProperties() {
    // Editors are closed and every list and the tab map emptied before redefining, so the new
    // definition starts from nothing; tabMode is reset so it may begin in flat mode again.
    propertyPanels.clear();
    for (PropertyEditor editor : editors)
      editor.close();
    editors.clear();
    for (List<JPanel> list : tabMap.values())
      list.clear();
    tabMap.clear();
    removeAll();
    tabMode = false;
    defineProperties();
    updatePanelSizes();
    layoutComponents();
  }

  protected void layoutComponents() {
    // Each row gets a 2 pixel strut above and a 3 pixel strut below in both modes.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    if (tabMode) {
      // One help-enabled panel is built per tab, in tab creation order, each in its own scroll
      // pane.
      tab = new JTabbedPane();
      for (Map.Entry<String, List<JPanel>> entry : tabMap.entrySet()) {
        String tabName = entry.getKey();
        JPanel p = new JHelpPanel(helpContextID + '.' + tabName.replaceAll(" ", "_")); // The right help page is shown when a tab is selected.
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        for (JPanel panel : entry.getValue()) {
          p.add(Box.createVerticalStrut(2));
          p.add(panel);
          p.add(Box.createVerticalStrut(3));
        }
        tab.add(tabName, new BorderLessScrollPane(p));
      }
      add(tab);
    }
    else {
      JPanel p = new JPanel();
      p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
      for (JPanel panel : propertyPanels) {
        p.add(Box.createVerticalStrut(2));
        p.add(panel);
        p.add(Box.createVerticalStrut(3));
      }
      // Only flat mode adds trailing glue, which pushes the rows to the top when the column is
      // taller than they need.
      p.add(Box.createVerticalGlue());
      add(new BorderLessScrollPane(p));
    }
  }

  public void selectTab(String tabName) {
    // Does nothing in flat mode or when no tab has that name.
    if (tabMode && tab != null) {
      int i = tab.indexOfTab(tabName);
      if (i != -1)
        tab.setSelectedIndex(i);
    }
  }

  public void setTitle() {
    // The title is the object's category in proper case followed by its short text; nothing
    // happens without an object or work area.
    if (dataObject != null && workArea != null)
      workArea.updateTitle(Strings.toProperCase(dataObject.getCategory()) + " " + dataObject.getShortText());
  }

  public void loadObject(DMObject object) {
    // If this sheet is on show in the work area and a different object is being loaded, focusOut
    // first saves the focused editor into the previous object and unregisters; it must run before
    // dataObject is replaced, because saveProperties writes to dataObject.
    if (workArea != null && workArea.getCurrent() == this && dataObject != object)
      focusOut();
    // Register as datamodel and workarea listener.
    if (!listening) { // Do this only when not registered yet
      // Runs again after focusOut, since focusOut clears listening.
      if (dataModel != null)
        dataModel.addDataModelListener(this);
      if (workArea != null)
        workArea.addClosureListener(this);
      listening = true;
    }

    dataObject = object;
    loadProperties(object);
    revalidate();
    repaint();
  }

  protected void loadProperties(DMObject object) {
    for (PropertyEditor editor : editors) {
      // The object must be non-null here; each editor's whole component tree is enabled or
      // disabled from the object's read-only state before its value is loaded.
      setEnabledRecursive(editor.getPropertyEditor(), !object.isReadOnly());
      editor.loadProperty(object);
    }
  }

  public DMObject getEditingObject() {
    return dataObject;
  }

  protected PropertyEditor addTextProperty(String label, String objectMethod) {
    return addPropertyEditor(label,
                             new TextEditor(objectMethod, TextEditor.DocumentType.NORMAL));
  }

  protected PropertyEditor addPasswordProperty(String label, String objectMethod) {
    return addPropertyEditor(label,
                             new TextEditor(objectMethod, TextEditor.DocumentType.PASSWORD));
  }

  protected PropertyEditor addTextDisplay(String label, String objectMethod) {
    return addPropertyEditor(label,
                             new TextEditor(objectMethod, TextEditor.DocumentType.UNEDITABLE));
  }

  protected PropertyEditor addDateProperty(String label, String objectMethod) {
    return addPropertyEditor(label, new DateEditor(objectMethod, true));
  }

  protected PropertyEditor addExtendedTextProperty(String label, String objectMethod) {
    return addPropertyEditor(label,
                             new TextEditor(objectMethod, TextEditor.DocumentType.NORMAL, false, true));
  }

  protected PropertyEditor addIdentifierProperty(String label, String objectMethod) {
    return addIdentifierProperty(label, null, objectMethod);
  }

  protected PropertyEditor addIdentifierProperty(String label, String toolTip, String objectMethod) {
    TextEditor te = new TextEditor(objectMethod, TextEditor.DocumentType.IDENTIFIER);
    return addPropertyEditor(label, toolTip, te);
  }

  protected PropertyEditor addNumericProperty(String label, String objectMethod) {
    return addPropertyEditor(label,
                             new TextEditor(objectMethod, TextEditor.DocumentType.NUMERIC));
  }

  protected PropertyEditor addRealProperty(String label, String objectMethod) {
    return addPropertyEditor(label,
                             new TextEditor(objectMethod, TextEditor.DocumentType.REAL));
  }

  protected PropertyEditor addChoiceProperty(String label, String objectMethod, Object[] choices) {
    return addPropertyEditor(label,
                             new ChoiceEditor(objectMethod, choices, false));
  }

  // structural flag indicates whether a change in the choice of an object will lead to a
  //  structural change.
  protected PropertyEditor addChoiceProperty(String label, String objectMethod, Object[] choices, boolean structural) {
    return addPropertyEditor(label,
                             new ChoiceEditor(objectMethod, choices, structural));
  }

  /**
   * The label goes on the check box itself and the row label is empty, so the row gets no colon
   * and updatePanelSizes leaves its label width alone.
   */
  protected PropertyEditor addBooleanProperty(String label, String objectMethod) {
    return addPropertyEditor("",
                             new CheckBoxEditor(objectMethod, label));
  }

  protected PropertyEditor addBooleanProperty(String label, String objectMethod, Color highlightColor) {
    return addPropertyEditor("",
                             new CheckBoxEditor(objectMethod, label, highlightColor));
  }

  /**
   * Unlike the other two overloads, label is the row label and description is the check box text.
   */
  protected PropertyEditor addBooleanProperty(String label, String objectMethod, String description) {
    return addPropertyEditor(label,
                             new CheckBoxEditor(objectMethod, description));
  }

  protected PropertyEditor addGenericProperties() {
    return addPropertyEditor("Properties",
                             new PropertiesEditor());
  }

  protected void addSeparator() {
    JPanel panel = new SeparatorPanel();
    propertyPanels.add(panel);
    // In tab mode startNewTab must have been called first, because the row is also added to the
    // current tab's list.
    if (tabMode)
      tabMap.get(currentTab).add(panel);
  }

  protected void addHeading(String title) {
    JPanel panel = new HeadingPanel(title);
    propertyPanels.add(panel);
    if (tabMode)
      tabMap.get(currentTab).add(panel);
  }

  protected PropertyEditor addPropertyEditor(String label, PropertyEditor editor) {
    return addPropertyEditor(label, null, editor);
  }

  protected PropertyEditor addPropertyEditor(String label, String toolTip, PropertyEditor editor) {
    PropertyPanel panel = new PropertyPanel(label, toolTip, editor.getPropertyEditor());
    propertyPanels.add(panel);
    editors.add(editor);
    // Registers this sheet as the change listener, so edits in the editor arrive at
    // propertyChanged.
    editor.setChangeListener(this);
    if (tabMode)
      tabMap.get(currentTab).add(panel);
    return editor;
  }
  
  public void addFillerPanel()
  {
    JPanel panel = new JPanel();
    // A 2 pixel wide row that prefers 10 pixels of height but may stretch to 2000.
    panel.setMinimumSize(new Dimension(2, 2));
    panel.setMaximumSize(new Dimension(2, 2000));
    panel.setPreferredSize(new Dimension(2, 10));
    propertyPanels.add(panel);
    if (tabMode)
      tabMap.get(currentTab).add(panel);    
  }
  

  protected void startNewTab(String tabName) {
    tabMode = true;
    List<JPanel> paneList = new ArrayList<JPanel>();
    // Rows added before the first tab goes to that first tab; later tabs start empty. A repeated
    // name replaces the earlier list of that tab while keeping its position.
    if (tabMap.size() == 0)
      paneList.addAll(propertyPanels);
    tabMap.put(tabName, paneList);
    currentTab = tabName;
  }

  public void propertyChanged(PropertyEditor editor, boolean structuralChange) {
    if (dataObject == null)
      return;
    // Captured before saving because a structural change can rebuild the view and take focus away;
    // focus is restored only if that component is still inside this sheet.
    Component comp = FocusManager.getCurrentManager().getPermanentFocusOwner(); // When a structural change is issued, focus is lost. Remember focussed component.
    // Events are fired and the title updated only when the editor reports that it saved a value.
    if (editor.saveProperty(dataObject)) {
      if (dataModel != null)
        if (structuralChange)
          dataModel.fireDataModelStructureChange(dataObject);
        else
          dataModel.fireDataModelPropertiesChange(dataObject);
      setTitle();
      if (isAncestorOf(comp))
        comp.requestFocus(); // Restore previous focus.
    }
  }

  public void saveProperties() {
    if (dataObject == null)
      return;
    boolean hasChanged = false;
    // Only the editor that holds, or contains, the permanent focus owner is saved here; all other
    // edits have already been saved through propertyChanged.
    Component focusee = FocusManager.getCurrentManager().getPermanentFocusOwner();
    for (PropertyEditor editor : editors)
      if (editor.getPropertyEditor() == focusee || editor.getPropertyEditor().isAncestorOf(focusee))
        hasChanged = hasChanged || editor.saveProperty(dataObject);
    // Any save fires a structure change, not a property change.
    if (hasChanged && dataModel != null)
      dataModel.fireDataModelStructureChange(dataObject);
    setTitle();
  }

  public void dispose() {
    // Closes the editors only; it does not remove the listeners that loadObject added.
    for (PropertyEditor editor : editors)
      editor.close();
  }

  public void dialogClosed(JPanel main) {
    // The closure listener hears about every dialog in the work area, so panels other than this
    // sheet are ignored.
    if (main != this)
      return;
    focusOut();
  }

  protected void focusOut() {
    if (dataModel != null)
      dataModel.removeDataModelListener(this);
    if (workArea != null)
      workArea.removeClosureListener(this);
    listening = false;
    // Saving must come before dataObject is cleared, since saveProperties returns at once when
    // there is no object.
    saveProperties();
    dataObject = null;
  }

  protected boolean isChild(DMObject parent, DMObject child) {
    // Walks up from child through getParent until it reaches parent (true) or null (false); a
    // parent with no children returns false straight away unless it is the child itself.
    if (parent == child)
      return true;
    if (child == null || parent == null || parent.getChildren().isEmpty())
      return false;
    return isChild(parent, child.getParent());
  }

  public void dataModelObjectAdded(DataModel model, DMObject parent, DMObject child) {
    if (parent == dataObject || child == dataObject)
      loadProperties(dataObject); // repopulate.
  }

  public void dataModelStructureChanged(DataModel model, DMObject parent) {
    // Reloads when the changed subtree contains the edited object, and highlights it again only
    // while this sheet is the one on show.
    if (dataObject == null || !isChild(parent, dataObject))
      return;
    loadProperties(dataObject); // repopulate.
    if (workArea != null && workArea.getCurrent() == this)
      workArea.highlightObject(dataObject);
  }

  public void dataModelPropertiesChanged(DataModel model, DMObject object) {
    if (object == dataObject)
      loadProperties(dataObject);
  }

  public void dataModelObjectRemoved(DataModel model, DMObject parent, DMObject object) {
    if (parent == dataObject)
      loadProperties(dataObject);
  }

  protected void setEnabledRecursive(Component comp, boolean enable) {
    // Buttons keep their own enabled state, but their children are still visited.
    if (!(comp instanceof JButton)) // Don't interfere with button enabling.
      comp.setEnabled(enable);
    if (comp instanceof Container)
      for (int i = 0; i < ((Container)comp).getComponentCount(); i++)
        setEnabledRecursive(((Container)comp).getComponent(i), enable);
  }

  protected void updatePanelSizes() {
    // Determine maximum label width
    int maxLabelWidth = 0;
    for (JPanel pane : propertyPanels)
      if (pane instanceof PropertyPanel)
        maxLabelWidth = Math.max(maxLabelWidth, ((PropertyPanel)pane).textLabel.getPreferredSize().width);
    maxLabelWidth = Math.min(maxLabelWidth, 170);

    // Update all panels (label and editor).
    for (JPanel pane : propertyPanels)
      if (pane instanceof PropertyPanel) {
        PropertyPanel panel = (PropertyPanel)pane;
        // Rows whose label has zero preferred width, such as check box rows, keep their own width.
        if (((PropertyPanel)pane).textLabel.getPreferredSize().width > 0) // Do not modify if label is empty
          panel.labelWidth = maxLabelWidth;
        pane.doLayout();
      }
    revalidate();
    repaint();
  }

  private static class SeparatorPanel extends JPanel {
    public SeparatorPanel() {
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      // A 2 pixel rule that stretches across the full width, with 4 pixels of space above and
      // below.
      add(Box.createVerticalStrut(4));
      JSeparator sep = new JSeparator();
      sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 2));
      sep.setMinimumSize(new Dimension(Integer.MAX_VALUE, 2));
      sep.setPreferredSize(new Dimension(0, 2));
      add(sep);
      add(Box.createVerticalStrut(4));
    }
  }

  private static class HeadingPanel extends JPanel {
    public HeadingPanel(String title) {
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      add(Box.createVerticalStrut(4));
      // A 20 pixel rule, the title, then a rule filling the rest of the width.
      JPanel p = new JPanel();
      p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
      JSeparator sep = new JSeparator();
      sep.setMaximumSize(new Dimension(20, 2));
      sep.setMinimumSize(new Dimension(20, 2));
      sep.setPreferredSize(new Dimension(20, 2));
      p.add(sep);
      p.add(Box.createHorizontalStrut(5));
      p.add(new JLabel(title));
      p.add(Box.createHorizontalStrut(5));
      sep = new JSeparator();
      sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 2));
      sep.setMinimumSize(new Dimension(Integer.MAX_VALUE, 2));
      sep.setPreferredSize(new Dimension(0, 2));
      p.add(sep);
      // The maximum height is pinned to the preferred height so the vertical BoxLayout does not
      // stretch the heading.
      p.setMaximumSize(new Dimension(Integer.MAX_VALUE, p.getPreferredSize().height));
      add(p);
      add(Box.createVerticalStrut(4));
    }
  }

  /**
   * One labelled editor row, laid out by hand with a null layout so that labels line up across
   * rows.
   */
  public static class PropertyPanel extends JPanel {
    public JLabel            textLabel  = new JLabel();
    public JComponent        editor;
    public int               labelWidth;

    public PropertyPanel(String text, JComponent propEditor) {
      this(text, null, propEditor);
    }

    public PropertyPanel(String text, String toolTip, JComponent propEditor) {
      // Setup the label.
      textLabel.setVerticalAlignment(SwingConstants.TOP);
      // A non-empty label gets a colon, so "Name" shows as "Name:"; an empty label stays empty.
      textLabel.setText(text + (text.length() > 0 ? ":" : ""));
      // Blank tooltips are ignored.
      if (toolTip != null && toolTip.trim().length() > 0)
        textLabel.setToolTipText(toolTip);

      // Setup the editor.
      editor = propEditor;

      // Initial widths
      labelWidth = textLabel.getPreferredSize().width;
      initUI();
    }

    protected void initUI() {
      setLayout(null);
      add(textLabel);
      add(editor);
      textLabel.setLabelFor(editor);
    }

    public void doLayout() {
      // The label sits at x=5 and the editor at labelWidth+15, no wider than its own maximum; with
      // a 400 pixel row and a 100 pixel label the editor starts at 115 and is at most 280 wide,
      // leaving 5 pixels on the right.
      textLabel.setBounds(5, 0, labelWidth, getSize().height);
      editor.setBounds(15 + labelWidth, 0, Math.min(getSize().width - 20 - labelWidth, editor.getMaximumSize().width), getSize().height);
    }

    protected Dimension makeFit(Dimension d1, Dimension d2) {
      // The width is the editor's width plus the label width plus 20 pixels of margins; the height
      // is the taller of label and editor.
      return new Dimension(d2.width + labelWidth + 20, Math.max(d1.height, d2.height));
    }

    public Dimension getMinimumSize() {
      return makeFit(textLabel.getPreferredSize(), editor.getMinimumSize());
    }

    public Dimension getMaximumSize() {
      return new Dimension(Integer.MAX_VALUE, makeFit(textLabel.getMaximumSize(), editor.getMaximumSize()).height);
    }

    public Dimension getPreferredSize() {
      Dimension d = makeFit(textLabel.getPreferredSize(), editor.getPreferredSize());
      // The preferred width is capped at 420 pixels, while the maximum width is unbounded.
      d.width = Math.min(420, d.width);
      return d;
    }
  }
}
