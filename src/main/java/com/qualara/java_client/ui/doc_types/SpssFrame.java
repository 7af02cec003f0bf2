package com.qualara.java_client.ui.doc_types;

import javax.swing.JFrame;

/**
 * The window of a client document (data, output, syntax).
 */
@SuppressWarnings("serial")
public class SpssFrame extends JFrame
{
}
