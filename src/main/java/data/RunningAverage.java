package data;

////////////////////////////////////////////////////////////////////////////////
// RunningAverage class
// To use, create an instance with a depth, then operate on each value via next
// Any necessary memory is allocated only in the ctor
public class RunningAverage {
	float initial, total;
	int index, depth;
	float floatDepth; // Extra memory but faster
	float vals[];
	boolean haveFull;

	public void reset()
	{
		// Old slots stay in vals, but with haveFull false each is overwritten before it is
		// subtracted again.
		index = 0;
		haveFull = false;
		total = 0.0f;
	}

	public float next(float thisFloat)
	{
		// Returns initial until the buffer has filled once.
		float ret = initial;
		// Drop the oldest value from the running total
		if (haveFull)	total -= vals[index];
		
		// Take the value for this slot, then add it into the running average
		{
			vals[index] = thisFloat;
			total += thisFloat;
		}

		// Advance the slot
		index = (index+1) % depth;

		// Calculate the return value
		if (haveFull)
		{
			ret = total / floatDepth;
		}
		else if (index == 0) {
			// The call that fills the buffer still returns initial, so the first average comes on
			// call depth+1.
			haveFull = true;
		}

		return ret;
	}

	/**
	 * depth must be at least 1, since next advances index modulo depth.
	 */
	public RunningAverage(int _depth)
	{
		this(_depth, 0.0f);
	}
	
	public RunningAverage(int _depth, float _initial)
	{
		depth = _depth;
		floatDepth = depth;
		initial = _initial;
		vals = new float[_depth];
		reset();
	}
}
