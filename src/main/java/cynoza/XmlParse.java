/*
 * Holds startup settings in static fields that start with built-in defaults; parse() overwrites
 * them from config.xml in the platform's config directory, and the getters return whatever is
 * current. The getters return the defaults until parse() has run, so it must be called before any
 * server reads them. checkPlatform() must run before the file path is built, because it is what
 * sets confPath.
 */
package cynoza;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlParse
{
	/**
	 * Each default stays in force when config.xml is absent or has no element with the matching
	 * name.
	 */
	private static int udpPort =50002;

	private static int tcpPort = 50006;

	private static int ticketServerPort = 50001;

 	private static int localPort = 2000;
  	
 	private static boolean closeConnection = false;
	
	private static boolean timeStamp = true;

	private static boolean opcSrvr = false;

	private static boolean readingUnit = true;
	
	private static final String LINUX_TESTFILE = "../webapps/examples/index.htm";
	private static final String WIN_TESTFILE = "..\\webapps\\examples\\index.htm";
	static int platform;              //  0 Windows  > 0  Linux
	
	private static final int LINUX_PLATFORM=1;
	private static final int WIN_PLATFORM=0;
	private static String confPath;
  
	public static int getUdpPort(){
		return udpPort;
	}

	public static int getTcpPort(){
		return tcpPort;
	}

	public static int getTicketServerPort(){

		return ticketServerPort;
	}

	public static int getLocalPort(){

		return localPort;
	}

	public static boolean getCloseConnection(){

		return closeConnection;
	}

	public static boolean getTimeStamp(){

		return timeStamp;
	}
	
	public static boolean getOPCSrvr(){

		return opcSrvr;
	}

	public static boolean getReadingUnit(){

		return readingUnit;
	}

	/**
	 * Checks for the Windows-style test file first, then the Linux-style one. If neither exists,
	 * it falls back to Windows, so confPath is always set. Both paths are relative, so the result
	 * depends on the process's working directory.
	 */
	private static void checkPlatform()throws Exception {
		
		try{

			File filecheck = new File(WIN_TESTFILE);
			if(filecheck.exists()){
				platform=WIN_PLATFORM;              // WIN_PLATFORM
				
			}else{
				filecheck = new File(LINUX_TESTFILE);
				if(filecheck.exists()){
					platform=LINUX_PLATFORM;         // LINUX_PLATFORM
					
				}else{
					platform=WIN_PLATFORM;             // WIN_PLATFORM
					
				}
			}
			if(platform==WIN_PLATFORM){
				confPath="..\\Sys\\Config\\" ; 
			}else{//LINUX_PLATFORM
				confPath="../Sys/Config/" ; 
			}		
		}catch(Exception e){
			 throw e;

		}
	}

	/**
	 * A missing config.xml is not an error: nothing is read and every default remains. Any
	 * exception is printed with a "config.xml: " prefix, which ends the parse at that point.
	 */
	public static void parse(){

		try{
			String xmlFile = "";
			checkPlatform();  //WinPlatfomr is checked
			if(platform==LINUX_PLATFORM){
				xmlFile=confPath+"config.xml";			
			}else{ //WIN_PLATFORM
				xmlFile=confPath+"config.xml";
			}

			File file = new File(xmlFile);
			if(file.exists()){
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Document doc = docBuilder.parse(xmlFile);
				// The "*" query returns every element in document order, at any depth. A setting
				// can therefore sit anywhere in the tree, and if its name repeats, the last
				// occurrence wins.
				NodeList nl = doc.getElementsByTagName("*");     // Get Element
				int len = nl.getLength();
				for(int i=0;i<len;i++){
					Element el = (Element)nl.item(i);
					// An element with no child, or a non-numeric port, throws. That ends the loop
					// with the error printed, and values read before it are kept.
					String value = el.getFirstChild().getNodeValue();
					if(el.getNodeName().equals("UDPPort")){
						// Surrounding whitespace is trimmed before parsing, so " 50010 " gives
						// 50010. No range check is done, so any int value is stored as the port.
						udpPort=Integer.parseInt(value.trim());
					}else if(el.getNodeName().equals("TCPPort")){
						tcpPort=Integer.parseInt(value.trim());
					}else if(el.getNodeName().equals("ticketServerPort")){
				 		ticketServerPort=Integer.parseInt(value.trim());
					}else if(el.getNodeName().equals("LocalPort")){
				 		localPort=Integer.parseInt(value.trim());
					}else if(el.getNodeName().equals("CloseConnection")){
						// Only the exact text "1" after trimming gives true. "true", "yes" or "2"
						// all give false.
						if((value.trim()).equals("1")){
							closeConnection = true;
						}else{
							closeConnection = false;
						}
					}else if(el.getNodeName().equals("TimeStamp")){
						if((value.trim()).equals("1")){
							timeStamp = true;
						}else{
							timeStamp = false;
						}
					}else if(el.getNodeName().equals("OPCSrvr")){
						if((value.trim()).equals("1")){						
							opcSrvr = true;
						}else{
							opcSrvr = false;
						}

					}else if(el.getNodeName().equals("ReadingUnit")){
						if((value.trim()).equals("1")){						
							readingUnit = true;
						}else{
							readingUnit = false;
						}
					}
				}
			}
		}
		catch(Exception exc)
		{
			System.out.println("config.xml: " + exc);
		}
	}
}
