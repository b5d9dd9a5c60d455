/*
 * Adds a result column to the procedure that owns a selected query. NewColumnAction opens the
 * modal NewColumnDialog and reads its name and data type once it closes. It then adds the column
 * to the procedure and gives every query of that procedure a matching result expression, firing a
 * structure-change event for each changed object. The dialog reports through isCancelled whether
 * it closed by OK.
 */
package com.raldaro.adk.aardvark.ui.actions;

import com.raldaro.adk.aardvark.datamodel.DMColumn;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMQuery;
import com.raldaro.adk.aardvark.datamodel.DMResultExpression;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.data.DataType;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class QueryActions
{
	public static List<Action> createActions()
	{
		List<Action> ret = new ArrayList<>();

		ret.add(new NewColumnAction());
		ret.add(new NewCommandAction());
		return ret;
	}

	public static class NewColumnAction extends AbstractAction
	{
		public NewColumnAction()
		{
			putValue(SHORT_DESCRIPTION, "Create new column");
			putValue(SMALL_ICON, ImageFinder.getImage("adk-icn-new-colomn.gif"));
			putValue(MNEMONIC_KEY, (int)'n');
		}

		public void actionPerformed(ActionEvent e)
		{
			WorkArea workArea = (WorkArea)getValue("WorkArea");
			DataModel dataModel = (DataModel)getValue("DataModel");
			DMObject object = (DMObject)getValue("DMObject");
			// Nothing happens unless the object is a query; its parent is cast to DMProcedure, so
			// a query under another parent type fails on that cast, and a query with no parent is
			// ignored.
			if(object instanceof DMQuery)
			{
				DMProcedure proc = (DMProcedure)object.getParent();
				if(proc == null)
				{
					return;
				}

				// The dialog is modal, so setVisible blocks until OK, Cancel or closing the window
				// disposes it; only then are its fields read.
				NewColumnDialog dlg = new NewColumnDialog(workArea.getDialogParent());
				SwingUtils.centreDialog(workArea.getDialogParent(), dlg);
				dlg.setVisible(true);
				if(dlg.isCancelled())
				{
					return;
				}

				// The name is used as typed; an empty or duplicate name is not rejected here.
				DMColumn col = new DMColumn();
				col.setText(dlg.getColumnName());
				col.setDataType(dlg.getDataType());
				proc.addResultColumn(col);
				proc.setModified(true);
				dataModel.fireDataModelStructureChange(proc);

				// Each query of the procedure, the selected one included, gets an expression named
				// after the new column, with no expression text set, unlike SimpleQueryAction.
				// Example: with two queries this adds one column and two expressions and fires
				// three structure-change events.
				for(DMQuery query : proc.getQueries())
				{
					DMResultExpression expr = new DMResultExpression();
					expr.setNameWithoutException(dlg.getColumnName());
					query.addResultExpression(expr);
					query.setModified(true);
					dataModel.fireDataModelStructureChange(query);
				}
			}
		}
	}

	public static class NewColumnDialog extends JDialog implements ActionListener
	{
		/**
		 * Stays false until a button fires; OK sets it to false, Cancel to true.
		 */
		protected boolean cancelled = false;

		protected JTextField name = new JTextField();
		/**
		 * Only DataType.getNonObsoleteDataTypes() are offered.
		 */
		protected JComboBox<DataType> dataType = new JComboBox<>(DataType.getNonObsoleteDataTypes());
		protected JButton btnOk = new JButton("OK");
		protected JButton btnCancel = new JButton("Cancel");

		public NewColumnDialog(JFrame parent)
		{
			super(parent, "New column details", true);

			JComponent cp = (JComponent)getContentPane();
			cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
			cp.add(SwingUtils.makePanel(BoxLayout.X_AXIS,new Component[] { new JLabel("Column name:"), Box.createHorizontalStrut(5), name }));
			cp.add(Box.createVerticalStrut(5));
			cp.add(SwingUtils.makePanel(BoxLayout.X_AXIS,new Component[] { new JLabel("Data type:"), Box.createHorizontalStrut(5), dataType }));
			cp.add(Box.createVerticalStrut(3));
			cp.add(SwingUtils.makeHorizontalSeparator());
			cp.add(Box.createVerticalStrut(3));
			cp.add(SwingUtils.makePanel(BoxLayout.X_AXIS,new Component[] { Box.createHorizontalGlue(), btnOk, Box.createHorizontalStrut(5), btnCancel }));
			cp.setBorder(UIConstants.DEFAULT_PANEL_PADDING);

			// Packing before setResizable(false) fixes the dialog at its preferred size.
			pack();
			setResizable(false);

			btnOk.addActionListener(this);
			btnCancel.addActionListener(this);

			// With the default close disabled, closing the window goes through the listener below
			// and clicks Cancel, so it sets cancelled to true and disposes just like the Cancel
			// button.
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					// closing the window counts as cancelling
					btnCancel.doClick();
				}
			});
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public String getColumnName()
		{
			return name.getText();
		}

		public DataType getDataType()
		{
			// getSelectedItem returns null when nothing is selected, so callers may get null.
			return (DataType)dataType.getSelectedItem();
		}

		public void actionPerformed(ActionEvent e)
		{
			// Both buttons share this handler: the source comparison tells them apart, and both
			// dispose the dialog, which releases the blocked setVisible call.
			cancelled = (e.getSource() == btnCancel);
			dispose();
		}
	}

	public static class NewCommandAction extends AbstractAction
	{
		public NewCommandAction()
		{
			putValue(SHORT_DESCRIPTION, "Create new command");
			putValue(SMALL_ICON, ImageFinder.getImage("adk-icn-new-comand.gif"));
			putValue(MNEMONIC_KEY, (int)'c');
		}

		public void actionPerformed(ActionEvent e)
		{
		}
	}
}
