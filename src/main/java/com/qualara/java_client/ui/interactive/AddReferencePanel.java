package com.qualara.java_client.ui.interactive;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Panel holding a single OK button with no listener attached.
 */
public class AddReferencePanel extends JPanel{
	static String copyright() {
		return "\n\n(C) Copyright Example Corp. 1989, 2013.\n\n";
	}
	
	public AddReferencePanel(){
		JButton button = new JButton("OK");
		this.add(button);
	}

}
