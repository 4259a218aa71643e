/*
 * Serves one client socket as a thread: on each pass it rebuilds an in-memory table of sensors
 * from files under CmdSrvr.confPath and CmdSrvr.dataPath, then reads one command from the socket
 * and writes back text built from that table. A pass runs getNoOfSensors, getLabel, getConf,
 * getPeriod, getFwVer and getRdng in that order, so the rows exist and carry their MAC before any
 * per-MAC file is looked up. replyCmd runs last; it blocks on the socket and then empties the
 * rows. The table, the sensor count and the reply strings are instance fields shared by these
 * methods: each formatter leaves its text in outStr, and replyCmd collects that text in replyStr.
 * Static settings in CmdSrvr choose the protocol (fixed 7-character commands or text lines),
 * timestamps, units, and whether the socket closes after each reply.
 */
package cynoza;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.InputMismatchException;
import java.util.StringTokenizer;

class CmdSrvrThd extends Thread {
	/**
	 * One row per line of transmitterList.txt, in file order. Each row is a list of 21 strings
	 * indexed by the constants below, and the row index is the sensor number that every other
	 * method uses.
	 */
	ArrayList<String>[] sensors;
	private int noOfSensors;
	private String rdng; 
	/**
	 * Time of the latest reading, parsed from DATE; reset to null at the start of each getRdng
	 * call.
	 */
	private Date last_time; 
	/**
	 * Text left by the last formatRdng, formatDiagInfo or formatStatusInfo call; it stays null
	 * when that sensor is inactive.
	 */
	private String outStr = new String();
	/**
	 * Reply that replyCmd builds from one or more outStr values; null at the end means no command
	 * matched.
	 */
	private String replyStr = new String();
	private Socket incomingSkt;
	/**
	 * Set by replyCmd when the client leaves, the socket fails or closeSkt is on; run checks it
	 * before each pass.
	 */
	private boolean stopped;
	/**
	 * Created on the first replyCmd call and kept for the life of the connection.
	 */
	private BufferedReader in;
	/**
	 * Positions in each sensor row. UNIT1..UNIT4 must stay exactly four places past RDNG1..RDNG4,
	 * because setUnit writes the unit to rdngType + 4 (RDNG1 6 gives UNIT1 10).
	 */
	private final int LABEL  = 0;
	private final int MACADDR = 1;
	private final int ACTIVE = 2;
	private final int GROUP = 3;
	private final int PERIOD = 4;
	private final int DATE = 5;
	private final int RDNG1 = 6;
	private final int RDNG2 = 7;
	private final int RDNG3 = 8;
	private final int RDNG4 = 9;
	private final int UNIT1 = 10;
	private final int UNIT2 = 11;
	private final int UNIT3 = 12;
	private final int UNIT4 = 13;
	private final int BATTERY = 14;
	private final int RSSI = 15;
	private final int SUCRATE = 16;
	private final int ACADAPTOR = 17;
	private final int DEVICE_TYPE = 18;
	private final int SEQ_NUM = 19;
	private final int VER_NUM = 20;
	
	/**
	 * Each thread keeps its own socket, reader and stop flag, so other connections do not touch
	 * them.
	 */
	public CmdSrvrThd(Socket i) {
		incomingSkt = i;
		noOfSensors = 0;
		rdng = null;
		last_time = null;
		stopped = false;
	}

	/**
	 * Repeats load-then-answer passes until stopped is set. Both catches sit outside the while, so
	 * any exception thrown out of a pass ends the thread.
	 */
	@Override
	public void run() {
		try {
			while(!stopped) {
				// The lock on this thread object is held for the whole pass, including the
				// blocking socket read inside replyCmd. getNoOfSensors must come first because
				// replyCmd emptied the rows at the end of the previous pass.
				synchronized(this) {
					getNoOfSensors();
					getLabel();
					getConf();
					getPeriod();
					getFwVer();
					getRdng();
					replyCmd();
				}
			}
		}  catch(IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();		
		}
	}

	/**
	 * Counts the lines of transmitterList.txt, blank ones included, and builds a fresh row of
	 * defaults for each one, so row j matches line j. If confPath is not a directory or the file
	 * cannot be opened, the count stays 0 and the later loops run over nothing.
	 */
	public void getNoOfSensors() {		
		File inFile = null;
		DataInputStream dis = null; 
		int j = 0;
		// The formatters test for the "NULL" readings and the "0" values to leave a field out.
		// ACTIVE "1" means a sensor is reported unless its config file sets it to "0".
		String defLabel = " ";
		String defMacAddr = "000000000000";
		String defActive = "1";
		String defGroup = "none";
		String defPeriod = "0";
		String defDate = "0000/00/00 00:00:00";
		String defRdng1 = "NULL";
		String defRdng2 = "NULL";
		String defRdng3 = "NULL";
		String defRdng4 = "NULL";
		String defUnit1 = "0";
		String defUnit2 = "0";
		String defUnit3 = "0";
		String defUnit4 = "0";
		String defBattery = "0";
		String defRSSI = "0";
		String defSucRate = "0";
		String defACAdaptor = "0";
		String defDeviceType = "0";
		// Rows are rebuilt every pass, so SEQ_NUM restarts at "0" each time before getRdng adds
		// one.
		String defSeqNum = "0";
		String defVerNum = "0";
	
		noOfSensors = 0;
		try	{

			// Open directory for configure file
			File inDir = new File(CmdSrvr.confPath);
			
			if(inDir.isDirectory()) {
				// Open transmitterList file
				inFile = new File(CmdSrvr.confPath+"transmitterList.txt");

				if(inFile != null) {
                  	dis = new DataInputStream(new BufferedInputStream(new FileInputStream(inFile)));
                   
	                //Count number of mac address in the transmitterList file 
                    while(dis.readLine()!=null) 
                    	noOfSensors++;
       
                    // The file is read twice per pass: here only to size the array, then again in
                    // getLabel to fill it.
                    dis.close();
                    // A new array is built on every pass; the previous rows, already emptied by
                    // replyCmd, are dropped.
                    sensors = new ArrayList[noOfSensors];
                    
                    for(j=0; j<noOfSensors;j++) {
                    	sensors[j] = new ArrayList<String>();	
                    	sensors[j].add(defLabel);
                    	sensors[j].add(defMacAddr);
                    	sensors[j].add(defActive);
                    	sensors[j].add(defGroup);
                    	sensors[j].add(defPeriod);
                    	sensors[j].add(defDate);
                    	sensors[j].add(defRdng1);
                    	sensors[j].add(defRdng2);
                    	sensors[j].add(defRdng3);
                    	sensors[j].add(defRdng4);
                    	sensors[j].add(defUnit1);
                    	sensors[j].add(defUnit2);
                    	sensors[j].add(defUnit3);
                    	sensors[j].add(defUnit4);
                    	sensors[j].add(defBattery);
                    	sensors[j].add(defRSSI);
                    	sensors[j].add(defSucRate);
                    	sensors[j].add(defACAdaptor);
                    	sensors[j].add(defDeviceType);
                    	sensors[j].add(defSeqNum);
                    	sensors[j].add(defVerNum);
                    }    
				}								//if(inFile != null)
			}									//if(inDir.isDirectory())
		} catch (IOException e) {
			e.printStackTrace();
		}							
	}
	
	/**
	 * Fills LABEL and MACADDR of row j from line j of transmitterList.txt. It counts lines the
	 * same way getNoOfSensors does, so each row stays lined up with its line.
	 */
	public void getLabel() throws IOException {
		File inFile = null;
        DataInputStream dis = null; 
        String macAddrStr = null;
        String macAddr = null;
        String label = null;
        int j = 0;
        String fileStr = null;
		
        try {
        		
        	// Open directory for configure file
        	File inDir = new File(CmdSrvr.confPath);
			
        	if(inDir.isDirectory()) {
        		// Open transmitterList file
        		inFile = new File(CmdSrvr.confPath+"transmitterList.txt");

				if(inFile != null) {
                  	dis = new DataInputStream(new BufferedInputStream(new FileInputStream(inFile)));
                  	
                  	while((fileStr = dis.readLine())!=null) {
                  		// Each line holds a colon-separated MAC in its first 17 characters, such
                  		// as "00:11:22:33:44:55", then one separator, then the label from index 18
                  		// on. Stripping the colons gives the 12-character form used in every
                  		// per-sensor file name. A line too short to hold both, such as a blank line,
                  		// leaves its sensor at the defaults.
                  		if(fileStr.length() < 18) {
                  			j++;
                  			continue;
                  		}
                  		macAddrStr = fileStr.substring(0,17);
                  		label = fileStr.substring(18);
						/* Remove colon in the mac address */
						StringTokenizer t1 = new StringTokenizer(macAddrStr, ":");
						String newString = new String();
						while(t1.hasMoreTokens())
							newString = newString.concat(t1.nextToken());
						 
						macAddr = newString;
						sensors[j].set(LABEL, label);
						sensors[j].set(MACADDR, macAddr);
						j++;
                  	}
                 } // if (inFile!=null) 
            } // if(inDir.isDirectory())
        } catch(IOException e) {
        	e.printStackTrace();
        } finally {
        	// The stream is closed on both the normal and the error path; a failure in close
        	// propagates to run and ends the thread.
        	if(dis != null) dis.close();
        } // try..catch
	}
	
	/**
	 * Reads each sensor's <MAC>_sensorCfg.csv from confPath to set ACTIVE and GROUP. A sensor
	 * without that file keeps ACTIVE "1" and GROUP "none", because its FileNotFoundException is
	 * ignored.
	 */
	public void getConf() {
		File inFile = null;
		DataInputStream dis = null; 
		int i = 0;
		String fileStr = null;
		StringTokenizer t1;
		int j = 0;
      
		// Open directory for configure file
		File inDir = new File(CmdSrvr.confPath);
		if(inDir.isDirectory()) {
			for (i=0; i < noOfSensors; i++) {
				try {
		  			//Open configuration files
					inFile = new File(CmdSrvr.confPath+sensors[i].get(MACADDR)+"_sensorCfg.csv");
					if (inFile != null) {
						dis = new DataInputStream(new BufferedInputStream(new FileInputStream(inFile)));
						if(dis != null) {
							fileStr = dis.readLine();
							// Reading stops at the first empty line as well as at the end of the
							// file, so settings below a blank line are not seen.
							while(fileStr != null && !fileStr.isEmpty()){
								if(fileStr.contains("adjGeneralActive")) {
									// Tokens are split on '=' and ';', so "adjGeneralActive=0;"
									// yields "adjGeneralActive" and then "0". Only "0" is stored,
									// since the default is already "1".
									t1 = new StringTokenizer(fileStr, "=;");
									String active = t1.nextToken();
									if (t1.hasMoreTokens()) {
										active = t1.nextToken();
                	  				}
									if(active.equals("0"))
										sensors[i].set(ACTIVE, active);     
									j++;
								}    
								// The key may appear anywhere in the line.
								// "adjGeneralGroup=North;" sets GROUP "North", while a group of
								// "0" leaves "none", which the group commands then match as, for
								// example, "ERDGnone".
								if(fileStr.contains("adjGeneralGroup")) {
									t1 = new StringTokenizer(fileStr, "=;");
	                  				String group = t1.nextToken();
	                  				if (t1.hasMoreTokens()) {
	                  					group = t1.nextToken();
	                  				}
	                  				if(!group.equals("0"))
	                  					sensors[i].set(GROUP, group);   
								}
								fileStr = dis.readLine();
							}
							dis.close();
						}
						inFile = null;
					}
				}catch(java.io.FileNotFoundException fnf) {
				} catch(IOException e) {
					e.printStackTrace();
				}
				finally {
					try {
						if (dis != null)	dis.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
					if (inFile != null)
						inFile = null;
				}
			} // for (i=0; i < noOfSensors; i++)
		} // if(inDir.isDirectory())            
	}

	
	/**
	 * Reads <MAC>_diag.csv from dataPath to fill BATTERY, RSSI, SUCRATE, PERIOD and ACADAPTOR, and
	 * returns true on every path that completes.
	 */
	public boolean getPeriod() {
		int i=0;
		String fileBrLine = "";
					
		for(i=0; i<noOfSensors; i++) {
			// A sensor without a _diag.csv keeps its default diagnostics and PERIOD "0"; the
			// sensors after it are still read.
			if(!new File(CmdSrvr.dataPath + sensors[i].get(MACADDR) + "_diag.csv").exists()) 
				continue;
			
			int cnt = 0;
			int waitcnt = 0;
			// The file is reopened up to 10 times, 5 ms apart, as long as it yields no lines at
			// all, which covers a file that exists but is still empty. After the tenth empty try a
			// message is printed and the defaults stay.
			while((cnt == 0)&&(waitcnt<10)) {
				BufferedReader fileBr = null;
				try {
					fileBr = new BufferedReader(new FileReader(CmdSrvr.dataPath + sensors[i].get(MACADDR) + "_diag.csv"));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				try {
					// Every line is parsed, so a name that appears on several lines keeps the
					// value from the last one.
					while ((fileBrLine = fileBr.readLine()) != null) {
	              		// The first comma field is skipped. Each later field is a name and a value
	              		// split at a space or '%': "SucRate 98%" gives ["SucRate","98",""] and
	              		// stores "98", and "Battery 3.5" stores "3.5". The name must begin the
	              		// field, because a field " RSSI -70" has an empty first part and matches
	              		// nothing.
	              		String[] items = fileBrLine.split(",", -1);
	              		int k = 0;
	              		for (int j=1; j < items.length; j++) {							
							String[] reading_items = items[j].split("[ %]", -1);
							if(reading_items[0].equals("Battery"))
								sensors[i].set(BATTERY, reading_items[1]);
							if (reading_items[0].equals("RSSI"))
								sensors[i].set(RSSI, reading_items[1]);
							if (reading_items[0].equals("SucRate"))
								sensors[i].set(SUCRATE, reading_items[1]);
							if (reading_items[0].equals("period"))
								sensors[i].set(PERIOD, reading_items[1]);
							if (reading_items[0].equals("ACAdaptor"))
								sensors[i].set(ACADAPTOR, reading_items[1]);
						}
						cnt++;	
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					fileBr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(cnt == 0) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					waitcnt++;
				}
			} // while
			if(cnt == 0)
				System.out.println("readingsRsp: fail to read " + sensors[i].get(MACADDR) + "_diag.csv");
		}
		return true;
	}

	
	/**
	 * Reads <MAC>_status.csv to set VER_NUM, retrying as getPeriod does. Here only lines starting
	 * with "version" count as read, so a file without such a line is retried all 10 times.
	 */
	public boolean getFwVer() {
		int i=0;
		String fileBrLine = "";
					
		for(i=0; i<noOfSensors; i++) {
			// As in getPeriod, a sensor without a _status.csv is skipped.
			if(!new File(CmdSrvr.dataPath + sensors[i].get(MACADDR) + "_status.csv").exists()) 
				continue;
			
			int cnt = 0;
			int waitcnt = 0;
			while((cnt == 0)&&(waitcnt<10)) {
				BufferedReader fileBr = null;
				try {
					fileBr = new BufferedReader(new FileReader(CmdSrvr.dataPath + sensors[i].get(MACADDR) + "_status.csv"));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				try {
					while ((fileBrLine = fileBr.readLine()) != null) {
						if(fileBrLine.startsWith("version")) {
		              		// "version:1.2.3,extra" splits at ':' into ["version","1.2.3,extra"],
		              		// and the text before the first comma, "1.2.3", is stored. Further ':'
		              		// fields only repeat that assignment, and the else branch prints lines
		              		// such as "versionX:..." whose first field is not exactly "version".
		              		String[] items = fileBrLine.split(":", -1);
		              		int k = 0;
		              		for (int j=1; j < items.length; j++) {							
								if(items[0].equals("version")) {	
									String[] verStr = items[1].split(",");
									sensors[i].set(VER_NUM, verStr[0]);
								} else {
									System.out.println("items[0]= " + items[0] + "items[1]= " + items[1]);
								}
							}
							cnt++;	
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					fileBr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(cnt == 0) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					waitcnt++;
				}
			} // while
			if(cnt == 0)
				System.out.println("readingsRsp: fail to read " + sensors[i].get(MACADDR) + "_status.csv");
		}
		return true;
	}

		
	/**
	 * Reads the first line of each sensor's <MAC>_latestreading.csv in dataPath. The first comma
	 * field is the reading time, the second the device type, and up to four more are readings with
	 * optional units. It also numbers the reading and marks RDNG1 "Lost" when the reading is older
	 * than the sensor's period allows.
	 */
	public void getRdng() throws IOException {
		StringTokenizer t1;
		DataInputStream dis = null; 
		File inFile = null;
		String dateStr = null;
		int j = 0;
		String deviceTypeStr = new String();
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
		String tmpStr = null;
		int l = 0;
		last_time = null;
		int seqNum = 0;
		String fileStr = null;
					
		File inDir = new File(CmdSrvr.dataPath);
			
		if(inDir.isDirectory()) {
			try {
				// All sensors share one try block. A sensor without a _latestreading.csv keeps its
				// defaults. A date that fails to parse ends the loop, and later sensors keep their
				// defaults for this pass.
				for(j=0; j<noOfSensors; j++) {
					//Open latestreading file
					inFile = new File(CmdSrvr.dataPath + sensors[j].get(MACADDR) + "_latestreading.csv");
					
					if(inFile.exists()) {
						dis = new DataInputStream(new BufferedInputStream(new FileInputStream(inFile)));
                       
                		if(dis != null) {
                			// readLine is tried up to 10 times on the same stream, 5 ms apart,
                			// while it returns null.
                			for(int k=0; k<10; k++) {
                				fileStr = dis.readLine();
    							if(fileStr != null) {
    								break;
                				} else {
                               		Thread.sleep(5);
    							}
    						}	
                    		dis.close();
                		}
                 
                		// StringTokenizer skips empty fields, so in "t,dev,1.0,,3.0" the value 3.0
                		// lands in RDNG2, not RDNG3.
                		if(fileStr != null) {
                			t1 = new StringTokenizer(fileStr, ",");	
                       
                			dateStr = t1.nextToken();
                			sensors[j].set(DATE, dateStr);
                       
                			deviceTypeStr = t1.nextToken();
                			setDeviceType(j, deviceTypeStr);

                			l=0;
                			while(t1.hasMoreTokens()) {
                				rdng = t1.nextToken();
		                     
		                		// Readings after the fourth match no case and are dropped.
		                		switch(l) {
			                		case 0:
		    	                 		sensors[j].set(RDNG1, rdng);
		    	                 		break;
		    	                 	case 1:
		    	                 		sensors[j].set(RDNG2, rdng);
		    	                 		break;
		    	                 	case 2:
		    	                 		sensors[j].set(RDNG3, rdng);
		    	                 		break;
		    	                 	case 3:
		    	                 		sensors[j].set(RDNG4, rdng);
		    	                 		break;
		                		}
		                		l++;
                			}
			                    
                			// Value and unit are split only after all four slots are filled; a
                			// slot left at "NULL" is a single word and stays unchanged.
                			setUnit(j, RDNG1);
                			setUnit(j, RDNG2);
                			setUnit(j, RDNG3);
                			setUnit(j, RDNG4);
			                		
			                	// Because rows are rebuilt with SEQ_NUM "0" on each pass, this
			                	// step leaves "1" for every sensor whose reading line was read in
			                	// this pass.
			                	seqNum = Integer.parseInt(sensors[j].get(SEQ_NUM));
			                	seqNum++;
			                	sensors[j].set(SEQ_NUM, Integer.toString(seqNum));
			            
			                	Date curr_time = Calendar.getInstance().getTime();
								// A reading counts as lost after four periods, and never sooner
								// than 60 s. PERIOD "30" gives 120 s (120000 ms), PERIOD "10"
								// gives 40 s raised to 60000 ms, and the default "0" gives 60000
								// ms.
								int lost_limit = Integer.parseInt(sensors[j].get(PERIOD)) * 4; // 4 reading period
										
								lost_limit = (lost_limit < 60) ? 60 : lost_limit;
								lost_limit = lost_limit * 1000; // convert to milliseconds
								
								tmpStr = sensors[j].get(DATE);
								                          
								if (tmpStr != null)	{
									last_time = df.parse(tmpStr);
								}
								// Only RDNG1 is overwritten; the formatters test it for "Lost" to
								// replace the readings or to set status bit 0x40.
								if (last_time != null && last_time.getTime()+lost_limit < curr_time.getTime() ){
									if (sensors[j].get(RDNG1) != null)
										sensors[j].set(RDNG1, "Lost");
								} // if (last_time != null)
                		} // if(fileStr != null)
                   		inFile = null;
                	} // if(inFile != null)
        		} // for(j=0; j<noOfSensors; j++)
        	} catch(java.io.FileNotFoundException fnf) {
        		fnf.printStackTrace();
        	} catch(IOException e) {
        		e.printStackTrace();
        	} catch(ArrayIndexOutOfBoundsException e) {
        		e.printStackTrace();
        	} catch(InterruptedException e){
        		e.printStackTrace();
        	} catch(ParseException e){
        		e.printStackTrace();
        	} finally {	
        		if (inFile != null)	inFile=null;
        		if(dis != null)	dis.close();
        	}
		} // if(inDir.isDirectory())
	}

	/**
	 * Reads one command from the socket, builds the reply from the rows loaded in this pass,
	 * writes it, and then empties the rows for the next pass. With CmdSrvr.opcSrvr set, a command
	 * is exactly 7 characters compared case-sensitively; otherwise it is a text line compared
	 * ignoring case.
	 */
	public void replyCmd() throws IOException {
		int i=0;
		String cmdStr = new String();
		char ch1;
		cmdStr = null;
		// Both strings start null on each pass, so a null at the end means no formatter produced
		// text for this command.
		outStr = null;
		replyStr = null;
			
		try {
			// A closed socket ends the thread without reading a command.
			if (incomingSkt.isClosed()) {
				stopped = true;
				return;
			}
			// One reader serves the whole connection, so lines that arrive together are all answered.
			if (in == null)
				in = new BufferedReader(new InputStreamReader(incomingSkt.getInputStream()));
			
			if (CmdSrvr.opcSrvr) {
				OutputStream outStream = incomingSkt.getOutputStream();
				PrintWriter sockOut = new PrintWriter(outStream, true);
                   
				// Retrieve command from the incoming socket
				ch1 = 0;
				// Exactly seven characters are read with no line delimiter: "ERDB" plus a
				// three-character label, such as "ERDBT01". A longer label cannot match in this
				// mode, and any characters after the seventh are taken as the next command.
				for(int k=0; k<7; k++) {
					int c = in.read();
					// End of stream: the client has left, so the thread ends as in line mode.
					if (c == -1) {
						incomingSkt.close();
						stopped = true;
						return;
					}
					ch1 = (char)c;
					if(k == 0)
						cmdStr = Character.toString(ch1);
					else
						cmdStr = cmdStr + ch1;
				}
					
				// Every sensor is tested. Because a formatter resets outStr, the last sensor with
				// a matching label decides the reply, and an inactive sensor leaves outStr null,
				// which gives COMMAND_NOT_FOUND.
				for (i=0; i < noOfSensors; i++) {
					///////////////// ERDB ///////////////////
					if(cmdStr.equals("ERDB" + sensors[i].get(LABEL))) 
						formatRdng(i,"all");
					///////////////// EQNF ///////////////////
					else if(cmdStr.equals("EQNF" + sensors[i].get(LABEL))) 
						formatStatusInfo(i);					
					///////////////// EQPE ///////////////////
					else if(cmdStr.equals("EQPE" + sensors[i].get(LABEL))) 
						formatDiagInfo(i);
				}
				
				if(outStr != null)
					replyStr = outStr;		
				
					// The formatters already end their text with "\r\n", and another "\r\n"
					// follows it here.
					if(replyStr == null)
						sockOut.printf("COMMAND_NOT_FOUND\r\n");
					else {
						sockOut.printf("%s\r\n", replyStr);
					} 
				} 	// if (CmdSrvr.opcSrvr)
				else {
					OutputStream outStream = incomingSkt.getOutputStream();
					PrintWriter sockOut = new PrintWriter(outStream, true);
                   
					// read in command message
					cmdStr = in.readLine();

                	// readLine returns null at end of stream, meaning the client closed its side.
                	if (cmdStr == null) {
                		System.out.println("Closing incomingSkt...");
                		// end client thread
                		incomingSkt.close();
                		stopped = true;
                		return;
                	} else if((cmdStr.equalsIgnoreCase("ERDALL")) || (cmdStr.equalsIgnoreCase("ERDGALL"))) { 
                		for (i=0; i < noOfSensors; i++) {
        					formatRdng(i,"all");
        					if(outStr != null) {
        						if(replyStr == null) {
        							replyStr = outStr;
        						}	else {
                      				replyStr = replyStr + outStr;
        						}
                    		}         
	                	}
                	} else if(cmdStr.equalsIgnoreCase("EQNGALL")) { 
                		for (i=0; i < noOfSensors; i++) {
                			formatStatusInfo(i);					
        					if(outStr != null) {
        						if(replyStr == null) {
	                  				replyStr = outStr;
        						} else {
                      				replyStr = replyStr + outStr;
        						}
                            }        
	                	}
                	} else if(cmdStr.equalsIgnoreCase("EQPGALL")) { 
                		for (i=0; i < noOfSensors; i++) {
                			formatDiagInfo(i);
	                		if(outStr != null) {
	                			if(replyStr == null) {
                      				replyStr = outStr;
	                			} else {
                      				replyStr = replyStr + outStr;
	                			}
	                		}        
	                	}	
	                } else {
	                	// Per-label commands replace replyStr, so the last matching sensor wins;
	                	// group commands append, so every sensor in the group adds its line. With
	                	// a label "T01", "erdrt01j" returns T01's battery, and "ERDGnone" returns
	                	// every sensor whose config set no group.
	                	for (i=0; i < noOfSensors; i++) {
									///////////////// ERDB ///////////////////
	                		if(cmdStr.equalsIgnoreCase("ERDB" + sensors[i].get(LABEL))) {
                				formatRdng(i,"all");
                				if(outStr != null) {
									replyStr = outStr;
                				}
								///////////////// ERDRa ///////////////////
                			} else if(cmdStr.equalsIgnoreCase("ERDR" + sensors[i].get(LABEL) + "a")) {
                				// The one-letter suffix picks the field that formatRdng prints: a
                				// sequence number, b device type, c to f one reading each, i
                				// period, j battery, k RSSI, l success rate, q label, r status
                				// bits, s firmware version.
                				formatRdng(i,"a");
                				if(outStr != null) { 
									replyStr = outStr;
                				}
								///////////////// ERDRb ///////////////////
                			} else if(cmdStr.equalsIgnoreCase("ERDR" + sensors[i].get(LABEL) + "b")) {
                				formatRdng(i,"b");
								if(outStr != null) {
                         			replyStr = outStr;
                				}
								///////////////// ERDRc ///////////////////
                			} else if(cmdStr.equalsIgnoreCase("ERDR" + sensors[i].get(LABEL) + "c")) {
                				formatRdng(i,"c");
                          		if(outStr != null) {
                             		replyStr = outStr;
                          		}
                          		///////////////// ERDRd ///////////////////
                    		} else if(cmdStr.equalsIgnoreCase("ERDR" + sensors[i].get(LABEL) + "d")) {
                    			formatRdng(i,"d");
                         		if(outStr != null) {
                            		replyStr = outStr;   
                            	}
                          		///////////////// ERDRe ///////////////////
                    		} else if(cmdStr.equalsIgnoreCase("ERDR" + sensors[i].get(LABEL) + "e")) {
                    			formatRdng(i,"e");
                            	if(outStr != null) {
                            		replyStr = outStr;
                            	}
                          		///////////////// ERDRf ///////////////////
                    		} else if(cmdStr.equalsIgnoreCase("ERDR" + sensors[i].get(LABEL) + "f")) {
                    			formatRdng(i,"f");
                    			if(outStr != null) {
                              		replyStr = outStr;
                            	}
                          		///////////////// ERDRi ///////////////////
							} else if(cmdStr.equalsIgnoreCase("ERDR" + sensors[i].get(LABEL) + "i")) {
			                	formatRdng(i,"i");
                            	if(outStr != null) {
                              		replyStr = outStr;
                            	}
                          		///////////////// ERDRj ///////////////////
                    		} else if(cmdStr.equalsIgnoreCase("ERDR" + sensors[i].get(LABEL) + "j")) {
                    			formatRdng(i,"j");
                           		if(outStr != null) {
                              		replyStr = outStr;
                            	}
                          		///////////////// ERDRk ///////////////////
                    		} else if(cmdStr.equalsIgnoreCase("ERDR" + sensors[i].get(LABEL) + "k")) {
                    			formatRdng(i,"k");
								if(outStr != null) {
                          			replyStr = outStr;
                        		}
                          		///////////////// ERDRl ///////////////////
                    		} else if(cmdStr.equalsIgnoreCase("ERDR" + sensors[i].get(LABEL) + "l")) {
                    			formatRdng(i,"l");
 								if(outStr != null) {
                          			replyStr = outStr;
                        		}
                          		///////////////// ERDRq ///////////////////
                    		} else if(cmdStr.equalsIgnoreCase("ERDR" + sensors[i].get(LABEL) + "q")) {
                    			formatRdng(i,"q");
								if(outStr != null) {
                          			replyStr = outStr;
                        		}
                          		///////////////// ERDRr ///////////////////
                    		} else if(cmdStr.equalsIgnoreCase("ERDR" + sensors[i].get(LABEL) + "r")) {
                    			formatRdng(i,"r");
 								if(outStr != null) {
                          			replyStr = outStr;
                        		}
                          		///////////////// ERDRs ///////////////////
                    		} else if(cmdStr.equalsIgnoreCase("ERDR" + sensors[i].get(LABEL) + "s")) {
                    			formatRdng(i,"s");
								if(outStr != null) {
                           			replyStr = outStr;
                        		}
                          		//////////////// EQPE ///////////////////
                      		} else if(cmdStr.equalsIgnoreCase("EQPE" + sensors[i].get(LABEL))) {
                    			formatDiagInfo(i);
                    			if(outStr != null) {
                              		replyStr = outStr;
                            	}
                          		//////////////// EQNF ///////////////////
                      		} else if(cmdStr.equalsIgnoreCase("EQNF" + sensors[i].get(LABEL))) {
                    			formatStatusInfo(i);
                    			if(outStr != null) {
                              		replyStr = outStr;
                            	}
                          		//////////////// ERDG ///////////////////
                      		} else if(cmdStr.equalsIgnoreCase("ERDG" + sensors[i].get(GROUP))) {
                    			formatRdng(i,"all");
                    			if(outStr != null) {
 									if(replyStr == null) {
   	                  					replyStr = outStr;
 									}	else {
                         				replyStr = replyStr + outStr;
   									}
                    			}
                          		//////////////// EQPG ///////////////////
                      		} else if(cmdStr.equalsIgnoreCase("EQPG" + sensors[i].get(GROUP))) {
                    			formatDiagInfo(i);
                    			if(outStr != null) {
 									if(replyStr == null) {
   	                  					replyStr = outStr;
 									}	else {
                         				replyStr = replyStr + outStr;
   									}
                    			}
                          		//////////////// EQNG ///////////////////
                      		} else if(cmdStr.equalsIgnoreCase("EQNG" + sensors[i].get(GROUP))) {
                    			formatStatusInfo(i);
                    			if(outStr != null) {
 									if(replyStr == null) {
   	                  					replyStr = outStr;
 									}	else {
                         				replyStr = replyStr + outStr;
   									}
                    			}
               				} // if(cmdStr.equalsIgnoreCase("ERDB" 
	            		} // for (i=0; i < noOfSensors; i++)
					} // if... else(cmdStr.equalsIgnoreCase("ERDALL"))
                	
                	if(replyStr == null){
                		sockOut.printf("COMMAND_NOT_FOUND\r\n");
				    } else {
                   		// No line end is added here, because each formatter line already ends with
                   		// "\r\n".
                   		sockOut.printf("%s", replyStr);
				    } 
                	// With CmdSrvr.closeSkt set, each connection serves one command.
                	if(CmdSrvr.closeSkt && incomingSkt.isConnected()){
                		incomingSkt.close();
                		stopped = true;
                	}
            } // if (CmdSrvr.opcSrvr)
		} catch (IOException e) {
			System.out.println("IO socket err");
			// The connection is broken, so it is closed and the thread ends.
			incomingSkt.close();
			stopped = true;
		} catch (InputMismatchException inputMismatchException) {
				System.err.printf("\nException: %s\n",inputMismatchException);
		}
		// Emptying the rows here is what makes getNoOfSensors rebuild them before the next
		// command; the early return paths skip this step, but they also end the thread.
		for (i=0; i < noOfSensors; i++)
			sensors[i].clear();
	}                //public void replyCmd() throws IOException

	/**
	 * Splits the reading in slot rdngType at spaces and keeps the first word as the value. With
	 * CmdSrvr.readingUnit set, the last of the remaining words goes to the unit slot four places
	 * on: "23.5 C" in RDNG1 gives RDNG1 "23.5" and UNIT1 "C". With readingUnit off, UNIT1 stays
	 * "0" and formatRdng prints a blank unit.
	 */
	public void setUnit(int j, int rdngType) {
		StringTokenizer t2;
		String t2Str = null;
		String t3Str = null;
	
		if((sensors[j].get(rdngType) != null)) {
			t2Str = sensors[j].get(rdngType);
			t2 = new StringTokenizer(t2Str, " ");
        	t3Str = t2.nextToken();
        	sensors[j].set(rdngType, t3Str);
        	if(CmdSrvr.readingUnit) {
        		while(t2.hasMoreTokens()) {
            		t3Str = t2.nextToken();
            		sensors[j].set(rdngType + 4, t3Str);
        		}
        	}
		}
	}
             		
	/**
	 * Stores the last space-separated word of the device-type field, so "Type 12" stores "12" and
	 * a single word is stored as it is.
	 */
	public void setDeviceType(int j, String deviceTypeStr) {
		StringTokenizer t2;
		String t2Str = null;
		String t3Str = null;

		if(sensors[j].get(DEVICE_TYPE) != null) {
			t2Str = deviceTypeStr;
			t2 = new StringTokenizer(t2Str, " ");
			t3Str = t2.nextToken();
			while(t2.hasMoreTokens()) {
				t3Str = t2.nextToken();
			}
			if(t3Str != null) {
				sensors[j].set(DEVICE_TYPE, t3Str);
			}
		}
	}
                     
	/**
	 * Builds one reply line for row i in outStr, or leaves outStr null when the sensor is
	 * inactive. In line mode the line starts with DATE (or 20 spaces without CmdSrvr.timeStamp)
	 * and the label right-aligned in 16 columns, then the field that rdngType chooses. In OPC mode
	 * rdngType is ignored, and the line holds the label, sequence number, device type and each
	 * reading with its unit, separated by spaces.
	 */
	public void formatRdng(int i, String rdngType) {
		outStr = null;
		String tempStr =  new String();
		
		if(sensors[i].get(ACTIVE).equals("1")) {
			if(!CmdSrvr.opcSrvr) {
				if(CmdSrvr.timeStamp)
					outStr = String.format("%s%16s",sensors[i].get(DATE),sensors[i].get(LABEL));	
				else 
					outStr = String.format("%20s%16s"," ",sensors[i].get(LABEL));
				// A lost sensor prints only "Lost" in an 8-wide column, whatever field was asked
				// for.
				if (sensors[i].get(RDNG1).equals("Lost")) {
				 	tempStr = null;
				 	tempStr = String.format(" %8s",sensors[i].get(RDNG1));
                 	outStr = outStr + tempStr;
				} else {
					if(rdngType.equals("all")) {
						// Readings still at "NULL" are left out. Each present one is formatted
						// with " %8s %4s", so "23.5" with unit "C" becomes "     23.5    C", and a
						// unit of "0" leaves the unit column blank.
						if(!sensors[i].get(RDNG1).equals("NULL")) {
				 			tempStr = null;
	 			 			if(!sensors[i].get(UNIT1).equals("0")) {
	 		     	    		tempStr = String.format(" %8s %4s",sensors[i].get(RDNG1),sensors[i].get(UNIT1));
	                     	} else {
	                     		tempStr = String.format(" %8s %4s",sensors[i].get(RDNG1)," ");
	                     	}
                       	outStr = outStr + tempStr;
                    	}
                    	if(!sensors[i].get(RDNG2).equals("NULL")) {
	                    	tempStr = null;
 	 			 			if(!sensors[i].get(UNIT2).equals("0")) {
		     	    			tempStr = String.format(" %8s %4s",sensors[i].get(RDNG2),sensors[i].get(UNIT2));
	                       	} else {
	                       		tempStr = String.format(" %8s %4s",sensors[i].get(RDNG2)," ");
	                       	}
	                     	outStr = outStr + tempStr;
	                   	}
	                   	if(!sensors[i].get(RDNG3).equals("NULL")) {
			            	tempStr = null;
 	 			 			if(!sensors[i].get(UNIT3).equals("0")) {
		     	    			tempStr = String.format(" %8s %4s",sensors[i].get(RDNG3),sensors[i].get(UNIT3));
	                       } else {
	                       		tempStr = String.format(" %8s %4s",sensors[i].get(RDNG3)," ");
	                       }
	                       outStr = outStr + tempStr;
	                   	}
	                   	if(!sensors[i].get(RDNG4).equals("NULL")) {
		                 	tempStr = null;
 	 			 			if(!sensors[i].get(UNIT4).equals("0")) {
		     	    			tempStr = String.format(" %8s %4s",sensors[i].get(RDNG4),sensors[i].get(UNIT4));
	                       } else {
	                       		tempStr = String.format(" %8s %4s",sensors[i].get(RDNG4)," ");
	                       }
	                       outStr = outStr + tempStr;
		            	}
                 	} else if(rdngType.equals("a")) {
		            	if(sensors[i].get(SEQ_NUM) != null) {
		            		tempStr = null;
		            		tempStr = String.format(" %8s",sensors[i].get(SEQ_NUM));
							outStr = outStr + tempStr;
						}
	            	} else if(rdngType.equals("b")) {
		            	if(!sensors[i].get(DEVICE_TYPE).equals("0")) {
		            		tempStr = null;
		            		tempStr = String.format(" %8s",sensors[i].get(DEVICE_TYPE));
							outStr = outStr + tempStr;
						}
	            	} else if(rdngType.equals("c")) {
		                if(!sensors[i].get(RDNG1).equals("NULL")) {
			                tempStr = null;
 				 			if(!sensors[i].get(UNIT1).equals("0")) {
			 		   			tempStr = String.format(" %8s %4s",sensors[i].get(RDNG1),sensors[i].get(UNIT1));
		                    } else {
		                    	tempStr = String.format(" %8s %4s",sensors[i].get(RDNG1)," ");
		                    }
		                    outStr = outStr + tempStr;
		            	}
		        	} else if(rdngType.equals("d")) {
		        		if(!sensors[i].get(RDNG2).equals("NULL")) {
			    	    	tempStr = null;
 	 			 			if(!sensors[i].get(UNIT2).equals("0")) {
		     	    			tempStr = String.format(" %8s %4s",sensors[i].get(RDNG2),sensors[i].get(UNIT2));
	                       } else {
	                       		tempStr = String.format(" %8s %4s",sensors[i].get(RDNG2)," ");
	                       }
	                       	outStr = outStr + tempStr;
			            }
		        	} else if(rdngType.equals("e")) {
		            	if(!sensors[i].get(RDNG3).equals("NULL")) {
		            		tempStr = null;
 	 			 			if(!sensors[i].get(UNIT3).equals("0")) {
		     	    			tempStr = String.format(" %8s %4s",sensors[i].get(RDNG3),sensors[i].get(UNIT3));
	                    	} else {
	                    		tempStr = String.format(" %8s %4s",sensors[i].get(RDNG3)," ");
	                    	}
	                    	outStr = outStr + tempStr;
			            }
		        	} else if(rdngType.equals("f")) {
		        		if(!sensors[i].get(RDNG4).equals("NULL")) {
			               	tempStr = null;
 	 			 			if(!sensors[i].get(UNIT4).equals("0")) {
		     	    			tempStr = String.format(" %8s %4s",sensors[i].get(RDNG4),sensors[i].get(UNIT4));
	                       } else {
	                       		tempStr = String.format(" %8s %4s",sensors[i].get(RDNG4)," ");
	                       }
	                       	outStr = outStr + tempStr;
			        	}
		        	} else if(rdngType.equals("i")) {
		        		if(!sensors[i].get(PERIOD).equals("0")) {
			        		tempStr = null;
	                    	tempStr = String.format(" %8s",sensors[i].get(PERIOD));
							outStr = outStr + tempStr;
						}
		        	} else if(rdngType.equals("j")) {
			            if(sensors[i].get(BATTERY) != null) {
			            	tempStr = null;
	                    	tempStr = String.format(" %8s",sensors[i].get(BATTERY));
							outStr = outStr + tempStr;
						}
		        	} else if(rdngType.equals("k")) {
		            	if(sensors[i].get(RSSI) != null) {
		            		tempStr = null;
	                    	tempStr = String.format(" %8s",sensors[i].get(RSSI));
							outStr = outStr + tempStr;
						}
		            } else if(rdngType.equals("l")) {
		            	if(sensors[i].get(SUCRATE) != null) {
			              	tempStr = null;
		            		tempStr = String.format(" %8s",sensors[i].get(SUCRATE));
							outStr = outStr + tempStr;
						}
		        	} else if(rdngType.equals("q")) {
		            	if(sensors[i].get(LABEL) != null) {
		            		tempStr = null;
	                    	tempStr = String.format(" %8s",sensors[i].get(LABEL));
							outStr = outStr + tempStr;
						}
		            } else if(rdngType.equals("r")) {
		            	int status = 0; 
		            	tempStr = null;
		            	if (sensors[i].get(RDNG1).equals("Lost")) {
							status |=  0x40;
		            	}
		            	if(sensors[i].get(ACADAPTOR).equals("1")) {
							status |=  0x2; // b0000_0010
		            	}
		            	if (sensors[i].get(RDNG1).equals("Open")) {
							status |=  0x80;
		            	}
		            	// The status bits are padded to eight binary digits: 0x02 alone gives
		            	// "10", which gets six leading zeros to become "00000010".
		            	if(Integer.toBinaryString(status).length() < 8) {
		            		for(int j=0; j<(8-Integer.toBinaryString(status).length()); j++) {
								if(j == 0)
			 						tempStr = "0";
			 					else	
			 						tempStr = tempStr + "0";
		 					}
		 					tempStr = tempStr + Integer.toBinaryString(status);
						} else {
		  					tempStr = Integer.toBinaryString(status);
			   			}
			   			tempStr = String.format(" %8s",tempStr);
		            	outStr = outStr + tempStr;          
		        	} else if(rdngType.equals("s")) {
		        		if(sensors[i].get(VER_NUM) != null) {
		        			tempStr = null;
		        			tempStr = String.format(" %8s",sensors[i].get(VER_NUM));
		        			outStr = outStr + tempStr;
		        		}
		       		}
				}
                	// Every line-mode line ends with "\r\n", even when the requested field was
                	// absent and only the prefix was written.
                	outStr = outStr + "\r\n";
        		} else {
        			// For example "T01 1 12 23.5 C\r\n". Each present reading is followed by its
        			// unit, which prints as "0" when no unit was parsed.
        			outStr = String.format("%s %s %s",sensors[i].get(LABEL),sensors[i].get(SEQ_NUM),sensors[i].get(DEVICE_TYPE));
        			if (!sensors[i].get(RDNG1).equals("NULL")) { 
			     		outStr = outStr + " " + sensors[i].get(RDNG1);
			     		outStr = outStr + " " + sensors[i].get(UNIT1);
			     	}
			     	if (!sensors[i].get(RDNG2).equals("NULL")) { 
			     		outStr = outStr + " " + sensors[i].get(RDNG2);
			        	outStr = outStr + " " + sensors[i].get(UNIT2);		
					}
			     	if (!sensors[i].get(RDNG3).equals("NULL")) { 
			     		outStr = outStr + " " + sensors[i].get(RDNG3);
						outStr = outStr + " " + sensors[i].get(UNIT3);
					}
			     	if (!sensors[i].get(RDNG4).equals("NULL")) { 
			     		outStr = outStr + " " + sensors[i].get(RDNG4);
			     		outStr = outStr + " " + sensors[i].get(UNIT4);
        			}
                    outStr = outStr + "\r\n";
        		}                  
        	} //if(sensors[i].get(ACTIVE).equals("1"))
                              
	}       //public void formatRdng(int i, String rdngType)  
     
	/**
	 * Builds the diagnostics line for row sNum in outStr, or leaves outStr null for an inactive
	 * sensor. Period, battery, RSSI and success rate are appended only when PERIOD, RSSI and
	 * SUCRATE all differ from "0"; otherwise only the prefix (line mode) or the label (OPC mode)
	 * is sent.
	 */
	public void formatDiagInfo(int sNum) {
		outStr = null;
		String tempStr = new String();	
        
		if(sensors[sNum].get(ACTIVE).equals("1")) {
			if(!CmdSrvr.opcSrvr) {
				if(CmdSrvr.timeStamp)
					outStr = String.format("%s%16s",sensors[sNum].get(DATE),sensors[sNum].get(LABEL));	
				else
					outStr = String.format("%20s%16s"," ",sensors[sNum].get(LABEL));
                                     
				if (sensors[sNum].get(RDNG1).equals("Lost")) {
				 	tempStr = null;
                	tempStr = String.format(" %8s",sensors[sNum].get(RDNG1));
				 	outStr = outStr + tempStr;
				} else { 
					if(!sensors[sNum].get(PERIOD).equals("0") && !(sensors[sNum].get(RSSI).equals("0")) 
			    							&& !(sensors[sNum].get(SUCRATE).equals("0"))) {  
				       	tempStr = null;
                    	// BATTERY is parsed as a double and scaled by 1000 with no decimals, so
                    	// "3.5" prints as 3500. With PERIOD "30", RSSI "-70" and SUCRATE "98" this
                    	// gives "   30 3500 -70  98 0 0"; the two trailing zeros are fixed text.
                    	tempStr = String.format(" %4s %4.0f %3s %3s 0 0",sensors[sNum].get(PERIOD),
                    							Double.parseDouble(sensors[sNum].get(BATTERY)) * 1000,
                    							sensors[sNum].get(RSSI),sensors[sNum].get(SUCRATE));
           			   	outStr = outStr + tempStr;
           			}
                }
				outStr = outStr + "\r\n";
        	} else {
        		outStr = String.format("%s",sensors[sNum].get(LABEL));	
				if(!sensors[sNum].get(PERIOD).equals("0") && !(sensors[sNum].get(RSSI).equals("0")) 
		    							&& !(sensors[sNum].get(SUCRATE).equals("0"))) {
  				   	tempStr = null;
	               	// The same fields, mostly without column widths, for example "T01 30 3500 -70
	               	// 98 0 0".
	               	tempStr = String.format(" %s %4.0f %s %s 0 0",sensors[sNum].get(PERIOD),
		                							Double.parseDouble(sensors[sNum].get(BATTERY)) * 1000,
		                							sensors[sNum].get(RSSI),sensors[sNum].get(SUCRATE));
        			outStr = outStr + tempStr;
        		}
        		outStr = outStr + "\r\n";
        	}
		}
	}       //public void formatDiagInfo(int sNum)   
     
	/**
	 * Builds the status line for row sNum in outStr: an eight-digit binary status byte and
	 * VER_NUM. In line mode these follow the usual prefix; in OPC mode they follow the label and
	 * the fixed word NO_NAME. An inactive sensor leaves outStr null.
	 */
	public void formatStatusInfo(int sNum) {
		outStr = null;
		String tempStr = new String();
		int status = 0;
      	
		// Bit 0x40 marks a lost reading, 0x02 an AC adaptor reported as "1", and 0x80 an RDNG1 of
		// "Open". Lost plus adaptor gives 0x42, binary "1000010", padded to "01000010".
		if (sensors[sNum].get(RDNG1).equals("Lost")) {
			status |=  0x40;
    	}
    	if(sensors[sNum].get(ACADAPTOR).equals("1")) {
			status |=  0x2; // b0000_0010
    	}
    	if (sensors[sNum].get(RDNG1).equals("Open")) {
			status |=  0x80;
    	}
    	
    	if(sensors[sNum].get(ACTIVE).equals("1")) {
        	if(!CmdSrvr.opcSrvr) {
        		if(CmdSrvr.timeStamp)
					outStr = String.format("%s%16s",sensors[sNum].get(DATE),sensors[sNum].get(LABEL));
				else
	 				outStr = String.format("%20s%16s"," ",sensors[sNum].get(LABEL));
                  	
				tempStr = null;            
        		// Pads with leading zeros to eight digits, so status 0 gives seven zeros plus "0",
        		// that is "00000000". The value fits in eight bits, so the else branch is taken
        		// only when 0x80 is set.
        		if(Integer.toBinaryString(status).length() < 8) {
	            	for(int i=0; i<(8-Integer.toBinaryString(status).length()); i++) {
			 			if(i == 0)
			 				tempStr = "0";
	 	   				else	
	 	   					tempStr = tempStr + "0";
	 				}
			 		tempStr = tempStr + Integer.toBinaryString(status);
				} else {
			  		tempStr = Integer.toBinaryString(status);
		   		}
				outStr = outStr + String.format(" %8s %s\r\n",tempStr,sensors[sNum].get(VER_NUM));
			} else {
 	      		// For example "T01 NO_NAME 01000010 1.2.3\r\n".
 	      		outStr = String.format("%s NO_NAME",sensors[sNum].get(LABEL));  
 	      		tempStr = null;
 	      		if(Integer.toBinaryString(status).length() < 8) {
                 	for(int i=0; i<(8-Integer.toBinaryString(status).length()); i++) {
	 	 				if(i == 0) 
	 	 					tempStr = "0";
		 				else	
		 					tempStr = tempStr + "0";
		 			}
	 	 			tempStr = tempStr + Integer.toBinaryString(status); 			
	          	} else {
	 		  		tempStr = Integer.toBinaryString(status);
 		   		}
              	outStr = outStr + String.format(" %8s %s\r\n",tempStr,sensors[sNum].get(VER_NUM));
 			}
		}         
	} 
}
