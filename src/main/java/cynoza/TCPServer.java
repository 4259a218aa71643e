/*
 * Serves one transmitter connection per thread. It reads semicolon-separated packages line by line
 * and appends them to per-address CSV files under the data directory, sending a short reply for
 * each package. Static lists hold the known transmitter addresses, the last package ID for each,
 * and the device labels; they are loaded from transmitterList.txt in the config directory and
 * share one index per transmitter. readTransmitterListInit has to fill these lists before any
 * thread runs, and the constructor has to set the paths and the coordinator port before run
 * reloads the list and serves the socket. New transmitters and label changes are sent to a local
 * coordinator as one-line requests, and the list file is reread afterwards. A package with ID 0,
 * or a pending command file, archives the current data files and starts a copyFile thread.
 */
package cynoza;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Each instance is a thread bound to one accepted socket. All lists, paths, the port and the run
 * state are static, so every connection thread shares them.
 */
class TCPServer extends Thread
   {
      static final String APP_NAME = "EchoServer";
      /**
       * processClientRequest compares the parsed returnOut[1] against this value. Its loop ends
       * once a package returns "1" there, or when a blank line is read.
       */
      static final int NOMOREPKG = 1;
      
      private static final int DEBUG = 1;
      private static final int DebugException = 1;
      
      /**
       * Addresses in file order, for example "00:11:22:33:44:55". A position here is the key into
       * packageIDArrayList, deviceLabelArrayList and wholeStatusStr.
       */
      static List<String>  transmitterArrayList = null;
      private static final  int ERROR = -1;
      private static final  int HASCOMMANDTOEXEC = 1;
      private static int    ticketServerPort = 50001;     //Port number of virtual coordinator server   
      private static final int NUMOFTRANSMITTER = 200;
      /**
       * One slot per transmitter index. Text from a run of STATUS packages (first, middle, END)
       * builds up here until END writes it to disk. There are 200 slots in total.
       */
      private static String[] wholeStatusStr = new String[NUMOFTRANSMITTER];
      private static final int LINUXPLATFORM = 1;
      private static final int WINPLATFORM = 0;
      
      /**
       * Last package ID seen for each transmitter, or -1 if none has been seen since it was
       * loaded. processReceivedData uses it to answer repeated packages without processing them
       * again.
       */
      private static List<Integer> packageIDArrayList = null;
      private static List<String> deviceLabelArrayList = null;
      private static final int DEVICE_INACTIVE = 1;   /*When charge cord is disconnected*/
      private static final int DEVICE_ACTIVE =  0;
      private static final int DEVICE_NEW = 0;        /*When charge cord is connected*/  
      private static final int UPDATELABELSUCCESS = 1;
      private static final int UPDATELABELUNSUCCESS = 0;
      /**
       * Snapshot taken just before a reload, so readTransmitterList can carry each address's last
       * package ID over to its new position.
       */
      static List<String>    transmitterArrayListOld = null;
      private static List<Integer> packageIDArrayListOld = null;
      
      Socket clientSocket;
      TCPServer[] tcpServerThread; //Threads for the incoming socket connections
      BufferedReader is =null;
      BufferedWriter os =null;
      
      private static final  int STOP = 1;                   /* This thread needs to stop  */
      private static final  int RUN  = 0;                   /* This thread needs to run   */
      /**
       * Volatile so that a setStop call from another thread is seen. run checks it only once, when
       * a connection thread starts.
       */
      private static volatile  int threadSTATE = RUN ;      /* Thread state               */
      
      //Return out variables
      // out[0]->txt which will be return to client
      // out[1]->command exist, 1 means command exists
      // out[2]->not used
      // out[3]->STATUSCOMMAND 1 means need to send update status command
      private static final String LINUX_TESTFILE = "../webapps/examples/index.htm";
      private static final String WIN_TESTFILE = "..\\webapps\\examples\\index.htm";
      /**
       * Set by checkPlatform to LINUXPLATFORM or WINPLATFORM.
       */
      static int platform;
      private static String confPath = "";
      private static String dataPath = "";
      private static String appPath = "";

      /**
       * Each line of transmitterList.txt reads "address;label". Every address gets the package ID
       * -1, and its label is empty when the line has no second field. If the file is missing, the
       * three lists stay empty. Exceptions are printed and not rethrown.
       */
      public static void readTransmitterListInit() throws IOException
      {
         String []       transmitterListItem = null;
         String          transmitterList = null;
         
         try{
            //Open transmitter file   
            transmitterList = confPath + "transmitterList.txt";
            int         indexMAC = 0;
            
            // The fields are given new list objects rather than being cleared. Code that still
            // holds a reference to a previous list keeps its old contents.
            transmitterArrayList = Collections.synchronizedList(new ArrayList<String>());
            packageIDArrayList   = Collections.synchronizedList(new ArrayList<Integer>(NUMOFTRANSMITTER));
            deviceLabelArrayList = Collections.synchronizedList(new ArrayList<String>(NUMOFTRANSMITTER));
            
            boolean         transmitterListExists = false;
            File            f = new File(transmitterList); 
            
            if(f.exists())  transmitterListExists = true; 
            
            if(transmitterListExists == true)
            {
               String transmitterListLine;
               FileInputStream         transmitterListStream = new FileInputStream(transmitterList);
               DataInputStream         transmitterListIn = new DataInputStream(transmitterListStream);
               BufferedReader          commandBr = new BufferedReader(new InputStreamReader(transmitterListIn));
               
                                         /*Read transmitter file line by line*/
               while ((transmitterListLine = commandBr.readLine()) != null)
               {
                  transmitterListItem = transmitterListLine.split(";");
                  // String.split drops trailing empty strings, so a line made only of separators,
                  // such as ";;", yields an empty array and is skipped. An empty line yields one
                  // empty field and is kept.
                  if(transmitterListItem.length < 1){
                     continue;
                  }

                  synchronized(transmitterArrayList){
                     transmitterArrayList.add(transmitterListItem[0]);
                     // For a new address, indexOf returns the position that was just appended. The
                     // ID and label are therefore added at the same position, which keeps the
                     // three lists aligned.
                     indexMAC = transmitterArrayList.indexOf(transmitterListItem[0]);
                  }
                  packageIDArrayList.add(indexMAC, -1);
                  deviceLabelArrayList.add(indexMAC, transmitterListItem.length > 1 ? transmitterListItem[1] : "");
                  
               }  

               transmitterListIn.close();
                                         
            }
         } catch (Exception e) {
            System.out.println("readTransmitterList" + e);
         }
                              
      }
      
      /**
       * Builds fresh old-list snapshots of the addresses and their package IDs in current order.
       * It holds the class lock, like readTransmitterList.
       */
      private static synchronized void copyAllofOldLists() throws IOException
      {
         transmitterArrayListOld = Collections.synchronizedList(new ArrayList<String>());
         packageIDArrayListOld   = Collections.synchronizedList(new ArrayList<Integer>(NUMOFTRANSMITTER));

         String         MACAddress;
         int            indexMAC = 0;

         for(int i=0; i < transmitterArrayList.size(); i++)
         {
            MACAddress = transmitterArrayList.get(i);
            // When addresses are distinct, indexOf equals i, so each entry is appended in order.
            indexMAC = transmitterArrayList.indexOf(MACAddress);
            packageIDArrayListOld.add(indexMAC, packageIDArrayList.get(indexMAC));
            transmitterArrayListOld.add(indexMAC, transmitterArrayList.get(indexMAC));
         }

      }


      /**
       * Works in two phases. First it compares the file line by line against the in-memory
       * addresses. Only when they differ does it snapshot the current lists and rebuild all three
       * from the file, matching old package IDs by address. Because the method is static
       * synchronized, it shares the class lock with processReceivedData. It can therefore be
       * called from inside that method, since the lock is reentrant, and it blocks other threads
       * while running.
       */
      private static synchronized void readTransmitterList() throws IOException
      {
         String [] transmitterListItem = null;
         String transmitterList = confPath + "transmitterList.txt";
         
         int retMsg = 0;
         
         try{
            
            String [] transmitterListItemNew = null;
            String                  transmitterListNew = confPath + "transmitterList.txt";
            try{
              
               String                  transmitterListLineNew;
               FileInputStream         transmitterListStreamNew = new FileInputStream(transmitterListNew);
               DataInputStream         transmitterListInNew = new DataInputStream(transmitterListStreamNew);
               BufferedReader          commandBr = new BufferedReader(new InputStreamReader(transmitterListInNew));
               int                     indexNum = 0;
               boolean                 hasChanges = false;
               // Any of these counts as a change: a line that splits to nothing, a file longer
               // than the list, or a different address at the same position.
               while ((transmitterListLineNew = commandBr.readLine()) != null){
                 
                  transmitterListItemNew = transmitterListLineNew.split(";");
                  if(transmitterListItemNew.length < 1){
                     hasChanges = true;
                     break;
                  }

                  if((transmitterArrayList.size() <= indexNum))
                  {
                     hasChanges = true;
                     break;
                  }

                  if(!transmitterListItemNew[0].equals(transmitterArrayList.get(indexNum)))
                  {
                     hasChanges = true;
                     break;
                  }
                  indexNum++; 
               } 
               transmitterListInNew.close();
               // This also catches a shorter file. For example, with 3 addresses in memory and a
               // file of 2 matching lines, indexNum ends at 2, which is not 3, so a reload
               // follows.
               if(hasChanges) retMsg = 1;
               else if(indexNum != transmitterArrayList.size()) retMsg = 1;
            }catch (Exception e) {
               // If the file cannot be opened or read here, retMsg stays 0 and the lists are left
               // as they are.
               System.out.println("checkChanges" + e);
            }

            if(retMsg == 1){ /* There are changes */
               transmitterArrayListOld = Collections.synchronizedList(new ArrayList<String>());
               packageIDArrayListOld   = Collections.synchronizedList(new ArrayList<Integer>(NUMOFTRANSMITTER));
               String         MACAddress;
               int            indexMAC = 0;

               for(int i=0; i < transmitterArrayList.size(); i++){
                  MACAddress = transmitterArrayList.get(i);
                  indexMAC = transmitterArrayList.indexOf(MACAddress);
                  packageIDArrayListOld.add(indexMAC, packageIDArrayList.get(indexMAC));
                  transmitterArrayListOld.add(indexMAC, transmitterArrayList.get(indexMAC));
               }

               //Open transmitter file
               
               transmitterList = confPath + "transmitterList.txt";
               int         indexMAC1 = 0;
               int         indexMACOld = 0;
               boolean     transmitterListExists = false;
               File        f = new File(transmitterList); 
               
               if(f.exists()) transmitterListExists = true; 
               
               // If the file disappeared after the comparison, the snapshot is taken but the live
               // lists are not replaced.
               if(transmitterListExists == true){
                  // New list objects are created, so the reload swaps the static references
                  // instead of editing the lists in place.
                  transmitterArrayList = Collections.synchronizedList(new ArrayList<String>()); 
                  deviceLabelArrayList = Collections.synchronizedList(new ArrayList<String>(NUMOFTRANSMITTER)); 
                  packageIDArrayList   = Collections.synchronizedList(new ArrayList<Integer>(NUMOFTRANSMITTER));
                  
                  String transmitterListLine;
                  FileInputStream         transmitterListStream = new FileInputStream(transmitterList);
                  DataInputStream         transmitterListIn = new DataInputStream(transmitterListStream);
                  BufferedReader          commandBr = new BufferedReader(new InputStreamReader(transmitterListIn));
                  
                                          /*Read transmitter file line by line*/
                  while ((transmitterListLine = commandBr.readLine()) != null){
                     transmitterListItem = transmitterListLine.split(";");
                     if(transmitterListItem.length < 1){
                        continue;
                     }
                     transmitterArrayList.add(transmitterListItem[0]);
                     indexMAC1 = transmitterArrayList.indexOf(transmitterListItem[0]);
                     indexMACOld = transmitterArrayListOld.indexOf(transmitterListItem[0]);
                     // Lookup is by address, so a transmitter that moved to another line keeps its
                     // last package ID. An address that is new to the file starts at -1.
                     if(indexMACOld >= 0)
                        packageIDArrayList.add(indexMAC1, packageIDArrayListOld.get(indexMACOld));
                     else
                        packageIDArrayList.add(indexMAC1, -1);
                     deviceLabelArrayList.add(indexMAC1, transmitterListItem.length > 1 ? transmitterListItem[1] : "");
                  }  
                  
                  transmitterListIn.close();
               }
            }
         } catch (Exception e) {
            System.out.println("readTransmitterList" + e);
         }
                              
      }

      /**
       * Sends "DEVICELABEL;address;label" to the coordinator on localhost:ticketServerPort and
       * reads one reply line. A reply of "DEVICELABEL;address;n" returns n. Null, "ERROR" or any
       * other reply returns UPDATELABELUNSUCCESS. Every branch of the loop breaks, so only the
       * first reply line is examined.
       */
      private static int updateDeviceLabel(String MAC, String deviceLabel)
               throws IOException {
         String[] resItem = null;
         Socket clientSocket = new Socket("localhost", ticketServerPort);
         int returnVal = TCPServer.UPDATELABELUNSUCCESS;
         // An address of six two-character groups joined by five colons is 17 characters long, for
         // example "00:11:22:33:44:55". Any other length closes the socket, which was already
         // opened, and returns ERROR without sending anything.
         if(MAC.length() != 17) { clientSocket.close(); return ERROR; }
         PrintWriter outToServer = new PrintWriter(clientSocket
                  .getOutputStream(), true);
         BufferedReader inFromServer = new BufferedReader(
                  new InputStreamReader(clientSocket.getInputStream()));
         String outString = String.format("DEVICELABEL;%s;%s", MAC, deviceLabel);
                                                               /*DEVICELABEL;TransmitterMAC;Label*/
         outToServer.println(outString);
         String FromServer = inFromServer.readLine();
         while(true)
         {
            if(FromServer == null || FromServer.equals("ERROR")) {
                  returnVal = TCPServer.UPDATELABELUNSUCCESS;
                  break;
            }
                     
            resItem = FromServer.split(";");
            if (resItem.length >= 3
                     && resItem[0].equals("DEVICELABEL")      /*This is response command from virtual cooridnator socket server*/
                     && resItem[1].equals(MAC))               /*according to the protocol*/
            {
               // A non-numeric third field throws NumberFormatException to the caller.
               // processReceivedData's handler catches it.
               returnVal = Integer.parseInt(resItem[2]);
               break;
            }
            else
            {
               returnVal = TCPServer.UPDATELABELUNSUCCESS;
               break;
            }
               
         }
         clientSocket.close();
         return returnVal;
      }
      /**
       * Sends "ADD;address;0; ;" to the coordinator, reads one line and closes the socket. The
       * method returns ERROR when the reply is "ERROR" or its third field is "0", and 0 otherwise.
       * The list is reloaded in either case, so an address the coordinator added to the file
       * becomes known in memory.
       */
      private static int updateTransmitter(String MAC) throws IOException {
         String[] item = null;
         int retval = 0;
         Socket clientSocket = new Socket("localhost", ticketServerPort);
         PrintWriter outToServer = new PrintWriter(clientSocket
                  .getOutputStream(), true);
         BufferedReader inFromServer = new BufferedReader(
                  new InputStreamReader(clientSocket.getInputStream()));
         String outString = String.format("ADD;%s;%d; ;", MAC, 0);
         outToServer.println(outString);
         String FromServer = inFromServer.readLine();
         clientSocket.close();
         // The reply is expected to have at least three fields, since item[2] is read below.
         item = FromServer.split(";");

         // Add was not successful
         if (FromServer.equals("ERROR") || item[2].equals("0")) {
            retval = TCPServer.ERROR;
         }
         readTransmitterList();
         return retval;
      }

      /**
       * Sends "COMMANDFINISH;address" and returns the numeric third field of a matching
       * "COMMANDFINISH;address;n" reply. It returns ERROR when the reply is null, "ERROR", or does
       * not match.
       */
      private static int informTicketServer(String MAC) throws IOException {
         String[] resItem = null;
         Socket clientSocket = new Socket("localhost", ticketServerPort);
         int returnVal = 0;

         PrintWriter outToServer = new PrintWriter(clientSocket
                  .getOutputStream(), true);
         BufferedReader inFromServer = new BufferedReader(
                  new InputStreamReader(clientSocket.getInputStream()));
         
         String outString = String.format("COMMANDFINISH;%s", MAC);
                                                               /*COMMANDFINISH;TransmitterMAC*/
         outToServer.println(outString);
         String FromServer = inFromServer.readLine();

         if (FromServer == null || FromServer.equals("ERROR"))
         {
            returnVal = TCPServer.ERROR;
            clientSocket.close();
            return returnVal;
         }
         else
         {
            resItem = FromServer.split(";");
            if (resItem.length >= 3
                     && resItem[0].equals("COMMANDFINISH")      /*This is response command from virtual cooridnator socket server*/
                     && resItem[1].equals(MAC))               /*according to the protocol*/
            {
                  returnVal = Integer.parseInt(resItem[2]);
            }
            else
            {
                  returnVal = TCPServer.ERROR;
            }
         }
         clientSocket.close();
         return returnVal;
      }
      
      /*****************************************************************************/
      /*  FUNCTION : writeToFile(String filename, String outString)                */
      /*  DESCRIPTION : write string of 'outString' to disk                        */
      /*  ARGUMENTS : filename -> saved file name                                  */
      /*             outString -> data string                                      */
      /*  RETURN : 0  write successfully                                           */
      /*****************************************************************************/
      private static int writeToFile(String filename, String outString) throws IOException
      {
         int ret = 0;
         File           file = new File(filename);
         PrintStream    outputFileLatest = new PrintStream( new BufferedOutputStream( new FileOutputStream(file, false) ));
         outputFileLatest.print(outString);
         outputFileLatest.close();
         ret = 0;

         return ret;
      }
      
      /*****************************************************************************/
      /*  FUNCTION : renameOldFile(String MAC)                                     */
      /*  DESCRIPTION : rename _complete and _reading file with the current time   */
      /*                and start copying the archived reading file                */
      /*  ARGUMENTS : MAC -> transmitter address without colons                    */
      /*  RETURN : none                                                            */
      /*****************************************************************************/
      private static void renameOldFile(String MAC)
      {
         String      dateStringFile;
         String      oldfilename;
         String      newfilename;
         
         try{
            Date    todayFile = Calendar.getInstance().getTime();
            SimpleDateFormat formatterFile = new SimpleDateFormat ("yyyyMMddHHmmss");
            dateStringFile = formatterFile.format(todayFile);
            
            oldfilename = dataPath + MAC + "_complete.csv"; 
            File   old = new File(oldfilename);
            newfilename = dataPath + MAC + "_complete_" + dateStringFile + ".csv";
            old.renameTo(new File(newfilename));
            
            // The stamp is taken again, so it can be one second later than the first. The copyFile
            // thread receives this second stamp, which matches the archived reading file's name.
            todayFile = Calendar.getInstance().getTime();
            formatterFile = new SimpleDateFormat ("yyyyMMddHHmmss");
            dateStringFile = formatterFile.format(todayFile);
            
            oldfilename = dataPath + MAC + "_reading.csv"; 
            old = new File(oldfilename);
            newfilename = dataPath + MAC + "_" + dateStringFile + ".csv";
            old.renameTo(new File(newfilename));
                        
            String      archivefilename = MAC + "_" + dateStringFile + ".csv"; 
            copyFile copyFileThread = new copyFile(archivefilename,MAC);
            copyFileThread.start();
            
         }catch(Exception e)
         {
            System.err.println("Exception2" + MAC + e);
         }
                              
      }

      /**
       * Returns true only if the address is listed and its stored package ID is not 0. When the
       * address is unknown, && stops before get, so an index of -1 is never read.
       */
      private static synchronized boolean synCheck(String item, int indexPkgMAC)
      {
         if(transmitterArrayList.contains(item) && packageIDArrayList.get(indexPkgMAC) != 0)
            return true;
         else
            return false;
      }
      /*****************************************************************************/
      /*  FUNCTION : processReceivedData(String receive_data)                      */
      /*  DESCRIPTION : process received data string from transimtter              */
      /*  ARGUMENTS : receive_data -> data string from transmitter                 */
      /*  RETURN : return string to the client socket                              */
      /*                                                                           */
      /*****************************************************************************/
      private static synchronized String[] processReceivedData(String receive_data)
      {
         String      [] item = null;
         String      [] commandItem = null;
         String      [] address = null;

         int            packageID = 0;
         String         filenameStatus = null;
         int            fileExistFlag = 0;
         String      [] subItem = null;/*for Analog Device*/
         String      [] subItemStatus = null;
         String         itemKey = null;/*for Analog Device*/
         String         itemValue = null;/*for Analog Device*/        
         String         readingStr = null;/*format of the information for each reading*/
         String         diagnosticStr = null;/*format of the information for diagnostic*/
         String         chartStr1 = null;
         String         chartStr2 = null;
         int            numOfReading = 0;
         String      [] ReadingItem = null; /*for Analog Device*/
         String         packageIDStr = null;
         String         pkg_deviceLabel = "";
         String         current_deviceLabel = "";
         // Defaults: an empty reply, with "0" in returnOut[1] so the connection loop keeps
         // reading.
         String      []    returnOut = {"","0","0","0"};
         String         outString;
         PrintStream    outputFile = null;
         try{
            
            Calendar    calendar = new GregorianCalendar();
            int         minute = calendar.get(Calendar.MINUTE);                   
            Date        today = Calendar.getInstance().getTime();
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss ");
            String dateString = formatter.format(today);
            SimpleDateFormat formatterTime = new SimpleDateFormat ("HH:mm:ss ");
            SimpleDateFormat formatterDate = new SimpleDateFormat ("yyyy/MM/dd");
            String      dateString1 = formatterDate.format(today);
            
            // item[0] is parsed before the field count is checked. A non-numeric first field
            // throws, and the caller gets an empty reply from the catch block.
            item = receive_data.split(";");
                              /* 0.b) parse packageID */
            packageIDStr = item[0];
            packageID = Integer.parseInt( item[0]);
            
            
            if(item.length < 2){
               System.out.println("item lengh < 2");
               returnOut[0] = "";
               return returnOut;               
            }
            // For example, "12;00:11:22:33:44:55;..." splits into six groups. Anything other than
            // six groups gets an empty reply.
            address = item[1].split(":");
            if (address.length != 6)
            {
               returnOut[0] = "";
               return returnOut;
            }
            
            
            // The colons are dropped, giving "001122334455", which prefixes every data and command
            // file name for this transmitter.
            String      MAC =  address[0] + address[1] + address[2] + address[3] + address[4] + address[5];

            /* the address is used in file names, so it must not leave the data directory */
            if (MAC.contains("/") || MAC.contains("\\"))
            {
               returnOut[0] = "";
               return returnOut;
            }
            
            int            indexPkgMAC = -1;
            // The list's own lock keeps contains and indexOf consistent with each other. The index
            // stays -1 when the address is unknown.
            synchronized(transmitterArrayList){
               if(transmitterArrayList.contains(item[1])){
                  indexPkgMAC = transmitterArrayList.indexOf(item[1]);
               }
            }      
            String      filenameComplete = null;
            
                     
                              /* 0.b) parse package ID */

            packageID = Integer.parseInt(item[0]);                  
            
            
            /**--------------make new transmitter data file----------------  */    
            
            if( (packageID == 0) && synCheck(item[1],indexPkgMAC) )
               renameOldFile(MAC);
                         
            filenameComplete = dataPath + MAC + "_complete.csv";
            File           fileComplete = new File(filenameComplete);
            // Opened in append mode. Every line that reaches this point is logged with its
            // timestamp, including repeats and lines from unknown transmitters, before the later
            // checks reject any of them.
            PrintStream    outputCompleteFile = new PrintStream( new BufferedOutputStream( new FileOutputStream(fileComplete, true)));
            outputCompleteFile.print(dateString);
            outputCompleteFile.print(";");
            outputCompleteFile.print(receive_data.trim());
            outputCompleteFile.println();        
            outputCompleteFile.close();         

                     /* 0.c) returns and ignores transmitter if it is not in the list */ 
                     /*0. if the transmitter is not in the list then add it into the list*/  
            
            boolean        containornot = false;
            synchronized(transmitterArrayList){
               if(transmitterArrayList.contains(item[1]))
                  containornot = true;
            }                          
            // Only a package 0 from an unknown transmitter leads to registration with the
            // coordinator. Any other ID, or a failed registration, gets an empty reply.
            if(containornot == false) 
            {
               if(packageID == 0){
                  if(updateTransmitter(item[1]) == ERROR)
                  {
                     returnOut[0] = "";
                     return returnOut;
                  } 
               }
               else{
                  returnOut[0] = "";
                  return returnOut;
               }
               
            }
            // Looked up again because updateTransmitter reloads the lists, which can move this
            // address to a different index.
            if(transmitterArrayList.contains(item[1])){
               indexPkgMAC = transmitterArrayList.indexOf(item[1]);
            }
                              /* 0.c) update ID if the ID is new */
            if(item.length < 4){
               returnOut[0] = "";
               return returnOut;
            }       
            String         statusOrNotStr = item[2];
            packageID = Integer.parseInt(item[0]);
            int         currentPkgID = 0;
                  
            // Package 0 always resets the stored ID. For any other ID, a match with the stored
            // value counts as a repeat. For example, with 7 stored and 7 received, the reply is
            // "7" and nothing more is written. Otherwise the new ID is stored.
            synchronized(packageIDArrayList){          
               if(packageID == 0){
                  packageIDArrayList.set(indexPkgMAC, 0);
               }
               else{   
                  currentPkgID = packageIDArrayList.get(indexPkgMAC);
                  if(currentPkgID == packageID){
                     outString = String.format("%s",item[0]);
                     returnOut[0] = outString;
                     return returnOut;
                  }
                  else
                     packageIDArrayList.set(indexPkgMAC, packageID); 
               }      
            }
                              
            // For STATUS packages, item[3] is "1" for the first package, "END" for the last, and
            // anything else for one in between. Fields from index 4 onward go into this
            // transmitter's wholeStatusStr slot, each followed by ",\r\n".
            if(statusOrNotStr.equals("STATUS") ) {/*0. check the package type*/ 
               String         statusStr = item[3];
               if(statusStr.equals("1")) {/*first status package*/
                  returnOut[1] = "0";
                  wholeStatusStr[indexPkgMAC] = "";
                  // The first package resets the slot and starts it with the timestamp, where
                  // colons become dashes, so HH:mm:ss is written as HH-mm-ss.
                  wholeStatusStr[indexPkgMAC] += "Date:" + dateString.replace(':','-') + ",\r\n";
                  for(int ii = 4; ii < item.length; ii++) {
                     wholeStatusStr[indexPkgMAC] += item[ii] + ",\r\n";
                     subItemStatus = item[ii].split(":");
                     // A field "deviceID:label" whose label differs from the stored one is sent to
                     // the coordinator. Only when the coordinator reports success is the list
                     // reloaded to pick up the new label.
                     if (subItemStatus[0].equals("deviceID"))
                     {
                        pkg_deviceLabel = subItemStatus[1];
                        synchronized(deviceLabelArrayList){
                           if(deviceLabelArrayList.size() > indexPkgMAC)
                              current_deviceLabel = deviceLabelArrayList.get(indexPkgMAC);
                        }
                        if(!pkg_deviceLabel.equals(current_deviceLabel))              /*A new device label 'pkg_deviceLabel' for the current transimtter is coming with STATUS:deviceID*/
                        {
                           if(updateDeviceLabel(item[1], pkg_deviceLabel) == TCPServer.UPDATELABELSUCCESS)
                              readTransmitterList();                                  /*Reload the trasnmitterList.txt into memory when update device label*/
                        }
                     }
                  }                                               
               }
               else if(statusStr.equals("END")){                   /*last status package*/
                  for(int ii = 4; ii < item.length; ii++) {                         
                     wholeStatusStr[indexPkgMAC] += item[ii] + ",\r\n";
                  }
                  // END sets returnOut[1] to 1, which ends the connection loop, and returnOut[3]
                  // to 1, which adds a short wait before the socket is closed.
                  returnOut[1] = "1";
                  returnOut[3] = "1";
                                            
                  
                  filenameStatus = null;             
                  // Both branches build the same name. dataPath already ends with the platform's
                  // separator.
                  if(platform == LINUXPLATFORM)
                     filenameStatus = dataPath + MAC + "_status.csv";
                  else  
                     filenameStatus = dataPath + MAC + "_status.csv";
                  if(wholeStatusStr[indexPkgMAC] != null)
                     writeToFile(filenameStatus, wholeStatusStr[indexPkgMAC].replace(';', ','));
                  // The coordinator is told that the command finished. Its return value is not
                  // used here.
                  informTicketServer(item[1]);
               }
               else{
                  returnOut[1] = "0";
                  for(int ii = 4; ii < item.length; ii++) {
                     wholeStatusStr[indexPkgMAC] += item[ii] + ",\r\n";}
               }
                                                      
               // The reply for any STATUS package is the ID followed by ":\r\n", for example
               // "5:\r\n".
               outString = String.format("%d:\r\n",packageID);

            }   
            else{                                                    /*1. reading package*/
               // A non-zero reading ID ends the connection loop after the reply, unless the
               // command check below sets returnOut[1] back to "0". Package 0 keeps the connection
               // reading.
               if(packageID != 0)
                  returnOut[1] = "1";
                           
               String      filename = null;
               
                              
                  filename = dataPath + MAC + "_reading.csv"; 
                              
               File           file = new File(filename);
               outputFile = new PrintStream( new BufferedOutputStream( new FileOutputStream(file, true)));
               
               diagnosticStr = "";
               readingStr = "";
               chartStr1 = "";
               chartStr2 = "";
               numOfReading = 0;
               ReadingItem = new String[5]; /*readings are counted from 1*/
               boolean     AnalogDevice = false;
               String      deviceReading = "";
               // Each field from index 2 is split on a space into a key and a value, for example
               // "RSSI -70" or "23.5 C". Diagnostic keys go to diagnosticStr. "Device n" and
               // unit-tagged values go to readingStr.
               for(int ii = 2; ii < item.length; ii++) {
               subItem = item[ii].split(" "); 
               // A one-word field ends parsing unless analog mode is on. In analog mode a bare
               // field such as "A1" is kept.
               if(subItem.length < 2 && !AnalogDevice) break;
               itemKey = subItem[0];
               itemValue = "";
               if(subItem.length >= 2) itemValue = subItem[1];
               // Diagnosis
               if(itemKey.equals("RSSI")) {
               diagnosticStr += item[ii] + ",";
               // An RSSI field also ends analog mode, so the analog fields are the ones between
               // "Device 24" and the next RSSI.
               if(AnalogDevice) AnalogDevice = false;
               }
               else if(itemKey.equals("SucRate")) {
               diagnosticStr += item[ii] + ",";
               }
               else if(itemKey.equals("period")) {
               diagnosticStr += item[ii] + ",";
               }
               else if(itemKey.equals("ACAdaptor")){
               diagnosticStr += item[ii] + ",";
               }
               else if(itemKey.equals("Battery")) {
               diagnosticStr += item[ii] + ",";
               }                       
               
               // regular device
               else if(itemKey.equals("Device")) { // "Device:##"
               readingStr += item[ii] + ",";                                    
               // The value after "Device" must be an integer. Otherwise the parse throws and the
               // reply is empty.
               if((Integer.parseInt(itemValue)) == 24) {
               AnalogDevice = true;/*para1=24 means Analog data*/
               }
               }
               // analog device
               else if(AnalogDevice && item[ii].trim().length() >= 1) { // "A? 700" or "A?" "700"
               itemKey += itemValue; // Ai
               numOfReading++;
               // A one-token field is written with a space before the comma: "A1" becomes "A1 ,",
               // while "A1 700" becomes "A1 700,".
               if(item[ii].trim().split(" ").length < 2) {
               readingStr += item[ii].trim() + " ,";
               }
               else {
               readingStr += item[ii].trim() + ",";
               }
               }
               else if( itemValue.equals("C") || itemValue.equals("F") || itemValue.equals("%") ||
               	itemValue.equals("mbar") || itemValue.equals("hPa") || itemValue.equals("inHg") || itemValue.equals("mmHg")) {
               // The whole field goes into the reading line unchanged. The type letter (T, H or B)
               // and any conversion only affect ReadingItem and itemKey.
               readingStr += item[ii] + ",";
               numOfReading++;
               
               // Temperature
               if(itemValue.equals("C")) {
               ReadingItem[numOfReading] = "T";
               // Open or Not
               if(itemKey.trim().equals("Open") || itemKey.trim().equals("Cal") || itemKey.trim().equals("Disabled")) {
               itemKey = "";
               }
               else {
               double itemKeyFloat = Double.parseDouble(itemKey.trim());
               // For example, 25.0 becomes 25*9/5+32 = 77.0, formatted to width 6 as "  77.0".
               itemKeyFloat = (itemKeyFloat*9)/5 + 32;
               itemKey = String.format("%6.1f",itemKeyFloat);
               }                               
               }
               else if(itemValue.equals("F")) {
               ReadingItem[numOfReading] = "T";
               // Open or Not
               if(itemKey.trim().equals("Open") || itemKey.trim().equals("Cal") || itemKey.trim().equals("Disabled")) {
               itemKey = "";
               }
               
               }
               else if(itemValue.equals("%")) {
               ReadingItem[numOfReading] = "H";
               // Open or Not
               if(itemKey.trim().equals("Open") || itemKey.trim().equals("Cal") || itemKey.trim().equals("Disabled")) {
               itemKey = "";
               }
               }
               else if(itemValue.equals("mbar")) {
               ReadingItem[numOfReading] = "B";
               // Open or Not
               if(itemKey.trim().equals("Open") || itemKey.trim().equals("Cal") || itemKey.trim().equals("Disabled")) {
               itemKey = "";
               }
               }
               else if(itemValue.equals("hPa")) {
               ReadingItem[numOfReading] = "B";
               // Open or Not
               if(itemKey.trim().equals("Open") || itemKey.trim().equals("Cal") || itemKey.trim().equals("Disabled")) {
               itemKey = "";
               }
               }
               else if(itemValue.equals("inHg")) {
               ReadingItem[numOfReading] = "B";
               // Open or Not
               if(itemKey.trim().equals("Open") || itemKey.trim().equals("Cal") || itemKey.trim().equals("Disabled")) {
               itemKey = "";
               }
               else{
               double itemKeyFloat = Float.parseFloat(itemKey.trim());
               // For example, 29.53 / 0.02953 gives 1000.0, formatted as "1000.0".
               itemKeyFloat= itemKeyFloat / 0.02953;
               itemKey = String.format("%6.1f",itemKeyFloat);
               }
               
               }
               else if(itemValue.equals("mmHg")) {
               ReadingItem[numOfReading] = "B";
               if(itemKey.trim().equals("Open") || itemKey.trim().equals("Cal") || itemKey.trim().equals("Disabled")) {
               itemKey = "";
               }
               else{
               double itemKeyFloat = Float.parseFloat(itemKey.trim());
               // For example, 750.062 / 0.750062 gives 1000.0.
               itemKeyFloat= itemKeyFloat / 0.750062;
               itemKey = String.format("%6.1f",itemKeyFloat);
               }
               
               }
               }
               
                                       
               } 
               
               // The reading line is appended to _reading.csv, and the same line replaces
               // _latestreading.csv.
               outputFile.print(dateString);
               outputFile.print(",");
               outputFile.print(readingStr);
               outputFile.println();
               outputFile.close();
                                       
               String      filenameLatest = null;
               
                              
               filenameLatest = dataPath + MAC + "_latestreading.csv";
               
               File           fileLatest = new File(filenameLatest);
               PrintStream    outputFileLatest = new PrintStream( new BufferedOutputStream( new FileOutputStream(fileLatest, false)));
               outputFileLatest.print(dateString);
               outputFileLatest.print(",");
               outputFileLatest.print(readingStr);
               outputFileLatest.println();
               outputFileLatest.close();                     
               
               
                              
               packageID = Integer.parseInt(item[0]);            
               
               //--------------make new diagnostic file-----------------                      
               
                              
               filenameLatest = null;
               
                              
               filenameLatest = dataPath + MAC + "_diag.csv"; 
               
               fileLatest = new File(filenameLatest);
               // _diag.csv is overwritten, so it holds only the diagnostics of the latest reading
               // package.
               outputFileLatest = new PrintStream( new BufferedOutputStream( new FileOutputStream(fileLatest, false)));
               outputFileLatest.print(dateString);
               outputFileLatest.print(",");
               outputFileLatest.print(diagnosticStr);
               outputFileLatest.println();
               outputFileLatest.close();
                                                          
               // The command file is checked only for reading IDs above 6. IDs 0 to 6 are answered
               // with the ID followed by "\r\n".
               if(packageID > 6){
                              
                  String      commandFilename = null;
                  commandFilename = confPath + MAC + "_command.txt"; 
                  boolean exists = (new File(commandFilename)).exists();
                  if (exists) fileExistFlag = 1;
                              
                  if (fileExistFlag != 1)/*No command for this MAC*/
                  {
                     outString = String.format("%s",item[0]);
                     returnOut[1] = "1";
                  }
                  else{
                     returnOut[1] = "1"; //has command
                     
                     try {                  
                        FileInputStream         commandStream = new FileInputStream(commandFilename);
                        DataInputStream         commandIn = new DataInputStream(commandStream);
                        BufferedReader          commandBr = new BufferedReader(new InputStreamReader(commandIn));
                        String                  commandLine;
                        
                        ArrayList<String>       commandArrayList = new ArrayList<String>();
   
                        String                  command;
                                             /*Read command file line by line*/
                        while ((commandLine = commandBr.readLine()) != null)
                        {
                           // Only the first ;-field of each line is kept, and the fields are
                           // joined with '&'. For example, the lines "A;x" and "B" give "A&B&".
                           commandItem = commandLine.split(";");
                           command = commandItem[0];
                           commandArrayList.add(command);
                        }    
                        commandIn.close();
                       
                        String      allCommand = "";
                        for(int ai = 0; ai < commandArrayList.size() ; ai++)
                        {
                           allCommand += commandArrayList.get(ai) + "&"; /*Connect all commands with '&' together*/
                        }
                        // The length guard lets command strings shorter than 12 characters be
                        // compared without throwing.
                        String      subcommand = allCommand.length() >= 12 ? allCommand.substring(0, 12) : allCommand;
                        // Any non-empty command list that does not start with UPDATESTATUS
                        // archives the data files before the commands are sent. An empty file
                        // produces the reply "id:COMMAND:" without archiving.
                        if( (commandArrayList.size() != 0) && (!(subcommand.equals("UPDATESTATUS")))) 
                        {
                           renameOldFile(MAC);/*archive the _complete and _reading files*/
                        }          
                        if(subcommand.equals("UPDATESTATUS"))
                        {
                           
                           outString = String.format("%s:UPDATESTATUS:", item[0]);
                           // An UPDATESTATUS command keeps the connection open by clearing
                           // returnOut[1], so the STATUS packages that follow can arrive on the
                           // same socket.
                           returnOut[1] = "0"; //no command to exec
                        }
                        else
                           outString = String.format("%s:COMMAND:%s",item[0], allCommand);
                           
                     }catch(IOException ioex) {
                        // If the command file cannot be read, the reply falls back to the plain
                        // ID.
                        System.out.println("file not found" + ioex);
                        outString = String.format("%s",item[0]);
                     } 
                  }
                  
               }
               else{
                  outString = String.format("%s\r\n",item[0]);
               }
               
            }
            
         }catch(Exception e){
            // The reading file stream is closed if it was open. Any earlier change to returnOut[1]
            // or returnOut[3] stays in effect even though the reply is empty.
            System.err.println("Exception1" + receive_data + e);
            if(outputFile != null) outputFile.close();
            outString = "";
         }
         returnOut[0] = outString;
          
         return returnOut;
      }
      
      /*****************************************************************************/
      /*  FUNCTION : TCPServer(Socket cs, TCPServer[] tcpServerThread)             */
      /*  DESCRIPTION : constructor                                                */
      /*  ARGUMENTS : cs -> socket for each connection                             */
      /*  tcpServerThread -> process the socket connection in a new thread         */
      /*****************************************************************************/
      public TCPServer(Socket cs, TCPServer[] tcpServerThread)
      {
         
         clientSocket = cs;
         try {
            checkPlatform();
            ticketServerPort = XmlParse.getTicketServerPort();
         }
         catch(Exception e) {
            printMsg("checkplatform." + e);
         }   
         this.tcpServerThread = tcpServerThread;
         
                       
      }      
      
      
      /**
       * Affects every connection thread, but only those that enter run after the call. Threads
       * already serving a socket continue.
       */
      public static void setStop()
      {
         threadSTATE = STOP;               /*Set this thread to stop*/
      }
      
      public static void setRun()
      {
         threadSTATE = RUN;
      }
             
      /*****************************************************************************/
      /*  FUNCTION : run()                                                         */
      /*  DESCRIPTION : reload transmitter list and handle the socket connection   */
      /*  ARGUMENTS : none                                                         */
      /*  RETURN : none                                                            */
      /*****************************************************************************/
      public void run()
      {
         
         try{                                 
            if(threadSTATE == RUN)
            {   
               readTransmitterList();  
                              
               processClientRequest();          
			            
            }
         }catch(Exception e){
            System.out.println("RUN." + e);
            cleanup();
         }
      }
      
      /*****************************************************************************/
      /*  FUNCTION : processClientRequest()                                        */
      /*  DESCRIPTION : process received data from transimtter, write them to file */
      /*        and send information to client socket                              */
      /*  ARGUMENTS : none                                                         */
      /*  RETURN : none                                                            */
      /*****************************************************************************/
      private void processClientRequest() 
      {
         int            NEEDWAIT = 0;
         String         input = ""; 
         
         try{                        
            os =new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));
            is =new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            NEEDWAIT = 0;
         }catch(IOException  e){
            System.out.println("Cannot handle client connection." + e);
            cleanup();
            return;
         }
         
         try{
            String         outString = "ServerOK\r\n";            
            os.write(outString, 0, outString.length());
            os.flush();
         }catch(IOException e){
            System.out.println("ServerNOTOK" + clientSocket.getPort() + e);
            cleanup();
            return;
         }                   
 
         
         // wait for further packages
         int STATUSCOMMAND=0;
         String [] returnOut = {"", "0", "0", "0"};                  
         returnOut[1] = "0"; //no command need to exec to begin with
         NEEDWAIT = Integer.parseInt(returnOut[1]); //still no command need to exec
         STATUSCOMMAND = Integer.parseInt(returnOut[3]);
         while(NEEDWAIT != NOMOREPKG)
         {
            try{
               
               // At end of stream readLine returns null, and the trim call below then throws a
               // NullPointerException. That is not an IOException, so it passes to run's handler,
               // which calls cleanup.
               input = is.readLine();
               String      outString2;
               
                                          /* write status and reading information*/
               
               if(input.trim() != null && input.trim().length() > 0){
                  returnOut = processReceivedData(input.trim());
                  outString2 = returnOut[0];
                  NEEDWAIT = Integer.parseInt(returnOut[1]);
                  STATUSCOMMAND = Integer.parseInt(returnOut[3]);
               }
               else{
                  outString2 = "";
                  NEEDWAIT = NOMOREPKG;
               }
               
               os.write(outString2, 0, outString2.length());
               os.flush();
               
            }catch(IOException  e){
               System.out.print("ABNORAL" + e + input);
               cleanup();
               return;
            }
         }
         try{
            // After a status run ends with END, the connection waits 20 ms before closing.
            if(STATUSCOMMAND==HASCOMMANDTOEXEC) {
               Thread.sleep(20);
            }
         }catch(Exception e){}                           
         
         cleanup();     
      }      
      /* ********************************************************************** */
      /**
       * Detects the platform and sets the configuration, data and application
       * paths accordingly.
       */
      /* ********************************************************************** */
      private static void checkPlatform() throws Exception{
                              
         File           f = new File(WIN_TESTFILE); 
         
         if(f.exists() == true)
            platform = WINPLATFORM;
         else{
            f = new File(LINUX_TESTFILE);
            if(f.exists() == true)
               platform = LINUXPLATFORM;
            else
               platform = WINPLATFORM;
            
         }   
      
                              
         if(platform == WINPLATFORM){
            confPath = "..\\Sys\\Config\\";
            dataPath = "..\\Sys\\Data\\";
            appPath = "..\\App\\";
         }
         else{
            confPath = "../Sys/Config/";
            dataPath = "../Sys/Data/";
            appPath = "../App/";
         }
         
      }   
          
      /*****************************************************************************/
      /*  FUNCTION : cleanup()                                                     */
      /*  DESCRIPTION : clean up thread and socket connection after used           */
      /*  ARGUMENTS : none                                                         */
      /*  RETURN : none                                                            */
      /*****************************************************************************/  
      private void cleanup()
      {
         try{
            
            if(is != null){
               is.close();
            }
            if(os != null){
               os.close();
            }
            if(clientSocket != null){
               clientSocket.close();
            }
            
            // Expects tcpServerThread to be non-null with at least NUMOFTRANSMITTER (200) slots.
            for(int i=0; i < NUMOFTRANSMITTER; i++)
            {
               if(tcpServerThread[i] == this)
                  tcpServerThread[i] = null;                  
                   
            }                                
                       
         }catch(IOException e){
            printMsg("I/O error while closing connections." + e);
         }             
      }   
      /**
       * The body is empty, so every message passed here is dropped.
       */
      private static void printMsg (String msg) {
      }   
      
          
   }
