/*
 * Runs a UDP server thread that takes semicolon-separated packets from transmitters, identified by
 * a colon-separated MAC address, writes them into per-MAC CSV files and answers each packet with
 * its package ID, sometimes followed by pending commands. Three static lists hold the MAC, the
 * last package ID and the device label for each transmitter, all indexed by the transmitter's line
 * in transmitterList.txt. The receive loop rebuilds these lists from that file before each packet.
 * A ticket server on localhost is reached over TCP to add transmitters, update labels and report
 * finished commands. udpserver(port) starts the thread and udpserverStop() ends it by setting a
 * flag and closing the socket.
 */
package cynoza;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * All state is static, so every instance shares the same lists, socket and paths, and only one
 * server is expected to run at a time.
 */
class UDPServer extends Thread
{

    /**
     * Holds the first field of each transmitterList.txt line, which is the MAC with colons. A
     * transmitter's position in this list is the index used in packageIDArrayList,
     * deviceLabelArrayList and wholeStatusStr.
     */
    static ArrayList<String> transmitterArrayList = null;
    private static final int ERROR = -1;
    private static final int HASCOMMANDTOEXEC = 1;
    /**
     * Default TCP port of the ticket server; run() replaces it with the value from XmlParse before
     * any connection is made.
     */
    private static int ticketServerPort = 50001;
    private static final int NUMOFTRANSMITTER = 200;
    /**
     * Status text built up across the packets of one STATUS sequence, one slot per transmitter
     * index; with 200 slots, an index of 200 or more throws and ends in an empty reply.
     */
    private static String[] wholeStatusStr = new String[NUMOFTRANSMITTER];
    private static final int LINUXPLATFORM = 1;
    private static final int WINPLATFORM = 0;
    private static final int PKGNUMTOCREATEINFO = 9;

    /**
     * Last package ID seen for each transmitter: NOTREFRESHED (-1) until a packet is accepted, 0
     * after a package 0, and otherwise the last non-zero ID, which is used to spot
     * retransmissions.
     */
    private static ArrayList<Integer> packageIDArrayList = null;
    private static ArrayList<String> deviceLabelArrayList = null;
    private static final int NOTREFRESHED = -1;
    private static final int REFRESHED = 1;
    private static final int DEBUG = 1;
    private static final int DebugException = 1;

    private static final int DEVICE_INACTIVE = 1;
    private static final int DEVICE_ACTIVE = 0;
    private static final int UPDATELABELSUCCESS = 1;
    private static final int UPDATELABELUNSUCCESS = 0;
    /**
     * Snapshots taken by copyAllofOldLists just before a reload, so that known transmitters keep
     * their last package ID when the list is rebuilt.
     */
    static ArrayList<String> transmitterArrayListOld = null;
    private static ArrayList<Integer> packageIDArrayListOld = null;
    private static ArrayList<String> deviceLabelArrayListOld = null;
    /**
     * Set by checkPlatform to WINPLATFORM or LINUXPLATFORM; copyfile uses it to choose the path
     * separator.
     */
    static int platform;
    /**
     * Static, so the port given to the latest constructor call is the one that run() binds.
     */
    static int ServerPort;

    //TCP and UDP related declarations
    private static final int STOP = 1;
    private static final int RUN = 0;
    /**
     * Volatile because udpserverStop writes it on the caller's thread while the receive loop reads
     * it on the server thread.
     */
    private static volatile int threadSTATE = RUN;
    private static UDPServer udpserver = null;
    /**
     * Static so that shutdown() can close it from another thread; closing it makes a blocked
     * receive throw and lets the loop recheck threadSTATE.
     */
    private static DatagramSocket serverSocket = null;

    /**
     * Probe files whose presence tells checkPlatform which directory layout to use.
     */
    private static final String LINUX_TESTFILE = "../webapps/examples/index.htm";
    private static final String WIN_TESTFILE = "..\\webapps\\examples\\index.htm";

    /**
     * Directory prefixes filled in by checkPlatform, each ending in a separator so file names can
     * be appended directly; they stay empty until checkPlatform runs.
     */
    private static String confPath = "";
    private static String dataPath = "";
    private static String appPath = "";
    private static String tempPath = "";
    private static String archivePath = "";

    /**
     * The Windows-style probe is checked first, so if both exist Windows wins, and if neither
     * exists the Windows layout is used by default.
     */
    private static void checkPlatform() throws Exception {
        File testFileWinOS = new File(WIN_TESTFILE);
        if (testFileWinOS.exists()) {
            platform = WINPLATFORM;
        } else {
            File testFileLinuxOS = new File(LINUX_TESTFILE);
            if (testFileLinuxOS.exists()) {
                platform = LINUXPLATFORM;
            } else {
                platform = WINPLATFORM;
            }
        }

        // All five prefixes are relative, so they resolve against the process's working directory.
        if (platform == WINPLATFORM) {
            confPath = "..\\Sys\\Config\\";
            dataPath = "..\\Sys\\Data\\";
            appPath = "..\\App\\";
            tempPath = "..\\webapps\\examples\\temp\\";
            archivePath = "..\\webapps\\examples\\archive\\";
        } else {
            confPath = "../Sys/Config/";
            dataPath = "../Sys/Data/";
            appPath = "../App/";
            tempPath = "../webapps/examples/temp/";
            archivePath = "../webapps/examples/archive/";
        }
    }

    /**
     * Fills the lists from transmitterList.txt, where each line is "MAC;label". packageIDArrayList
     * must already exist, which run() ensures, and every transmitter starts as NOTREFRESHED. A
     * missing file leaves the lists empty.
     */
    private static void readTransmitterListInit() throws IOException {

        DataInputStream transmitterListIn;
        BufferedReader commandBr;
        String transmitterListLine;
        String[] transmitterListItem = null;
        FileInputStream transmitterListStream;
        String transmitterList = confPath + "transmitterList.txt";
        transmitterArrayList = new ArrayList<String>();
        deviceLabelArrayList = new ArrayList<String>(NUMOFTRANSMITTER);
        File f = new File(transmitterList);
        int indexMAC = 0;
        if (f.exists()) {
            transmitterListStream = new FileInputStream(transmitterList);
            transmitterListIn = new DataInputStream(transmitterListStream);
            commandBr = new BufferedReader(new InputStreamReader(transmitterListIn));

            while ((transmitterListLine = commandBr.readLine()) != null) {
                // A blank line splits to one empty string and is stored as an empty MAC, while a
                // line made only of semicolons splits to an empty array and is skipped by the
                // check below.
                transmitterListItem = transmitterListLine.split(";");

                if (transmitterListItem.length >= 1) {
                    transmitterArrayList.add(transmitterListItem[0]);
                    // For a MAC that is not repeated, indexOf is the last position, so the adds
                    // below append. For a MAC listed twice, it returns the first position, so the
                    // second line's label is inserted there and pushes the earlier label down.
                    indexMAC = transmitterArrayList.indexOf(transmitterListItem[0]);
                    packageIDArrayList.add(indexMAC, NOTREFRESHED);
                    deviceLabelArrayList.add(indexMAC, transmitterListItem.length > 1 ? transmitterListItem[1] : "");
                }
            }
            transmitterListIn.close();
        }
    }

    /**
     * Returns 1 when the MACs in transmitterList.txt differ from transmitterArrayList, and 0
     * otherwise. Only the first field is compared, so editing just a label does not count as a
     * change. Example: with the list [A,B], a file A,B,C stops at index 2 because the size is 2,
     * giving 1. A file with only A ends with indexNum 1, which is not 2, so it also gives 1.
     */
    private static int checkChanges() {

        DataInputStream transmitterListInNew;
        BufferedReader commandBr;
        String transmitterListLineNew;
        String[] transmitterListItemNew = null;
        FileInputStream transmitterListStreamNew;
        String transmitterListNew = confPath + "transmitterList.txt";
        int hasChanges;
        int ret=0;

        try {
            transmitterListStreamNew = new FileInputStream(transmitterListNew);
            transmitterListInNew = new DataInputStream(transmitterListStreamNew);
            commandBr = new BufferedReader(new InputStreamReader(transmitterListInNew));
            int indexNum = 0;
            hasChanges = 0;
            while ((transmitterListLineNew = commandBr.readLine()) != null) {
                transmitterListItemNew = transmitterListLineNew.split(";");
                // A line made only of semicolons splits to an empty array and always counts as a
                // change here.
                if (transmitterListItemNew.length < 1) {
                    hasChanges = 1;
                    break;
                }
                if (transmitterArrayList.size() <= indexNum) {
                    hasChanges = 1;
                    break;
                }
                if (!transmitterListItemNew[0].equals(transmitterArrayList.get(indexNum))) {
                    hasChanges = 1;
                    break;
                }

                indexNum++;
            }
            transmitterListInNew.close();
            // This catches a file that is shorter than the current list, because the loop then
            // ends without any mismatch.
            if ((hasChanges != 0) || (indexNum != transmitterArrayList.size())) {
                hasChanges = 1;
            }
            ret= hasChanges;
            return ret;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Copies MACs and package IDs, but not labels, into the Old lists. For unique MACs,
     * indexOf(MACAddress) equals ii, so each add appends in the same order.
     */
    private static void copyAllofOldLists() throws IOException {

        String MACAddress;
        transmitterArrayListOld = new ArrayList<String>();
        packageIDArrayListOld = new ArrayList<Integer>(NUMOFTRANSMITTER);
     int indexMAC = 0;

        for (int ii = 0; ii < transmitterArrayList.size(); ii++) {
            MACAddress = transmitterArrayList.get(ii);
            indexMAC = transmitterArrayList.indexOf(MACAddress);
            packageIDArrayListOld.add(indexMAC, packageIDArrayList.get(indexMAC));
            transmitterArrayListOld.add(indexMAC, transmitterArrayList.get(indexMAC));
        }
    }

    /**
     * Rebuilds the three lists only when checkChanges reports a change. MACs already in the old
     * snapshot keep their last package ID, so duplicate detection continues across reloads, and
     * new MACs start as NOTREFRESHED. Exceptions are printed and not rethrown.
     */
    private static void readTransmitterList() throws IOException {

        DataInputStream transmitterListIn;
        BufferedReader commandBr;
        String transmitterListLine;
        int hasChanges;
        String[] transmitterListItem = null;
        FileInputStream transmitterListStream;
        String transmitterList = confPath + "transmitterList.txt";
        try {
            hasChanges = checkChanges();

            if (hasChanges == 1) {
                // The snapshot must be taken before the lists are replaced below, because those
                // lists are the only source of the old package IDs.
                copyAllofOldLists();
                File f = new File(transmitterList);
                int indexMAC = 0;
                int indexMACOld = 0;
                if (f.exists()) {
                    transmitterArrayList = new ArrayList<String>();
                    deviceLabelArrayList = new ArrayList<String>(NUMOFTRANSMITTER);
                    packageIDArrayList = new ArrayList<Integer>(NUMOFTRANSMITTER);
                    transmitterListStream = new FileInputStream(transmitterList);
                    transmitterListIn = new DataInputStream(transmitterListStream);
                    commandBr = new BufferedReader(new InputStreamReader(transmitterListIn));

                    while ((transmitterListLine = commandBr.readLine()) != null) {
                        transmitterListItem = transmitterListLine.split(";");

                        if (transmitterListItem.length >= 1) {
                            transmitterArrayList.add(transmitterListItem[0]);
                            indexMAC = transmitterArrayList.indexOf(transmitterListItem[0]);

                            // For a MAC listed twice in the old list, the package ID comes from
                            // its first position.
                            if (transmitterArrayListOld.contains(transmitterListItem[0])) {
                                indexMACOld = transmitterArrayListOld.indexOf(transmitterListItem[0]);
                            } else {
                                indexMACOld = -1;
                            }

                            if (indexMACOld >= 0) {
                                packageIDArrayList.add(indexMAC, packageIDArrayListOld.get(indexMACOld));
                            } else {
                                packageIDArrayList.add(indexMAC, NOTREFRESHED);
                            }
                            // A line with no second field gives the transmitter an empty label.
                            deviceLabelArrayList.add(indexMAC, transmitterListItem.length > 1 ? transmitterListItem[1] : "");
                        }
                    }
                    transmitterListIn.close();
                }
            }
        } catch (Exception e) {
            System.err.println("readTransmitterList" + e);
        }
   }

    /**
     * Sends "DEVICELABEL;MAC;label" to the ticket server and returns the number in a reply of the
     * form "DEVICELABEL;MAC;n". A MAC that is not 17 characters long (six two-character groups
     * with five colons) returns ERROR without sending anything. A null reply, an "ERROR" reply or
     * a mismatched reply returns 0.
     */
    private static int updateDeviceLabel(String MAC, String deviceLabel) throws IOException {
        BufferedReader inFromServer;
        String outString;
        PrintWriter outToServer;
        String FromServer;
        String[] resItem = null;
        // The connection is opened before the length check, so an unreachable ticket server throws
        // IOException even for a malformed MAC.
        Socket clientSocket = new Socket("localhost", ticketServerPort);
        int ret = 0;
        if (MAC.length() != 17)
        {
            clientSocket.close();
            return ERROR;
        }

        outToServer = new PrintWriter(clientSocket.getOutputStream(), true);
        inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

        outString = String.format("DEVICELABEL;%s;%s", MAC, deviceLabel);

        outToServer.println(outString);

        FromServer = inFromServer.readLine();
        if (FromServer == null || FromServer.equals("ERROR"))
        {
            clientSocket.close();
            ret = 0;
        } else
        {
            resItem = FromServer.split(";");
            if ((resItem.length >= 3) && resItem[0].equals("DEVICELABEL") && resItem[1].equals(MAC))
            {
                // A non-numeric third field throws NumberFormatException to the caller; the caller
                // treats only UPDATELABELSUCCESS (1) as success.
                ret = Integer.parseInt(resItem[2]);
            } else
            {
                ret = 0;
            }
            clientSocket.close();
        }

        return ret;
    }

    /**
     * Asks the ticket server to register the MAC with "ADD;MAC;0;" and returns ERROR when the
     * reply is "ERROR" or its third field is "0", and 0 otherwise. A null reply throws at split,
     * and a non-ERROR reply with fewer than three fields throws at item[2]; both propagate to the
     * caller.
     */
    private static int updateTransmitter(String MAC) throws IOException {
        BufferedReader inFromServer;
        String[] item = null;
        String outString;
        PrintWriter outToServer;
        String FromServer;
        int ret = 0;
        Socket clientSocket = new Socket("localhost", ticketServerPort);

        outToServer = new PrintWriter(clientSocket.getOutputStream(), true);
        inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
        outString = String.format("ADD;%s;%d;", MAC, 0);

        outToServer.println(outString);

        FromServer = inFromServer.readLine();
        clientSocket.close();
        item = FromServer.split(";");
        if (FromServer.equals("ERROR") || item[2].equals("0"))
        {
            ret = ERROR;
        }

        // Reloads the list whatever the reply, so that if transmitterList.txt now lists the MAC,
        // the caller can find its index.
        readTransmitterList();
        return ret;
    }

    /**
     * Reports "COMMANDFINISH;MAC" to the ticket server and returns the third field of a matching
     * reply, or ERROR for a null, "ERROR" or mismatched reply.
     */
    private static int informTicketServer(String MAC) throws IOException {
        BufferedReader inFromServer;
        String[] resItem = null;
        String outString;
        PrintWriter outToServer;
        String FromServer;
        Socket clientSocket = new Socket("localhost", ticketServerPort);
        int ret = 0;

        outToServer = new PrintWriter(clientSocket.getOutputStream(), true);
        inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

        outString = String.format("COMMANDFINISH;%s", MAC);

        outToServer.println(outString);

        FromServer = inFromServer.readLine();
        if (FromServer == null || FromServer.equals("ERROR"))
        {
            clientSocket.close();
            ret = ERROR;
        } else
        {
            resItem = FromServer.split(";");
            if ((resItem.length >= 3) && resItem[0].equals("COMMANDFINISH") && resItem[1].equals(MAC))
            {
                ret = Integer.parseInt(resItem[2]);
            } else
            {
                ret = ERROR;
            }
            clientSocket.close();
        }

        return ret;
    }

    /**
     * Replaces the file's contents with outString, because the stream is opened without append,
     * and returns 0; failures to open or write the file are thrown as IOException.
     */
    private static int writeToFile(String filename, String outString) throws IOException {
        PrintStream outputFileLatest;
        File fileLatest;
        int ret = 0;

        fileLatest = new File(filename);
        outputFileLatest = new PrintStream(new BufferedOutputStream(new FileOutputStream(fileLatest, false)));

        outputFileLatest.print(outString);
        outputFileLatest.close();
        ret = 0;
        return ret;
    }

    /**
     * Copies dataPath+filename into archivePath/MAC/, creating the MAC directory first. Returns 0
     * on success or -1 after printing any exception.
     */
    private static int copyfile(String filename, String MAC) {
        try {
            File MACDir = null;
            String DirFile = archivePath + MAC;
            MACDir = new File(DirFile);

            MACDir.mkdirs();
            System.out.println("Macdir:" + MACDir);
            String fileOrg = dataPath + filename;
            String fileTemp = "";
            if (platform == WINPLATFORM) {
                fileTemp = archivePath + MAC + "\\" + filename;
            } else {
                fileTemp = archivePath + MAC + "/" + filename;
            }
            FileInputStream orgStream = new FileInputStream(fileOrg);
            DataInputStream orgIn = new DataInputStream(orgStream);
            BufferedReader aLine = new BufferedReader(new InputStreamReader(orgIn));
            String readALine = "";

            File fileTempOut = new File(fileTemp);
            PrintStream fileTempOutStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(fileTempOut, false)));
            while ((readALine = aLine.readLine()) != null) {
                // println writes each line with the platform line separator, so the copy may use
                // different line endings from the source.
                fileTempOutStream.println(readALine);
            }
            orgIn.close();
            fileTempOutStream.close();
        } catch (Exception e) {
            System.out.println("copy:" + e);
            return -1;
        }
        return 0;
    }

    /**
     * Rotates a transmitter's two logs by appending a yyyyMMddHHmmss stamp: MAC_complete.csv
     * becomes MAC_complete_<stamp>.csv and MAC_reading.csv becomes MAC_<stamp>.csv. It then starts
     * a copyFile thread with the rotated reading file name. renameTo failures, such as a missing
     * file, are not checked, and exceptions are swallowed.
     */
    private static void renameOldFile(String MAC) {
        try {
            Date todayFile = Calendar.getInstance().getTime();

            SimpleDateFormat formatterFile = new SimpleDateFormat("yyyyMMddHHmmss");

            String dateStringFile = formatterFile.format(todayFile);
            String oldfilename = dataPath + MAC + "_complete.csv";
            File old = new File(oldfilename);
            String newfilename = dataPath + MAC + "_complete_" + dateStringFile + ".csv";
            old.renameTo(new File(newfilename));

            // The stamp is taken again here, so across a second boundary the two rotated names can
            // carry different stamps; the archive name below uses this second stamp.
            todayFile = Calendar.getInstance().getTime();
            formatterFile = new SimpleDateFormat("yyyyMMddHHmmss");
            dateStringFile = formatterFile.format(todayFile);
            oldfilename = dataPath + MAC + "_reading.csv";
            old = new File(oldfilename);
            newfilename = dataPath + MAC + "_" + dateStringFile + ".csv";
            old.renameTo(new File(newfilename));

            String archivefilename = MAC + "_" + dateStringFile + ".csv";
            copyFile copyFileThread = new copyFile(archivefilename, MAC);
            copyFileThread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Turns one packet "ID;MAC;..." into the reply datagram text. The reply is the ID alone as an
     * acknowledgement, "ID:UPDATESTATUS:" or "ID:COMMAND:cmd&..." when a command file exists, or
     * "" for rejected input or any exception. Steps run in order: validate, rotate logs on a new
     * package 0, append the raw packet, register unknown MACs, drop retransmissions, then handle
     * STATUS or readings.
     */
    private static String processReceivedData(String receive_data) {
        String[] item = null;
        String[] commandItem = null;
        String[] address = null;
        int packageID = 0;
        int indexPkgMAC = -1;
        String filenameStatus = null;

        int fileExistFlag = 0;
        String[] subItem = null;
        String statusOrNotStr;
        String statusStr = "";
        String[] subItemStatus = null;
        String itemKey = null;
        String itemValue = null;
        String readingStr = null;
        String diagnosticStr = null;
        String chartStr1 = null;
        String chartStr2 = null;
        boolean exists;
        int numOfReading = 0;
        String[] ReadingItem = null;
        int ii;
        String MAC;
        String pkg_deviceLabel = "";
        int analogDevice;
        String deviceReading;
        String current_deviceLabel = "";
        String filename = null;
        File file;
        PrintStream outputFile = null;
        String outString;
        try {
            Calendar calendar = new GregorianCalendar();
            int minute = calendar.get(Calendar.MINUTE);
            Date today = Calendar.getInstance().getTime();
            // The pattern ends in a space, so every timestamp written to the logs carries a
            // trailing space before the separator.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
            String dateString = formatter.format(today);
            SimpleDateFormat formatterTimeStamp = new SimpleDateFormat("HH:mm:ss ");
            SimpleDateFormat formatterDate = new SimpleDateFormat("yyyy/MM/dd");
            String dateStringWithoutTime = formatterDate.format(today);
            item = receive_data.split(";");
            outString = String.format("%s", item[0]);

            // Fewer than two fields means no MAC, so the reply is an empty datagram.
            if (item.length < 2)
            {
                outString = "";
                return outString;
            }

            // The MAC must have exactly six colon-separated parts, which are joined without colons
            // to form file names, e.g. "00:11:22:33:44:55" becomes "001122334455".
            address = item[1].split(":");
            if (address.length == 6)
            {
                //item[1] is MAC Address
                MAC = address[0] + address[1] + address[2] + address[3] + address[4] + address[5];
            } else
            {
                outString = "";
                return outString;
            }

            // the MAC becomes part of file names, so it must not leave the data directory
            if (MAC.contains("/") || MAC.contains("\\") || MAC.contains(".."))
            {
                outString = "";
                return outString;
            }

            // Stays -1 for a MAC not in the list; the && in the check below keeps -1 from being
            // used as a list index.
            indexPkgMAC = ERROR;

            if (transmitterArrayList.contains(item[1]))
            {
                indexPkgMAC = transmitterArrayList.indexOf(item[1]);
            }

            // A non-numeric ID throws NumberFormatException, which the outer catch turns into an
            // empty reply.
            packageID = Integer.parseInt(item[0]);

            // A package 0 from a known transmitter starts a new sequence, so the logs are rotated
            // unless the last ID was already 0. Example: with last ID 7, a package 0 rotates; a
            // second package 0 sees 0 and does not. NOTREFRESHED (-1) also rotates.
            if (((packageID == 0) && transmitterArrayList.contains(item[1])) && (packageIDArrayList.get(indexPkgMAC) != 0))
            {
                renameOldFile(MAC);
            }

            // Every packet that gets this far is appended to the complete log, even from unknown
            // MACs and even retransmissions, before any filtering; trim drops trailing whitespace
            // and line breaks.
            String filenameComplete = null;
            filenameComplete = dataPath + MAC + "_complete.csv";
            File fileComplete = new File(filenameComplete);
            PrintStream outputCompleteFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(fileComplete, true)));
            outputCompleteFile.print(dateString);
            outputCompleteFile.print(";");
            outputCompleteFile.print(receive_data.trim());
            outputCompleteFile.println();
            outputCompleteFile.close();

            if (!transmitterArrayList.contains(item[1]))
            {
                if (packageID != 0) //if this transmitter is not in transmitter list, only when packet id is 0 then we add this one to the transmitter list
                {
                    outString = "";
                    return outString;
                } else
                //packet id is 0, add this transmitter to the transmitter list and continue to process
                {
                    if (updateTransmitter(item[1]) == ERROR)
                    {
                        outString = "";
                        return outString;
                    }
                }
            }

            // Looked up again because updateTransmitter may have rebuilt the lists. If the add
            // succeeded but the file still lacks the MAC, the index stays -1, the list access
            // below throws, and the outer catch returns an empty reply.
            if (transmitterArrayList.contains(item[1]))
            {
                indexPkgMAC = transmitterArrayList.indexOf(item[1]);
            }

            // Both the STATUS form (ID, MAC, STATUS, stage) and the reading form need at least
            // four fields.
            if (item.length < 4)
            {
                outString = "";
                return outString;
            }

            statusOrNotStr = item[2];
            packageID = Integer.parseInt(item[0]);
            int currentPkgID = 0;

            // Package 0 is always accepted. A non-zero ID equal to the stored one is a
            // retransmission: it is acknowledged with its ID and nothing more is written. Example:
            // stored 5, packet 5 replies "5" and stops; packet 6 is stored and processed.
            if (packageID == 0)
            {
                packageIDArrayList.set(indexPkgMAC, 0);
            } else
            {
                currentPkgID = packageIDArrayList.get(indexPkgMAC);
                if (currentPkgID == packageID)
                {
                    outString = String.format("%s", item[0]);
                    return outString;
                } else
                {
                    packageIDArrayList.set(indexPkgMAC, packageID);
                }
            }

            // Status spans several packets. item[3] is "1" for the first, "END" for the last, and
            // anything else for a middle packet, and the text builds up in this transmitter's
            // wholeStatusStr slot.
            if (statusOrNotStr.equals("STATUS"))
            {
                statusStr = item[3];
                if (statusStr.equals("1"))
                {
                    // A "1" packet resets the slot and starts it with the date, colons turned into
                    // dashes; each following field is added as one ",\r\n"-terminated line.
                    wholeStatusStr[indexPkgMAC] = "";
                    wholeStatusStr[indexPkgMAC] += ("Date:" + dateString.replace(':', '-') + ",\r\n");
                    for (ii = 4; ii < item.length; ii++)
                    {
                        wholeStatusStr[indexPkgMAC] += item[ii] + ",\r\n";
                        subItemStatus = item[ii].split(":");
                        // A "deviceID:label" field carries the device's own label; a field
                        // "deviceID" with no colon throws at index 1 and ends in an empty reply.
                        if (subItemStatus[0].equals("deviceID"))
                        {
                            pkg_deviceLabel = subItemStatus[1];
                        //get the deviceLabel in the account
                        //update device Label
                        //re-read the transmitterList to deviceLabelArrayList

                            if (deviceLabelArrayList.size() > indexPkgMAC)
                            {
                                current_deviceLabel = deviceLabelArrayList.get(indexPkgMAC);
                            }

                            // current_deviceLabel stays "" when the label list is shorter than the
                            // index. The ticket server is asked to change the label only when the
                            // two differ, and the list is reloaded only when it reports success.
                            if (!(pkg_deviceLabel.equals(current_deviceLabel)))
                            {
                                if (updateDeviceLabel(item[1], pkg_deviceLabel) == UPDATELABELSUCCESS)
                                {
                                    readTransmitterList();
                                }
                            }

                        }
                    }
                } else if (statusStr.equals("END"))
                {
                    for (ii = 4; ii < item.length; ii++)
                    {
                        // Middle and END packets add to the slot; a slot that never got a "1"
                        // packet is null, and Java string concatenation then starts the text with
                        // "null".
                        wholeStatusStr[indexPkgMAC] += item[ii] + ",\r\n";
                    }

                    filenameStatus = null;

                    filenameStatus = dataPath + MAC + "_status.csv";

                    if (wholeStatusStr[indexPkgMAC] != null)
                    {
                        // Semicolons are replaced with commas, and the status file is rewritten to
                        // hold only this sequence.
                        writeToFile(filenameStatus, wholeStatusStr[indexPkgMAC].replace(';', ','));
                    }

                    informTicketServer(item[1]); //tell the ticket server that this transmitter's command has finished

                } else
                {
                    for (ii = 4; ii < item.length; ii++)
                    {
                        wholeStatusStr[indexPkgMAC] += item[ii] + ",\r\n";
                    }
                }

                // Every STATUS packet, whatever its stage, is acknowledged with its plain ID.
                outString = String.format("%s", item[0]);
                return outString;

            } else //the packet starts in reading mode

            {
                // Reading packets append a line to MAC_reading.csv and rewrite
                // MAC_latestreading.csv and MAC_diag.csv.
                filename = dataPath + MAC + "_reading.csv";
                file = new File(filename);
                outputFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(file, true)));

                diagnosticStr = "";
                readingStr = "";
                chartStr1 = "";
                chartStr2 = "";
                numOfReading = 0;
                ReadingItem = new String[5]; // readings are counted from 1
                analogDevice = 0;
                deviceReading = "";

                // From index 2 each field is "key value" split on one space, e.g. "RSSI -70" or
                // "21.5 C", where the number is the key and the unit is the value. Outside analog
                // mode, the first field without a space ends the loop.
                for (ii = 2; ii < item.length; ii++)
                {
                    subItem = item[ii].split(" ");
                    if ((subItem.length < 2) && (analogDevice == 0))
                    {
                        break;
                    }
                    itemKey = subItem[0];
                    itemValue = "";
                    if (subItem.length >= 2)
                    {
                        itemValue = subItem[1];
                    }

                    // RSSI also ends analog mode, so readings after a Device 24 field run until
                    // the next RSSI.
                    if (itemKey.equals("RSSI"))
                    {
                        diagnosticStr += (item[ii] + ",");
                        if (analogDevice == 1)
                        {
                            analogDevice = 0;
                        }
                        continue;
                    } else if (itemKey.equals("SucRate"))
                    {
                        diagnosticStr += (item[ii] + ",");
                        continue;
                    } else if (itemKey.equals("period"))
                    {
                        diagnosticStr += (item[ii] + ",");
                    } else if (itemKey.equals("ACAdaptor"))
                    {
                        diagnosticStr += (item[ii] + ",");
                    } else if (itemKey.equals("Battery"))
                    {
                        diagnosticStr += (item[ii] + ",");
                    } else if (itemKey.equals("Device"))
                    {
                        // The Device field is itself written to the reading line; a non-numeric
                        // value throws and ends in an empty reply. A value of 24 switches on
                        // analog mode for the fields that follow.
                        readingStr += (item[ii] + ",");
                        if (Integer.parseInt(itemValue) == 24)
                        {
                            analogDevice = 1;
                        }
                        continue;
                    } else //if item[ii] is the reading of a device
                    if (analogDevice == 1)
                    {
                        // In analog mode every non-blank field is taken as a reading whatever its
                        // unit.
                        if (item[ii].trim().length() < 1)
                        {
                            continue;
                        }
                        itemKey = itemKey + itemValue;
                        numOfReading++;
                        String temp1[] = item[ii].trim().split(" ");

                        // A one-token reading is written with " ," so that the column still holds
                        // a placeholder space.
                        if (temp1.length < 2)
                        {
                            readingStr += (item[ii].trim() + " ,");
                        } else
                        {
                            readingStr += (item[ii].trim() + ",");
                        }
                        continue;
                    }

                    // Only fields with one of these seven units are written to the reading line;
                    // other fields are dropped, and in the reading form this includes item[3].
                    if (itemValue.equals("C") || itemValue.equals("F") || itemValue.equals("%") || itemValue.equals("mbar") || itemValue.equals("hPa") || itemValue.equals("inHg") || itemValue.equals("mmHg"))
                    {
                        readingStr += (item[ii] + ",");
                        // numOfReading is incremented before use, so ReadingItem is filled from
                        // index 1; a fifth counted reading, analog ones included, reaches index 5
                        // of the 5-slot array and throws.
                        numOfReading++;
                        if (itemValue.equals("C"))
                        {
                            ReadingItem[numOfReading] = "T";
                            if (itemKey.trim().equals("Open") || itemKey.trim().equals("Cal") || itemKey.trim().equals("Disabled"))
                            {
                                itemKey = "";
                            } else
                            {
                                double itemKeyFloat = Double.parseDouble(itemKey.trim());
                                itemKeyFloat = (itemKeyFloat * 9 / 5) + 32;
                                itemKey = String.format("%6.1f", itemKeyFloat);
                            }
                        } else if (itemValue.equals("F"))
                        {
                            ReadingItem[numOfReading] = "T";
                            if (itemKey.trim().equals("Open") || itemKey.trim().equals("Cal") || itemKey.trim().equals("Disabled"))
                            {
                                itemKey = "";
                            }
                        } else if (itemValue.equals("%"))
                        {
                            ReadingItem[numOfReading] = "H";
                            if (itemKey.trim().equals("Open") || itemKey.trim().equals("Cal") || itemKey.trim().equals("Disabled"))
                            {
                                itemKey = "";
                            }
                        } else if (itemValue.equals("mbar"))
                        {
                            ReadingItem[numOfReading] = "B";
                            if (itemKey.trim().equals("Open") || itemKey.trim().equals("Cal") || itemKey.trim().equals("Disabled"))
                            {
                                itemKey = "";
                            }
                        } else if (itemValue.equals("hPa"))
                        {
                            ReadingItem[numOfReading] = "B";
                            if (itemKey.trim().equals("Open") || itemKey.trim().equals("Cal") || itemKey.trim().equals("Disabled"))
                            {
                                itemKey = "";
                            }
                        } else if (itemValue.equals("inHg"))
                        {
                            ReadingItem[numOfReading] = "B";
                            if (itemKey.trim().equals("Open") || itemKey.trim().equals("Cal") || itemKey.trim().equals("Disabled"))
                            {
                                itemKey = "";
                            } else
                            {
                                // Parsed as float and then widened, so the result carries float
                                // rounding. Example: 29.92 / 0.02953 gives about 1013.2.
                                double itemKeyFloat = Float.parseFloat(itemKey.trim());

                                itemKeyFloat /= 0.02953;
                                itemKey = String.format("%6.1f", itemKeyFloat);
                            }
                        } else if (itemValue.equals("mmHg"))
                        {
                            ReadingItem[numOfReading] = "B";
                            if (itemKey.trim().equals("Open") || itemKey.trim().equals("Cal") || itemKey.trim().equals("Disabled"))
                            {
                                itemKey = "";
                            } else
                            {
                                double itemKeyFloat = Float.parseFloat(itemKey.trim());

                                // Example: 760 / 0.750062 gives about 1013.25, formatted as
                                // "1013.2".
                                itemKeyFloat /= 0.750062;
                                itemKey = String.format("%6.1f", itemKeyFloat);
                            }
                        }

                        continue;
                    }
                }

                // Each reading line is the timestamp, a comma, then the readings, each with a
                // trailing comma.
                outputFile.print(dateString);
                outputFile.print(",");
                outputFile.print(readingStr);
                outputFile.println();
                outputFile.close();

                String filenameLatest = null;
                filenameLatest = dataPath + MAC + "_latestreading.csv";
                File fileLatest = new File(filenameLatest);
                // Opened without append, so this file only ever holds the newest reading line.
                PrintStream outputFileLatest = new PrintStream(new BufferedOutputStream(new FileOutputStream(fileLatest, false)));
                outputFileLatest.print(dateString);
                outputFileLatest.print(",");
                outputFileLatest.print(readingStr);
                outputFileLatest.println();
                outputFileLatest.close();

                //read the package number of diagnostic
                packageID = Integer.parseInt(item[0]);
                String filenameDiag = null;
                filenameDiag = dataPath + MAC + "_diag.csv";
                File fileDiag = new File(filenameDiag);
                // Also overwritten, so the diagnostics file reflects only the latest packet.
                PrintStream outputFileDiag = new PrintStream(new BufferedOutputStream(new FileOutputStream(fileDiag, false)));
                outputFileDiag.print(dateString);
                outputFileDiag.print(",");
                outputFileDiag.print(diagnosticStr);

                outputFileDiag.println();
                outputFileDiag.close();

                packageID = Integer.parseInt(item[0]);
                if (packageID != 0) // pending commands are only sent in reply to a non-zero package
                {
                    String commandFilename = null;

                    // Commands for a transmitter are read from MAC_command.txt in the config
                    // directory; this method reads the file but does not change or remove it.
                    commandFilename = confPath + MAC + "_command.txt";

                    exists = new File(commandFilename).exists();

                    if (exists)
                    {
                        fileExistFlag = 1;
                    }

                    // Without a command file the reply is the plain acknowledgement.
                    if (fileExistFlag != 1)
                    {
                        outString = String.format("%s", item[0]);
                        return outString;
                    }
                    try
                    {
                        BufferedReader commandBr;
                        DataInputStream commandIn;
                        String commandLine;
                        String command;
                        ArrayList<String> commandArrayList;
                        FileInputStream commandStream = new FileInputStream(commandFilename);
                        commandIn = new DataInputStream(commandStream);
                        commandBr = new BufferedReader(new InputStreamReader(commandIn));

                        commandArrayList = new ArrayList<String>();
                        while ((commandLine = commandBr.readLine()) != null)
                        {
                            // Only the first field of each line is used, and commands are joined
                            // with a trailing "&", e.g. lines "A;x" and "B" give "A&B&".
                            commandItem = commandLine.split(";");
                            command = commandItem[0];
                            commandArrayList.add(command);
                        }

                        commandIn.close();
                        String allCommand = "";
                        String subcommand;
                        int ai;
                        for (ai = 0; ai < commandArrayList.size(); ai++)
                        {
                            allCommand += (commandArrayList.get(ai) + "&");
                        }
                        // The first 12 characters are compared with "UPDATESTATUS", which is
                        // exactly 12 characters, so a list starting with UPDATESTATUS gets the
                        // UPDATESTATUS reply and the commands after it are not sent. Any other
                        // non-empty list rotates the logs before replying.
                        subcommand = allCommand.length() >= 12 ? allCommand.substring(0, 12) : allCommand;
                        if ((commandArrayList.size() != 0) && !(subcommand.equals("UPDATESTATUS")))
                        {
                            renameOldFile(MAC);
                        }
                        // An empty command file gives allCommand "", so the reply is "ID:COMMAND:"
                        // with no commands and no rotation.
                        if (subcommand.equals("UPDATESTATUS"))
                        {
                            outString = String.format("%s:UPDATESTATUS:", item[0]);
                            return outString;
                        } else
                        {
                            outString = String.format("%s:COMMAND:%s", item[0], allCommand);
                            return outString;
                        }

                    } catch (IOException ioex)
                    {
                        // A read failure here still ends in the plain acknowledgement below.
                        System.out.println("file not found");
                    }

                    outString = String.format("%s", item[0]);
                    return outString;

                } else //packageID == 0
                {
                    outString = String.format("%s", item[0]);
                    return outString;
                }
            }


        } catch (Exception e) {
            // Any other failure, including parse errors and index errors, closes the reading file
            // if it was opened and returns an empty reply.
            System.out.println("Exception:" + e);
            if (outputFile != null) outputFile.close();
        }
        outString = "";
        return outString;
    }

    //TCP and UDP related
    public static synchronized void udpserver(int port) {
        threadSTATE = RUN;
        udpserver = new UDPServer(port);
        udpserver.start();
    }

    /**
     * Closing the socket makes a blocked receive throw SocketException, which the loop swallows
     * before it checks threadSTATE again.
     */
    private static void shutdown() {

        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    /**
     * Waits up to 2000 ms for the thread to end and returns -1 only if interrupted; if no server
     * was started, the null thread reference throws, the generic catch takes it, and 0 is
     * returned.
     */
    public static synchronized int udpserverStop() {
        threadSTATE = STOP;
        shutdown();
        try {
            udpserver.join(2000);
        } catch (InterruptedException Ex) {
            return -1;
        } catch (Exception ex) {
        }
        return 0;
    }

    public UDPServer(int Port) {
        ServerPort = Port;
    }

    @Override
    public void run() {
        DatagramPacket sendPacket, receivePacket;
        byte[] receiveData, sendData;
        String outString;
        String receive_data;
        int port = 0;
        packageIDArrayList = new ArrayList<Integer>(NUMOFTRANSMITTER);
        transmitterArrayList = new ArrayList<String>();

        try {
            ticketServerPort = XmlParse.getTicketServerPort();
            checkPlatform();
            serverSocket = new DatagramSocket(ServerPort);

            // Datagrams longer than 2048 bytes are cut to the buffer size by receive.
            receiveData = new byte[2048];
            sendData = new byte[2048];

            readTransmitterListInit();

            while (threadSTATE == RUN) {
                try {
                    // The list is reloaded before the blocking receive, so a file change made
                    // while waiting is applied only after the next packet.
                    readTransmitterList();
                    receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    serverSocket.receive(receivePacket);
                    // Decoding only offset to length keeps bytes left in the reused buffer from an
                    // earlier, longer packet out of the string; the platform default charset is
                    // used.
                    receive_data = new String(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength());//data recved
                    InetAddress IPAddress = receivePacket.getAddress();
                    port = receivePacket.getPort();
                    outString = processReceivedData(receive_data);
                    // An empty result still sends a zero-length datagram back to the sender's
                    // address and port.
                    sendData = outString.getBytes();
                    sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, port);
                    serverSocket.send(sendPacket);
                } catch (UnknownHostException uhex) {
                    System.out.println("uhex" + uhex);
                } catch (SocketException e) {
                }
                catch (IOException ioex) {
                    System.out.println("ioex" + ioex);
                } catch (NumberFormatException numex) {
                    // Number parse errors that escape the packet processing are printed, and the
                    // loop goes on to the next packet.
                    System.err.println(numex);
                } catch (Exception e) {
                }
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception ex) {
            // Failures before the loop starts, such as a port that cannot be bound, are printed
            // here and end the thread.
            System.out.println("UDP server on port " + ServerPort + " stopped: " + ex);
        }
    }
}
