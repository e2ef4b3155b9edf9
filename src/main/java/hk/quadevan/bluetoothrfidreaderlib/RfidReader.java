/*
 * Drives a Bluetooth RFID reader. It builds hex command frames (AA, a length byte, an opcode,
 * fields, EE), sends them through a Bluetooth helper, and decodes the reader's BB...FF reply
 * frames into a ReturnData that is posted to the caller's handler. Public operation methods
 * validate their input and record the reason for any rejection in wrongInputHint. Accepted frames
 * go to writeRfidCommand, which sends a frame only when the previous command has been answered and
 * otherwise appends it to mQueuingMessage. The helper reports connection events and received text
 * to mHandler, and each parsed reply calls ProcessNextBufferMessage, which spaces sends at least
 * minTime apart and releases the next queued frame. A watchdog timer started on connection resends
 * the outstanding command after maxTime without a reply, and inventory can run once, on a timer,
 * or again after every parsed reply.
 */
package hk.quadevan.bluetoothrfidreaderlib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

// Bluetooth RFID reader: queues commands until the reader replies and resends unanswered ones
public class RfidReader {
	
	/**
	 * Standard Serial Port Profile UUID; the field is static, so setUuid on any instance changes
	 * it for every RfidReader in the process.
	 */
	public static  UUID APP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private String deviceId;
	private ReturnData mReturnData;
	private static final String TAG = "btrfidlib";
	/**
	 * Set true on SOCKET_CONNECTED and false on SOCKET_CONNECT_LOSS by mHandler; connect() and
	 * close() do not change it.
	 */
	private boolean bConnected = false;
 
	private Handler mActivityHandler;
	private BluetoothHelper mBluetoothHelper;
	
	Context mContext;
	/**
	 * 2 or 4 after connect(), selecting how DATA_RECEIVED text is buffered; the initial 0 is
	 * handled like 2.
	 */
	private int mReaderBtUsed = 0;
	
	/**
	 * The helper reports through mHandler, which a field initializer builds with Handler(),
	 * binding it to the current thread's Looper; so the reader must be constructed on a thread
	 * that has a Looper, and replies are handled on that thread.
	 */
	public RfidReader(String id, Handler aHandler, Context aContext)
	{
		mActivityHandler = aHandler;
		deviceId = id;
		
		mReturnData = new ReturnData();
		
		mContext = aContext;		
	}
	
	/**
	 * Same as the other constructor, but mContext stays null and is passed unchanged to whichever
	 * helper connect() creates.
	 */
	public RfidReader(String id, Handler aHandler)
	{
		mActivityHandler = aHandler;
		deviceId = id;
		
		mReturnData = new ReturnData();
		
		mContext = null;		
	}
	
	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth, which is the only case that
	 * returns false here.
	 */
	public boolean checkDeviceHasBt()
	{
		if (BluetoothAdapter.getDefaultAdapter()==null)
			return false;
		else
			return true;
	}
	
	/**
	 * The outcome arrives later as a SOCKET_CONNECTED or SOCKET_CONNECT_FAIL message on mHandler,
	 * not as a return value; deviceId must be a valid Bluetooth address, because getRemoteDevice
	 * throws IllegalArgumentException for other strings.
	 */
	public void connect()
	{	
		// BluetoothDevice.getType exists only from API 18 (JELLY_BEAN_MR2), so older systems
		// always get the serial port helper.
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion>=Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			BluetoothAdapter tBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice tmpDevice = tBluetoothAdapter.getRemoteDevice(deviceId);
			// LE devices get the LE helper and all others (classic, dual-mode, unknown) the serial
			// port one. The helper is created once and reused, so the type chosen on the first
			// connect stays.
			if (tmpDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE)
			{
				if (mBluetoothHelper==null)
					mBluetoothHelper = new Bluetooth2Helper(mContext, mHandler);
				mReaderBtUsed = 2;
			}
			else
				if (tmpDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE)
				{
					if (mBluetoothHelper==null)
						mBluetoothHelper = new Bluetooth4Helper(mContext, mHandler);
					mReaderBtUsed = 4;
				}
		}
		else
		{
			if (mBluetoothHelper==null)
				mBluetoothHelper = new Bluetooth2Helper(mContext, mHandler);
			mReaderBtUsed = 2;
		}
		
		mBluetoothHelper.connect(deviceId);
	}
	
	public boolean isConnected ()
	{
		return bConnected;
	}	
	
	public void setUuid (UUID aUUID)
	{
		APP_UUID = aUUID;
	}
	
	/**
	 * Disconnects the helper, stops inventory (which also drops queued inventory frames) and
	 * cancels the watchdog; other queued commands and bConnected are left unchanged here.
	 */
	public void close()
	{
		if (mBluetoothHelper!=null)
		  mBluetoothHelper.disconnect();
		
		stopInventory();
		
		if (mWatchDogTask!=null)
			mWatchDogTask.cancel();	
	}
	
	/**
	 * Ordinals are the Message.what codes in both directions: helpers post them to mHandler, and
	 * the same codes are forwarded to the caller's handler, so the order of the constants must not
	 * change.
	 */
	public enum READER_RESPONSE 
	{		
		DATA_RECEIVED,
		SOCKET_CONNECTED,
		SOCKET_CONNECT_FAIL,
		SOCKET_CONNECT_LOSS,
		EXTRACTED_DATA,
		READER_MESSAGE_PARSE_ERROR
	}
	
	public enum OPERATION_RESULT 
	{		
		SUCCESS,
		ERROR,
		WRONG_COMMAND
	}
	
	/**
	 * Each ordinal equals a decimal opcode: the command builders use the same numbers as two-digit
	 * prefixes (READ is 2, sent as 02), and parseHexMessage maps a reply's command byte back
	 * through values().
	 */
	public enum RFID_OPERATION
	{
		VERSION,
		INVENTORY,
		READ,
		WRITE,
		BLOCK_WRITE,
		ERASE,
		LOCK,
		KILL,
		FREQUENCY,
		POWER,
		CHANGE_EPC,
		HOPPING
	};
	
	/**
	 * The ordinal is the lock action code sent by lockTagOp, from RELEASE 0 to PERMLOCK 3.
	 */
	public enum RFID_LOCK
	{
		RELEASE,
		NEVERLOCK,
		LOCK,
		PERMLOCK
	};
	
	/**
	 * The ordinal is the bank number sent in read, erase and write frames; changeEpcOp passes 1,
	 * the EPC bank, directly.
	 */
	public enum RFID_MEM_BANK
	{
		RESERVED,
		EPC,
		TID,
		USER
	};

	/**
	 * Reason for the last rejected input, read through getWrongInputHint; NoError is only returned
	 * there and never stored.
	 */
	public enum WRONG_INPUT_HINT
	{
		WrongLenEpc,	
		WrongCharacterEpc,
		WrongLenData,
		WrongCharacterData,
		WrongAccessPW,		
		WrongKillPW,
		WrongMemRange,
		DataLenNoMatchMemWordCnt,
		NewEPCLenNotMatchOldEPCLen,
		WrongMemBank,
		WrongPowerRange,
		WrongFrequencyRange,
		WrongFrequencyStepping,
		InvalidHoppingChannel,
		NoError
	};
    /**
     * Counts SOCKET_CONNECT_FAIL messages and is sent as that message's object; this class never
     * resets it, so it keeps growing across connect attempts.
     */
    int failCnt=0;
    int recLineCnt = 1;
	/**
	 * Cached so each message can map msg.what back to a constant; a what outside the enum's range
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static READER_RESPONSE[] readerResponses = READER_RESPONSE.values();
	/**
	 * Forwards each helper event to mActivityHandler under the same code and drives the send
	 * queue: every parsed reply or parse failure lets the next queued command go.
	 */
	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) {
			switch (readerResponses[msg.what]) {
			case DATA_RECEIVED:
				String data = (String) msg.obj;
				

				// In mode 2 a reply may arrive in pieces, so text accumulates until a complete
				// frame is consumed; in mode 4 each message replaces the buffer as the whole reply
				// text.
				if (mReaderBtUsed == 4)
					recevMessageBuff = data;
				else
				    recevMessageBuff += data;
				
				try {
					if (parseHexMessage())
					{  
						// mReturnData is the same object for every reply, and parseHexMessage
						// clears it at its start, so a receiver that keeps the reference sees it
						// change when the next reply is parsed.
						mActivityHandler.obtainMessage(READER_RESPONSE.EXTRACTED_DATA.ordinal(), mReturnData).sendToTarget();				
						// bReaderReplied is still false at this point, so writeRfidCommand queues
						// the next inventory round at the end of the queue, behind any commands
						// already waiting, and ProcessNextBufferMessage then sends the queue head.
						if (bNonStopInventory)    //auto resend next inventory
					        startInventory(mNonStopQ, mNonStopRepeatNum, 0);		
						
						ProcessNextBufferMessage();											
					}	
				} catch (Exception e) {
					if (bDebugMode)
					  mActivityHandler.obtainMessage(READER_RESPONSE.READER_MESSAGE_PARSE_ERROR.ordinal(), recevMessageBuff).sendToTarget();
					else
					  mActivityHandler.obtainMessage(READER_RESPONSE.READER_MESSAGE_PARSE_ERROR.ordinal(), null).sendToTarget();
					
			    	recevMessageBuff = "";
					ProcessNextBufferMessage();					
				}					
				break;
			case SOCKET_CONNECTED:
				mActivityHandler.obtainMessage(READER_RESPONSE.SOCKET_CONNECTED.ordinal(), null).sendToTarget();
				bConnected = true;
				
				// A new watchdog Timer is created for each connection; it first runs after 1 s and
				// then every 2 s.
				mWatchDogTask = new Timer();
				mWatchDogTask.scheduleAtFixedRate(new WatchDogTask(), 1000, 2000);
				
				// Sends whatever was queued before the connection completed, if anything.
				ProcessNextBufferMessage();	
				break;
			case SOCKET_CONNECT_FAIL:
				failCnt++;
				mActivityHandler.obtainMessage(READER_RESPONSE.SOCKET_CONNECT_FAIL.ordinal(), failCnt).sendToTarget();
				// Queued commands are discarded, so callers must issue them again after a new
				// connect.
				clearBufferedMessage();				
				break;
			case SOCKET_CONNECT_LOSS:
				mActivityHandler.obtainMessage(READER_RESPONSE.SOCKET_CONNECT_LOSS.ordinal(), null).sendToTarget();	
				bConnected = false;
				
				if (mWatchDogTask!=null)
				{
				  mWatchDogTask.cancel();
				  mWatchDogTask = null;				  
				}
				
				// bReaderReplied is not reset here, so if a command was outstanding at the loss,
				// new commands are queued until the SOCKET_CONNECTED handling calls
				// ProcessNextBufferMessage.
				stopInventory();
				clearBufferedMessage();			
				break;
			case READER_MESSAGE_PARSE_ERROR:
				// A parse error reported by the helper counts as the reader's reply, so the next
				// command can be sent directly; the queue itself is not advanced here.
				bReaderReplied = true;
				mActivityHandler.obtainMessage(READER_RESPONSE.READER_MESSAGE_PARSE_ERROR.ordinal(), null).sendToTarget();	
				break;
			}
		}
	};
	
	/**
	 * False from a send until the reply is handled; while it is false, writeRfidCommand queues
	 * instead of sending and the watchdog may resend.
	 */
	private boolean bReaderReplied = true;
	/**
	 * FIFO of complete frames waiting for the reader; ProcessNextBufferMessage sends index 0, and
	 * stopInventory removes inventory frames from it.
	 */
	private ArrayList<String> mQueuingMessage = new ArrayList<String>();
	/**
	 * Received reply text as hex characters; cleared when a frame is consumed or fails to parse.
	 */
	private String recevMessageBuff="";
	/**
	 * Reply layout in bytes, two hex characters each: byte 0 is the BB header, byte 1 the total
	 * length, byte 2 the command, then the fields, with FF as the last byte. An incomplete frame
	 * adds nothing to mReturnData and leaves the buffer in place so later data can be appended.
	 */
	private boolean parseHexMessage() {
		String ToParseMessage = recevMessageBuff;
		String errorCode = "";
		
		mReturnData.clear();
		// Fewer than 8 characters cannot hold header, length, command and tail, so nothing is
		// parsed yet.
		if (ToParseMessage.length() >= 8) {	
			if (bLogcat)
				Log.d("btrfidlib_parseHexMessage", recevMessageBuff);
			
			
			int ms = ToParseMessage.indexOf("BB");//start with BB header
			int me = ToParseMessage.lastIndexOf("FF");//end with FF tail
			// Cuts away any bytes before the first BB and after the last FF.
			if (ms >=0 && me > 0)
		    {
			   ToParseMessage = ToParseMessage.substring(ms,me+2);
			   if (mLogTalk)
			   {
				   generateNoteOnSD("RawRecvLog.txt", ToParseMessage+"\n", false);
			   }
			   // Header
			   
			   String mlen = getWordFromString(ToParseMessage, 1, 1);			
	
			   // Commandlen counts every byte of the frame, BB and FF included; for example BB 06
			   // 03 00 00 FF has length 6, so byte 5 must be FF.
			   int Commandlen = Integer.parseInt(mlen,16);
			   
			   //find last word should be "FF"
			   String mlast = getWordFromString(ToParseMessage, Commandlen-1, 1);
			   // Null means the frame is shorter than its length byte claims, so it is still
			   // arriving and the buffer is kept for the next chunk.
			   if (mlast!=null)
			   {
				    // A frame of full length whose last byte is not FF is reported as ERROR with
				    // the raw frame and discarded.
				    if (!mlast.equalsIgnoreCase("FF"))
				    {
				    	   mReturnData.OpResult = OPERATION_RESULT.ERROR;
					       errorCode += "Wrong recvData ("+ToParseMessage+")";
					       mReturnData.BodyMessageList.add(errorCode);
					       recevMessageBuff = "";
					       
					       if (bLogcat)
								Log.d("btrfidlib_parseHexMessage", "clear buffer");
				    }
				    else
				    {
					     
					     // Command
					     String commandType = getWordFromString(ToParseMessage, 2, 1);
					     
					     RFID_OPERATION[] rfidOperations = RFID_OPERATION.values();
					     mReturnData.RfidOp = rfidOperations[Integer.parseInt(commandType)];
					     
					     // Inventory reply: byte 3 is the tag count, followed by each tag's PC
					     // word and its EPC.
					     if (commandType.equalsIgnoreCase("01")) {// Inventory
					     	String str_tag_num = getWordFromString(ToParseMessage, 3, 1);
					     	int tag_num = Integer.parseInt(str_tag_num, 16);
					    	String pcepc;
					    	
					    	mReturnData.OpResult = OPERATION_RESULT.SUCCESS;
					    	
					    	int pclength = 2;//16bit
					    	
					    	// Commandlen - 5 leaves out BB, length, command, count and FF, so only
					    	// the tag records remain.
					    	String epcData = getWordFromString(ToParseMessage, 4, Commandlen -5);
					    	for (int i=0; i<tag_num; i++)
					    	{
					    		String apc = getWordFromString(epcData, 0, pclength);
					    		String apcBin = hexStringToBinaryString(apc);
					    		// The top five PC bits give the EPC length in 16-bit words; for
					    		// example PC 3000 gives 00110, which is 6 words, so the record is
					    		// 2 + 12 = 14 bytes and pcepc holds 28 hex characters.
					    		String epclengthfield = apcBin.substring(0, 5);
					    		int epclength = Integer.parseInt(epclengthfield,2);
					    		pcepc = getWordFromString(epcData, 0, pclength+epclength*2);
					    		// Advances past the consumed record; each list entry is the PC
					    		// word followed by the EPC.
					    		epcData = getWordFromString(epcData, pclength+epclength*2, -1);
					    		
					    		mReturnData.BodyMessageList.add(pcepc); 				    		
					    	}
	                    }
					    else  
					    if (commandType.equalsIgnoreCase("02"))
					    {		
					    	// A 6-byte read reply carries a two-byte error code at bytes 3 and 4
					    	// instead of data.
					    	if (Commandlen==6) //Read command error
					    	{
					    		errorCode = getWordFromString(ToParseMessage,3,2);
					    		mReturnData.OpResult = OPERATION_RESULT.ERROR;
					    		if (errorCode==null)
					    			errorCode = "Unknown Error ("+ToParseMessage+")";					    		
					    		mReturnData.BodyMessageList.add(errorCode);
							 }
					    	else 
							 {
									String str_word_cnt = getWordFromString(ToParseMessage, 3, 1);
									// Byte 3 is the number of 16-bit words read, and the data
									// follows at byte 4; for example 02 words means 4 bytes, or 8
									// hex characters.
									int word_cnt = Integer.parseInt(str_word_cnt, 16);
									
									String TagMemData = getWordFromString(ToParseMessage, 4, word_cnt*2);	
									mReturnData.OpResult = OPERATION_RESULT.SUCCESS;
									mReturnData.BodyMessageList.add(TagMemData);
							 }
							  
					    }
					    else
					    {
					    	if (commandType.equalsIgnoreCase("00")) //Get Version
					    	{
					    		mReturnData.OpResult = OPERATION_RESULT.SUCCESS;
					    		// Bytes 3 to 6 and bytes 7 to 10 are passed on as two hex strings,
					    		// in that order.
					    		String renewDay = getWordFromString(ToParseMessage, 3, 4);	
					    		mReturnData.BodyMessageList.add(renewDay);
					    		
					    		String versionNumber = getWordFromString(ToParseMessage, 7, 4);
					    		mReturnData.BodyMessageList.add(versionNumber);
					    	}
					    	else
					    		if (commandType.equalsIgnoreCase("03")|| //Write
				    			commandType.equalsIgnoreCase("04")||   // BlockWrite
				    			commandType.equalsIgnoreCase("05")||     // Erase
				    			commandType.equalsIgnoreCase("06")||     // lock
				    			commandType.equalsIgnoreCase("07")||     // Kill Tag
				    			commandType.equalsIgnoreCase("08")||  // Set Frequency
				    			commandType.equalsIgnoreCase("09")     // set Power
					    		)
					    		{
					    		    // These replies carry a status only in their 6-byte form:
					    		    // status 0000 gives SUCCESS and any other code gives ERROR,
					    		    // with the code kept for lookupError; replies of other lengths
					    		    // add nothing here.
					    		    if (Commandlen==6) //if error
							    	{
					    		    	mReturnData.OpResult = OPERATION_RESULT.ERROR;
							    		errorCode = getWordFromString(ToParseMessage,3,2);
							    		if (errorCode.equalsIgnoreCase("0000"))
							    			mReturnData.OpResult = OPERATION_RESULT.SUCCESS;
							    		mReturnData.BodyMessageList.add(errorCode);
							       }
				    		    }
					    	else if (commandType.equalsIgnoreCase("64"))
					    	{
					    		mReturnData.OpResult = OPERATION_RESULT.WRONG_COMMAND;
					    	}

					     }
				   }	
				   
				    // The frame has been consumed whatever its content, so the next reply starts
				    // from an empty buffer.
				    recevMessageBuff = "";
				    if (bLogcat)
						Log.d("btrfidlib_parseHexMessage", "clear buffer");
			  } 			
		   }		
		}
		
		return !mReturnData.isEmpty();
	}
	
	private String mLastOpTagEpc = null;
	/**
	 * Before connect() has created a helper, the frame is neither sent nor queued. Synchronized,
	 * so timer threads and the looper thread cannot both see bReaderReplied as true and send at
	 * the same time.
	 */
	private synchronized void writeRfidCommand(String RfidCommand) {
		
		if (mLogTalk)
		{
			generateNoteOnSD("RawRecvLog.txt", RfidCommand+"\n", false);
		}
		if (mBluetoothHelper != null) {		
			if (!bReaderReplied) 
			{
				mQueuingMessage.add(RfidCommand);
				return;
			}
			bReaderReplied = false;
			mCurrentRfidCommand = RfidCommand;	
			// The value returned by the helper's write is stored as the send time; the watchdog
			// and ProcessNextBufferMessage compare it with (int)System.currentTimeMillis().
			mLastCommandtime = (int)mBluetoothHelper.write(RfidCommand);					
			
			//when write to reader, reset error state back to no error 
		    resetToNoErrorState();
		}		
	}

	final Handler handler = new Handler();
	String qmessage = "";
	String mCurrentRfidCommand = "";
	int mLastCommandtime = 0;
	boolean mBWait = false;
	int mCalledThread = 0;
	Thread mWaitThread;
	/**
	 * Minimum gap in ms between sends, enforced by ProcessNextBufferMessage.
	 */
	int minTime = 100;
	/**
	 * Reply timeout in ms; because the watchdog checks only every 2 s, a resend happens between 3
	 * s and about 5 s after the last write.
	 */
	int maxTime = 3000;
	private Timer mWatchDogTask;
	
	/**
	 * Drops all pending frames; the command already sent stays outstanding.
	 */
	public synchronized void clearBufferedMessage()
	{
		mQueuingMessage.clear();
	}
	
	// resends the current command when the reader has not replied in time
	private class WatchDogTask extends TimerTask
	{
		/**
		 * Runs on the Timer thread and only resends, so a reader that never answers keeps
		 * receiving the same command every few seconds while the queue stays where it is.
		 */
		public void run()
		{
		      int temptime = (int) System.currentTimeMillis();
			  if (!bReaderReplied)
			  {
				 if (temptime - mLastCommandtime > maxTime) 
				 { 
					mLastCommandtime =  (int) mBluetoothHelper.write(mCurrentRfidCommand);
				 }
			  }
		}
	}
	
	/**
	 * Example: with the last send at 1000 and the time now 1030, timetonext = 100 - 30 + 1 = 71
	 * ms, after which a helper thread calls back in. mBWait allows only one such waiter at a time;
	 * further calls return at once and rely on it.
	 */
	private synchronized void ProcessNextBufferMessage()
	{		
		try {
			// This fixed 20 ms pause runs on the caller's thread, which for each reply is the
			// looper thread.
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
	    int temptime = (int) System.currentTimeMillis();	    
	    
	    generateNoteOnSD("sync.txt", "ProcessNextBufferMessage enter: mBWait = "+mBWait+"\n", false);
		if (mBWait)  //if already have waiting thread, just return, prevent from stack overflow
			return;
		
	    // mLastCommandtime of 0 means nothing has been sent yet, so there is no wait.
	    if (mLastCommandtime!=0 && temptime-mLastCommandtime < minTime)
	    {	    	
	        mBWait = true;	        
			final int timetonext = minTime - (temptime-mLastCommandtime) + 1;
	        generateNoteOnSD("sync.txt", "ProcessNextBufferMessage found need wait: mBWait = "+mBWait + ", time" + timetonext+"\n", false);
			mWaitThread = new Thread() 
			{
				public void run() {
					mCalledThread++;
					try
					{
						Thread.sleep(timetonext);
					} catch (InterruptedException e) {	
						e.printStackTrace();
					}
			 		generateNoteOnSD("sync.txt", "ProcessNextBufferMessage found sleep done: mBWait = "+mBWait + ", time" + timetonext+"\n", false);
					mBWait = false;
					generateNoteOnSD("sync.txt", "ProcessNextBufferMessage back to mBWait = "+mBWait+"\n", false);
					
					// Calls back in after the wait; the method is synchronized, so this call waits
					// for any send already in progress.
					ProcessNextBufferMessage();					
					mCalledThread--;
				}
			};	
				
			mWaitThread.start();
			return;		
	    }		
	    
	    // Marks the outstanding command as answered even when the queue is empty, so the next
	    // command is sent directly; writeRfidCommand replaces this timestamp if it sends a frame.
	    mLastCommandtime = (int) System.currentTimeMillis();
	    bReaderReplied = true;
		if (mQueuingMessage.size() > 0) 
		{
			// writeRfidCommand sends rather than queues here because bReaderReplied is now true;
			// the frame is removed from the queue only after it has been handed over.
			writeRfidCommand(mQueuingMessage.get(0));			
			mQueuingMessage.remove(0);							
		}	
	}
	
	/**
	 * pos and cnt count bytes of two characters each; for example getWordFromString("BB0603", 1,
	 * 1) takes characters 2 and 3, giving "06". Returns null when fewer than pos + cnt bytes are
	 * present; the rest-of-string case throws if pos lies past the end.
	 */
	private static String getWordFromString(String cmd, int pos, int cnt) 
	{//cnt <= 0 : rest of bytes
		int sp = pos*2;
		if (cnt > 0)
		{
		  int se = (pos+cnt)*2;
		  if (cmd.length() < se)
			  return null;
		  else	
			  return  cmd.substring(sp, se);
		} 
		else
			return cmd.substring(sp);
	}
	
    /**
     * Expands each hex digit to four zero-padded bits, so "3A" becomes "00111010"; a non-hex digit
     * throws NumberFormatException.
     */
    private static String hexStringToBinaryString(String aString)
    {
      String bintString = "";
      for(int i = 0; i <aString.length(); i++)
      {
        String aChar = aString.substring(i,i+1);
       // use the method below to turn one char in aString into an integer
        int val = Integer.parseInt(aChar,16);
       // use the method below to turn one int in a String into a binary string
        String binary = String.format("%4s", Integer.toBinaryString(val)).replace(' ', '0');
        bintString+= binary;
      }
      return bintString;
    }
    
	public String getSdkVersion()
	{
		return "1.10.0";
	}

	/**
	 * The count adds 3 for header, length and tail, and %S uppercases the payload: payload "00" (1
	 * byte) becomes AA0400EE, and a 3-byte inventory payload gives the AA0601 prefix that
	 * stopInventory searches for.
	 */
	private static String packCommandString(String cmd)
	{
		return String.format("AA%02X%SEE", cmd.length()/2+3,cmd);
	}
	
	/**
	 * Accepts only non-empty strings of uppercase hex digits whose length is a multiple of 4, that
	 * is, whole 16-bit words; lowercase letters fail the pattern. Every failure sets the single
	 * hint passed in, so an empty EPC reports a character error.
	 */
	private boolean checkCorrectLengthAndValue(String aString, WRONG_INPUT_HINT aFailHint)
	{
	   boolean bWrong = (aString == null ||aString.length()==0||aString.length()%4!=0); 
	   if (bWrong)
		{
		   wrongInputHint = aFailHint;
		   return false;
		}
	   
	   String pattern= "^[A-F0-9]*$";
	   if (!aString.matches(pattern))
	   {
		   wrongInputHint = aFailHint;
		   return false;
	   }
	                   
	   return true;
    }
		
	/**
	 * Checks only the length (8 characters, 4 bytes); the characters are not validated, and %S
	 * uppercases them later.
	 */
	private boolean IsWrongAccessPw(String Pw)
	{
		if (Pw.length()!=8)
		{
			wrongInputHint = WRONG_INPUT_HINT.WrongAccessPW;
			return true;
		}
		
		return false;
	}
	
	private boolean IsWrongKillPw(String Pw)
	{
		if (Pw.length()!=8)
		{
			wrongInputHint = WRONG_INPUT_HINT.WrongKillPW;
			return true;
		}
		
		return false;
	}

	/**
	 * Frame fields in order: bank as two decimal digits, word offset and word count as one hex
	 * byte each, access password, mask length in bits, then the EPC; for example a 24-character
	 * EPC gives a mask length of 96 bits, 0x60. An opType other than READ, ERASE or KILL returns
	 * null without setting a hint.
	 */
	private String readTagMem(RFID_OPERATION opType, String tagEpc, int MemBank, int MemAddressOffset,int MemAddressCnt, String accessPw)
	{
	 //  01: caecbd8c04329d8574269641 0001 0288 00000000 con: 010001 0288 00000000
	    
		 if (!checkCorrectLengthAndValue(tagEpc, WRONG_INPUT_HINT.WrongCharacterEpc))
			 return null;
		 
		 if (MemBank < 0 ||MemAddressOffset < 0|| MemAddressCnt <=0)
		 {
			 wrongInputHint = WRONG_INPUT_HINT.WrongMemRange;
			 return null;
		 }
		 
		 // A null password becomes the default eight-character value, so it passes the length
		 // check.
		 if (accessPw == null)
		 	accessPw = "00000000";	
		    
		 if (IsWrongAccessPw(accessPw))
			   return null;				
			
		   int maskLen = tagEpc.length()*4;		
		   String concateCmd;	
		   concateCmd = String.format("%02d%02X%02X%S%02X%S",MemBank,MemAddressOffset,MemAddressCnt,accessPw,maskLen,tagEpc);		
		
		   if (opType==RFID_OPERATION.READ)
		   	  concateCmd = "02" + concateCmd;
		   else
		    if (opType==RFID_OPERATION.ERASE)
		   	    concateCmd = "05" + concateCmd;
		    else
		     if (opType==RFID_OPERATION.KILL)
		   	    concateCmd = "07" + concateCmd;
		     else
		   	    return null;
		   
		   concateCmd = packCommandString(concateCmd);
		   
		   if (bLogcat)
				Log.d("btrfidlib_cmd", concateCmd);
		   
		   return concateCmd;
	}
	
	/**
	 * Gates Log.d output of built frames and of raw replies.
	 */
	boolean bLogcat = false;
	private boolean mLogTalk = false;
	/**
	 * When true, parse-error messages to the caller carry the raw buffer; otherwise their object
	 * is null.
	 */
	private boolean bDebugMode = false;
	public boolean bSyncMode = false;

	/**
	 * Returns false only when the frame could not be built; errors the reader reports later arrive
	 * as EXTRACTED_DATA with OpResult ERROR.
	 */
	private boolean readTagMemOp(RFID_OPERATION opType, String tagEpc, RFID_MEM_BANK MemBank, int MemAddressOffset,int MemAddressCnt, String accessPw)
	{
		mLastOpTagEpc = tagEpc;	
		String Cmd = readTagMem(opType, tagEpc, MemBank.ordinal(), MemAddressOffset,MemAddressCnt, accessPw);
		if (Cmd ==null)
				return false;
		
		writeRfidCommand(Cmd);
		
		return true;
	}
	
	public boolean readTagMemOp(String tagEpc, RFID_MEM_BANK MemBank, int MemAddressOffset,int MemAddressCnt, String accessPw)
	{
		return readTagMemOp(RFID_OPERATION.READ,tagEpc,MemBank,MemAddressOffset,MemAddressCnt,accessPw);
	}
	
	/**
	 * Erase uses the same frame layout as read, with opcode 05.
	 */
	public boolean eraseTagMemOp(String tagEpc, RFID_MEM_BANK MemBank, int MemAddressOffset,int MemAddressCnt, String accessPw)
	{
		return readTagMemOp(RFID_OPERATION.ERASE,tagEpc,MemBank,MemAddressOffset,MemAddressCnt,accessPw);
	}
	
	/**
	 * Same checks as readTagMem, but the data words sit between the word count and the password;
	 * for example writeData "30328830" is 8 characters, or 2 words, so MemAddressCnt must be 2.
	 */
	private String writeTagMem(RFID_OPERATION opType, String tagEpc, int MemBank, int MemAddressOffset,int MemAddressCnt, String writeData, String accessPw)
	{
		if (!checkCorrectLengthAndValue(tagEpc, WRONG_INPUT_HINT.WrongCharacterEpc))
			 return null;
		
		if (!checkCorrectLengthAndValue(writeData, WRONG_INPUT_HINT.WrongCharacterData))
			 return null;
	
	
		if (MemBank < 0 ||MemAddressOffset < 0|| MemAddressCnt <=0)
		{
			 wrongInputHint = WRONG_INPUT_HINT.WrongMemRange;
			 return null;
		}
		
		if (writeData.length()/4!=MemAddressCnt)
		{
			wrongInputHint = WRONG_INPUT_HINT.DataLenNoMatchMemWordCnt;
			return null;
		}	
		
	    if (accessPw == null)
		 	accessPw = "00000000";	
	    
		 if (IsWrongAccessPw(accessPw))
			return null;
		
		   int maskLen = tagEpc.length()*4;		   
		   String concateCmd;
		  
		   //  01: caecbd8c04329d8574269641 0001 0288 00000000 3032 88 30328830
		   
		   concateCmd = String.format("%02d%02X%02X%S%S%02X%S", MemBank, MemAddressOffset, MemAddressCnt,writeData, accessPw,  maskLen, tagEpc);
		   
		   if (opType==RFID_OPERATION.WRITE)
		      concateCmd = "03" + concateCmd;
		   else
		    if (opType==RFID_OPERATION.BLOCK_WRITE)
		      concateCmd = "04" + concateCmd;
		    else
			   return null;
		   
		   concateCmd = packCommandString(concateCmd);		   
		   if (bLogcat)
				Log.d("btrfidlib_cmd", concateCmd);
		   
		   return concateCmd;
	}
	
	/**
	 * opType must be WRITE or BLOCK_WRITE; any other value makes writeTagMem return null and this
	 * method return false.
	 */
	public boolean writeTagMemOp(RFID_OPERATION opType, String tagEpc, RFID_MEM_BANK MemBank, int MemAddressOffset,int MemAddressCnt, String writeData, String accessPw)
	{		
		mLastOpTagEpc = tagEpc;
		
		String Cmd = writeTagMem(opType, tagEpc, MemBank.ordinal(), MemAddressOffset,MemAddressCnt, writeData,accessPw);
		if (Cmd ==null)
		  return false;
		
		writeRfidCommand(Cmd);
		
		return true;	
	}
		
	/**
	 * Both EPCs must be non-null, because length() is called before any validation; the old EPC is
	 * checked inside writeTagMem. The write covers oldepc.length()/4 words, so a 24-character EPC
	 * writes 6 words.
	 */
	public boolean changeEpcOp(String oldepc, String newepc, String accessPw)
	{
		if (oldepc.length()!=newepc.length())
		{
			wrongInputHint = WRONG_INPUT_HINT.NewEPCLenNotMatchOldEPCLen;	
			return false;
		}
		
		if (!checkCorrectLengthAndValue(newepc, WRONG_INPUT_HINT.WrongCharacterEpc))
			return false;
		
		// the EPC starts at word 2 of the EPC bank
		String Cmd = writeTagMem(RFID_OPERATION.WRITE, oldepc, 1, 2,oldepc.length()/4, newepc, accessPw);	
		
		if (Cmd == null)
			return false;
		
		writeRfidCommand(Cmd);
		
		return true;
	}
	

	/**
	 * Lock frame under opcode 06: bank and action as two decimal digits each, then password, mask
	 * length and EPC; MemBank is a raw int here, so only negative values are rejected.
	 */
	private String lockTag(String tagEpc,int LockAction, int MemBank, String accessPw)
	{//LockAction  =0 release,1 neverlock,2 lock,3 permlock
		if (!checkCorrectLengthAndValue(tagEpc, WRONG_INPUT_HINT.WrongCharacterEpc))
			return null;
		
		if (MemBank < 0)
		{
			wrongInputHint = WRONG_INPUT_HINT.WrongMemBank;
			return null;
		}
		
		 if (accessPw == null)
			 accessPw = "00000000";
		 
		 if (IsWrongAccessPw(accessPw))
			   return null;
		 
		   int maskLen = tagEpc.length()*4;		   
		   String concateCmd;
		   concateCmd = String.format("%02d%02d%S%02X%S",  MemBank,LockAction, accessPw,maskLen, tagEpc);
		
		   concateCmd = "06" + concateCmd;
		   concateCmd = packCommandString(concateCmd);
		   if (bLogcat)
				Log.d("btrfidlib_cmd", concateCmd);
		   
		   return concateCmd;				
	}

	public boolean lockTagOp(String tagEpc, RFID_LOCK LockType, int MemBank, String accessPw)
	{
		mLastOpTagEpc = tagEpc;
		
		String Cmd = lockTag(tagEpc,LockType.ordinal(),MemBank, accessPw);
		if (Cmd ==null)
			return false;
		
		writeRfidCommand(Cmd);
		
		return true;
	}
			
	/**
	 * Kill frame under opcode 07 has no bank or address: kill password, access password, mask
	 * length, then the EPC; each password gets its default when null and must be 8 characters.
	 */
	private String killTag(String tagEpc, String killPw, String accessPw)
	{
		if (!checkCorrectLengthAndValue(tagEpc, WRONG_INPUT_HINT.WrongCharacterEpc))
			return null;
		
		if (accessPw == null)
		 	accessPw = "00000000";
		 
		 if (IsWrongAccessPw(accessPw))
			   return null;
		 
		 
		 if (killPw == null)
		 	killPw = "00000000";	
		 
		 if (IsWrongKillPw(killPw))
			   return null;
		    
		   int maskLen = tagEpc.length()*4;		    
		   String concateCmd;
		   concateCmd = String.format("%S%S%02X%S",  killPw, accessPw, maskLen, tagEpc);
		   
		   concateCmd = "07"+concateCmd;
		   concateCmd = packCommandString(concateCmd);
		   if (bLogcat)
				Log.d("btrfidlib_cmd", concateCmd);
		   
		   return concateCmd;					
	}
	
	public Boolean killTagOp(String tagEpc, String killPw, String accessPw)
	{
		mLastOpTagEpc = tagEpc;
		
		String Cmd = killTag(tagEpc, killPw, accessPw);
		if (Cmd ==null)
			return false;
		
		writeRfidCommand(Cmd);
		
		return true;
	}
	
	/**
	 * Prefixes the opcode to an already formatted payload and frames it; only VERSION, INVENTORY,
	 * FREQUENCY and POWER are accepted, and any other op gives null.
	 */
	private String getReaderCmd(RFID_OPERATION opType, String cmd)
	{
		if (cmd == null)
			return null;
		   
		String concateCmd = String.format("%S", cmd);
		 
		if (opType==RFID_OPERATION.VERSION)
			   concateCmd = "00" + concateCmd;
		else
			if (opType==RFID_OPERATION.INVENTORY)
				   concateCmd = "01" + concateCmd; 
			else
			    if (opType==RFID_OPERATION.FREQUENCY)
					   concateCmd = "08" + concateCmd;
			    else 
			    	if (opType==RFID_OPERATION.POWER)
					   concateCmd = "09" + concateCmd;
			    	else
			            return null;
		   
		   concateCmd = packCommandString(concateCmd);
		   if (bLogcat)
				Log.d("btrfidlib_cmd", concateCmd);
		   
		   return concateCmd;		
	}
		
	/**
	 * Q and repeat count are one hex byte each; Q 4 with repeat 1 gives payload 0401 and the frame
	 * AA06010401EE.
	 */
	private String getInventoryCmd(int QValue, int RepeatNum)
	{
		   String concateCmd;		
		   concateCmd = String.format("%02X%02X",QValue,RepeatNum);
		   
		   return getReaderCmd(RFID_OPERATION.INVENTORY, concateCmd);		
	}
	
	/**
	 * Levels 0 to 9 are sent as two decimal digits; level 5 gives AA050905EE.
	 */
	private String setReaderPowerCmd(int powerlevel)
	{
		if (powerlevel<0||powerlevel>9)
		{
			wrongInputHint = WRONG_INPUT_HINT.WrongPowerRange;
			return null;
		}
		   
		String concateCmd;	   
		concateCmd = String.format("%02d",powerlevel);		
		   
		concateCmd = "09"+concateCmd;
		concateCmd = packCommandString(concateCmd);
		if (bLogcat)
			Log.d("btrfidlib_cmd", concateCmd);
		   
		return concateCmd;		
	}
	
	public boolean setReaderPowerOp(int powerlevel)
	{
		String Cmd = setReaderPowerCmd(powerlevel);
		if (Cmd ==null)
			return false;
		
		writeRfidCommand(Cmd);
		
		return true;
	}
	
	/**
	 * level = (f - 902.25) / 0.25 + 25, truncated: 902.25 gives 25 and 902.75 gives 27, both odd
	 * and accepted, while 902.5 gives 26 and fails the stepping check, so usable frequencies lie
	 * 0.5 MHz apart up to 927.75 (level 127). Values between steps truncate down, so 902.3 is sent
	 * as level 25.
	 */
	private String setReaderFreqCmd(float freqValue)
	{
		if (freqValue<902.25||freqValue > 927.75)
		{
			wrongInputHint = WRONG_INPUT_HINT.WrongFrequencyRange;
			return null;
		}	
		
		int level = (int)((freqValue-902.25)/0.25)+25;
		if (level < 25|| level > 127)
		{
			wrongInputHint = WRONG_INPUT_HINT.WrongFrequencyRange;
			return null;
		}	
				
		if (level%2==0)
		{
			wrongInputHint = WRONG_INPUT_HINT.WrongFrequencyStepping;
			return null;
		}	
		   
		String concateCmd;	   
		concateCmd = String.format("%02X",level);		
		   
		concateCmd = "08"+concateCmd;
		concateCmd = packCommandString(concateCmd);
		if (bLogcat)
			Log.d("btrfidlib_cmd", concateCmd);
		   
		return concateCmd;		
	}
	
	public boolean setReaderFreqOp(float freqValue)
	{
		String Cmd = setReaderFreqCmd(freqValue);
		if (Cmd ==null)
			return false;		
		
		writeRfidCommand(Cmd);
		
		return true;
	}
	
	/**
	 * Always requests hopping channel 0.
	 */
	public boolean setReaderHoppingChannel()
	{
		String Cmd = setReaderHoppingChannelCmd(0);
		if (Cmd ==null)
			return false;		
		
		writeRfidCommand(Cmd);
		
		return true;
	}
	
	/**
	 * Uses the same 08 opcode as a fixed frequency; channels 0 to 24 do not overlap the levels 25
	 * to 127 that setReaderFreqCmd sends.
	 */
	private String setReaderHoppingChannelCmd(int channel)
	{
		if (channel < 0 || channel > 24)
		{
			wrongInputHint = WRONG_INPUT_HINT.InvalidHoppingChannel;
			return null;
		}	
		   
		String concateCmd;	   
		concateCmd = String.format("%02X",channel);		
		   
		concateCmd = "08"+concateCmd;
		concateCmd = packCommandString(concateCmd);
		if (bLogcat)
			Log.d("btrfidlib_cmd", concateCmd);
		   
		return concateCmd;		
	}
	
	/**
	 * Sends AA0400EE and returns true, since it has no input that could fail.
	 */
	public Boolean getVersionOp()
	{
		String Cmd = packCommandString("00");
		if (bLogcat)
			Log.d("btrfidlib_cmd", Cmd);
		writeRfidCommand(Cmd);
		
		return true;
	}
	
	@SuppressLint("NewApi")
	private void generateNoteOnSD(String sFileName, String sBody, boolean clearFile)
	{
		int abc = 10;		
	    if (abc > 1)
	    {
	    	return;
	    }
		
	    File path=null;
		if (Integer.valueOf(android.os.Build.VERSION.SDK) < Build.VERSION_CODES.KITKAT)
		{
		   path = Environment.getExternalStorageDirectory();
		   path = new File(path, "/documents/");
		} else
		{   path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		}
			
	    if (!path.exists() || !path.isDirectory()) {
	    	path.mkdirs();
	    }
	    
	
	    File file = new File(path, sFileName);
	    try {		   
			if (clearFile)
			{
				OutputStream os = new FileOutputStream(file);
				os.close();
				return;
			}
			
	        FileWriter heapFileWritter = new FileWriter(file, true);
	        BufferedWriter heapBufferWritter = new BufferedWriter(heapFileWritter);
	        heapBufferWritter.write(sBody);
	        heapBufferWritter.flush();
	        heapBufferWritter.close();	        
	       
	    }  catch (FileNotFoundException e) {
	        Log.w("ExternalStorage", "Error FileNotFoundException " + file, e);
	    } catch (IOException e) {
	        Log.w("ExternalStorage", "Error writing " + file, e);
	    }
	}
	
	private boolean bIsInventory = false;
	/**
	 * One frame is reused for every inventory round; the last startInventory call builds it.
	 */
	private String mInventoyCmd;
    private Timer timer;
    /**
     * When the previous command is still unanswered, the frame is queued rather than sent, so
     * timer rounds wait behind the reader.
     */
    private class InventoryTask extends TimerTask  
    {
		@Override
		public void run() 
		{
			if (bLogcat)
				  Log.d(TAG, "Timer, write command: "+mInventoyCmd);
		
			writeRfidCommand(mInventoyCmd);
		}
    }

	private boolean bNonStopInventory = false;
	private int mNonStopQ = 4;
	private int mNonStopRepeatNum = 1;
	/**
	 * Interval picks the mode: 0 sends once and sends again after every parsed reply until
	 * stopInventory; -1 sends once; a positive value starts a Timer that fires after 1 ms and then
	 * every Interval ms, replacing any earlier timer. Other negative values make
	 * scheduleAtFixedRate throw IllegalArgumentException, after bIsInventory has already been set.
	 */
	public void startInventory(int QValue, int RepeatNum, int Interval)
	{		
		mInventoyCmd = getInventoryCmd(QValue, RepeatNum);
		
		bIsInventory = true;
		
		if (Interval==0)  
		{
			    bNonStopInventory = true;
			    mNonStopQ = QValue;
			    mNonStopRepeatNum = RepeatNum;
				
				writeRfidCommand(mInventoyCmd);
		}
		else if (Interval==-1)
		{
			writeRfidCommand(mInventoyCmd);
		}
		else
		{
		   if (timer!=null)
			   timer.cancel();
		   timer = new Timer();
		   timer.scheduleAtFixedRate(new InventoryTask(), 1, Interval);		    
		}
	};
    
	public void doOneTimeInventory(int QValue, int RepeatNum)
	{
		this.startInventory(QValue, RepeatNum, -1);		
	}
	
    /**
     * Ends both timer and non-stop modes and drops queued inventory frames by their AA0601 prefix;
     * an inventory already sent still gets its reply, and the timer field keeps the cancelled
     * Timer.
     */
    public synchronized void stopInventory()
    {
    	if (timer!=null)
    	{
    		bIsInventory = false;
    		timer.cancel();
    	}
    	
        bIsInventory = false;
        bNonStopInventory = false;
        
        // drop queued inventory commands
        Iterator<String> iterator = mQueuingMessage.iterator();
        while (iterator.hasNext())
        {
        	String cmd = iterator.next();
        	if (cmd.startsWith("AA0601"))
        	{
        		iterator.remove();
        	}
        } 
    }
    
    public boolean IsInventory()
    {
    	return bIsInventory;
    }
	
	///// Reader Error Code
	WRONG_INPUT_HINT wrongInputHint;
	
	/**
	 * Called by writeRfidCommand only after a frame is actually sent, so a hint from a rejected
	 * call stays readable until the next send; queuing a frame does not clear it.
	 */
	private void resetToNoErrorState()
	{			
		wrongInputHint = null;		
	}
	
	/**
	 * Gives the reason the last builder call failed, or NoError when none has failed since the
	 * last send.
	 */
	public WRONG_INPUT_HINT getWrongInputHint()
	{
		if (wrongInputHint == null)
		  return WRONG_INPUT_HINT.NoError;
		
		return wrongInputHint;		
	}
	
    /**
     * Reader status codes as four uppercase hex digits, in the form they take in 6-byte replies.
     */
    private static final Map<String, String> erroCodeMap = new HashMap<String, String>();
            static {
            	erroCodeMap.put("0000", "Success");            	
                erroCodeMap.put("0100", "Other error, catch-all for errors not covered by other codes.");
                erroCodeMap.put("0103", "Memory overrun or unsupported PC value. memory location not exist or PC value is not supported by the tag.");
                erroCodeMap.put("0104", "Memery locked. memoery location is locked and not writeable or readable.");
                erroCodeMap.put("010B", "Insufficient Power. the tag has not enough tag to perform memory-write operation.");
                erroCodeMap.put("010F", "Non-specific Error. The tag does not support error-specific codes.");
                erroCodeMap.put("0110", "No tag in domain.");
                erroCodeMap.put("0111", "Read data CRC check error.");
                erroCodeMap.put("0112", "Write data check error.");
                erroCodeMap.put("0113", "BlockWrite data check error.");
                erroCodeMap.put("0114", "Erase data check error.");
            }

    /**
     * Maps a status code from BodyMessageList to text; the lookup is exact, so unknown codes and
     * codes in a different case come back unchanged.
     */
    public String lookupError(String errorcode)
    {
    	String err;
    	err = erroCodeMap.get(errorcode);
    	if (err==null)
    		return errorcode;
    	else
    		return err;
    }
}
