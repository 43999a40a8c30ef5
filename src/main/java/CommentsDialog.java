/*
 * Shows a modal "File Notes" dialog with a creation-time label, an editable monospaced notes area
 * and OK and Cancel buttons. Callers fill it with setComments and setCreateTime, then call show().
 * Because the dialog is modal, show() blocks until a button or the window's close box hides it.
 * After that, getCloseValue tells how it was closed and getComments returns the edited text.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CommentsDialog extends JDialog {
    boolean shown = false;

    /**
     * The dialog is centred on its parent only the first time it is shown, so a later show keeps
     * wherever the user moved it. For example, a parent at (100,100) sized 800x600 and a dialog
     * sized 400x300 give (100+200, 100+150) = (300,250).
     */
    public void show() {
        if(!shown) {
            // Center window over parent
            Point loc = getParent().getLocation();
            Dimension parentDim = getParent().getSize();
            Dimension dim = getSize();
            setLocation(loc.x + (parentDim.width-dim.width)/2, 
                        loc.y + (parentDim.height-dim.height)/2);
            shown = true;
        }
        // For a modal dialog this call blocks until one of the handlers below calls
        // setVisible(false).
        super.show();
    }

    // OK, Cancel == 0, 2    error == -1
    protected int returnValue = JOptionPane.CLOSED_OPTION;
    /**
     * Every way this class hides the dialog sets returnValue first, so the value is current once
     * show() returns.
     */
    public int getCloseValue() {
        return returnValue;
    }

    JButton okBtn;
    JButton cancelBtn;

    ActionListener btnHandler = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if(source == okBtn) {
                returnValue = JOptionPane.OK_OPTION;
                setVisible(false);
            } else if(source == cancelBtn) {
                returnValue = JOptionPane.CANCEL_OPTION;
                setVisible(false);
            }
        }
    };

    JLabel createTime;
    TextArea comments;
    boolean defaultComments = false;

    public void setComments(String c) {
        comments.setText(c);
    }

    /**
     * When defaultComments is set, only the date is shown, as in "Default notes for today, March
     * 5, 2004". Otherwise the full Date.toString() timestamp is shown.
     */
    public void setCreateTime(long millis) {
        Date createDate = new Date(millis);
        if(defaultComments) {
            SimpleDateFormat sdf =new SimpleDateFormat("MMMM d, yyyy");
            createTime.setText("Default notes for today, " + sdf.format(createDate));
        } else {
            createTime.setText(createDate.toString());
        }
    }

    public String getComments() {
        return comments.getText();
    }

    public CommentsDialog(Frame parent, boolean defaultComments) {
        super(parent, "File Notes", true);

        this.defaultComments = defaultComments;

        //
        // Create the button(s)
        //
        JPanel btnPanel = new JPanel();
        okBtn = new JButton("OK");
        cancelBtn = new JButton("Cancel");
        btnPanel.add(okBtn);
        btnPanel.add(cancelBtn);
        this.getContentPane().add(btnPanel, BorderLayout.SOUTH);

        //
        // Create the top portion with the create date/time
        //
        JPanel createPanel = new JPanel();
        createPanel.setLayout(new BorderLayout());
        createPanel.setBorder(BorderFactory.createCompoundBorder
            (BorderFactory.createEtchedBorder(), 
                BorderFactory.createEmptyBorder(5,5,5,5)));

        if(defaultComments) {
        }

        createTime = new JLabel();
        // Only real file times are shown in red, which sets them apart from the default-notes
        // label.
        if(!defaultComments)
            createTime.setForeground(Color.red);
        createTime.setHorizontalAlignment(JLabel.CENTER);
        createPanel.add(createTime, BorderLayout.CENTER);

        this.getContentPane().add(createPanel, BorderLayout.NORTH);

        //
        // Create the text comments field
        //
        comments = new TextArea(15, 50);
        this.getContentPane().add(comments, BorderLayout.CENTER);

        // make the comments font monospaced
        Font fbase = comments.getFont();
        // The new font keeps only the size of the area's current font. If getFont() gives null,
        // the area keeps its default font.
        if(fbase != null) {
            Font f2 = new Font("Monospaced", Font.PLAIN, fbase.getSize());
            comments.setFont(f2);
        }

        //
        // Pack this dialog
        //
        pack();

        //
        // Add the handlers
        //
        okBtn.addActionListener(btnHandler);
        cancelBtn.addActionListener(btnHandler);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // closing by 'X' press counts as neither OK nor Cancel
                returnValue = JOptionPane.CLOSED_OPTION; 
                setVisible(false);
            }
        });

        //
        // Ready to show()
        // 
    }

}
