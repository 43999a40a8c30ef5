/*
 * A horizontal strip with a filename field, a "..." chooser button and a single button that starts
 * or stops capture on the shared Dataset. The button's current label decides which action runs;
 * start and stop each disable the parent frame and run on a new thread that re-enables it when
 * done. The label itself changes only when the Dataset reports CAPTURE_START or CAPTURE_STOP to
 * datasetChanged, so it follows the state the Dataset last reported rather than the click. Before
 * starting, _doCapture turns the field's text into a full path, generating a dated name when the
 * field is empty and stepping a numeric suffix past existing files when auto naming is on.
 */
import data.Dataset;
import data.Environment;

import event.DatasetEvent;
import event.DatasetListener;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class
CapturePanel
extends	JPanel
implements ActionListener, DatasetListener
{
	private JTextField		filenameTextField;
	private JButton			filechooserButton;
	private JButton			captureButton;
	private static final String	CAPTURE_TEXT	= "Capture";
	private static final String	STOP_TEXT	= "Stop";
	CommonChooser			fileChooser
		= new CommonChooser(CommonFileInfo.datFilter);
	JFrame				parentFrame;

	//	Handle "..." and capture/stop button clicks
	public void
	actionPerformed(ActionEvent ev)
	{
		if (ev.getSource() == filechooserButton)
		{
			doFileSelection();
		}
		else if (ev.getSource() == captureButton)
		{
			toggleCapture();
		}
	}

	private void
	doFileSelection()
	{
		try
		{
			if (fileChooser.doChooser(
				parentFrame,
				JFileChooser.OPEN_DIALOG,
				CommonFileInfo.lastDirUpdater)
				== false)
			{
				return;
			}

			File	f	= fileChooser.getSelectedFile();
			if (f == null)
			{
				return;
			}
			// A chosen file is stored as a full path, which _doCapture keeps as given because it
			// contains a separator.
			filenameTextField.setText(f.getPath());
		}
		catch (Throwable t)
		{
			JOptionPane.showMessageDialog(
				parentFrame,
				"Failed: " + t,
				"FAILED",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	public void
	toggleCapture()
	{
		String	txt	= captureButton.getText();

		if (txt.equals(CAPTURE_TEXT))
		{
			doCapture();
		}
		else
		{
			doStop();
		}
	}

	private void
	doCapture()
	{
		// Disabling the frame blocks further clicks while the worker runs; _doCapture re-enables
		// it in its finally block on every path.
		parentFrame.setEnabled(false);

		new Thread()
		{
			public void
			run()
			{
				_doCapture();
			}
		}.start();
	}

	final void
	_doCapture()
	{
		try
		{
			// Generated names start at suffix 1 so the stepping below can count upward from them.
			String	auto_end	= "-1.dat";
			//	Select the filename and any other required info
			File	f;
			// Until the name is settled, a failure removes no file.
			boolean	existed	= true;
			try
			{
				String sep	=
					System.getProperty("file.separator");
				//	Fall back if the separator is unavailable
				if (sep == null || sep.length() == 0)
				{
					sep	= "/";
				}

				String	dir		= Environment.getLastDirectory();
				if (dir.endsWith(sep) == false)
				{
					dir	+= sep;
				}

				String	filename	= filenameTextField.getText();
				if (filename == null
					|| (filename=filename.trim()).length() == 0)
				{
					DateFormat	df
						= new SimpleDateFormat(
							Environment
								.getCaptureFilenameDateFormat());
					Date		d	= new Date();
					filename	= "run"
						+ df.format(d)
						+ auto_end;
					// Sets the flag read below, so a generated name is always stepped past
					// existing files.
					Environment.setAutoFilenameOnCapture(true);
				}

				// A bare name is placed in the last used directory; any name containing a
				// separator is used as given.
				if (filename.indexOf(sep) == -1)
				{
					filename	= dir + filename;
				}
				// A period in the file's own name suppresses ".dat".
				if (new File(filename).getName().indexOf(".") == -1)
				{
					filename	+= ".dat";
				}


				if (Environment.getAutoFilenameOnCapture() == true)
				{
					f	= new File(filename);
					// Steps the suffix until the name is free: "run-1.dat" becomes "run-2.dat",
					// "data.dat" becomes "data-2.dat", "data-.dat" becomes "data-1.dat", and
					// "a-b.dat" (non-numeric suffix) becomes "a-b-1.dat".
					while (f.exists() == true)
					{
						String	tmpName;
						String	extension;

						int	extIdx	= filename.lastIndexOf('.');
						if (extIdx != -1)
						{
							//	Include the period
							extension	= filename.substring(extIdx);
							tmpName		= filename.substring(0, extIdx);
						}
						else
						{
							//	Emulate '.dat'
							extension	= ".dat";
							tmpName		= filename;
						}

						int	tmpIdx	= tmpName.lastIndexOf('-');
						//	Handle a trailing or missing dash
						if (tmpIdx == tmpName.length() - 1)
						{
							tmpName		+= "1";
							filename	= tmpName + extension;
						}
						else if (tmpIdx == -1)
						{
							tmpName		+= "-2";
							filename	= tmpName + extension;
						}
						else
						{
							int	curIdx	= 1;
							try
							{
								curIdx	= Integer.parseInt(tmpName.substring(tmpIdx+1));
								curIdx++;
								tmpName	= tmpName.substring(0, tmpIdx);
							}
							catch (NumberFormatException e)
							{
								//	Leave curIdx at 1
							}
							filename	= tmpName + "-"
								+ Integer.toString(curIdx)
								+ extension;
						}

						f	= new File(filename);
					}
				}
				filenameTextField.setText(filename);
				// Recorded just before starting, so the catch block below deletes only a file that
				// this attempt created.
				existed	= new File(filename).exists();
				Dataset.getInstance().startCapture(filenameTextField.getText());
			}
			catch (Throwable t)
			{
				JOptionPane.showMessageDialog(
					parentFrame,
					"Failed: '" + t + "'",
					"FAILED",
					JOptionPane.ERROR_MESSAGE);
				// Removes the file this run made at the name now in the field; a file that was
				// there before is kept.
				f	= new File(filenameTextField.getText());
				if (!existed && f.exists())
				{
					try
					{
						f.delete();
					}
					catch (Throwable t1)
					{
					}
				}

				return;
			}
		}
		finally
		{
			// Also runs after the return inside the catch, so the frame is re-enabled on failure
			// too.
			parentFrame.setEnabled(true);
		}
	}

	private void
	doStop()
	{
		parentFrame.setEnabled(false);
		new Thread()
		{
			public void
			run()
			{
				_doStop();
			}
		}.start();
	}

	final void
	_doStop()
	{
		try
		{
			// The button label is not changed here; it flips back only when the Dataset sends
			// CAPTURE_STOP.
			Dataset.getInstance().stopCapture();
		}
		catch (Throwable t)
		{
			JOptionPane.showMessageDialog(
				parentFrame,
				"Failed: '" + t + "'",
				"FAILED",
				JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			parentFrame.setEnabled(true);
		}

	}

	//	Listen for capture start and stop from archive
	public void
	datasetChanged(DatasetEvent ev)
	{
		// Other event IDs are ignored.
		if (ev.getID() == DatasetEvent.CAPTURE_START)
		{
			captureButton.setText(STOP_TEXT);
		}
		else if (ev.getID() == DatasetEvent.CAPTURE_STOP)
		{
			captureButton.setText(CAPTURE_TEXT);
		}
	}


	public
	CapturePanel(JFrame parent)
	{
		super();

		parentFrame	= parent;

		setLayout(new BorderLayout());

		Box	box	= Box.createHorizontalBox();
		box.add(new JLabel("Filename:"));
		box.add(Box.createHorizontalStrut(5));
		filenameTextField	= new JTextField();
		box.add(filenameTextField);
		filechooserButton	= new JButton("...");
		filechooserButton.setAlignmentY(0.5f);
		Insets	insets	= filechooserButton.getMargin();
		insets	= new Insets(insets.top,	insets.left / 2,
						insets.bottom,	insets.right / 2);
		filechooserButton.setMargin(insets);
		box.add(filechooserButton);
		box.add(Box.createHorizontalStrut(10));
		captureButton	= new JButton(CAPTURE_TEXT);
		captureButton.setAlignmentY(0.5f);
		box.add(captureButton);

		add(BorderLayout.CENTER, box);

		filechooserButton.addActionListener(this);
		captureButton.addActionListener(this);
		// Registering here makes the button label follow every capture start and stop event the
		// Dataset sends.
		Dataset.getInstance().addDatasetListener(this);
	}
}
