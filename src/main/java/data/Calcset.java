package data;

import event.CalcsetEvent;
import event.CalcsetListener;
import event.DatasetEvent;
import event.DatasetListener;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/**
 * Singleton view of the Dataset's blocks, each converted through the selected calc routines. A
 * converted DATA block holds the source's vals[0], then one value per entry of calcs, in the order
 * of descs.
 */
public class Calcset 
  implements DatasetListener
{


  /**
   * The singleton instance
   */
  static Calcset instance = null;

  /**
   * descs and calcs are parallel arrays of equal length, and calcs[i] computes the column for
   * descs[i]. Both are null only between freeDescs and _setDisplayDescs.
   */
  private DisplayDesc descs[] = null;
  private CalcRoutine calcs[] = null;

  /**
   * This one event object is reused for every received block. Its datablock is replaced by the
   * next block, so listeners must not keep the event.
   */
  private CalcsetEvent blockEvent = new CalcsetEvent(this,
						 null);

  /**
   * Vector of datablocks
   */
  Vector dataBlocks = new Vector(4096, 4096);

  /**
   * Listeners already registered, to avoid adding one twice
   */
  Vector cloneList = new Vector();

  /**
   * List of listeners for calcset events
   */
  EventListenerList listenerList = new EventListenerList();


  /**
   * Factory method to get the singleton instance
   * @return the singleton instance
   */
  public static Calcset getInstance() {
    // The first call constructs the instance, and the constructor registers it as a dataset
    // listener.
    if (instance != null) {
      return instance;	
     } else {
       instance = new Calcset();
       return instance;
    }
  }


  /**
   * Check if the calcset has data
   * @return true if the calcset has data, false otherwise
   */
  public boolean hasData() {
    return !dataBlocks.isEmpty();
  }

    
  /**
   * Add a CalcsetListener to the listener list
   * @param pListener The calcset listener to add
   */
  public void addCalcsetListener(CalcsetListener pListener) {
    // EventListenerList accepts the same listener twice, so cloneList keeps a listener from being
    // added, and notified, more than once.
    if (!cloneList.contains(pListener)) {
      cloneList.addElement(pListener);
      listenerList.add(CalcsetListener.class, pListener);
    } 
  }
  

  /**
   * Remove a CalcsetListener to the listener list
   * @param pListener The calcset listener to remove
   */
  public void removeCalcsetListener(CalcsetListener pListener) {
    cloneList.removeElement(pListener);
    listenerList.remove(CalcsetListener.class, pListener);
  }
  

  /**
   * Get all of the display descroptions
   * @return An array containing all of the display descriptions
   */
  public DisplayDesc[] getDisplayDescs() {
    return descs;
  }


  /**
   * Check if there is a display description with the given name in the
   * calcset.
   * @param pName Name of display description to look for
   * @return true if the calcset contains the display description with the
   * given name
   */
  public boolean hasDisplayDesc(String pName) {
    return ( indexOfDisplayDesc(pName) != -1);
  }

  
  /**
   * Get the index within the calcset of the display description with the
   * given name
   * @param pName Name of the display description for which to search
   * @return The index of the display description with the given name,
   * or -1 if no display description with that name is in the calcset
   */
  public int indexOfDisplayDesc(String pName) {
    DisplayDesc[] pdescs = getDisplayDescs();
    int ret = -1;
    // Stops at the first match, so with duplicate names the lowest index wins. An empty array
    // gives -1.
    for ( int i=0; ret == -1 && i<pdescs.length; i++ ) {
      if (pdescs[i].getName().equals(pName)) {
	ret = i;
      }
    }
    return ret;
  }



  /**
   * Add the display description with the given name, located within the
   * dataset, to the calcset.  If the display description is already in the
   * calcset, do nothing.  This method will also cause a calcsetChanged()
   * event to be fired if the display description is added.
   * @param pName The display description's string, located within the dataset's
   * display descriptions
   */
  public void addDisplayDescByName(String pName) {
    if (hasDisplayDesc(pName)) {
      // already in calcset?
      return;
    } else {
      _addDisplayDescByName(pName);
    }
  }


  /**
   * Internal method to add a display description without any checks for being
   * previously present.  This method will cause a calcsetChanged event to be
   * fired
   * @param pName Display description to add
   */
  protected void _addDisplayDescByName(String pName) {
    DisplayDesc[] pdescs = getDisplayDescs();

    DisplayDesc pdd = 
      Dataset.getInstance().getDisplayDescByName(pName);

    DisplayDesc[] newdescs = new DisplayDesc[pdescs.length+1];
    
    for (int i = 0; i<pdescs.length; i++) {
      // Existing entries are fetched again from the Dataset by name, so setDisplayDescs always
      // receives the dataset's own descriptions.
      newdescs[i] =
	Dataset.getInstance().getDisplayDescByName(pdescs[i].getName());
    }
    // add the element
    newdescs[ pdescs.length ] = pdd;

    setDisplayDescs(newdescs);
  }


  /**
   * Remove the display description with the given name from the calcset.
   * If the display description is not already present in the calcset, do
   * nothing. This method will cause a calcsetChanged event to be fired.
   * @param pName Display description name to remove from the calcset.
   */
  public void removeDisplayDescByName(String pName) {
    int ind = indexOfDisplayDesc(pName);
    if (ind == -1) {
      return;
    } else {
      _removeDisplayDescByIndex(ind);
    }
  }


  /**
   * Remove the display description with the given index from the calcset.
   * @param ind Index of display description to remove.
   */
  protected void _removeDisplayDescByIndex(int ind) {
    DisplayDesc[] pdescs = getDisplayDescs();

    // ind must be within 0..length-1. The result is one shorter and keeps the order of the
    // remaining entries.
    DisplayDesc[] newdescs = new DisplayDesc[pdescs.length - 1];
    for (int i = 0, k=0; i<pdescs.length; i++) {
      // copy over only the elements that don't match

      if (i != ind) {	
	newdescs[k] =
	  Dataset.getInstance().getDisplayDescByName(pdescs[i].getName());
	k++;
      }
    }

    setDisplayDescs(newdescs);
  }


  /**
   * Toggle the state of the display description with the given name within
   * the calcset.  If the display description is already present, remove it.
   * If the display description is not already present, add it.  If the
   * calcset's state is changed, a calcsetChanged event will be fired.
   */
  public void toggleDisplayDescByName(String pName) {
    int ind = indexOfDisplayDesc(pName);
    if (ind == -1) {
      // not present -- add it.
      _addDisplayDescByName(pName);
    } else {
      _removeDisplayDescByIndex(ind);
    }
  }



  /**
   * Set the calcset's display display descriptions using their string names.
   * The display descriptions must be already present within the dataset's
   * display descriptions.  This method will also cause one or more calcset
   * events to be fired.
   * @param pnames Array of names, one for each display description to add to
   * the calcset.
   */
  public void setDisplayDescsByName(String[] pnames) {
    setDisplayDescs(getDisplayDescsByName(pnames));
  }


  /**
   * Get an array of DisplayDescs from an array of names.  This method
   * simply looks up each element in the array of names and looks for the
   * corresponding DisplayDesc within the Dataset's data.
   * @param pnames The string names of the desired DisplayDescs
   * @return An array of DisplayDescs corresponding to the array of Strings.
   */
  public DisplayDesc[] getDisplayDescsByName(String[] pnames) {
    Vector ddvec = new Vector();

    // Names the Dataset does not know are dropped without notice, so the result can be shorter
    // than pnames. Empty input gives an empty array.
    for (int i = 0; i<pnames.length; i++) {
      DisplayDesc d =
	Dataset.getInstance().getDisplayDescByName(pnames[i]);
      if (d != null) {
	ddvec.addElement(d);
      }
    }

    DisplayDesc[] pdescs =
      new DisplayDesc[ddvec.size()];
    ddvec.copyInto(pdescs);

    return pdescs;
  }
  


  /**
   * Set the display descriptions to use for calcs.  This method will 
   * possibly cause calcset events to be fired.
   * @param pdescs Array of display descriptions to use for the new calcset.
   */
  public void setDisplayDescs(DisplayDesc[] pdescs) {

    // a null array keeps the current display descriptions
    if (pdescs != null) {
      freeDescs();
      _setDisplayDescs(pdescs, true);
    }

    // The columns may have changed, so every block is converted again from the Dataset.
    // DESCS_RESET is always fired before DATA_UPDATE.
    dataBlocks.setSize(0);

    // copy over the data from the Dataset
    copyDatasetBlocks();

    fireCalcsetEvent(CalcsetEvent.DESCS_RESET);
    fireCalcsetEvent(CalcsetEvent.DATA_UPDATE);
  }


  /**
   * Perform the actual internal work of specifying which display descriptions
   * we want to use.
   * @param pdescs Array of display descriptions to use in the calcset.
   * @param saveAsDefault If true, update the Environment's default calcset
   * string to reflect the new calcset.
   */
  private void _setDisplayDescs(DisplayDesc[] pdescs, boolean saveAsDefault) {
    TOC dstoc = Dataset.getInstance().getTOCnull();


    // if no TOC, then the result is always an empty calcset, but if the
    // toc later arrives, it'll use the default calcset, since that's
    // a reasonable default
    //
    if (dstoc == null) {
      // Both arrays stay empty and of equal length, and the default calcset string is left as it
      // was.
      descs = new DisplayDesc[0];
      calcs = new CalcRoutine[0];
      return;
    }

    Vector newDescs = new Vector(pdescs.length);
    Vector newCalcs = new Vector(pdescs.length);


    // Builds comma-joined names, the format getDefaultDescs splits on. For example, "A" and "B"
    // give "A,B". A name containing a comma would not survive the round trip.
    StringBuffer s = new StringBuffer();
    for (int i = 0; i<pdescs.length; i++) {
      if (i>0) {
	s.append(',');
      }
      s.append(pdescs[i].getName());
      // The copy constructor gives each entry its own calc routine instance, so stream state is
      // not shared with the Dataset's description.
      DisplayDesc pdd = new DisplayDesc(pdescs[i]);


      // descriptions the TOC cannot supply get a dummy calc and are disabled
      CalcRoutine dccr = null;
      // An entry whose required locations are missing keeps its slot, disabled and backed by a
      // DummyCalc. This keeps the indices of descs aligned with the block columns.
      if (!pdescs[i].canCalculate(dstoc)) {
	dccr = new DummyCalc();
	pdd.setEnabled(false);
      } else {
	dccr = pdd.getCalcRoutine();

	if (dstoc != null) {
	  dccr.setInfo(dstoc, pdd);
	  dccr.reset();
	}
      }

      newDescs.addElement(pdd);
      newCalcs.addElement(dccr);

    }

    descs = new DisplayDesc[newDescs.size()];
    calcs = new CalcRoutine[newCalcs.size()];
    newDescs.copyInto(descs);
    newCalcs.copyInto(calcs);
    newDescs.setSize(0);
    newCalcs.setSize(0);

    // useDefaultDescs passes false, so loading the default never rewrites it.
    if (saveAsDefault) {
      Environment.setDefaultCalcsetString(s.toString());
    }

  }


  /**
   * Prepare for the display description array to be 
   * replaced.
   */
  private void freeDescs() {
    // Assumes calcs is at least as long as descs.
    if (descs == null) {
      return;
    }
    for (int i=0; i<descs.length; i++) {
      descs[i] = null;
      calcs[i] = null;
    }
    descs = null;
    calcs = null;
  }


  /**
   * Respond to events from the dataset
   */
  public void datasetChanged(DatasetEvent dse) {
    // The capture and stream ids are passed on with the same id. The reset and data ids need
    // calcset work first, and other ids are ignored.
    switch (dse.getID()) {
    case DatasetEvent.CAPTURE_START:
      fireCalcsetEvent(CalcsetEvent.CAPTURE_START);
      break;
    case DatasetEvent.CAPTURE_STOP:
      fireCalcsetEvent(CalcsetEvent.CAPTURE_STOP);
      break;
    case DatasetEvent.STREAM_ON:
      fireCalcsetEvent(CalcsetEvent.STREAM_ON);
      break;
    case DatasetEvent.STREAM_OFF:
      fireCalcsetEvent(CalcsetEvent.STREAM_OFF);
      break;

    case DatasetEvent.TOC_RESET:
      handleTOCReset(dse);
      break;
    case DatasetEvent.DATA_RESET:
      handleDataReset(dse);
      break;
    case DatasetEvent.DATA_RECEIVED:
      handleDataReceived(dse);
      break;
    }
  }


  /**
   * Get the display descriptions for the default calcset.
   * @return An arrat of display descriptions corresponding to the default
   * calcset string stored in the Environment.
   */
  DisplayDesc[] getDefaultDescs() {
    String defStr = 
      Environment.getDefaultCalcsetString();

    DisplayDesc[] defaultDescs = null;
    
    // Empty tokens are skipped, so an empty string or ",," yields no tokens and null is returned.
    StringTokenizer st =
      new StringTokenizer(defStr, ",");
    if (st.countTokens() > 0) {
      // get an array of the tokens

      String[] tokens = new String[ st.countTokens() ];
      for (int i = 0; st.hasMoreTokens(); i++) {
	tokens[i] = st.nextToken();
      }

      defaultDescs =
	getDisplayDescsByName(tokens);
    }
    return defaultDescs;
  }



  /**
   * Use the default display descriptions.
   */
  public void useDefaultDescs() {
    DisplayDesc[] defaultDescs =
      getDefaultDescs();

    // With no usable default the current descriptions stay. handleTOCReset still rechecks them
    // against the new TOC.
    if (defaultDescs != null) {
      freeDescs();
      _setDisplayDescs(defaultDescs, false);
    }
  }




  /**
   * TOC has been reset.  Note that either a dataset has been created or
   * replaced, so we reset our display descriptions for default
   */
  private void handleTOCReset(DatasetEvent dse) {

    useDefaultDescs();

    // create new vectors
    Vector newDescs = new Vector();
    Vector newCalcs = new Vector();


    // Get the dataset's toc
    TOC dstoc = Dataset.getInstance().getTOCnull();
    
    // make a new list of display descriptions, either disabling
    // or setting the calcroutines for enabled ones
    for (int i = 0; i<descs.length; i++) {
      // Entries that fail the new TOC are disabled and switched to DummyCalc. Entries that were
      // disabled earlier are not re-enabled here.
      if (dstoc != null &&  descs[i].canCalculate(dstoc)) {
	calcs[i].setInfo(dstoc, descs[i]);
	calcs[i].reset();
      } else {
	descs[i].setEnabled(false);
	calcs[i] = new DummyCalc();
      }
      newDescs.addElement(descs[i]);
      newCalcs.addElement(calcs[i]);
    }
    
    descs = new DisplayDesc[newDescs.size()];
    newDescs.copyInto(descs);

    calcs = new CalcRoutine[newCalcs.size()];
    newCalcs.copyInto(calcs);
    
    // clear out the datablocks
    dataBlocks.setSize(0);

    // fire the message now since initialization is complete
    fireCalcsetEvent(CalcsetEvent.DESCS_RESET);
   
  }


  /**
   * Data has been reset 
   */
  private void handleDataReset(DatasetEvent dse) {

    // Blocks are rebuilt before DATA_RESET, so listeners see the complete set.
    copyDatasetBlocks();
    // fire the message now that all data's collected
    fireCalcsetEvent(CalcsetEvent.DATA_RESET);
    
  }
 
  
  /**
   * New data block received
   */
  private void handleDataReceived(DatasetEvent dse) {
    // convert it
    Datablock db =
      convertDatasetBlock(dse.getDatablock());

    // store it
    dataBlocks.addElement(db);
  
    // fire the event
    blockEvent.setDatablock(db);
    fireCalcsetChanged(blockEvent);
  }


   /**
    * Copy all of the dataset's blocks into the calcset, converting each one
    * into calcset values
    */
   private void copyDatasetBlocks() {
     // The Dataset's monitor is held for the whole copy and conversion.
     synchronized (Dataset.getInstance()) {
       Vector dsBlocks = 
	 Dataset.getInstance().getDatablocks();


       int count = dsBlocks.size();

       // One row per dataset block. A MARK block has no values and gives a null row.
       float[][] blks = new float[count][];

       for (int i = 0; i<count; i++) {
	 blks[i] = 
	   ((Datablock)dsBlocks.elementAt(i)).getValues();
       }


       // clear out the datablocks from the current calcset
       dataBlocks.setSize(0);
       dataBlocks.ensureCapacity(count);


       // reset the calcroutines
       for (int i = 0; i<calcs.length; i++) {
	 // Each routine receives the full history first. convertDatasetBlock then asks for rows by
	 // index.
	 calcs[i].reset(blks);
       }
       
       // convert the datablocks
       for (int i = 0; i<count; i++) {
	 // i counts marks too, so it remains the row index into blks.
	 Datablock db =
	   convertDatasetBlock((Datablock)dsBlocks.elementAt(i), i);
	 
	 dataBlocks.addElement(db);
       }
     }
   }


   /**
    * Convert a dataset block into calcset values
    * @param db The dataset block to convert
    */
   private Datablock convertDatasetBlock(Datablock db) {
     // -1 selects the live path, where routines work from the block's own values.
     return convertDatasetBlock(db, -1);
   }


   /**
    * Internal method to convert a dataset block to a datablock for the calcset
    * and change it to the corresponding underlying datablock state.  This
    * method really exists because the calcroutines think they've been given
    * a stream, but they've really been given a seek. When they're given the
    * seek, reset() is called, then next() is called through pBlockNum, and a
    * new datablock object is returned.
    * @param db Datablock from the dataset
    * @param pBlockNum If != -1, the block number to use within a preset stream
    * @return a new block containing the calculated values
    */
   private Datablock convertDatasetBlock(Datablock db, int pBlockNum) {
     if (db.getType() == Datablock.DATA) {
       // One slot for the timestamp plus one per calc routine. For example, three calcs give four
       // floats.
       float vals2[] = new float[calcs.length + 1];
       float vals[] = db.getValues();

       vals2[0] = vals[0]; 
       
       for (int i = 0; i<calcs.length; i++) {
	 if (pBlockNum == -1) {
	   vals2[i+1] = calcs[i].next(vals);
	 } else {
	   vals2[i+1] = calcs[i].next(pBlockNum);
	 }
       }
       return new Datablock(vals2);
     } else {
       // nothing to convert for a mark
       return new Datablock(db.getMarkText());
     }
   }
   

  /**
   * Get the Vector of datablocks
   */
  public Vector getDatablocks() {
    return dataBlocks;
  }
  

  /** 
   * Fire an CalcsetEvent
   * @param pId The event id
   */
  protected void fireCalcsetEvent(int pId) {
    fireCalcsetChanged( new CalcsetEvent(this, pId) );
  }


  /**
   * Fire the given CalcsetEvent to all listeners. The event's code determines
   * which calcsetXXX() method a listener should have called.
   * @param pEvent The CalcsetEvent to distribute
   */
  protected void fireCalcsetChanged(CalcsetEvent pEvent) {
    Object[] listeners = listenerList.getListenerList();
    // EventListenerList stores class and listener in alternating slots. Walking from the end
    // notifies the most recently added listener first.
    for (int i = listeners.length-2; i>=0; i-=2) {
      if (listeners[i]==CalcsetListener.class) {
	((CalcsetListener)listeners[i+1]).calcsetChanged(pEvent);
      }
    }
  }


  /**
   * Protected constructor for our singleton pattern
   */
  protected Calcset() {
    // Empty arrays let lookups and conversions run before any TOC arrives.
    descs = new DisplayDesc[0];
    calcs = new CalcRoutine[0];


    // listen to the dataset
    Dataset.getInstance().addDatasetListener(this);
  }
}
