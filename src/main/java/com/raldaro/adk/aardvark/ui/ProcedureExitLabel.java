/*
 * Shows a procedure's result on one line, "Return status: X ( executed in Y ms )", read from the
 * first row of a result table model. clear hides everything except the heading. load makes the
 * parts visible again and fills them from the columns named _exit and _executetime, matched
 * case-insensitively.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.runtime.procedure.ExitStatus;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

public class ProcedureExitLabel extends JPanel
{
    private final JLabel lblHead = new JLabel("Return status: ");
    private final JLabel lblExit = new JLabel();
    private final JLabel lblExec = new JLabel(" ( executed in ");
    private final JLabel lblTime = new JLabel();
    private final JLabel lblEnd  = new JLabel(" ms )");

    public ProcedureExitLabel()
    {
        setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
        lblHead.setFont(UIConstants.BOLD_FONT);

        add(lblHead);
        add(lblExit);
        add(lblExec);
        add(lblTime);
        add(lblEnd);

        add(Box.createHorizontalGlue());
    }

    public void clear()
    {
        lblExit.setVisible(false);
        lblExec.setVisible(false);
        lblTime.setVisible(false);
        lblEnd.setVisible(false);
    }

    public void load(DefaultTableModel model)
    {
        lblExit.setVisible(true);
        lblExec.setVisible(true);
        lblTime.setVisible(true);
        lblEnd.setVisible(true);

        // Both fields keep "<unknown>" if the model has no rows or lacks the matching column.
        lblExit.setText("<unknown>");
        lblTime.setText("<unknown>");

        if (model.getRowCount() < 1)
            return;

        for (int i=0;i<model.getColumnCount();i++)
        {
            if (model.getColumnName(i).equalsIgnoreCase("_exit"))
            {
                String value = model.getValueAt(0,i).toString();

                try {
                    // A numeric exit code is shown with its ExitStatus message, so "3" becomes "3
                    // - " followed by that message. Text that is not an int, or a failing lookup,
                    // is shown unchanged.
                    int code = Integer.parseInt(value);
                    lblExit.setText(code+" - "+ExitStatus.toExitStatus(code).getExitMessage());
                }
                catch (Exception ex) {
                    lblExit.setText(value);
                }
            }

            if (model.getColumnName(i).equalsIgnoreCase("_executetime"))
            {
                String value = model.getValueAt(0,i).toString();

                try {
                    // Parsing normalises integer text, so "007" shows as 7. Non-integer text such
                    // as "12.5" is shown unchanged.
                    int resp = Integer.parseInt(value);
                    lblTime.setText(""+resp);
                }
                catch (Exception ex) {
                    lblTime.setText(value);
                }
            }
        }
    }

}
