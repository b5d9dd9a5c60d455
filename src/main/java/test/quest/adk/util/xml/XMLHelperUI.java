/*
 * A small Swing window for trying XML helper routines by hand. Text typed into the upper area goes
 * through one of four conversions, picked by the button pressed, and the result appears in the
 * lower read-only area. The constructor builds the layout, then sizes, centres and shows the
 * frame, so creating an instance is enough to display it. The two formatting buttons first parse
 * the input into an element. Any exception from a conversion is shown in an error dialog, and the
 * output keeps its previous text.
 */
package test.quest.adk.util.xml;

import com.raldaro.adk.aardvark.ui.swing.ActionButton;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.util.xml.XMLHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import org.jdom.Element;

public class XMLHelperUI extends JFrame implements ActionListener
{
	/**
	 * Editable source text; each action reads its whole current content.
	 */
	private JTextArea txtInput   = new JTextArea();
	/**
	 * Holds the result of the last successful action; initUI makes it read-only.
	 */
	private JTextArea txtOutput  = new JTextArea();
	/**
	 * Each button is built with this frame as its listener argument; actionPerformed tells them
	 * apart by object reference.
	 */
	private JButton   btnEncode  = new ActionButton("Encode",      this);
	private JButton   btnDecode  = new ActionButton("Decode",      this);
	private JButton   btnToNice  = new ActionButton("To Nice Text",this);
	private JButton   btnToUgly  = new ActionButton("To Ugly Text",this);
	
	/**
	 * Create an instance of XMLHelperUI
	 */
	public XMLHelperUI()
		{
		super("XMLHelper UI Test");
		
		// The layout is built before sizing and showing, so the frame first appears complete.
		initUI();
		setSize(640,480);
		SwingUtils.centreDialog(this);
		setVisible(true);
		}

	/**
	 * Apply the action of the pressed button to the input text.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
		{
		Object source = e.getSource();
		
		try
			{
			// Reference comparison works because each button field is a distinct instance; an
			// event from any other source matches no branch and does nothing.
			if(source==btnEncode)
				txtOutput.setText(XMLHelper.encodeXMLEntities(txtInput.getText()));
			else if(source==btnDecode)
				txtOutput.setText(XMLHelper.decodeXMLEntities(txtInput.getText(),true));
			else if(source==btnToNice)
				{
				// Both formatting actions parse first, so malformed XML throws here and reaches
				// the catch before the output is touched.
				Element elm = XMLHelper.parse(txtInput.getText());
				txtOutput.setText(XMLHelper.toNiceString(elm));
				}
			else if(source==btnToUgly)
				{
				Element elm = XMLHelper.parse(txtInput.getText());
				txtOutput.setText(XMLHelper.toUglyString(elm));
				}
			}
		catch(Exception ex)
			{
			// The exception's message and the exception itself both go to the dialog.
			Dialogs.showErrorDialog(this,ex.getMessage(),ex,"Error");
			}
		}

	
	private void initUI()
		{
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		/*
		 * Build the content
		 */
		Container root = getContentPane();
		// A 5-pixel vertical gap separates the split pane from the button row, and the empty
		// border adds 5 pixels on every side.
		root.setLayout(new BorderLayout(0,5));
		((JComponent)root).setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,new JScrollPane(txtInput),new JScrollPane(txtOutput));
		split.setDividerLocation(0.5);
		// A resize weight of 0.5 shares any extra height evenly between the input and output
		// panes.
		split.setResizeWeight(0.5);
		
		// Both areas wrap at word boundaries, so long single-line XML stays readable without
		// horizontal scrolling.
		txtInput.setLineWrap(true);
		txtInput.setWrapStyleWord(true);
		
		txtOutput.setEditable(false);
		txtOutput.setLineWrap(true);
		txtOutput.setWrapStyleWord(true);
		
		root.add(split,"Center");
		// Glue at both ends centres the buttons, and 10-pixel struts space them apart.
		root.add(SwingUtils.makePanel(0,
				                      new Component[]{
				                      Box.createHorizontalGlue(),
							    	  btnEncode,
							    	  Box.createHorizontalStrut(10),
							    	  btnDecode,
							    	  Box.createHorizontalStrut(10),
							    	  btnToNice,
							    	  Box.createHorizontalStrut(10),
							    	  btnToUgly,
						    	      Box.createHorizontalGlue()}),"South");
		}


	/**
	 * Main method.
	 * 
	 * @param args command line arguments (ignored)
	 */
	static public void main(String[] args)
		{
		// Called before any component is created.
		SwingUtils.tweakPLAF();
		new XMLHelperUI();
		}

	}
