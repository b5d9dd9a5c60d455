/*
 * Builds the property sheet for a connection: one "General" tab holding its name, collector, type,
 * idle timeout, procedure references and properties. The constructor registers a data-model
 * listener so that whenever a connection's properties change, the connection checks itself for a
 * rename against the model. Each custom editor pairs loadProperty, which fills the widget from the
 * DMConnection, with saveProperty, which writes the value back and returns true only when the
 * stored value actually changed. The on-connect and on-disconnect editors share a list panel with
 * add, remove and reorder buttons, and keep copies of the loaded references to compare against
 * when saving. The choice editors remove their own action listener while they rebuild their combo
 * model and add it back afterwards, so the programmatic changes made during a load are not
 * reported as user edits.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMCollector;
import com.raldaro.adk.aardvark.datamodel.DMConnection;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMProcedureRef;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.DataModelException;
import com.raldaro.adk.aardvark.datamodel.DataModelListener;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.DMListCellRenderer;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.JArrowButton;
import com.raldaro.adk.aardvark.ui.swing.PickList;
import com.raldaro.adk.aardvark.ui.swing.PopupItemChooser;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.util.Strings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PSConnection extends PropertySheet {
    public PSConnection(WorkArea view, DataModel dataModel) {
        super(view, dataModel);

        //If a connection's properties have changed, let it adjust references to a changed name.

        dataModel.addDataModelListener(new DataModelListener() {

            public void dataModelObjectAdded(DataModel model, DMObject parent, DMObject child) {
            }

            public void dataModelObjectRemoved(DataModel model, DMObject parent, DMObject object) {
            }

			public void dataModelPropertiesChanged(DataModel model,
					DMObject object) {
                // Only DMConnection objects are checked; property changes on any other object are
                // ignored.
                if (object instanceof DMConnection)
                    ((DMConnection) object).checkForRenaming(model);
			}

            public void dataModelStructureChanged(DataModel model, DMObject parent) {
            }

        });
    }

    @Override
    protected void defineProperties() {
        this.startNewTab("General");
        addIdentifierProperty("Connection name", "Name");
        addTextProperty("Display name", "DisplayName");
        addPropertyEditor("Collector name", new CollectorEditor(getDataModel()));
        addPropertyEditor("Connection type", new ExtendedChoiceEditor("Type", ConnectionType.values(),
                                                                      ConnectionType.DISPLAY_NAMES,
                                                                      false));
        addPropertyEditor("Idle timeout (ms)", new TextEditor("IdleTimeout", TextEditor.DocumentType.NUMERIC));
        addSeparator();
        addPropertyEditor("Version detection procedure", new VersionDetectionProcedureEditor());
        addPropertyEditor("On connect procedures", new OnConnectProceduresEditor());
        addPropertyEditor("On Disconnect procedures", new OnDisconnectProceduresEditor());
        addSeparator();
        addPropertyEditor("Properties", new PropertiesEditor());
    }


    /**
     * Shared list panel for ordered procedure references. Subclasses choose which of the
     * connection's lists they load and save, and every button action reports through
     * changeListener.
     */
    private static abstract class OnConnectOrDisconnectProceduresEditor extends JPanel implements PropertyEditor,
            ListSelectionListener, ActionListener {
        protected PropertyChangeListener changeListener;
        protected PickList list = new PickList();
        protected JButton btnAdd = new JButton("Add");
        protected JButton btnRemove = new JButton("Remove");
        protected JButton btnUp = new JArrowButton(JArrowButton.NORTH);
        protected JButton btnDown = new JArrowButton(JArrowButton.SOUTH);
        /**
         * Holds the copy() of each reference as it was loaded, in list order. saveProperty
         * compares the edited list against it.
         */
        protected List<DMProcedureRef> lastValues = new ArrayList<DMProcedureRef>();
        /**
         * Both pkg and conn are set by loadProperty, and the Add chooser reads pkg's procedures,
         * so a load must happen before Add is used.
         */
        protected DMPackage pkg;
        protected DMConnection conn;

        public OnConnectOrDisconnectProceduresEditor() {
            initUI();
        }

        protected void initUI() {
            setLayout(new BorderLayout());

            JScrollPane scroll = new JScrollPane(list);
            add(scroll);

            scroll.setBackground(SystemColor.window);
            scroll.getViewport().setBackground(SystemColor.window);
            list.addSelectionListener(this);
            list.addActionListener(this);

            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
            p.add(btnAdd);
            p.add(Box.createHorizontalStrut(5));
            p.add(btnRemove);
            p.add(Box.createHorizontalStrut(5));
            p.add(btnUp);
            p.add(Box.createHorizontalStrut(5));
            p.add(btnDown);
            p.add(Box.createHorizontalGlue());

            add(p, BorderLayout.SOUTH);

            btnAdd.addActionListener(this);
            btnRemove.addActionListener(this);
            btnUp.addActionListener(this);
            btnDown.addActionListener(this);

            scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            // The fixed height is 66 pixels for the list, plus the scroll pane's top and bottom
            // insets, plus the button row. It is used as the minimum, preferred and maximum
            // height, so the panel never grows taller.
            int h = 66 + scroll.getInsets().top + scroll.getInsets().bottom;
            h = h + p.getPreferredSize().height;

            setMinimumSize(new Dimension(0, h));
            setPreferredSize(new Dimension(Math.max(list.getPreferredSize().width,
                                                    p.getPreferredSize().width), h));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
        }

        public JComponent getPropertyEditor() {
            return this;
        }

        public void setChangeListener(PropertyChangeListener listener) {
            this.changeListener = listener;
        }

        public void close() {
        }

        public void valueChanged(ListSelectionEvent e) {
            // Remove needs a selection, Up needs one below the first item, and Down needs one
            // above the last item. The Up and Down handlers still check for a negative position
            // themselves.
            btnRemove.setEnabled(list.getSelectedPosition() >= 0);
            btnUp.setEnabled(list.getSelectedPosition() > 0);
            btnDown.setEnabled(list.getSelectedPosition() < list.getItemCount() - 1);
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == btnAdd) {
                PopupItemChooser chooser = new PopupItemChooser((JFrame) getTopLevelAncestor(), "Choose a procedure");
                // Only procedures whose definition path is not already in the list are offered. A
                // DataModelException during a comparison counts as no match, so that procedure
                // stays offered.
                for (DMProcedure obj : pkg.getProcedures()) {
                    boolean found = false;
                    for (int i = 0; i < list.getItemCount(); i++) {
                        DMProcedureRef ref = (DMProcedureRef) list.getObject(i);
                        try {
                            if (obj.getDefinitionPath().equals(ref.getDefinitionPath())) {
                                found = true;
                                break;
                            }
                        } catch (DataModelException e1) {
                        }
                    }

                    if (found == false) {
                        chooser.addItem(obj);
                    }
                }

                // Opens the chooser at the Add button's right edge and returns true only when a
                // procedure was picked.
                if (chooser.chooseValue(btnAdd, btnAdd.getSize().width, 0)) {
                    DMProcedure proc = (DMProcedure) chooser.getSelectedValue();

                    try {
                        DMProcedureRef ref = new DMProcedureRef(proc.getDefinitionPath());
                        list.addItem(ref.getName(), ref, ImageFinder.getImage("adk-icn-proc.gif"));
                    } catch (DataModelException e1) {
                    }
                    // The listener is notified whenever a procedure was picked, even if building
                    // its reference threw an exception.
                    changeListener.propertyChanged(this, false);
                }
            } else if (e.getSource() == btnRemove) {
                if (list.getSelectedPosition() < 0)
                    return;
                list.removeItem(list.getSelectedPosition());
                changeListener.propertyChanged(this, false);
            } else if (e.getSource() == btnUp) {
                if (list.getSelectedPosition() < 0)
                    return;
                int idx = list.getSelectedPosition();
                if (idx == 0)
                    return;
                // The move is done by removing the item and reinserting it one place up, then
                // moving the selection with it; for example, the item at 2 goes to 1 and stays
                // selected.
                DMProcedureRef ref = (DMProcedureRef) list.getObject(idx);
                list.removeItem(idx);
                list.addItem(ref.getName(), ref, ImageFinder.getImage("adk-icn-proc.gif"), idx - 1);
                changeListener.propertyChanged(this, false);
                list.setSelectionPosition(idx - 1);
            } else if (e.getSource() == btnDown) {
                if (list.getSelectedPosition() < 0)
                    return;
                int idx = list.getSelectedPosition();
                if (idx == list.getItemCount() - 1)
                    return;
                // Mirror of the Up move: the item is reinserted at idx + 1 and the selection
                // follows it.
                DMProcedureRef ref = (DMProcedureRef) list.getObject(idx);
                list.removeItem(idx);
                list.addItem(ref.getName(), ref, ImageFinder.getImage("adk-icn-proc.gif"), idx + 1);
                changeListener.propertyChanged(this, false);
                list.setSelectionPosition(idx + 1);
            } else if (e.getSource() == list) {
                // An action from the list itself is reported as a change, and the selection is put
                // back at the position it had before the notification.
                int idx = list.getSelectedPosition();

                changeListener.propertyChanged(this, false);
                list.setSelectionPosition(idx);
            }
        }

        /**
         * Implementations must set pkg and conn and refill both list and lastValues from the
         * object.
         */
        public abstract void loadProperty(DMObject object);

        public abstract boolean saveProperty(DMObject object);
    }

    private static class OnConnectProceduresEditor extends OnConnectOrDisconnectProceduresEditor {
        public void loadProperty(DMObject object) {
            // The connection's parent is assumed to be its package; the Add chooser offers that
            // package's procedures.
            pkg = (DMPackage) object.getParent();
            conn = (DMConnection) object;
            lastValues.clear();
            list.clear();
            for (DMProcedureRef dmProcRef : conn.getOnConnectProcedures()) {
                list.addItem(dmProcRef.getName(),
                             dmProcRef,
                             ImageFinder.getImage("adk-icn-proc.gif"));

                // The list keeps the live reference, while lastValues stores its copy() for later
                // comparison.
                lastValues.add(dmProcRef.copy());

            }

            // Nothing is selected after a reload, so Remove starts disabled.
            btnRemove.setEnabled(false);
            list.repaint();
        }

        public boolean saveProperty(DMObject object) {
            boolean ret = false;

            try {
                // The connection's on-connect list is cleared and rebuilt from copies of the list
                // entries in their displayed order, so the saved order matches the panel.
                conn.clearOnConnectProcedures();

                List<DMProcedureRef> tLastValues = new ArrayList<DMProcedureRef>(lastValues);
                List<DMProcedureRef> tNewValues = new ArrayList<DMProcedureRef>(tLastValues.size());

                for (int i = 0; i < list.getItemCount(); i++) {
                    DMProcedureRef ref = (DMProcedureRef) list.getObject(i);
                    ref = ref.copy();
                    conn.addOnConnectProcedure(ref);

                    tNewValues.add(ref);

                    // Each new entry removes one equal old entry. An entry with no equal left
                    // among the old ones means something was added or changed.
                    if (!tLastValues.remove(ref))
                        ret = true;
                }

                // Old entries still left over mean something was removed, even when every new
                // entry matched.
                if (ret == false)
                    ret = tLastValues.size() > 0;

                // Same entries with the same counts can still be in a different order, so
                // positions are compared one by one; for example, old [A, B] and new [B, A] pass
                // both checks above but differ at index 0.
                if (ret == false) {
                    for (int i = 0; i < tNewValues.size(); i++) {
                        DMProcedureRef oldRef = tNewValues.get(i);
                        DMProcedureRef newRef = lastValues.get(i);

                        if (!oldRef.equals(newRef)) {
                            ret = true;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // Any exception is swallowed, and whatever ret held at that point is returned.
            return ret;
        }
    }

    private static class OnDisconnectProceduresEditor extends OnConnectOrDisconnectProceduresEditor {
        /**
         * Works the same way as OnConnectProceduresEditor, but on the connection's on-disconnect
         * procedures.
         */
        public void loadProperty(DMObject object) {
            pkg = (DMPackage) object.getParent();
            conn = (DMConnection) object;
            lastValues.clear();
            list.clear();
            for (DMProcedureRef dmProcRef : conn.getOnDisconnectProcedures()) {
                list.addItem(dmProcRef.getName(),
                             dmProcRef,
                             ImageFinder.getImage("adk-icn-proc.gif"));

                lastValues.add(dmProcRef.copy());

            }

            btnRemove.setEnabled(false);
            list.repaint();
        }

        public boolean saveProperty(DMObject object) {
            boolean ret = false;

            try {
                // The change check below matches the on-connect version: unmatched new entries,
                // then leftover old entries, then a comparison by position.
                conn.clearOnDisconnectProcedures();

                List<DMProcedureRef> tLastValues = new ArrayList<DMProcedureRef>(lastValues);
                List<DMProcedureRef> tNewValues = new ArrayList<DMProcedureRef>(tLastValues.size());

                for (int i = 0; i < list.getItemCount(); i++) {
                    DMProcedureRef ref = (DMProcedureRef) list.getObject(i);
                    ref = ref.copy();
                    conn.addOnDisconnectProcedure(ref);
                    tNewValues.add(ref);

                    if (!tLastValues.remove(ref))
                        ret = true;
                }

                if (ret == false)
                    ret = tLastValues.size() > 0;

                if (ret == false) {
                    for (int i = 0; i < tNewValues.size(); i++) {
                        DMProcedureRef oldRef = tNewValues.get(i);
                        DMProcedureRef newRef = lastValues.get(i);

                        if (!oldRef.equals(newRef)) {
                            ret = true;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }

            return ret;
        }
    }

    private static class CollectorEditor extends ChoiceEditor {
        private DataModel ceDataModel;

        public CollectorEditor(DataModel dm) {
            ceDataModel = dm;
        }

        @Override
        public void loadProperty(DMObject object) {
            DMConnection conn = (DMConnection) object;

            removeActionListener(this);
            Set<String> collectorNames = new HashSet<String>();

            // A HashSet removes duplicate names, and collectors with a null or empty name are
            // skipped.
            for (DMCollector collector : ceDataModel.getAgent().getCollectors()) {
                if (!Strings.isNullOrEmpty(collector.getName())) {
                    collectorNames.add(collector.getName());
                }

            }

            // The connection's current collector name is added even if no collector in the agent
            // has it, so the stored value can still be shown and selected.
            if (!Strings.isNullOrEmpty(conn.getCollectorName()) && !collectorNames.contains(conn.getCollectorName())) {
                collectorNames.add(conn.getCollectorName());
            }


            DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();

            for (String collectorName : collectorNames) {
                // Names are inserted in sorted order, because the HashSet's iteration order is
                // unspecified.
                SwingUtils.insertSorted(model, collectorName, false);
            }


            setModel(model);
            // With no stored name, the combo starts with nothing selected.
            if (!Strings.isNullOrEmpty(conn.getCollectorName()))
                setSelectedItem(conn.getCollectorName());
            else
                setSelectedIndex(-1);

            addActionListener(this);
        }

        public boolean saveProperty(DMObject object) {
            DMConnection conn = (DMConnection) object;
            // Clearing the selection writes null, but only if a name was set; otherwise nothing
            // changed and false is returned.
            if (getSelectedItem() == null) {
                if (Strings.isNullOrEmpty(conn.getCollectorName()))
                    return false;
                conn.setCollectorName(null);
            } else {
                // An unchanged selection returns false without writing, so only a real difference
                // reports a change.
                if (getSelectedItem().toString().equals(conn.getCollectorName()))
                    return false;
                conn.setCollectorName(getSelectedItem().toString());
            }
            return true;
        }
    }

    private static class VersionDetectionProcedureEditor extends ChoiceEditor {
        public VersionDetectionProcedureEditor() {
            setRenderer(new DMListCellRenderer());
        }

        public void loadProperty(DMObject object) {
            DMConnection conn = (DMConnection) object;

            removeActionListener(this);

            // The editor only applies to version-detection connections. For any other type it
            // stays disabled, and its action listener is not added back.
            if (conn.getType() != ConnectionType.VERSION_DETECT) {
                setEnabled(false);
                return;
            }

            DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
            DMPackage pkg = (DMPackage) object.getParent();

            // Offers the procedures of the connection's parent package, inserted in sorted order.
            for (DMProcedure proc : pkg.getProcedures())
                SwingUtils.insertSorted(model, proc, false);

            setModel(model);
            setSelectedIndex(-1);

            // With no procedures to choose from, the combo stays disabled and its action listener
            // is not added back.
            if (model.getSize() == 0) {
                setEnabled(false);
            } else {
                setEnabled(true);
                // Selects the procedure that the stored path resolves to within the package.
                if (conn.getVersionDetectionProcedurePath() != null)
                    setSelectedItem(pkg.findProcedure(conn.getVersionDetectionProcedurePath()));
                addActionListener(this);
            }
        }

        public boolean saveProperty(DMObject object) {
            DMConnection conn = (DMConnection) object;

            // For other connection types, nothing is written and no change is reported.
            if (conn.getType() != ConnectionType.VERSION_DETECT)
                return false;

            try {
                DefinitionPath newValue = getSelectedItem() == null
                                          ? null
                                          : ((DMProcedure) getSelectedItem()).
                        getDefinitionPath();

                DefinitionPath oldValue = conn.getVersionDetectionProcedurePath();

                // No change means both paths are null or both are equal. Going from a stored path
                // to no selection still counts as a change and writes null.
                if ((oldValue == null && newValue == null) || (newValue != null && newValue.equals(oldValue)))
                    return false;

                conn.setVersionDetectionProcedurePath(newValue);
                return true;
            } catch (DataModelException e) {
                Dialogs.showErrorDialog("Failed to save version-detection procedure: " + conn, e);
                return false;
            }
        }
    }
}
