package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.Build;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;

/**
 * Splash screen and About Box
 */
public class AboutBox extends JWindow
{
	/**
	 * Constructor.
	 */
	public AboutBox()
	{
		JLabel lbl = new JLabel(ImageFinder.getImage("adk_splash.gif"));

		// and the version
		JComponent cp = (JComponent)getContentPane();
		// Null layout, so every child keeps the absolute pixel bounds set on it below.
		cp.setLayout(null);

		// Client version and number
		JLabel version = new JLabel("Diagnostic Server " + Build.getBuildVersion() + "." + Integer.toString (Build.getBuildNumber()));
		cp.add(version);
		version.setFont(new Font("Arial", Font.PLAIN, 10));
		version.setBounds(20, 155, 150, 20);

		// and add copyright
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int year = c.get(Calendar.YEAR);

		JLabel copyright = new JLabel("\u00a9 " + year + " Example Corp. ALL RIGHTS RESERVED.");
		cp.add(copyright);
		copyright.setFont(new Font("Arial", Font.PLAIN, 10));
		copyright.setBounds(20, 170, 220, 20);

		// Add the logo
		cp.add(lbl);
		lbl.setLocation(0, 0);
		lbl.setSize(lbl.getPreferredSize());

		// Now set the frame to be the size of the image
		setSize(lbl.getPreferredSize());

		// The ESC key will dismiss the dialog
		SwingUtils.mapKeyToAction(getRootPane(),
				"ESC_ACTION_KEY",
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)
					{
						dispose();
					}
				}
		);

		// The mouse click will dismiss the dialog
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				dispose();
			}
		});
	}

	public static void main(String args[])
	{
		AboutBox ab = new AboutBox();
		SwingUtils.centreDialog(ab);
		ab.setVisible(true);
	}
}
