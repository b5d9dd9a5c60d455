/*
 * Tests SwingUtils.insertSorted by inserting words one at a time into an empty combo box model.
 * After every insertion the model must stay in case-insensitive ascending order, and at the end it
 * must hold every word.
 */
package test.quest.adk.aardvark.ui.swing;

import com.raldaro.adk.aardvark.ui.swing.SwingUtils;

import javax.swing.DefaultComboBoxModel;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class SwingUtilsTest extends MockBaseClass
{
	/**
	 * Thirteen distinct words in mixed case; for example "ADK" must land before "as" because "adk"
	 * compares below "as".
	 */
	private static final String unsorted[] =
	{"ADK", "compilation", "was", "successful", "but", "as", "usual", "one", "or", "more", "unit", "tests", "failed"};

	@Test
	public void testInsertSortedComboBox()
	{
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
		for (String word : unsorted)
		{
			SwingUtils.insertSorted(model, word);
			validateModel(model);
		}

		assertEquals("Length of model differs from length of array", unsorted.length, model.getSize());
		validateModel(model);		
	}

	private void validateModel(DefaultComboBoxModel<String> model)
	{
		for (int i = 0; i < model.getSize() - 1; i++)
		{
			String prev = model.getElementAt(i);
			String next = model.getElementAt(i+1);
			
			assertTrue("Sort failed for " + prev + " and " + next, prev.compareToIgnoreCase(next) <= 0);
		}
	}
}
