/*
 * Opens a small non-resizable window that lists the tree icons with their names, one per row, on a
 * white background. The constructor builds the content first and then packs the window to fit it.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ui.images.ImageFinder;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Popup legend describing icons used in the system.
 *
 */
public class LegendPanel extends JFrame
{
    /**
     * New legend.
     */
    public LegendPanel()
    {
        super("Legend");
        initUI();
        setResizable(false);
        // pack comes after initUI so the window size fits the labels that were just added.
        pack();
    }

    /**
     * Set up the UI.
     */
    protected void initUI()
    {
        setIconImage(ImageFinder.getImage("adk-icn-agent.gif").getImage());
        // The white content pane shows through because the label panel is set non-opaque.
        getContentPane().setBackground(Color.white);

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        // Vertical struts add 5 pixels above and below the list; the horizontal struts below add 5
        // pixels on each side.
        p.add(Box.createVerticalStrut(5));
        p.add( new JLabel("Action", ImageFinder.getImage("adk-icn-rule-action.gif"), SwingConstants.CENTER) );
        p.add( new JLabel("Agent", ImageFinder.getImage("adk-icn-agent.gif"), SwingConstants.CENTER) );
        p.add( new JLabel("Collector", ImageFinder.getImage("adk-icn-plugin-colector.gif"), SwingConstants.CENTER) );
        p.add( new JLabel("Connection", ImageFinder.getImage("adk-icn-not-connected.gif"), SwingConstants.CENTER) );
        // The monitored entity, package and procedure icons match those used for the data store
        // tree nodes.
        p.add( new JLabel("Monitored Entity", ImageFinder.getImage("adk-icn-c-obejcts-generic.gif"), SwingConstants.CENTER) );
        p.add( new JLabel("Package", ImageFinder.getImage("adk-icn-package-generic.gif"), SwingConstants.CENTER) );
        p.add( new JLabel("Procedure", ImageFinder.getImage("adk-icn-proc.gif"), SwingConstants.CENTER) );
        p.add( new JLabel("Query", ImageFinder.getImage("adk-icn-proc-query.gif"), SwingConstants.CENTER) );
        p.add( new JLabel("Rule", ImageFinder.getImage("adk-icn-rule-generic.gif"), SwingConstants.CENTER) );
        p.add( new JLabel("Service", ImageFinder.getImage("adk-icn-plugin.gif"), SwingConstants.CENTER) );
        p.add(Box.createVerticalStrut(5));

        p.setOpaque(false);

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
        getContentPane().add(Box.createHorizontalStrut(5));
        getContentPane().add(p);
        getContentPane().add(Box.createHorizontalStrut(5));
    }
}
