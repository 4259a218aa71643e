package cynoza;

public class Main{
	public static void main(String args[])
	{
		Main mainclass = new Main();

		mainclass.startall();
	}
	
	public void startall(){	
			
		// Settings must be read before servers start. parse() catches and prints its own errors, so built-in
		// defaults apply if config is missing or bad.
		XmlParse.parse();   //User Setting is reading

		try{
		ticketServer.ticketserver();

		}catch(Exception e){
			System.out.println(e);
		}
		 System.out.println("Main started all of the servers");
		
	}
}
