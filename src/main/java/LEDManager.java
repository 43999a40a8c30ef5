import car.ECUCmd;
import car.ECUCmdInputStreamListener;
import car.ECUCmdOutputStreamListener;

import data.Environment;

import event.ECUEvent;
import event.ECUListener;

import java.awt.Color;

import javax.swing.SwingUtilities;

/**
 * A background thread steps through LED states. The listener methods only post a request and wake
 * that thread.
 */
public class LEDManager implements ECUListener, ECUCmdInputStreamListener,
ECUCmdOutputStreamListener, java.lang.Runnable {
	
	// some pre-made colors
	static Color yellowColor = new Color(255, 220, 0);
	static Color redColor = Color.red;
	static Color greenColor = Color.green;
	static Color grayColor = Color.gray;

	static final int NONE = 0;
	static final int GRAY = 1;
	static final int YELLOW = 2;
	static final int GREEN = 3;
	static final int RED = 4;
	static final int FLASH_OFF = 5;
	static final int FLASH_ON = 6;

	Runnable yellowUpdater;
	Runnable redUpdater;
	Runnable greenUpdater;
	Runnable grayUpdater;

	LED led = null;
	int newStateRequested = NONE;
	int state = NONE;
	boolean ignoreFlash = false;
	boolean connected = false;

	/**
	 * Prog Loop
	 */
	public void run() {
		// Any exception restarts the loop, so the thread never ends.
		while (true) {
			try {
				while (true) {
					doStateLoop();
				}
			} catch (Exception e) {
				// never quit
			}
		}
	}

	/**
	 * Synchronized so that wait() releases the monitor, letting the listener methods post a
	 * request and notify.
	 */
	private synchronized void doStateLoop() throws Exception {

		long waitTime = 60000;
		// Flashing is blocked in every state except idle, so stream data never interrupts a
		// command indication or a running flash.
		ignoreFlash = true;
		if (state == YELLOW) {
			waitTime = 5000;
			makeLEDYellow();
		} else if (state == GREEN) {
			waitTime = 2000;
			makeLEDGreen();
		} else if (state == RED) {
			makeLEDRed();
			waitTime = 4000;
		} else if (state == FLASH_OFF) {
			// short flash to indicate incoming stream data
			makeLEDGray();
			waitTime = 200;
		} else if (state == FLASH_ON) {
			makeLEDGreen();
			waitTime = 200;
		} else {
			if (connected) {
				makeLEDGreen();
			} else {
				makeLEDGray();
			}
			ignoreFlash = false;
			waitTime = 10000;
		}

		// Any request that is still pending when the next state starts is discarded here.
		newStateRequested = NONE;
		// wait until the state times out or a new state is requested
		wait(waitTime);
		// without a new request: a pending command (yellow) turns red,
		// everything else returns to the idle state
		if (newStateRequested != NONE) {
			// A connection change also wakes the wait without a request. The current state then
			// ends early, and yellow becomes red.
			state = newStateRequested;
		} else {
			if (state == YELLOW) {
				state = RED;
			}
			// flash sequence: off->on
			else if (state == FLASH_OFF) {
				state = FLASH_ON;
			}
			// other states: go to idle (default) state
			else {
				state = NONE;
			}
		}
	}

	//
	// ECUCmdInputStreamListener and ECUCmdOutputStreamListener
	// methods
	//
	public void gotECUCmd(ECUCmd cmd) {
	}

	public synchronized void gotStreamData(int[] data, int offset, int length) {
		// A flash never replaces a pending command request.
		if (!ignoreFlash && newStateRequested == NONE) {
			// implement flash sequence
			newStateRequested = FLASH_OFF;
			notifyAll();
		}
	}

	public void wroteECUCmdOutputData(int len) {
	}
	
	public synchronized void sendingECUCmd() {
		newStateRequested = YELLOW;
		notifyAll();
	}

	public synchronized void gotReply(boolean success) {
		if (success) {
			newStateRequested = GREEN;
		} else {
			newStateRequested = RED;
		}
		notifyAll();
	}

	//
	// ECUListener methods
	//
	public synchronized void ecuChanged(ECUEvent e) {
		if (e.getID() == ECUEvent.NEWSTREAMS) {
			// Stream and command listeners are registered only while connected.
			Environment.getECU().addCmdInputListener(this);
			Environment.getECU().addCmdOutputListener(this);
			connected = true;
			notifyAll();
		} else if (e.getID() == ECUEvent.OFFLINE) {
			Environment.getECU().removeCmdInputListener(this);
			Environment.getECU().removeCmdOutputListener(this);
			connected = false;
			notifyAll();
		}
	}

	/**
	 * invokeLater keeps all LED changes on the Swing event thread.
	 */
	protected synchronized void makeLEDYellow() {
		SwingUtilities.invokeLater(yellowUpdater);
	}

	protected synchronized void makeLEDRed() {
		SwingUtilities.invokeLater(redUpdater);
	}

	protected synchronized void makeLEDGreen() {
		SwingUtilities.invokeLater(greenUpdater);
	}

	protected synchronized void makeLEDGray() {
		SwingUtilities.invokeLater(grayUpdater);
	}

	/**
	 * Creates a LEDManager for the specified LED.
	 * 
	 * @param led
	 *            The LED that will be under the control of the LED Manager
	 */
	public LEDManager(LED led) {
		// updaters are run on the Swing event thread
		yellowUpdater = new Runnable() {
			public void run() {
				LEDManager.this.led.setOnColor(yellowColor);
				LEDManager.this.led.setOffColor(Color.gray);
				LEDManager.this.led.setOn(true);
				LEDManager.this.led.repaint();
			}
		};
		redUpdater = new Runnable() {
			public void run() {
				LEDManager.this.led.setOnColor(redColor);
				LEDManager.this.led.setOffColor(Color.gray);
				LEDManager.this.led.setOn(true);
				LEDManager.this.led.repaint();
			}
		};
		greenUpdater = new Runnable() {
			public void run() {
				LEDManager.this.led.setOnColor(greenColor);
				LEDManager.this.led.setOffColor(Color.gray);
				LEDManager.this.led.setOn(true);
				LEDManager.this.led.repaint();
			}
		};
		grayUpdater = new Runnable() {
			public void run() {
				LEDManager.this.led.setOnColor(grayColor);
				LEDManager.this.led.setOffColor(grayColor);
				LEDManager.this.led.setOn(false);
				LEDManager.this.led.repaint();
			}
		};
		// initial state is gray
		this.led = led;
		// led must be set before the thread starts, because the updaters read the field.
		makeLEDGray();
		// start up manager thread
		new Thread(this).start();
		// register for connection/disconnection events from Environment
		Environment.getECU().addECUListener(this);

	}

}
