import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * LED is a very simple LED widget that shows a filled in on/off
 * description, but no image.  We use simple graphics to paint
 * an on and off simple colored circle with an optional border.
 */
public class LED extends Component
{
	// colors to use
	Color onColor;
	Color offColor;
	Color borderColor;
	protected boolean state = false;

	// size we paint the LED
	protected int ledSize;
	// preferred size of LED
	protected Dimension prefSize;
	
	/**
	 * Sets the color to display if the LED is on.
	 */
	public void setOnColor(Color col) {
		onColor = col;
	}
							   
	/**
	 * Sets the color to display if the LED is off.
	 */
	public void setOffColor(Color col) {
		offColor = col;
	}

	 /**
	  * Sets the color to display for the border of the LED.
	  * If null, no border is drawn.
	  */
	public void setBorderColor(Color col) {
		borderColor = col;
	}
							   
	/**
	 * Also sets the preferred and minimum size to a square of the same size.
	 */
	public void setLEDSize(int size) {
		ledSize = size;
	  prefSize = new Dimension (ledSize,ledSize);
	}

	/**
	 * Does not repaint. Callers must call repaint() to show the change.
	 */
	public void setOn(boolean state) {
		this.state = state;
	}
	
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public Dimension getPreferredSize() {
		return prefSize;
	}

	/**
	 * The LED is centered in the bounds. With bounds of 20x14 and size 10, the circle starts at
	 * (5,2).
	 */
	public void paint(Graphics g) {
		// center the led in our bounding box
		int x = getBounds().width;
		int y = getBounds().height;
		if (state) {
			g.setColor(onColor);
		}
		else {
			g.setColor(offColor);
		}
		g.fillArc((x-ledSize)/2,(y-ledSize)/2,ledSize,ledSize,0,360);
		if (borderColor != null) {
			g.setColor(borderColor);
			g.drawArc((x-ledSize)/2,(y-ledSize)/2,ledSize,ledSize,0,360);
		}
	}

	/**
	 * Constructs default LED widget with default colors and settings
	 */
	public LED() {
		// set default colors and state
		setOnColor(new Color(255,220,0));
		setOffColor(Color.gray);
		setBorderColor(Color.gray);
		setOn(false);
		setLEDSize(10);
	}

}
