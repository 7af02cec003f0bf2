package com.qualara.java_client.ui.interactive;

import com.ibm.json.java.JSONObject;
import com.qualara.java_client.core.documents.output.chart.JsonChartItem;
import com.qualara.java_client.core.documents.output.interactive.JsonInteractiveItem;
import com.qualara.java_client.core.documents.output.interactive.JsonSplitInteractiveItem;
import com.qualara.java_client.core.resources.ComponentResBundle;
import com.qualara.java_client.ui.doc_types.output.JsonInteractiveViewerItem;
import com.qualara.java_client.ui.resources.ResUtil;
import com.qualara.output.vis.charting.ComponentStateListener;
import com.qualara.output.vis.charting.OutputVisComponent;
import com.qualara.output.vis.charting.ViewInteractivityListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.BitSet;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The window of an interactive output item: a menu bar (File, Edit, Help as asked), the main
 * chart, and the copy actions. Menu items and buttons carry their resource key as action command;
 * actionPerformed runs them. Subclasses build the GUI and menus, then set the tab order.
 */
@SuppressWarnings("serial")
public abstract class JsonInteractiveFrame extends JFrame
		implements ActionListener, WindowListener, ComponentListener, ComponentStateListener
{
	public static final int MENU_OPTION_FILE = 0;
	public static final int MENU_OPTION_EDIT = 1;
	public static final int MENU_OPTION_HELP = 2;

	protected final ResourceBundle mResBundle = ResUtil.getBundle(ComponentResBundle.getDefaultResourceBundleName(),
			ResUtil.getLocale());
	protected final JsonInteractiveViewerItem mInteractiveViewerItem;
	protected OutputVisPanel mMainDisplayPanel;
	protected VisCompMainInteracitivity mVisCompMainInteracitivity;
	protected JMenu fileMenu;
	protected JMenu editMenu;
	protected JMenu helpMenu;
	private JButton mCopyToViewerButton;
	private boolean mFrameClosed;
	protected PageFormat mPageFormat = new PageFormat();

	public JsonInteractiveFrame(JsonInteractiveViewerItem docItem)
	{
		mInteractiveViewerItem = docItem;
		setSize(docItem.getItem().getWidth(), docItem.getItem().getHeight());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addComponentListener(this);
	}

	public JsonInteractiveItem getJsonInteractiveItem()
	{
		return mInteractiveViewerItem.getItem();
	}

	public boolean hasFrameBeenClosed()
	{
		return mFrameClosed;
	}

	/** A menu bar with the menus whose MENU_OPTION bits are set. */
	protected void constructMenus(BitSet menuOptions)
	{
		JMenuBar menuBar = new JMenuBar();
		if (menuOptions.get(MENU_OPTION_FILE))
		{
			menuBar.add(fileMenu = createMenu("file")); //$NON-NLS-1$
		}
		if (menuOptions.get(MENU_OPTION_EDIT))
		{
			menuBar.add(editMenu = createMenu("edit")); //$NON-NLS-1$
		}
		if (menuOptions.get(MENU_OPTION_HELP))
		{
			menuBar.add(helpMenu = createMenu("help")); //$NON-NLS-1$
		}
		setJMenuBar(menuBar);
	}

	private JMenu createMenu(String key)
	{
		JMenu menu = new JMenu(ResUtil.getString(key));
		menu.setMnemonic(ResUtil.getAccessKey(key).intValue());
		return menu;
	}

	/** The Copy to Viewer submenu; in a popup it has no mnemonic. */
	protected JMenu createCopyToViewerMenu(boolean isPopup)
	{
		JMenu menu = new JMenu(ResUtil.getString("copy_to_viewer")); //$NON-NLS-1$
		if (!isPopup)
		{
			menu.setMnemonic(ResUtil.getAccessKey("copy_to_viewer").intValue()); //$NON-NLS-1$
		}
		return menu;
	}

	protected void addItemToMenu(JMenu menu, String actionKey)
	{
		JMenuItem item = new JMenuItem(ResUtil.getString(actionKey));
		item.setActionCommand(actionKey);
		item.addActionListener(this);
		menu.add(item);
	}

	/** Items of the popup menu of the main chart; none here. */
	protected void addCopyToViewerPopupMenuItems(JPopupMenu popupMenu)
	{
	}

	/** The Copy to Viewer button, copying the chart; right clicks on the chart open the popup menu. */
	protected JButton constructCopyToViewerButton()
	{
		mCopyToViewerButton = new JButton(ResUtil.getString("copy_to_viewer")); //$NON-NLS-1$
		mCopyToViewerButton.setActionCommand("copy_chart_to_viewer"); //$NON-NLS-1$
		mCopyToViewerButton.addActionListener(this);
		if (mMainDisplayPanel != null && mMainDisplayPanel.getVisControl() != null)
		{
			mMainDisplayPanel.getVisControl().addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e)
				{
					if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3)
					{
						JPopupMenu popup = new JPopupMenu();
						addCopyToViewerPopupMenuItems(popup);
						popup.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			});
		}
		return mCopyToViewerButton;
	}

	/** The controls tab visits, in order: the copy button, then the main chart. */
	protected Vector<Object> addControlsForFocusTraversal(Vector<Object> controls)
	{
		if (mCopyToViewerButton != null)
		{
			controls.add(mCopyToViewerButton);
		}
		if (mMainDisplayPanel != null && mMainDisplayPanel.getVisControl() != null)
		{
			controls.add(mMainDisplayPanel.getVisControl());
		}
		return controls;
	}

	/** Tab and shift-tab cycle through the controls of addControlsForFocusTraversal. */
	protected void setTabTraversalPolicy()
	{
		final Vector<Object> controls = addControlsForFocusTraversal(new Vector<Object>());
		if (controls.isEmpty())
		{
			return;
		}
		setFocusTraversalPolicy(new FocusTraversalPolicy() {
			private Component step(Component c, int by)
			{
				int i = controls.indexOf(c);
				return (Component) controls.get(((i < 0 ? 0 : i + by) + controls.size()) % controls.size());
			}

			public Component getComponentAfter(Container root, Component c)
			{
				return step(c, 1);
			}

			public Component getComponentBefore(Container root, Component c)
			{
				return step(c, -1);
			}

			public Component getFirstComponent(Container root)
			{
				return (Component) controls.firstElement();
			}

			public Component getLastComponent(Container root)
			{
				return (Component) controls.lastElement();
			}

			public Component getDefaultComponent(Container root)
			{
				return getFirstComponent(root);
			}
		});
	}

	protected String getDescriptionForSelectedDisplay()
	{
		return getJsonInteractiveItem().getDescription();
	}

	protected JsonChartItem constructJsonChartItem(JsonSplitInteractiveItem docItem, String description)
	{
		return new JsonChartItem(description);
	}

	protected void insertItemIntoViewer(Object item)
	{
		mInteractiveViewerItem.insertAfter(item);
	}

	protected Dimension getItemSize()
	{
		return getContentPane().getSize();
	}

	/** Copies the chart into the output viewer; subclasses say which. */
	public void doCopyChartToViewer()
	{
	}

	protected void copyOutputTableIntoViewer(boolean isMainTable)
	{
	}

	/** The main chart as an image. */
	protected BufferedImage getChartImage()
	{
		Component c = mMainDisplayPanel;
		BufferedImage image = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), BufferedImage.TYPE_INT_RGB);
		c.paint(image.getGraphics());
		return image;
	}

	protected void copyToClipboard(final Object data, final DataFlavor flavor)
	{
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[] { flavor };
			}

			public boolean isDataFlavorSupported(DataFlavor f)
			{
				return flavor.equals(f);
			}

			public Object getTransferData(DataFlavor f)
			{
				return data;
			}
		}, null);
	}

	/** Runs the command of a menu item or button; help is the client host's and not here. */
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		if ("file_close".equals(command)) //$NON-NLS-1$
		{
			dispose();
		}
		else if ("copy_chart_to_viewer".equals(command)) //$NON-NLS-1$
		{
			doCopyChartToViewer();
		}
		else if ("copy_table_to_viewer".equals(command)) //$NON-NLS-1$
		{
			copyOutputTableIntoViewer(true);
		}
		else if ("copy_image_to_viewer".equals(command)) //$NON-NLS-1$
		{
			insertItemIntoViewer(getChartImage());
		}
		else if ("copy_chart_to_clipboard".equals(command) || "copy_image_to_clipboard".equals(command)) //$NON-NLS-1$ //$NON-NLS-2$
		{
			copyToClipboard(getChartImage(), DataFlavor.imageFlavor);
		}
		else if ("print_settings".equals(command)) //$NON-NLS-1$
		{
			mPageFormat = PrinterJob.getPrinterJob().pageDialog(mPageFormat);
		}
	}

	public void processVisCompMainMouseMoved(JSONObject jsonObject, boolean wasSelected)
	{
	}

	public void processVisCompMainMouseClick(JSONObject jsonObject, boolean wasSelected)
	{
	}

	/** Detaches this frame from the main chart before the window goes. */
	@Override
	public void dispose()
	{
		mFrameClosed = true;
		OutputVisComponent mainVisComp = getJsonInteractiveItem().getMainVisComponent();
		if (mainVisComp != null)
		{
			mainVisComp.removeComponentStateListener(this);
			if (mVisCompMainInteracitivity != null)
			{
				mainVisComp.getViewInteractivity().removeInteractivityListener(mVisCompMainInteracitivity);
			}
		}
		super.dispose();
	}

	public void componentStateChanged(OutputVisComponent component)
	{
		repaint();
	}

	public void componentResized(ComponentEvent e)
	{
	}

	public void componentMoved(ComponentEvent e)
	{
	}

	public void componentShown(ComponentEvent e)
	{
	}

	public void componentHidden(ComponentEvent e)
	{
	}

	public void windowOpened(WindowEvent e)
	{
	}

	public void windowClosing(WindowEvent e)
	{
		mFrameClosed = true;
	}

	public void windowClosed(WindowEvent e)
	{
		mFrameClosed = true;
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	/**
	 * Hands the main chart's clicks and moves on a JSON object to the frame, with whether the
	 * item hit was selected ("selected" of the object); none after the frame was closed.
	 */
	class VisCompMainInteracitivity implements ViewInteractivityListener
	{
		private final JsonInteractiveFrame mWhoToProcessEvents;

		public VisCompMainInteracitivity(JsonInteractiveFrame whoToProcessEvents)
		{
			mWhoToProcessEvents = whoToProcessEvents;
			getJsonInteractiveItem().getMainVisComponent().getViewInteractivity().addInteractivityListener(this);
		}

		public Boolean accept(InteractivityEvent event)
		{
			return true;
		}

		public void update(InteractivityEvent event, JSONObject jsonObject)
		{
			if (mWhoToProcessEvents.hasFrameBeenClosed() || jsonObject == null)
			{
				return;
			}
			boolean wasSelected = Boolean.TRUE.equals(jsonObject.get("selected")); //$NON-NLS-1$
			if (event == InteractivityEvent.MouseClicked)
			{
				mWhoToProcessEvents.processVisCompMainMouseClick(jsonObject, wasSelected);
			}
			else if (event == InteractivityEvent.MouseMoved)
			{
				mWhoToProcessEvents.processVisCompMainMouseMoved(jsonObject, wasSelected);
			}
		}
	}
}
