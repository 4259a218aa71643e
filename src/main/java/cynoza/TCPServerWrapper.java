package cynoza;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class TCPServerWrapper extends Thread {
  
	//static為靜態，用意在於TCPServerWrapper可以在沒有產生任何物件的情況下，直接把port的預設值定為50006
	static final int PORT = 50006;
	/**
	 * Static, so the constructor's argument overrides the default for the whole class.
	 */
	static int port = PORT;    //  port number

  private static final int DebugException = 1;
  static  ServerSocket serverSocket   = null;
  static int platform;              //  0 Windows  > 0  Linux
  private static final int LINUXPLATFORM = 1;
  private static final int WINPLATFORM = 0;
  
  private static TCPServerWrapper tcpwrapper = null;

  private static final int STOP = 1;              //  Flag to stop the server
  private static final int RUN  = 0;             //  Flag to signal threads to run >0

  // Note: Such variables should not be static - different instances may exqist of that running 
  private static volatile int  threadSTATE = RUN;  //  State variable for thread
  private static final int      NUMOFTRANSMITTER = 200;    
  static TCPServer    tcpServerThread[] = new TCPServer[NUMOFTRANSMITTER];

  private static final String LINUX_TESTFILE = "../webapps/examples/index.htm";
  private static final String WIN_TESTFILE = "..\\webapps\\examples\\index.htm";
  private static String confPath = "";  // config files path
  private static String dataPath = "";  // data files path
  private static String appPath = "";  // app files path

	public static void tcpserverwrapper(int port){
		tcpwrapper = new TCPServerWrapper(port);
	}
	
  TCPServerWrapper(int Port){
    
    port = Port;
    threadSTATE = RUN;
    TCPServer.setRun();   //TCPServer.java
    // The thread starts from inside the constructor, so port and threadSTATE must be set before
    // this call.
    start();      //啟動TCPServerWrapper.run()

  }

  public static int tcpserverStop(){

    boolean waitThread = true;
    threadSTATE = STOP;
    TCPServer.setStop();
    
    //Wait for TCPServer Threads
    while(waitThread == true){
      waitThread = false;
      for(int i=0; i<NUMOFTRANSMITTER;i++){
        if(tcpServerThread[i] != null){
          waitThread = true;
        }
      }
    }

    try{
      // Closes the socket first, which makes a blocked accept() throw, then waits at most 2000 ms
      // for the accept loop to end, so the port is free before a new server binds it.
      serverSocket.close();
      tcpwrapper.join(2000);
    }catch(InterruptedException Ex){
      try{
        if(serverSocket != null){
          serverSocket.close();
        }
      }catch(Exception ex){}
      for(int i=0; i<NUMOFTRANSMITTER;i++){
        if(tcpServerThread[i] != null){
          try{
            tcpServerThread[i].join();
          }catch(InterruptedException ex){}
        }
      }
      return 0;
    }catch(Exception e){}
    return 0;
  }

	private static void checkPlatform()throws Exception {

		try{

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

  public void run() {

    Socket            clientSocket = null;

    // If opening the socket fails, the error is printed and the server does not run.
    initialize();
    if (serverSocket == null) return;
	try{
	  checkPlatform();   // win(0) or Linux(1)
    	TCPServer.readTransmitterListInit();  //TCPServer.java
	}catch(Exception ex){
		System.out.println("read."+ex);
	}

    // threadSTATE is rechecked only after accept() returns or throws.
    while(threadSTATE == RUN){   
      try {    
         clientSocket =  serverSocket.accept();   //return Socket
         
         // The first empty slot takes the connection. With all 200 slots filled, the accepted
         // socket is closed.
         int i;
         for(i=0;i<NUMOFTRANSMITTER;i++){
           if(tcpServerThread[i] == null){
             // The whole array is passed along with the socket, so the handler shares the slot
             // table.
             tcpServerThread[i] = new TCPServer(clientSocket,tcpServerThread);  //TCPServer.java
             tcpServerThread[i].start();   //call TCPSercer.run()
             break;
           }
         }
         if (i == NUMOFTRANSMITTER) clientSocket.close();

      } catch (IOException ex) {
	     System.out.println("Cannot accept client connection."+ex);
      }

    }

    // Close Down
    try{
      if(serverSocket != null){
        serverSocket.close();
      }
    }catch(Exception ex){
	    System.out.println("cannnot close ."+ex);
    }
  }

  private static void initialize(){
     try{
      serverSocket = new ServerSocket(port);
     }catch(Exception ex){
      serverSocket = null;
      System.out.println("TCP server cannot open port " + port + "." + ex);
     }
  } 
}
