/*
 * Shows a technology path in a one-row panel and lets the user pick another technology from a
 * modal tree dialog. loadProperty and saveProperty reach the edited object through a getter and
 * setter named from the constructor argument and resolved by reflection once per object class. The
 * "..." button rebuilds the tree from the data model's agent technologies, selects the current
 * value and shows the dialog. OK, Enter or a double-click on a selectable node stores that node's
 * definition path in value, updates the label and notifies the change listener. Cancel, Escape and
 * closing the window only hide the dialog, and saveProperty later writes value only when it
 * differs from what the getter returns.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMTechnology;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.DataModelException;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.help.JHelpButton;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

@SuppressWarnings("serial")
public class TechnologyEditor extends JPanel implements PropertyEditor, ActionListener, TreeSelectionListener {

	/**
	 * Serves as both the OK button label and the action command that the button and the Enter key
	 * binding send to actionPerformed.
	 */
	private static final String OK = "OK";

	/**
	 * Action command sent by the Cancel button and the Escape key binding; the window-close
	 * handler reaches it by clicking the Cancel button.
	 */
	private static final String CANCEL = "CANCEL";

	private final DataModel dataModel;

	private final WorkArea workArea;

	private PropertyChangeListener changeListener;

	/**
	 * Resolved by findMethods for the class held in lookedupClass, and reused until an object of a
	 * different class arrives.
	 */
	private Method getMethod;

	private Method setMethod;

	private String getMethodName;

	private String setMethodName;

	/**
	 * findMethods skips the lookup while objects of exactly this class are passed; a subclass
	 * counts as a different class.
	 */
	private Class<?> lookedupClass;

	/**
	 * The chosen path, set by loadProperty and closePopup and written to the object only by
	 * saveProperty.
	 */
	private DefinitionPath value;

	/**
	 * When false, loadTechnologies drops VERSION nodes together with everything beneath them.
	 */
	private final boolean includeVersion;

	/**
	 * Only decides whether initUI adds the checkbox to the dialog.
	 */
	private final boolean showExtendedVersion;

	/**
	 * Built once in initUI and reused for every opening; close disposes it.
	 */
	private JDialog dlgPopup;

	private final JButton btnPopup = new JButton("...");

	private final JLabel lblView = new JLabel();

	private final JTree treeValues = new JTree();

	private final JButton btnOk = new JButton(OK);

	private final JButton btnCancel = new JButton("Cancel");

	/**
	 * Counts only while enabled, and valueChanged enables it only for VERSION nodes.
	 */
	private final JCheckBox chkExtendedVersion = new JCheckBox("And higher versions", false);

	public TechnologyEditor(String methodName, DataModel dataModel, WorkArea workArea)
	{
		// Defaults: versions are listed and the extended-version checkbox is hidden.
		this(methodName, dataModel, workArea, true, false);
	}

	public TechnologyEditor(String methodName, DataModel dataModel, WorkArea workArea, boolean includeVersion, boolean showExtendedVersion)
	{
		this.dataModel = dataModel;
		this.workArea = workArea;
		// For example, a methodName of "Technology" gives the accessors getTechnology and
		// setTechnology.
		this.getMethodName = "get" + methodName;
		this.setMethodName = "set" + methodName;
		this.includeVersion = includeVersion;
		this.showExtendedVersion = showExtendedVersion;
		// Must run after the flags are assigned, because initUI reads showExtendedVersion to
		// decide whether to add the checkbox.
		initUI(workArea.getDialogParent());
	}

	protected JTree getTreeValues() {
		return treeValues;
	}

	@Override
	public Dimension getMaximumSize()
	{
		// Caps the height at 22 pixels so box layouts keep the editor one row high while letting
		// it stretch wide.
		return new Dimension(super.getMaximumSize().width, 22);
	}

	@Override
	public void close()
	{
		dlgPopup.dispose();
	}

	@Override
	public JComponent getPropertyEditor()
	{
		return this;
	}

	@Override
	public void loadProperty(DMObject object)
	{
		findMethods(object);

		try
		{
			// A null from the getter is shown as AGENT; because a null old value never counts as
			// equal, saveProperty will then write AGENT back.
			value = (DefinitionPath)getMethod.invoke(object);
			if (value == null)
			{
				value = DefinitionPathConstants.AGENT;
			}
			setView(value);
		} catch (Exception ex)
		{
			// Errors are reported in a dialog rather than thrown, and value keeps its previous
			// content when the invoke fails.
			Dialogs.showErrorDialog("Failed to execute " + getMethodName + " on " + object, ex);
		}
	}

	private void setView(DefinitionPath technology)
	{
		String view = TechnologyComponent.toTechnologyPath(technology);
		if (Strings.isNullOrEmpty(view))
		{
			view = "<Not Set>";
		}
		lblView.setText(view);
	}

	/**
	 * The "+" is appended to whatever the label shows, so this belongs after setView has set the
	 * path text.
	 */
	protected void setExtendedVersion(boolean value)
	{
		chkExtendedVersion.setSelected(value);
		if (value)
		{
			lblView.setText(lblView.getText() + "+");
		}
	}

	protected boolean isExtendedVersion()
	{
		// A checkbox that is still ticked but disabled, left over from an earlier VERSION
		// selection, does not count.
		return chkExtendedVersion.isEnabled() && chkExtendedVersion.isSelected();
	}

	@Override
	public boolean saveProperty(DMObject object)
	{
		findMethods(object);

		try
		{
			DefinitionPath oldValue = (DefinitionPath)getMethod.invoke(object);
			// Returns false, meaning nothing changed, when the object already holds an equal path.
			if (oldValue != null && oldValue.equals(value))
			{
				return false;
			}

			// Returns true to report a change; after a reflection failure the error is shown and
			// the method returns false.
			setMethod.invoke(object, value);
			return true;
		} catch (Exception ex)
		{
			Dialogs.showErrorDialog(workArea.getDialogParent(), "Failed to save technology on: " + object, ex, "Save Technology");
		}
		return false;
	}

	@Override
	public void setChangeListener(PropertyChangeListener listener)
	{
		this.changeListener = listener;
	}

	private void initUI(JFrame popupParent)
	{
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		SwingUtils.setComponentSize(btnPopup, UIConstants.SQUARE_BUTTON_SIZE);
		btnPopup.addActionListener(this);

		add(btnPopup);
		add(Box.createHorizontalStrut(5));
		add(lblView);
		add(Box.createHorizontalGlue());

		// Modal, so setVisible(true) in actionPerformed blocks until the dialog is hidden.
		dlgPopup = new JDialog(popupParent, "Technology Editor", true);
		final JPanel cp = (JPanel)dlgPopup.getContentPane();
		cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
		// Both bindings work from anywhere in the dialog and reach actionPerformed with the CANCEL
		// or OK command.
		cp.registerKeyboardAction(this, CANCEL, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		cp.registerKeyboardAction(this, OK, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		cp.add(Box.createVerticalStrut(5));
		treeValues.setVisibleRowCount(5);
		treeValues.setRootVisible(false);
		treeValues.setShowsRootHandles(true);
		treeValues.setRowHeight(18);

		// Shows each technology's name instead of its user object's toString; the root node has no
		// user object and is hidden.
		final DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer()
		{
			@Override
			public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel,
														  final boolean expanded, final boolean leaf, final int row,
														  final boolean hasFocus)
			{

				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				if ((value instanceof DefaultMutableTreeNode))
				{
					final Object uObject = ((DefaultMutableTreeNode)value).getUserObject();
					if (uObject instanceof DMTechnology)
					{
						setText(((DMTechnology)uObject).getName());
					}
				}

				return this;
			}
		};
		// One icon is used for leaves and for open and closed branches alike.
		Icon icon = ImageFinder.getImage("adk-icn-technology.gif");

		renderer.setLeafIcon(icon);
		renderer.setOpenIcon(icon);
		renderer.setClosedIcon(icon);
		treeValues.setCellRenderer(renderer);

		final Dimension scrollSize = new Dimension(250, 150);
		final JScrollPane scroll = new JScrollPane(treeValues);

		SwingUtils.setComponentSize(scroll, scrollSize);
		scroll.setSize(scrollSize);
		cp.add(SwingUtils.makePanel(BoxLayout.X_AXIS, Box.createHorizontalStrut(5), scroll, Box.createHorizontalStrut(5)));

		// Single selection guarantees that getSelectionPath names the one node that closePopup
		// reads.
		treeValues.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		treeValues.getSelectionModel().addTreeSelectionListener(this);
		treeValues.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(final MouseEvent e) {
				// The first click of the double-click has already selected the node, so
				// canSelectCurrent checks that node.
				if (e.getClickCount() == 2 && TechnologyEditor.this.canSelectCurrent()) {
					TechnologyEditor.this.closePopup();
				}
			};
		});

		cp.add(Box.createVerticalStrut(5));
		if (this.showExtendedVersion) {
			cp.add(SwingUtils.makePanel(BoxLayout.X_AXIS,
					Box.createHorizontalStrut(5),
					chkExtendedVersion,
					Box.createHorizontalGlue()));
			cp.add(Box.createVerticalStrut(5));
		}

		btnOk.setActionCommand(OK);
		btnOk.addActionListener(this);
		btnOk.setDefaultCapable(true);
		// Stays disabled until valueChanged finds a selectable node.
		btnOk.setEnabled(false);

		btnCancel.setActionCommand(CANCEL);
		btnCancel.addActionListener(this);

		cp.add(SwingUtils.makePanel(BoxLayout.X_AXIS,
				Box.createHorizontalGlue(),
				btnOk,
				Box.createHorizontalStrut(5),
				btnCancel,
				Box.createHorizontalStrut(5),
				new JHelpButton("TypesEditor"),
				Box.createHorizontalStrut(5)));
		cp.add(Box.createVerticalStrut(5));

		// Routes the window's close box through the Cancel button so closing takes the same path
		// as Cancel.
		dlgPopup.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dlgPopup.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e) {
				btnCancel.doClick();
			}
		});
		dlgPopup.pack();
		dlgPopup.setResizable(false);
	}

	private void findMethods(Object obj)
	{
		if ((lookedupClass != null) && (lookedupClass.equals(obj.getClass())))
		{
			return;
		}
		try
		{
			// On failure the error is shown and the earlier Method stays in place; lookedupClass
			// is still set below, so the lookup is not retried for this class.
			this.getMethod = obj.getClass().getMethod(this.getMethodName);
		} catch (SecurityException ex)
		{
			Dialogs.showErrorDialog("Failed to find method " + this.getMethodName + " against class " + obj.getClass(), ex);
		} catch (NoSuchMethodException ex)
		{
			Dialogs.showErrorDialog("Failed to find method " + this.getMethodName + " against class " + obj.getClass(), ex);
		}
		try
		{
			// The setter must take exactly one DefinitionPath parameter.
			this.setMethod = obj.getClass().getMethod(this.setMethodName, new Class[] { DefinitionPath.class });
		} catch (SecurityException ex)
		{
			Dialogs.showErrorDialog("Failed to find method " + this.setMethodName + " against class " + obj.getClass(), ex);
		} catch (NoSuchMethodException ex)
		{
			Dialogs.showErrorDialog("Failed to find method " + this.setMethodName + " against class " + obj.getClass(), ex);
		}
		lookedupClass = obj.getClass();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == this.btnPopup)
		{
			// The tree is rebuilt on every opening, so it reflects the data model as it is at that
			// moment.
			final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
			loadTechnologies(root, this.dataModel.getAgent().getTechnologies());
			this.treeValues.setModel(new DefaultTreeModel(root));
			try
			{
				// A lookup failure is reported, but the dialog still opens.
				ensureVisibleInTree(value);
			} catch (DataModelException e1)
			{
				Dialogs.showErrorDialog(workArea.getDialogParent(),"Failed to find matching technology: " + value, e1,
						"Technology Editor");
			}

			SwingUtils.locatePopupDialog(this.dlgPopup, this.btnPopup);
			this.dlgPopup.setVisible(true);
		} else if (e.getActionCommand().equals(CANCEL))
		{
			// Only hides the dialog; value and the label are left unchanged.
			this.dlgPopup.setVisible(false);
		} else if (e.getActionCommand().equals(OK))
		{
			if (canSelectCurrent())
			{
				closePopup();
			}
		}
	}

	/**
	 * getRowCount grows as rows expand, so this loop also reaches nested rows and ends with every
	 * node visible. findValue's row numbers then match the tree's rows.
	 */
	private void ensureVisibleInTree(DefinitionPath techPath) throws DataModelException
	{
		// Expand all rows.
		for(int i=0; i<this.treeValues.getRowCount(); i++)
		{
			this.treeValues.expandRow(i);
		}
		// Find the matching node.
		int row = findValue(techPath, (DefaultMutableTreeNode)this.treeValues.getModel().getRoot(), new AtomicInteger(0));
		if (row >= 0)
		{
			this.treeValues.setSelectionRow(row);
			this.treeValues.scrollRowToVisible(row);
		}
	}

	/**
	 * Counts rows depth-first, which matches the visible row order once everything is expanded.
	 * For root children A (with child A1) and B, the rows are A 0, A1 1 and B 2. The counter is
	 * shared across the recursion, so each node is counted once.
	 */
	private int findValue(DefinitionPath techPath, DefaultMutableTreeNode node, AtomicInteger nodeRow) throws DataModelException
	{
		for (int i = 0; i < node.getChildCount(); i++)
		{
			final DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
			final DMTechnology childTechnology = (DMTechnology)child.getUserObject();
			// Value found so return its row in the tree.
			if (techPath.equals(childTechnology.getDefinitionPath()))
			{
				return nodeRow.get();
			}

            // Incremented before descending, so the child's first node gets the next row number.
            nodeRow.incrementAndGet();
            int ret = findValue(techPath, child, nodeRow);

            // Value found in child so break here.
            if (ret >= 0)
            	return ret;
		}

		// -1 means no match in this subtree; ensureVisibleInTree then selects no row.
		return -1;
	}

	protected void closePopup()
	{
		// If the selection is not selectable, value is kept, but the dialog still hides and the
		// listener is still notified.
		if (canSelectCurrent())
		{
			final TreePath path = this.treeValues.getSelectionPath();
			final DMTechnology technology = (DMTechnology)((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
			try {
				this.value = technology.getDefinitionPath();
				setView(this.value);
			} catch (DataModelException e) {
				Dialogs.showErrorDialog(workArea.getDialogParent(), "Failed to retrieve technology definition path", e, "Technology Editor");
			}
		}
		this.dlgPopup.setVisible(false);
		// setChangeListener must have been called before the dialog can be confirmed.
		this.changeListener.propertyChanged(this, false);
	}

	/**
	 * False for an empty selection, a node without a technology, or a node of type TECHNOLOGY;
	 * every other type can be chosen.
	 */
	protected boolean canSelectCurrent()
	{
		if (this.treeValues.isSelectionEmpty())
		{
			return false;
		}
		final TreePath path = this.treeValues.getSelectionPath();
		final DMTechnology technology = (DMTechnology)((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
		if (technology == null)
		{
			return false;
		}
		return technology.getType() != TechnologyDefinitionType.TECHNOLOGY;
	}

	/**
	 * Only VERSION nodes allow the "and higher versions" option.
	 */
	protected boolean canExtendCurrent()
	{
		if (this.treeValues.isSelectionEmpty())
		{
			return false;
		}
		final TreePath path = this.treeValues.getSelectionPath();
		final DMTechnology technology = (DMTechnology)((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
		if (technology == null)
		{
			return false;
		}
		return technology.getType() == TechnologyDefinitionType.VERSION;
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// Runs on every selection change, so the OK button and the checkbox always match the
		// current node.
		this.btnOk.setEnabled(canSelectCurrent());
		this.chkExtendedVersion.setEnabled(canExtendCurrent());
	}

	private void loadTechnologies(DefaultMutableTreeNode parent, Collection<DMTechnology> technologies)
	{
		for (DMTechnology tech : technologies)
		{
			// Because of the continue, the recursion below never runs for a skipped node, so its
			// children are dropped too.
			if (this.includeVersion == false && tech.getType() == TechnologyDefinitionType.VERSION)
			{
				continue;
			}
			final DefaultMutableTreeNode node = new DefaultMutableTreeNode(tech);
			SwingUtils.insertSorted(parent, node);
			// Builds the subtree under the newly inserted node.
			loadTechnologies(node, tech.getTechnologyChildren());
		}
	}

}
