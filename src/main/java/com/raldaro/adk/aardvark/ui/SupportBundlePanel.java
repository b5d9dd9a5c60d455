/*
 * Requests a support bundle ZIP from the connected agent, shows its entries as a file tree with
 * nested ZIPs expanded in place, displays the text of a selected entry, and saves the raw bundle
 * to disk. init registers the panel as a message listener and sends a "support" control command;
 * processMessage receives the binary reply, stores it in zipData and builds the tree. Tree leaves
 * hold DirEntry objects that record each entry's full name and the nested ZIP that contains it.
 * valueChanged uses them to re-read the bundle from zipData and walk down those containers to one
 * entry. Closing the work area dialog removes both listeners.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.GlobalSettings;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.XMLView;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class SupportBundlePanel extends WorkAreaPanel implements MessageListener,
WorkArea.ClosureListener, TreeSelectionListener {

	protected final WorkArea workArea;
	/**
	 * Toolbar actions handed to the work area: refresh, then save.
	 */
	protected final List<Action> actionList = new ArrayList<Action>();
	/**
	 * Raw bundle bytes from the last BINARY_LOAD reply. It is null until one arrives, which makes
	 * save do nothing. Both the tree build and each extraction read its backing array from the
	 * start.
	 */
	protected ByteBuffer zipData;

	protected final JTree fileTree = new JTree();
	protected final XMLView fileViewer = new XMLView();

	protected final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

	public SupportBundlePanel(final WorkArea area) {
		super();

		this.workArea = area;
		this.actionList.add(this.refreshAction);
		this.actionList.add(this.saveAction);

		this.initUI();
	}

	@Override
	public List<Action> getPanelActions() {
		return this.actionList;
	}

	protected void initUI() {
		this.setLayout(new BorderLayout());

		this.split.setDividerSize(8);
		this.add(this.split);
		this.split.setLeftComponent(new JScrollPane(this.fileTree));
		this.split.setRightComponent(this.fileViewer);
		this.fileViewer.setEditable(false);

		this.fileTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// Leaves whose name Dialogs accepts as a log file get a text icon, while folders use the
		// look and feel's directory icon.
		final DefaultTreeCellRenderer rnd = new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(
					final JTree tree,
					final Object value,
					final boolean sel,
					final boolean expanded,
					final boolean leaf,
					final int row,
					final boolean hasFocus)
			{
				super.getTreeCellRendererComponent(
						tree, value, sel,
						expanded, leaf, row,
						hasFocus);
				if (leaf && Dialogs.isLogFileName(value.toString())) {
					this.setIcon(ImageFinder.getImage("txt_16.gif"));
				}
				return this;
			}
		};
		rnd.setOpenIcon(UIManager.getIcon("FileView.directoryIcon"));
		rnd.setClosedIcon(UIManager.getIcon("FileView.directoryIcon"));

		this.fileTree.setCellRenderer(rnd);
		this.fileTree.setRootVisible(false);
		this.fileTree.setShowsRootHandles(true);
		this.fileTree.addTreeSelectionListener(this);
	}

	/**
	 * Call once after construction: the panel subscribes to agent messages and to the work area's
	 * closure before it sends the request, so the reply is not missed.
	 */
	public void init() {
		if (ConnectManager.getConnection() != null) {
			ConnectManager.getConnection().addMessageListener(this);
		}
		this.workArea.addClosureListener(this);
		this.sendRequest();
	}

	protected void sendRequest() {
		final Message request = new Message(MessageType.CONTROL_COMMAND);
		request.setProperty("Command", "support");

		try {
			// The tree is hidden if sending fails and shown again on the next attempt.
			this.fileTree.setVisible(true);
			if (ConnectManager.getConnection() != null) {
				ConnectManager.getConnection().sendMessage(request);
			}
			// The waiting dialog stays up until processMessage receives a binary load or error
			// reply.
			Dialogs.showWaitingDialog(this.workArea, "Receiving Support Bundle" );
		}
		catch (final Exception ex) {
			this.fileTree.setVisible(false);
			ConnectManager.getConnection().removeMessageListener(this);
			Dialogs.showErrorDialog(this, "Failed to send support bundle request", ex, "Error" );
		}
	}

	@Override
	public void dialogClosed(final JPanel main) {
		// Undoes both registrations made in init once the hosting dialog closes.
		this.workArea.removeClosureListener(this);
		if (ConnectManager.getConnection() != null) {
			ConnectManager.getConnection().removeMessageListener(this);
		}
	}

	/**
	 * Returns the directory node named title under root, inserting it if absent. Directory nodes
	 * hold String titles, kept in ascending order ahead of all DirEntry leaves, so the scan
	 * inserts before the first leaf or the first larger title. Example: children "a", "c", then a
	 * leaf, with title "b": "a" is smaller, "c" is larger, so "b" is inserted at index 1.
	 */
	protected DefaultMutableTreeNode findOrCreateChild(
			final DefaultMutableTreeNode root,
			final String title)
	{
		for (int i = 0; i < root.getChildCount(); ++i) {
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
			if (!(node.getUserObject() instanceof String)) {
				final DefaultMutableTreeNode ret = new DefaultMutableTreeNode(title);
				root.insert(ret, i);
				return ret;
			}
			if (node.getUserObject().toString().compareTo(title) > 0) {
				final DefaultMutableTreeNode ret = new DefaultMutableTreeNode(title);
				root.insert(ret, i);
				return ret;
			}
			if (node.getUserObject().toString().equals(title)) {
				return node;
			}
		}
		final DefaultMutableTreeNode ret = new DefaultMutableTreeNode(title);
		root.add(ret);
		return ret;
	}

	/**
	 * Other message types are ignored, and the method always returns null.
	 */
	public Message processMessage(final Message msg) throws ProcessMessageException {
		if (msg.getMessageType().equals(MessageType.BINARY_LOAD)) {
			Dialogs.hideWaitingDialog();
			this.zipData = msg.getBinaryData();
			SupportBundlePanel.this.initZIPContents();
		}
		else if (msg.getMessageType().equals(MessageType.ERROR_RESPONSE)) {
			Dialogs.hideWaitingDialog();
			Dialogs.showErrorDialog(this, msg, "Agent error");
		}
		return null;
	}

	/**
	 * Adds every entry of zIn to the tree under treeRoot and records parent as the ZIP holding
	 * them (null for the bundle itself). Each name, minus one leading separator, is split on / or
	 * \; every part but the last becomes a directory node and the last becomes a DirEntry leaf. So
	 * "logs/app/server.log" yields folders "logs" and "app" and the leaf "server.log". Entries
	 * ending in .zip are read recursively through a ZipInputStream over the current entry's bytes,
	 * with the new leaf as their root.
	 */
	protected void readZIPContents(
			final DirEntry parent,
			final ZipInputStream zIn,
			final DefaultMutableTreeNode treeRoot)
	throws IOException
	{
		for (ZipEntry entry = zIn.getNextEntry(); entry != null; entry = zIn.getNextEntry()) {
			String tName = entry.getName();
			if (tName.startsWith("/") || tName.startsWith("\\")) {
				tName = tName.substring(1);
			}
			final StringTokenizer tok = new StringTokenizer(tName, "/\\");
			DefaultMutableTreeNode cDir = treeRoot;
			final DirEntry node = new DirEntry();
			node.fullName = entry.getName();
			node.parentZip = parent;
			while (tok.hasMoreTokens()) {
				final String name = tok.nextToken();
				if (tok.hasMoreTokens()) {
					cDir = this.findOrCreateChild(cDir, name);
				}
				else {
					node.displayName = name;
					final DefaultMutableTreeNode cNode = new DefaultMutableTreeNode(node);
					cDir.add(cNode);
					if (tName.endsWith(".zip")) {
						this.readZIPContents(node, new ZipInputStream(zIn), cNode);
					}
				}
			}
		}
		// Each call, nested ones included, installs a model, but the outermost call finishes last
		// and so leaves the full root in the tree.
		final DefaultTreeModel treeModel = new DefaultTreeModel(treeRoot);
		this.fileTree.setModel(treeModel);
	}

	protected void initZIPContents() {
		try {
			final ZipInputStream zIn = new ZipInputStream(
					new ByteArrayInputStream(this.zipData.array()));
			final DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode();
			this.readZIPContents(null, zIn, treeRoot);
		}
		catch (final IOException ex) {
			Dialogs.showErrorDialog(this, "Failed to parse support bundle ZIP", ex, "Error");
		}
	}

	/**
	 * Tree user object for one ZIP entry: displayName is the last path part shown in the tree,
	 * fullName is the entry name as stored in its ZIP, and parentZip is the nested ZIP entry
	 * holding it, or null when it sits directly in the bundle.
	 */
	protected class DirEntry {
		protected String displayName;
		protected String fullName;
		protected DirEntry parentZip;

		@Override
		public String toString() {
			return this.displayName;
		}
	}

	/**
	 * Returns a stream over the ZIP data that directly contains node. For a top-level entry that
	 * is the whole bundle. Otherwise it recursively opens the parent's container, scans to the
	 * entry named parentZip.fullName and returns the stream positioned on that entry's bytes, or
	 * null if no entry matches. An entry in a.zip inside b.zip is thus found by reading the
	 * bundle, then b.zip's data, then a.zip's data.
	 */
	protected InputStream findZipStream(final DirEntry node)
	throws IOException
	{
		if (node.parentZip != null) {
			final ZipInputStream zIn = new ZipInputStream(findZipStream(node.parentZip));
			for (ZipEntry entry = zIn.getNextEntry(); entry != null; entry = zIn.getNextEntry()) {
				if (entry.getName().equals(node.parentZip.fullName)) {
					return zIn;
				}
			}
			return null;
		}
		// bottom level, read the received bundle data
		return new ByteArrayInputStream(this.zipData.array());
	}

	@Override
	public void valueChanged(final TreeSelectionEvent e) {
		// The viewer is cleared first, so a folder selection or an unmatched entry leaves it
		// empty.
		this.fileViewer.setText("");
		if (this.fileTree.isSelectionEmpty()) {
			return;
		}
		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) this
				.fileTree.getSelectionPath().getLastPathComponent();
		// The divider position is saved here and restored at the end, so swapping the right
		// component keeps the user's split.
		final int position = this.split.getDividerLocation();
		if (node.getUserObject() instanceof DirEntry) {
			try {
				final ZipInputStream zIn = new ZipInputStream(
						this.findZipStream((DirEntry)node.getUserObject()));
				// Scans the containing ZIP for the selected entry's full name; a nested ZIP shows
				// a placeholder instead of its bytes.
				for (ZipEntry entry = zIn.getNextEntry(); entry != null; entry = zIn.getNextEntry()) {
					if (entry.getName().equals(((DirEntry)node.getUserObject()).fullName)) {
						if (entry.getName().endsWith(".zip")) {
							this.fileViewer.setText("<< Binary zip file >>");
							this.split.setRightComponent(this.fileViewer);
							zIn.close();
							break;
						}
						else {
							final StringBuffer sb = new StringBuffer(1024);
							int ch;
							// Each byte is appended as one char, with no character set decoding.
							while ((ch = zIn.read()) >= 0) {
								sb.append((char)ch);
							}
							this.fileViewer.setText(sb.toString());
							this.split.setRightComponent(this.fileViewer);
							zIn.close();
							break;
						}
					}
				}
			}
			catch (final IOException ex) {
				Dialogs.showErrorDialog(this, "Failed to extract file contents", ex, "Error");
			}
		}
		this.split.setDividerLocation(position);
	}

	protected final Action refreshAction = new AbstractAction() {
		{
			this.putValue(Action.SHORT_DESCRIPTION, "Re-fetch support bundle");
			this.putValue(Action.SMALL_ICON, ImageFinder.getImage("refresh_16.gif"));
			this.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_R));
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Removing the listener before adding it avoids a second registration if the panel is
			// still subscribed, and re-subscribes it if an earlier failure removed it.
			if (ConnectManager.getConnection() != null) {
				ConnectManager.getConnection().removeMessageListener(SupportBundlePanel.this);
				ConnectManager.getConnection().addMessageListener(SupportBundlePanel.this);
			}
			SupportBundlePanel.this.sendRequest();
		}
	};

	protected final Action saveAction = new AbstractAction() {
		{
			this.putValue(Action.SHORT_DESCRIPTION, "Save support bundle");
			this.putValue(Action.SMALL_ICON, ImageFinder.getImage("save_16.gif"));
			this.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_S));
		}
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Nothing to save until a bundle has arrived.
			if (SupportBundlePanel.this.zipData == null) {
				return;
			}
			final JFileChooser chooser = new JFileChooser();
			// The chooser starts in the last directory used for saving, stored under PROP_FILEDIR,
			// if that directory still exists, and proposes support.zip there.
			final String dir = GlobalSettings.getValue(WorkArea.PROP_FILEDIR);
			if (dir != null) {
				final File dirFile = new File(dir);
				if (dirFile.exists()) {
					chooser.setCurrentDirectory(dirFile);
				}
			}
			chooser.setFileView(Dialogs.FILE_VIEW);
			chooser.setFileFilter(Dialogs.ZIP_FILE_FILTER);
			chooser.setMultiSelectionEnabled(false);
			chooser.setDialogTitle("Choose file name");

			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), "support.zip"));
			if (chooser.showSaveDialog(SupportBundlePanel.this) == JFileChooser.APPROVE_OPTION) {
				GlobalSettings.setValue(
						WorkArea.PROP_FILEDIR,
						chooser.getCurrentDirectory().getAbsolutePath());

				final File selection = chooser.getSelectedFile();

				try {
					// The chosen file is deleted and recreated, so it holds only the bundle bytes.
					selection.delete();
					selection.createNewFile();
					try (final FileOutputStream outputStream = new FileOutputStream(selection)) {
						final FileChannel channel = outputStream.getChannel();
						// write a view so the bundle's position stays intact for later saves
						channel.write(SupportBundlePanel.this.zipData.duplicate());
						channel.close();
					}
				}
				catch (final IOException ex) {
					Dialogs.showErrorDialog(
							SupportBundlePanel.this,
							"Failed to export support bundle",
							ex,
							"Error");
				}
			}
		}
	};
}
