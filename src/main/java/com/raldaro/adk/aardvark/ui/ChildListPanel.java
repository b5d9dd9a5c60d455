/*
 * Shows the children of one data-model parent that match a given class as a sorted list, with
 * buttons to add, edit, remove or reset them. The constructor picks one of three modes from the
 * parent and child class: package rules, plugins (service classes), or general. It then wires
 * mode-specific actions that share the work area and data model, and builds the UI. Callers must
 * invoke loadChildren to fill the list; button presses and list selection then route through
 * actionPerformed and valueChanged, which keep the list model in step with what each action
 * changed.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMPackageRules;
import com.raldaro.adk.aardvark.datamodel.DMRule;
import com.raldaro.adk.aardvark.datamodel.DMRuleOverride;
import com.raldaro.adk.aardvark.datamodel.DMService;
import com.raldaro.adk.aardvark.datamodel.DMTemplate;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.actions.ActionFinder;
import com.raldaro.adk.aardvark.ui.actions.PackageRulesActions;
import com.raldaro.adk.aardvark.ui.editors.PropertySheetFactory;
import com.raldaro.adk.aardvark.ui.help.HelpEnabledControl;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.util.log.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Selection changes enable or disable buttons; button presses dispatch to the configured actions.
 */
public class ChildListPanel extends WorkAreaPanel 
  implements ListSelectionListener, ActionListener, HelpEnabledControl {

  private DataModel dataModel;
  private WorkArea workArea;
  private DMObject parent;
  private Class<?> childClass;
  /**
   * Used only in general mode; null in the other two modes, where Add gets no listener.
   */
  private Action creator;
  /**
   * Set only in general mode, the only mode where Remove is wired.
   */
  private Action deletor;
  /**
   * Set only in package-rules mode and used by Reset to bring an override back to its default
   * rule.
   */
  private Action restorer;
  private Action creator2;
  /**
   * Set only in package-rules mode; elsewhere Edit opens a property sheet.
   */
  private Action editor;
  private boolean isPackageRules = false;
  private boolean isPlugins = false; 
  /**
   * Title prefix built in initUI; loadChildren appends the current item count to it.
   */
  private String baseTitleText;

  private final JList<DMObject> childList = new JList<DMObject>();
  private final DefaultListModel<DMObject> listModel = new DefaultListModel<DMObject>();
  private final JButton btnAdd = new JButton("Add");
  private final JButton btnRemove = new JButton("Remove");
  private final JButton btnEdit = new JButton("Edit");
  private final JButton btnReset = new JButton("Reset");
  private final JButton btnResetAll = new JButton("Reset All");
  private final JButton btnAdd2 = new JButton("Add expressions test");
  private JLabel lblTitle;

  private static final Log log = new Log(ChildListPanel.class);

  /**
   * The parent and child class are fixed for the panel's life and decide which actions exist and
   * which buttons appear.
   */
  public ChildListPanel(DMObject parent, Class<?> childClass,
      WorkArea workArea, DataModel dataModel) { 
    this.dataModel = dataModel;
    this.workArea = workArea;
    this.parent = parent;
    this.childClass = childClass; 

    // Package-rules mode depends on the parent's type, while plugins mode depends on the child
    // class, so a panel can in principle match both tests; the package-rules branches are checked
    // first below.
    this.isPackageRules = parent instanceof DMPackageRules;
    this.isPlugins = DMService.class.isAssignableFrom(childClass) ; 

    if (!isPackageRules && !isPlugins) {
      creator = new ActionFinder.ChildCreateAction(childClass, parent);
      creator.putValue("WorkArea", workArea);
      creator.putValue("DataModel", dataModel);
      creator.putValue("DMObject", parent); 				
    }

    if (isPackageRules) { 
      editor = new PackageRulesActions.EditRuleAction();
      editor.putValue("WorkArea", workArea);
      editor.putValue("DataModel", dataModel);
      editor.putValue("DMObjectParent", parent); 

      restorer = new PackageRulesActions.RestoreRuleAction();
      restorer.putValue("WorkArea", workArea);
      restorer.putValue("DataModel", dataModel); 
    } else if (!isPlugins) { 
      deletor = new ActionFinder.DeleteAction();
      deletor.putValue("WorkArea", workArea);
      deletor.putValue("DataModel", dataModel);
    }

    // Runs last because initUI reads the mode flags set above.
    initUI();
  }

  @Override
  public boolean shouldRequestFocus() {
    return false;
  }

  /**
   * Builds the ID from the text after the last dot of the class description, so a class Foo in any
   * package gives "ChildListPanel.Foo".
   */
  public String getHelpContextID() {
    return "ChildListPanel."+childClass.toString().substring(childClass.toString().lastIndexOf('.')+1); 
  }

  /**
   * Each button is registered here only in the modes where its action was created, so a press
   * never reaches an action this mode left null.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == btnAdd)
      creator.actionPerformed(null);
    else if (e.getSource() == btnAdd2)
      creator2.actionPerformed(null);
    else if (e.getSource() == btnEdit) {
      if (childList.isSelectionEmpty())
        return;
      DMObject selection =  childList.getSelectedValue(); 
      // Rule overrides are edited through the package-rules action, which receives the parent in
      // the constructor and the selection here; all other children get a generic property sheet.
      if (isPackageRules && editor != null) {
        editor.putValue("DMObject", selection);
        editor.actionPerformed(null); 
      } else { 
        PropertySheetFactory.showPropertySheet(workArea,dataModel, selection); 
      }
    } else if (e.getSource() == btnRemove) {
      if (childList.isSelectionEmpty())
        return;
      List<DMObject> selection =  childList.getSelectedValuesList();  
      for (DMObject dmObject : selection) {
        // The same deletor is reused for each item by overwriting its target before each call; the
        // item is then dropped from the list model so the view matches without a reload.
        deletor.putValue("DMObject", dmObject);  
        deletor.actionPerformed(null);
        listModel.removeElement(dmObject);}
    } else if (e.getSource() == btnReset) {
      if (childList.isSelectionEmpty())
        return; 
      List<DMObject> selection =  childList.getSelectedValuesList();  
      // Names of the restored overrides are collected so the matching package default rules can be
      // put back in their place.
      List<String> ruleNames = new ArrayList<String>(selection.size());
      for (DMObject dmObject : selection) {
        restorer.putValue("DMObject", dmObject); 
        restorer.actionPerformed(null); 
        ruleNames.add(((DMRuleOverride)dmObject).getName());
        listModel.removeElement(dmObject); }
      insertDefaultRules(ruleNames, true);

    } else if (e.getSource() == btnResetAll) {
      if (parent instanceof DMPackageRules) {
        DMPackageRules pkgRules = (DMPackageRules)parent;
        if (!pkgRules.getRules().isEmpty()) {
          // A copy is taken first because removeAllRules empties the parent's own collection, and
          // each removed rule still needs its removal event.
          List<DMRuleOverride> rules = new ArrayList<DMRuleOverride>(pkgRules.getRules());
          pkgRules.removeAllRules();
          for (DMRuleOverride rule: rules) {
            dataModel.fireDataModelObjectRemoved(pkgRules, rule);
          }
          listModel.removeAllElements();
          // With an empty name list and include false, every package rule is inserted, so the list
          // ends up showing only defaults.
          insertDefaultRules(Collections.<String>emptyList(), false);
        }
      }
    }
  }


  /**
   * Recomputes button states from the whole current selection on every change.
   */
  public void valueChanged(ListSelectionEvent e) {
    int[] selIds = childList.getSelectedIndices();

    // Edit needs exactly one rule; Reset needs every selected item to pass canRestore, so one
    // default rule in a mixed selection disables it.
    if (isPackageRules) {
      if ((selIds == null) || (selIds.length==0)) {
        btnEdit.setEnabled(false);
        btnReset.setEnabled(false); 
      } else if (selIds.length==1) { 
        btnEdit.setEnabled(true);
        btnReset.setEnabled(canRestore(childList.getSelectedValue()));
      } else { 
        boolean restoreEnabled = true; 

        List<DMObject> selection = childList.getSelectedValuesList(); 
        for (DMObject dmObject : selection) {
          if (!canRestore(dmObject))
            restoreEnabled = false;
        }

        btnEdit.setEnabled(false);
        btnReset.setEnabled(restoreEnabled); 
      }
    } else {
      // Remove stays off if any selected item is read-only, even when the others are editable.
      btnEdit.setEnabled(selIds!=null && selIds.length==1);

      boolean readOnly = false; 
      List<DMObject> selection = childList.getSelectedValuesList();
      for (DMObject dmObject : selection) 
        readOnly = readOnly || dmObject.isReadOnly(); 

      btnRemove.setEnabled(selIds!=null &&  selIds.length>0 && !readOnly);
    }
  }


  /**
   * Lays out a title row, the scrolling list and a button row vertically, with 5-pixel struts as
   * spacing.
   */
  @SuppressWarnings("unchecked")
  private void initUI() {
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS)); 

    try {
      String s;
      // Concrete classes are instantiated to ask for their category; abstract ones cannot be, so
      // the renderer's class-level lookup is used instead.
      if (!Modifier.isAbstract(childClass.getModifiers())) {
        DMObject dmObject = (DMObject)childClass.newInstance();
        s = dmObject.getCategory(); 
      } else {
        s = DMObjectRenderer.getCategory(childClass); 
      }

      // With a child category "rule" and a parent of category "package" and short text "Main",
      // this gives "Rules contained in the package Main:".
      StringBuffer text = new StringBuffer();
      text.append( Character.toUpperCase(s.charAt(0)) );
      text.append(s.substring(1));   
      text.append("s contained in the ");
      text.append(parent.getCategory());
      text.append(" ");
      text.append(parent.getShortText());
      text.append(":");
      baseTitleText = text.toString();

    } catch (Exception e) {
      log.error("Failed to initialise title text", e);
    }

    // If building the text failed above, baseTitleText is still null and the label starts without
    // text.
    lblTitle = new JLabel(baseTitleText);

    JPanel pp = new JPanel();
    pp.setLayout(new BoxLayout(pp,BoxLayout.X_AXIS));  
    pp.add(Box.createHorizontalStrut(5)); 
    pp.add(lblTitle);  
    pp.add(Box.createHorizontalStrut(5));
    pp.add(Box.createHorizontalGlue()); 

    add(pp);  
    // Caps the row's height at the label's height so BoxLayout gives spare vertical space to the
    // list instead.
    pp.setMaximumSize(new Dimension(Integer.MAX_VALUE, lblTitle.getPreferredSize().height));  
    add(Box.createVerticalStrut(5));

    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p,BoxLayout.X_AXIS));
    p.add(Box.createHorizontalStrut(5));
    p.add(new JScrollPane(childList));
    p.add(Box.createHorizontalStrut(5));
    add(p);

    p = new JPanel();
    p.setLayout(new BoxLayout(p,BoxLayout.X_AXIS));

    if (!isPackageRules && !isPlugins) {
      btnAdd.addActionListener(this);
      p.add(Box.createHorizontalStrut(5));
      p.add(btnAdd); 
    }

    p.add(Box.createHorizontalStrut(5));
    btnEdit.addActionListener(this);
    p.add(btnEdit);
    p.add(Box.createHorizontalStrut(5));

    if (!isPackageRules && !isPlugins) {
      btnRemove.addActionListener(this);
      p.add(btnRemove);
      p.add(Box.createHorizontalStrut(5));
    }

    if (isPackageRules) {
      btnReset.addActionListener(this);
      p.add(btnReset);
      p.add(Box.createHorizontalStrut(5));  

      btnResetAll.addActionListener(this);
      p.add(btnResetAll);
      p.add(Box.createHorizontalStrut(5));  
    }

    p.add(Box.createHorizontalGlue());
    // Same height cap for the button row, so only the list grows when the panel is resized.
    p.setMaximumSize(new Dimension(Integer.MAX_VALUE, btnAdd.getPreferredSize().height));

    add(Box.createVerticalStrut(5));
    add(p);
    add(Box.createVerticalStrut(5));

    childList.setCellRenderer(listRenderer);
    childList.setModel(listModel);
    childList.addListSelectionListener(this);

    // Adding is blocked for read-only parents; Edit and Remove start disabled because nothing is
    // selected yet.
    btnAdd.setEnabled(!parent.isReadOnly());
    if (btnAdd2 != null)
      btnAdd2.setEnabled(!parent.isReadOnly()); 
    btnEdit.setEnabled(false);
    btnRemove.setEnabled(false);

    if (isPackageRules) {
      btnReset.setEnabled(false);
    }

    // Double click on ListItem handler (for 'Edit' action)
    childList.addMouseListener(new MouseAdapter(){ 
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2)
          return; 
        // locationToIndex returns the nearest cell, so a double-click below the last item selects
        // that last item.
        childList.setSelectedIndex(childList.locationToIndex(new Point(e.getX(),e.getY())));

        // Guards an empty list, where no index is selected and there is nothing to edit.
        if (childList.isSelectionEmpty()) 
          return; 			
        btnEdit.doClick();
      }
    });
  }

  /**
   * Rebuilds the list from scratch, so it can be called again to refresh after outside changes.
   */
  public void loadChildren() {
    listModel.clear();
    List<String> ruleNames = new ArrayList<String>();

    for (Iterator<? extends DMObject> it = parent.getChildren().iterator(); it.hasNext();) {
      DMObject child = (DMObject)it.next(); 
      // In package-rules mode every child is treated as a rule override, and its name is recorded
      // whether or not it passes the class filter below.
      if (isPackageRules)
        ruleNames.add(((DMRuleOverride)child).getName());
      // Subclasses of childClass are accepted too, except when childClass is DMTemplate, where
      // only an exact class match is listed.
      if ( childClass.equals(child.getClass())  
          || (!DMTemplate.class.equals(childClass) 
          && childClass.isAssignableFrom(child.getClass())))  
        SwingUtils.insertSorted(listModel, child);
    }
    // Adds the package's default rules that have no override, so each rule appears once, either as
    // its override or as its default.
    if (isPackageRules)
      insertDefaultRules(ruleNames, false); 
    // For example, a base title ending "Main:" with three items shows "Main: 3".
    lblTitle.setText(baseTitleText+" "+listModel.size());
  }

  /**
   * include true inserts the package rules named in ruleNames; include false inserts those not
   * named. If package A has rules X and Y and only X is overridden, loadChildren passes ["X"],
   * false and inserts Y, while Reset of X passes ["X"], true and inserts X.
   */
  @SuppressWarnings("unchecked")
  protected void insertDefaultRules(List<String> ruleNames, boolean include) {
    if (isPackageRules) {
      // The package is found by the package-rules parent's name; if no such package exists,
      // nothing is inserted.
      DMPackage pkg = dataModel.getAgent().findPackage(((DMPackageRules)parent).getName());
      if (pkg != null) {
        for (DMRule rule : pkg.getRules()) { 
          if ((ruleNames.contains(rule.getName()) && include) 
              || (!ruleNames.contains(rule.getName()) && !include) ) { 
            SwingUtils.insertSorted(listModel, rule);
          }
        }
      }
    }
  } 

  /**
   * Only editable rule overrides that are actually overridden can be reset; default rules and any
   * other objects return false.
   */
  protected boolean canRestore(Object o) {
    if (o instanceof DMRuleOverride) {
      if (((DMObject)o).isReadOnly())
        return false;
      return ((DMRuleOverride)o).isOverridden();
    } 
    return false;
  }

  /**
   * Draws each data-model object with its icon and short text, and marks invalid objects in red.
   */
  private ListCellRenderer<Object> listRenderer = new DefaultListCellRenderer() { 
        public Component getListCellRendererComponent(JList<?> list, Object value, 
            int index, boolean isSelected, boolean cellHasFocus) {
          super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          if (value instanceof DMObject) {
            setIcon(((DMObject)value).getIcon());

            String text = ((DMObject)value).getShortText();

            // In package-rules mode an override is tagged CHANGED or DEFAULT according to
            // isOverridden.
            if (isPackageRules && value instanceof DMRuleOverride) {
              text = text + 
              "  (" + (((DMRuleOverride)value).isOverridden()?"CHANGED":"DEFAULT") + ")";
            } 
            setText(text);
            // The foreground is set on both branches, because one renderer component draws every
            // cell and a red set for one cell would otherwise carry over to the next.
            if (!((DMObject) value).isValid()) {
              setForeground(Color.RED);
            } else {
              setForeground(isSelected ? childList.getSelectionForeground() : childList.getForeground());
            } 
          }
          return this;
        }
      };
 
}
