import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A short line in the foreground colour: the legend swatch beside a value's name, drawn in the
 * colour of that value's trace.
 */
public class DashLine extends JComponent {
    public DashLine() {
        setPreferredSize(new Dimension(20, 10));
    }

    protected void paintComponent(Graphics g) {
        int y = getHeight() / 2;
        g.setColor(getForeground());
        g.fillRect(3, y - 1, getWidth() - 6, 3);
    }
}
