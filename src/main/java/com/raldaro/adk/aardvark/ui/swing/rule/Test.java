package com.raldaro.adk.aardvark.ui.swing.rule;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * This class is mainly for test purposes only. It creates a test JFrame and
 * adds a couple of jrules into it. It also adds a button to extract user
 * entered values from the rules.
 */
public class Test {
  public static void main(String[] args) {
    // Create ane rule and test out some of the features of it.
    JRule rule = new JRule();
    rule.setHyperRule("The rating is %M1[bad,worse,poor,*acceptable,excellent,*less than...,greater than...,equal to...]% %I[0-100]% on %S%");

    JRule rule2 = new JRule();
    rule2.setHyperRule("I like to eat %Li[Ice cream,Donuts,Brussel Sprouts]% %{0:1}D%");

    JFrame frm = new JFrame();
    frm.getContentPane().setBackground(Color.lightGray);

    // No layout manager; components are positioned with setBounds
    frm.getContentPane().setLayout(null);

    frm.getContentPane().add(rule);
    // Set on the frame, so this policy governs focus traversal for all its components, rule2
    // included.
    frm.setFocusTraversalPolicy(JRule.getRuleFriendlyFocusTraversalPolicy());
    // With a null layout these bounds are required, or the rule keeps zero size and is not shown.
    rule.setBounds(10, 10, 300, 25);

    JButton btn = new JButton("Test");
    frm.getContentPane().add(btn);
    btn.setBounds(10, 70, 80, 20);

    // Attach an event handler to the button. Retrieve all user entered values through JRule.getValues();
    btn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Only the first rule is read; rule2's values are never printed.
        Object[] val = rule.getValues();
        for (int i = 0; i < val.length; i++) {
          System.out.println(i + ": " + val[i]);
        }
      }
    });

    frm.getContentPane().add(rule2);
    rule2.setBounds(10, 100, 300, 25);
    
    frm.setSize(400, 300);
    frm.setVisible(true);
  }
}
