/*
 * Keeps a registry of transmitters in memory and serves a one-line text protocol over TCP in its
 * own thread. ticketserver() picks the folder prefixes, then builds the thread, whose constructor
 * reads the port and calls start(). It then starts the UDP, TCP, alarm and command services and
 * records the start time. run() loads transmitterList.txt into four parallel lists that share
 * indices. It then accepts one connection at a time, reads one request line, splits it on ';',
 * dispatches on the first field, writes one reply line and closes the connection.
 */
package cynoza;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

class ticketServer extends Thread {
					
	/**
	 * The four lists are parallel: position i in each describes the same transmitter. When every
	 * MAC is distinct, indexOf returns the position just appended, so each parallel add lands at
	 * the end.
	 */
	private static ArrayList<String> transmitterArrayList = null;
	private static ArrayList<Integer> commandArrayList = null;
	private static ArrayList<Integer> statusArrayList = null;
	private static ArrayList<String> deviceLabelArrayList = null;
	
	/**
	 * Third field of a COMMANDSTART reply: 1 grants the command slot, 0 refuses it.
	 */
	private static final int CANEXECCOMMAND = 1;
	private static final int CANNOTEXECCOMMAND = 0;

	/**
	 * Values kept in commandArrayList; they act as a per-transmitter busy flag.
	 */
	private static final int COMMANDBEINGEXEC = 1;
	private static final int COMMANDNOTBEINGEXEC = 0;
	
	/**
	 * This is only an initial capacity; the lists grow past 200 entries.
	 */
	private static final int NUMOFTRANSMITTER = 200;
	/**
	 * SETFINISHBUTNOTSTART is the COMMANDFINISH reply when no command was marked running. CORRECT
	 * is the success code returned by writeToCopyFile and by the UDP and TCP stop calls.
	 */
	private static final int SETFINISHBUTNOTSTART = 1;
	private static final int CORRECT = 0;
	

	/**
	 * Replaced in the constructor by the configured ticket server port before the thread starts.
	 */
	private static int port = 50001;
	
	/**
	 * Status values; writeToCopyFile writes only entries whose status is DEVICE_ACTIVE.
	 */
	private static final int DEVICE_INACTIVE = 1;
	private static final int DEVICE_ACTIVE = 0;
	
	static int platform;
	private static final int LINUXPLATFORM = 1;
	private static final int WINPLATFORM = 0;
	/**
	 * Probe files; which one exists decides between Windows-style and Unix-style separators.
	 */
	private static final String LINUX_TESTFILE = "../webapps/examples/index.htm";
	private static final String WIN_TESTFILE = "..\\webapps\\examples\\index.htm";
	
	/**
	 * Prefixes end with a separator so that file names can be appended directly; they stay empty
	 * until checkPlatform runs.
	 */
	private static String confPath = "";
	private static String dataPath = "";
	private static String appPath = "";
	
	/**
	 * Kept so that STOPRESTART can join the running command thread and replace it.
	 */
	private static CmdSrvr cmdSrvr = null;
	
	/**
	 * Writes the active entries as MAC;label to transmitterListCopy.txt, then copies that file
	 * line by line over transmitterList.txt. It returns 0 on success and -1 on any exception.
	 * Example: MACs [A,B] with status [0,1] and labels [x,y] leave the file holding only "A;x".
	 */
	private static int writeToCopyFile() {
	String filenametransmitterOut;
		String filenametransmitter = null;
		try {
			/* Write arraylist to transmitterListCopy.txt */
			try {
			int arraySize = 0;
			filenametransmitter = confPath+"transmitterListCopy.txt";
			File filetransmitter = new File(filenametransmitter);
			PrintStream outputFiletransmitter
				            = new PrintStream(new BufferedOutputStream(new FileOutputStream(filetransmitter, false)));	
			arraySize=transmitterArrayList.size();
			for (int ss=0; ss<arraySize; ss++) {
				String MAC = transmitterArrayList.get(ss);
				if ((statusArrayList.get(ss)) == DEVICE_ACTIVE)
				{
					outputFiletransmitter.println(MAC+";"+deviceLabelArrayList.get(ss));
				}
			}
			outputFiletransmitter.close();
			} catch (Exception e) {
				System.out.println("exception1:"+e);
				return -1;
			}
			
			/* Copy transmitterListCopy.txt to transmitterList.txt */
			try {
			// transmitterList.txt is overwritten only after the copy file has been fully written
			// and closed.
			filenametransmitterOut = confPath+"transmitterList.txt";
			FileInputStream transmitterListStream = new FileInputStream(filenametransmitter);
			DataInputStream transmitterListIn =new DataInputStream(transmitterListStream);
			String transmitterListLine;		
			BufferedReader aLine = new BufferedReader (new InputStreamReader(transmitterListIn));
			File filetransmitterOut = new File (filenametransmitterOut);		
			PrintStream outputFiletransmitter1
				            = new PrintStream(new BufferedOutputStream(new FileOutputStream(filetransmitterOut, false)));	
			while((transmitterListLine = aLine.readLine()) != null) {
				outputFiletransmitter1.println(transmitterListLine);
			}
			outputFiletransmitter1.close();
			transmitterListIn.close();
			} catch (Exception e) {
				System.out.println("exception2:"+e);
			return -1;
			}
		} catch (Exception e) {
			System.out.println("exception3:"+e);
			return -1;
		}
		return 0;		
	}
	
	/**
	 * Replaces all four lists with fresh ones built from transmitterList.txt; if the file is
	 * missing, all four end up empty. An empty line splits into one empty string, so it adds an
	 * entry with an empty MAC. A line such as "A;" also has length 1 after split, so it gets the
	 * label "".
	 */
	private static void readTransmitterList() throws IOException{	
	
	String[] transmitterListItem;
	transmitterListItem = null;
	String transmitterList = "transmitterList.txt";	
	int indexMAC;
	
	transmitterList = confPath+transmitterList;
	
		
	transmitterArrayList = new ArrayList<String>();

	deviceLabelArrayList = new ArrayList<String>(NUMOFTRANSMITTER);
	commandArrayList = new ArrayList<Integer>(NUMOFTRANSMITTER);
	statusArrayList = new ArrayList<Integer>(NUMOFTRANSMITTER);
	
	File f = new File(transmitterList);	
	
	indexMAC = 0;
	if (f.exists()) {
		FileInputStream transmitterListStream = new FileInputStream(transmitterList);
		DataInputStream transmitterListIn =new DataInputStream(transmitterListStream);
		String transmitterListLine;		
		BufferedReader commandBr = new BufferedReader (new InputStreamReader(transmitterListIn));
		while((transmitterListLine = commandBr.readLine()) != null) {
			transmitterListItem = transmitterListLine.split(";");
			/* A transmitter always has a MAC address */
			if (transmitterListItem.length >= 1) {
				transmitterArrayList.add(transmitterListItem[0]);
				indexMAC = transmitterArrayList.indexOf(transmitterListItem[0]);
				commandArrayList.add(indexMAC, COMMANDNOTBEINGEXEC);
				statusArrayList.add(indexMAC, DEVICE_ACTIVE);
				if (transmitterListItem.length >= 2) {
					deviceLabelArrayList.add(indexMAC, transmitterListItem[1]);
				}
				else {
					deviceLabelArrayList.add(indexMAC, "");
				}
			}
		}
		transmitterListIn.close();
	}
		
}
	
	/**
	 * Starts the services in sequence. Each start has its own try, so a failure is printed and the
	 * next service still starts.
	 */
	public static void ticketserver() {
		int tcpserverport;
		int udpserverport = 50002;
			
		/* the paths are set before the thread that reads the transmitter list starts */
		checkPlatform();
		// The constructor starts the thread at once; the instance itself is not kept.
		new ticketServer();
			
		udpserverport = XmlParse.getUdpPort();
		try {
				UDPServer.udpserver(udpserverport);
				}
		catch (Exception e) { System.out.println(e); }
			
		tcpserverport = TCPServerWrapper.PORT;
			
		tcpserverport = XmlParse.getTcpPort();
		try {
				TCPServerWrapper.tcpserverwrapper(tcpserverport);
				}
		catch (Exception e) { System.out.println(e); }
			
		try { 
				alarmMonitor.alarmmonitor(); 
				}
		catch (Exception e) { System.out.println(e); }
			
		System.out.println("Starting cmd server");
		// The command server's static settings are filled from configuration before its thread is
		// built; STOPRESTART;COMMAND repeats these assignments.
		CmdSrvr.localPort = XmlParse.getLocalPort();
		CmdSrvr.closeSkt = XmlParse.getCloseConnection();
		CmdSrvr.timeStamp = XmlParse.getTimeStamp();
		CmdSrvr.opcSrvr = XmlParse.getOPCSrvr();
		CmdSrvr.readingUnit = XmlParse.getReadingUnit();
		                      	  try {
									
									// Overwrites uptime.dat with the current time in yyyy/MM/dd
									// HH:mm:ss form. If this write throws, the command server
									// below is not started, because it shares the same try.
									FileWriter fstream = new FileWriter(dataPath+"uptime.dat");
									Date curr_time =  	Calendar.getInstance().getTime();
									DateFormat df1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
									BufferedWriter out = new BufferedWriter(fstream);
									out.write(df1.format(curr_time));
									//Close the output stream
									out.close();
								  		cmdSrvr = new CmdSrvr();
		                      	  		cmdSrvr.start();
									}
									catch (Exception e){
							  			System.out.println(e);
									}
	}
	
	/**
	 * The port is read before start(), so run() binds the configured port rather than the default.
	 */
	ticketServer() {
		
		port = XmlParse.getTicketServerPort();
		/* set up and start a new thread */

		start();
	}
	/**
	 * Both paths are made canonical, so ".." segments and links are resolved before the prefix
	 * test. The trailing separator stops "Config" from matching a sibling folder such as
	 * "ConfigOld". An empty folder means the current directory.
	 */
	private static boolean isInsideFolder(String folder, String filename) throws IOException
	{
		String basePath = new File(folder.length() == 0 ? "." : folder).getCanonicalPath();
		String filePath = new File(filename).getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return filePath.startsWith(basePath);
	}

	/**
	 * The Windows probe is checked first; if neither probe file exists, Windows paths are used.
	 */
	private static void checkPlatform()
	{
		File f;
		
		f = new File(WIN_TESTFILE);
		if(f.exists())
			platform = WINPLATFORM;
		else
		{
			f = new File(LINUX_TESTFILE);
			if(f.exists())
				platform = LINUXPLATFORM;
			else
				platform = WINPLATFORM;
		}
		if (platform == WINPLATFORM)
		{
			confPath = "..\\Sys\\Config\\";
			dataPath = "..\\Sys\\Data\\";
			appPath = "..\\App\\";
		}
		else
		{
			confPath = "../Sys/Config/";
			dataPath = "../Sys/Data/";
			appPath = "../App/";
		}
	}
	
	/**
	 * If the server socket cannot be opened, run() returns. If the list fails to load after the
	 * socket is bound, serving goes on with whatever the lists hold. Requests are handled one at a
	 * time on this thread.
	 */
	public void run() {


           	
		String[] item;
		String[] transmitterListItem;
		String[] address;
		int indexMAC;
		int commandStatus;
		int commandRet;
		int ret;
		String backupLabel;
		int backupStatus;
		boolean exists;
		String filename;
		item = null;
		transmitterListItem = null;
		address = null;
		String MACAddress;
		String MACwithoutColon;
		String fromclient;
		String toclient;
									
		indexMAC = 0;
		commandStatus = 0;
		commandRet = 0;
		ret = 0;
		backupLabel = "";
		backupStatus = 0;
		exists = false;
		
		ServerSocket Server = null;
		String MAC;
		String filenametransmitter = null;
		String[] address2 = null;
		
		try {
			
			Server = new ServerSocket(port);	
			// The other three lists are created before the file is read, so they exist even when
			// the list file is absent.
			commandArrayList = new ArrayList<Integer>(NUMOFTRANSMITTER);
			deviceLabelArrayList = new ArrayList<String>(NUMOFTRANSMITTER);
			statusArrayList = new ArrayList<Integer>(NUMOFTRANSMITTER);
			
			String transmitterList = null;		
			transmitterList = confPath+"transmitterList.txt";			

			File f = new File(transmitterList);	
			
			exists = f.exists();
			if (exists) {
				FileInputStream transmitterListStream = new FileInputStream(transmitterList);
				DataInputStream transmitterListIn =new DataInputStream(transmitterListStream);
				String transmitterListLine;		
				BufferedReader commandBr = new BufferedReader (new InputStreamReader(transmitterListIn));

				transmitterArrayList = new ArrayList<String>(NUMOFTRANSMITTER);
				
				while((transmitterListLine = commandBr.readLine()) != null) {
					transmitterListItem = transmitterListLine.split(";");
					/* A transmitter always has a MAC address */ 
					if (transmitterListItem.length >= 1) {
						transmitterArrayList.add(transmitterListItem[0]);
						indexMAC = transmitterArrayList.indexOf(transmitterListItem[0]);
						
						commandArrayList.add(indexMAC, COMMANDNOTBEINGEXEC);
						statusArrayList.add(indexMAC, DEVICE_ACTIVE);
						if (transmitterListItem.length >= 2) {
							deviceLabelArrayList.add(indexMAC, transmitterListItem[1]);
						}
						else {
							deviceLabelArrayList.add(indexMAC, "");
						}
					}
				}
				transmitterListIn.close();
			}
			else {
				File filetransmitter = new File(transmitterList);
				// Creates an empty list file so that later appends and copies start from an
				// existing file.
				filetransmitter.createNewFile();
				transmitterArrayList = new ArrayList<String>(NUMOFTRANSMITTER);
			}
		}
		catch (Exception e) {
			System.out.println("ticketserver exception1:"+e);
			if (Server == null) return;
		}		
	
		try {
			while(true) {			
				// Every connection carries a single request; the loop always closes it before the
				// next accept.
				Socket connected = Server.accept();
				BufferedReader inFromClient = 	new BufferedReader (new InputStreamReader(connected.getInputStream()));
				PrintWriter outToClient = new PrintWriter(connected.getOutputStream(),	true);
				int tcpserverport;
				int udpserverport = 50002;
				int commandlocalport = 2000;
				tcpserverport = TCPServerWrapper.PORT;
			try{					
								
				// At end of stream readLine gives null, so equals throws; the inner catch prints
				// it and the connection is closed without a reply.
				fromclient = inFromClient.readLine();

				/* End the connection */
				if (fromclient.equals("end") || fromclient.equals("END")) {
					connected.close();
					continue;
				}
			
				item = fromclient.split(";");
				
				// Default reply for requests that no branch below handles.
				toclient = String.format("ERROR");
				
				// TCP is stopped even when the UDP stop fails; "OK" is sent only when both return
				// CORRECT.
				if (item[0].equals("STOP")) 
				{
					try
					{
						ret = UDPServer.udpserverStop();
						if (TCPServerWrapper.tcpserverStop() != CORRECT) ret = -1;
						if(ret==CORRECT)
							toclient = String.format("OK");
						else toclient = String.format("ERROR");
					}
					catch (Exception e) { 
						toclient = String.format("ERROR");
						}
				} else if (item[0].equals("STOPRESTART")) 
				{
					// Later fields choose what to restart, in any order; unknown words are
					// ignored. Example: "STOPRESTART;TCP" only re-parses the configuration and
					// restarts TCP. A failed UDP or TCP stop sets totalRet to -1, but the command
					// server restart never changes it.
					int totalRet = 0;
					try
					{
					int udpFlag = 0;
					int tcpFlag = 0;
					int commandFlag = 0;
					for(int ii=1; ii < item.length; ii++)
					{
						if(item[ii].equals("UDP")) udpFlag = 1;
						else if(item[ii].equals("TCP")) tcpFlag = 1;
						else if(item[ii].equals("COMMAND")) commandFlag = 1;
					}
					if(udpFlag == 1)
					{
						ret = UDPServer.udpserverStop();
						if(ret==CORRECT) 
						{
							XmlParse.parse();
							udpserverport = XmlParse.getUdpPort();
							UDPServer.udpserver(udpserverport);
						}
						else totalRet = -1;
					}	
					if(tcpFlag == 1)
					{
						ret = TCPServerWrapper.tcpserverStop();
						if(ret==CORRECT)
						{
							XmlParse.parse();
							tcpserverport = XmlParse.getTcpPort();
							TCPServerWrapper.tcpserverwrapper(tcpserverport);
						}
						else totalRet = -1;
					}
					// The command server is restarted by raising mainStop, closing its socket,
					// joining the old thread, clearing the flag and then starting a new thread.
					if(commandFlag == 1)
					{
						XmlParse.parse();
						CmdSrvr.localPort = XmlParse.getLocalPort();
						CmdSrvr.closeSkt = XmlParse.getCloseConnection();
						CmdSrvr.timeStamp = XmlParse.getTimeStamp();
						CmdSrvr.opcSrvr = XmlParse.getOPCSrvr();
						CmdSrvr.readingUnit = XmlParse.getReadingUnit();
						try {
							System.out.println("Stopping cmd server");
							CmdSrvr.mainStop = true;
							CmdSrvr.s.close();
							cmdSrvr.join();
							CmdSrvr.mainStop = false;
							cmdSrvr = new CmdSrvr();
							cmdSrvr.start();
						} catch (Exception e) {
							System.out.println(e);
						}
					}
					if (totalRet==CORRECT)
						toclient = String.format("OK");
					else toclient = String.format("ERROR");
					}
					catch (Exception e) { 
						toclient = String.format("ERROR");
						}
				} else if (item.length >= 2) {
					
					// Every request below needs at least two fields; the second is the MAC.
					MAC = item[1];
					
					if (item[0].equals("ADD")) {
						// A MAC that is already known gets the reply "ADD;MAC;0" and is not added
						// again.
						if ((transmitterArrayList.contains(MAC)) && (!transmitterArrayList.isEmpty())) {
								toclient = String.format("ADD;%s;0", MAC);
						}
						else {
							transmitterArrayList.add(MAC);
							indexMAC = transmitterArrayList.indexOf(MAC);
							commandArrayList.add(indexMAC, COMMANDNOTBEINGEXEC);
							statusArrayList.add(indexMAC, DEVICE_ACTIVE);							
							// If no label is given, memory holds "0" but the file gets "PENDING".
							// The first later reload through readTransmitterList therefore turns
							// the label into "PENDING".
							deviceLabelArrayList.add(indexMAC, item.length > 2 ? item[2] : "0");							
							/* Write MAC address and device label to transmitterList.txt */							
							filenametransmitter = confPath+"transmitterList.txt";
							File filetransmitter = new File(filenametransmitter);
							// Opens in append mode, so existing entries in the file are kept.
							PrintStream outputFiletransmitter
								            = new PrintStream(new BufferedOutputStream(new FileOutputStream(filetransmitter, true)));	

							if ((item.length > 2) && (!(item[2].equals("0"))))
								outputFiletransmitter.println(MAC+";"+item[2]);
							else
								outputFiletransmitter.println(MAC+";"+"PENDING");

							outputFiletransmitter.close();						
							toclient = String.format("ADD;%s;1", MAC);
						}
					} else if (item[0].equals("COMMANDSTART")) {
						// The first COMMANDSTART for a MAC gets reply 1 and sets the busy flag.
						// Later ones get 0 until a COMMANDFINISH clears the flag.
						if (transmitterArrayList.contains(MAC)) {
							indexMAC = transmitterArrayList.indexOf(MAC);
							commandStatus = commandArrayList.get(indexMAC);
						
							if (commandStatus == COMMANDNOTBEINGEXEC) {
								commandRet = CANEXECCOMMAND;
							}
							else {
								commandRet = CANNOTEXECCOMMAND;
							}
							
							if (commandRet == CANEXECCOMMAND) {
								commandArrayList.set(indexMAC, COMMANDBEINGEXEC);
								toclient = String.format("COMMANDSTART;%s;%d", MAC, CANEXECCOMMAND);
							}
							else {
								toclient = String.format("COMMANDSTART;%s;%d", MAC, CANNOTEXECCOMMAND);
							}			
						}
						else {
							toclient = String.format("ERROR");
						}
					} else if (item[0].equals("COMMANDFINISH")) {
						// Always clears the busy flag. The reply is 0 if a command had been
						// started, and SETFINISHBUTNOTSTART (1) if none had.
						if (transmitterArrayList.contains(MAC)) {
							indexMAC = transmitterArrayList.indexOf(MAC);
							commandStatus = commandArrayList.get(indexMAC);
						
							commandArrayList.set(indexMAC, COMMANDNOTBEINGEXEC);
							//deleting command file 
							MACAddress = MAC;
							address2 = MACAddress.split(":");
							// Needs six colon-separated parts: "AA:BB:CC:DD:EE:FF" gives
							// "AABBCCDDEEFF_command.txt". With fewer parts, indexing throws and
							// the outer catch leaves the client without a reply, though the flag
							// is already cleared.
							MACwithoutColon = address2[0]+address2[1]+address2[2]+address2[3]+address2[4]+address2[5];	
							exists = false;
							filename = confPath+MACwithoutColon+"_command.txt";
							exists = new File(filename).exists();
							try {
							// The command file is deleted only when its canonical path lies inside
							// confPath.
							if (exists && isInsideFolder(confPath, filename)) new File(filename).delete();
							} catch (Exception e) {
								/* No reply to the client, just close the connection */
								connected.close();
								continue;
							}	
						
							if (commandStatus == COMMANDNOTBEINGEXEC) {
								commandRet = CANEXECCOMMAND;
							}
							else {
								commandRet = CANNOTEXECCOMMAND;
							}
							
							if (commandRet == CANNOTEXECCOMMAND) {
								toclient = String.format("COMMANDFINISH;%s;%d", MAC, 0);
							}
							else {
								toclient = String.format("COMMANDFINISH;%s;%d", MAC, SETFINISHBUTNOTSTART);
							}			
						}
						else {
							toclient = String.format("ERROR");
						}
					} else if (!transmitterArrayList.contains(MAC)) {
						toclient = String.format("ERROR");
					} else if (item[0].equals("DEVICELABEL")) {
						// Needs a third field for the new label; without it, item[2] throws and no
						// reply is sent.
						indexMAC = transmitterArrayList.indexOf(MAC);
						backupLabel = deviceLabelArrayList.get(indexMAC);
 						deviceLabelArrayList.set(indexMAC, item[2]);							
						// The lists are rewritten to disk and then reloaded from the file. On
						// failure the reply ends in 0 and the old label is put back at the same
						// index.
						ret = writeToCopyFile();
						/* Read back transmitter list */
						readTransmitterList();	
						if (ret == CORRECT) 
							toclient = String.format("DEVICELABEL;%s;1", MAC);
						else {
							toclient = String.format("DEVICELABEL;%s;0", MAC);
							deviceLabelArrayList.set(indexMAC, backupLabel);
						}
					} else if (item[0].equals("DEVICESTATUS")) {
						indexMAC = transmitterArrayList.indexOf(MAC);
						backupStatus = statusArrayList.get(indexMAC);						
						// The third field must parse as an int, or no reply is sent. Setting 1
						// (DEVICE_INACTIVE) drops the entry from the file, and the reload then
						// drops it from memory too.
						statusArrayList.set(indexMAC, Integer.parseInt(item[2]));
						ret = writeToCopyFile();
						/* Read back transmitter list */
						readTransmitterList();	
						if (ret == CORRECT) 
							toclient = String.format("DEVICESTATUS;%s;1", MAC);
						else {
							toclient = String.format("DEVICESTATUS;%s;0", MAC);
							statusArrayList.set(indexMAC, backupStatus);
						}						
					} else {
						toclient = String.format("ERROR");
					}					
				} else {
					toclient = String.format("ERROR");
				}
				
				// Exactly one reply line is sent; the PrintWriter was built with auto-flush, so
				// println sends it at once.
				outToClient.println(toclient);
					
			}
			catch (Exception e) {System.out.println("ticketserver exception:"+e);}
			
			// Closed after every request, whatever the outcome of the inner try.
			connected.close();	
			}		
		}
		catch (Exception e) {System.out.println("ticketserver exception2:"+e);}

	
	}
}
