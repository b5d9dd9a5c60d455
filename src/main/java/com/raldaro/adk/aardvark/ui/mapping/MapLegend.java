/*
 * A floating legend window, with a title strip, a close button and a content pane. The first time
 * it is shown, it adds itself to the popup layer of its component's root pane. Subclasses draw the
 * legend by overriding paintContentPane, which runs after the pane's normal background painting.
 * Pressing in the title strip to the left of the close button starts a drag, and each drag step
 * moves the window but keeps it inside its parent.
 */
package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public class MapLegend extends JPanel implements MouseListener, MouseMotionListener {
	/**
	 * Calling super first fills the white background, so paintContentPane draws on a cleared
	 * surface.
	 */
	protected JPanel contentPane = new JPanel() {
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			paintContentPane(g);
		}

	};

	protected JButton btnClose;

	protected JComponent rootComponent;
	/**
	 * Set only by a press in the title strip, and cleared by any release.
	 */
	protected boolean dragging = false;
	protected int dragX, dragY;

	/**
	* Creates a new legend, for the viewer.
	* @param title   Title of the legend
	*/
	public MapLegend(JComponent comp, String title, int width, int height) {
		// Used only in setVisible to reach the root pane's layered pane, so by then comp must sit
		// inside a root pane.
		rootComponent = comp;
		setSize(width, height);
		// With a null layout every child is placed by setBounds from the given size; for example,
		// 200x150 puts the content at (2,18) sized 196x128 and the close button at x=182.
		setLayout(null);
    setBackground(Color.white);

		contentPane.setLayout(null);
    contentPane.setBackground(Color.white);
    add(contentPane);
    contentPane.setBounds(2, 18, width-4, height-22);
    
    // closeIcon is a field initializer, so it is already set here even though it is declared below
    // the constructor.
    btnClose = new JButton(closeIcon);
    btnClose.setFocusable(false);
		btnClose.setRequestFocusEnabled(false);
		add(btnClose);
    btnClose.setMargin(new Insets(0, 0, 1, 0));
    btnClose.setBounds(width-18, 3, 16, 14);
    btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { setVisible(false); }
		});

		JLabel label = new JLabel(title);
		add(label);
		label.setFont(new Font("Dialog", Font.BOLD, 12));
		label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		label.setBounds(2, 2, width-2, 16);
		label.setOpaque(true);
		label.setBackground(SystemColor.activeCaption);
		label.setForeground(SystemColor.activeCaptionText);
    
		setBorder(BorderFactory.createLineBorder(Color.gray, 2));

    this.addMouseListener(this);
    this.addMouseMotionListener(this);
	}
  
  public void setVisible(boolean visible) {
    // The parent check adds the legend only once; later calls just show or hide it.
    if(getParent() == null) {
      rootComponent.getRootPane().getLayeredPane().add(this, JLayeredPane.POPUP_LAYER);
    }
    super.setVisible(visible);
  }

	public JPanel getContentPane() {
		return contentPane;
	}

	public void paintContentPane(Graphics g) {}

	/**
	 * Draws two pairs of one-pixel diagonals, which form a cross 8 by 7 pixels in size.
	 */
	Icon closeIcon = new Icon() {
		public int getIconWidth() { return 8; }
		public int getIconHeight() { return 7; }
		public void paintIcon(Component component, Graphics g, int x, int y) {
			g.setColor(Color.black);
			g.drawLine(x, y, x+6, y+6);
			g.drawLine(x+1, y, x+7, y+6);
			g.drawLine(x+7, y, x+1, y+6);
			g.drawLine(x+6, y, x, y+6);
		}
	};
  
  // Mouse handler methods
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}
  public void mouseClicked(MouseEvent e) {}
  
  public void mousePressed(MouseEvent e) {
    // The title strip is the top 16 pixels, less the rightmost 18 pixels kept for the close
    // button.
    if(e.getY() < 16 && e.getX() < getSize().width - 18) {
      dragging = true;
      dragX = e.getX();
      dragY = e.getY();
    }
  }
  public void mouseReleased(MouseEvent e) { dragging = false; }
  public void mouseMoved(MouseEvent e) {}
  public void mouseDragged(MouseEvent e) {
    if(dragging) {
      int newX = getLocation().x + e.getX() - dragX;
      int newY = getLocation().y + e.getY() - dragY;
      // The right and bottom limits are applied before the zero limits, so a legend larger than
      // its parent ends up pinned at 0.
      if(newX > getParent().getSize().width - getSize().width) newX = getParent().getSize().width - getSize().width;
      if(newY > getParent().getSize().height - getSize().height) newY = getParent().getSize().height - getSize().height;
      if(newX<0) newX = 0;
      if(newY<0) newY = 0;
      setLocation(newX, newY);
    }
  }
}
