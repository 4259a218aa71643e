/*
 * Copies one named text file from the data directory into a subfolder of the archive directory,
 * named after the MAC value, on its own thread. The constructor resolves the platform paths into
 * static fields shared by every instance, and start() then runs the copy.
 */
package cynoza;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

class copyFile extends Thread {
	
	private String filename=""; 
	private String MAC="";
	private static final int LINUXPLATFORM = 1;
	private static final int WINPLATFORM = 0;
	private static String confPath = "";
	private static String dataPath = "";
	private static String appPath = "";
	private static String tempPath = "";
	private static String archivePath = "";
	private static final String LINUX_TESTFILE = "../webapps/examples/index.htm";
	private static final String WIN_TESTFILE = "..\\webapps\\examples\\index.htm";
	static int platform;
	
	public copyFile(String filename,String MAC){
		try{
			checkPlatform();
		}catch(Exception e){
			System.out.println(e);
		}
		this.filename=filename;
		this.MAC=MAC;
	}
	
	/**
	 * Uses the same test-file probe as the other classes and defaults to Windows when neither file
	 * exists. It also fills tempPath and archivePath, which only this class uses.
	 */
	private static void checkPlatform() throws Exception {

		try {
			File filecheck = new File(WIN_TESTFILE);
			if (filecheck.exists()) {
				platform = WINPLATFORM;
			} else {
				filecheck = new File(LINUX_TESTFILE);
				if (filecheck.exists()) {
					platform = LINUXPLATFORM;
				} else {
					platform = WINPLATFORM; // winfile
				}
			}
			if (platform == WINPLATFORM) {
				confPath = "..\\Sys\\Config\\";
				dataPath = "..\\Sys\\Data\\";
				appPath = "..\\App\\";
				tempPath = "..\\webapps\\examples\\temp\\";
				archivePath = "..\\webapps\\examples\\archive\\";

			} else {// linux
				confPath = "../Sys/Config/";
				dataPath = "../Sys/Data/";
				appPath = "../App/";
				tempPath = "../webapps/examples/temp/";
				archivePath = "../webapps/examples/archive/";
			}
		} catch (Exception e) {
			throw e;

		}
	}
	
	
	public void run() 
	  {
			try{
				System.out.println("filename:"+filename+"MAC:"+MAC);
				File Macdir = null;
				
				String DirFile = archivePath+MAC;		
				Macdir = new File(DirFile);
				// Creates the archive folder and any missing parents. If the folder already
				// exists, nothing changes.
				Macdir.mkdirs();
				System.out.println("Macdir:"+Macdir);
				String fileOrg=dataPath+filename;
				String fileTemp="";
				
				// The separator must match the one in archivePath, so the Windows branch uses a
				// backslash and the Linux branch uses a forward slash.
				if(platform==WINPLATFORM){
					fileTemp=archivePath+MAC+"\\"+filename;
				}
				else
					fileTemp=archivePath+MAC+"/"+filename;				
			
			
			  	FileInputStream orgStream = new FileInputStream(fileOrg);
				DataInputStream orgIn = new DataInputStream(orgStream);				
				BufferedReader aLine = new BufferedReader(new InputStreamReader(orgIn));
	
				String readALine="";
				File fileTempOut = new File(fileTemp);
				// With append set to false, an existing archived copy of the same name is
				// overwritten.
				PrintStream fileTempOutStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(fileTempOut, false)));
	
				// readLine drops each line terminator and println writes the platform's own
				// separator. The copy therefore gets platform line endings, and its last line
				// always ends with a terminator.
				while((readALine=aLine.readLine())!=null)
		 		{
					fileTempOutStream.println(readALine);
				}
				
			orgIn.close();
			fileTempOutStream.close();
				System.out.println("threadend");

	      	}catch(Exception e){
			  System.out.println("copy:"+e);
		  	}
	    
	  } // public void run() 

}
