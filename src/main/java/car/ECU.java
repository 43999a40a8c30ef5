/*
 * Connects to an engine control unit over a serial port or a TCP socket on localhost, asks which
 * features it supports, and then reads and writes its calibration tables as small blocks of
 * memory. setOnline opens the link on demand, and most getters and setters call it first; the
 * setup reply gives each reported capability a memory address counting up from 0xe0. Tables that
 * are read or written are kept in per-table caches, which can also be filled from a saved file.
 * While loadedData is true the caches hold the file's contents and live reads do not overwrite
 * them. Changes to the connection, the streams and the data are announced to ECUListener objects
 * through fireECUEvent.
 */
package car;

import data.Environment;

import event.ECUEvent;
import event.ECUListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.swing.event.EventListenerList;

public class ECU {

	// For fuel table 0x01
	public static final int NULL_CAPABILITY_MASK = 0;
	/**
	 * Each feature has two numbers. The ID is the byte the ECU lists in its setup reply, and the
	 * MASK is the bit setOnline sets in capabilities for it. The mask for ID n is 1 << (n - 1): ID
	 * 0x05 gives 0x10 and ID 0x0E gives 0x2000. fetchAll and getCacheMask work from masks only,
	 * while the setup switch works from IDs.
	 */
	public static final int FUEL_TABLE_V1_CAPABILITY_MASK = 0x01;
	public static final int FUEL_TABLE_V1_CAPABILITY_ID = 0x01;
	
	// For ignition advance table 0x02
	public static final int IGN_TABLE_V1_CAPABILITY_MASK = 0x02;
	public static final int IGN_TABLE_V1_CAPABILITY_ID = 0x02;
	
	// For adjustable fan control 0x03
	public static final int FAN_CONTROL_V1_CAPABILITY_MASK = 0x04;
	public static final int FAN_CONTROL_V1_CAPABILITY_ID = 0x03;

	// For adjustable rpm limits 0x04
	public static final int RPM_CONTROL_V1_CAPABILITY_MASK = 0x08;
	public static final int RPM_CONTROL_V1_CAPABILITY_ID = 0x04;

	// Logger capability 0x05
	// For the miscellaneous table of ECU tools
	public static final int MISC_TOOLS_V1_CAPABILITY_MASK = 0x10;
	public static final int MISC_TOOLS_V1_CAPABILITY_ID = 0x05;

	// MAF Compensation 0x06
	public static final int MAF_COMP_V1_CAPABILITY_MASK = 0x20;
	public static final int MAF_COMP_V1_CAPABILITY_ID = 0x06;	

	// ALS table 0x07
	public static final int ALS_V1_CAPABILITY_MASK = 0x40;
	public static final int ALS_V1_CAPABILITY_ID   = 0x07;
	
	// Adjustable rpm limits, version 2 0x08
	public static final int RPM_CONTROL_V2_CAPABILITY_MASK = 0x80;
	public static final int RPM_CONTROL_V2_CAPABILITY_ID   = 0x08;
	
	// Speed Density: RAM VE table mappings + 0x09
	public static final int SPEED_DENSITY_V1_CAPABILITY_MASK = 0x100;
	public static final int SPEED_DENSITY_V1_CAPABILITY_ID   = 0x09;

	// Dash inputs programming - 0x0A
	public static final int DASH_V1_CAPABILITY_MASK = 0x200;
	public static final int DASH_V1_CAPABILITY_ID   = 0x0A;

	// TPS programming - 0x0B
	public static final int TPS_V1_CAPABILITY_MASK = 0x400;
	public static final int TPS_V1_CAPABILITY_ID   = 0x0B;
	
	// Misc bits 0x0C
	public static final int MISC_BITS_V1_CAPABILITY_MASK = 0x800;
	public static final int MISC_BITS_V1_CAPABILITY_ID   = 0x0c; 
	
	// Knock 0x0D
	public static final int KNOCK_V1_CAPABILITY_MASK = 0x1000;
	public static final int KNOCK_V1_CAPABILITY_ID	 = 0x0d;
	
	// N2O 0x0E
	public static final int N2O_V1_CAPABILITY_MASK = 0x2000;
	public static final int N2O_V1_CAPABILITY_ID	 = 0x0E;
	

	/**
	 * Values setOnline stores in ecuID from the first byte of the setup reply; NULL_ECU_ID means
	 * no connection and no loaded file.
	 */
	public static final int NULL_ECU_ID = 0x00;
	public static final int ECU_95_V1_ID = 0x01;
	public static final int ECU_95_V2_ID = 0x02;
	
	/**
	 * Marks an unknown serial version in serialVer and loaded_serialVer until a setup reply or a
	 * loaded file supplies one.
	 */
	public static final int NULL_SERIAL_VER = 0xffff;
	
	/*
	//Misc bit definitions
	; M0:
	;
	; - EVAPSOLENOID
	; - FuelPump Enable (active LOW) (Active HIGH when DFCO Active)
	; - AFC Disabled (TCI) (AFC_EN)
	; -
	; - EGRSOLENOID
	; - WGSOLENOID
	; -
	; -
	;
	*/

	public static final int EVAP_SOLENOID_MISC_MASK = 0x01;
	public static final int FUEL_PUMP_MISC_MASK =     0x02;
	public static final int FPR_SOLENOID_MISC_MASK =  0x04;
	public static final int EGR_SOLENOID_MISC_MASK =  0x10;
	public static final int WG_SOLENOID_MISC_MASK =   0x20;
	
	
	//Flag bit definitions
	//
	//F0:
	//
	//ESD_MDPON : EVAPActive (mdp filter active)
	//ESD_ACKN :  EGRAckn (temp thresh and RPM window satisfied)
	//ESD_NOMISFIRE : MisfireActive (open loop for % of time)
	//IDS_FTDEL : Fueltrimactive (open loop and !ESD_ACKN)
	//TORQ_OK :   TransActive (standing still, !brake, !cal)
	// -
	// -
	// -
	
	//F1:
	//
	//ESD_LAMBDA : 02CatActive (Warmedup, !decel, open loop, delay)
	//ESD_CL :   Closed Loop (!open loop)
	//IDS_EGO :  IdleAC Stat flag?  Not sure what this one is for
	//IDS_IAC :  Idle Stat flag?  Not sure what this one is for
	// - 
	// -
	// -
	// -

	public static final int EVAP_EGR_MDP_MASK  =      0x01;
	public static final int O2_CAT_MASK        =      0x02;
	public static final int MISFIRE_MASK  =           0x04;
	
	// (open loop and !ESD_ACKN)
	public static final int FUELTRIM_MASK =           0x08;
	public static final int TRANS_MASK  = 	          0x10;
	
	// !open loop
	public static final int CLOSED_LOOP_MASK =        0x20;
	public static final int IDLE_MASK        =        0x40;
	

	/**
	 * Version number writeData puts into every saved file; _readData copies the file's value into
	 * loaded_versionInd without checking it.
	 */
	protected static int LATEST_VERSION_IND = 0x01;
	protected static int magicNum = 85132295;  // Written at the start of saved ecu files.


	/**
	 * resetLoadedData sets this and fetchAll clears it first thing. While it is set,
	 * setOnline(true) on a link that is already open refetches every table when
	 * Environment.getAutoECUCache() allows it. That refills caches emptied when a loaded file is
	 * discarded.
	 */
	boolean doFetch = false;	
	protected SerialPort port = null;
	protected Socket socket = null;


	protected int versionInd = LATEST_VERSION_IND;
	
	/**
	 * Bitwise OR of the *_CAPABILITY_MASK values the live ECU reported. It is 0 whenever the link
	 * is closed, because closePorts resets it.
	 */
	protected int capabilities = 0;
	protected int ecuID = NULL_ECU_ID;
	protected int serialVer = NULL_SERIAL_VER;
	

	/**
	 * Per-table caches; null means nothing is cached. With a live ECU they hold the last table
	 * read or successfully written. After a load they hold the file's tables, and only another
	 * load or resetLoadedData replaces or clears them.
	 */
	protected int cachedIgnAdvTable[] = null;
	protected int cachedFuelTable[] = null;
	protected int cachedMAFCompTable[] = null;	
	protected int cachedSDTable[] = null;
	/**
	 * Single-value cache for the fan/misc control byte; -1 does the job null does for the array
	 * caches.
	 */
	protected int cachedFanBits = -1;
	protected int cachedRPMTable[] = null;
	protected int cachedTPSTable[] = null;
	protected int cachedKnockTable[] = null;
	protected int cachedN2OTable[] = null;
	protected int cachedALSTable[] = null;
	protected int cachedDashTable[] = null;
	protected int cachedMiscTools[] = null;
	
	/**
	 * True after readData read a file that holds table data. It switches capability checks, ID
	 * queries and caching over to the loaded_* fields and the caches filled from the file.
	 */
	protected boolean loadedData = false;
	/**
	 * Header values from the last loaded file; they are only read while loadedData is true.
	 */
	protected int loaded_versionInd = LATEST_VERSION_IND;
	protected int loaded_capabilities = 0;
	protected int loaded_ecuID = NULL_ECU_ID;
	protected int loaded_serialVer  = NULL_SERIAL_VER;
	
	/**
	 * Memory addresses assigned from the setup reply; -1 means the ECU did not report the feature
	 * or the link is closed.
	 */
	protected int ignAdvTblAddr = -1;
	protected int fuelTblAddr = -1;
	protected int fanCtlAddr = -1;
	protected int rpmTblAddr = -1;
	protected int miscToolsAddr = -1;
	protected int mafCompTblAddr = -1;
	protected int alsTblAddr = -1;
	protected int sdTblAddr = -1;
	protected int tempTblAddr = -1;
	protected int dashTblAddr = -1;
	protected int tpsTblAddr = -1;
	protected int knockTblAddr = -1;
	protected int n2oTblAddr = -1;
	
	/**
	 * Command streams for the open link. Each connect replaces both and closePorts sets them to
	 * null, so listeners attached through the add*CmdListener methods belong to one connection
	 * only.
	 */
	protected ECUCmdInputStream eis = null;
	protected ECUCmdOutputStream eos = null;
	
	/** Listeners registered so far, to avoid adding one twice. */
	Vector cloneList = new Vector();
	/** Used for multicaster and event listeners */
	EventListenerList listenerList = new EventListenerList();




	/**
	 * Opens or closes the link, and is the entry point nearly every other method calls first. It
	 * is synchronized, and the re-entrant call from fetchAll finds the link already open and skips
	 * setup. Calling it with true on an open link does no I/O unless doFetch requests a refetch;
	 * calling it with false on a closed link does nothing.
	 */
	public synchronized void setOnline( boolean online )
										 throws IOException {
		
		boolean ecuOnline = false;
		// Decided before connecting: tables are fetched automatically only when auto caching is on
		// and no file is loaded, so live reads never overwrite a loaded file's caches.
		boolean tmpFetch = Environment.getAutoECUCache() && (!loadedData);

		/** try to open connection to ecu here */
		if ( online && !isOpen() ) {

			String portID = Environment.getPortID();
			if ( portID == null ) {
				throw new IOException( "Unable to find a valid CommPort" );
			}

			// A port ID that parses as an integer, such as "5000", is used as a TCP port on
			// localhost. Any other string, such as a serial device name, is looked up as a comm
			// port.
			int socketNum = -1;
			try {
				socketNum = Integer.parseInt(portID);
			} catch ( NumberFormatException e ) {
				socketNum = -1;
			}

			if ( socketNum != -1 ) {

				openSocket( socketNum );

			} else {

				CommPortIdentifier commID = null;
			
				try {
					// Any failure to find the port, including errors thrown by the comm library,
					// is rethrown as an IOException so callers handle a single exception type.
					commID = CommPortIdentifier.getPortIdentifier( portID );
				} catch ( Throwable e ) {
					throw new IOException( e.toString() );
				}

				openCommPort( commID );
			}

			try {

				// setup command
				ECUCmd cmd = new ECUCmd( ECUCmd.SETUPID );

				boolean ioSuccess = false;
				// Makes up to three attempts, swallowing each failure and pausing a random time
				// under two seconds. One last attempt follows, and its exception goes to the
				// caller.
				for ( int i = 0; !ioSuccess && ( i < 3 ); ++i ) {
					try {
						cmd = eos.writeCmd( cmd );
						ioSuccess = true;
					} catch ( Throwable e ) {
						try {
							Thread.sleep( (long)( Math.random() * 2000 ) );
						} catch ( Throwable e2 ) {
							// do nothing.
						}
					}
				}

				// last chance
				if ( !ioSuccess ) {
					cmd = eos.writeCmd( cmd );
				}
				
				// A null reply means nothing answered. It counts as a failed setup, so the finally
				// block closes the link.
				if ( cmd == null ) {
					throw new IOException( "No response received from setup" );
				}
			
				int length = cmd.getLength();
				if ( length < 1 ) {
					throw new IOException( "Invalid response received from setup" );
				}
			
				// Byte 0 of the reply is the ECU ID, bytes 1 and 2 are a big-endian serial
				// version, and every later byte is a capability ID. For reply 02 01 05 01 02 04:
				// the ID is 2 and the serial version is 1*0x100+5 = 261. Fuel sits at 0xe0,
				// ignition at 0xe1 and RPM v1 at 0xe2, so capabilities = 0x01|0x02|0x08 = 0x0B.
				ecuID = cmd.getData( 0 );
				serialVer = ( cmd.getData( 1 ) * 0x100 ) + cmd.getData( 2 );

				// each capability id maps to the next address starting at 0xe0
				int addr = 0;
				// addr advances for every capability byte, including IDs the switch does not know.
				// An unknown ID therefore still takes one address slot, and the features after it
				// keep their positions.
				for ( int i = 3; i < length; ++i, ++addr ) {
					
					int data = cmd.getData( i );
					
					switch ( data ) {
					case FUEL_TABLE_V1_CAPABILITY_ID:
						capabilities |= FUEL_TABLE_V1_CAPABILITY_MASK;
						this.fuelTblAddr = ( 0xe0 + addr );
						break;
					case IGN_TABLE_V1_CAPABILITY_ID:
						capabilities |= IGN_TABLE_V1_CAPABILITY_MASK;
						this.ignAdvTblAddr = ( 0xe0 + addr );
						break;
					case FAN_CONTROL_V1_CAPABILITY_ID:
						capabilities |= FAN_CONTROL_V1_CAPABILITY_MASK;
						this.fanCtlAddr = ( 0xe0 + addr );
						break;
					case RPM_CONTROL_V1_CAPABILITY_ID:
						capabilities |= RPM_CONTROL_V1_CAPABILITY_MASK;
						this.rpmTblAddr = ( 0xe0 + addr );
						break;						
					case MISC_TOOLS_V1_CAPABILITY_ID:
						capabilities |= MISC_TOOLS_V1_CAPABILITY_MASK;
						this.miscToolsAddr = ( 0xe0 + addr );
						break;
					case MAF_COMP_V1_CAPABILITY_ID:
						capabilities |= MAF_COMP_V1_CAPABILITY_MASK;
						this.mafCompTblAddr = ( 0xe0 + addr );
						break;						
					case ALS_V1_CAPABILITY_ID:
						capabilities |= ALS_V1_CAPABILITY_MASK;
						this.alsTblAddr = ( 0xe0 + addr );
						break;						
			
					// Both RPM versions share rpmTblAddr; _getRPMTable and _setRPMTable choose the
					// byte layout from which mask bit is set.
					case RPM_CONTROL_V2_CAPABILITY_ID:
						capabilities |= RPM_CONTROL_V2_CAPABILITY_MASK;
						this.rpmTblAddr = ( 0xe0 + addr );
						break;
					case SPEED_DENSITY_V1_CAPABILITY_ID:
						capabilities |= SPEED_DENSITY_V1_CAPABILITY_MASK;
						this.sdTblAddr = ( 0xe0 + addr );
						break;
					case DASH_V1_CAPABILITY_ID:
						capabilities |= DASH_V1_CAPABILITY_MASK;
						this.dashTblAddr = ( 0xe0 + addr );
						break;
					case TPS_V1_CAPABILITY_ID:
						capabilities |= TPS_V1_CAPABILITY_MASK;
						this.tpsTblAddr = ( 0xe0 + addr );
						break;	
					// Misc bits are stored at fanCtlAddr, which is why the fan, CAS and misc-bits
					// accessors all go through the same single byte.
					case MISC_BITS_V1_CAPABILITY_ID:
						capabilities |= MISC_BITS_V1_CAPABILITY_MASK;
						this.fanCtlAddr = ( 0xe0 + addr );
						break;			
					case KNOCK_V1_CAPABILITY_ID:
						capabilities |= KNOCK_V1_CAPABILITY_MASK;
						this.knockTblAddr = (0xe0 + addr);
						break;
					case N2O_V1_CAPABILITY_ID:
						capabilities |= N2O_V1_CAPABILITY_MASK;
						this.n2oTblAddr = (0xe0 + addr);
						break;
					} // switch
				} // for

				// fetchAll calls setOnline again. That inner call finds the link open, and because
				// fetchAll has already cleared doFetch, it does not start a second fetch.
				if ( tmpFetch ) {
					fetchAll();
				}
				
				// Reached only when setup and any fetch succeeded. An exception above leaves this
				// false, so the finally block closes the link, resets capabilities and fires
				// OFFLINE rather than ONLINE.
				ecuOnline = true;
			} finally {
				// close the ports again if the setup failed.
				if ( !ecuOnline ) {
					closePorts();
				}
			}

			// connected
			fireECUEvent( ECUEvent.ONLINE );
		}

		/** do we need to close an existing connection here. */
		else if ( !online && isOpen() ) {
			// Closing fires OFFLINE and clears capabilities and addresses; the caches survive only
			// when a file is loaded.
			closePorts();
		}
		
		/** This allows us to update the cached tables after reading block.*/
		if ( online && doFetch && tmpFetch ) {
			// Handles a refetch that resetLoadedData requested while the link was already open.
			// After a fresh connect, fetchAll above has already cleared doFetch, so the tables are
			// not read twice.
			fetchAll();
		}
	}




	/**
	 * Fills the cache for every feature the live ECU reports by calling the public getters; these
	 * go to the ECU only where the cache is still null. mask starts at 0x01 and shifts left until
	 * the bit drops off the int (0x80000000 << 1 == 0), so all 32 bits are tried and bits without
	 * a case are ignored.
	 */
	public void fetchAll() throws IOException {
		// no need to keep this true anymore, once we make
		// it here.
		this.doFetch = false;
		
		// Makes sure the link is open; with doFetch already false, this call cannot recurse back
		// into fetchAll.
		setOnline( true );

		int mask = 0x01;
		while ( mask != 0 ) {
			
			if ( hasECUCapability( mask ) ) {
				switch ( mask ) {
				case FUEL_TABLE_V1_CAPABILITY_MASK:
					getFuelTable();
					break;
				case IGN_TABLE_V1_CAPABILITY_MASK:
					getIgnAdvTable();
					break;
				case FAN_CONTROL_V1_CAPABILITY_MASK:
					getFanControlBits();
					break;
				// Both RPM bits lead to getRPMTable; when both are set, the second call just
				// returns the cached copy.
				case RPM_CONTROL_V1_CAPABILITY_MASK:
				case RPM_CONTROL_V2_CAPABILITY_MASK:	
					getRPMTable();
					break;
				case MISC_TOOLS_V1_CAPABILITY_MASK:
					getMiscTools();
					break;
				case MAF_COMP_V1_CAPABILITY_MASK:
					getMAFCompTable();
					break;
				case ALS_V1_CAPABILITY_MASK:
					getALSTable();
					break;
				case SPEED_DENSITY_V1_CAPABILITY_MASK:
					getSDTable();
					break;
				case TPS_V1_CAPABILITY_MASK:
					getTPSTable();
					break;
				case DASH_V1_CAPABILITY_MASK:
					getDashTable();
					break;
				// Fan control and misc bits share one cached byte, so when both are reported the
				// second call is served from the cache.
				case MISC_BITS_V1_CAPABILITY_MASK:
					getFanControlBits();
					break;
				case KNOCK_V1_CAPABILITY_MASK:
					getKnockTable();
					break;
				case N2O_V1_CAPABILITY_MASK:
					getN2OTable();
					break;
				default:
					break;
				} // switch
			} // if
			
			mask = ( mask << 1 );
		} // while


	}


	/**
	 * Stops the input stream's reader, then closes the command streams, the serial port and the
	 * socket in that order. The finally block runs even if a close throws, so the handles are
	 * always nulled, capabilities reset and OFFLINE fired; the close error still reaches the
	 * caller afterwards.
	 */
	void closePorts() throws IOException {
		// close down I/O streams.
		try {
			if ( eis != null ) {
				eis.requestStop();
				eis.close();
			}

			if ( eos != null ) {
				eos.close();
			}

			if ( port != null ) {
				port.close();
			}

			// The isClosed check skips a socket that is already closed; both directions are shut
			// down before close.
			if ( socket != null && !socket.isClosed() ) {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			}
		}
		finally {

			port = null;
			socket = null;
			eis = null;
			eos = null;			
			
			resetECUCapabilities();

			// disconnected
			fireECUEvent( ECUEvent.OFFLINE );		
		}
	}



	/**
	 * Forgets everything learned from the last setup reply. The caches are kept while a file is
	 * loaded, because then they hold file data, not data read over this connection.
	 */
	protected void resetECUCapabilities() {

		capabilities = 0;
		ecuID = NULL_ECU_ID;
		serialVer = NULL_SERIAL_VER;

		if ( !loadedData ) {
			resetCacheTables();
		}

		// reset addresses
		ignAdvTblAddr = -1;
		fuelTblAddr = -1;
		fanCtlAddr = -1;
		rpmTblAddr = -1;
		miscToolsAddr = -1;
		mafCompTblAddr = -1;
		alsTblAddr = -1;
		sdTblAddr = -1;
		tempTblAddr = -1;
		dashTblAddr = -1;
		tpsTblAddr = -1;
		knockTblAddr = -1;
		n2oTblAddr = -1;
	}



	/**
	 * Clears every table cache and puts the fan byte back to its -1 marker.
	 */
	protected void resetCacheTables() {
		cachedIgnAdvTable = null;
		cachedFuelTable = null;
		cachedMAFCompTable = null;
		cachedSDTable = null;
		cachedFanBits = -1;
		cachedRPMTable = null;
		cachedTPSTable = null;
		cachedKnockTable = null;
		cachedN2OTable = null;
		cachedALSTable = null;
		cachedDashTable = null;
		cachedMiscTools = null;
	}


	/** reset the ecu variables */
	public void resetLoadedData() {
		
		// Caches are dropped only if they came from the file; live caches stay valid for the ECU
		// that is currently connected.
		if ( loadedData ) {
			resetCacheTables();
		}
		
		loaded_versionInd = LATEST_VERSION_IND;
		loaded_capabilities = 0;
		ecuID = NULL_ECU_ID;
		loaded_ecuID = NULL_ECU_ID;
		loaded_serialVer = NULL_SERIAL_VER;
		
		loadedData = false;
		// Makes the next setOnline(true) refill the caches from the ECU when automatic caching is
		// on.
		doFetch = true;
		
		// data reset
		fireECUEvent( ECUEvent.RESETDATA );
	}



	public boolean isOnline() {
		return isOpen();
	}


	public boolean isLoadedData() {
		return loadedData;
	}


	/**
	 * Answers from the file header while a file is loaded. Otherwise it opens the link if needed,
	 * so the value comes from the setup reply.
	 */
	public int getECUID() throws IOException {
		
		if ( loadedData ) {
			return loaded_ecuID;
		}
		
		setOnline( true );
		return ecuID;
	}
	
	
	
	public int getSerialVer() throws IOException {
		if ( loadedData ) {
			return loaded_serialVer;
		}

		setOnline( true );
		return serialVer;
	}
	
	
	/**
	 * Makes the same choice as getSerialVer but never touches the link, so it returns
	 * NULL_SERIAL_VER when offline with no file loaded.
	 */
	public int checkSerialVer() {
		return loadedData ? loaded_serialVer : serialVer;
	}


	/** Query ECU for supported capability
	 * @param capabilityMask Capability to query for.
	 * @return true if capability supported by ECU.
	 */
	public boolean hasECUCapability( int capabilityMask ) throws IOException {
		// Connects first, so this can throw rather than return false. A mask with several bits is
		// true if any one of them is reported.
		setOnline( true );

		int result = ( this.capabilities & capabilityMask );
		return result != 0;
	}

	/** Query ECU for supported capability
	 * @param capabilityMask Capability to query for.
	 * @param fallback value returned if ECU is offline
	 * @return true if capability supported by ECU. fallback if ECU is offline
	 */	
	public boolean hasECUCapability( int capabilityMask, boolean fallback ) {
		// Does not connect: while the link is closed, the caller's fallback is returned unchanged.
		if ( !isOnline() )
			return fallback;

		return ( this.capabilities & capabilityMask ) != 0;
	}

	/** Query ECU for supported read capability.
	 * @param capabilityMask Capability to query for.
	 * @return true if capability is read supported by ECU.
	 */
	public boolean hasReadCapability( int capabilityMask ) throws IOException {

		// While a file is loaded, only its saved capability bits count, and this branch never
		// opens the link.
		if ( loadedData ) {
			int result = ( this.loaded_capabilities & capabilityMask );
			return result != 0;
		}

		setOnline( true );
		int result = ( this.capabilities & capabilityMask );
		return result != 0;
	}

	/** Query ECU for supported read capability.
	 * @param capabilityMask Capability to query for.
	 * @param fallback value returned if ECU is offline
	 * @return true if capability is read supported by ECU.
	 */
	public boolean hasReadCapability( int capabilityMask, boolean fallback ) {

		if ( loadedData ) {
			int result = ( this.loaded_capabilities & capabilityMask );
			return result != 0;
		}

		// No file is loaded, so this falls back to the live check, which does not connect.
		return hasECUCapability( capabilityMask, fallback );
	}

	/**
	 * Gate used by every table getter. With a file loaded it checks the file's capability bits and
	 * throws NotLoadedException if they are missing. Otherwise it connects and throws
	 * NotSupportedException if the ECU lacks every bit of mask.
	 */
	void checkReadCapability( int mask ) throws IOException {
		
		if ( loadedData ) {

			int result = ( this.loaded_capabilities & mask );
			if ( result == 0 ) {
				throw new NotLoadedException( "Not in loaded file.  Close file to access ECU." );
			}
		}
		
		else {
			// default check if online
			checkECUCapability( mask );
		}
	}



	/**
	 * Always opens the link. A mask of several bits passes when any one is set: mask 0x88 with
	 * capabilities 0x0B passes through bit 0x08.
	 */
	void checkECUCapability( int mask ) throws IOException {
		// default check if online
		setOnline( true );

		int result = ( this.capabilities & mask );
		if ( result == 0 ) {
			throw new NotSupportedException( "Operation not supported by ECU." );
		}
	}



	/**
	 * Gate used by every table setter. The live ECU must support the feature even when a file is
	 * loaded, and the file must then come from an ECU with the same bits within mask. For the RPM
	 * mask 0x88, a file with 0x80 and an ECU with 0x08 give 0x08 != 0x80 and an
	 * IncompatibleException, since the two versions use different byte layouts.
	 */
	void checkWriteCapability( int mask ) throws IOException {
		
		// default check if online
		checkECUCapability( mask );

		if ( !loadedData ) {
			return;
		}

		if ( ( this.capabilities & mask ) != ( this.loaded_capabilities & mask ) ) {
			throw new IncompatibleException( "Loaded data not compatible with ECU" );
		}
	}





	/**
	 * Returns a fresh array so callers cannot change a cache through the returned value; a null
	 * table becomes an empty array, never null.
	 */
	static int[] makeCopy( int tbl[] ) {

		int newTbl[] = null;
		if ( tbl == null ) {
			newTbl = new int[0];
		} else {
			newTbl = new int[ tbl.length ];
			System.arraycopy( tbl, 0, newTbl, 0, tbl.length );
		}

		return newTbl;
	}


	/**
	 * Like the other has* methods, this never connects: it returns false while the link is closed
	 * and ignores any loaded file.
	 */
	protected boolean hasFuelTable() {
		if ( !isOpen() ) {
			return false;
		}

		int result = ( this.capabilities & FUEL_TABLE_V1_CAPABILITY_MASK );
		return result != 0;
	}



	/**
	 * Returns the cached table if there is one; otherwise it reads it from the ECU. The finally
	 * block stores the result in the cache only when no file is loaded, and a failed read leaves
	 * the cache empty. The caller always gets a copy.
	 */
	public int[] getFuelTable() throws IOException {

		checkReadCapability( FUEL_TABLE_V1_CAPABILITY_MASK );

		int fuelTable[] = null;
		try {
			if ( cachedFuelTable != null ) {
				fuelTable = cachedFuelTable;
			} else {
				fuelTable = _getFuelTable();
			}
		}
		finally {
			if ( !loadedData ) {
				cachedFuelTable = fuelTable;
			}
		}

		return makeCopy( fuelTable );
	}


	/**
	 * Lets setters skip the ECU write when the new table equals the live cache. It returns true
	 * only when no file is loaded and both arrays are present. Differing lengths are reported as
	 * an internal error rather than as false.
	 */
	boolean checkSameCache( int tblCache[], int newTbl[] ) throws IOException {

		boolean sameFlg = false;
		
		if ( !loadedData && tblCache != null && newTbl != null ) {

			if ( tblCache.length  != newTbl.length ) {
				throw new IOException( "Internal error: Table size mismatch" );
			}

			boolean eqls = true;
			// Stops at the first unequal element, which leaves eqls false.
			for ( int i = 0; eqls && ( i < tblCache.length ); ++i ) {
				eqls = ( tblCache[ i ] == newTbl[ i ] );
			}

			// on early exit will always be false;
			sameFlg = eqls;
		}

		return sameFlg;
	}





	/**
	 * Checks write permission, skips a table equal to the cache, then writes. A copy is cached
	 * only after a successful write. If _setFuelTable throws, newTbl is still null and the cache
	 * is cleared, so the next getFuelTable reads back what the ECU actually holds. With a file
	 * loaded, the cache keeps the file's table.
	 */
	public void setFuelTable( int fuelTable[] ) throws IOException {

		checkWriteCapability( FUEL_TABLE_V1_CAPABILITY_MASK );

		// don't bother pushing up table if it equals the cache.
		if ( checkSameCache( cachedFuelTable, fuelTable ) ) {
			return;
		}

		int newTbl[] = null;
		try {
			_setFuelTable( fuelTable );
			newTbl = makeCopy( fuelTable );
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData ) {
				cachedFuelTable = newTbl;
			}
		}
	}





	/**
	 * Reads 19 bytes. Byte 0 is skipped, and bytes 1 to 16 have 128 subtracted so they become
	 * signed offsets. Bytes 17 and 18 are copied unchanged, giving 18 values. Raw 144 becomes 16
	 * and raw 112 becomes -16.
	 */
	protected int[] _getFuelTable() throws IOException {

		setOnline( true );
		int vec[] = null;

		if ( ( capabilities & FUEL_TABLE_V1_CAPABILITY_MASK ) != 0 ) {

			Vector temp = getLocs( fuelTblAddr, 19 );
			vec = new int[ 18 ];

			for ( int i = 0; i < 16; ++i ) {
				vec[ i ] = ( ((Integer)temp.elementAt( i + 1 )).intValue() - 128 );
			}

			vec[ 16 ] = ((Integer)temp.elementAt( 17 )).intValue();
			vec[ 17 ] = ((Integer)temp.elementAt( 18 )).intValue();
		}
			
		else {
			throw new IOException( "Unsupported operation: Fuel Table");
		}

		return vec;
	}





	/**
	 * Reverses _getFuelTable: writes 128 as byte 0, then the 16 offsets with 128 added, then the
	 * last two values unchanged. A table that is not exactly 18 long is rejected before anything
	 * is sent.
	 */
	protected void _setFuelTable( int fuelTable[] ) throws IOException {

		setOnline( true );
		if ( ( capabilities & FUEL_TABLE_V1_CAPABILITY_MASK ) != 0 ) {

			if ( fuelTable.length != 18 ) {
				throw new IOException( "Internal error: invalid fuel table" );
			}

			Vector vec = new Vector( 19 );
			vec.addElement( new Integer( 128 ) );

			for ( int i = 0; i < 16; ++i ) {
				vec.addElement( new Integer( fuelTable[ i ]  + 128 ) );
			}

			vec.addElement( new Integer( fuelTable[ 16 ] ) );
			vec.addElement( new Integer( fuelTable[ 17 ] ) );
			setLocs( fuelTblAddr, vec );
		}
		else {
			throw new IOException( "Unsupported operation: Fuel Table" );
		}
	}

	// ****************************************************************************************************************************

	protected boolean hasIgnAdvTable() {
		if ( !isOpen() ) {
			return false;
		}

		int result = ( this.capabilities & IGN_TABLE_V1_CAPABILITY_MASK );
		return ( result != 0 );
	}



	public int[] getIgnAdvTable() throws IOException {

		checkReadCapability( IGN_TABLE_V1_CAPABILITY_MASK );
		
		int ignTable[] = null;
		try {
			if ( cachedIgnAdvTable != null ) {
				ignTable = cachedIgnAdvTable;
			} else {
				ignTable = _getIgnAdvTable();
			}
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData ) {
				cachedIgnAdvTable = ignTable;
			}
		}

		return makeCopy( ignTable );
	}

	

	public void setIgnAdvTable( int ignTable[] ) throws IOException {

		checkWriteCapability( IGN_TABLE_V1_CAPABILITY_MASK );
		
		// don't bother pushing up new table if it equals the cache
		if ( checkSameCache( cachedIgnAdvTable, ignTable ) ) {
			return;
		}

		int newTbl[] = null;
		try {
			_setIgnAdvTable( ignTable );
			newTbl = makeCopy( ignTable );
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData ) {
				cachedIgnAdvTable = newTbl;
			}
		}
	}


	
	/**
	 * Reads 17 bytes, skips byte 0 and returns the other 16 with 128 subtracted, so raw 138 gives
	 * 10.
	 */
	protected int[] _getIgnAdvTable() throws IOException {

		setOnline( true );
		int vec[] = null;
		
		if ( ( capabilities & IGN_TABLE_V1_CAPABILITY_MASK ) != 0 ) {
			
			Vector temp = getLocs( ignAdvTblAddr, 17 );
			vec = new int[ 16 ];

			for ( int i = 0; i < 16; ++i ) {
				vec[ i ] = ( ((Integer)temp.elementAt( i + 1 )).intValue() - 128 );
			}			
		}
		
		else {
			throw new IOException( "Unsupported operation: Ignition Advance Table" );
		}
		
		return vec;
	}



	/**
	 * Writes 128 as the leading byte, then each of the 16 values plus 128; other lengths are
	 * rejected.
	 */
	protected void _setIgnAdvTable( int ignTable[] ) throws IOException {

		setOnline( true );
		if ( ( capabilities & IGN_TABLE_V1_CAPABILITY_MASK ) != 0 ) {

			if ( ignTable.length != 16 ) {
				throw new IOException( "Internal error: invalid ignAdv table" );
			}

			Vector temp = new Vector( 17 );
			temp.addElement( new Integer( 128 ) );
			for ( int i = 0; i < 16; ++i ) {
				temp.addElement( new Integer( ignTable[ i ] + 128 ) );
			}

			setLocs( this.ignAdvTblAddr, temp );
		}
				
		else {
			throw new IOException( "Unsupported operation: Ignition Advance Table" );
		}
	}

	
	/** MAF conversion tables 	*/
	protected boolean hasMAFComp() {
		if ( !isOpen() ) {
			return false;
		}

		int result = ( this.capabilities & MAF_COMP_V1_CAPABILITY_MASK );
		return ( result != 0 );
	}
	
	

	public int[] getMAFCompTable() throws IOException{

		checkReadCapability( MAF_COMP_V1_CAPABILITY_MASK );
		
		int mafCompTable[] = null;
		try {
			if ( cachedMAFCompTable != null ) {
				mafCompTable = cachedMAFCompTable;
			} else {
				mafCompTable = _getMAFCompTable();
			}
		}
		finally {
			if ( !loadedData ) {
				cachedMAFCompTable = mafCompTable;
			}
		}

		return makeCopy( mafCompTable );
		
	}

	public void setMAFCompTable( int[] tbl ) throws IOException {
		
		checkWriteCapability( MAF_COMP_V1_CAPABILITY_MASK );

		// don't bother pushing up table if it equals the cache.
		if ( checkSameCache( cachedMAFCompTable, tbl ) ) {
			return;
		}
		
		int newTbl[] = null;
		try {
			_setMAFCompTable( tbl );
			newTbl = makeCopy( tbl );
		}
		finally {
			if ( !loadedData ) {
				cachedMAFCompTable = newTbl;
			}
		}
	}
	
		
	

	/**
	 * Unlike the fuel and ignition tables, all 9 bytes carry data and there is no leading byte;
	 * each has 128 subtracted.
	 */
	protected int[] _getMAFCompTable() throws IOException {
		
		setOnline( true );
		int vec[] = null;
		
		if ( ( capabilities & MAF_COMP_V1_CAPABILITY_MASK ) != 0 ) {
			
			Vector temp = getLocs( this.mafCompTblAddr, 9 );
			vec = new int[ 9 ];

			for ( int i = 0; i < 9; ++i ) {
				vec[ i ] = ( ((Integer)temp.elementAt( i )).intValue() - 128 );
			}			
		}
		
		else {
			throw new IOException( "Unsupported operation: MAF Comp Table" );
		}
		
		return vec;
	}


	/**
	 * Writes the 9 values plus 128 starting at the table address; other lengths are rejected.
	 */
	protected void _setMAFCompTable( int[] tmpTbl ) throws IOException {

		setOnline( true );
		if ( ( capabilities & MAF_COMP_V1_CAPABILITY_MASK ) != 0 ) {

			if ( tmpTbl.length != 9 ) {
				throw new IOException( "Internal error: invalid MAF Comp table" );
			}

			Vector temp = new Vector( 9 );
			for ( int i = 0; i < 9; ++i ) {
				temp.addElement( new Integer( tmpTbl[ i ] + 128 ) );
			}

			setLocs( this.mafCompTblAddr, temp );
		}

		else {
			throw new IOException( "Unsupported operation: MAF Comp Table" );
		}
	}
	//// End Maf Comp ////	
	

	

	// ***********************************************************************************************************************
	protected boolean hasSD() {
		if ( !isOpen() ) {
			return false;
		}

		int result = ( this.capabilities & SPEED_DENSITY_V1_CAPABILITY_MASK );
		return result != 0;
	}



	public int[] getSDTable() throws IOException {

		checkReadCapability( SPEED_DENSITY_V1_CAPABILITY_MASK );
		
		int table[] = null;
		try {
			if ( cachedSDTable != null ) {
				table = cachedSDTable;
			} else {
				table = _getSDTable();
			}
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData ) {
				cachedSDTable = table;
			}
		}

		return makeCopy( table );
	}





	public void setSDTable( int table[] ) throws IOException {

		checkWriteCapability( SPEED_DENSITY_V1_CAPABILITY_MASK );
		
		// no need to push up table if its the same as the cache.
		if ( checkSameCache( cachedSDTable, table ) ) {
			return;
		}

		int newTbl[] = null;
		try {
			_setSDTable( table );
			newTbl = makeCopy( table );
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData ) {
				cachedSDTable = newTbl;
			}
		}
	}



	/**
	 * Reads 20 bytes. The first 17 are offsets with 128 subtracted, and the last 3 are copied
	 * unchanged; i carries over from the first loop into the second.
	 */
	protected int[] _getSDTable() throws IOException {

		setOnline( true );
		int vec[] = null;
		if ( ( capabilities & SPEED_DENSITY_V1_CAPABILITY_MASK ) != 0 ) {
			
			Vector temp = getLocs( sdTblAddr, 20 );
			vec = new int[ 20 ];

			int i = 0;
			for ( ; i < 17; ++i ) {
				vec[ i ] = ( ((Integer)temp.elementAt( i )).intValue() - 128 );
			}

			for ( ; i < 20; ++i) {
				vec[ i ] = ( ((Integer)temp.elementAt( i )).intValue() );
			}
		}

		else {
			throw new IOException( "Unsupported operation: SD Table" );
		}

		return vec;
	}



	/**
	 * Mirrors _getSDTable by adding 128 to the first 17 entries only; a table of any other length
	 * is rejected.
	 */
	protected void _setSDTable( int table[] ) throws IOException {

		setOnline( true );
		if ( ( capabilities & SPEED_DENSITY_V1_CAPABILITY_MASK ) != 0 ) {

			if ( table.length != 20 ) {
				throw new IOException( "Internal error: invalid SD table" );
			}

			Vector temp = new Vector( 20 );

			int i = 0;
			for ( ; i < 17; ++i ) {
				temp.addElement( new Integer( table[ i ] + 128 ) );
			}

			for (; i < 20; ++i ) {
				temp.addElement( new Integer( table[ i ] ) );
			}

			setLocs( this.sdTblAddr, temp );
		}

		else {
			throw new IOException( "Unsupported operation: SD Table" );
		}
	}


	// *************************************************************************************************************

	protected boolean hasCasControl() {
		// CAS and misc-bits control are other names for the fan control byte: all of these
		// accessors read and write the single byte at fanCtlAddr.
		return ( hasFanControl() || hasMiscBitsControl() );
	}

	public int getCasControlBits() throws IOException {
		return getFanControlBits();
	}

	public void setCasControlBits( int fanBits ) throws IOException {
		setFanControlBits( fanBits );
	}


	protected boolean hasMiscBitsControl() {

		if ( !isOpen() ) {
			return false;
		}

		int result = ( this.capabilities & MISC_BITS_V1_CAPABILITY_MASK );
		return result != 0;
	}

	public int getMiscBitsControl() throws IOException {
		return getFanControlBits();
	}

	public void setMiscBitsControl( int miscBits ) throws IOException {
		setFanControlBits( miscBits );
	}



	protected boolean hasFanControl() {

		if ( !isOpen() ) {
			return false;
		}

		int result1 = ( this.capabilities & FAN_CONTROL_V1_CAPABILITY_MASK );
		int result2 = ( this.capabilities & MISC_BITS_V1_CAPABILITY_MASK );
		return ( result1 != 0 ) || ( result2 != 0 );
	}

	
	public int getFanControlBits() throws IOException {
		return getFanControlBits( true );
	}

	/**
	 * When useLoaded is false and a file is loaded, the cache is bypassed both ways: the byte is
	 * read straight from the ECU and not stored, so the file's value stays in cachedFanBits.
	 * Otherwise the cached byte is used whenever it is not -1.
	 */
	public int getFanControlBits( boolean useLoaded ) throws IOException {

		boolean tmpCache = true;
		if ( loadedData && !useLoaded ) {
			tmpCache = false;
		}
		
		// Either bit is enough, since both features map to the same byte.
		checkReadCapability( FAN_CONTROL_V1_CAPABILITY_MASK | MISC_BITS_V1_CAPABILITY_MASK );

		int fanCtl = -1;
		try {
			if ( ( tmpCache ) && ( cachedFanBits != -1 ) ) {
				fanCtl = cachedFanBits;
			} else {
				fanCtl = _getFanControlBits();
			}
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData && tmpCache ) {
				cachedFanBits = fanCtl;
			}
		}

		return fanCtl;
	}



	/**
	 * Skips the write when the byte equals the live cache. A failed write leaves fanBits at -1,
	 * which clears the cache so the next read goes to the ECU.
	 */
	public void setFanControlBits( int fanControlBits ) throws IOException {

		checkWriteCapability( FAN_CONTROL_V1_CAPABILITY_MASK | MISC_BITS_V1_CAPABILITY_MASK );
		
		// skip the write when the bits equal the cached ones (not for loaded data).
		if ( !this.loadedData && ( cachedFanBits == fanControlBits ) ) {
			return;
		}

		int fanBits = -1;
		try {
			_setFanControlBits( fanControlBits );
			fanBits = fanControlBits;
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData ) {
				cachedFanBits = fanBits;
			}
		}
	}



	protected int _getFanControlBits() throws IOException {

		setOnline( true );
		int cmdByte = -1;
		
		if ( ( ( capabilities & FAN_CONTROL_V1_CAPABILITY_MASK ) != 0 ) ||
			 ( ( capabilities & MISC_BITS_V1_CAPABILITY_MASK  ) != 0 ) ) {
			// Reads the single byte through getLoc8; the misc-bits capability shares this address
			// with fan control.
			cmdByte =  getLoc8( this.fanCtlAddr );
		}

		else {
			throw new IOException( "Unsupported operation: Fan Control" );
		}

		return cmdByte;
	}



	protected void _setFanControlBits( int cmdByte ) throws IOException {

		setOnline( true );
		if ( ( ( capabilities & FAN_CONTROL_V1_CAPABILITY_MASK ) != 0 ) ||
			 ( ( capabilities & MISC_BITS_V1_CAPABILITY_MASK  ) != 0 ) ) {
			setLoc8( this.fanCtlAddr, cmdByte );
		}
			
		else {
			throw new IOException( "Unsupported operation: Fan Control" );
		}
	}

	
	// *****************************************************************************************************
	
	
	protected boolean hasRPMTable() {

		if ( !isOpen() ) {
			return false;
		}

		int result1 = ( this.capabilities & RPM_CONTROL_V1_CAPABILITY_MASK );
		int result2 = ( this.capabilities & RPM_CONTROL_V2_CAPABILITY_MASK );
		return ( result1 != 0 ) || ( result2 != 0 );
	}




	public int[] getRPMTable() throws IOException {

		checkReadCapability( RPM_CONTROL_V1_CAPABILITY_MASK | RPM_CONTROL_V2_CAPABILITY_MASK );
		
		int table[] = null;
		try {
			if ( cachedRPMTable != null ) {
				table = cachedRPMTable;
			}
			else {
				table = _getRPMTable();
			}
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData ) {
				cachedRPMTable = table;
			}
		}

		return makeCopy( table );
	}





	public void setRPMTable( int table[] ) throws IOException {

		checkWriteCapability( RPM_CONTROL_V1_CAPABILITY_MASK | RPM_CONTROL_V2_CAPABILITY_MASK );
		
		// see if we have to push up new table information.
		if ( checkSameCache( cachedRPMTable, table ) ) {
			return;
		}

		int newTbl[] = null;
		try {
			_setRPMTable( table );
			newTbl = makeCopy( table );
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData ) {
				cachedRPMTable = newTbl;
			}
		}
	}





	/**
	 * Version 1 is checked first, so if both bits were set its 5-byte layout would win. Byte 0 is
	 * multiplied by 8, and each following big-endian 16-bit value v becomes 3750000 / v,
	 * truncated. Byte 0 = 100 gives 800, and bytes 0x1D 0x4C (7500) give 500.
	 */
	protected int[] _getRPMTable() throws IOException {

		setOnline( true );
		int vec[] = null;

		if ( ( capabilities & RPM_CONTROL_V1_CAPABILITY_MASK ) != 0 ) {

			Vector temp = getLocs( this.rpmTblAddr, 5 );
			vec = new int[3];
			
			// Get rid of magic number math later.
			vec[ 0 ] = ((Integer)temp.elementAt( 0 )).intValue();
			vec[ 1 ] = ( ( ( ( (Integer)temp.elementAt( 1 )).intValue() ) * 0x100 ) +
						 ( ( (Integer)temp.elementAt( 2 )).intValue() ) );
			vec[ 2 ] = ( ( ( ( (Integer)temp.elementAt( 3 )).intValue() ) * 0x100 ) +
						 ( ( (Integer)temp.elementAt( 4 )).intValue() ) );

			vec[ 0 ] = ( vec[ 0 ] * 8 );
			// A raw value of 0 divides to Infinity, and the int cast turns that into
			// Integer.MAX_VALUE.
			vec[ 1 ] = (int)( 3750000 / (float)vec[ 1 ] );
			vec[ 2 ] = (int)( 3750000 / (float)vec[ 2 ] );
		}

		else if ( ( capabilities & RPM_CONTROL_V2_CAPABILITY_MASK ) != 0 ) {

			// Version 2 reads 9 bytes. Byte 0 is multiplied by 8, and three big-endian 16-bit
			// values are converted as in version 1 but rounded: 4096 gives 915.53 + 0.5, which
			// truncates to 916. The last two bytes are copied raw, giving 6 values.
			Vector temp = getLocs( this.rpmTblAddr, 9 );
			vec = new int[6];
			
			// Get rid of magic number math later.
			vec[ 0 ] = ((Integer)temp.elementAt( 0 )).intValue();
			vec[ 1 ] = ( ( ( ( (Integer)temp.elementAt( 1 )).intValue() ) * 0x100 ) +
						 ( ( (Integer)temp.elementAt( 2 )).intValue() ) );
			vec[ 2 ] = ( ( ( ( (Integer)temp.elementAt( 3 )).intValue() ) * 0x100 ) +
						 ( ( (Integer)temp.elementAt( 4 )).intValue() ) );
			vec[ 3 ] = ( ( ( ( (Integer)temp.elementAt( 5 )).intValue() ) * 0x100 ) +
						 ( ( (Integer)temp.elementAt( 6 )).intValue() ) );
			vec[ 4 ] = ( (Integer)temp.elementAt( 7 )).intValue();
			vec[ 5 ] = ( (Integer)temp.elementAt( 8 )).intValue();			

			vec[ 0 ] = ( vec[ 0 ] * 8 );
			vec[ 1 ] = (int)( ( 3750000 / (float)vec[ 1 ] ) + 0.5F );
			vec[ 2 ] = (int)( ( 3750000 / (float)vec[ 2 ] ) + 0.5F );
			vec[ 3 ] = (int)( ( 3750000 / (float)vec[ 3 ] ) + 0.5F );
		}
		
		else {
			throw new IOException( "Unsupported operation: RPM Table" );
		}

		return vec;
	}





	/**
	 * Reverses _getRPMTable. table[0] / 8 uses integer division, so 805 is stored as 100 and reads
	 * back as 800, and a value above 2047 wraps within its byte. Each converted value is split
	 * into a high and a low byte, keeping 16 bits. Inputs below 58 give a quotient above 0xFFFF,
	 * whose upper bits are dropped.
	 */
	protected void _setRPMTable( int table[] ) throws IOException {

		setOnline( true );
		if ( ( capabilities & RPM_CONTROL_V1_CAPABILITY_MASK ) != 0 ) {

			int temp[] = new int[3];
			temp[ 0 ] = ( table[ 0 ] / 8 );
			// Version 1 truncates the quotient, matching the truncation on read; version 2 rounds
			// on both read and write.
			temp[ 1 ] = (int)( 3750000 / (float)table[ 1 ] );
			temp[ 2 ] = (int)( 3750000 / (float)table[ 2 ] );
			
			Vector vec = new Vector( 5 );
			vec.addElement( new Integer( temp[ 0 ] & 0xff ) );
			vec.addElement( new Integer( ( temp[ 1 ] & 0xff00 ) >>> 8 ) );
			vec.addElement( new Integer( temp[ 1 ] & 0xff ) );
			vec.addElement( new Integer( ( temp[ 2 ] & 0xff00 ) >>> 8 ) );
			vec.addElement( new Integer( temp[ 2 ] & 0xff ) );

			setLocs( this.rpmTblAddr, vec );
		}

		else if ( ( capabilities & RPM_CONTROL_V2_CAPABILITY_MASK ) != 0 ) {
			
			int temp[] = new int[6];
			temp[0] = ( table[ 0 ] / 8 );
			temp[1] = (int)( ( 3750000 / (float)table[ 1 ] ) + 0.5F );
			temp[2] = (int)( ( 3750000 / (float)table[ 2 ] ) + 0.5F );
			temp[3] = (int)( ( 3750000 / (float)table[ 3 ] ) + 0.5F );
			temp[4] = table[ 4 ];
			temp[5] = table[ 5 ];

			Vector vec = new Vector( 8 );
			vec.addElement( new Integer( temp[ 0 ] & 0xff ) );
			vec.addElement( new Integer( ( temp[ 1 ] & 0xff00 ) >>> 8 ) );
			vec.addElement( new Integer( temp[ 1 ] & 0xff ) );
			vec.addElement( new Integer( ( temp[ 2 ] & 0xff00 ) >>> 8 ) );
			vec.addElement( new Integer( temp[ 2 ] & 0xff ) );
			vec.addElement( new Integer( ( temp[ 3 ] & 0xff00 ) >>> 8 ) );
			vec.addElement( new Integer( temp[ 3 ] & 0xff ) );
			vec.addElement( new Integer( temp[ 4 ] & 0xff ) );
			vec.addElement( new Integer( temp[ 5 ] & 0xff ) );

			setLocs( this.rpmTblAddr, vec );
		}
		
		else {
			throw new IOException( "Unsupported operation: RPM Table" );
		}
	}
	
	
	//// Dash calibrator/programming /////

	protected boolean hasDashTable() {
		if ( !isOpen() ) {
			return false;
		}

		int result = ( this.capabilities & DASH_V1_CAPABILITY_MASK );
		return result != 0;
	}



	public int[] getDashTable() throws IOException {

		
		checkReadCapability( DASH_V1_CAPABILITY_MASK );
		
		int table[] = null;
		try {
			if ( cachedDashTable != null ) {
				table = cachedDashTable;
			}
			else {
				table = _getDashTable();
			}
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData ) {
				cachedDashTable = table;
			}
		}

		return makeCopy( table );
	}





	public void setDashTable( int table[] ) throws IOException {
		
		
		checkWriteCapability( DASH_V1_CAPABILITY_MASK );
		// see if we have to push up new table information.
		if ( checkSameCache( cachedDashTable, table ) ) {
			return;
		}

		int newTbl[] = null;
		try {
			_setDashTable( table );
			newTbl = makeCopy( table );
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData ) {
				cachedDashTable = newTbl;
			}
		}

	}


	/**
	 * Reads 8 bytes into 6 values: byte 0, two big-endian 16-bit values from bytes 1-2 and 3-4,
	 * and bytes 5 to 7 unchanged. Bytes 0x01 0xF4 give 500.
	 */
	protected int[] _getDashTable() throws IOException {

		
		setOnline( true );
		int vec[] = null;

		if ( ( capabilities & DASH_V1_CAPABILITY_MASK ) != 0 ) {

			Vector temp = getLocs( this.dashTblAddr, 8 );
			vec = new int[6];
			
			// Get rid of magic number math later.
			vec[ 0 ] = ((Integer)temp.elementAt( 0 )).intValue();
			vec[ 1 ] = ( ( ( ( (Integer)temp.elementAt( 1 )).intValue() ) * 0x100 ) +
						 ( ( (Integer)temp.elementAt( 2 )).intValue() ) );
			vec[ 2 ] = ( ( ( ( (Integer)temp.elementAt( 3 )).intValue() ) * 0x100 ) +
						 ( ( (Integer)temp.elementAt( 4 )).intValue() ) );
			vec[ 3 ] = ( (Integer)temp.elementAt( 5 )).intValue() ;
			vec[ 4 ] = ( (Integer)temp.elementAt( 6 )).intValue() ;			
			vec[ 5 ] = ( (Integer)temp.elementAt( 7 )).intValue() ;
		}
		
		else {
			throw new IOException( "Unsupported operation: Dash Table" );
		}

		return vec;
	}





	/**
	 * Splits the same layout back into 8 bytes. Every value is masked, so out-of-range inputs are
	 * cut to their low 8 or 16 bits, not rejected.
	 */
	protected void _setDashTable( int table[] ) throws IOException {

		
		setOnline( true );
		if ( ( capabilities & DASH_V1_CAPABILITY_MASK ) != 0 ) {

			Vector vec = new Vector( 8 );
			vec.addElement( new Integer( table[0] & 0xff ) );
			vec.addElement( new Integer( ( table[1] & 0xff00 ) >>> 8 ) );
			vec.addElement( new Integer( table[1] & 0xff ) );
			vec.addElement( new Integer( ( table[2] & 0xff00 ) >>> 8 ) );
			vec.addElement( new Integer( table[2] & 0xff ) );
			vec.addElement( new Integer( table[3] & 0xff ) );
			vec.addElement( new Integer( table[4] & 0xff ) );
			vec.addElement( new Integer( table[5] & 0xff ) );			

			setLocs( this.dashTblAddr, vec );
		}

		else {
			throw new IOException( "Unsupported operation: Dash Table" );
		}
	}

	
	
	//// TPS calibrator/programming //////////

	protected boolean hasTPSTable() {
		if ( !isOpen() ) {
			return false;
		}

		int result = ( this.capabilities & TPS_V1_CAPABILITY_MASK );
		return result != 0;
	}



	public int[] getTPSTable() throws IOException {

		
		checkReadCapability( TPS_V1_CAPABILITY_MASK );
		
		int table[] = null;
		try {
			if ( cachedTPSTable != null ) {
				table = cachedTPSTable;
			}
			else {
				table = _getTPSTable();
			}
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData ) {
				cachedTPSTable = table;
			}
		}

		return makeCopy( table );
	}





	public void setTPSTable( int table[] ) throws IOException {
		
		
		checkWriteCapability( TPS_V1_CAPABILITY_MASK );
		// see if we have to push up new table information.
		if ( checkSameCache( cachedTPSTable, table ) ) {
			return;
		}

		int newTbl[] = null;
		try {
			_setTPSTable( table );
			newTbl = makeCopy( table );
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData ) {
				cachedTPSTable = newTbl;
			}
		}

	}


	/**
	 * Byte 0 is read as a signed byte and then negated: raw 251 is -5 as signed and is returned as
	 * 5, while raw 10 is returned as -10. Byte 1 has 128 subtracted and byte 2 is unchanged.
	 */
	protected int[] _getTPSTable() throws IOException {

		
		setOnline( true );
		int vec[] = null;

		if ( ( capabilities & TPS_V1_CAPABILITY_MASK ) != 0 ) {

			Vector temp = getLocs( this.tpsTblAddr, 3 );
			vec = new int[3];
			
			// Get rid of magic number math later.
			vec[ 0 ] = ( (Integer)temp.elementAt( 0 )).intValue();		
			
			// first byte is signed
			if(vec[ 0 ] > 127)
				vec[ 0 ] -= 256;
			
			vec[ 0 ] = -vec[ 0 ];
			vec[ 1 ] = ( ((Integer)temp.elementAt( 1 )).intValue() - 128 );
			vec[ 2 ] = ( (Integer)temp.elementAt( 2 )).intValue();
		}
		
		else {
			throw new IOException( "Unsupported operation: TPS Table" );
		}

		return vec;
	}





	/**
	 * Reverses the read: -table[0] & 0xff turns 5 into 251, and (table[1] + 128) & 0xff undoes the
	 * offset.
	 */
	protected void _setTPSTable( int table[] ) throws IOException {

		setOnline( true );
		if ( ( capabilities & TPS_V1_CAPABILITY_MASK ) != 0 ) {

			Vector vec = new Vector( 3 );
			vec.addElement( new Integer( (-table[0]) & 0xff ) );
			vec.addElement( new Integer( (table[1] + 128) & 0xff ) );
			vec.addElement( new Integer( table[2] & 0xff ) );
			
			setLocs( this.tpsTblAddr, vec );
		}

		else {
			throw new IOException( "Unsupported operation: TPS Table" );
		}
	}
	
	//// End TPS calibrator/programming //////////	

	

	// *************************************************************************************************************

	//// Knock table //////////

	protected boolean hasKnockTable() {
		if ( !isOpen() ) {
			return false;
		}
		
		int result = ( this.capabilities & KNOCK_V1_CAPABILITY_MASK );
		return result != 0;
	}



	public int[] getKnockTable() throws IOException{

		checkReadCapability( KNOCK_V1_CAPABILITY_MASK );
		
		int table[] = null;
		try {
			if ( cachedKnockTable != null ) {
				table = cachedKnockTable;
			} else {
				table = _getKnockTable();
			}
		}
		finally {
			if ( !loadedData ) {
				cachedKnockTable = table;
			}
		}

		return makeCopy( table );
	}





	public void setKnockTable( int table[] ) throws IOException {

		checkWriteCapability( KNOCK_V1_CAPABILITY_MASK );

		// don't bother pushing up table if it equals the cache.
		if ( checkSameCache( cachedKnockTable, table ) ) {
			return;
		}

		int newTbl[] = null;
		try {
			_setKnockTable( table );
			newTbl = makeCopy( table );
		}
		finally {
			if ( !loadedData ) {
				cachedKnockTable = newTbl;
			}
		}
	}


	/**
	 * Returns the two bytes unchanged; the Integer elements are unboxed on assignment.
	 */
	protected int[] _getKnockTable() throws IOException {
		
		setOnline( true );
		int vec[] = null;

		if ( ( capabilities & KNOCK_V1_CAPABILITY_MASK) != 0 ) {

			Vector temp = getLocs( this.knockTblAddr, 2 );
			vec = new int[ 2 ];

			vec[ 0 ] = (Integer)temp.elementAt( 0 );
			vec[ 1 ] = (Integer)temp.elementAt( 1 );
		}

		else {
			throw new IOException( "Unsupported operation: Knock Table" );
		}

		return vec;

	}


	/**
	 * Masks each value to its low 8 bits, so 300 is written as 44.
	 */
	protected void _setKnockTable( int table[] ) throws IOException {
		
		setOnline( true );
		if ( ( capabilities & KNOCK_V1_CAPABILITY_MASK ) != 0 ) {

			Vector vec = new Vector( 2 );
			vec.addElement( new Integer( table[ 0 ] & 0xff ) );
			vec.addElement( new Integer( table[ 1 ] & 0xff ) );

			setLocs( this.knockTblAddr, vec );
		}

		else {
			throw new IOException( "Unsupported operation: Knock Table" );
		}
	}	
	
	/**** N2O table ****/

	protected boolean hasN2OTable() {
		if ( !isOpen() ) {
			return false;
		}
		
		int result = ( this.capabilities & N2O_V1_CAPABILITY_MASK );
		return result != 0;
	}

	public int[] getN2OTable() throws IOException{
		return getN2OTable( true );
	}
	

	/**
	 * When includeLoaded is false and a file is loaded, this reads the ECU's current table without
	 * using or replacing the cached file table, as getFanControlBits(false) does.
	 */
	public int[] getN2OTable( boolean includeLoaded ) throws IOException{

		boolean tmpCache = true;
		if ( loadedData && !includeLoaded ) {
			tmpCache = false;
		}
		
		checkReadCapability( N2O_V1_CAPABILITY_MASK );
		
		int table[] = null;
		try {
			if ( tmpCache && cachedN2OTable != null ) {
				table = cachedN2OTable;
			} else {
				table = _getN2OTable();
			}
		}
		finally {
			if ( !loadedData && tmpCache ) {
				cachedN2OTable = table;
			}
		}

		return makeCopy( table );
	}
	
	
	public void setN2OTable( int table[] ) throws IOException {

		checkWriteCapability( N2O_V1_CAPABILITY_MASK );

		// don't bother pushing up table if it equals the cache.
		if ( checkSameCache( cachedN2OTable, table ) ) {
			return;
		}

		int newTbl[] = null;
		try {
			_setN2OTable( table );
			newTbl = makeCopy( table );
		}
		finally {
			if ( !loadedData ) {
				cachedN2OTable = newTbl;
			}
		}
	}
	

	/**
	 * Returns the six bytes unchanged.
	 */
	protected int[] _getN2OTable() throws IOException {
		
		setOnline( true );
		int vec[] = null;

		if ( ( capabilities & N2O_V1_CAPABILITY_MASK) != 0 ) {

			Vector temp = getLocs( this.n2oTblAddr, 6 );
			vec = new int[ 6 ];

			vec[ 0 ] = (Integer)temp.elementAt( 0 );
			vec[ 1 ] = (Integer)temp.elementAt( 1 );
			vec[ 2 ] = (Integer)temp.elementAt( 2 );
			vec[ 3 ] = (Integer)temp.elementAt( 3 );
			vec[ 4 ] = (Integer)temp.elementAt( 4 );
			vec[ 5 ] = (Integer)temp.elementAt( 5 );
		}

		else {
			throw new IOException( "Unsupported operation: N2O Table" );
		}

		return vec;

	}


	/**
	 * Masks each value to 8 bits before sending; there is no other range check.
	 */
	protected void _setN2OTable( int table[] ) throws IOException {
		
		setOnline( true );
		
		if ( ( capabilities & N2O_V1_CAPABILITY_MASK ) != 0 ) {

			// TODO: needs constraint check
			Vector vec = new Vector( 6 );
			vec.addElement( new Integer( table[ 0 ] & 0xff ) );
			vec.addElement( new Integer( table[ 1 ] & 0xff ) );
			vec.addElement( new Integer( table[ 2 ] & 0xff ) );
			vec.addElement( new Integer( table[ 3 ] & 0xff ) );
			vec.addElement( new Integer( table[ 4 ] & 0xff ) );
			vec.addElement( new Integer( table[ 5 ] & 0xff ) );

			setLocs( this.n2oTblAddr, vec );
		}

		else {
			throw new IOException( "Unsupported operation: N2O Table" );
		}
	}	
	// *************************************************************************************************************

	//// ALS calibrator/programming //////////

	protected boolean hasALSTable() {
		if ( !isOpen() ) {
			return false;
		}

		int result = ( this.capabilities & ALS_V1_CAPABILITY_MASK );
		return result != 0;
	}



	public int[] getALSTable() throws IOException {

		checkReadCapability( ALS_V1_CAPABILITY_MASK );
		
		int table[] = null;
		try {
			if ( cachedALSTable != null ) {
				table = cachedALSTable;
			}
			else {
				table = _getALSTable();
			}
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData ) {
				this.cachedALSTable = table;
			}
		}

		return makeCopy( table );
	}





	public void setALSTable( int table[] ) throws IOException {
		
		
		checkWriteCapability( ALS_V1_CAPABILITY_MASK );
		// see if we have to push up new table information.
		if ( checkSameCache( cachedALSTable, table ) ) {
			return;
		}

		int newTbl[] = null;
		try {
			_setALSTable( table );
			newTbl = makeCopy( table );
		}
		finally {
			// only cache when not using loaded data
			if ( !loadedData ) {
				cachedALSTable = newTbl;
			}
		}

	}


	/**
	 * Seven bytes; only index 2 carries the 128 offset, so raw 120 gives -8, and the rest are
	 * returned unchanged.
	 */
	protected int[] _getALSTable() throws IOException {

		
		setOnline( true );
		int vec[] = null;

		if ( ( capabilities & ALS_V1_CAPABILITY_MASK ) != 0 ) {

			Vector temp = getLocs( this.alsTblAddr, 7 );
			vec = new int[7];
			
			// Get rid of magic number math later.
			vec[ 0 ] = (Integer)temp.elementAt( 0 );
			vec[ 1 ] = (Integer)temp.elementAt( 1 );
			vec[ 2 ] = ((Integer)temp.elementAt( 2 )).intValue() - 128;
			vec[ 3 ] = (Integer)temp.elementAt( 3 );
			vec[ 4 ] = (Integer)temp.elementAt( 4 );
			vec[ 5 ] = (Integer)temp.elementAt( 5 );
			vec[ 6 ] = (Integer)temp.elementAt( 6 );	
		}
		
		else {
			throw new IOException( "Unsupported operation: ALS Table" );
		}

		return vec;
	}





	/**
	 * Adds 128 back to index 2 only and masks all seven values to 8 bits.
	 */
	protected void _setALSTable( int table[] ) throws IOException {

		
		setOnline( true );
		if ( ( capabilities & ALS_V1_CAPABILITY_MASK ) != 0 ) {			

			Vector vec = new Vector( 7 );
			vec.addElement( new Integer( table[0] & 0xff ) );
			vec.addElement( new Integer( table[1] & 0xff ) );
			vec.addElement( new Integer( (table[2] + 128) & 0xff ) );
			vec.addElement( new Integer( table[3] & 0xff ) );
			vec.addElement( new Integer( table[4] & 0xff ) );
			vec.addElement( new Integer( table[5] & 0xff ) );
			vec.addElement( new Integer( table[6] & 0xff ) );
			
			setLocs( this.alsTblAddr, vec );
		}

		else {
			throw new IOException( "Unsupported operation: ALS Table" );
		}
	}

	// *************************************************************************************************************

	//// Misc ECU Tool stuff //////////

	protected boolean hasMiscTools() {
		if ( !isOpen() ) {
			return false;
		}
		
		int result = ( this.capabilities & MISC_TOOLS_V1_CAPABILITY_MASK );
		return result != 0;
	}



	public int[] getMiscTools() throws IOException{
		return getMiscTools( true );
	}
	
	/**
	 * Handles includeLoaded the same way getN2OTable does.
	 */
	public int[] getMiscTools( boolean includeLoaded ) throws IOException{

		boolean tmpCache = true;
		if ( loadedData && !includeLoaded ) {
			tmpCache = false;
		}
		
		checkReadCapability( MISC_TOOLS_V1_CAPABILITY_MASK );
		
		int table[] = null;
		try {
			if ( tmpCache && cachedMiscTools != null ) {
				table = cachedMiscTools;
			} else {
				table = _getMiscTools();
			}
		}
		finally {
			if ( !loadedData && tmpCache ) {
				cachedMiscTools = table;
			}
		}

		return makeCopy( table );
	}





	public void setMiscTools( int table[] ) throws IOException {

		checkWriteCapability( MISC_TOOLS_V1_CAPABILITY_MASK );
		
		// don't bother pushing up table if it equals the cache.
		if ( checkSameCache( cachedMiscTools, table ) ) {
			return;
		}

		int newTbl[] = null;
		try {
			_setMiscTools( table );
			newTbl = table;
		}
		finally {
			if ( !loadedData ) {
				cachedMiscTools = newTbl;
			}
		}
	}


	/**
	 * Returns the two bytes at miscToolsAddr unchanged.
	 */
	protected int[] _getMiscTools() throws IOException {
		
		setOnline( true );
		int vec[] = null;

		if ( ( capabilities & MISC_TOOLS_V1_CAPABILITY_MASK) != 0 ) {

			Vector temp = getLocs( this.miscToolsAddr, 2 );
			vec = new int[ 2 ];

			vec[ 0 ] = (Integer)temp.elementAt( 0 );
			vec[ 1 ] = (Integer)temp.elementAt( 1 );
		}

		else {
			throw new IOException( "Unsupported operation: Misc Tools" );
		}

		return vec;

	}


	protected void _setMiscTools( int table[] ) throws IOException {
		
		setOnline( true );
		if ( ( capabilities & MISC_TOOLS_V1_CAPABILITY_MASK ) != 0 ) {

			// TODO: needs constraint check
			Vector vec = new Vector( 2 );
			vec.addElement( new Integer( table[ 0 ] & 0xff ) );
			vec.addElement( new Integer( table[ 1 ] & 0xff ) );

			setLocs( this.miscToolsAddr, vec );
		}

		else {
			throw new IOException( "Unsupported operation: Misc Tools" );
		}
	}

	
	/** returns true if we are currently streaming the ecu. */
	public boolean isStreaming() {

		// False whenever the link is closed, because closePorts sets eis to null.
		if ( eis != null ) {
			return eis.isStreaming();
		}

		return false;
	}


	// lower level commands


	/** Set ECU memory location
	 * @param addr Address of the ECU memory to be modified.
	 * @param data Vector of byte data to write to ECU.  At most 32 bytes are sent.
	 */
	public synchronized void setLocs( int addr, Vector data ) throws IOException {

		// Builds one SETLOCID command: the address, then at most 32 data bytes, so a 40-element
		// Vector sends only its first 32. The value returned by writeCmd is not used.
		setOnline( true );
		// write memory command
		ECUCmd tmpData = new ECUCmd( ECUCmd.SETLOCID );
		tmpData.addAddrBits( addr );

		int sz = 32;
		for ( Enumeration e = data.elements(); ( sz > 0 ) && e.hasMoreElements(); --sz ) {
			tmpData.add8Bits( (Integer)e.nextElement() );
		}

		eos.writeCmd( tmpData );
	}





	/** Set 8bit ECU memory location
	 * @param addr Address of the ECU memory to be modified.
	 * @param val byte to write to ECU.
	 */
	public synchronized void setLoc8( int addr, int val ) throws IOException {
		
		Vector tmp = new Vector( 1 );
		tmp.addElement( new Integer( val ) );
		setLocs( addr, tmp );
	}





	/** Get ECU memory data
	 * @param addr Address of ECU memory to read.
	 * @param numBytes Number of bytes to retrieve.
	 */
	public synchronized Vector getLocs( int addr, int numBytes ) throws IOException {

		// Sends the address and byte count and returns the reply bytes as Integers. A null reply
		// gives an empty Vector. The size follows the reply, not numBytes, so a short reply makes
		// the table readers above throw ArrayIndexOutOfBoundsException when they index past its
		// end.
		setOnline( true );
		// read memory command
		ECUCmd tmpData = new ECUCmd( ECUCmd.GETLOCID );
		tmpData.addAddrBits( addr );
		tmpData.add8Bits( numBytes );

		tmpData = eos.writeCmd( tmpData );
		if ( tmpData == null ) {
			return new Vector();
		}
		
		numBytes = tmpData.getLength();
		Vector returnBytes = new Vector( numBytes );

		for ( int i = 0; i < numBytes; ++i ) {
			returnBytes.addElement( new Integer( tmpData.getData( i ) ) );
		}

		return returnBytes;
	}





	/** Get 8 bits of ECU data
	 * @param addr Address of ECU memory to read.
	 */
	public synchronized int getLoc8( int addr ) throws IOException {
		
		// An empty reply makes elementAt(0) throw ArrayIndexOutOfBoundsException.
		return ( (Integer)getLocs( addr, 1 ).elementAt( 0 ) ).intValue();
	}





	/** Set ECU table
	 * @param data Table of addresses to store in ECU that will hold values of ECU memory
	 *					to be sent to PC during streaming.
	 */
	public synchronized void setTable( Vector data ) throws IOException {

		// Refused while a file is loaded. At most 16 addresses are sent, and the reply is not
		// used.
		if ( isLoadedData() ) {
			throw new InvalidStateException();
		}

		setOnline( true );
		// set table command
		ECUCmd tmpData = new ECUCmd( ECUCmd.SETTABLEID );

		int sz = 16;
		for ( Enumeration e = data.elements(); ( sz > 0 ) && e.hasMoreElements(); --sz ) {
			tmpData.addAddrBits( ((Integer)e.nextElement()).intValue() );
		}
		// send to ecu for ack
		eos.writeCmd( tmpData );
	}



	/** get ecu table */
	public synchronized Vector getTable() throws IOException {

		if ( isLoadedData() ) {
			throw new InvalidStateException();
		}
		
		setOnline( true );
		// get table command
		ECUCmd tmpData = new ECUCmd( ECUCmd.GETTABLEID );
		tmpData = eos.writeCmd( tmpData );

		if ( tmpData == null ) {
			return new Vector();
		}
		
		int numData = tmpData.getLength();
		Vector returnData = new Vector( numData );
		for ( int i = 0; i < numData; ++i ) {
			// When the value from getAddrData(i) is above 0xff, the index advances one extra step,
			// so such a value takes two entries of the reply.
			int addrVal = tmpData.getAddrData( i );
			if ( addrVal > 0xff ) {
				++i;
			}

			returnData.addElement( new Integer( addrVal ) );
		}
	
		return returnData;
	}



	/** Get ECU table base address. */
	public synchronized Vector getBase() throws IOException {

		if ( isLoadedData() ) {
			throw new InvalidStateException();
		}

		setOnline( true );
		// get base command
		ECUCmd tmpData = new ECUCmd( ECUCmd.GETBASEID );
		tmpData = eos.writeCmd( tmpData );

		if ( tmpData == null ) {
			return new Vector();
		}

		int numBytes = tmpData.getLength();
		Vector returnBytes = new Vector( numBytes );
		for ( int i = 0; i < numBytes; ++i ) {
			// Uses the same two-entry step as getTable for values above 0xff.
			int addrVal = tmpData.getAddrData( i );
			if ( addrVal > 0xff ) {
				++i;
			}

			returnBytes.addElement( new Integer( addrVal ) );
		}

		return returnBytes;
	}



	/** Turn streaming on or off
	 * @param startFlg If true turn streaming on else off.
	 */
	public synchronized void setStreamState( boolean startFlg )
																throws IOException {
		// Refused while a file is loaded. Starting makes one attempt whose failure is swallowed,
		// then a final one that may throw. Stopping makes up to five such attempts, each followed
		// by a one-to-two-second pause, before the final one. Events fire only after a send
		// succeeds, and the input stream is told the new state last.
		if ( isLoadedData() ) {
			throw new InvalidStateException();
		}
		
		setOnline( true );
		boolean working = false;
		
		// start / stop stream commands
		ECUCmd tmpData = null;
		if ( startFlg ) {
			tmpData = new ECUCmd( ECUCmd.STREAMONID );
		} else {
			tmpData = new ECUCmd( ECUCmd.STREAMOFFID );
		}

		for ( int i = 0; !working && ( i < ( startFlg ? 1 : 5 ) ); ++i ) {
			try {
				eos.writeCmd( tmpData );
				working = true;
			} catch ( Throwable e ) {
				try {
					Thread.sleep( (long)( 1000 + ( Math.random() * 1000 ) ) );
				} catch ( Throwable e2 ) {
					// do nothing.
				}
			}
		}
		
		if ( !working ) {
			eos.writeCmd( tmpData );
		}

		// streaming started / stopped events.
		if ( startFlg ) {
			fireECUEvent( ECUEvent.STREAM_ON );
		} else {
			fireECUEvent( ECUEvent.STREAM_OFF );
		}

		eis.setStreaming( startFlg );
	}

	/** Get Diagnostic trouble codes from ECU.
	 * @return Vector of DTC as Integers
	 */
	public synchronized Vector getDTCs() throws IOException {

		// While a file is loaded this throws NotLoadedException, where the other commands here
		// throw InvalidStateException.
		if ( isLoadedData() ) {
			throw new NotLoadedException();
		}

		setOnline( true );
		// get / set DTC command
		ECUCmd tmpData = new ECUCmd( ECUCmd.GETERRORSID );
		// The argument 0x00 asks for the codes; clearDTCs sends the same command with 0xff.
		tmpData.add8Bits( 0x00 );

		tmpData = eos.writeCmd( tmpData );
		if ( tmpData == null ) {
			return new Vector();
		}

		int numData = tmpData.getLength();
		Vector returnData = new Vector( numData / 2 );

		int code = 0;
		for ( int i = 0; i < numData; i += 2 ) {
			// Each code is two reply bytes, high byte first, so 0x01 0x23 gives 291.
			code = ( tmpData.getData( i ) * 0x100 ) + tmpData.getData( i + 1 );
			returnData.addElement( new Integer( code ) );
		}

		return returnData;
	}



	/** Clear all Diagnostic trouble codes */
	public synchronized void clearDTCs() throws IOException {

		if ( isLoadedData() ) {
			throw new InvalidStateException();
		}

		setOnline( true );
		// get / set DTC command
		ECUCmd tmpData = new ECUCmd( ECUCmd.GETERRORSID );
		tmpData.add8Bits( 0xff );
		eos.writeCmd( tmpData );
	}



	/** Send scantool a request.
	 *
	 * @param data Byte to send to the scantool.
	 * @return Returns byte value of response.
	 */
	public synchronized int sendScanTool( int data ) throws IOException {

		if ( isLoadedData() ) {
			throw new InvalidStateException();
		}

		setOnline( true );
		
		// scantool command
		ECUCmd tmpData = new ECUCmd( ECUCmd.DOSCANTOOLID );
		tmpData.add8Bits( data );
		tmpData = eos.writeCmd( tmpData );

		return tmpData.getData( 0 );
	}

	/**
	 * Attaches to the current input stream only and does nothing while offline. After a reconnect
	 * the listener must be added again; NEWSTREAMS fires once the new streams exist.
	 */
	public synchronized void addCmdInputListener( ECUCmdInputStreamListener l ) {
		if ( eis != null ) {
			eis.addECUCmdInputStreamListener( l );
		}
	}

	public synchronized void removeCmdInputListener( ECUCmdInputStreamListener l ) {
		if ( eis != null ) {
			eis.removeECUCmdInputStreamListener( l );
		}
	}

	public synchronized void addCmdOutputListener( ECUCmdOutputStreamListener l ) {
		if ( eos != null ) {
			eos.addECUCmdOutputStreamListener( l );
		}
	}

	public synchronized void removeCmdOutputListener( ECUCmdOutputStreamListener l ) {
		if ( eos != null ) {
			eos.removeECUCmdOutputStreamListener( l );
		}
	}


	/**
	 * The link counts as open while either handle is set; closePorts clears both.
	 */
	protected synchronized boolean isOpen() {
		return ( ( port != null ) || ( socket != null ) );
	}

	
	/**
	 * Opens the port with a 2000 ms timeout at 9600 baud, 8 data bits, 1 stop bit, no parity and
	 * no flow control, with RTS held low. The output stream is given the input stream and the
	 * port, and the input stream's reader starts before NEWSTREAMS fires. On any failure the port
	 * is closed and nulled, and the error is rethrown as an IOException.
	 */
	protected synchronized void openCommPort( CommPortIdentifier commID )
															throws IOException {
		try {
			port = (SerialPort)commID.open( "DSMLogger", 2000 );
			port.setSerialPortParams( 9600,
									  SerialPort.DATABITS_8,
									  SerialPort.STOPBITS_1,
									  SerialPort.PARITY_NONE );

			port.setFlowControlMode( 0 );
		
			// don't send RTS signal.
			port.setRTS( false );

			// Setup the ECU inputs and start listening.
			eis = new ECUCmdInputStream( port.getInputStream() );
			eos = new ECUCmdOutputStream( eis, port.getOutputStream(), port );
		
			eis.start();

			// comm opened
			fireECUEvent( ECUEvent.NEWSTREAMS );
		}
		
		catch ( Throwable e ) {
			if ( port != null ) {
				try {
					port.close();
				} catch ( Throwable e2 ) {
					// do nothing
				}
			}
		
			port = null;
			throw new IOException( e.getMessage() );
		}
	}

	/**
	 * Sets up the streams as openCommPort does, over a TCP connection to the given port on
	 * localhost. Failures are rethrown as IOException with the original message.
	 */
	protected synchronized void openSocket( int portID ) throws IOException {

		try {

			socket = new Socket( "localhost", portID );
			eis = new ECUCmdInputStream( socket.getInputStream() );
			eos = new ECUCmdOutputStream( eis, socket.getOutputStream() );

			eis.start();
			
			// comm opened
			fireECUEvent( ECUEvent.NEWSTREAMS );
			
		} catch ( Throwable e ) {
			throw new IOException( e.getMessage() );
		}
	}



	/**
	 * True when any table array is cached; writeData uses this to decide whether a file carries
	 * table data at all.
	 */
	public synchronized boolean hasCacheData() {

		return ( ( cachedIgnAdvTable != null  ) ||
				 ( cachedFuelTable != null ) ||
				 ( cachedMAFCompTable != null ) ||				  
				 ( cachedSDTable != null ) ||
				 ( cachedRPMTable != null ) ||
				 ( cachedTPSTable != null ) ||
				 ( cachedKnockTable != null ) ||
				 ( cachedN2OTable != null ) ||				 
				 ( cachedALSTable != null ) ||
				 ( cachedDashTable != null ) ||
				 ( cachedMiscTools != null ) );
	}


	/**
	 * Sends every cached table to the ECU through the normal setters, so each one passes
	 * checkWriteCapability. With no file loaded, checkSameCache compares each cache with itself,
	 * so every write is skipped. With a file loaded, checkSameCache returns false and the file's
	 * tables are written. The first setter that throws stops the rest.
	 */
	public synchronized void pushAllCache() throws IOException {

		if ( cachedIgnAdvTable != null ) {
			setIgnAdvTable( cachedIgnAdvTable );
		}

		if ( cachedFuelTable != null ) {
			setFuelTable( cachedFuelTable );
		}

		if ( cachedMAFCompTable != null ) {
			setMAFCompTable( cachedMAFCompTable );
		}

		if ( cachedSDTable != null ) {
			setSDTable( cachedSDTable );
		}

		if ( cachedFanBits != -1 ) {
			setFanControlBits( cachedFanBits );
		}

		if ( cachedRPMTable != null ) {
			setRPMTable( cachedRPMTable );
		}
		
		if ( cachedTPSTable!= null ) {
			setTPSTable( cachedTPSTable );
		}
		
		if ( cachedKnockTable!= null ) {
			setKnockTable( cachedKnockTable );
		}

		if ( cachedN2OTable!= null ) {
			setN2OTable( cachedN2OTable );
		}

		
		if ( cachedALSTable!= null ) {
			setALSTable( cachedALSTable );
		}
		
		if ( cachedDashTable!= null ) {
			setDashTable( cachedDashTable );
		}
		
		if ( cachedMiscTools != null ) {
			setMiscTools( cachedMiscTools );
		}
	}


	/**
	 * ORs together the capability bits of the features that have a cache, using the file's bits
	 * while a file is loaded. With capabilities 0x0B and only fuel and ignition cached, the result
	 * is 0x01 | 0x02 = 0x03. A cached RPM table adds whichever of 0x08 and 0x80 is set.
	 */
	public synchronized int getCacheMask() {
		
		return ( ( 0x0000 ) |
				 ( checkMask( cachedIgnAdvTable, IGN_TABLE_V1_CAPABILITY_MASK ) ) |
				 ( checkMask( cachedFuelTable, FUEL_TABLE_V1_CAPABILITY_MASK ) ) |
				 ( checkMask( cachedMAFCompTable, MAF_COMP_V1_CAPABILITY_MASK ) ) |				 
				 ( checkMask( cachedSDTable, SPEED_DENSITY_V1_CAPABILITY_MASK ) ) |
				 ( checkMask( cachedFanBits, ( MISC_BITS_V1_CAPABILITY_MASK | FAN_CONTROL_V1_CAPABILITY_MASK ) ) ) |
				 ( checkMask( cachedRPMTable, ( RPM_CONTROL_V1_CAPABILITY_MASK | RPM_CONTROL_V2_CAPABILITY_MASK ) ) ) |
				 ( checkMask( cachedTPSTable, TPS_V1_CAPABILITY_MASK ) ) |
				 ( checkMask( cachedKnockTable, KNOCK_V1_CAPABILITY_MASK ) ) |
				 ( checkMask( cachedN2OTable, N2O_V1_CAPABILITY_MASK ) ) |
				 ( checkMask( cachedALSTable, ALS_V1_CAPABILITY_MASK ) ) |
				 ( checkMask( cachedDashTable, DASH_V1_CAPABILITY_MASK ) ) |
				 ( checkMask( cachedMiscTools, MISC_TOOLS_V1_CAPABILITY_MASK ) ) );
	}


	/**
	 * Returns 0 when nothing is cached; otherwise returns the bits of mask present in the current
	 * loaded or live capabilities.
	 */
	int checkMask( int cache[], int mask ) {
		
		int tcap = capabilities;

		if ( loadedData ) {
			tcap = loaded_capabilities;
		}
		
		if ( cache == null ) {
			return 0;
		}

		return tcap & mask;
	}



	/**
	 * Version for cachedFanBits, where -1 means nothing is cached.
	 */
	int checkMask( int val, int mask ) {
		
		int tcap = capabilities;

		if ( loadedData ) {
			tcap = loaded_capabilities;
		}
		
		if ( val == -1 ) {
			return 0;
		}

		return tcap & mask;
	}



	/**
	 * Reads a saved file through readData; the stream is closed even when reading fails.
	 */
	public synchronized void load( String name ) throws IOException {
		DataInputStream dis = new DataInputStream( new BufferedInputStream( 
																			new FileInputStream( name ), 8192 ) );
		try {
			readData( dis );
		} finally {
			dis.close();
		}
	}



	public synchronized void saveAs( String name ) throws IOException {
		DataOutputStream dos = new DataOutputStream( new BufferedOutputStream(
																			  new FileOutputStream( name ), 8192 ) );
		try {
			writeData( dos );
		} finally {
			dos.close();
		}
	}

	

	/**
	 * File layout, all big-endian ints: the magic number, versionInd, then 0 for no tables, or 1
	 * followed by the cache mask, ECU ID, serial version and twelve entries in fixed order. The
	 * entries are four arrays, the fan byte as a plain int, then seven more arrays. _readData
	 * reads in this same order, so any change must be made in both.
	 */
	public synchronized void writeData( DataOutputStream dos ) throws IOException {

		// write exported data in predefined order.
		dos.writeInt( ECU.magicNum );
		dos.writeInt( versionInd );

		if ( !hasCacheData() ) {
			dos.writeInt( 0 );
			return;
		}

		dos.writeInt( 1 );
		dos.writeInt( getCacheMask() );
		// The ID and serial version come from the loaded file while a file is loaded, so saving
		// again keeps the file's header.
		dos.writeInt( loadedData ? loaded_ecuID : ecuID );
		dos.writeInt( checkSerialVer() );

		writeArray( dos, cachedIgnAdvTable );
		writeArray( dos, cachedFuelTable );
		writeArray( dos, cachedMAFCompTable );
		writeArray( dos, cachedSDTable );
		dos.writeInt( cachedFanBits );
		writeArray( dos, cachedRPMTable );
		writeArray( dos, cachedTPSTable );
		writeArray( dos, cachedKnockTable );
		writeArray( dos, cachedN2OTable );
		writeArray( dos, cachedALSTable );
		writeArray( dos, cachedDashTable );
		writeArray( dos, cachedMiscTools );
	}



	/**
	 * On success loadedData follows the file: a file without tables leaves it false and keeps the
	 * current caches. If reading throws, the link is closed and the exception passes on. RESETDATA
	 * fires either way.
	 */
	public synchronized void readData( DataInputStream dis ) throws IOException {
		boolean readOk = false;
		boolean okFlg = false;
		try {
			okFlg = _readData( dis );
			readOk = true;
		}
		finally {
			if ( readOk ) {
				this.loadedData = okFlg;
			} else {
				closePorts();
			}

			// data loaded
			fireECUEvent( ECUEvent.RESETDATA );
		}
	}



	/**
	 * Rejects files that do not start with magicNum. Header fields and caches are assigned as they
	 * are read. A file that ends early therefore throws EOFException after the loaded_* fields and
	 * some caches have already been replaced.
	 */
	synchronized boolean _readData( DataInputStream dis ) throws IOException {

		int magic = dis.readInt();
		if ( magic != magicNum ) {
			throw new IOException( "Not a saved ECU file" );
		}
		int verIdx = dis.readInt();
		
		int okFlg = dis.readInt();
		// no cached data to read.
		if ( okFlg == 0 ) {
			return false;
		}
		
		int mask = dis.readInt();
		int id = dis.readInt();
		int serial = dis.readInt();
		
		loaded_versionInd = verIdx;
		loaded_capabilities = mask;
		loaded_ecuID = id;
		loaded_serialVer = serial;

		this.cachedIgnAdvTable = readArray( dis );
		this.cachedFuelTable = readArray( dis );
		this.cachedMAFCompTable = readArray( dis );
		this.cachedSDTable = readArray( dis );
		this.cachedFanBits = dis.readInt();
		this.cachedRPMTable = readArray( dis );
		this.cachedTPSTable = readArray( dis );
		this.cachedKnockTable = readArray( dis );
		this.cachedN2OTable = readArray( dis );
		this.cachedALSTable = readArray( dis );
		this.cachedDashTable = readArray( dis );
		this.cachedMiscTools = readArray( dis );

		return true;
	}
	
	
	
	/**
	 * Each array is written as its length followed by its values, and null as length -1: {5, 7}
	 * becomes 2, 5, 7.
	 */
	static void writeArray( DataOutputStream dos, int tbl[] ) throws IOException {

		// mark that there is no data.
		if ( tbl == null ) {
			dos.writeInt( -1 );
			return;
		}

		// next is the length of the array
		dos.writeInt( tbl.length );

		// write null data.
		if ( tbl.length == 0 ) {
			return;
		}

		// send the array to the file.
		for ( int i = 0; i < tbl.length ; ++i ) {
			dos.writeInt( tbl[ i ] );
		}
	}

	
	
	/**
	 * Reverses writeArray: any negative length gives null, and 0 gives an empty array.
	 */
	static int[] readArray( DataInputStream dis ) throws IOException {

		int tblLen = dis.readInt();

		// no data to read
		if ( tblLen < 0 ) {
			return null;
		}

		int tbl[] = new int[ tblLen ];
		for ( int i = 0; i < tblLen; ++i ) {
			tbl[ i ] = dis.readInt();
		}

		return tbl;
	}





	/**
	 * cloneList blocks double registration, so each listener gets one callback per event no matter
	 * how often it is added.
	 */
	public void addECUListener( ECUListener l )  {
			
		if ( !cloneList.contains( l ) ) {
			cloneList.addElement( l );
			listenerList.add( ECUListener.class, l );
		}
	}



	/**
	 * Removing a listener that was never added leaves both lists unchanged.
	 */
	public void removeECUListener( ECUListener l )  {	
			listenerList.remove( ECUListener.class, l );
			cloneList.removeElement( l );
	}



	protected void fireECUEvent( int type ) {
		fireECUChanged( new ECUEvent( this, type ) );
	}


	
	/**
	 * getListenerList returns class/listener pairs. Walking down from the last pair means the most
	 * recently added listener is told first. Callbacks run synchronously on the calling thread,
	 * often while a synchronized caller holds this object's lock.
	 */
	protected void fireECUChanged( ECUEvent ev ) {
		
		Object[] listeners = listenerList.getListenerList();

		for ( int i = ( listeners.length - 2 ); i >= 0; i -= 2 ) {
			if ( listeners[i] == ECUListener.class ) {
				((ECUListener)listeners[i + 1]).ecuChanged( ev );

			}
		}
	}


	


	
	
	/**
	 * resetLoadedData fires RESETDATA and sets doFetch before any listener can be registered.
	 * resetECUCapabilities then sets all table addresses to -1.
	 */
	public ECU() {
		resetLoadedData();
		// loadedData is false here, so resetECUCapabilities also clears every cache; a new
		// instance starts with no tables and no capabilities.
		resetECUCapabilities();
	}
}
