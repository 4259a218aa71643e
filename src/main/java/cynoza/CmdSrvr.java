package cynoza;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts command connections and hands each one to a CmdSrvrThd.
 */

public class CmdSrvr extends Thread
{					   
    // Socket Variables
    public volatile static ServerSocket s;                  		// Server socket for accepting connection from client

	public static Socket incomingSkt;                              // Client socket

	public static Thread cmdSrvrThd;

    public static int localPort;

	public static boolean opcSrvr;

	public static boolean timeStamp;

	public static boolean closeSkt;

	public static boolean readingUnit;

    // Variables related to threads
    public static boolean mainStop = false;                              // If true, stop the system
    public static boolean stopped = false;                         // If true, the system is stopped
    int i = 0;

    public final static boolean DEBUG_EN = false;

	static int platform;              //  0 Windows  > 0  Linux
	public static final int LINUXPLATFORM = 1;
	public static final int WINPLATFORM = 0;
	public static final String LINUX_TESTFILE = "../webapps/examples/index.htm";
	public static final String WIN_TESTFILE = "..\\webapps\\examples\\index.htm";
	public static String confPath = "";
	public static String dataPath = "";
	public static String appPath = "";

    public void run() 
    {
    	try {
			//check platform
			checkPlatform();

            // The Windows or Linux config, data and app paths are set before the port is opened,
            // so they are in place before any command thread starts.
            s = new ServerSocket(localPort);

		} catch (IOException e) {
			System.out.println( "Could not create socket...");				
			return;
        }catch (Exception e) {
			System.out.println( "checkplatform() problem");
        }
        while (!mainStop)
        {
            try
            {                
                // mainStop is checked only between accepts, so a stop request takes effect after
                // the next accepted connection or accept failure.
                Thread.sleep(10);                         // Sleep during 10 ms
                incomingSkt = s.accept();                            // Wait for an incomming client
                // Each connection gets its own handler thread, with its own socket and stop flag, so a
                // slow client does not block further accepts.
                Thread cmdSrvrThd = new CmdSrvrThd(incomingSkt);           // Start a new thread for controlling incomming command
				cmdSrvrThd.start();
				i++;
			}
            catch (IOException e)
            {
                try 								                 // If s.accept failed or interrupted with new cmd
                {
                	if (incomingSkt != null) incomingSkt.close(); 
                    stopped = true;
				} catch (IOException e1) {e1.printStackTrace();}
				System.out.println("accept() failed or interrupted");
			}
			catch (InterruptedException e){e.printStackTrace();}
        }
        
    } // public void run() 
	private static void checkPlatform()throws Exception {

		try{

			// The Windows test file wins if both exist. If neither exists, Windows paths are used.
			// Both paths are relative to the working directory.
			File filecheck = new File(WIN_TESTFILE);
			if(filecheck.exists()){
				platform=WINPLATFORM;
			}else{
				filecheck = new File(LINUX_TESTFILE);
				if(filecheck.exists()){
					platform=LINUXPLATFORM;
				}else{
					platform=WINPLATFORM;   //winfile
				}
			}
			if(platform==WINPLATFORM){
				confPath = "..\\Sys\\Config\\";
				dataPath = "..\\Sys\\Data\\";
				appPath = "..\\App\\";

			}else{//linux
				confPath = "../Sys/Config/";
				dataPath = "../Sys/Data/";
				appPath = "../App/";

			}
		}catch(Exception e){
			throw e;

		}
	}
}
