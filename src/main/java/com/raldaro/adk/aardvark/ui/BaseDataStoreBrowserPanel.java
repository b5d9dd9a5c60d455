/*
 * Abstract Swing panel that browses stored data: a contents tree on top, and below it a list of
 * timestamps beside a cell-selectable data table. Selecting a selectable tree node empties the
 * list and table, then branches on the node's icon. With no icon, the table borrows the list's
 * vertical scroll bar and displayColumnHistory fills both views. With an icon, the table gets its
 * own bar, tableSelectionMode is set and displayTableHistory runs; picking a timestamp then calls
 * displayHistoryData. Arrow keys and focus listeners move one selection between list and table,
 * and init/cleanUp register and remove the work-area closure listener.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ui.swing.ListToolTipHandler;
import com.raldaro.adk.aardvark.ui.swing.TableToolTipHandler;
import com.raldaro.adk.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

public abstract class BaseDataStoreBrowserPanel
	extends WorkAreaPanel
	implements WorkArea.ClosureListener, TreeSelectionListener, ListSelectionListener
{

	//
	//	HELPER CLASSES
	//
	static class TreeObject
	{
		/**
		 * Identity of the node: equals and hashCode use only this, and sortedAdd orders siblings
		 * by it through toString.
		 */
		protected String text;
		/**
		 * Appended to text only when the tree renderer draws the node.
		 */
		protected String textExtend;
		/**
		 * A null icon makes valueChanged treat the node as a column; a non-null icon makes it a
		 * table.
		 */
		protected Icon   icon;
		/**
		 * Unselectable nodes still clear the list and table on selection, but nothing is then
		 * displayed.
		 */
		protected boolean selectable = false;

		public TreeObject(String text, String textExtend, Icon icon)
		{
			this(text, textExtend, icon, false);
		}
		public TreeObject(String text, String textExtend, Icon icon, boolean selectable)
		{
			this.text = text;
			this.textExtend = textExtend;
			this.icon = icon;
			this.selectable = selectable;
		}
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (!(obj instanceof TreeObject))
				return false;
			// textExtend, icon and selectable are ignored, so findOrCreate reuses any existing
			// node whose text matches.
			return Strings.isSame(((TreeObject) obj).text, text, true);
		}
		public int hashCode()
		{
			// 629 is 17 * 37, the usual seed folded in; a null text hashes to 629.
			return 629 + (text == null ? 0 : text.hashCode());
		}
		public String toString()
		{
			return text;
		}
	}

	static class TimestampObject
		implements Comparable<TimestampObject>
	{
		private long timestamp;
		private String seqNo;

		public TimestampObject(long ts, String seq)
		{
			timestamp = ts;
			seqNo = seq;
		}

		public long getTimestamp()
		{
			return timestamp;
		}

		public String getSeqNo()
		{
			return seqNo;
		}

		public int compareTo(TimestampObject to)
		{
			// Only the timestamp is compared, so insertUniqueSorted treats two objects with equal
			// timestamps but different seqNo as duplicates and keeps the first.
			return Long.compare(timestamp, to.timestamp);
		}

		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (!(o instanceof TimestampObject))
				return false;
			TimestampObject other = (TimestampObject) o;
			return timestamp == other.timestamp
				&& (seqNo == null ? other.seqNo == null : seqNo.equals(other.seqNo));
		}

		public int hashCode()
		{
			int hashCode = 17;
			// The cast keeps only the low 32 bits of the millisecond value.
			hashCode = 37 * hashCode + (int) timestamp;
			hashCode = 37 * hashCode + (seqNo == null ? 0 : seqNo.hashCode());
			return hashCode;
		}

		public String toString()
		{
			// Raw milliseconds; the list renderer formats the value itself for display.
			return Long.toString(timestamp);
		}
	}


	//	STATIC FIELDS
	protected final static DateFormat timestampFormatter = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS");
	/**
	 * The list renderer sets this shared Date and formats it on every paint, so all panels reuse
	 * one Date and one formatter.
	 */
	protected final static Date timestampDate = new Date();

	//	MEMBER VARIABLES
	protected WorkArea workArea;
	/**
	 * Set only while a table node (non-null icon) is selected; the list selection listener does
	 * nothing otherwise.
	 */
	protected boolean tableSelectionMode = false;
	protected JTree     contentsTree     = new JTree(new DefaultTreeModel(null));
	protected JList<Object>     historyList      = new JList<Object>();
	protected JTable    dataTable        = new JTable();
	protected JScrollPane    historyScroll;
	protected JScrollPane    dataScroll;


	/**
	 * Creates a new instance of BaseDataStoreBrowserPanel
	 */
	protected BaseDataStoreBrowserPanel(WorkArea workArea)
	{
		this.workArea = workArea;
		// Field initializers, including both renderers, have already run, so initUI can install
		// them.
		initUI();
	}

	protected void initUI()
	{
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setLayout(new BorderLayout());

		// create top/bottom split panel for tree+list and data views
		JSplitPane topBottomSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		add(topBottomSplitPane, BorderLayout.CENTER);

		// add "contents" tree to top split panel
		topBottomSplitPane.add(new JScrollPane(contentsTree));
		contentsTree.setRootVisible(false);
		contentsTree.setShowsRootHandles(true);
		contentsTree.setCellRenderer(treeCellRenderer);
		contentsTree.getSelectionModel().setSelectionMode(0);
		// Tree selection drives valueChanged(TreeSelectionEvent), which picks column or table
		// mode.
		contentsTree.getSelectionModel().addTreeSelectionListener(this);


		// create left/right split panel for list and table views
		JSplitPane leftRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		topBottomSplitPane.add(leftRightSplitPane);

		// add available timestamps list to left split panel
		historyScroll = new JScrollPane(historyList);
		historyScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		historyScroll.setViewportBorder(null);
		leftRightSplitPane.add(historyScroll);
		
		historyList.setCellRenderer(listCellRenderer);
		historyList.addListSelectionListener(this);
		new ListToolTipHandler(historyList);
		// Right arrow moves the list's row into the table: list row 3 becomes table cell (3, 0),
		// which is scrolled into view and focused.
		historyList.registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int row = historyList.getSelectedIndex();
				historyList.clearSelection();
				dataTable.getSelectionModel().setSelectionInterval(row, row);
				dataTable.getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
				dataTable.scrollRectToVisible(
					dataTable.getCellRect
					(
						dataTable.getSelectedRow(),
						dataTable.getSelectedColumn(),
						true
					)
				);
				dataTable.requestFocus();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_FOCUSED);

		dataTable.registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int column = dataTable.getSelectedColumn();
				// Column 2 steps to 1, then to 0; a further left arrow at column 0 hands the same
				// row back to the list.
				if (column > 0)
				{
					dataTable.getColumnModel().getSelectionModel().setSelectionInterval(column - 1, column - 1);
					dataTable.scrollRectToVisible(
						dataTable.getCellRect
						(
							dataTable.getSelectedRow(),
							dataTable.getSelectedColumn(),
							true
						)
					);
				}
				else
				{
					int row = dataTable.getSelectedRow();
					dataTable.clearSelection();
					historyList.setSelectedIndex(row);
					historyList.requestFocus();
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_FOCUSED);

		// The two focus listeners keep a selection in only one of list and table at a time.
		historyList.addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				dataTable.clearSelection();
			}
		});
		
		dataTable.addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				historyList.clearSelection();
			}
		});
		
		JLabel historyScrollHeader = new JLabel(" Available timestamps");
		historyScrollHeader.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		historyScroll.setColumnHeaderView(historyScrollHeader);
		historyScroll.setMaximumSize(new Dimension(200, Integer.MAX_VALUE));
		historyScroll.setPreferredSize(new Dimension(120, historyScroll.getPreferredSize().height));

		// reserve room at the bottom matching the data table's horizontal scroll bar and draw a line above it
		final int scrollBarHeight = new JScrollBar(JScrollBar.HORIZONTAL).getPreferredSize().height;
		final Insets insets = new Insets(0, 0, scrollBarHeight, 0);
		historyScroll.setBorder(new Border()
		{
			public Insets getBorderInsets(Component c)
			{
				return insets;
			}
			public boolean isBorderOpaque()
			{
				return true;
			}
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
			{
				g.setColor(Color.gray);
				g.drawLine(x, y + height - scrollBarHeight, x + width - 1, y + height - scrollBarHeight);
			}
		});

		// add data table to right split panel
		dataScroll = new JScrollPane(dataTable)
		{
			// Reporting no border and zero insets keeps the table's first row at the same height
			// as the list's first row.
			public Border getBorder()
			{
				return null;
			}
			public Insets getInsets()
			{
				return new Insets(0, 0, 0, 0);
			}
		};
		leftRightSplitPane.add(dataScroll);
		dataScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Always shown, matching the strip reserved under the list.
		dataScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		dataScroll.setBorder(null);
		dataScroll.setViewportBorder(null);
		dataScroll.getViewport().setBorder(null);
		dataScroll.getViewport().setBackground(Color.white);
		dataTable.setBorder(null);
		// 18 matches the list cell height and the scroll unit increment, so a shared scroll bar
		// moves both views row for row.
		dataTable.setRowHeight(18);
		dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		dataTable.setColumnSelectionAllowed(false);
		dataTable.setRowSelectionAllowed(false);
		// Single cells are selected, so the arrow-key handlers can walk one column at a time.
		dataTable.setCellSelectionEnabled(true);
		dataTable.setDefaultRenderer(Object.class, new NullDataTableCellRenderer());
		dataTable.setShowGrid(false);
		dataTable.setIntercellSpacing(new Dimension(0, 0));
		new TableToolTipHandler(dataTable);
	}

	protected void init()
	{
		// Not called from the constructor; callers must call init for dialogClosed, and so
		// cleanUp, to run.
		workArea.addClosureListener(this);
	}

	protected void cleanUp()
	{
		workArea.removeClosureListener(this);
	}

	//	ABSTRACT METHODS
	protected abstract void displayColumnHistory(DefaultMutableTreeNode selection);
	/**
	 * Called after the views are emptied, with the selected table node; it is expected to fill
	 * historyList.
	 */
	protected abstract void displayTableHistory(DefaultMutableTreeNode selection);
	/**
	 * Called in table mode when a timestamp is chosen, after the table model is reset.
	 */
	protected abstract void displayHistoryData(DefaultMutableTreeNode selection);

	// HELPER METHODS
	protected static DefaultMutableTreeNode findOrCreate(
		DefaultMutableTreeNode root, Object value)
	{
		// Linear search by equals; for TreeObject values this matches on text alone, so a second
		// "Orders" reuses the existing child.
		for (int i = 0; i < root.getChildCount(); i++)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
			if (node.getUserObject().equals(value))
				return node;
		}
		DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(value);
		sortedAdd(root, newNode);
		return newNode;
	}

	protected static void sortedAdd(DefaultMutableTreeNode root, DefaultMutableTreeNode newNode)
	{
		for (int i = 0; i < root.getChildCount(); i++)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
			// Inserts before the first child whose string is greater: adding "B" to "A","C" gives
			// "A","B","C"; equal strings go after existing ones, and String.compareTo puts "Z"
			// before "a".
			if (node.getUserObject().toString().compareTo(newNode.getUserObject().toString()) > 0)
			{
				root.insert(newNode, i);
				return;
			}
		}

		root.add(newNode);
	}

	/**
	 * Assumes the model is already ascending: inserting 250 into 100, 200, 300 lands before 300,
	 * while inserting 200 again adds nothing.
	 */
	protected static void insertUniqueSorted(DefaultListModel model, Comparable value)
	{
		for (int i = 0; i < model.getSize(); i++)
		{
			Object current = model.elementAt(i);
			int comp = value.compareTo(current);
			if (comp == 0)
				return;
			if (comp < 0)
			{
				model.insertElementAt(value, i);
				return;
			}
		}
		model.addElement(value);
	}

	protected DefaultListCellRenderer listCellRenderer = new DefaultListCellRenderer()
	{
		final Insets insets = new Insets(0, 0, 1, 1);
		protected Border normalBorder = new Border()
		{
			public Insets getBorderInsets(Component c)
			{
				return insets;
			}
			public boolean isBorderOpaque()
			{
				return true;
			}
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
			{
				g.setColor(Color.lightGray);
				g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
				g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
			}
		};
		final Insets insetsSelected = new Insets(1, 1, 2, 2);
		protected Border selectedBorder = new Border()
		{
			public Insets getBorderInsets(Component c)
			{
				return insetsSelected;
			}
			public boolean isBorderOpaque()
			{
				return true;
			}
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
			{
				g.setColor(Color.lightGray);
				g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
				g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
				g.setColor(new Color(153, 153, 204));
				g.drawRect(x, y, width - 2, height - 2);
			}
		};

		public Component getListCellRendererComponent(
			JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// List values must be TimestampObject or Long; any other value fails the cast.
			if (value instanceof TimestampObject)
				timestampDate.setTime(((TimestampObject) value).getTimestamp());
			else
				timestampDate.setTime(((Long) value).longValue());
			setText(timestampFormatter.format(timestampDate));
			// Pinning every cell to 18 pixels keeps list rows aligned with the table's 18-pixel
			// rows.
			setSize(getSize().width, 18);
			setPreferredSize(new Dimension(getPreferredSize().width, 18));
			setMaximumSize(new Dimension(getMaximumSize().width, 18));
			setMinimumSize(new Dimension(getMinimumSize().width, 18));
			// The selected border's insets are one pixel larger on each side, leaving room for its
			// rectangle while still drawing the same bottom and right lines.
			setBorder(isSelected ? selectedBorder : normalBorder);
			return this;
		}
	};
 
	protected DefaultTreeCellRenderer treeCellRenderer = new DefaultTreeCellRenderer()
	{
		public Component getTreeCellRendererComponent(
			JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			if (node.getUserObject() instanceof TreeObject)
			{
				TreeObject to = (TreeObject) node.getUserObject();
				setText(to.text + to.textExtend);
				setIcon(to.icon);
			}
			return this;
		}
	};

	// ClosureListener interface
	public void dialogClosed(JPanel panel)
	{
		// Closing the work area unregisters this panel through cleanUp.
		cleanUp();
	}

	// TreeSelectionListener interface
	public void valueChanged(TreeSelectionEvent e)
	{
		// Emptied first so a cleared selection or an unselectable node leaves both views blank.
		historyList.setModel(new DefaultListModel<Object>());
		dataTable.setModel(new DefaultTableModel());
		if (contentsTree.isSelectionEmpty())
			return;
		DefaultMutableTreeNode selection =
			(DefaultMutableTreeNode) contentsTree.getSelectionPath().getLastPathComponent();
		if (selection == null || !(selection.getUserObject() instanceof TreeObject))
			return;
		TreeObject to = (TreeObject) selection.getUserObject();
		if (!to.selectable)
			return;
		if (to.icon == null)
		{
			tableSelectionMode = false;
			JScrollBar bar = historyScroll.getVerticalScrollBar();
			bar.setUnitIncrement(18);
			// Adding the list's bar to the data pane lets one bar scroll both views together; the
			// unit increment of 18 scrolls one row.
			dataScroll.setVerticalScrollBar(bar);

			displayColumnHistory(selection);
		}
		else
		{
			tableSelectionMode = true;
			if (dataScroll.getVerticalScrollBar() == historyScroll.getVerticalScrollBar())
			{
				dataScroll.setVerticalScrollBar(dataScroll.createVerticalScrollBar());
				// Adding the bar to dataScroll reparented it, so setting the list's own bar again
				// puts it back inside historyScroll.
				historyScroll.setVerticalScrollBar(historyScroll.getVerticalScrollBar());
			}
			JScrollBar bar = dataScroll.getVerticalScrollBar();
			bar.setUnitIncrement(18);

			displayTableHistory(selection);
		}
	}

	//	ListSelectionListener interface
	public void valueChanged(ListSelectionEvent e)
	{
		if (!tableSelectionMode)
			return;

		if (historyList.isSelectionEmpty())
			return;
		// Adjusting events are skipped so displayHistoryData runs once per finished selection.
		if (e.getValueIsAdjusting())
			return;
		// Emptied before displayHistoryData so old cells never show beside the new timestamp.
		dataTable.setModel(new DefaultTableModel());
		DefaultMutableTreeNode selection =
			(DefaultMutableTreeNode) contentsTree.getSelectionPath().getLastPathComponent();
		if (selection == null || !(selection.getUserObject() instanceof TreeObject))
			return;
		displayHistoryData(selection);
	}
}
