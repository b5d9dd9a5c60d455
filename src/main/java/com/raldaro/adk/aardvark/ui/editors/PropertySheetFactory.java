/*
 * Chooses, caches and shows the property sheet for a data model object, either in the work area or
 * in a modal dialog. The sheet class is found by name from the object's class, trying superclasses
 * until one loads, and is built by reflection with a (WorkArea, DataModel) constructor. Cached
 * sheets are shared across objects of a type and are all disposed when the model, work area or
 * model's agent changes. The dialog path creates a private sheet when the work area is already
 * showing the shared one, and closes that private sheet after the modal dialog returns.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class PropertySheetFactory {
  /**
   * The model, area and agent the cache was built for; any difference empties the cache.
   */
  private static DataModel   cacheModel;
  private static WorkArea    cacheArea;
  private static DMAgent     cacheAgent;
  /**
   * Keyed by sheet class name. A cached sheet is reused for every object of that type, in the work
   * area and in the modal dialog unless the work area is currently showing it.
   */
  private static final Map<String, PropertySheet> propertySheetCache = new HashMap<String, PropertySheet>();

  public static boolean isWorkAreaEditingPropertySheet(WorkArea workArea, DMObject object) {
    JPanel comp = workArea.getCurrent();
    // True only when the work area's current panel is a sheet already editing this exact object.
    return comp instanceof PropertySheet && ((PropertySheet)comp).getEditingObject() == object;
  }

  // Create the appropriate property sheet for the given class, or return null
  private static PropertySheet createPropertySheet(WorkArea workArea, DataModel dataModel, Class<?> cls) {
    String clsName = cls.getName();
    // Sheet class name: "PS" followed by the simple class name without its two-letter prefix.
    clsName = "com.raldaro.adk.aardvark.ui.editors.PS" + clsName.substring(clsName.lastIndexOf('.') + 3);

    PropertySheet ps = propertySheetCache.get(clsName);
    if (ps != null)
      return ps;
    ps = newPropertySheet(workArea, dataModel, clsName);
    if (ps != null)
      propertySheetCache.put(clsName, ps);
    return ps;
  }

  // Create a new, uncached property sheet of the given class name, or return null
  private static PropertySheet newPropertySheet(WorkArea workArea, DataModel dataModel, String clsName) {
    try {
      Class<?> sheetClass = Class.forName(clsName);
      // The sheet class must have a public constructor taking a WorkArea and a DataModel.
      Constructor<?> constructor = sheetClass.getConstructor(new Class[]{WorkArea.class, DataModel.class});
      return (PropertySheet)constructor.newInstance(new Object[]{workArea, dataModel});
    }
    catch (Exception ex) {
      // Any failure, including a missing class, is reported in an error dialog and gives null.
      Dialogs.showErrorDialog("Failed to create a property sheet for: " + clsName, ex);
    }
    return null;
  }

  private static PropertySheet createPropertySheet(WorkArea workArea, DataModel dataModel, DMObject object) {
    // Ensure the cache is clean
    if (dataModel != cacheModel || workArea != cacheArea || dataModel.getAgent() != cacheAgent) {
      // All cache entries are invalid.
      for (PropertySheet sheet : propertySheetCache.values())
        sheet.dispose();
      propertySheetCache.clear();
      cacheModel = dataModel;
      cacheArea = workArea;
      cacheAgent = dataModel.getAgent();
    }

    // Traverse all the parent classes until a property sheet can be created.
    for (Class<?> clazz = object.getClass(); DMObject.class.isAssignableFrom(clazz); clazz = clazz.getSuperclass()) {
      PropertySheet ps = createPropertySheet(workArea, dataModel, clazz);
      if (ps != null)
        return ps;
    }

    return null;
  }

  public static void showPropertySheet(WorkArea workArea, DataModel dataModel, DMObject object) {
    // Re-showing the object already in the work area does nothing, so its current edit state is
    // left untouched.
    if (isWorkAreaEditingPropertySheet(workArea, object))
      return;
    PropertySheet sheet = createPropertySheet(workArea, dataModel, object);
    if (sheet == null)
      return;
    sheet.loadObject(object);
    workArea.displayDialog(sheet,
                           object.getIcon(),
                           "Properties of " + object.getShortText());
    sheet.setTitle();
    workArea.highlightObject(object);
    sheet.repaint();
  }

  public static void showPropertySheetDialog(JFrame parent, WorkArea workArea, DataModel dataModel, DMObject object) {
    PropertySheet shared = createPropertySheet(workArea, dataModel, object);
    if (shared == null)
      return;
    // A Swing component can have only one parent, so if the work area is showing the shared sheet,
    // the dialog gets a new uncached one instead of taking it.
    final PropertySheet sheet = workArea.getCurrent() == shared ? newPropertySheet(workArea, dataModel, shared.getClass().getName()) : shared;
    if (sheet == null)
      return;

    final JDialog dlg = new JDialog(parent);
    dlg.setModal(true);
    dlg.setTitle(object.getShortText());
    dlg.getContentPane().setLayout(new BorderLayout());
    dlg.getContentPane().add(sheet);
    JButton btnClose = new JButton("Close");
    btnClose.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Both the button and the window close box save the focused editor before disposing.
        sheet.saveProperties();
        dlg.dispose();
      }
    });
    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
    p.add(Box.createHorizontalGlue());
    p.add(btnClose);

    p.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    dlg.getContentPane().add(p, BorderLayout.SOUTH);
    dlg.pack();
    dlg.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        sheet.saveProperties();
        dlg.dispose();
      }
    });

    // The packed size becomes the minimum; resizing below it snaps back, for example a 300 pixel
    // drag on a 400 pixel wide dialog returns to 400.
    final Dimension minSize = dlg.getSize();
    dlg.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        Dimension d = dlg.getSize();
        if (d.width < minSize.width)
          d.width = minSize.width;
        if (d.height < minSize.height)
          d.height = minSize.height;
        dlg.setSize(d);
      }
    });

    sheet.loadObject(object);
    // Centres on the parent: a parent 800 wide and a dialog 400 wide puts the dialog 200 pixels in
    // from the parent's left edge.
    dlg.setLocation(parent.getLocationOnScreen().x + (parent.getSize().width - dlg.getSize().width) / 2,
                    parent.getLocationOnScreen().y + (parent.getSize().height - dlg.getSize().height) / 2);
    // Blocks until the modal dialog closes.
    dlg.setVisible(true);
    // Only the private sheet is unregistered and closed; the shared cached sheet stays alive for
    // reuse.
    if (sheet != shared) {
      sheet.focusOut();
      sheet.dispose();
    }
  }
}
