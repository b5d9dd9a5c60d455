/*
 * Runs the real Swing PropertiesEditor to check that a value typed into the Property Editor
 * dialog, for a disk-encrypted property, reaches the package through saveProperty. All component
 * work runs on the event dispatch thread. The test thread only queues the click that opens the
 * modal dialog, then polls for the dialog, because the click does not return until the dialog
 * closes.
 */
package test.quest.adk.aardvark.ui.swing;

import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProperty;
import com.raldaro.adk.aardvark.ui.editors.PropertiesEditor;
import com.raldaro.adk.configuration.component.EncryptStyle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class JPropertyEditorTest extends MockBaseClass
{
	@Test
	public void testEncryptedValueTypedInDialogIsSaved() throws Exception
	{
		final DMPackage pkg = new DMPackage();
		DMProperty property = new DMProperty("secretprop", "");
		property.setEncryptStyle(EncryptStyle.DISK);
		pkg.addProperty(property);
		final PropertiesEditor editor = new PropertiesEditor();
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			editor.loadProperty(pkg);
			frame.add(editor);
			frame.pack();
			frame.setVisible(true);
			// Starts editing row 0, column 1 of the first table, so that the cell editor, with the
			// "..." button looked up next, is in place.
			find(editor, JTable.class, null).editCellAt(0, 1);
		});
		// The "..." button opens the modal Property Editor dialog, so it is pressed later.
		SwingUtilities.invokeLater(() -> find(editor, AbstractButton.class, "...").doClick());
		JDialog dialog = null;
		// Polls up to 100 times at 100 ms, about 10 seconds. Any showing JDialog counts, and the
		// last one in a pass wins.
		for (int i = 0; i < 100 && dialog == null; i++)
		{
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
		}
		assertNotNull("Property Editor dialog did not open", dialog);
		final JDialog dlg = dialog;
		// Pressing OK closes the modal dialog, which lets the queued click task end before
		// saveProperty runs in the next task.
		SwingUtilities.invokeAndWait(() -> {
			find(dlg, JPasswordField.class, null).setText("s3cr3t");
			find(dlg, AbstractButton.class, "OK").doClick();
		});
		SwingUtilities.invokeAndWait(() -> {
			editor.saveProperty(pkg);
			frame.dispose();
		});
		assertEquals("s3cr3t", pkg.getProperty("secretprop").getValue());
	}

	/**
	 * Depth-first search in child order. With text null, the first instance of the type matches.
	 * Otherwise the child is cast to AbstractButton to compare its text, so this only suits button
	 * types.
	 */
	private static <T> T find(Container c, Class<T> type, String text)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null) return found;
		}
		return null;
	}
}
