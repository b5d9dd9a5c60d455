/*
 * Edits an expression-string property through Swing: an inline one-line expression editor with a
 * "..." button that opens a modal dialog holding a larger editor, buttons that insert table/column
 * references or function names at the caret, and a label showing the first validation error. The
 * property is read and written by reflection, through a no-argument get<Name> and a
 * String-argument set<Name> looked up on the edited object's class. Function names, return types
 * and overload forms are gathered once at construction from the public static methods of
 * JythonFunctions and served to both editors through the ExpressionValidationProvider methods.
 * Table/column lookups and validation are delegated to an ExpressionValidator that setScope
 * narrows. Pressing Enter or a permanent focus loss in the inline field notifies the change
 * listener, so setChangeListener has to be called before the user can type into an editor built
 * with the public constructor.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMColumn;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMOutputColumn;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMQuery;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.ExpressionValidator;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.help.JHelpButton;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.ExpressionValidationProvider;
import com.raldaro.adk.aardvark.ui.swing.JExpressionEditor;
import com.raldaro.adk.aardvark.ui.swing.PopupItemChooser;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.data.expression.jython.JythonColumn;
import com.raldaro.adk.data.expression.jython.JythonFunctions;
import com.raldaro.adk.data.expression.jython.JythonRow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;

import org.python.core.PyString;

public class ExpressionEditor extends JPanel implements PropertyEditor, FocusListener, ExpressionValidationProvider, ActionListener, KeyListener, UIConstants
{
	/**
	 * Built in the public constructor as "get"/"set" plus the property name, e.g. "Expression"
	 * gives getExpression and setExpression; findMethods resolves them into the two Method fields
	 * below.
	 */
	protected String getMethodName;
	protected String setMethodName;
	protected Method getMethod;
	protected Method setMethod;
	protected Class<?> lookedupClass;
	
	/**
	 * One entry per function name, merged case-insensitively; each overload of that name adds one
	 * FunctionParams to paramForms.
	 */
	protected class FunctionDefn
	{
		protected String returnType;
		protected List<FunctionParams> paramForms = new ArrayList<FunctionParams>();
	}
	
	/**
	 * paramList and typeList are parallel: the parameter named "param2" has its display type at
	 * typeList index 1.
	 */
	protected class FunctionParams
	{
		protected List<String> paramList = new ArrayList<String>();
		protected List<String> typeList = new ArrayList<String>();
	}

	protected DataModel dataModel;
	protected PropertyChangeListener changeListener;
	
	/**
	 * Keyed by the lower-cased function name, which is what makes every lookup below
	 * case-insensitive.
	 */
	protected Map<String, FunctionDefn> fnParamMap = new HashMap<String, FunctionDefn>();
	/**
	 * Sorted ignoring case, so this is the order shown in the function popup; it keeps the
	 * spelling of the first overload seen, because later overloads reach fnNameSet only when no
	 * map entry exists yet.
	 */
	protected Set<String> fnNameSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	
	protected DMPackage pkgScope;
	/**
	 * When set, the insert popup lists this query's own procedure first; a package scope alone
	 * limits the popup to that package.
	 */
	protected DMQuery queryScope;

	protected JExpressionEditor editor = new JExpressionEditor();
	protected JButton btnBrowse = new JButton("...");
	protected JDialog dialog;
	protected JButton btnInsert = new JButton("Insert table/column reference", ImageFinder.getImage("adk-icn-proc.gif"));
	protected JButton btnFunction = new JButton("Insert function");
	protected JExpressionEditor dlgEditor = new JExpressionEditor(true);
	protected JButton btnOk = new JButton("OK");
	protected JButton btnCancel = new JButton("Cancel");
	/**
	 * Optional extra button from the protected constructor; initUI places it in the dialog toolbar
	 * after the function button.
	 */
	protected JButton btnExtra = null;
	
	protected JLabel errorMsg = new JLabel();
	/**
	 * Passed unchanged to the change listener on every notification; nothing shown here sets it to
	 * true.
	 */
	protected boolean structuralChange = false;
	
	/**
	 * Both popups are built lazily on first use; setScope resets insertPopup to null so the next
	 * Insert click rebuilds it for the new scope.
	 */
	protected PopupItemChooser functionPopup;
	protected PopupItemChooser insertPopup;
	
	/**
	 * Only this constructor names the property and attaches the focus and key listeners that drive
	 * change notification; close removes exactly these three. Editors built with the protected
	 * constructors have no method names and no such listeners.
	 */
	public ExpressionEditor(DataModel dm, WorkArea wa, String methodName)
	{
		this(dm, wa, (JButton)null);

		getMethodName = "get" + methodName;
		setMethodName = "set" + methodName;
		editor.addFocusListener(this);
		editor.getEditorField().addFocusListener(this);
		editor.getEditorField().addKeyListener(this);
	}
	
	protected ExpressionEditor(DataModel dm, WorkArea wa)
	{
		this(dm, wa, (JButton)null);
	}
	
	/**
	 * btnExtra must be assigned before initUI, which reads it to lay out the dialog toolbar; the
	 * validator is created before the dialog editor is given this object as its validation
	 * provider.
	 */
	protected ExpressionEditor(DataModel dm, WorkArea wa, JButton btnExtra)
	{
		dataModel = dm;
		
		expressionValidator = new ExpressionValidator(dataModel);
		
		editor.setValidationProvider(this);
		btnBrowse.addActionListener(this);
		
		this.btnExtra = btnExtra;
		
		initUI(wa);
		extractFunctionDefinitions();
	}
	
	/**
	 * The inline row is capped at 22 pixels high so it stays one line in a property panel, while
	 * the dialog stacks toolbar, error label, scrolling editor and OK/Cancel/Help. The dialog is
	 * modal and parented on the WorkArea cast to JFrame, so the work area passed in has to be a
	 * JFrame.
	 */
	protected void initUI(WorkArea wa)
	{
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		add(editor);
		add(btnBrowse);
		btnBrowse.setMargin(new Insets(0, 0, 0, 0));
		SwingUtils.setComponentSize(btnBrowse, SQUARE_BUTTON_SIZE);
		
		editor.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		
		dialog = new JDialog((JFrame)wa, "Expression Editor", true);
		
		JPanel cp = (JPanel)dialog.getContentPane();
		cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
		cp.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(btnInsert);
		p.add(Box.createHorizontalStrut(5));
		p.add(btnFunction);
		if (btnExtra != null) {
			p.add(Box.createHorizontalStrut(5));
			p.add(btnExtra);
		}

		p.add(Box.createHorizontalGlue());
		btnInsert.addActionListener(this);
		btnFunction.addActionListener(this);
		// Minimum and maximum both set to full width and 30 pixels high, so BoxLayout stretches
		// the row sideways but never vertically.
		p.setMinimumSize(new Dimension(Integer.MAX_VALUE, 30));
		p.setMaximumSize(p.getMinimumSize());
		cp.add(p);
		
		cp.add(Box.createVerticalStrut(5));
		errorMsg.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(2, 5, 2, 5)));
		errorMsg.setOpaque(true);
		errorMsg.setMinimumSize(new Dimension(450, 22));
		errorMsg.setPreferredSize(new Dimension(450, 22));
		errorMsg.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));

		p = new JPanel();
		p.setLayout(new BorderLayout());
		p.add(errorMsg);
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		cp.add(p);
		
		cp.add(Box.createVerticalStrut(5));
		dlgEditor.setValidationProvider(this);
		JScrollPane scroll = new JScrollPane(dlgEditor);
		cp.add(scroll);
		cp.add(Box.createVerticalStrut(5));
		scroll.setMinimumSize(new Dimension(450, 80));
		scroll.setPreferredSize(new Dimension(450, 80));

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(Box.createHorizontalGlue());
		p.add(btnOk);
		p.add(Box.createHorizontalStrut(5));
		p.add(btnCancel);
		p.add(Box.createHorizontalStrut(5));
		p.add(new JHelpButton("ExpressionEditor"));
		p.setMinimumSize(new Dimension(Integer.MAX_VALUE, 30));
		p.setMaximumSize(p.getMinimumSize());
		cp.add(p);
		
		// actionPerformed dispatches on these command strings rather than on the button objects.
		btnOk.setActionCommand("OK");
		btnCancel.setActionCommand("CANCEL");
		btnOk.addActionListener(this);
		btnCancel.addActionListener(this);
		dialog.pack();
		dialog.setResizable(true);
		// Escape anywhere in the dialog sends the same "CANCEL" command as the Cancel button,
		// closing the dialog without copying text back.
		cp.registerKeyboardAction(this, "CANCEL", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	/**
	 * With a query scope, the query's procedure comes first, holding two string group nodes: the
	 * query command's output columns and the procedure's result columns. Then, without a package
	 * scope, every package is a top-level item with its procedures as children; with a package
	 * scope, only the procedures of the package whose name matches become top-level items. Each
	 * procedure's result columns hang beneath it.
	 */
	protected void createTablePopupMenu()
	{
		if (insertPopup != null)
			return;
		
		insertPopup = new PopupItemChooser(dialog, "Choose Table/Column", true);
		
		if (queryScope != null) {
			DMProcedure proc = (DMProcedure)queryScope.getParent();
			// This return leaves an empty chooser in insertPopup, and because it is no longer null
			// it is not rebuilt until setScope is called again.
			if (proc == null) {
				return;
			}
			
			insertPopup.addItem(proc);
			String outputColsId = "Output / Parsed Columns";
			insertPopup.addChild(proc, outputColsId);
			for (Iterator<DMOutputColumn> it2 = queryScope.getCommandOutputColumns().iterator(); it2.hasNext();) {
				DMOutputColumn col = it2.next();
				insertPopup.addChild(outputColsId, col);
			}

			String procColsId = "Procedure Columns";
			insertPopup.addChild(proc, procColsId);
			for (DMColumn col : proc.getResultColumns()) {
				insertPopup.addChild(procColsId, col);
			}
		}
		
		for (DMPackage pkg : dataModel.getAgent().getPackages()) {
			if (pkgScope == null) {
				insertPopup.addItem(pkg);
			}
			if (pkgScope == null || (pkg.getName() != null && pkgScope.getName().equals(pkg.getName()))) {
				for (DMProcedure proc : pkg.getProcedures()) {
					// Skips the query's own procedure here, since it has already been listed first
					// with its group nodes.
					if (queryScope == null || proc != queryScope.getParent()) {
						if (pkgScope == null) {
							insertPopup.addChild(pkg, proc);
						}
						else {
							insertPopup.addItem(proc);
						}
						for (DMColumn col : proc.getResultColumns()) {
							insertPopup.addChild(proc, col);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Built once, since the function list is fixed after construction and does not depend on
	 * scope.
	 */
	protected void createFunctionsPopupMenu()
	{
		if (functionPopup != null)
			return;
		
		functionPopup = new PopupItemChooser(dialog, "Choose function");
		for (String fnName : getValidFunctions()) {
			functionPopup.addItem(fnName);
		}
	}
	
	/**
	 * Maps a Java type to the display name used for return and parameter types; the Jython types
	 * are tested first, arrays of any element type become "Object[]", and everything else,
	 * primitives included, is "Object". Example: PyString gives "String", String[] gives
	 * "Object[]", int gives "Object".
	 */
	protected String convertType(Class<?> cls)
	{
		if (JythonColumn.class.isAssignableFrom(cls)) {
			return "Column";
		}
		else if (JythonRow.class.isAssignableFrom(cls)) {
			return "Row";
		}
		else if (PyString.class.isAssignableFrom(cls)) {
			return "String";
		}
		else if (cls.isArray()) {
			return "Object[]";
		}
		else {
			return "Object";
		}
	}
	
	/**
	 * getMethods yields public methods including inherited ones, so the static check limits the
	 * list to static functions. Overloads whose names differ only by case share one definition,
	 * and its return type comes from whichever overload is met first. Example: f(JythonColumn) and
	 * f(JythonColumn, PyString) give one entry "f" with forms [param1: Column] and [param1:
	 * Column, param2: String].
	 */
	protected void extractFunctionDefinitions()
	{
		Class<?> cls = JythonFunctions.class;
		
		Method[] functions = cls.getMethods();
		for (int i=0; i<functions.length; i++) {
			if (Modifier.isStatic(functions[i].getModifiers()) && Modifier.isPublic(functions[i].getModifiers())) {
				FunctionDefn defn = fnParamMap.get(functions[i].getName().toLowerCase());
				if (defn == null) {
					defn = new FunctionDefn();
					defn.returnType = convertType(functions[i].getReturnType());
					fnParamMap.put(functions[i].getName().toLowerCase(), defn);
					fnNameSet.add(functions[i].getName());
				}
				
				FunctionParams params = new FunctionParams();
				Class<?>[] prms = functions[i].getParameterTypes();
				for (int j=0; j<prms.length; j++) {
					params.typeList.add(convertType(prms[j]));
					params.paramList.add("param" + (j + 1));
				}
				defn.paramForms.add(params);
			}
		}
	}
	
	public JComponent getPropertyEditor()
	{
		return this;
	}
	
	/**
	 * Skips the lookup when lookedupClass matches the object's class. A lookup that fails is
	 * reported in an error dialog, and the field keeps whatever it held before.
	 */
	protected void findMethods(Object obj)
	{
		if (lookedupClass != null && lookedupClass.equals(obj.getClass())) {
			return;
		}
		
		try {
			getMethod = obj.getClass().getMethod(getMethodName);
		}
		catch (Exception ex) {
			Dialogs.showErrorDialog("Failed to find method " + getMethod + " against class " + obj.getClass(), ex);
		}
		
		try {
			setMethod = obj.getClass().getMethod(setMethodName, new Class<?>[] {String.class});
		}
		catch (Exception ex) {
			Dialogs.showErrorDialog("Failed to find method " + setMethod + " against class " + obj.getClass(), ex);
		}
	}
	
	/**
	 * Load the current value from the given object using a getter based on the method name provided during construction.
	 */
	public void loadProperty(DMObject object)
	{
		// A null property value shows as empty text; a failed getter call is reported and leaves
		// the field text unchanged.
		findMethods(object);
		
		if (getMethod != null) {
			try {
				Object value = getMethod.invoke(object);
				if (value != null) {
					setExpressionText(value.toString());
				}
				else {
					setExpressionText("");
				}
			}
			catch (IllegalAccessException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getMethod + " against " + object, ex);
			}
			catch (IllegalArgumentException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getMethod + " against " + object, ex);
			}
			catch (InvocationTargetException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getMethod + " against " + object, ex);
			}
		}
	}

	/**
	 * Save the current property value back to the given object using a setter based on the method name provided during construction.
	 * @return false if the property value was unchanged; otherwise true.
	 */
	public boolean saveProperty(DMObject object)
	{
		// Reads the current value through getMethod, so both getter and setter must resolve. A
		// null old value is always overwritten, even with empty text. Example: getter returns
		// "a+b" and the field holds "a+b", so nothing is written and the result is false.
		findMethods(object);

		if (setMethod != null) {
			try {
				Object value = getMethod.invoke(object);
				if (value == null || !value.equals(getExpressionText())) {
					setMethod.invoke(object, getExpressionText());
					return true;
				}
				return false;
			}
			catch (IllegalAccessException ex) {
				Dialogs.showErrorDialog("Failed to execute " + setMethod + " against " + object, ex);
				// Errors count as a change, the same as a missing setter below, so callers never
				// treat a failed save as "unchanged".
				return true;
			}
			catch (IllegalArgumentException ex) {
				Dialogs.showErrorDialog("Failed to execute " + setMethod + " against " + object, ex);
				return true;
			}
			catch (InvocationTargetException ex) {
				Dialogs.showErrorDialog("Failed to execute " + setMethod + " against " + object, ex);
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Set the PropertyChangeListener that is to be notified if the user makes changes to the property editor.
	 */
	public void setChangeListener(PropertyChangeListener listener)
	{
		changeListener = listener;
	}

	/**
	 * Removes the listeners added during construction.
	 */
	public void close()
	{
		editor.removeFocusListener(this);
		editor.getEditorField().removeFocusListener(this);
		editor.getEditorField().removeKeyListener(this);
	}
	
	// ********************
	// KeyListener methods
	// ********************
	public void keyTyped(KeyEvent e)
	{
	}

	public void keyPressed(KeyEvent e)
	{
	}
	
	public void keyReleased(KeyEvent e)
	{
		// Enter commits the inline text by notifying the listener; keyTyped and keyPressed are
		// left empty.
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			changeListener.propertyChanged(this, structuralChange);
	}

	// ***********************
	// FocusListener interface 
	// ***********************
	public void focusGained(FocusEvent e)
	{
		// Selecting everything on focus lets typing replace the whole expression.
		editor.getEditorField().selectAll();
	}

	public void focusLost(FocusEvent e)
	{
		// Temporary losses, such as another window being activated, are ignored so the listener
		// hears only when focus really moves to another component.
		if (e.isTemporary()) {
			// Ignore temporary focus loss.
			return;
		}
		changeListener.propertyChanged(this, structuralChange);
	}

	public String getExpressionText()
	{
		return editor.getEditorField().getText();
	}
	
	public void setExpressionText(String s)
	{
		editor.getEditorField().setText(s);
	}
	
	/**
	 * Sets only the dialog editor; the inline field is untouched until OK copies the dialog text
	 * back.
	 */
	public void setDialogText(String s)
	{
		dlgEditor.setText(s);
	}
	
	/**
	 * A package scope clears any query scope; both the validator and the insert popup follow the
	 * new scope.
	 */
	public void setScope(DMPackage pkg)
	{
		expressionValidator.setScope(pkg);
		pkgScope = pkg;
		queryScope = null;
		insertPopup = null;
	}
	
	public void setScope(DMQuery query)
	{
		expressionValidator.setScope(query);
		// The query's parent is its procedure and the procedure's parent its package, so the
		// package scope is the query's grandparent.
		pkgScope = (DMPackage)query.getParent().getParent();
		queryScope = query;
		insertPopup = null;
	}
	
	// **********************
	// ActionListener methods
	// **********************
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == btnBrowse) {
			dlgEditor.setText(editor.getText());
			// Centers the dialog over its parent: a parent at x=100 and 800 wide with a 460-wide
			// dialog gives x = 100 + (800 - 460) / 2 = 270.
			dialog.setLocation(dialog.getParent().getLocationOnScreen().x + (dialog.getParent().getSize().width - dialog.getSize().width) / 2, 
								dialog.getParent().getLocationOnScreen().y + (dialog.getParent().getSize().height - dialog.getSize().height) / 2);
			// The dialog is modal, so this call blocks until OK, Cancel or Escape hides it.
			dialog.setVisible(true);
		}
		else if (e.getActionCommand().equals("OK")) {
			editor.setText(dlgEditor.getText());
			dialog.setVisible(false);
		}
		else if (e.getActionCommand().equals("CANCEL")) {
			dialog.setVisible(false);
		}
		else if (e.getSource() == btnInsert) {
			createTablePopupMenu();
			// Shows the chooser 3 pixels in and just below the button; it returns true only when
			// the user picked something.
			if (insertPopup.chooseValue(btnInsert, 3, btnInsert.getSize().height)) {
				try {
					String newText = "";
					Object selection = insertPopup.getSelectedValue();
					if (selection instanceof DMProcedure) {
						newText = ((DMProcedure)selection).getName();
					}
					else if (selection instanceof DMColumn) {
						// A column's parent can be one of the string group nodes of a query scope,
						// so the lookup climbs one more level to reach the procedure and produces
						// "Procedure.column".
						Object parent = insertPopup.getParent(selection);
						if (parent instanceof String) {
							parent = insertPopup.getParent(parent);
						}
						newText = ((DMProcedure)parent).getName() + "." + ((DMColumn)selection).getText();
					}
					else if (selection instanceof DMOutputColumn) {
						newText = ((DMOutputColumn)selection).getName();
					}
					if (newText.length() > 0) {
						// Inserts at the dialog editor's caret, so existing text is kept and the
						// reference goes wherever the user was typing.
						dlgEditor.getEditorField().getDocument().insertString(dlgEditor.getEditorField().getCaretPosition(), newText, null);
					}
				}
				catch (BadLocationException ex) {
					Dialogs.showErrorDialog("Bad location", ex);
				}
				dlgEditor.getEditorField().requestFocus();
			}
		}
		else if(e.getSource() == btnFunction) {
			createFunctionsPopupMenu();
			if (functionPopup.chooseValue(btnFunction, 3, btnFunction.getSize().height)) {
				try {
					// Only the function name is inserted; no parentheses or parameters are added.
					dlgEditor.getEditorField().getDocument().insertString(dlgEditor.getEditorField().getCaretPosition(), functionPopup.getSelectedValue().toString(), null);
				}
				catch (BadLocationException ex) {
					Dialogs.showErrorDialog("Bad location", ex);
				}
				dlgEditor.getEditorField().requestFocus();
			}
		}
	}
	
	// ******************************
	// ExpressionValidationProvider
	// ******************************
	
	public boolean isCaseSensitive()
	{
		// Matches the lower-cased function lookups and the case-insensitive name set.
		return false;
	}
	
	/**
	 * Created in the constructor before initUI; setScope changes its scope.
	 */
	private ExpressionValidator expressionValidator;
	
	public Iterable<String> getValidTables()
	{
		return expressionValidator.getValidTables();
	}
	
	public Iterable<String> getValidColumns(String tableName)
	{
		return expressionValidator.getValidColumns(tableName);
	}
	
	/**
	 * Read-only view of the case-insensitively sorted names, the same source used to fill the
	 * function popup.
	 */
	public Iterable<String> getValidFunctions()
	{
		return Collections.unmodifiableSet(fnNameSet);
	}
	
	/**
	 * Unknown names give 0 forms; otherwise one form per public static overload.
	 */
	public int getFunctionFormCount(String functionName)
	{
		FunctionDefn defn = fnParamMap.get(functionName.toLowerCase());
		return defn == null ? 0 : defn.paramForms.size();
	}
	
	/**
	 * Names are always param1..paramN in order; an unknown function or an out-of-range form index
	 * gives an empty list.
	 */
	public Iterable<String> getFunctionParameters(String functionName, int formIdx)
	{
		FunctionDefn defn = fnParamMap.get(functionName.toLowerCase());
		if (defn != null && formIdx < defn.paramForms.size()) {
			FunctionParams params = defn.paramForms.get(formIdx);
			return Collections.unmodifiableList(params.paramList);
		}
		
		return Collections.emptyList();
	}
	
	/**
	 * Finds paramName's position in paramList and returns the type at the same index in typeList,
	 * e.g. "param2" returns typeList[1]. An unknown function, form or parameter name gives "".
	 */
	public String getFunctionParameterType(String functionName, int formIdx, String paramName)
	{
		FunctionDefn defn = fnParamMap.get(functionName.toLowerCase());
		if (defn != null && formIdx < defn.paramForms.size()) {
			FunctionParams params = defn.paramForms.get(formIdx);
			int idx = 0;
			for (Iterator<String> it = params.paramList.iterator(); it.hasNext();) {
				if (it.next().equals(paramName)) {
					return params.typeList.get(idx);
				}
				idx ++;
			}
			return "";
		}
		return "";
	}
	
	public String getFunctionReturnType(String functionName)
	{
		FunctionDefn defn = fnParamMap.get(functionName.toLowerCase());
		return defn == null ? "" : defn.returnType;
	}
	
	/**
	 * Both editors use this object as their provider, so validating either one also updates the
	 * dialog's error label with the first error, or clears it when there are none.
	 */
	public ValidationError[] validateText(String s)
	{
		ValidationError[] ret = expressionValidator.validateText(s);
		errorMsg.setText(ret == null || ret.length == 0 ? "" : ret[0].errorMessage);
		return ret;
	}
}
