/*
 * Non-resizable window showing an info icon, a "Diagnostic Server" label and a build line from
 * Build, with an OK button centred below. The constructor builds the layout, packs it to its
 * preferred sizes and centres it. The panel registers itself as both action and key listener on
 * the OK button only, so it closes when OK is activated or when ESC is pressed while that button
 * has keyboard focus.
 */
package com.raldaro.adk;

import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutPanel extends JFrame implements ActionListener, KeyListener {
  private JButton okButton;

  public AboutPanel() {
    super("About Diagnostic Server");
    initUI();
    pack();
    SwingUtils.centreDialog(this);       // centre the dialog
    setResizable(false);
  }

  /**
   * Splits the build string at its last dot, so version "23.1.0" and number 369 give "Framework
   * build: 23.1.0 (369) on " followed by the build date.
   */
  private static String getBuildInfo() {
    return "Framework build: " + Build.getBuildVersion() + " (" + Integer.toString(Build.getBuildNumber()) + ") on " + Build.getBuildDate();
  }

  private void initUI() {
    setIconImage(ImageFinder.getImage("adk-icn-agent.gif").getImage());
    // This size is overridden by pack(), which the constructor calls after initUI and which sizes
    // the frame from its components' preferred sizes.
    setSize(330, 190);

    // add images to display and OK button
    JPanel topPanel = SwingUtils.makePanel(BoxLayout.X_AXIS, false,
                                           new Component[]{Box.createRigidArea(SwingUtils.DIM_10),
                                           new JLabel(ImageFinder.getImage("info_32.gif")),
                                           Box.createRigidArea(SwingUtils.DIM_10)});
    topPanel.setMaximumSize(new Dimension(330, 150));
    add(topPanel, BorderLayout.CENTER);

    JPanel rightPanel = SwingUtils.makePanel(BoxLayout.Y_AXIS, true,
                                             new Component[]{Box.createRigidArea(SwingUtils.DIM_10),
                                             new JLabel("Diagnostic Server"),
                                             new JLabel(AboutPanel.getBuildInfo())});
    rightPanel.setMaximumSize(new Dimension(280, 120));
    topPanel.add(rightPanel);

    okButton = new JButton("OK");
    okButton.setPreferredSize(new Dimension(70, 30));
    JPanel okPanel = SwingUtils.makePanel(BoxLayout.X_AXIS, false,
                                          new Component[]{Box.createHorizontalGlue(),
                                          okButton,
                                          Box.createHorizontalGlue()});
    okPanel.setSize(330, 60);
    okPanel.setPreferredSize(new Dimension(330, 40));
    add(okPanel, BorderLayout.SOUTH);

    // Request focus for the OK button
    okButton.requestFocus();

    // addListeners
    okButton.addKeyListener(this);
    okButton.addActionListener(this);
  }


  public void actionPerformed(ActionEvent e) {
    // Only the OK button has this listener, so in practice any action closes the window.
    if (e.getSource() == okButton) {
      dispose();
    }
  }

  public void keyPressed(KeyEvent e) {
    // keyPressed reports the character of the key, and ESC maps to 27; the event arrives only
    // while the OK button has focus.
    if (e.getKeyChar() == 27) { // 27 == ESC key
      dispose();
    }
  }

  public void keyReleased(KeyEvent e) {
  }

  public void keyTyped(KeyEvent e) {
  }
}
