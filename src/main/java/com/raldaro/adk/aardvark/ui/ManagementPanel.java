/*
 * Shows the objects of a DataModel as a Swing tree and rebuilds parts of that tree whenever the
 * model reports a change. Selecting a row shows that object's property sheet or its group editor
 * and sets the toolbar actions. A right-click popup menu offers the same actions, grouped into
 * sub-menus. Dragging a node copies its object onto another node, which is added through a
 * reflective "add" call. Bookmarks are stored in GlobalSettings as "~"-joined name paths, a text
 * search walks the whole model, and a background ValidationThread re-validates the model after
 * each change and then repaints the tree on the Swing event thread.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.GlobalSettings;
import com.raldaro.adk.aardvark.datamodel.DMAction;
import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMAlarmAction;
import com.raldaro.adk.aardvark.datamodel.DMCollector;
import com.raldaro.adk.aardvark.datamodel.DMConnection;
import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMOutage;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMPackageProcedures;
import com.raldaro.adk.aardvark.datamodel.DMPackageRules;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMProduct;
import com.raldaro.adk.aardvark.datamodel.DMProductPackageProcedures;
import com.raldaro.adk.aardvark.datamodel.DMProductPackageRules;
import com.raldaro.adk.aardvark.datamodel.DMQuery;
import com.raldaro.adk.aardvark.datamodel.DMRule;
import com.raldaro.adk.aardvark.datamodel.DMRuleOverride;
import com.raldaro.adk.aardvark.datamodel.DMService;
import com.raldaro.adk.aardvark.datamodel.DMTechnology;
import com.raldaro.adk.aardvark.datamodel.DMTemplate;
import com.raldaro.adk.aardvark.datamodel.DMUser;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.DataModelListener;
import com.raldaro.adk.aardvark.ui.actions.ActionFinder;
import com.raldaro.adk.aardvark.ui.dnd.TransferableDMObject;
import com.raldaro.adk.aardvark.ui.editors.PropertySheetFactory;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.TreeStateHandler;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel that allows the management of it's contents through a tree. The tree is
 * dynamically created depending on the type of object that is set through the {@link DataModel}.
 */
public class ManagementPanel extends JPanel implements DataModelListener, TreeSelectionListener, MouseListener
{
    private static final Log log = new Log(ManagementPanel.class.getName());

    /**
     * Receives property sheets, group editors, status text, dialogs and the visible action list.
     * SearchAction casts it to JFrame, so a search needs a work area that is also a JFrame.
     */
    private final WorkArea workArea;
    /**
     * Null until setDataModel is called. It is also handed to the delete actions and to each
     * ActionFinder lookup.
     */
    private DataModel dataModel;
    /**
     * Created and started in the constructor. It sleeps until a model event calls wakeUp.
     */
    private final ValidationThread validator;
    /**
     * Rebuilt on every selection change. It always starts with delete, search and search again,
     * followed by the actions for the selection.
     */
    private final List<Action> toolbarActions = new ArrayList<Action>();
    private final JTree tree = new JTree();
    /**
     * Built in initUI so that saved expansion state is compared with similarNodes, not with node
     * identity.
     */
    private TreeStateHandler treeStateHandler;

    /**
     * The toolbar and the popup each use their own DeleteAction, so enabling the popup item for a
     * read-only object never changes the toolbar button.
     */
    private final Action deleteAction = new ActionFinder.DeleteAction();
    private final Action popupDeleteAction = new ActionFinder.DeleteAction();
    private Action searchAction = new SearchAction();
    private Action searchAgainAction = new SearchAgainAction();
    private JSplitPane splitPane;
    /**
     * Last text confirmed in the search dialog. It stays null until the first search, and while it
     * is empty "Search again" stays disabled.
     */
    private String searchText;
    /**
     * Starts with one empty entry and then gains each new search text. Duplicates are detected
     * case-insensitively.
     */
    private List<String> searchHistory = new ArrayList<String>();

    /**
     * Shown in the work area when the selection is neither a DMObject nor a Group, for example a
     * text header node or no selection at all.
     */
    private WorkAreaPanel emptyWorkAreaPanel = new WorkAreaPanel()
    {
	@Override
	public boolean shouldRequestFocus()
	{
	    return false;
	}
    };

    /**
     * Constructs a new ManagementPanel within the specified workArea.
     * 
     * @param work
     *            the work area in which the ManagementPanel is to be displayed.
     */
    public ManagementPanel(WorkArea work)
	{
	// Field initializers, including dmRenderer and both search actions, have already run at this
	// point, so initUI can install them on the tree.
	if( log.isDebug() )
	    log.debug("Initializing ManagementPanel");

	this.workArea = work;
	// The daemon worker starts now but only blocks in wait() until the first model event wakes it.
	this.validator = new ValidationThread();
	this.validator.start();

	// The delete actions receive their work area here, their DataModel in setDataModel, and their
	// target object on each selection.
	this.deleteAction.putValue("WorkArea", this.workArea);
	this.popupDeleteAction.putValue("WorkArea", this.workArea);

	initUI();

	// The popup delete item starts enabled. testPopup later sets it for each object according to
	// that object's read-only flag.
	this.popupDeleteAction.setEnabled(true);

	this.toolbarActions.add(this.deleteAction);
	this.toolbarActions.add(this.searchAction);
	this.toolbarActions.add(this.searchAgainAction);

	// Both constructors disable the search actions. They are switched on here, and from then on
	// valueChanged ties their state to the selection.
	this.searchAction.setEnabled(true);
	this.searchAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control F"));
	this.searchAgainAction.setEnabled(true);
	this.searchAgainAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("F3"));

	// The blank first entry makes the search combo open on an empty item.
	this.searchHistory.add("");
    }

    /**
     * Sets the {@link DataModel} that contains the objects to be displayed in the management tree.
     * 
     * @param model
     *            the model to display.
     */
    public void setDataModel(DataModel model)
    {
	// Unsubscribing from the previous model stops its events from rebuilding this tree. The new
	// model must not be null, because it is dereferenced right away.
	if (this.dataModel != null)
	    this.dataModel.removeDataModelListener(this);

	this.dataModel = model;
	// The tree is not filled here. It fills when the model reports a structure change whose parent
	// is its file root.
	this.dataModel.addDataModelListener(this);

	this.deleteAction.putValue("DataModel", this.dataModel);
	this.popupDeleteAction.putValue("DataModel", this.dataModel);
    }

    public void clear()
    {
	// With a null root, findNodeFor finds nothing, so later property and structure events for
	// non-root parents are ignored until a file-root change builds a new tree.
	this.tree.setModel(new DefaultTreeModel(null));
    }

    /**
    * Initializes the ManagementPanel.
    */
    private void initUI()
    {
	// Expansion state is saved against the old nodes and restored onto rebuilt ones. Those carry
	// new node objects, so matching is delegated to similarNodes.
	this.treeStateHandler = new TreeStateHandler(this.tree)
	{
	    @Override
	    protected boolean similarNodes(Object node1, Object node2)
	    {
		return ManagementPanel.this.similarNodes(node1, node2);
	    }
	};

	// The tree sits in a scroll pane in the top half of a vertical split pane.
	JPanel treePanel = new JPanel(new BorderLayout());
	treePanel.add(new JScrollPane(this.tree), BorderLayout.CENTER);

	this.splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	this.splitPane.setLeftComponent(treePanel);

	setLayout(new BorderLayout());
	add(this.splitPane, BorderLayout.CENTER);
	revalidate();

	// Single selection keeps getSelectedObject and getSelectionPath aligned. The mouse listener
	// drives the popup menu, and the selection listener drives valueChanged.
	this.tree.setShowsRootHandles(true);
	this.tree.setEditable(false);
	this.tree.setModel(new DefaultTreeModel(null));
	this.tree.setCellRenderer(this.dmRenderer);
	this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	this.tree.addMouseListener(this);
	this.tree.getSelectionModel().addTreeSelectionListener(this);

	// Drags start through TreeTransferHandler. Drops are handled by this DropTarget, which adds a
	// copy of the dragged object to the object under the pointer.
	this.tree.setDragEnabled(true);
	this.tree.setDropTarget(new DropTarget(this.tree, new DropTargetAdapter()
	{

	    @Override
	    public void drop(DropTargetDropEvent dtde)
	    {
		Transferable transferable = dtde.getTransferable();
		DMObject object;
		try
		{
		    // The drop is accepted before anything is checked. Success or failure is reported
		    // afterwards through dropComplete.
		    dtde.acceptDrop(dtde.getDropAction());
		    object = (DMObject) transferable.getTransferData(TransferableDMObject.DMOBJECT_DATA_FLAVOR);
		    // The source object is copied, so the dragged original stays where it was and the drop
		    // behaves as a copy, matching the COPY-only source action.
		    DMObject srcCopy = object.copy();
		    // If the drop point is not on a row, getPathForLocation returns null. The resulting
		    // exception lands in the catch block and the drop is marked as failed.
		    DefaultMutableTreeNode node = (DefaultMutableTreeNode) ManagementPanel.this.tree.getPathForLocation(
			    dtde.getLocation().x, dtde.getLocation().y).getLastPathComponent();
		    // A Group or text header under the pointer fails this cast. That too ends in the catch
		    // block as a failed drop.
		    DMObject target = (DMObject) node.getUserObject();
		    // Add the copy through the target's matching single-argument "add" method
		    Method[] methods = target.getClass().getDeclaredMethods();
		    // getDeclaredMethods lists only methods declared on the target's own class. The
		    // parameter type must equal the copy's exact runtime class, so a method that takes a
		    // supertype is never chosen, and the first match in the returned array wins.
		    for (int i = 0; i < methods.length; i++)
		    {
			if (methods[i].getName().startsWith("add") && methods[i].getParameterTypes().length == 1
				&& methods[i].getParameterTypes()[0].equals(srcCopy.getClass()))
			{
			    // After the reflective add, the event rebuilds the target's subtree through
			    // dataModelObjectAdded, so the new copy appears in the tree.
			    methods[i].invoke(target, srcCopy);
			    ManagementPanel.this.dataModel.fireDataModelObjectAdded(target, srcCopy);
			    dtde.dropComplete(true);
			    return;
			}
		    }
		    // No matching add method was found, so the drop fails and the model is left unchanged.
		    dtde.dropComplete(false);
		}
		catch (Exception ex)
		{
		    dtde.dropComplete(false);
		}
	    }

	}));

	// Export only: createTransferable wraps the DMObject found at the point where the drag began.
	this.tree.setTransferHandler(new TreeTransferHandler());
    }

    public JTree getTree()
    {
	return this.tree;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dataModelPropertiesChanged(DataModel model, DMObject object)
    {
	// Validation is scheduled on the worker thread. The changed row is then re-measured, and the
	// whole tree repainted, because the row's text, font and colours come from the object's state.
	if( log.isDebug() )
	    log.debug("dataModelPropertiesChanged(..., " + (object != null ? object.getName() : "null") + ")");

	this.validator.wakeUp(model, object);
	((DefaultTreeModel) this.tree.getModel()).nodeChanged(findNodeFor((DefaultMutableTreeNode) this.tree.getModel().getRoot(), object));
	this.tree.repaint();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dataModelObjectAdded(DataModel model, DMObject parent, DMObject child)
    {
	// An addition is handled as a structure change of the parent, so the parent's whole subtree is
	// rebuilt rather than one node being inserted.
	dataModelStructureChanged(model, parent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dataModelStructureChanged(DataModel model, DMObject parent)
    {
	if( log.isDebug() )
	    log.debug("dataModelStructureChanged(..., " + (parent != null ? parent.getName() : "null") + ")");

	// Validation is queued first. The worker repaints the tree again once it has finished.
	this.validator.wakeUp(model, parent);

	// If parent is the file root, then rebuild the entire tree...
	if (parent != null && parent.isFileRoot())
	{
	    // Whatever file-root object was passed, the new tree is always rooted at model.getAgent().
	    // Installing a new model discards the previous expansion and selection.
	    DefaultMutableTreeNode root = new DefaultMutableTreeNode(model.getAgent());
	    buildTree(root, model.getAgent());
	    this.tree.setModel(new DefaultTreeModel(root));
	}
	else
	{
	    // findNodeFor also returns a Group node whose parent is the object. Because each node is
	    // tested before its children, an object with its own row resolves to that row.
	    DefaultMutableTreeNode node = findNodeFor((DefaultMutableTreeNode) this.tree.getModel().getRoot(), parent);
	    if (node != null)
	    {
		// Children are removed and rebuilt in full, so their order comes again from insertSorted.
		// An object with no node in the tree causes no tree change here.
		node.removeAllChildren();
		buildTree(node, parent);
		((DefaultTreeModel) this.tree.getModel()).nodeStructureChanged(node);
	    }
	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dataModelObjectRemoved(DataModel model, DMObject parent, DMObject object)
    {
	// The editing flag and the parent path are captured before the rebuild. After the rebuild, the
	// removed object's node and its old path no longer exist in the model.
	boolean editing = PropertySheetFactory.isWorkAreaEditingPropertySheet(this.workArea, object);
	// The path leads to the tree parent of the removed object's node, which is often a Group. For
	// example, removing a connection yields the path ending at its package's "Connections" group.
	TreePath parentPath = findParentPath(object);
	dataModelStructureChanged(model, parent);
	// The old path holds detached nodes, so findMatchingPath maps it step by step onto the rebuilt
	// tree. Only a full match changes the selection.
	if (editing && parentPath != null)
	{
	    // Try to find a similar path to the old
	    TreePath treePath = findMatchingPath(parentPath);
	    if (treePath != null)
	    {
		this.tree.setSelectionPath(treePath);
	    }
	}
	else if (editing && parent != null)
	{
	    // The object had no node in the tree, so selection falls back to the parent object when
	    // that object is found.
	    select(parent);
	}
    }

    /**
     * Depth-first search that compares user objects by identity, not equals. A Group node also
     * matches when its parent is the object. The search returns null for a null start node or when
     * nothing matches.
     */
    private DefaultMutableTreeNode findNodeFor(DefaultMutableTreeNode node, DMObject object)
    {
	if (node == null)
	    return null;
	if (node.getUserObject() == object)
	    return node;
	Object userObject = node.getUserObject();
	if (userObject instanceof Group && ((Group) userObject).getParent() == object)
	    return node;
	for (int i = 0; i < node.getChildCount(); i++)
	{
	    DefaultMutableTreeNode test = findNodeFor((DefaultMutableTreeNode) node.getChildAt(i), object);
	    if (test != null)
		return test;
	}
	return null;
    }

    /**
     * Dispatches on the object's runtime type. Types that are not listed, such as connections,
     * rules, queries or users, get no children and appear as leaves.
     */
    private void buildTree(DefaultMutableTreeNode parent, DMObject object)
    {
	if (object instanceof DMAgent)
	    buildAgentTreeNodes(parent, object);
	else if (object instanceof DMPackage)
	    buildPackageTreeNodes(parent, object);
	else if (object instanceof DMProcedure)
	    buildProcedureTreeNodes(parent, object);
	else if (object instanceof DMTemplate)
	    buildTemplateTreeNodes(parent, object);
	else if (object instanceof DMRuleOverride)
	    buildRuleOverrideTreeNodes(parent, object);
	else if (object instanceof DMPackageRules)
	    buildPackageRulesTreeNodes(parent, object);
	else if (object instanceof DMTechnology)
	    buildTechnologyTreeNodes(parent, object);
	else if (object instanceof DMProduct)
	    buildProductTreeNodes(parent, object);
    }

    /**
     * Adds nine group nodes under the agent. Each group is inserted with insertSorted, so screen
     * order comes from that sort rather than from the order of the calls. A group node exists even
     * when its list is empty.
     */
    private void buildAgentTreeNodes(DefaultMutableTreeNode parent, DMObject object)

    {
	DMAgent agent = (DMAgent) object;
	DefaultMutableTreeNode sNode = null;

	// Each Group records the agent as its parent and the class its children have. ActionFinder
	// uses that pair to offer group actions.
	sNode = new DefaultMutableTreeNode(new Group("Alarm Actions", "adk-icn-alarm-action.gif", agent, DMAlarmAction.class));
	SwingUtils.insertSorted(parent, sNode);
	for (DMAlarmAction alarmAction : agent.getAlarmActions())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(alarmAction);
	    SwingUtils.insertSorted(sNode, node);
	    buildTree(node, alarmAction);
	}

	sNode = new DefaultMutableTreeNode(new Group("Technologies", "adk-icn-technology.gif", agent, DMTechnology.class));
	SwingUtils.insertSorted(parent, sNode);
	for (DMTechnology technology : agent.getTechnologies())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(technology);
	    SwingUtils.insertSorted(sNode, node);
	    buildTree(node, technology);
	}

	sNode = new DefaultMutableTreeNode(new Group("Collectors", "adk-icn-plugin-colector.gif", agent, DMCollector.class));
	SwingUtils.insertSorted(parent, sNode);
	for (DMCollector collector : agent.getCollectors())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(collector);
	    SwingUtils.insertSorted(sNode, node);
	    buildTree(node, collector);
	}

	sNode = new DefaultMutableTreeNode(new Group("Services", "adk-icn-plugin.gif", agent, DMService.class));
	SwingUtils.insertSorted(parent, sNode);
	// Services come from getPlugins, and the group's child type is DMService.
	for (DMService plugin : agent.getPlugins())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(plugin);
	    SwingUtils.insertSorted(sNode, node);
	    buildTree(node, plugin);
	}

	sNode = new DefaultMutableTreeNode(new Group("Packages", "adk-icn-package-standard.gif", agent, DMPackage.class));
	SwingUtils.insertSorted(parent, sNode);
	for (DMPackage pkg : agent.getPackages())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(pkg);
	    SwingUtils.insertSorted(sNode, node);
	    buildTree(node, pkg);
	}

	sNode = new DefaultMutableTreeNode(new Group("Monitored Entities", "adk-icn-custom-objects.gif", agent,
		DMMonitoredEntity.class));
	SwingUtils.insertSorted(parent, sNode);
	for (DMMonitoredEntity me : agent.getMonitoredEntities())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(me);
	    SwingUtils.insertSorted(sNode, node);
	    buildTree(node, me);
	}

	// Templates directly on the Agent
	sNode = new DefaultMutableTreeNode(new Group("Templates", "adk-icn-co-templates.gif", agent, DMTemplate.class));
	SwingUtils.insertSorted(parent, sNode);
	for (DMTemplate template : agent.getTemplates())
	{
	    // A template whose parent is not the agent itself is left out of this group.
	    if (template.getParent() == agent)
	    {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(template);
		SwingUtils.insertSorted(sNode, node);
		buildTree(node, template);
	    }
	}

	sNode = new DefaultMutableTreeNode(new Group("Products", "adk-icn-product.gif", agent, DMProduct.class));
	SwingUtils.insertSorted(parent, sNode);
	for (DMProduct product : agent.getProducts())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(product);
	    SwingUtils.insertSorted(sNode, node);
	    buildTree(node, product);
	}

	sNode = new DefaultMutableTreeNode(new Group("Users", "adk-icn-agent.gif", agent, DMUser.class));
	SwingUtils.insertSorted(parent, sNode);
	for (DMUser user : agent.getUsers())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(user);
	    SwingUtils.insertSorted(sNode, node);
	    buildTree(node, user);
	}
    }

    /**
     * Unlike the agent's groups, these three are appended with add, so they always appear in the
     * order Connections, Procedures, Rules. Their children are sorted.
     */
    private void buildPackageTreeNodes(DefaultMutableTreeNode parent, DMObject object)
    {
	DMPackage pkg = (DMPackage) object;
	DefaultMutableTreeNode sNode = new DefaultMutableTreeNode(new Group("Connections", "adk-icn-connections.gif", pkg,
		DMConnection.class));
	parent.add(sNode);
	for (DMConnection conn : pkg.getConnections())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(conn);
	    SwingUtils.insertSorted(sNode, node);
	    buildTree(node, conn);
	}

	// The factory makes selecting this group show a ProcedureListPanel for the package. It
	// receives the group's parent object, which is the package passed here.
	sNode = new DefaultMutableTreeNode(new Group("Procedures", "adk-icn-procedures.gif", pkg, DMProcedure.class,
		new WorkPanelFactory()
		{
		    @Override
		    public WorkAreaPanel createPanel(WorkArea workArea, DataModel dataModel, DMObject parent, Class<?> childType)
		    {
			return new ProcedureListPanel(workArea, dataModel, (DMPackage) parent);
		    }
		}));
	parent.add(sNode);
	for (DMProcedure proc : pkg.getProcedures())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(proc);
	    SwingUtils.insertSorted(sNode, node);
	    buildTree(node, proc);
	}

	sNode = new DefaultMutableTreeNode(new Group("Rules", "adk-icn-rules.gif", pkg, DMRule.class, new WorkPanelFactory()
	{
	    @Override
	    public WorkAreaPanel createPanel(WorkArea workArea, DataModel dataModel, DMObject parent, Class<?> childType)
	    {
		return new RuleListPanel(workArea, dataModel, (DMPackage) parent);
	    }
	}));
	parent.add(sNode);
	for (DMRule rule : pkg.getRules())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(rule);
	    SwingUtils.insertSorted(sNode, node);
	    buildTree(node, rule);
	}
    }

    private void buildProcedureTreeNodes(DefaultMutableTreeNode parent, DMObject object)
    {
	// Two passes over getQueries. Non-callable queries are appended directly in list order.
	// Callable ones are sorted into one group that is appended last and exists only if at least
	// one query is callable. For example, queries A (plain), B (callable) and C (plain) give A, C,
	// then the group holding B.
	boolean foundCallableQueries = false;
	DMProcedure proc = (DMProcedure) object;
	for (DMQuery query : proc.getQueries())
	{
	    // Place any non-callable queries at the top level
	    if (!query.isCallable())
	    {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(query);
		parent.add(node);
		buildTree(node, query);
	    }
	    else
	    {
		foundCallableQueries = true;
	    }
	}
	// If we found any callable queries, then create a group of all callable queries...
	if (foundCallableQueries)
	{
	    DefaultMutableTreeNode sNode = new DefaultMutableTreeNode(new Group("Named Queries",
		    "adk-icn-proc-query-callable-grp.gif", proc, DMConnection.class));
	    parent.add(sNode);
	    for (DMQuery query : proc.getQueries())
	    {
		if (query.isCallable())
		{
		    DefaultMutableTreeNode node = new DefaultMutableTreeNode(query);
		    SwingUtils.insertSorted(sNode, node);
		    buildTree(node, query);
		}
	    }
	}
    }

    /**
     * The children are Outages, a sorted group of leaf outages, followed by two plain "title;icon"
     * text headers. Under "Procedures" there is one childless group for each package's procedures,
     * whose factory opens a schedule list panel. Under "Rules" there is one group for each
     * package's rules, expanded into its rule overrides.
     */
    private void buildTemplateTreeNodes(DefaultMutableTreeNode parent, DMObject object)
    {
	DMTemplate template = (DMTemplate) object;
	DefaultMutableTreeNode sNode = new DefaultMutableTreeNode(new Group("Outages", "adk-icn-outages.gif", template,
		DMOutage.class));
	parent.add(sNode);
	for (DMOutage out : template.getOutages())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(out);
	    SwingUtils.insertSorted(sNode, node);
	}

	// Builds the schedule nodes
	sNode = new DefaultMutableTreeNode("Procedures;adk-icn-procedures.gif");
	// Text headers hold a String user object. The renderer splits it at ';', testPopup gives it no
	// menu, and selecting it shows the empty panel.
	parent.add(sNode);
	for (DMPackageProcedures pkgProcs : template.getPackageProcedures())
	{
	    // The title is the package name followed by " package", for example "core package" for a
	    // package named "core". A null icon type renders the group without an icon.
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Group(pkgProcs.getName() + " package", null, pkgProcs,
		    DMPackageProcedures.class, new WorkPanelFactory()
		    {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public WorkAreaPanel createPanel(WorkArea workArea, DataModel dataModel, DMObject parent, Class<?> childType)
			{
			    return new ProcedureScheduleListPanel(workArea, dataModel, (DMPackageProcedures) parent);
			}
		    }));
	    SwingUtils.insertSorted(sNode, node);
	}

	// Builds the rule override nodes
	sNode = new DefaultMutableTreeNode("Rules;adk-icn-rules.gif");
	parent.add(sNode);
	for (DMPackageRules pr : template.getPackageRules())
	{
	    // buildTree on DMPackageRules adds the rule overrides, and each override then adds its
	    // actions, so this branch is three levels deep.
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Group(pr.getName() + " package", null, pr,
		    DMRuleOverride.class));
	    SwingUtils.insertSorted(sNode, node);
	    buildTree(node, pr);
	}
    }

    /**
     * Actions become sorted leaves directly under the rule override's node.
     */
    private void buildRuleOverrideTreeNodes(DefaultMutableTreeNode parent, DMObject object)
    {
	DMRuleOverride rule = (DMRuleOverride) object;
	for (DMAction action : rule.getActions())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(action);
	    SwingUtils.insertSorted(parent, node);
	}
    }

    /**
     * Rule overrides are sorted under the group, and each is expanded to its actions through
     * buildTree.
     */
    private void buildPackageRulesTreeNodes(DefaultMutableTreeNode parent, DMObject object)
    {
	DMPackageRules pr = (DMPackageRules) object;
	for (DMRuleOverride ruleOverride : pr.getRules())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(ruleOverride);
	    SwingUtils.insertSorted(parent, node);
	    buildTree(node, ruleOverride);
	}
    }

    /**
     * Child technologies nest directly under their parent technology, with no group nodes in
     * between, to any depth.
     */
    private void buildTechnologyTreeNodes(DefaultMutableTreeNode parent, DMObject object)
    {
	DMTechnology tech = (DMTechnology) object;
	for (DMTechnology child : tech.getTechnologyChildren())
	{
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(child);
	    SwingUtils.insertSorted(parent, node);
	    buildTree(node, child);
	}
    }

    /**
     * Under both headers there is one group for each package path of the product. The same
     * getPackagePaths list is walked twice, once for procedures and once for rules.
     */
    private void buildProductTreeNodes(DefaultMutableTreeNode parent, DMObject object)
    {
	DMProduct product = (DMProduct) object;

	// Builds the product procedure nodes
	DefaultMutableTreeNode sNode = new DefaultMutableTreeNode("Procedures;adk-icn-procedures.gif");
	parent.add(sNode);
	for (DefinitionPath packagePath : product.getPackagePaths())
	{
	    // The name is the path's PACKAGE-type definition name. It is both the key into the
	    // product's maps and the base of the group title.
	    String packageName = packagePath.getDefinitionNameForType(DefinitionType.PACKAGE);
	    DMProductPackageProcedures productPackageProcedures = product.getProductPackageProcedures().get(packageName);
	    // A package with no stored entry gets a new object whose parent is the product. This code
	    // does not put it into the product's map, so each rebuild creates a new one.
	    if (null == productPackageProcedures)
	    {
		productPackageProcedures = new DMProductPackageProcedures(packageName);
		productPackageProcedures.setParent(product);
	    }
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Group(packageName + " package", null,
		    productPackageProcedures, DMProductPackageProcedures.class, new WorkPanelFactory()
		    {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public WorkAreaPanel createPanel(WorkArea workArea, DataModel dataModel, DMObject parent, Class<?> childType)
			{
			    return new ProcedureForProductListPanel(workArea, dataModel, (DMProductPackageProcedures) parent);
			}
		    }));
	    SwingUtils.insertSorted(sNode, node);
	}

	// Builds the rule override nodes
	sNode = new DefaultMutableTreeNode("Rules;adk-icn-rules.gif");
	parent.add(sNode);
	for (DefinitionPath packagePath : product.getPackagePaths())
	{
	    String packageName = packagePath.getDefinitionNameForType(DefinitionType.PACKAGE);
	    DMProductPackageRules productPackageRules = product.getProductPackageRules().get(packageName);
	    if (null == productPackageRules)
	    {
		productPackageRules = new DMProductPackageRules(packageName);
		productPackageRules.setParent(product);
	    }
	    DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Group(packageName + " package", null,
		    productPackageRules, DMProductPackageRules.class, new WorkPanelFactory()
		    {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public WorkAreaPanel createPanel(WorkArea workArea, DataModel dataModel, DMObject parent, Class<?> childType)
			{
			    return new RuleForProductListPanel(workArea, dataModel, (DMProductPackageRules) parent);
			}
		    }));
	    SwingUtils.insertSorted(sNode, node);
	}
    }

    /**
     * Returns the selected node's user object, which may be a DMObject, a Group or a String
     * header. It returns null when nothing is selected. The validator thread calls it too.
     */
    private Object getSelectedObject()
    {
	if (this.tree.isSelectionEmpty())
	    return null;

	DefaultMutableTreeNode node = (DefaultMutableTreeNode) (this.tree.getSelectionPath()).getLastPathComponent();
	return node.getUserObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void valueChanged(TreeSelectionEvent e)
    {
	Object selection = getSelectedObject();
	TreePath selPath = this.tree.getSelectionPath();
	// Deleting is offered only for DMObjects that are not the agent, not a service, not a rule
	// override held by DMPackageRules, and not read-only. The && short-circuits, so the DMObject
	// cast runs only on DMObjects.
	this.deleteAction.setEnabled(selection instanceof DMObject
		&& !(selection instanceof DMAgent || selection instanceof DMService || (selection instanceof DMRuleOverride && ((DMObject) selection).getParent() instanceof DMPackageRules))
		&& !((DMObject) selection).isReadOnly());
	// Any selection allows a new search. Searching again also needs a non-empty search text from
	// an earlier search.
	this.searchAction.setEnabled(selection != null);
	this.searchAgainAction.setEnabled(selection != null && !Strings.isNullOrEmpty(this.searchText));
	// The target object is attached only while delete is enabled, so a disabled delete keeps its
	// previous target.
	if (this.deleteAction.isEnabled())
	{
	    this.deleteAction.putValue("DMObject", selection);
	}
	// The three fixed actions are re-added in the same order as in the constructor before the
	// selection's own actions are appended.
	this.toolbarActions.clear();
	this.toolbarActions.add(this.deleteAction);
	this.toolbarActions.add(this.searchAction);
	this.toolbarActions.add(this.searchAgainAction);

	if (selection instanceof DMObject)
	{
	    // For a DMObject, its own actions are appended and its property sheet is shown. The status
	    // shows its validation error, or else its warnings. A valid object with no warnings leaves
	    // the status text as it was.
	    List<Action> actions = ActionFinder.findOrCreateActions((DMObject) selection, this.workArea, this.dataModel);
	    if (actions != null)
		this.toolbarActions.addAll(actions);

	    // Send the object to the property sheet.
	    DMObject obj = (DMObject) selection;
	    PropertySheetFactory.showPropertySheet(this.workArea, this.dataModel, obj);

	    if (!obj.isValid())
		this.workArea.displayStatus(obj.getValidationErrorText());
	    else
	    {
		// Display any warnings.
		if (obj.hasWarnings(false))
		{
		    StringBuffer sb = new StringBuffer("Warnings: ");
		    for (String warn : obj.getWarnings(false))
			sb.append(warn).append(", ");
		    // Removes the trailing ", ". For example, warnings "a" and "b" give "Warnings: a, b,
		    // ", which is trimmed to "Warnings: a, b".
		    sb.delete(sb.length() - 2, sb.length());
		    this.workArea.displayStatus(sb.toString());
		}
	    }
	}
	else if (selection instanceof Group)
	{
	    // Group actions are looked up by the group's parent object and child type.
	    List<Action> actions = ActionFinder.findOrCreateGroupActions(((Group)selection).getParent(), ((Group)selection).getChildType(), this.workArea, this.dataModel);
	    if(actions != null)
		this.toolbarActions.addAll(actions);
	    
	    // Show the correct group editor.
	    ((Group) selection).showEditor(this.workArea, this.dataModel, (Group) selection);
	    this.workArea.displayStatus("");
		
	    // Read after showEditor, so if showEditor put a new panel in place, the actions come from
	    // that panel.
	    WorkAreaPanel wap = this.workArea.getCurrent();
	    this.toolbarActions.addAll(wap.getPanelActions());
	}
	else
	{
	    this.workArea.displayDialog(this.emptyWorkAreaPanel, null, "");
	}

	this.workArea.setVisibleActions(this.toolbarActions);

	// Preserve the selection through any changes
	if (selection != null)
	{
	    // The listener is removed so that setSelectionPath below does not re-enter valueChanged.
	    // It is re-added once the path has been set again.
	    this.tree.getSelectionModel().removeTreeSelectionListener(this);
	    List<TreeNode> newPath = new ArrayList<TreeNode>();
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) this.tree.getModel().getRoot();
	    newPath.add(node);
	    // Walks the current model from its root and matches each old path component's user object
	    // by identity or equals. Groups are new instances after a rebuild, so they match only
	    // through equals. A component with no match is skipped, and the walk continues from the
	    // last node that matched.
	    for (int i = 1; i < selPath.getPathCount(); i++)
	    {
		DefaultMutableTreeNode pathComp = (DefaultMutableTreeNode) selPath.getPathComponent(i);
		for (int j = 0; j < node.getChildCount(); j++)
		{
		    DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(j);
		    if (pathComp.getUserObject() == child.getUserObject() || pathComp.getUserObject().equals(child.getUserObject()))
		    {
			node = child;
			newPath.add(child);
			break;
		    }
		}
	    }
	    this.tree.setSelectionPath(new TreePath(newPath.toArray()));
	    this.tree.getSelectionModel().addTreeSelectionListener(this);
	}
    }

    /**
     * Stores a bookmark within the {@link GlobalSettings}.
     * 
     * @param bookmarkNumber
     *            the bookmark number to store. Used for selecting the correct bookmark to jump to later on.
     * @return <code>true</code> if the bookmark could be set; otherwise <code>false</code>.
     */
    public boolean setBookmark(int bookmarkNumber)
    {
	// Fails and stores nothing when nothing is selected. For example, agent "A", group "Packages"
	// and package "P" with number 3 store "A~Packages~P" under the key "Bookmark3".
	String bookmark = getBookmark(this.tree.getSelectionPath());
	boolean success = bookmark != null && bookmark.length() > 0;
	if (success)
	    GlobalSettings.setValue("Bookmark" + bookmarkNumber, bookmark);
	return success;
    }

    /**
     * Allows the use of jumping between bookmarks defined in the bookmark value store.
     * 
     * @param bookmarkNumber
     *            the bookmark number to jump to.
     * @return <code>true</code> if the bookmark could be jumped to; otherwise <code>false</code>.
     */
    public boolean goToBookmark(int bookmarkNumber)
    {
	// A missing or empty setting returns false without touching the selection.
	String bookmark = GlobalSettings.getValue("Bookmark" + bookmarkNumber);
	boolean success = bookmark != null && bookmark.length() > 0;
	if (success)
	    success = resolveBookmark(bookmark);
	return success;
    }

    /**
     * getUserObjectPath lists the user objects from root to node. DMObjects contribute their name,
     * groups their title, and anything else its toString. A text header therefore contributes its
     * whole "title;icon" string.
     */
    private String getBookmark(TreePath path)
    {
	if (path == null)
	    return null;

	String bookmark = "";

	Object[] nodes = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObjectPath();
	for (int n = 0; n < nodes.length; n++)
	{
	    if (n > 0)
		bookmark += "~";

	    if (nodes[n] instanceof DMObject)
		bookmark += ((DMObject) nodes[n]).getName();
	    else if (nodes[n] instanceof Group)
		bookmark += ((Group) nodes[n]).getTitle();
	    else
		bookmark += nodes[n].toString();
	}

	return bookmark;
    }

    /**
     * Uses the same naming rules as getBookmark, so each stored segment compares equal to the node
     * it came from.
     */
    private String getNodeObjectName(DefaultMutableTreeNode node)
    {
	Object value = node.getUserObject();
	String name = value.toString();
	if (value instanceof DMObject)
	    name = ((DMObject) value).getName();
	else if (value instanceof Group)
	    name = ((Group) value).getTitle();

	return name;
    }

    /**
     * Segments are compared case-insensitively. The first must match the root, or nothing is
     * selected and the method returns false. Each later segment is looked for among the current
     * node's children, and the first match wins. A segment with no match is skipped and the next
     * one is searched under the same node, so the deepest reachable path is selected. For example,
     * "A~Packages~Gone~P" still reaches P when "Gone" no longer exists.
     */
    private boolean resolveBookmark(String bookmark)
    {
	TreePath path = null;
	DefaultMutableTreeNode currentNode = null;

	String[] nodeNames = bookmark.split("~");

	for (int n = 0; n < nodeNames.length; n++)
	{
	    if (n == 0)
	    {
		currentNode = (DefaultMutableTreeNode) this.tree.getModel().getRoot();
		if (nodeNames[n].equalsIgnoreCase(getNodeObjectName(currentNode)))
		    path = new TreePath(currentNode);
		else
		    // not found
		    break;
	    }
	    else
	    {
		if (currentNode != null)
		{
		    // search this node's children
		    int nChildren = currentNode.getChildCount();
		    for (int x = 0; x < nChildren; x++)
		    {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) currentNode.getChildAt(x);
			if (nodeNames[n].equalsIgnoreCase(getNodeObjectName(node)))
			{
			    // found match, continue looking further down
			    if (path == null)
				path = new TreePath(currentNode);
			    path = path.pathByAddingChild(node);

			    currentNode = node;

			    break;
			}
		    }
		}
	    }
	}

	if (path != null)
	{
	    this.tree.setSelectionPath(path);
	    this.tree.scrollPathToVisible(path);
	}

	return path != null;
    }

    public void saveState()
    {
	this.treeStateHandler.saveState();
    }

    public void restoreState()
    {
	this.treeStateHandler.restoreState();
    }

    /**
     * Attempt to map out the <code>TreePath</code> to a similar matching path within the current tree model.
     */
    private TreePath findMatchingPath(TreePath path)
    {
	// The root is assumed to correspond to the old path's first component. Each later component
	// must have a child of the current node for which similarNodes is true; otherwise the method
	// returns null. Unlike resolveBookmark, no step may be skipped. The variable root is advanced
	// to the node that matched.
	Object root = this.tree.getModel().getRoot();
	TreePath treePath = new TreePath(root);
	for (int i = 1; i < path.getPathCount(); i++)
	{
	    Object o = path.getPathComponent(i);
	    boolean found = false;
	    for (int j = 0; j < this.tree.getModel().getChildCount(root) && !found; j++)
	    {
		Object child = this.tree.getModel().getChild(root, j);
		if (similarNodes(child, o))
		{
		    root = child;
		    treePath = treePath.pathByAddingChild(child);
		    found = true;
		}
	    }
	    if (!found)
		return null;
	}
	return treePath;
    }

    /**
     * First compares the arguments themselves, then the user objects of two tree nodes by identity
     * or equals, and finally two DMObjects through isSimilar. A null user object never matches,
     * and Groups or Strings match only through equals.
     */
    private boolean similarNodes(Object node1, Object node2)
    {
	if (node1 == node2 || node1.equals(node2))
	    return true;

	// Object categories will match
	if (node1 instanceof DefaultMutableTreeNode && node2 instanceof DefaultMutableTreeNode)
	{
	    Object o1 = ((DefaultMutableTreeNode) node1).getUserObject();
	    Object o2 = ((DefaultMutableTreeNode) node2).getUserObject();

	    if (o1 == null || o2 == null)
		return false;
	    else if (o1 == o2 || o1.equals(o2))
		return true;
	    else if (o1 instanceof DMObject && o2 instanceof DMObject)
	    {
		DMObject dm1 = (DMObject) o1;
		DMObject dm2 = (DMObject) o2;
		return dm1.isSimilar(dm2);
	    }
	}
	return false;
    }

    /**
     * Selects the specified {@link DMObject} within the management panel. The workarea should also detect this selection.
     * 
     * @param object
     *            the object to select.
     */
    public void select(DMObject object)
    {
	// Identity lookup through findNodeFor, so an object owning a Group node but having no row of
	// its own selects that group. The selection fires valueChanged, which shows the matching
	// editor.
	DefaultMutableTreeNode node = findNodeFor((DefaultMutableTreeNode) this.tree.getModel().getRoot(), object);
	if (node != null)
	{
	    TreePath path = new TreePath(node.getPath());
	    this.tree.setSelectionPath(path);
	    this.tree.scrollPathToVisible(path);
	}
    }

    /**
     * Returns the path to this objects parent.
     * 
     * @param object
     *            the object to find the path of.
     * @return The TreePath of the parent.
     */
    private TreePath findParentPath(DMObject object)
    {
	// The path leads to the tree parent, which can be a Group or a text header. It is null when
	// the object is not in the tree or when its node is the root.
	DefaultMutableTreeNode node = findNodeFor((DefaultMutableTreeNode) this.tree.getModel().getRoot(), object);
	if (node != null)
	    node = (DefaultMutableTreeNode) node.getParent();

	return (node != null) ? new TreePath(node.getPath()) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseEntered(MouseEvent e)
    {
	// Do Nothing.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseExited(MouseEvent e)
    {
	// Do Nothing.
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
	// Popup triggers arrive on mouse press on some platforms and on release on others. All three
	// callbacks forward to testPopup, which acts only on the trigger event.
	testPopup(e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
	testPopup(e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
	testPopup(e);
    }

    /**
     * Every action put in a menu needs a SHORT_DESCRIPTION value, which replaces the item text
     * that the action's NAME would give. An optional Integer under "MnemonicIndex" chooses which
     * character is underlined.
     */
    private JMenuItem createMenuAction(Action action)
    {
	JMenuItem item = new JMenuItem(action);
	item.setText(action.getValue(Action.SHORT_DESCRIPTION).toString());
	Integer idx = (Integer) action.getValue("MnemonicIndex");

	if( null != idx)
	    item.setDisplayedMnemonicIndex(idx);

	return item;
    }

    private void testPopup(MouseEvent e)
    {
	if (!e.isConsumed() && e.isPopupTrigger())
	{
	    // The row under the pointer is selected first, so the menu and the actions it builds refer
	    // to that node. This also runs valueChanged.
	    this.tree.setSelectionRow(this.tree.getRowForLocation(e.getX(), e.getY()));
	    if (this.tree.getSelectionModel().isSelectionEmpty())
		return;

	    Object selection = getSelectedObject();
	    // Text header nodes get no popup menu.
	    if ((null == selection) || (selection instanceof String))
		return;

	    JPopupMenu popup = new JPopupMenu();

	    // Provide a delete option for deletable objects
	    if ((selection instanceof DMObject) && !(selection instanceof DMAgent || selection instanceof DMService)
		    && (!(selection instanceof DMRuleOverride && ((DMObject) selection).getParent() instanceof DMPackageRules)))
	    {
		// The condition matches the toolbar delete, except that a read-only object still gets the
		// item, shown disabled.
		popup.add(createMenuAction(this.popupDeleteAction));
		this.popupDeleteAction.setEnabled(!((DMObject) selection).isReadOnly());
		this.popupDeleteAction.putValue("DMObject", selection);
	    }

	    List<Action> actions = null;
	    if (selection instanceof DMObject)
	    {
		// Top-level menu items use the same ActionFinder lookups as the toolbar.
		actions = ActionFinder.findOrCreateActions((DMObject) selection, this.workArea, this.dataModel);
	    }
	    else if (selection instanceof Group)
	    {
		actions = ActionFinder.findOrCreateGroupActions(((Group) selection).getParent(), ((Group) selection).getChildType(),
			this.workArea, this.dataModel);
	    }

	    if (actions != null)
	    {
		for (Action action : actions)
		{
		    popup.add(createMenuAction(action));
		}
	    }
	    if (selection instanceof DMObject)
	    {
		// Process sub-actions
		String[] cats = ActionFinder.getSubActionCategories((DMObject) selection);
		// Each category becomes a sub-menu that shows the object's icon and holds that category's
		// sub-actions.
		for (int i = 0; i < cats.length; i++)
		{
		    JMenu menuItem = new JMenu();
		    menuItem.setText(cats[i]);
		    menuItem.setIcon(((DMObject) selection).getIcon());
		    popup.add(menuItem);
		    List<Action> subActions = ActionFinder.getSubActions(cats[i], (DMObject) selection, this.workArea, this.dataModel);

		    // If the first action is the Main Action, then add it to the menu and take it off the list
		    if (subActions.size() > 0)
		    {
			// An action whose "main" value is set is placed first in the sub-menu and removed from
			// the list, so it is neither repeated nor counted in the chunking below.
			Action firstAction = subActions.get(0);
			if (firstAction.getValue("main") != null)
			{
			    menuItem.add(createMenuAction(firstAction));
			    // Remove the action so that we don't process it again.
			    subActions.remove(0);
			}
		    }

		    // More than 20 actions are split into nested menus of at most 20, each labelled "first
		    // to  last" with the short descriptions of its first and last action.
		    if (subActions.size() > 20)
		    {
			// Too many actions, group them
			int actioni = 0;
			// Rounds up. For example, 45 actions give (45 + 19) / 20 = 3 menus, covering indices
			// 0–19, 20–39 and 40–44.
			int noOfGroups = (subActions.size() + 19) / 20;
			for (int groupi = 0; groupi < noOfGroups; groupi++)
			{
			    // Clamped to the last index, so the final menu's label names its real last action;
			    // for 45 actions that is index 44.
			    int lastAction = Math.min(actioni + 19, subActions.size() - 1);
			    JMenu groupMenu = new JMenu(subActions.get(actioni).getValue(Action.SHORT_DESCRIPTION).toString() + " to  "
				    + subActions.get(lastAction).getValue(Action.SHORT_DESCRIPTION).toString());
			    menuItem.add(groupMenu);
			    // actioni carries on across menus. The size check ends the last, shorter menu
			    // early.
			    for (int subi = 0; subi < 20; subi++, actioni++)
			    {
				if (actioni >= subActions.size())
				    break;

				groupMenu.add(createMenuAction(subActions.get(actioni)));
			    }
			}
		    }
		    else
		    {
			for (Action action : subActions)
			{
			    menuItem.add(createMenuAction(action));
			}
		    }
		}
	    }
	    else if (selection instanceof Group)
	    {
		// Process sub-actions
		String[] cats = ActionFinder.getGroupSubActionCategories(((Group) selection).getChildType());
		// Group sub-menus are never chunked, and they show the icon for the group's child type.
		for (int i = 0; i < cats.length; i++)
		{
		    JMenu menuItem = new JMenu();
		    menuItem.setText(cats[i]);
		    menuItem.setIcon(DMObjectRenderer.getIcon(((Group) selection).getChildType()));
		    popup.add(menuItem);
		    List<Action> subActions = ActionFinder.getGroupSubActions(cats[i], ((Group) selection).getParent(), this.workArea,
			    this.dataModel);
		    for (Action action : subActions)
		    {
			menuItem.add(createMenuAction(action));
		    }
		}
	    }

	    // Search and search again close every popup, whatever the selection.
	    popup.add(createMenuAction(this.searchAction));
	    popup.add(createMenuAction(this.searchAgainAction));
	    popup.show(this.tree, e.getX(), e.getY());
	    // Consuming the trigger event marks it handled, and testPopup ignores events that are
	    // already consumed.
	    e.consume();
	}
    }

    /**
     * Checks whether a Node of the Management Tree is valid. This checks it's children as well.
     */
    private boolean isNodeValid(DefaultMutableTreeNode node)
    {
	// Determine if the object is valid
	Object value = node.getUserObject();
	// A monitored entity counts as valid only if it and each direct child that is a monitored
	// entity are valid; deeper descendants are not checked. Other DMObjects and Groups report only
	// their own state. Any other node, such as a text header, is valid only if every descendant
	// is, checked recursively.
	if (value instanceof DMMonitoredEntity)
	{
	    boolean b = ((DMObject) value).isValid();

	    if (b)
	    {
		// Check it's sub-objects
		Enumeration<?> enumer = node.children();
		while (enumer.hasMoreElements())
		{
		    DefaultMutableTreeNode child = (DefaultMutableTreeNode) enumer.nextElement();
		    Object childValue = child.getUserObject();
		    if (childValue != null && childValue instanceof DMMonitoredEntity)
		    {
			if (!((DMMonitoredEntity) childValue).isValid())
			{
			    // Failed validation.
			    b = false;
			    break;
			}
		    }
		}
	    }
	    return b;
	}
	else if (value instanceof DMObject)
	    return ((DMObject) value).isValid();
	else if (value instanceof Group)
	    return ((Group) value).isValid();
	else
	{
	    // Try and validate the children
	    for (int i = 0; i < node.getChildCount(); i++)
	    {
		if (!isNodeValid((DefaultMutableTreeNode) node.getChildAt(i)))
		    return false;
	    }
	    return true;
	}
    }

    /**
     * Renders the tree items using the {@link DMObject#getShortText()} method, {@link DMObject#getIcon()} icons, {@link DMObject#hasWarnings(boolean)}
     * and {@link DMObject#isValid()}.
     */
    protected TreeCellRenderer dmRenderer = new DefaultTreeCellRenderer()
	{

	    // Runs for every painted row. The super call first restores default text and colours for
	    // the row's selection state, so colours set for one row do not carry over to the next. The
	    // user object then chooses font, text, icon and colour, and an invalid node overrides all
	    // of them with red.
	    @Override
	    public Component getTreeCellRendererComponent(JTree tree, Object pValue, boolean selected, boolean expanded,
		    boolean leaf, int row, boolean hasFocus)
	    {
		Object value = pValue;
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (!(value instanceof DefaultMutableTreeNode))
		    return this;

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		value = node.getUserObject();
		// Text header nodes look like "Rules;adk-icn-rules.gif": the text before ';' is shown and
		// the rest is loaded as the icon. Without a ';' after the first character, the icon is
		// cleared and the full string stays as the text.
		if (value instanceof String)
		{
		    // Text nodes are of the form "title;icon"
		    String str = (String) value;
		    setFont(UIConstants.BOLD_FONT);
		    if (str.indexOf(';') > 0)
		    {
			setText(str.substring(0, str.indexOf(';')));
			setIcon(ImageFinder.getImage(str.substring(str.indexOf(';') + 1)));
		    }
		    else
		    {
			setIcon(null);
		    }
		}
		else if (value instanceof Group)
		{
		    Group gtn = (Group) value;
		    setFont(UIConstants.BOLD_FONT);
		    setText(gtn.getTitle());
		    if (gtn.getIconType() != null)
			setIcon(ImageFinder.getImage(gtn.getIconType()));
		    else
			setIcon(null);

		    // A group is greyed out when its parent object is read-only.
		    if (gtn.getParent().isReadOnly())
			setForeground(Color.gray);
		}
		else if (value instanceof DMObject)
		{
		    // Modified objects are drawn in italics. A read-only object's dark grey is set after
		    // the warning colour and replaces it.
		    DMObject obj = (DMObject) value;
		    if (obj.getModified())
		    {
			setFont(UIConstants.ITALIC_FONT);
		    }
		    else
		    {
			setFont(UIConstants.PLAIN_FONT);
		    }
		    setText(obj.getShortText());
		    setIcon(obj.getIcon());
		    if (obj.hasWarnings(false))
		    {
			setForeground(Color.orange.darker());
		    }
		    if (obj.isReadOnly())
			setForeground(Color.darkGray);
		}

		// Override validity state if we can.
		if (!isNodeValid(node))
		{
		    // Only an ImageIcon can be swapped for its error variant. Other icon types keep their
		    // normal look while the text turns red.
		    setForeground(Color.red);
		    if (getIcon() instanceof ImageIcon)
			setIcon(ImageFinder.getErrorIcon((ImageIcon) getIcon()));
		}

		return this;
	    }
	};

    /**
     * Separate thread in which the validation checks are going to be done.
     */
    private class ValidationThread implements Runnable
    {
	/**
	 * Daemon thread, so it never keeps the application alive on its own.
	 */
	private Thread worker;
	/**
	 * Lock and wake-up signal. model and object are written under it in wakeUp and read by the
	 * worker after it releases the lock.
	 */
	private Object waiter = new Object();
	private DataModel model;
	private DMObject object;
	/**
	 * True from wake-up until the next wait. wakeUp calls made during that time are dropped, not
	 * queued.
	 */
	private volatile boolean validating = false;

	/**
	 * Constructor
	 */
	public ValidationThread()
	{
	    this.worker = new Thread(this);
	    this.worker.setDaemon(true);
	}

	/**
	 * Starts the thread
	 */
	public void start()
	{
	    this.worker.start();
	}

	/**
	 * Wakes up the separate validator thread, unless it is already validating.
	 */
	public void wakeUp(DataModel model, DMObject object)
	{
	    // Only a thread that holds the waiter lock may notify. The notify releases the worker only
	    // if it is already inside wait().
	    synchronized(this.waiter)
	    {
		if (this.validating)
		    return;

		this.model = model;
		this.object = object;
		this.waiter.notify();
	    }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
	    while (true)
	    {
		synchronized (this.waiter)
		{
		    // Cleared under the lock just before waiting, so the next wakeUp is accepted.
		    this.validating = false;

		    try
		    {
			if (ManagementPanel.log.isTrace())
			    ManagementPanel.log.trace("validator.run(). Waiter is waiting...");

			// An interrupt is swallowed and the loop goes on to validate with whatever model and
			// object were last set.
			this.waiter.wait();

			if (ManagementPanel.log.isTrace())
			    ManagementPanel.log.trace("validator.run(). validator.run(). Waiter is awoken. Validating...");
		    }
		    catch (InterruptedException ex)
		    {
			// Do Nothing
		    }

		    this.validating = true;
		}

		// A null object, as sent for a null parent, means the whole agent tree is validated.
		if (this.object == null)
		    this.object = this.model.getAgent();

		if (this.object != null)
		{
		    long startTime = System.currentTimeMillis();
		    this.model.validateTree(this.object);

		    if (ManagementPanel.log.isTrace())
			ManagementPanel.log.trace("DMObject [" + this.object.getName() + "] validated in "
				+ (System.currentTimeMillis() - startTime) + " ms");
		}

		// Determine the error text for the selected object
		final String displayStatus;
		// The status text is read after validation, so it reflects the new result for the current
		// selection.
		Object selection = getSelectedObject();
		if (selection instanceof DMObject)
		    displayStatus = ((DMObject) selection).getValidationErrorText();
		else
		    displayStatus = "";

		// Swing components are updated only on the event thread, so the status text and the
		// repaint are posted there.
		SwingUtilities.invokeLater(new Thread()
		    {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void run()
			{
			    // Once validation has taken place, display the error text in the workarea
			    ManagementPanel.this.workArea.displayStatus(displayStatus);

			    // Repaint management panel with new validation.
			    if (ManagementPanel.log.isTrace())
				ManagementPanel.log.trace("Calling tree.repaint()");

			    ManagementPanel.this.tree.repaint();
			}
		    });
	    }
	}
    }

    /**
     * The search covers the whole model in depth-first order, collapsed branches included. It
     * finds the selected node by user-object identity and starts advanceRowBy places after it: 0
     * includes the selected node itself, 1 starts at the next one. It stops at the first
     * case-insensitive substring match and does not wrap around. For example, with nodes [root,
     * Packages, pkgA, Connections] and pkgA selected, search(1) starts at Connections.
     */
    void search(int advanceRowBy)
    {
	if (Strings.isNullOrEmpty(this.searchText))
	    return;
	String lowerSearchText = this.searchText.toLowerCase();

	List<Object> allTreeNodes = new ArrayList<Object>();
	TreeModel treeModel = this.tree.getModel();
	Object root = treeModel.getRoot();
	allTreeNodes.add(root);
	addChildren(treeModel, root, allTreeNodes);

	// Find the currently selected tree node
	Object selectedObject = getSelectedObject();
	// Stays -1 when nothing is selected or the selection is not found, in which case the search
	// does nothing.
	int row = -1;
	for (int ni = 0; ni < allTreeNodes.size(); ni++)
	{
	    Object node = allTreeNodes.get(ni);
	    if (node instanceof DefaultMutableTreeNode)
	    {
		DefaultMutableTreeNode defaultMutableTreeNode = (DefaultMutableTreeNode) node;
		Object userObject = defaultMutableTreeNode.getUserObject();
		if (userObject == selectedObject)
		{
		    row = ni + advanceRowBy;
		    break;
		}
	    }
	}

	if (row < 0)
	    // the selected node was not found
	    return;

	// Check the nodes following the selected tree node for a match
	for (; row < allTreeNodes.size(); row++)
	{
	    // DMObject matches are passed to the work area's highlightObject. Group, text and other
	    // matches are selected and scrolled into view here.
	    Object node = allTreeNodes.get(row);
	    if (node instanceof DefaultMutableTreeNode)
	    {
		DefaultMutableTreeNode defaultMutableTreeNode = (DefaultMutableTreeNode) node;
		Object userObject = defaultMutableTreeNode.getUserObject();
		if (userObject instanceof DMObject)
		{
		    // test for DMObjects
		    DMObject dmObject = (DMObject) userObject;
		    String name = dmObject.getName();
		    if (name != null && name.toLowerCase().contains(lowerSearchText))
		    {
			this.workArea.highlightObject(dmObject);
			break;
		    }
		}
		else if (userObject instanceof Group)
		{
		    // test for groups
		    Group groupTreeNode = (Group) userObject;
		    String name = groupTreeNode.getTitle();
		    if (name != null && name.toLowerCase().contains(lowerSearchText))
		    {
			TreePath path = new TreePath(defaultMutableTreeNode.getPath());
			this.tree.setSelectionPath(path);
			this.tree.scrollPathToVisible(path);
			break;
		    }
		}
		else if (userObject == null)
		{
		    // test for a text node
		    String name = defaultMutableTreeNode.toString();
		    if (name != null && name.toLowerCase().contains(lowerSearchText))
		    {
			TreePath path = new TreePath(defaultMutableTreeNode.getPath());
			this.tree.setSelectionPath(path);
			this.tree.scrollPathToVisible(path);
			break;
		    }
		}
		else
		{
		    // test for a general user-defined object
		    String name = userObject.toString();
		    if (name != null && name.toLowerCase().contains(lowerSearchText))
		    {
			TreePath path = new TreePath(defaultMutableTreeNode.getPath());
			this.tree.setSelectionPath(path);
			this.tree.scrollPathToVisible(path);
			break;
		    }
		}
	    }
	}
    }

    /**
     * Pre-order recursion, so each parent comes before its children, which come in model order.
     */
    private void addChildren(TreeModel treeModel, Object parent, List<Object> flattenedNodes)
    {
	int childCount = treeModel.getChildCount(parent);
	for (int ci = 0; ci < childCount; ci++)
	{
	    Object child = treeModel.getChild(parent, ci);
	    flattenedNodes.add(child);
	    if (treeModel.getChildCount(child) > 0)
		addChildren(treeModel, child, flattenedNodes);
	}
    }

    static class EmptyWorkAreaPanel extends WorkAreaPanel
	{
	}

    private class SearchAction extends AbstractAction
    {

	public SearchAction()
	{
	    super();
	    putValue(Action.SHORT_DESCRIPTION, "Search");
	    putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
	    putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-search.gif"));
	    setEnabled(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
	    // A modal dialog owned by the work area's frame. Escape, the close box and Cancel all
	    // close it without changing the search text.
	    JFrame parentFrame = (JFrame) ManagementPanel.this.workArea;
	    final JDialog searchDialog = new JDialog(parentFrame, "Search", true);
	    // The combo is filled from a snapshot of the history taken when the dialog opens.
	    final JComboBox<String> searchCombo = new JComboBox<String>(ManagementPanel.this.searchHistory.toArray(new String[0]));

	    Container contentPane = searchDialog.getContentPane();
	    searchDialog.setLayout(new GridBagLayout());
	    SwingUtils.mapEscToDispose(searchDialog);
	    // On activation the editor text is selected, so typing replaces the previous search text.
	    searchDialog.addWindowListener(new WindowAdapter()
		{
		    @Override
		    public void windowActivated(WindowEvent pE)
		    {
			searchCombo.getEditor().selectAll();
		    }

		    @Override
		    public void windowClosing(WindowEvent pE)
		    {
			// Do nothing.
		    }
		});
	    searchCombo.setEditable(true);

	    contentPane.setLayout(new BorderLayout());

	    JPanel topPanel = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[]
		{ Box.createHorizontalStrut(5), new JLabel("Search for"), Box.createHorizontalStrut(5), searchCombo,
			Box.createHorizontalStrut(5) });
	    contentPane.add(topPanel, BorderLayout.NORTH);

	    JButton okButton = new JButton("OK");
	    okButton.addActionListener(new ActionListener()
		{
		    @Override
		    public void actionPerformed(ActionEvent pE)
		    {
			searchDialog.setVisible(false);

			// Reads the editor rather than the selected item, so text that was typed but not yet
			// committed is used. Empty text returns early and leaves the earlier search text and
			// the history unchanged.
			Object item = searchCombo.getEditor().getItem();
			if (item == null)
			    return;

			String text = item.toString();
			if (Strings.isNullOrEmpty(text))
			    return;

			ManagementPanel.this.searchText = text;

			// Add entry to the search history, if necessary
			boolean found = false;
			// A case-insensitive match means that text is already in the history, so it is not
			// added again.
			for (String history : ManagementPanel.this.searchHistory)
			{
			    if (history.equalsIgnoreCase(ManagementPanel.this.searchText))
			    {
				found = true;
				break;
			    }
			}
			if (!found)
			    ManagementPanel.this.searchHistory.add(ManagementPanel.this.searchText);

			// Offset 0 lets the selected node itself count as a match.
			search(0);
		    }
		});
	    JButton cancelButton = new JButton("Cancel");
	    cancelButton.addActionListener(new ActionListener()
		{
		    @Override
		    public void actionPerformed(ActionEvent pE)
		    {
			searchDialog.setVisible(false);
		    }
		});

	    JPanel p = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[]
		{ Box.createHorizontalStrut(45), okButton, Box.createHorizontalStrut(5), cancelButton });
	    p.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
	    contentPane.add(p, BorderLayout.SOUTH);

	    searchDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	    // Enter triggers OK through the default button.
	    searchDialog.getRootPane().setDefaultButton(okButton);
	    searchDialog.setMinimumSize(new Dimension(200, 80));
	    searchDialog.pack();
	    SwingUtils.centreDialog(parentFrame, searchDialog);
	    searchDialog.setVisible(true);
	}
    }

    private class SearchAgainAction extends AbstractAction
    {
	public SearchAgainAction()
	{
	    super();
	    putValue(Action.SHORT_DESCRIPTION, "Search again");
	    putValue(Action.MNEMONIC_KEY, 97);
	    putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-search-again.gif"));
	    setEnabled(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
	    // Offset 1 starts after the current selection, so a repeated search moves on to the next
	    // match.
	    search(1);
	}
    }

    /**
     * A TranferHandler for DMObjects on the Management Tree.
     * 
     */
    private class TreeTransferHandler extends TransferHandler
    {
	/**
	 * Position where the drag began, captured in exportAsDrag. Both are set to -1 when the drag
	 * did not come from a mouse event.
	 */
	private int x;
	private int y;

	// Over-ridden so that the x, y cords are passed when exporting as a drag.
	// These are then used when creating the Transferable.
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.TransferHandler#exportAsDrag(javax.swing.JComponent, java.awt.event.InputEvent, int)
	 */
	@Override
	public void exportAsDrag(JComponent comp, InputEvent e, int action)
	{
	    if (e instanceof MouseEvent)
	    {
		this.x = ((MouseEvent) e).getX();
		this.y = ((MouseEvent) e).getY();
	    }
	    else
	    {
		this.y = -1;
		this.x = -1;
	    }

	    super.exportAsDrag(comp, e, action);
	}

	/**
	 * Creates a TransferableDMObject. The Transferable contains the DMObject found at the drag location in the tree.
	 */
	@Override
	protected Transferable createTransferable(JComponent c)
	{
	    // Only a DMObject row can be dragged. Groups, text headers, a missing path or a non-mouse
	    // start return null instead of a Transferable.
	    if (c == null || !(c instanceof JTree))
		return null;

	    JTree tree = (JTree) c;
	    if (this.x < 0 || this.y < 0)
		return null;

	    TreePath treePath = tree.getPathForLocation(this.x, this.y);
	    if (treePath != null)
	    {
		Object userObject = ((DefaultMutableTreeNode) treePath.getLastPathComponent()).getUserObject();
		if (userObject != null)
		{
		    if (userObject instanceof DMObject)
			return new TransferableDMObject((DMObject) userObject);
		}
	    }
	    return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSourceActions(JComponent c)
	{
	    // Copy only, matching the drop handler, which adds a copy of the dragged object.
	    return TransferHandler.COPY;
	}

	/**
	 * Empty because a copy leaves the dragged object where it was.
	 */
	@Override
	protected void exportDone(JComponent source, Transferable data, int action)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Icon getVisualRepresentation(Transferable t)
	{
	    log.warn("getVisualRepresentation() called for: " + t);
	    // The dragged object's icon is used as the drag image. Any failure while reading the data
	    // gives no image.
	    if (t instanceof TransferableDMObject)
	    {
		try
		{
		    Object o = t.getTransferData(TransferableDMObject.DMOBJECT_DATA_FLAVOR);
		    if (o != null && o instanceof DMObject)
			return ((DMObject) o).getIcon();
		}
		catch (Exception e)
		{
		    // Do Nothing.
		}
	    }
	    return null;
	}
    }
}
