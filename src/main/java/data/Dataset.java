/*
 * Keeps one in-memory log of ECU samples, either captured live from the ECU's data stream or
 * loaded from a log file, together with the table of contents (TOC) naming the ECU location behind
 * each column. A capture runs in this order: startCapture gets the TOC from the ECU, opens the
 * file and turns streaming on; ecuChanged then attaches this object as the ECU's command input
 * listener; gotStreamData decodes each packet into a float block whose slot 0 is accumulated clock
 * time; dumpCapturedBlock writes that block to the file and appends it in memory. autoFrame,
 * smoothRPM, normalizeTime and normalizeRPM rewrite the shared block vector in place afterwards.
 * Each change is announced to DatasetListeners through DatasetEvent ids such as DATA_RESET and
 * TOC_RESET.
 */
package data;

import car.ECU;
import car.ECUCmd;
import car.ECUCmdInputStreamListener;

import event.DatasetEvent;
import event.DatasetListener;
import event.ECUEvent;
import event.ECUListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/**
 * Has a single instance whose constructor first resets all state and then builds the display
 * descriptions, so the ECU from Environment must already be available when the instance is first
 * requested.
 */
public class Dataset implements
                    ECUCmdInputStreamListener,
                    ECUListener
{
    static Dataset instance = null;
    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static Dataset getInstance()
    {
        if (instance != null)
        {
            return instance;
        }
        instance = new Dataset();
        return instance;
    }

    /**
     * States of the speed-gated capture: PRE_ZERO_WAIT drops blocks until the vehicle is at rest,
     * ZERO_WAIT keeps recent blocks in the ring buffer until it moves, and WRITE_DATA writes every
     * block.
     */
    static final int PRE_ZERO_WAIT = 0;
    static final int ZERO_WAIT = 1;
    static final int WRITE_DATA = 2;
    int writeState = PRE_ZERO_WAIT;
    /**
     * When true, each incoming block is stored and written without speed gating; this is set when
     * autoframe-on-capture is off or when there is no capture file.
     */
    boolean dumpAll = false;
    boolean thresholdHit = false;
    /**
     * Together with blocksLessThanMaxSpeed, detects the end of a run: the counter resets on each
     * new maximum and counts the blocks that arrive without one.
     */
    float maxSpeed = 0;
    int blocksLessThanMaxSpeed = 0;
    /**
     * Ring buffer of recent blocks. The stop index points at the newest block, and when it catches
     * up with the start index the start index moves on, so the ring holds at most 50 blocks and
     * the oldest is overwritten.
     */
    static final int BlockBuffSize = 50;
    Datablock[] blockBuff = null;
    int blockBuffStartInd = 0;
    int blockBuffStopInd = 0;
    /**
     * Speed calculator fed with every incoming block in arrival order during a gated capture; a
     * fresh one is made and reset each time a capture file is (re)opened.
     */
    CalcRoutine captureSpeedCalc = null;

    /**
     * These three flags record which post-processing steps have run on the current blocks;
     * clearDatablocks sets all of them back to false.
     */
    boolean hasBeenRPMSmoothed;
    boolean hasBeenRPMNormalized;
    boolean hasBeenTimeNormalized;

    private String filename;

    /**
     * Version written to new files. On load, versionInd takes the file's value and selects the
     * format: version 1 stores doubles, versions above 2 add a serial-version int, and versions
     * above 3 carry ECU data after the header.
     */
    private static final int LATEST_VERSION_IND = 4;
    private int versionInd = LATEST_VERSION_IND;
    /**
     * First int of every log file; readHeader rejects any file that does not start with it.
     */
    private static final int magicNum = 270731304;
    /**
     * Written before each block in the file; readData reads this int back and ignores its value.
     */
    private static final int DATABLOCK_TAG = 0x55;
    private static final int MARK_TAG = 0xaa;

    private String name;
    private String comment;
    private long createTime;

    /**
     * Non-null only while a capture is writing to a file; isCapture and gotStreamData test it.
     */
    private DataOutputStream captureOS;

    /**
     * The combined TOC, base names first and extra names after. toclocs[i] is the location of toc
     * entry i, and block column i+1 holds its value, because column 0 is time.
     */
    private TOC toc = null;
    private ECULocation[] toclocs = null;
    /**
     * True when the TOC was read from the ECU, and false when it came from a loaded file.
     */
    private boolean haveECUTOC = false;
    private TOC baseTOC = null;
    private TOC extraTOC = null;

    /**
     * Each element is a Datablock whose values are [time, one value per TOC entry]. The vector
     * starts with room for 4096 elements and grows by 4096 at a time.
     */
    private Vector dataBlocks = new Vector(4096, 4096);
    boolean haveData = false;

    /**
     * Maps every display name to its description; _displayDescs holds the same descriptions sorted
     * by name, and _rawDesc holds only those made for locations without a named description.
     */
    private Hashtable _displayDescsByName =
                new Hashtable();
    private DisplayDesc[] _displayDescs;
    Hashtable _rawDesc = new Hashtable();

    /**
     * firstBlock is set by resetKeepTOC, so the next stream packet becomes time zero.
     * lastBlockClock keeps the previous packet's 16-bit clock, and totalBlockTime holds the
     * running time stored in column 0.
     */
    private boolean firstBlock;
    int lastBlockClock = 0;
    float totalBlockTime = 0;

    /**
     * Copy of the registered listeners, used only to refuse a second registration of the same
     * listener, since EventListenerList itself accepts duplicates.
     */
    Vector cloneList = new Vector();

    EventListenerList listenerList = new EventListenerList();
    /**
     * One event object is reused for every new block; setDatablock changes it before each notice,
     * so a listener that keeps the event sees it change with the next block.
     */
    private DatasetEvent blockEvent = new DatasetEvent(this,null);

    public void addDatasetListener
                    (DatasetListener listener)
    {
        if (!cloneList.contains(listener))
        {
            cloneList.addElement(listener);
            listenerList.add(DatasetListener.class,listener);
        }
    }

    public void removeDatasetListener
                        (DatasetListener listener)
    {
        cloneList.removeElement(listener);
        listenerList.remove(DatasetListener.class,listener);
    }

    /**
     * Asks the ECU only when there is no TOC at all. A TOC loaded from a file is returned as it
     * is; getECUTOC re-reads in that case too.
     */
    public synchronized TOC getTOC()
        throws IOException
    {
        if (toc == null)
        {
            readECUTOC();
        }
        return toc;
    }

    public synchronized TOC getECUTOC()
        throws IOException
    {
        if ((toc == null) || (!haveECUTOC))
        {
            readECUTOC();
        }
        return toc;
    }

    // safe without calling read synchronized
    public TOC getTOCnull()
    {
        return toc;
    }

    public synchronized TOC getBaseTOC()
        throws IOException
    {
        if (baseTOC == null)
        {
            readECUTOC();
        }
        return baseTOC;
    }

    // safe without calling read synchronized
    public TOC getBaseTOCnull()
    {
        return baseTOC;
    }

    public synchronized TOC getExtraTOC()
        throws IOException
    {
        if (extraTOC == null)
        {
            readECUTOC();
        }
        return extraTOC;
    }

    // safe without calling read synchronized
    public TOC getExtraTOCnull()
    {
        return extraTOC;
    }

    /**
     * Sends the extra addresses to the ECU, records the alias names they use, then rebuilds the
     * TOC from the current base plus the new extras. baseTOC must already be set, and every name
     * in both TOCs must be known to ECULocationMap.
     */
    public synchronized void setExtraTOC(TOC extras)
        throws IOException
    {
        // set on the ECU
        Vector extraAddrs = createAddrsFromTOC(extras);
        Environment.getECU().setTable(extraAddrs);

        // remember the alias names referenced in the new TOC
        String[] vals = extras.getVals();
        for (int i = 0; i < vals.length; i++)
        {
            ECULocation loc =
                ECULocationMap.getLocByName(vals[i]);
            if ((loc != null) && loc.isAlias())
            {
                Environment.setLastAliasName
                    (loc.getRealName(), vals[i]);
            }
        }

        // rebuild the toc from base and extra addresses
        setNewTOC(createAddrsFromTOC(baseTOC),
                    extraAddrs, false);
    }

    public DisplayDesc[] getDisplayDescs()
    {
        return _displayDescs;
    }

    /**
     * Entry i of the result tells whether getDisplayDescs()[i] can be calculated from the given
     * TOC; the parameter, not the field of the same name, is used.
     */
    public synchronized boolean[] getValidDisplayDescs
                                        (TOC baseTOC)
    {
        DisplayDesc[] descs = getDisplayDescs();
        boolean[] result = new boolean[descs.length];
        for (int i = 0; i < descs.length; i++)
        {
            result[i] = descs[i].canCalculate(baseTOC);
        }
        return result;
    }

    public boolean hasData()
    {
        return !dataBlocks.isEmpty();
    }

    float getTotalTime()
    {
        return totalBlockTime;
    }

    /**
     * Returns the live vector, not a copy; the post-processing methods and callers change it in
     * place.
     */
    public Vector getDatablocks()
    {
        return dataBlocks;
    }

    public void removeDatablocks(int start, int end)
    {
        _removeDatablocks(start, end);
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }

    /**
     * Removes the blocks from start to end inclusive, where end -1 means the last block. Each
     * removal happens at start and shifts the later blocks down, so end-start+1 blocks go: with 10
     * blocks, (3,5) removes the original blocks 3, 4 and 5. No event is fired here.
     */
    private void _removeDatablocks(int start, int end)
    {
        Vector dblocks = getDatablocks();
        if (end == -1)
        {
            end = dblocks.size()-1;
        }
        if (start < dblocks.size())
        {
            for (int i = start; i <= end; i++)
            {
                dblocks.removeElementAt(start);
            }
        }
        // After cutting from the front, timestamps are rebased so the first remaining block is at
        // 0; for example 400 and 450 become 0 and 50.
        if (start == 0)
        {
            float zeroTStamp = 0;

            boolean foundFirst = false;
            for (int i = 0; i < dblocks.size(); i++)
            {
                Datablock curBlock =
                    (Datablock) dblocks.elementAt(i);
                if (!foundFirst)
                {
                    zeroTStamp = curBlock.getTimestamp();
                    foundFirst = true;
                }
                curBlock.setTimestamp
                    (curBlock.getTimestamp()-zeroTStamp);
            }
        }
    }

    public synchronized void save()
                throws IOException
    {
        saveAs(getFilename());
    }

    /**
     * The stream is closed even if writing fails, but the filename is changed only after header
     * and data have both been written.
     */
    public synchronized void saveAs(String filename)
                throws IOException
    {
        DataOutputStream os = new DataOutputStream
               (new BufferedOutputStream
                        (new FileOutputStream(filename),8192));

        try
        {
            writeHeader(os);
            writeData(os);
        }
        finally
        {
            os.close();
        }

        setFilename(filename);
    }

    /**
     * Blocks and the ECU's loaded data are cleared before reading, so a failed load leaves both
     * empty rather than showing the old log.
     */
    public synchronized void load(String filename)
                throws IOException
    {
        DataInputStream is = new DataInputStream
               (new BufferedInputStream
                        (new FileInputStream(filename),8192));

        clearDatablocks();
        ECU ecu = Environment.getECU();
        ecu.resetLoadedData();
        try
        {
            readHeader(is);
            // ECU data in the file follows the header, and only files above version 3 have it;
            // readHeader does not consume it.
            if (versionInd > 3)
            {
                ecu.readData(is);
            }
            readData(is);
            haveData = true;
        }
        finally
        {
            is.close();
        }

        setFilename(filename);
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }

    /**
     * Layout: magic, version, ECU serial version, name, comment, create time, TOC count and names,
     * a zero int, then the ECU's own data.
     */
    protected synchronized void writeHeader(DataOutputStream os)
                throws IOException
    {
        os.writeInt(magicNum);
        os.writeInt(versionInd);
        os.writeInt(Environment.getECU()
                    .checkSerialVer());
        os.writeUTF(name);
        os.writeUTF(comment);
        os.writeLong(createTime);
        writeTOC(os);
        os.writeInt(0);

        Environment.getECU().writeData(os);
    }

    protected synchronized void readHeader(DataInputStream is)
                throws IOException
    {
        if (is.readInt() != magicNum)
        {
            throw new IOException("Not a datalog file");
        }
        versionInd = is.readInt();
        // The serial-version int exists only from version 3 on; its value is read and discarded.
        if (versionInd > 2)
        {
            is.readInt();
        }
        name = is.readUTF();
        comment = is.readUTF();
        createTime = is.readLong();

        readTOC(is);
        // Consumes the zero int that writeHeader places after the TOC.
        is.readInt();
    }

    /**
     * The block count and block length are not stored; the reader takes the length from the TOC,
     * so each block must have 1 + TOC size floats.
     */
    protected synchronized void writeData(DataOutputStream os)
                throws IOException
    {
        Enumeration blocks = dataBlocks.elements();
        while (blocks.hasMoreElements())
        {
            float[] block =
                ((Datablock)blocks.nextElement()).getValues();
            os.writeInt(DATABLOCK_TAG);
            for (int i = 0; i < block.length; i++)
            {
                os.writeFloat(block[i]);
            }
        }
    }

    /**
     * Reads blocks until the end of the stream. A block cut short by the end of the file is lost
     * with the EOFException. Reaching the end also sets versionInd back to the latest version, so
     * a later save writes the current format.
     */
    protected synchronized void readData(DataInputStream is)
                throws IOException
    {
        float[] tmpFloatBlock;
        float lastTimeStamp = 123.0f;
        int numRealVals = toc.getVals().length;
        try
        {
	          while (true)
	          {
	              tmpFloatBlock = new float[1+numRealVals];
	              is.readInt();

	              for (int i = 0; i < tmpFloatBlock.length; i++)
	              {
			              if (versionInd == 1)
			              {
			                  tmpFloatBlock[i] = (float)is.readDouble();
			              }
			              else
			              {
			                  tmpFloatBlock[i] = is.readFloat();
			              }
	              }
	              // A block with the same timestamp as the one just read is skipped, not stored.
	              if (tmpFloatBlock[0] == lastTimeStamp)
	              {
			              System.err.println(
                  "DROPPING DUPLICATE PACKET ON READ!");
	              }
	              else
	              {
			              lastTimeStamp = tmpFloatBlock[0];
			              Datablock newBlock =
                            new Datablock(tmpFloatBlock);
			              dataBlocks.addElement(newBlock);
	              }
	          }
        }
        catch (EOFException e)
        {
	          // All done
	          versionInd = LATEST_VERSION_IND;
        }
    }

    /**
     * Re-reads the TOC from the ECU when it came from a file, so that the columns match what the
     * stream sends, then opens the file and starts streaming if it is not already on.
     */
    public synchronized void startCapture(String filename)
                    throws Exception
    {
        ECU ecu = Environment.getECU();
        if ((toc == null) || (!haveECUTOC))
        {
            readECUTOC();
        }
        _startCaptureOS(filename);

        if (!ecu.isStreaming())
        {
            ecu.setStreamState(true);
        }
        fireDatasetEvent(DatasetEvent.CAPTURE_START);
    }

    /**
     * Clears the old blocks and metadata first. A null filename means no file: blocks are then
     * only kept in memory with dumpAll set. With autoframe on, the gate state, ring buffer, peak
     * tracking and speed calculator all start fresh.
     */
    private synchronized void _startCaptureOS(String filename)
                    throws Exception
    {
        resetKeepTOC();
        setFilename(filename);
        if (filename != null)
        {
            captureOS = new DataOutputStream
                 (new BufferedOutputStream
                          (new FileOutputStream(filename),8192));
            writeHeader(captureOS);
            if (Environment.getAutoframeOnCapture())
            {
                dumpAll = false;
                writeState = PRE_ZERO_WAIT;
                thresholdHit = false;
                if (blockBuff == null)
                {
                    blockBuff = new Datablock[BlockBuffSize];
                }
                // force gc of buffered blocks
                for (int i = 0; i < BlockBuffSize; i++)
                {
                    blockBuff[i] = null;
                }
                blockBuffStartInd = 0;
                blockBuffStopInd = 0;
                maxSpeed = 0;
                blocksLessThanMaxSpeed = 0;
                captureSpeedCalc = getSpeedCalcRoutine();
                captureSpeedCalc.reset();
            }
            else
            {
                dumpAll = true;
            }
        }
        else
        {
            // no capturing at all
            dumpAll = true;
        }
        haveData = true;
    }

    public boolean isCapture()
    {
        return (captureOS != null);
    }

    /**
     * Streaming is turned off first, but the finally block still closes the file and fires
     * CAPTURE_STOP then DATA_RESET even if that fails. With fewer than 5 blocks the file is
     * deleted and the blocks are cleared.
     */
    public synchronized void stopCapture()
                    throws Exception
    {
        try
	      {
	          ECU ecu = Environment.getECU();
	          if (ecu.isStreaming())
	          {
	              ecu.setStreamState(false);
	          }
	      }
        finally
        {
	          if (captureOS != null)
	          {
	              captureOS.close();
	              captureOS = null;
	              // clean up anyway if bad capture
	              if (getDatablocks().size() < 5)
	              {   
		                // getFilename is non-null here because _startCaptureOS sets the filename
		                // before it opens captureOS.
		                File f = new File(getFilename());
		                try
		                {
		                    f.delete();
		                }
		                catch (Throwable t)
		                {
		                }
		                clearDatablocks();
	              }
	          }
            fireDatasetEvent(DatasetEvent.CAPTURE_STOP);
            fireDatasetEvent(DatasetEvent.DATA_RESET);
        }
    }

    /**
     * Finds the highest speed reached after any stop (speed below 0.1); ties go to the later
     * block. It keeps the data from 19 blocks before the last stop preceding that peak through 19
     * blocks after the peak. It throws if no moving block follows a stop.
     */
    public synchronized void autoFrame()
                    throws Exception
    {
        CalcRoutine speedCalc = getSpeedCalcRoutine();

        float maxSpeed = 0;
        boolean sawZero = false;
        boolean sawThresh = false;
        int lastZeroInd = 0;
        int maxZeroInd = 0;
        int maxSpeedOffset = 0;

        Vector dblocks = getDatablocks();
        speedCalc.reset();
        for (int i = 0; i < dblocks.size(); i++)
        {
            Datablock curBlock =
                (Datablock) dblocks.elementAt(i);
            float curSpeed = speedCalc.next
                                    (curBlock.getValues());

            if (curSpeed < 0.1)
            {
                lastZeroInd = i;
                sawZero = true;
            }
            else if (sawZero && (curSpeed >= maxSpeed))
            {
                sawThresh = true;
                maxZeroInd = lastZeroInd;
                maxSpeed = curSpeed;
                maxSpeedOffset = i;
            }
        }

        if (!sawThresh)
        {
            throw new Exception
                ("Inappropriate data for autoframe operation.");
        }
        else
        {
            // do autoframe

            int start = maxZeroInd - 20;
            // Example: last stop at 100 and peak at 300 give start 80, so blocks 0 to 80 are
            // removed (81 blocks). The peak is now at 300-80-1 = 219, and end is 239.
            if (start > 0)
            {
                _removeDatablocks(0,start);
                maxSpeedOffset -= start;
                maxSpeedOffset--;
            }
            int end = maxSpeedOffset + 20;
            // Removes everything from index end onward, so blocks up to end-1 stay; nothing is cut
            // when end is at or past the last index.
            if ((end < dblocks.size()-1) && (end > 0))
            {
                _removeDatablocks(end, -1);
            }

        }
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }

    /**
     * Works on the "RawMPR" column. Runs where the value stays level or rises after a drop are
     * replaced by a linear ramp between the drop before and the drop after. More than 4 such
     * blocks in a row throws, and the saved values are restored, so a failed smooth leaves the
     * data unchanged.
     */
    public synchronized void smoothRPM()
                    throws Exception
    {
        int rpmIndex = toc.indexOf("RawMPR");
        if (rpmIndex == -1)
        {
            throw new Exception
                ("Internal error: no RawMPR index");
        }
        int PART_LEN = 0;
        int PART_START = 1;
        int state = PART_LEN;
        int startInd = 0;
        int partialLength = 0;
        // Starting at the largest float puts the first block in the falling branch, so it becomes
        // the first ramp anchor.
        float lastRPM = Float.MAX_VALUE;
        int partial = 0;

        Vector dblocks = getDatablocks();
        float[] savedRPMs = new float[dblocks.size()];
        for (int i = 0; i < dblocks.size(); i++)
        {
            Datablock curBlock =
                (Datablock) dblocks.elementAt(i);
            float[] theVals = curBlock.getValues();
            savedRPMs[i] = theVals[rpmIndex];
        }
        boolean success = false;
        try
        {
            float curRPM;
            for (int i = 0; i < dblocks.size(); i++)
            {
                Datablock curBlock =
                    (Datablock) dblocks.elementAt(i);
                float[] theVals = curBlock.getValues();
                curRPM = theVals[rpmIndex];
                if (curRPM >= lastRPM)
                {
                    if (state == PART_LEN)
                    {
                        state = PART_START;
                    }
                    partial++;
                    if (partial > 4)
                    {
                        throw new Exception
                            ("Too much variation in RPM signal");
                    }
                }
                else
                {
                    if (state == PART_START)
                    {
                        // replace the flat run with a linear ramp
                        partialLength = i - startInd;
                        // Example: anchor at index 10 with 800, blocks 11 and 12 also 800, block
                        // 13 reads 770. That gives length 3 and adj -10, so blocks 11 and 12
                        // become 790 and 780.
                        float adj = (curRPM - lastRPM) /
                                        partialLength;

                        float fillRPM = lastRPM + adj;
                        for (int j = startInd+1; j < i; j++)
                        {
                            Datablock adjBlock =
                                (Datablock) dblocks.elementAt(j);
                            float[] theValues = adjBlock.getValues();
                            theValues[rpmIndex] = fillRPM;
                            fillRPM += adj;
                        }
                        state = PART_LEN;
                    }
                    startInd = i;
                    lastRPM = curRPM;
                    partial = 0;
                }
            }
            success = true;
        }
        catch (Throwable t)
        {
            // Any failure, including an index or cast error, is rethrown as a plain Exception
            // carrying the original message, after the finally block has restored the values.
            throw new Exception(t.toString());
        }
        finally
        {
            if (!success)
            {
                for (int i = 0; i < dblocks.size(); i++)
                {
                    Datablock curBlock =
                        (Datablock) dblocks.elementAt(i);
                    float[] theVals = curBlock.getValues();
                    theVals[rpmIndex] = savedRPMs[i];
                }
            }
        }
        hasBeenRPMSmoothed = true;
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }

    /**
     * Resamples the log to one block every 50000 time units starting at the first timestamp; an
     * empty log stays empty. Example with blocks at 0, 30000 and 70000: block 0 is copied, 30000
     * is passed over, and at 70000 a block at 50000 is interpolated with ratio 0.5. The slot at
     * 100000 then lies past the end, so 2 blocks remain.
     */
    public synchronized void normalizeTime()
                    throws Exception
    {
        float timeInc = 50000;
        float nextTime = 0.0f;
        float[] lastVals = null;

        Vector dblocks = getDatablocks();
        if (!dblocks.isEmpty())
        {
            nextTime = ((Datablock) dblocks.elementAt(0)).getTimestamp();
        }
        Vector newBlocks = new Vector();
        float[] theVals;

        // a block is revisited until nextTime passes its timestamp
        int i = 0;
        while (i < dblocks.size())
        {
            Datablock curBlock =
                (Datablock) dblocks.elementAt(i);
            theVals = curBlock.getValues();

            // Output blocks are placed every 50000 time units from the first block's time. An
            // exact match is copied, earlier blocks are passed over, and a later block gives an
            // interpolated block. That same block is then compared again with the next slot.
            if (theVals[0] == nextTime)
            {
                Datablock normBlock =
                    new Datablock(theVals);
                newBlocks.addElement(normBlock);
                nextTime += timeInc;
                lastVals = theVals;
                i++;
            }
            else if (theVals[0] < nextTime)
            {
                lastVals = theVals;
                i++;
            }
            else
            {
                Datablock normBlock =
                    new Datablock(interpolate(
                        lastVals, theVals, 0, nextTime));
                newBlocks.addElement(normBlock);
                nextTime += timeInc;
            }
        }
        // The same vector object is refilled, not replaced, so anyone holding it from
        // getDatablocks sees the resampled blocks.
        dblocks.setSize(0);
        for (int j = 0; j < newBlocks.size(); j++)
        {
            dblocks.addElement(newBlocks.elementAt(j));
        }
        newBlocks.setSize(0);
        hasBeenTimeNormalized = true;
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }

    /**
     * Resamples the log to falling RPM steps on the "RawMPR" column, running smoothRPM first if it
     * has not run; that step can throw. Each output slot adds 8 to the period, which lowers the
     * target value.
     */
    public synchronized void normalizeRPM()
                    throws Exception
    {
        if (!isRPMSmooth())
        {
            smoothRPM();
        }

        float[] lastVals = null;

        Vector dblocks = getDatablocks();
        Vector newBlocks = new Vector();
        float[] theVals;
        int rpmIndex = toc.indexOf("RawMPR");
        if (rpmIndex == -1)
        {
            throw new Exception
                ("Internal error: no RawMPR index");
        }

        float rpmPeriod = -1;
        float nextRPM;

        // a block is revisited until nextRPM drops below its RPM
        int i = 0;
        while (i < dblocks.size())
        {
            Datablock curBlock =
                (Datablock) dblocks.elementAt(i);
            theVals = curBlock.getValues();

            if (rpmPeriod < 0)
            {
                // The first block's period is rounded up to the next multiple of 8, always adding
                // one step: 1000 gives 3750, then 468, 469 and 3752, so the target is about
                // 999.47. The target is therefore always below the first block's value, which
                // means the first block is passed over and sets lastVals before any interpolation.
                int tmpPeriod = (int)
                        (3750000/theVals[rpmIndex]);
                tmpPeriod /= 8;
                tmpPeriod++;
                rpmPeriod = 8*tmpPeriod;
            }
            nextRPM = 3750000 / rpmPeriod;

            if (theVals[rpmIndex] == nextRPM)
            {
                Datablock normBlock =
                    new Datablock(theVals);
                newBlocks.addElement(normBlock);
                rpmPeriod += 8;
                lastVals = theVals;
                i++;
            }
            else if (theVals[rpmIndex] > nextRPM)
            {
                lastVals = theVals;
                i++;
            }
            else
            {
                Datablock normBlock =
                    new Datablock(interpolate(
                        lastVals, theVals,
                        rpmIndex, nextRPM));
                newBlocks.addElement(normBlock);
                rpmPeriod += 8;
            }
        }
        dblocks.setSize(0);
        for (int j = 0; j < newBlocks.size(); j++)
        {
            dblocks.addElement(newBlocks.elementAt(j));
        }
        newBlocks.setSize(0);
        hasBeenRPMNormalized = true;
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }

    /**
     * Linear interpolation of every column at the fraction where interpval lies between the two
     * blocks' values at index; for example 30000, 70000 and 50000 give 0.5, so each column lands
     * midway.
     */
    private float[] interpolate(float[] vals1,
                                float[] vals2,
                                int index,
                                float interpval)
    {
        float diffratio =
            (interpval - vals1[index]) /
                    (vals2[index] - vals1[index]);
        float[] result = new float[vals1.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = vals1[i] +
                        (diffratio *
                            (vals2[i] - vals1[i]));
        }
        return result;
    }

    /**
     * Builds a DisplayDesc from the registered "Speed" one and binds its calc routine to the
     * current TOC; getTOC may read the TOC from the ECU here.
     */
    private CalcRoutine getSpeedCalcRoutine()
                    throws Exception
    {
        DisplayDesc baseSpeedDesc = getDisplayDescByName("Speed");
        if (baseSpeedDesc == null)
        {
            throw new Exception
                ("Internal error: No 'Speed' desc!");
        }
        DisplayDesc speedDesc =
            new DisplayDesc(baseSpeedDesc);
        CalcRoutine speedCalc = speedDesc.getCalcRoutine();
        speedCalc.setInfo(getTOC(),speedDesc);
        return speedCalc;
    }

    private CalcRoutine getRPMCalcRoutine()
                    throws Exception
    {
        DisplayDesc baseRPMDesc = getDisplayDescByName("RPM");
        if (baseRPMDesc == null)
        {
            throw new Exception
                ("Internal error: No 'RPM' desc!");
        }
        DisplayDesc rpmDesc =
            new DisplayDesc(baseRPMDesc);
        CalcRoutine rpmCalc = rpmDesc.getCalcRoutine();
        rpmCalc.setInfo(getTOC(),rpmDesc);
        return rpmCalc;
    }

    /**
     * Clears blocks and metadata but keeps the TOC, and sets firstBlock so the next stream packet
     * restarts the clock at zero.
     */
    synchronized void resetKeepTOC()
    {
        setFilename(null);
        name = "unknown";
        versionInd = LATEST_VERSION_IND;
        comment = Environment.getDefaultComment();
        createTime = System.currentTimeMillis();
        firstBlock = true;
        clearDatablocks();
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }

    /**
     * Dropping the TOC makes the next getTOC ask the ECU again; listeners get TOC_RESET before the
     * events from resetKeepTOC.
     */
    public synchronized void reset()
    {
        toc = null;
        fireDatasetEvent(DatasetEvent.TOC_RESET);
        resetKeepTOC();
        Environment.getECU().resetLoadedData();
    }

    synchronized void setFilename(String newFilename)
    {
        filename = newFilename;
        fireDatasetEvent(DatasetEvent.FILENAME_UPDATE);
    }

    /**
     * Fires no event; each caller fires DATA_RESET itself when needed.
     */
    synchronized void clearDatablocks()
    {
        dataBlocks.setSize(0);
        hasBeenRPMSmoothed = false;
        hasBeenRPMNormalized = false;
        hasBeenTimeNormalized = false;
        haveData = false;
    }

    public boolean isRPMSmooth()
    {
        return hasBeenRPMSmoothed;
    }

    public boolean isRPMNormalized()
    {
        return hasBeenRPMNormalized;
    }

    public boolean isTimeNormalized()
    {
        return hasBeenTimeNormalized;
    }

    public synchronized void readECUTOC()
        throws IOException
    {
        ECU ecu = Environment.getECU();
        // The ECU supplies base and extra lists of Integer addresses, hence objTOC false.
        setNewTOC(ecu.getBase(), ecu.getTable(), false);
        haveECUTOC = true;
    }

    private synchronized void writeTOC(DataOutputStream os)
        throws IOException
    {
        String[] tocVals = toc.getVals();
        os.writeInt(tocVals.length);
        for (int i = 0; i < tocVals.length; i++)
        {
            os.writeUTF(tocVals[i]);
        }
    }

    /**
     * The file stores only the combined name list, so every name becomes a base entry and the
     * extra part is empty.
     */
    private synchronized void readTOC(DataInputStream is)
        throws IOException
    {
        String[] strs =
            new String[is.readInt()];
        Vector addrs = new Vector();
        for (int i = 0; i < strs.length; i++)
        {
            strs[i] = is.readUTF();
            addrs.add(strs[i]);
        }

        setNewTOC(addrs, new Vector(), true);
        haveECUTOC = false;
    }

    private synchronized Vector createAddrsFromTOC(TOC t)
    {
        return createAddrsFromNames(t.getVals());
    }

    /**
     * Every name must be present in ECULocationMap, because the looked-up location is used without
     * a null check.
     */
    private synchronized Vector createAddrsFromNames
                                    (String[] names)
    {
        Vector result = new Vector();
        for (int i = 0; i < names.length; i++)
        {
            ECULocation loc =
                ECULocationMap.getLocByName(names[i]);
            result.addElement(new Integer(loc.getAddress()));
        }
        return result;
    }

    /**
     * base and extra hold String names when objTOC is true and Integer addresses when it is false.
     * The combined name and location lists are built base first, then extra, so toc, toclocs and
     * block columns stay aligned. Separate passes with no location list build baseTOC and
     * extraTOC.
     */
    private synchronized void setNewTOC(Vector base,
                                        Vector extra,
                                        boolean objTOC)
    {
        Vector tempNameList = new Vector();
        Vector tempLocList = new Vector();

        // add the base addrs
        addAddrsToTOC(base, tempNameList,
                        tempLocList, objTOC);
        Vector temp = new Vector();
        addAddrsToTOC(base, temp, null, objTOC);
        String[] tempVals = new String[temp.size()];
        temp.copyInto(tempVals);
        baseTOC = new TOC(tempVals);

        // add the extra addrs
        addAddrsToTOC(extra, tempNameList,
                        tempLocList, objTOC);
        temp = new Vector();
        addAddrsToTOC(extra, temp, null, objTOC);
        tempVals = new String[temp.size()];
        temp.copyInto(tempVals);
        extraTOC = new TOC(tempVals);

        // combined toc of base and extra addrs
        tempVals = new String[tempNameList.size()];
        tempNameList.copyInto(tempVals);
        toc = new TOC(tempVals);
        toclocs = new ECULocation[tempLocList.size()];
        tempLocList.copyInto(toclocs);

        fireDatasetEvent(DatasetEvent.TOC_RESET);
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }

    /**
     * Looks up each entry by name or by address, and stores the location's own name, so an alias
     * name given in a file is stored under the location's name. locs may be null when only names
     * are wanted.
     */
    private static void addAddrsToTOC
                    (Vector tocAddrs,
                     Vector tocNames,
                     Vector locs,
                     boolean objTOC)
    {
        for (int i = 0; i < tocAddrs.size(); i++)
        {
            // just get the name
            String tocName = null;
            ECULocation loc = null;
            if (objTOC)
            {
                loc = ECULocationMap.getLocByName(
                        (String) tocAddrs.elementAt(i));
            }
            else
            {
                loc = ECULocationMap.getLocByAddr(
                        (Integer) tocAddrs.elementAt(i));
            }
            if (locs != null)
            {
                locs.addElement(loc);
            }
            tocName = loc.getName();
            tocNames.addElement(tocName);
        }
    }

    /**
     * Registers the named descriptions, then gives every ECU location without a description of the
     * same name a raw one ranging up to 255, or 65535 for 2-byte locations. Descriptions whose
     * constructor throws are left out. The sorted array built at the end fixes the index order
     * used by getValidDisplayDescs.
     */
    private synchronized void initialize()
    {
        // initialize display descriptions
        addDesc("RPM", "rpm", 0, 10000, 0, new RPMCalc());

        addDesc("InjOn", "ms", 0, 20, 2, new InjCalc());

        addDesc("InjDuty", "%", 0, 200, 1, new DutyCycleCalc());

        addDesc("Timing", "deg", -10, 50, 1, new TimingAdvCalc());

        addDesc("AirFlow", "g/s", 0, 350, 1, new AirFlowCalc());
        addDesc("AirFlowLb", "Lb/min", 0, 46.0f, 1, new AirFlowlbpmCalc());

        addDesc("HiAirFlow", "g/s", 0, 500, 1, new AirFlowCalc());
        addDesc("HiAirFlowLb", "Lb/min", 0, 66, 1, new AirFlowlbpmCalc());
        addDesc("MAFRaw", "hz", -300, 4000, 1, new RawHzCalc());
        addDesc("MAFComp", "hz", -300, 4000, 1, new CompHzCalc());
        addDesc("MAFSD", "hz", -300, 4000, 1, new SDHzCalc());
        addDesc("MAF", "hz", -300, 4000, 1, new FinalHzCalc());
        addDesc("HP", "hp", 0, 700, 1, new HorsepowerCalc());
        addDesc("Torque", "ft-lb", 0, 700, 1, new TorqueCalc());

        addDesc("FrontO2", "v", 0, 1.1f, 2, new FrontO2Calc());
        addDesc("RearO2", "v", 0, 1.1f, 2, new RearO2Calc());

        addDesc("IntTemp", "F", -40, 420, 0, new IntakeTempCalc());
        addDesc("CoolTmp", "F", -40, 420, 0, new CoolantTempCalc());
        addDesc("OffsetCoolTmp", "F", -40, 420, 0, new OffsetCoolantTempCalc());
        addDesc("Speed", "mph", 0, 200, 1, new VehicleSpeedCalc());

        addDesc("Baro", "in/Hg", 20, 32.5f, 2, new BaroCalc());
        addDesc("Battery", "v", 0, 18, 2, new BatVoltsCalc());

        addDesc("Knock", "deg", 0, 15, 1, new KnockRetardCalc());

        addDesc("IdleSw", "SavedHwBits1", "-", -1, 2, 0, new Bit0x80Calc());
        addDesc("KeyStart", "SavedHwBits1", "-", -1, 2, 0, new NotBit0x40Calc());
        addDesc("A/T D", "SavedHwBits1", "-", -1, 2, 0, new NotBit0x20Calc());
        addDesc("A/C comp", "SavedHwBits1", "-", -1, 2, 0, new NotBit0x10Calc());
        addDesc("P/S load", "SavedHwBits1", "-", -1, 2, 0, new Bit0x08Calc());

        addDesc("OpenLoop", "EngineState", "-", -1, 2, 0, new NotBit0x80Calc());

        addDesc("LTFT", "%", -40, 40, 1, new LTFTCalc());
        addDesc("LTFT Lo", "%", -40, 40, 1, new LTFuelTrim1Calc());
        addDesc("LTFT Mid", "%", -40, 40, 1, new LTFuelTrim2Calc());
        addDesc("LTFT Hi", "%", -40, 40, 1, new LTFuelTrim3Calc());
        addDesc("STFT", "%", -40, 40, 1, new STFTCalc());
        addDesc("OLFT", "%", -70, 70, 1, new OLFTCalc());
        addDesc("StockOLFT", "%", -70, 70, 1, new StockOLFTCalc());
        addDesc("UserOLFT", "%", -70, 70, 1, new UserOLFTCalc());

        addDesc("AirFlowPerRev", "g/rev", 0, 5, 2, new AFPerRevCalc());

        addDesc("A/F Ratio", ": 1", 0, 20, 2, new AirFuelRatioCalc());

        addDesc("FuelPresSol", "SolenoidCtl", "-", -1, 2, 0, new NotBit0x10Calc());
        addDesc("WGSolenoid", "SolenoidCtl", "-", -1, 2, 0, new NotBit0x20Calc());
        addDesc("FuelPmpRly", "SolenoidCtl", "-", -1, 2, 0, new NotBit0x80Calc());

        addDesc("O2Htr2", "MILCtl", "-", -1, 2, 0, new Bit0x01Calc());
        addDesc("O2Htr1", "MILCtl", "-", -1, 2, 0, new Bit0x02Calc());
        addDesc("ACClutch", "MILCtl", "-", -1, 2, 0, new Bit0x04Calc());
        addDesc("RadiatorFan", "MILCtl", "-", -1, 2, 0, new Bit0x08Calc());
        addDesc("MIL", "MILCtl", "-", -1, 2, 0, new NotBit0x10Calc());

        addDesc("ThrotPos", "%", 0, 100, 0, new ThrotPosCalc());
        addDesc("TPSvolts", "v", 0, 5, 2, new TPSVoltsCalc());

        addDesc("Mileage", "mpg", 0, 40, 0, new GasMileageCalc());

        addDesc("MDPSensor", "inHg", 0, 255, 0, new MDPCalc());

        addDesc("AVC-R", "psi", -14.7f, 40, 1, new AVCRCalc());
        addDesc("FourBar", "-inHg/+psi", -30, 45.0f, 1, new FourBarCalc());
        addDesc("GM3Bar", "-inHg/+psi", -30, 31.0f, 1, new GM3BarCalc());
        addDesc("BoostEst", "-inHg/+psi", -30, 45.0f, 1, new BoostEstCalc());

        addDesc("RawKnock1", "-", 0, 255, 0, new CompandedKnockLCalc());
        addDesc("RawKnock2", "-", 0, 255, 0, new CompandedKnockLCalc());
        addDesc("RawKnock3", "-", 0, 255, 0, new CompandedKnockLCalc());
        addDesc("RawKnock4", "-", 0, 255, 0, new CompandedKnockLCalc());

        addDesc("ISCPosition", "IdleSetting", "-",
                        0, 255, 0, new ListRawCalc());

        addDesc("LearnedIdleAdjust", "LearnedIdleOffset",
                   "-", 0, 255, 0, new ListRawCalc());

        addDesc("LearnedIdleAdjustAC",
                        "LearnedIdleOffsetAC",
                   "-", 0, 255, 0, new ListRawCalc());

        addDesc("Octane", "LongTermOctane",
                   "-", 0, 255, 0, new ListRawCalc());

        // aux displays:
        addDesc("WBO2", ":1", 10, 20, 1, new WidebandCalc());
        addDesc("AEMWB", ":1", 10, 20, 1, new AEMWidebandCalc());
        addDesc("FJOWB", ":1", 10, 20, 1, new FJOWidebandCalc());
        addDesc("PLXWB", ":1", 10, 20, 1, new PLXWidebandCalc());

        // add rest of locations as raw
        for (Enumeration e =
                    ECULocationMap.getECULocations();
                    e.hasMoreElements(); /* nil */)
        {
            ECULocation loc = (ECULocation)e.nextElement();
            if (!_displayDescsByName.containsKey
                    (loc.getName()))
            {
                try
                {
                    DisplayDesc newDesc =
                        new DisplayDesc(loc.getName(), "raw",
                                        0, (loc.getWidth()==2)?65535:255,
                                        0, 0, new RawCalc());
                    _rawDesc.put
                        (newDesc.getName(),newDesc);
                    _displayDescsByName.put
                        (loc.getName(),newDesc);
                }
                catch (Exception ex)
                {
                }
            }
        }
        // The keys are sorted with StringSorter and the descriptions copied in that order into
        // _displayDescs.
        int descSz = _displayDescsByName.size();
        String[] names = new String[descSz];
        Enumeration nE = _displayDescsByName.keys();
        for (int i = 0; nE.hasMoreElements(); i++)
        {
            names[i] = (String)nE.nextElement();
        }
        StringSorter.sort(names);
        _displayDescs = new DisplayDesc[descSz];
        for (int i = 0; i < descSz; i++)
        {
            _displayDescs[i] = (DisplayDesc)
                            _displayDescsByName.get(names[i]);
        }

        // Registering here lets ecuChanged attach or detach the stream listener as the ECU sends
        // STREAM_ON and STREAM_OFF.
        Environment.getECU().addECUListener(this);
    }

    /**
     * Passes calcName to DisplayDesc apart from the display name, so several entries share one
     * calcName with different bit routines. If the constructor throws, the name is not registered.
     */
    private synchronized void addDesc
            (String name, String calcName,
             String units, float low, float high,
             int decPlaces, CalcRoutine calc)
    {
        try
        {
            _displayDescsByName.put(name,
                    new DisplayDesc(name,
                                calcName, units, low, high, 0,
                                decPlaces, calc));
        }
        catch (Exception e)
        {
        }
    }

    private synchronized void addDesc
            (String name,
             String units, float low, float high,
             int decPlaces, CalcRoutine calc)
    {
        try
        {
            _displayDescsByName.put(name,
                    new DisplayDesc(name,
                                units, low, high, 0,
                                decPlaces, calc));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Event ids other than STREAM_ON and STREAM_OFF are ignored.
     */
    public void ecuChanged(ECUEvent event)
    {
        if (event.getID() == ECUEvent.STREAM_ON)
        {
            Environment.getECU().
                addCmdInputListener(this);
        }
        else if (event.getID() == ECUEvent.STREAM_OFF)
        {
            Environment.getECU().
                removeCmdInputListener(this);
        }
    }

    public void gotECUCmd(ECUCmd cmd)
    {
    }

    /**
     * Packet layout: a big-endian 16-bit clock at startOffset, then one value per TOC entry, 1
     * byte or 2 big-endian bytes as set by that location's width. toclocs must match the TOC the
     * ECU is streaming.
     */
    public void gotStreamData
                    (int[] inBytes,
                     int startOffset,
                     int numBytes)
    {
        // With no capture file, data already present and a filename set, the log is a loaded or
        // finished file, so stream packets are not added to it.
        if ((captureOS == null) &&
               haveData && (filename != null))
        {
            return;
        }
        int numVals = toc.getVals().length;
        float[] floatBlock =
            new float[1+numVals];

        int j = startOffset + 2;
        for (int i = 0; i < numVals; i++, j++)
        {
            if (toclocs[i].getWidth() == 1)
            {
                floatBlock[i+1] = inBytes[j];
            }
            else
            {
                floatBlock[i+1] =
                    256*inBytes[j]+inBytes[j+1];
                j++;
            }
        }
        int clockVal =
            256*inBytes[startOffset] +
                inBytes[startOffset+1];
        if (firstBlock)
        {
            lastBlockClock = clockVal;
            totalBlockTime = 0;
            firstBlock = false;
        }
        // The clock wraps at 65536: last 65530 and now 4 add (65536-65530+4)*4 = 40.
        if (clockVal >= lastBlockClock)
        {
            totalBlockTime +=
                (clockVal-lastBlockClock)*4;
        }
        else
        {
            totalBlockTime +=
                (65536-lastBlockClock+clockVal)*4;
        }
        lastBlockClock = clockVal;
        floatBlock[0] = totalBlockTime;
        Datablock newBlock =
            new Datablock(floatBlock);
            
        // Without gating, each block is kept; with gating, blocks arriving in PRE_ZERO_WAIT are
        // dropped entirely.
        if (dumpAll || (captureOS == null))
        {
            dumpCapturedBlock(newBlock);
        }
        else // only store non-zero speeds...
        {
            float curSpeed = captureSpeedCalc.next
                                    (newBlock.getValues());
            if (writeState == PRE_ZERO_WAIT)
            {
                if (curSpeed < 0.1)
                {
                    writeState = ZERO_WAIT;
                }
            }
            else if (writeState == ZERO_WAIT)
            {
                blockBuffStopInd =
                    ((blockBuffStopInd + 1) % BlockBuffSize);
                if (blockBuffStopInd == blockBuffStartInd)
                {
                    blockBuffStartInd =
                        (blockBuffStartInd + 1) %
                            BlockBuffSize;
                }
                blockBuff[blockBuffStopInd] = newBlock;

                // On the first moving block, the buffered lead-in is flushed oldest first,
                // skipping slots never filled, and the current block with it; all later blocks are
                // written directly.
                if (curSpeed > 0.1F)
                {
                    // dump from start to one before stop
                    int i = blockBuffStartInd;
                    while (i != blockBuffStopInd)
                    {
                        if (blockBuff[i] != null)
                        {
                            dumpCapturedBlock(blockBuff[i]);
                        }
                        i = (i + 1) % BlockBuffSize;
                    }
                    // dump stop one too...
                    if (blockBuff[blockBuffStopInd] != null)
                    {
                        dumpCapturedBlock
                            (blockBuff[blockBuffStopInd]);
                    }
                    writeState = WRITE_DATA;
                }
            }
            else if (writeState == WRITE_DATA)
            {
                dumpCapturedBlock(newBlock);

                // A new maximum resets the counter, so the end condition needs 201 blocks in a row
                // without a new peak after speed has passed 50.
                if (!thresholdHit && (curSpeed > 50))
                {
                    thresholdHit = true;
                }
                if (curSpeed > maxSpeed)
                {
                    maxSpeed = curSpeed;
                    blocksLessThanMaxSpeed = 0;
                }
                else
                {
                    blocksLessThanMaxSpeed++;
                }

                // The run ends once speed has passed 50 and then 200 blocks in a row arrive
                // without a new maximum. After that the capture is stopped and trimmed to the
                // launch and peak, once, on a thread of its own: this one reads the ECU's input
                // and must stay free to read the reply to Stream Off.
                if (thresholdHit && 
                        (blocksLessThanMaxSpeed == 201))
                {
                    new Thread()
                    {
                        public void run()
                        {
                            // stop the capture
                            try
                            {
                                stopCapture();
                            }
                            catch (Throwable t)
                            {
                            }
                            // cut any lead-in
                            try
                            {
                                autoFrame();
                            }
                            catch (Throwable t)
                            {
                            }
                        }
                    }.start();
                }
                else if (!thresholdHit && (curSpeed < 0.1))
                {
                    try
                    {
                        captureOS.close();
                        captureOS = null;
                        _startCaptureOS(filename);
                    }
                    catch (Throwable t)
                    {
                        System.err.println
                            ("Reset capture file failed: "+t);
                    }
                    writeState = PRE_ZERO_WAIT;
                }
            }
            else
            {
                System.err.println("Invalid state!");
            }
        }
    }

    /**
     * Reads captureOS into a local once, so a stopCapture that nulls the field after the check
     * does not affect this write. A failed write is only printed, and the block is still kept in
     * memory and announced.
     */
    private void dumpCapturedBlock(Datablock newBlock)
    {
        DataOutputStream osCopy = captureOS;
        if (osCopy != null)
        {
            float[] floatBlock = newBlock.getValues();
            try
            {
                osCopy.writeInt(DATABLOCK_TAG);
                for (int i = 0; i < floatBlock.length; i++)
                {
                    osCopy.writeFloat(floatBlock[i]);
                }
            }
            catch (Throwable err)
            {
                System.err.println("Failed to write "+
                    "capture data: "+err);
            }
        }
        dataBlocks.addElement(newBlock);
        blockEvent.setDatablock(newBlock);
        fireDatasetChanged(blockEvent);
    }

    public String getFilename()
    {
        return filename;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String newComment)
    {
        comment = newComment;
    }

    public long getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(long newCreateTime)
    {
        createTime = newCreateTime;
    }

    public DisplayDesc getDisplayDescByName
                                (String name)
    {
        return (DisplayDesc)
                _displayDescsByName.get(name);
    }

    public boolean isRawDesc(String name)
    {
        return _rawDesc.containsKey(name);
    }

    protected void fireDatasetEvent(int id)
    {
        fireDatasetChanged(new DatasetEvent(this, id));
    }

    /**
     * EventListenerList stores class and listener pairs; walking from the end notifies listeners
     * in reverse order of registration.
     */
    protected void fireDatasetChanged(DatasetEvent theEvent)
    {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == DatasetListener.class)
            {
                ((DatasetListener) listeners[i + 1]).datasetChanged(theEvent);
            }
        }
    }

    /**
     * reset sets the defaults and clears the TOC before initialize registers the descriptions and
     * this object as an ECU listener.
     */
    private Dataset()
    {
        reset();
        initialize();
    }
}
