/*
 * Stand-in for the client host's UI toolkit (com.qualara.uitools), which is not part of this
 * program: the controls the client dialogs use.
 */
package com.qualara.uitools.controls;

import javax.swing.ButtonGroup;

/** A group of buttons of which one is selected, as on Windows. */
@SuppressWarnings("serial")
public class WindowsButtonGroup extends ButtonGroup {
}
