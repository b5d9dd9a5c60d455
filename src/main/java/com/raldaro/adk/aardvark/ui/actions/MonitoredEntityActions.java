/*
 * Supplies Swing actions that add children under monitored entities in the data model, plus a
 * modal picker for choosing a monitored entity. Each action reads its context from its own
 * property map under the keys "WorkArea", "DataModel" and "DMObject", so whoever triggers it must
 * store those values first. When the selected object has the right type, the action builds a new
 * child, marks it modified, attaches it to its parent, fires the data model's object-added event
 * and opens a property sheet on it; otherwise it does nothing. The dialog lists the agent's
 * monitored entities after a "<No parent>" row and, once closed, reports the user's choice through
 * wasCanceled and getSelection.
 */
package com.raldaro.adk.aardvark.ui.actions;

import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMOutage;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.editors.PropertySheetFactory;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.DMListCellRenderer;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MonitoredEntityActions
{
    /**
     * Builds a fresh list on each call holding one new NewOutageAction, so callers never share
     * action instances or the context stored in them.
     */
    public static List<Action> createActions()
    {
        List<Action> ret = new ArrayList<Action>();

        ret.add(new NewOutageAction());

        return ret;
    }

    public static class NewMonitoredEntityAction extends AbstractAction
    {
        public NewMonitoredEntityAction()
        {
            putValue(Action.SHORT_DESCRIPTION, "Create new customer object");
            putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-new-cobejcts.gif"));
            putValue(Action.MNEMONIC_KEY, new Integer('c'));
            putValue("MnemonicIndex", new Integer(12));
        }

        public void actionPerformed(ActionEvent e)
        {
            // The three context values are cast without checks: a value of another type throws
            // ClassCastException, while a missing DMObject simply fails the type test below.
            WorkArea workArea = (WorkArea)getValue("WorkArea");
            DataModel dataModel = (DataModel)getValue("DataModel");
            DMObject object = (DMObject)getValue("DMObject");

            // Only an agent selection creates an entity; the new entity is parented to and stored
            // under the data model's agent, and the event names the selected object as its parent.
            if (object instanceof DMAgent)
            {
                DMMonitoredEntity cust = new DMMonitoredEntity();
                cust.setParent(dataModel.getAgent());
                cust.setModified(true);
                dataModel.getAgent().addMonitoredEntity(cust);

                // The event goes out before the property sheet opens, so listeners learn of the
                // new entity before its editor is shown.
                dataModel.fireDataModelObjectAdded(object, cust);
                PropertySheetFactory.showPropertySheet(workArea, dataModel, cust);
            }
        }
    }

    public static class NewOutageAction extends AbstractAction
    {
        public NewOutageAction()
        {
            putValue(Action.SHORT_DESCRIPTION, "Create new outage");
            putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-new-outage.gif"));
            putValue(Action.MNEMONIC_KEY, new Integer('t'));
            putValue("MnemonicIndex", new Integer(14));
        }

        public void actionPerformed(ActionEvent e)
        {
            WorkArea workArea = (WorkArea)getValue("WorkArea");
            DataModel dataModel = (DataModel)getValue("DataModel");
            DMObject object = (DMObject)getValue("DMObject");

            // Outage creation needs a selected monitored entity; the outage is parented to that
            // entity, added to its outages and announced with the entity as parent.
            if (object instanceof DMMonitoredEntity)
            {
                DMOutage out = new DMOutage();
                out.setParent(object);
                out.setModified(true);
                ((DMMonitoredEntity)object).addOutage(out);

                dataModel.fireDataModelObjectAdded(object, out);
                PropertySheetFactory.showPropertySheet(workArea, dataModel, out);
            }
        }
    }

    /**
     * Modal list dialog: the constructor passes true for modality, so showing it blocks the caller
     * until OK, Cancel or the window close disposes it, after which wasCanceled and getSelection
     * hold the outcome.
     */
    public static class ChooseMEDialog extends JDialog implements ActionListener
    {
        /**
         * Starts true so that closing the window without pressing a button still reads as
         * canceled.
         */
        protected boolean            canceled  = true;
        /**
         * Stays null on cancel, when nothing is selected, and when the "<No parent>" row is
         * chosen.
         */
        protected DMMonitoredEntity  selection = null;
        protected JList<Object>              list      = new JList<Object>();
        protected JButton            btnOk     = new JButton("OK");
        protected JButton            btnCancel = new JButton("Cancel");

        /**
         * except is left out by reference comparison, so an entity is never offered as its own new
         * parent; a null except keeps every entity.
         */
        public ChooseMEDialog(WorkArea wa, DataModel dm, DMMonitoredEntity except)
        {
            super(wa.getDialogParent(), "Choose new parent", true);

            initUI();

            DefaultListModel<Object> model = new DefaultListModel<Object>();
            // Index 0 always holds this placeholder string, which actionPerformed treats as
            // choosing no parent.
            model.addElement("<No parent>");
            for (DMMonitoredEntity me : dm.getAgent().getMonitoredEntities())
            {
                if (me != except)
                {
                    model.addElement(me);
                }
            }
            list.setModel(model);
        }

        protected void initUI()
        {
            getContentPane().setLayout(new BorderLayout());
            // Added without a constraint, the scroll pane goes to the BorderLayout centre and
            // takes all space the button row leaves.
            getContentPane().add(new JScrollPane(list));
            JPanel p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component []
            {
                Box.createHorizontalGlue(), btnOk, Box.createHorizontalStrut(5), btnCancel
            });
            p.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            getContentPane().add(p, BorderLayout.SOUTH);
            btnOk.addActionListener(this);
            btnCancel.addActionListener(this);
            ((JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            list.setCellRenderer(new DMListCellRenderer());
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
        }

        public void actionPerformed(ActionEvent e)
        {
            // Any source other than the Cancel button counts as OK.
            canceled = (e.getSource() == btnCancel);
            // Example: with rows ["<No parent>", A, B], choosing B gives index 2 and selection B;
            // choosing index 0 or nothing leaves selection null while canceled is false, which
            // means no parent.
            if (!canceled && !list.isSelectionEmpty() && list.getSelectedIndex() > 0)
            {
                selection = (DMMonitoredEntity)list.getSelectedValue();
            }
            // Disposing ends the modal wait of whoever showed the dialog.
            dispose();
        }

        public boolean wasCanceled()
        {
            return canceled;
        }

        public DMMonitoredEntity getSelection()
        {
            return selection;
        }
    }
}
