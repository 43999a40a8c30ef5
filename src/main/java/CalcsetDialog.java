/*
 * A modal dialog for choosing which display values a Calcset shows and in what order. The
 * constructor reads every display description from the shared Dataset and builds the panels.
 * initialize must then be called with a Calcset: it fills the right list with that Calcset's
 * values in its own order and the left list with the remaining valid ones, non-raw names first,
 * then a separator row, then raw names. Buttons and double-clicks move names between the lists and
 * reorder the right list, but the Calcset is untouched until doUpdate writes the right list back.
 * OK, Cancel and closing the window each set the value getCloseValue returns.
 */
import data.Calcset;
import data.Dataset;
import data.DisplayDesc;
import data.Environment;
import data.StringSorter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class
CalcsetDialog
extends		JDialog
{
	/**
	 * Separator row kept in the left list between the non-raw and raw names; it can never be moved
	 * to the right list and is rebuilt after every removal.
	 */
	private static final String RAW_SEP_STRING =
					"*** RAW ECU VALUES FOLLOW ***";

	protected DisplayDesc[]		allDescs;
	/**
	 * Parallel to allDescs by index, so validDescs[i] tells whether allDescs[i] may be offered;
	 * initialize relies on both arrays having the same order and length.
	 */
	protected boolean[]		validDescs;
	Dataset				dataset;
	ListCellRenderer		listRenderer;
	protected JButton		addBtn;
	protected JButton		removeBtn;
	protected JButton		upBtn;
	protected JButton		downBtn;
	protected DoubleListPanel	panel;
	protected JList			leftList;
	protected JList			rightList;
	protected DefaultListModel	leftListModel;
	protected DefaultListModel	rightListModel;
	Calcset				calcset;

	public void
	initialize(Calcset cs)
	throws Exception
	{
		calcset		= cs;
		leftListModel.removeAllElements();
		rightListModel.removeAllElements();

		validDescs	= dataset.getValidDisplayDescs(dataset.getTOC());
		DisplayDesc[] dds	= calcset.getDisplayDescs();

		// The right list follows the Calcset's order, not allDescs order; a Calcset value equal to
		// no entry of allDescs is dropped, and validity is not checked here.
		for (int i=0; i<dds.length; i++)
		{
			for (int j=0; j<allDescs.length; j++)
			{
				if (allDescs[j].equals(dds[i]))
				{
					rightListModel.addElement(allDescs[j].getName());
				}
			}
		}

		Vector rawVector = new Vector();
		// The left list keeps allDescs order and skips invalid and already selected entries,
		// holding raw names back so they land after the separator; e.g. valid allDescs [A, rawB,
		// C] with Calcset [C] gives right [C] and left [A, separator, rawB].
		for (int i=0; i<allDescs.length; i++)
		{
			if (validDescs[i] == false) continue;

			boolean		found = false;
			for (int j=0; j<dds.length; j++)
			{
				if (allDescs[i].equals(dds[j]))
				{
					found = true;
					break;
				}
			}
			if (found == false)
			{
				if (dataset.isRawDesc(allDescs[i].getName()))
				{
					rawVector.addElement(allDescs[i].getName());
				}
				else
				{
					leftListModel.addElement(allDescs[i].getName());
				}
			}
		}
		// The separator is added even when no raw names follow it.
		leftListModel.addElement(RAW_SEP_STRING);
		for (int i=0; i<rawVector.size(); i++)
		{
			leftListModel.addElement(rawVector.elementAt(i));
		}

	}

	public void
	doUpdate()
	{
		// Each right-list name is looked up again by name, so the Calcset receives the descriptors
		// in the on-screen order.
		DisplayDesc[] dds	= new DisplayDesc[rightListModel.size()];
		for (int i=0; i<dds.length; i++)
		{
			dds[i]	= dataset.getDisplayDescByName(
				(String)rightListModel.elementAt(i));
		}
		calcset.setDisplayDescs(dds);
	}

	private JPanel
	buildNPanel()
	{
		JPanel	tmpPanel	= new JPanel();
		tmpPanel.setBorder(BorderFactory.createEtchedBorder());
		tmpPanel.add(new JLabel("If desired value not listed, add to ECU " +
			"with \"ECU->Captured values\" menu item."));
		return tmpPanel;
	}

	private JButton okBtn;
	private JButton cancelBtn;
	private JPanel
	buildSPanel()
	{
		JPanel	tmpPanel	= new JPanel();
		okBtn		= new JButton("OK");
		cancelBtn	= new JButton("Cancel");
		tmpPanel.add(okBtn);
		tmpPanel.add(cancelBtn);
		tmpPanel.setBorder(BorderFactory.createEmptyBorder(5,0,0,0));

		// btnHandler is an instance field initializer, so it is already set when the constructor
		// body calls this method.
		okBtn.addActionListener(btnHandler);
		cancelBtn.addActionListener(btnHandler);

		return tmpPanel;
	}

	private JPanel
	buildCPanel()
	{
		//	Make a "double list panel"
		panel		= new DoubleListPanel("Available:", "Selected:");
		addBtn		= new JButton("-->");
		Insets		ins = addBtn.getMargin();
		// Halves the horizontal margins so the arrow buttons stay narrow; all four buttons share
		// these Insets.
		ins		= new Insets(ins.top, ins.left / 2,
					ins.bottom, ins.right / 2);
		addBtn.setMargin(ins);
		removeBtn	= new JButton("<--");
		removeBtn.setMargin(ins);
		upBtn		= new JButton("Up");
		upBtn.setMargin(ins);
		downBtn		= new JButton("Down");
		downBtn.setMargin(ins);
		panel.addButtonComponent(addBtn);
		panel.addButtonComponent(removeBtn);
		panel.addButtonComponent(Box.createVerticalStrut(10));
		panel.addButtonComponent(upBtn);
		panel.addButtonComponent(downBtn);

		addBtn.addActionListener(btnHandler);
		removeBtn.addActionListener(btnHandler);
		upBtn.addActionListener(btnHandler);
		downBtn.addActionListener(btnHandler);

		//	Disable buttons - they need to have a selection before enabling
		addBtn.setEnabled(false);
		removeBtn.setEnabled(false);
		upBtn.setEnabled(false);
		downBtn.setEnabled(false);

		leftList		= panel.getLeftList();
		rightList		= panel.getRightList();
		leftListModel	= panel.getLeftListModel();
		rightListModel	= panel.getRightListModel();

		//	Show non-raw values in bold, wrapping the default renderer
		listRenderer	= leftList.getCellRenderer();
		leftList.setCellRenderer(new ListCellRenderer()
			{
				Font boldFont	= null;
				public Component
				getListCellRendererComponent(
					JList list,
					Object value,
					int index,
					boolean isSelected,
					boolean cellHasFocus)
				{
					Component comp =
					    listRenderer.getListCellRendererComponent(
						list,
						value,
						index,
						isSelected,
						cellHasFocus);
					if (dataset.isRawDesc((String)value) == false)
					{
						// The bold font is derived once from the first rendered component's font
						// and reused for every later row.
						if (boldFont == null)
						{
							Font plainFont = comp.getFont();
							boldFont = new Font(
								plainFont.getName(),
								plainFont.getStyle() | Font.BOLD,
								plainFont.getSize());
						}
						comp.setFont(boldFont);
					}
					return comp;
				}
			});
		// Both lists share the same wrapping renderer, so bold styling matches on either side.
		rightList.setCellRenderer(leftList.getCellRenderer());

		//	Manage list selections
		leftList.addListSelectionListener(
			new ListSelectionListener()
			{
				public void
				valueChanged(ListSelectionEvent ev)
				{
					if (ev.getValueIsAdjusting() == true)
					{
						return;
					}

					// Selecting the separator leaves Add disabled, so it cannot be moved.
					if (RAW_SEP_STRING.equals(
						leftList.getSelectedValue()))
					{
						addBtn.setEnabled(false);
					}
					else
					{
						if (leftList.getSelectedIndex()
							== -1)
						{
							addBtn.setEnabled(false);
						}
						else
						{
							addBtn.setEnabled(true);
						}
					}

					leftList.ensureIndexIsVisible(
						leftList.
						getSelectedIndex());
				}
			});
		leftList.addMouseListener(mouseHandler);

		rightList.addListSelectionListener(
			new ListSelectionListener()
			{
				public void
				valueChanged(ListSelectionEvent ev)
				{
					if (ev.getValueIsAdjusting() == true)
					{
						return;
					}

					// Up is enabled from row 1 and Down up to the second-to-last row; with 3 rows,
					// row 0 enables only Down and row 2 only Up.
					int	idx = rightList.getSelectedIndex();
					removeBtn.setEnabled(
						idx == -1 ? false : true);
					upBtn.setEnabled(
						idx > 0 ? true : false);
					downBtn.setEnabled(
						idx != -1 && idx < rightListModel.size()-1
						? true : false);
					rightList.ensureIndexIsVisible(idx);
				}
			});
		rightList.addMouseListener(mouseHandler);


		return panel;
	}

	void
	addBtnPressed()
	{
		// Checked again here because a double-click reaches this method without going through the
		// button's enabled state.
		int	selected	= leftList.getSelectedIndex();
		if (selected == -1)
			return;

		//	Make sure user isn't trying to select the separator
		if (leftList.getSelectedValue().equals(RAW_SEP_STRING))
		{
			return;
		}

		String	selVal		= (String)
			leftListModel.remove(selected);
		// The moved name goes to the end of the right list and becomes its selection.
		rightListModel.addElement(selVal);
		rightList.setSelectedIndex(rightListModel.getSize()-1);
		rightList.ensureIndexIsVisible(rightListModel.getSize()-1);
	}

	void
	removeBtnPressed()
	{
		int	selected	= rightList.getSelectedIndex();
		if (selected == -1)
			return;
		String	selVal		= (String)
			rightListModel.remove(selected);

		// The returned name is appended, then the whole left list is sorted and rebuilt with the
		// old separator dropped and a new one re-inserted between the groups; after any removal
		// each group is sorted, unlike the allDescs order that initialize uses.
		leftListModel.addElement(selVal);
		String[] arr	= new String[leftListModel.size()];
		leftListModel.copyInto(arr);
		StringSorter.sort(arr);
		leftListModel.removeAllElements();

		Vector rawVector = new Vector();
		for (int i=0; i<arr.length; i++)
		{
			if (arr[i].equals(RAW_SEP_STRING))
				continue;

			if (dataset.isRawDesc(arr[i]))
			{
				rawVector.addElement(arr[i]);
			}
			else
			{
				leftListModel.addElement(arr[i]);
			}
		}
		leftListModel.addElement(RAW_SEP_STRING);
		for (int i=0; i<rawVector.size(); i++)
		{
			leftListModel.addElement(rawVector.elementAt(i));
		}

		// Selects and scrolls to the returned name in its new sorted place.
		leftList.setSelectedValue(selVal, true);
	}

	void
	upBtnPressed()
	{
		int	selected	= rightList.getSelectedIndex();
		// Covers both no selection and the top row, which cannot move up.
		if (selected < 1)
			return;
		Object	o		= rightListModel.remove(selected);
		rightListModel.insertElementAt(o, selected-1);
		rightList.setSelectedIndex(selected-1);
	}

	void
	downBtnPressed()
	{
		int	selected	= rightList.getSelectedIndex();
		// Covers both no selection (-1) and the last row, which cannot move down.
		if (selected == -1 || selected > rightListModel.size() - 2)
			return;
		Object	o		= rightListModel.remove(selected);
		// After the removal the list is one shorter; e.g. with 4 rows and row 2 selected, the size
		// becomes 3, so the element is appended at index 3.
		if (selected == rightListModel.size() - 1)
			rightListModel.addElement(o);
		else
			rightListModel.insertElementAt(o, selected+1);
		rightList.setSelectedIndex(selected+1);
	}

	/**
	 * Dispatches by source identity; OK and Cancel store the result and hide the modal dialog,
	 * which returns control to the caller that showed it.
	 */
	ActionListener btnHandler		= new ActionListener()
		{
			public void
			actionPerformed(ActionEvent ev)
			{
				Object	source	= ev.getSource();
				if (source == okBtn)
				{
					returnValue	= JOptionPane.OK_OPTION;
					setVisible(false);
				}
				else if (source == cancelBtn)
				{
					returnValue	= JOptionPane.CANCEL_OPTION;
					setVisible(false);
				}
				else if (source == addBtn)
				{
					addBtnPressed();
				}
				else if (source == removeBtn)
				{
					removeBtnPressed();
				}
				else if (source == upBtn)
				{
					upBtnPressed();
				}
				else if (source == downBtn)
				{
					downBtnPressed();
				}
			}
		};

	MouseListener mouseHandler		= new MouseAdapter()
		{
			public void
			mouseClicked(MouseEvent ev)
			{
				int		clickCnt	= ev.getClickCount();

				// Acts on every even click count (2, 4, ...), so a fast run of clicks moves an
				// entry once per pair while odd clicks only select.
				if (clickCnt > 0 && (clickCnt & 1) == 0)
				{
					Object	source	= ev.getSource();
					if (source == leftList)
					{
						addBtnPressed();
					}
					else if (source == rightList)
					{
						removeBtnPressed();
					}
					ev.consume();
				}
			}
		};

	/**
	 * Stays CLOSED_OPTION until a button or window close sets it; initialize does not reset it.
	 */
	protected int		returnValue	= JOptionPane.CLOSED_OPTION;
	public int
	getCloseValue()
	{
		return returnValue;
	}

	public
	CalcsetDialog(Frame parent)
	{
		super(parent, "Display values selection", true);

		dataset	= Dataset.getInstance();

		allDescs	= dataset.getDisplayDescs();

		// The hint panel is added only when Environment.rtfmOn is true.
		if (Environment.rtfmOn() == true)
		{
			getContentPane().add(buildNPanel(), "North");
		}
		getContentPane().add(buildCPanel(), "Center");
		getContentPane().add(buildSPanel(), "South");
		pack();

		Point		loc		= parent.getLocation();
		Dimension	size_parent	= parent.getSize();
		Dimension	size_child	= getSize();
		// Grows the packed height by a quarter, e.g. 400 to 500, then centers the dialog over the
		// parent using the new size.
		size_child.height	= size_child.height * 5 / 4;
		setSize(size_child);
		setLocation(
			loc.x + (size_parent.width - size_child.width) / 2,
			loc.y + (size_parent.height - size_child.height) / 2);

		addWindowListener(new WindowAdapter()
			{
				public void
				windowClosing(WindowEvent ev)
				{
					returnValue	= JOptionPane.CLOSED_OPTION;
					setVisible(false);
				}
			});

	}
}
