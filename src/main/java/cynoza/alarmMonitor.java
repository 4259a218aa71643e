/*
 * Watches a set of transmitters through CSV files and sends email alarms when readings, battery,
 * probe state or contact time break configured limits. A single thread loops forever, about every
 * 100 ms. Each pass rereads the mail settings and the transmitter list, drops transmitters no
 * longer listed, loads each remaining transmitter's alarm config and latest data, and marks each
 * alarm triggered or clear. It then advances each alarm's delay and reminder counters by the
 * wall-clock time since the previous pass. When a counter comes due, a short-lived thread sends
 * the mail. All settings, paths and the transmitter list are static fields shared by these steps,
 * and checkPlatform must set the paths before the loop starts.
 */
package cynoza;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The constructor starts the thread, so each call to alarmmonitor() starts another monitor loop,
 * and every such loop works on the static fields below.
 */
public class alarmMonitor extends Thread {
  /**
   * The existence of one of these two relative paths selects the path style in checkPlatform.
   */
  private  static final String LINUX_TESTFILE = "../webapps/examples/index.htm";
  private  static final String WIN_TESTFILE = "..\\webapps\\examples\\index.htm";
  private  static final int LINUX_PLATFORM = 1;
  private  static final int WIN_PLATFORM = 0;
  /**
   * Size of the per-transmitter reading arrays; reading alarm types "reading1" to "reading6" index
   * into them.
   */
  private  static final int NUMOFREADINGS = 6;
  /**
   * Parses the timestamp in the first field of each latest-reading row and formats times in alarm
   * messages.
   */
  private  static final DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
  private   static final long ALARM_COUNT_IDLE= 50*60*1000*1000L;
  private  static final long ALARM_COUNT_DONE= ALARM_COUNT_IDLE+1000;
  private static final Object threadWaitLock = new Object();
  private static int platform;
  private static String transmittersListFile;
  private static String SMTPManagementFile;
  private static String sysDataPath;
  private static String sysConfigPath;
  private static AlarmMonitorList amlist = null;
  /**
   * Time of the previous pass; it is null on the first pass, so no counter advances until a second
   * timestamp exists.
   */
  private static Date curr_timekeep = null;
  /**
   * The SMTP fields are overwritten only by keys present in SMTPManagement.csv, so a key removed
   * from the file keeps its last value.
   */
  private static boolean SMTPEnabled = false;
  private static String SMTPServer;
  private static int SMTPPort;
  /**
   * Package-private, because the mail Authenticator and the TLS connect read these at send time.
   */
  static String username;
  static String password;
  private static String security;
  private static String SMTPFrom;
  private static String SMTPTo;
  private static String SMTPSubject;
  /**
   * Milliseconds an alarm condition must persist before the first mail, from the "Delay" setting
   * given in minutes; it is 0 until read.
   */
  private static long alarmDelayInterval;
  /**
   * Milliseconds between repeat mails, from "Remind" in minutes; 0 means a single mail per alarm
   * episode.
   */
  private static long alarmRemindInterval;

 public static synchronized void alarmmonitor(){
  new alarmMonitor();
 }

 /**
  * Starts the thread at once, so run() may begin before the caller returns.
  */
 alarmMonitor(){
  start();
 }

 private static void shutdown(){

 }

/**
 * One configured alarm of a transmitter, keyed by alarmType. delayMiniSecondCount counts
 * milliseconds since the condition became true. remindMiniSecondCount counts milliseconds since
 * the last mail. Either may instead hold ALARM_COUNT_IDLE or ALARM_COUNT_DONE.
 */
private static class Alarm{
 boolean triggered;
 String alarmType;
 boolean enabled;
 String alarmRangeType;
 Double alarmRangeHigh;
 Double alarmRangeLow;
 String message;
 String addMessage;
 long delayMiniSecondCount;
 long remindMiniSecondCount;
 public Alarm(String alarmSettingStr){
  setAlarm(alarmSettingStr);
  addMessage = "";
  delayMiniSecondCount = ALARM_COUNT_IDLE;
  remindMiniSecondCount = ALARM_COUNT_IDLE;
  triggered = false;
 }
 /**
  * Parses "type,Enabled,rangeType,high,low,message...". For example,
  * "reading1,Enabled,high,30,,Too hot" gives type reading1, enabled, range high, high 30.0, low
  * 0.0 (range is not low) and message "Too hot". A line with fewer than two fields sets nothing.
  */
 public void setAlarm(String alarmSettingStr){
   String alarmCfgItems[]=alarmSettingStr.split(",", -1);
   if (alarmCfgItems.length>1) {
    alarmType = alarmCfgItems[0];
    // Any value other than exactly "Enabled", case included, disables the alarm.
    if (alarmCfgItems[1].equals("Enabled")) enabled = true;
    else enabled = false;
    // Only types starting with "reading" carry a range type; others such as LowBattery get "".
    if (alarmType.startsWith("reading") && alarmCfgItems.length>2) alarmRangeType = alarmCfgItems[2];
    else alarmRangeType = "";
    // High is read only for "high" or "high/low". An empty field sets no high setpoint, and
    // alarmTriggered then skips that comparison; the same holds for low.
    if ((alarmRangeType.equals("high") || alarmRangeType.equals("high/low")) && alarmCfgItems.length>3) {
     if (!alarmCfgItems[3].equals("")) alarmRangeHigh = Double.parseDouble(alarmCfgItems[3]);
    } else alarmRangeHigh = 0.0;
    // LowBattery reads its threshold from the low column even though its range type is empty.
    if ((alarmRangeType.equals("low") || alarmRangeType.equals("high/low") || alarmType.equals("LowBattery")) &&
        alarmCfgItems.length>4) {
     if (!alarmCfgItems[4].equals("")) alarmRangeLow = Double.parseDouble(alarmCfgItems[4]);
    } else alarmRangeLow = 0.0;
    message = "";
    if (alarmCfgItems.length>5) {
      for (int i=5; i<alarmCfgItems.length; i++) {
        message += alarmCfgItems[i]+",";
      }
    }
    if (!message.equals("")) message = message.substring(0, message.length()-1);
   }
 }
 /**
  * Copies settings onto an existing alarm but leaves triggered, addMessage and both counters as
  * they are. Rereading the config every pass therefore does not restart a running delay or
  * reminder.
  */
 public void setAlarm(String type, boolean e, String rangeType, Double high, Double low, String msg){
     alarmType = type;
     enabled = e;
     alarmRangeType = rangeType;
     alarmRangeHigh = high;
     alarmRangeLow = low;
     message = msg;
 }
}

/**
 * State of one transmitter, rebuilt from its files each pass. last_readingStates holds 0 for a
 * valid value, -1 for error, 1 for open, 2 for disabled and 3 for calculated.
 */
private static class Transmitter{
 String name;
 String label;
 boolean active;
 AlarmsList alarmsList = null;
 Date   last_time;
 int[]  last_readingStates = new int[NUMOFREADINGS];
 Double[] last_readings = new Double[NUMOFREADINGS];
 int    last_ac;
 Double last_battery;
 int    last_rssi;
 int    last_successRate;
 int    last_period;
 String[] alarmLabels = new String[NUMOFREADINGS];
 public Transmitter(String transmitterName, String transmitterLabel){
   String noColonName = "";
   // Colons are dropped, because the name is the prefix of the transmitter's file names;
   // "00:1A:2B" becomes "001A2B".
   String noColon[] = transmitterName.split(":", -1);
   for (int i=0; i<noColon.length; i++) {
     noColonName +=  noColon[i];
   }
   name = noColonName; label = transmitterLabel; active = true;
   alarmsList = new AlarmsList();
   last_time = null;
   for (int i=0; i<NUMOFREADINGS; i++) {
     last_readingStates[i] = 0;
   }
   for (int i=0; i<NUMOFREADINGS; i++) {
     last_readings[i] = 0.0;
   }
   last_ac = 0; last_battery = 0.0; last_rssi = 0; last_successRate = 0;
   last_period = 0;
   // Default labels, used in alarm text until a "Device" field in the latest readings selects
   // device-specific ones.
   for (int i=0; i<NUMOFREADINGS; i++) {
     alarmLabels[i] = "reading"+(i+1);
   }
 }
 public void addAlarm(String alarmSettingStr){
  Alarm new_alarm = new Alarm(alarmSettingStr);
  alarmsList.updateAlarm(new_alarm);
 }
 /**
  * Loads SysConfig/<name>_alarmCfg.csv into alarmsList, merging by type. Alarms missing from the
  * file are not removed. A read that yields no lines is retried up to ten times, 5 ms apart. The
  * result is true whenever the file exists, even if every read was empty.
  */
 public boolean readAlarmConfig() throws Exception{
  if ((new File(sysConfigPath+name+"_alarmCfg.csv")).exists()) {
   int cnt = 0;
   int waitcnt = 0;
   while (cnt == 0 && waitcnt<10) {
    BufferedReader alarmCfgBr = new BufferedReader(new FileReader(sysConfigPath+name+"_alarmCfg.csv"));
    String alarmCfgBrLine;
    try {
    while ((alarmCfgBrLine = alarmCfgBr.readLine()) != null) {
     //process the line.
     addAlarm(alarmCfgBrLine);
     // Marks this transmitter active again in amlist; when it is already listed, only the active
     // flag and label are refreshed.
     amlist.updateTransmitter(this);
     cnt++;
    }
    } finally {
    alarmCfgBr.close();
    }
    if (cnt == 0) {
     Thread.sleep(5);
     waitcnt++;
    }
   }
   if (cnt==0) System.out.println("alarmMonitor: fail to read "+name+"_alarmCfg");
   return true;
  } else {
   return false;
  }
 }
 /**
  * Takes only the ACAdaptor value from the diag file. Fields are split on spaces or percent signs,
  * so "ACAdaptor 1" gives 1, and at most 20 fields after the first are examined per line.
  */
 public boolean readBattInf() throws Exception{
  if ((new File(sysDataPath+name+"_diag.csv")).exists()) {
   int cnt = 0;
   int waitcnt = 0;
   while (cnt == 0 && waitcnt<10) {
    BufferedReader fileBr = new BufferedReader(new FileReader(sysDataPath+name+"_diag.csv"));
    String fileBrLine;
    while ((fileBrLine = fileBr.readLine()) != null) {
    String reading_items[];
    String items[]=fileBrLine.split(",", -1);
    for (int i = 0, j=1; i<20 && j < items.length; i++, j++) {
      reading_items=items[j].split("[ %]", -1);
      if (reading_items[0].equals("ACAdaptor")) { last_ac = Integer.parseInt(reading_items[1]); break;}
    }
     cnt++;
    }
    fileBr.close();
    // When the AC value is 1, a _acBatt.csv file holding "AC" is created once; an existing file is
    // left untouched.
    if (last_ac==1) {
      File f=null;
      try {
	f = new File(sysDataPath+name+"_acBatt.csv");
	if(!f.exists()) {
	  f.createNewFile();
	  BufferedWriter output1 = new BufferedWriter(new FileWriter(f));
	  output1.write("AC");
	  output1.close();
	}
      }catch(Exception e) { System.out.println("AC Batt file writing:"+e);}
    }

    if (cnt == 0) {
     Thread.sleep(5);
     waitcnt++;
    }
   }
   if (cnt==0) System.out.println("alarmMonitor: fail to read "+name+"_diag.csv");
   return true;
  } else {
   return false;
  }
 }
 /**
  * Parses the latest-reading row, whose first field is a timestamp and whose next fields are
  * reading slots, then reads the diag file for battery, AC, RSSI, success rate and period. It
  * returns true only if both files exist, and only then does run evaluate the alarms. A bad
  * timestamp throws out of this method, and run skips this transmitter for the pass.
  */
 public boolean readAllInfo() throws Exception{
  if ((new File(sysDataPath+name+"_latestreading.csv")).exists()) {
   int cnt = 0;
   int waitcnt = 0;
   while (cnt == 0 && waitcnt<10) {
    BufferedReader fileBr = new BufferedReader(new FileReader(sysDataPath+name+"_latestreading.csv"));
    String fileBrLine;
    try {
    while ((fileBrLine = fileBr.readLine()) != null) {
     //process the line.
     cnt++;
     String reading_items[];
     String items[]=fileBrLine.split(",", -1);
     if (items == null || items[0].length()<2) continue; //something went wrong
     last_time = df.parse(items[0]);
     for (int i = 0, j=1; i<NUMOFREADINGS && j < items.length; i++, j++) {
      reading_items=items[j].split(" ", -1);
      // Starts each slot as error. A number that fails to parse leaves the state -1 and keeps the
      // previous value, while an empty field keeps the previous value with state 0.
      last_readingStates[i] = -1;  // this is the error reading state
      if (reading_items[0].equals("Open")) last_readingStates[i] = 1; // this is the open state
      else if (reading_items[0].equals("Disabled")) last_readingStates[i] = 2; // this is the disabled state
      else if (reading_items[0].equals("Cal")) last_readingStates[i] = 3; // this is calculated state
      else if (reading_items[0].equals("Device")) { 
	  // A "Device n" field sets labels but fills no slot. i-- lets the next field reuse the slot.
	  // For example, "Device 3","21.0","45.2" gives labels for type 3, then readings[0]=21.0 and
	  // readings[1]=45.2.
	  if (reading_items[1] != null && !reading_items[1].equals("")) setAlarmLabels(Integer.parseInt(reading_items[1])); 
	  i--;}
      else {
	try {
        if (!reading_items[0].equals("")) last_readings[i] = Double.parseDouble(reading_items[0]);
        last_readingStates[i] = 0; // reset to no-error state
	} catch(Exception e){}
      }
     }

    }
    } finally {
    fileBr.close();
    }
    if (cnt == 0) {
     Thread.sleep(5);
     waitcnt++;
    }
   }
   if (cnt==0) System.out.println("alarmMonitor: fail to read "+name+"_latestreading.csv");
   if ((new File(sysDataPath+name+"_diag.csv")).exists()) {
    {
     int cnt1 = 0;
     int waitcnt1 = 0;
     while (cnt1 == 0 && waitcnt1<10) {
      BufferedReader fileBr = new BufferedReader(new FileReader(sysDataPath+name+"_diag.csv"));
      String fileBrLine;
      while ((fileBrLine = fileBr.readLine()) != null) {
       //process the line.
       String reading_items[];
       String items[]=fileBrLine.split(",", -1);
       for (int i = 0, j=1; i<20 && j < items.length; i++, j++) {
        reading_items=items[j].split("[ %]", -1);
        // Split on space or percent, "SucRate 95%" becomes ["SucRate","95",""], giving 95; an
        // empty Battery value keeps the previous voltage.
        if (reading_items[0].equals("ACAdaptor")) last_ac = Integer.parseInt(reading_items[1]);
        else if (reading_items[0].equals("Battery") && !reading_items[1].equals("")) last_battery = Double.parseDouble(reading_items[1]);
        else if (reading_items[0].equals("RSSI")) last_rssi = Integer.parseInt(reading_items[1]);
        else if (reading_items[0].equals("SucRate")) last_successRate = Integer.parseInt(reading_items[1]);
        else if (reading_items[0].equals("period")) last_period = Integer.parseInt(reading_items[1]);
       }
       cnt1++;
      }
      fileBr.close();
      if (cnt1 == 0) {
       Thread.sleep(5);
       waitcnt1++;
      }
     }
     if (cnt1==0) System.out.println("alarmMonitor: fail to read "+name+"_diag.csv");
    }
    return true;
   } else {
    return false;
   }
  } else {
   return false;
  }
 }

   
/**
 * Maps a device type code to the names of its reading slots, used only in alarm text. Only the
 * slots named for that code are overwritten, and an unlisted code changes nothing.
 */
public void setAlarmLabels(int deviceType){
  switch (deviceType){
    case  1 :
    case 16 :
	       alarmLabels[0] = "Temperature"; break;
    case  2 :
	       alarmLabels[0] = "Temperature 1";
	       alarmLabels[1] = "Temperature 2";
	       alarmLabels[2] = "Barometric Pressure"; break;
    case  3 :
	       alarmLabels[0] = "Temperature 1";
	       alarmLabels[1] = "Temperature 2";
	       alarmLabels[2] = "Humidity"; break;
    case  4 :
    case 20 :
	       alarmLabels[0] = "Temperature 1";
	       alarmLabels[1] = "Temperature 2"; break;
    case  5 :
    case 15 :
	       alarmLabels[0] = "Temperature";
	       alarmLabels[1] = "Humidity"; break;
    case  6 :
	       alarmLabels[0] = "Temperature 1";
	       alarmLabels[1] = "Humidity";
	       alarmLabels[2] = "Temperature 2";
	       alarmLabels[3] = "Barometric Pressure"; break;
    case  7 :
	       alarmLabels[0] = "Temperature 1";
	       alarmLabels[1] = "Humidity 1";
	       alarmLabels[2] = "Temperature 2";
	       alarmLabels[3] = "Humidity 2"; break;
    case  8 :
	       alarmLabels[0] = "Temperature 1";
	       alarmLabels[1] = "Humidity";
	       alarmLabels[2] = "Temperature 2"; break;
    case  9 :
    case 14 :
    	       alarmLabels[0] = "Temperature";
    	       alarmLabels[1] = "Barometric Pressure"; break;
    case 10 :
    	       alarmLabels[0] = "Temperature 1";
	       alarmLabels[1] = "Barometric Pressure 1";
	       alarmLabels[2] = "Temperature 2";
	       alarmLabels[3] = "Barometric Pressure 2"; break;
    case 11 :
    	       alarmLabels[0] = "Temperature 1";
	       alarmLabels[1] = "Barometric Pressure";
	       alarmLabels[2] = "Temperature 2";
	       alarmLabels[3] = "Humidity"; break;
    case 12 :
    	       alarmLabels[0] = "Temperature 1";
	       alarmLabels[1] = "Barometric Pressure";
	       alarmLabels[2] = "Temperature 2"; break;
    case 13 :
    	       alarmLabels[0] = "Temperature";
	       alarmLabels[1] = "Barometric Pressure";
	       alarmLabels[2] = "Humidity"; break;
    case 24 :
    	       alarmLabels[0] = "Channel 1";
	       alarmLabels[1] = "Channel 2"; break;
    case 29 :
    	       alarmLabels[0] = "Temperature";
	       alarmLabels[1] = "Pressure"; break;
    case 30 :
    	       alarmLabels[0] = "Temperature 1";
	       alarmLabels[1] = "Pressure 1";
	       alarmLabels[2] = "Temperature 2";
	       alarmLabels[3] = "Pressure 2"; break;
 }
}

}

/**
 * Transmitters in list order, found by linear search on name; index lookups return the first match
 * or -1.
 */
private static class AlarmMonitorList extends LinkedList<Transmitter>{
 public int indexOfTransmitter(String transmitterName){
  int index = 0;
  Iterator<Transmitter> itr = iterator();
  while (itr.hasNext()) {
    Transmitter t= itr.next();
    if (t.name.equals(transmitterName)) return index;
    index++;
  }
  return -1;
 }
 public boolean containsTransmitter(String transmitterName){
  if (indexOfTransmitter(transmitterName) == -1) return false;
  else return true;
 }
 /**
  * An existing entry is kept, with its alarms, readings and counters, and the new object is
  * discarded after its label is copied. A "PENDING" label does not overwrite a known label. For a
  * new entry it becomes "TX" plus the name from its ninth character, so "ABCDEFGH12" gives "TX12".
  */
 public void updateTransmitter(Transmitter t){
  if (containsTransmitter(t.name)) {
   getTransmitter(t.name).active = true;
   if (!t.label.equals("PENDING")) getTransmitter(t.name).label = t.label;
  }
  else {
   if(t.label.equals("PENDING")) t.label="TX"+t.name.substring(8);
   add(t);
  }
 }
 /**
  * Called before the list is reread; entries the file no longer lists stay inactive, and run
  * removes them.
  */
 public void inactivateTransmitters(){
  Iterator<Transmitter> itr = iterator();
  while (itr.hasNext()) {
   Transmitter t = itr.next();
   t.active = false;
  }
 }
 /**
  * In the shown code this is called only after containsTransmitter has found the name, so the
  * index is never -1.
  */
 public Transmitter getTransmitter(String transmitterName){
  return get(indexOfTransmitter(transmitterName));
 }
 /**
  * Used when Remind becomes 0. Reminders still counting are parked at ALARM_COUNT_DONE so no
  * further mail goes out, while idle ones stay idle.
  */
 public void stopReminder(){
  Iterator<Transmitter> itr = iterator();
  while (itr.hasNext()) {
    Transmitter t = itr.next();
    Iterator<Alarm> aItr = t.alarmsList.iterator();
    while (aItr.hasNext()) {
     Alarm a = aItr.next();
     if (a.remindMiniSecondCount < alarmRemindInterval) {
      a.remindMiniSecondCount = ALARM_COUNT_DONE;
     }
    }
  }
 }
 /**
  * Used when Remind changes from 0 to a positive value. Each parked reminder is set to the new
  * interval, so on the next timer pass it equals the interval, mails at once and restarts from 0.
  */
 public void startReminder(long new_reminder){
  Iterator<Transmitter> itr = iterator();
  while (itr.hasNext()) {
    Transmitter t = itr.next();
    Iterator<Alarm> aItr = t.alarmsList.iterator();
    while (aItr.hasNext()) {
     Alarm a = aItr.next();
     if (a.remindMiniSecondCount == ALARM_COUNT_DONE) {
      a.remindMiniSecondCount = new_reminder;
     }
    }
  }
 }
}

private static class AlarmsList extends LinkedList<Alarm>{
 public int indexOfAlarm(String alarmType){
  int index = 0;
  Iterator<Alarm> itr = iterator();
  while (itr.hasNext()) {
    Alarm a= itr.next();
    if (a.alarmType.equals(alarmType)) return index;
    index++;
  }
  return -1;
 }
 public boolean containsAlarm(String alarmType){
  if (indexOfAlarm(alarmType) == -1) return false;
  else return true;
 }
 /**
  * Merges by type, so at most one alarm per type is kept for each transmitter.
  */
 public void updateAlarm(Alarm a){
  if (containsAlarm(a.alarmType))
   getAlarm(a.alarmType).setAlarm(a.alarmType, a.enabled, a.alarmRangeType, a.alarmRangeHigh, a.alarmRangeLow, a.message);
  else add(a);
 }
 public Alarm getAlarm(String at){
  return get(indexOfAlarm(at));
 }
 /**
  * Clears triggered and both counters, which stops any pending or repeating mail for a transmitter
  * being removed.
  */
 public void disableAllAlarms(){
  Iterator<Alarm> itr = iterator();
  while (itr.hasNext()) {
    Alarm a = itr.next();
    a.triggered = false;
    a.delayMiniSecondCount = ALARM_COUNT_IDLE;
    a.remindMiniSecondCount = ALARM_COUNT_IDLE;
  }
 }
}
/**
 * Each mail is sent from its own thread, so a slow SMTP server does not hold up the monitor loop.
 * Send errors are printed.
 */
static class ProcessAlarm extends Thread {
 private Transmitter transmitter;
 private Alarm alarm;


 public ProcessAlarm(Transmitter t, Alarm a){
  transmitter = t; alarm = a;
 }

/**
 * Implicit SSL: the SSL socket factory is put on SMTPPort and authentication is enabled. The
 * Authenticator reads username and password when the library asks for them.
 */
private void SendEmailSSL() throws Exception{
    Properties props = new Properties();
    props.put("mail.smtp.host", SMTPServer);
    props.put("mail.smtp.port", Integer.toString(SMTPPort));
    props.put("mail.smtp.socketFactory.port", Integer.toString(SMTPPort));
    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
    props.put("mail.smtp.auth", "true");
    // A new session each time, so changed settings take effect.
    Session session = Session.getInstance(props,
	new Authenticator() {
		protected PasswordAuthentication getPasswordAuthentication(){
			return new PasswordAuthentication(username, password);
		}
	});
    Message message = new MimeMessage(session);
    message.setFrom(new InternetAddress(SMTPFrom));
    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(SMTPTo));
    message.setSubject(SMTPSubject);
    message.setText(alarm.addMessage+alarm.message);
    Transport.send(message);
}
/**
 * STARTTLS, with an explicit connect using port and credentials; the transport is closed in
 * finally even when sending fails.
 */
private void SendEmailTLS() throws Exception{
    Properties props = new Properties();
    props.put("mail.transport.protocol", "smtp");
    props.put("mail.smtp.host", SMTPServer);
    props.put("mail.smtp.auth", "true");
    props.put("mail.smtp.starttls.enable", "true");
    props.put("mail.user", username);
    props.put("mail.password", password);
    Session session = Session.getInstance(props);
    Message message = new MimeMessage(session);
    message.setFrom(new InternetAddress(SMTPFrom));
    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(SMTPTo));
    message.setSubject(SMTPSubject);
    message.setText(alarm.addMessage+alarm.message);
    Transport transport = session.getTransport("smtp");
	  transport.connect(SMTPServer, SMTPPort, username, password);
	  try {
	  transport.sendMessage(message, message.getAllRecipients());
	  } finally {
	  transport.close();
	  }
}
/**
 * Plain SMTP without authentication; no port is set, so the library's default SMTP port is used.
 */
private void SendEmailNone() throws Exception{
    Properties props = new Properties();
    props.put("mail.transport.protocol", "smtp");
    props.put("mail.smtp.host", SMTPServer);
    Session session = Session.getInstance(props);
    Message message = new MimeMessage(session);
    message.setFrom(new InternetAddress(SMTPFrom));
    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(SMTPTo));
    message.setSubject(SMTPSubject);
    message.setText(alarm.addMessage+alarm.message);
    Transport.send(message);
}

 /**
  * Runs once per due alarm. A security value other than SSL, TLS or None sends nothing, and a
  * disabled SMTP setting only prints the log line.
  */
 public void run(){
  System.out.println(new Date()+"-SendEmail: "+transmitter.name+" "+alarm.alarmType+" "+alarm.addMessage);
  if (SMTPEnabled) {
    try{
      if (security.equals("SSL")) SendEmailSSL();
      else if (security.equals("TLS")) SendEmailTLS();
      else if (security.equals("None")) SendEmailNone();
	  
    } catch(Exception e){ System.out.println("SendEmail failed: "+e); }
  }
 }
}

 /**
  * Paths are set once, and the loop then runs forever. Within each pass, alarm evaluation comes
  * before the timer step, so a condition that just became true starts its delay in the same pass.
  */
 public void run() {
  try {
   checkPlatform();
  } catch(Exception fe) {

  }
  amlist = new AlarmMonitorList();
  while (true) {
   try {
    readSMTPManagement();
   } catch(Exception fe) {
   }
   amlist.inactivateTransmitters();
   int n;
   try {
    if (readTransmitterList() && amlist.size() > 0) {
     n = amlist.size();
     for (int i = 0; i < n; i++) {
      try {

       Transmitter curr_transmitter = amlist.get(i);
       if (curr_transmitter.active) {
        String transmitterName = curr_transmitter.name;

        // Runs before readAllInfo, and its result is ignored.
        curr_transmitter.readBattInf();
        if (curr_transmitter.readAlarmConfig() && curr_transmitter.alarmsList.size() > 0 && curr_transmitter.readAllInfo()) {
	 Iterator<Alarm> alarmCfgItr = curr_transmitter.alarmsList.iterator();
	 while (alarmCfgItr.hasNext()) {
	  Alarm a = alarmCfgItr.next();
	  // A condition that becomes true starts the delay at 0 only on the first pass it holds; later
	  // passes leave the counter running. A false condition or a disabled alarm resets all three
	  // fields at once.
	  if (a.enabled && alarmTriggered(curr_transmitter, a)) {
	   if (!a.triggered) {
            a.triggered = true;
	    a.delayMiniSecondCount = 0;
	   }
	  } else {
           a.triggered = false;
	   a.delayMiniSecondCount = ALARM_COUNT_IDLE;
	   a.remindMiniSecondCount = ALARM_COUNT_IDLE;
	  }
	 }
        }
       } else {
        curr_transmitter.alarmsList.disableAllAlarms();
        // Removing shifts the next transmitter into index i, and the i-- keeps the loop from
        // skipping it.
        if (amlist.remove(curr_transmitter))i--;//avoid jumping
       }
      } catch (Exception e){}
     }
    }
   } catch(Exception fe) {
   }

   // The elapsed time is measured on the wall clock, so it includes the file reading, not only the
   // 100 ms sleep.
   Date new_timekeep = Calendar.getInstance().getTime();
   long time_diff;
   if (curr_timekeep != null) {
    time_diff = new_timekeep.getTime() - curr_timekeep.getTime();
    Iterator<Transmitter> itr = amlist.iterator();
    while (itr.hasNext()) {
     Transmitter curr_transmitter = itr.next();
     if (curr_transmitter.alarmsList.size() > 0) {
      Iterator<Alarm> alarmCfgItr = curr_transmitter.alarmsList.iterator();
      while (alarmCfgItr.hasNext()) {
       Alarm a = alarmCfgItr.next();
       // An idle counter is normally above any interval and does not count. Once a running delay
       // reaches the interval, a reminder that is idle starts at exactly the interval, and the
       // delay returns to idle.
       if (a.delayMiniSecondCount < alarmDelayInterval) {
	a.delayMiniSecondCount += time_diff;
       } else {
        if ((a.delayMiniSecondCount != ALARM_COUNT_IDLE) && (a.delayMiniSecondCount >= alarmDelayInterval) && (a.remindMiniSecondCount == ALARM_COUNT_IDLE)) {
	  a.remindMiniSecondCount = alarmRemindInterval;
	  a.delayMiniSecondCount = ALARM_COUNT_IDLE;
        }
       }
       // Example with Delay 5 and Remind 10: after 300,000 ms the reminder is set to 600,000 and
       // mails in the same pass, then counts again from 0 and mails every 600,000 ms. With Remind
       // 0 it mails once and parks at ALARM_COUNT_DONE.
       if (a.remindMiniSecondCount < alarmRemindInterval) a.remindMiniSecondCount += time_diff;
       else {
        // The upper bound excludes both markers, so idle and parked alarms never send.
        if ((a.remindMiniSecondCount < ALARM_COUNT_IDLE) && (a.remindMiniSecondCount >= alarmRemindInterval)) {
	 ProcessAlarm thread = new ProcessAlarm(curr_transmitter, a);
	 thread.start();
	 if  (alarmRemindInterval == 0) a.remindMiniSecondCount = ALARM_COUNT_DONE;
	 else a.remindMiniSecondCount = 0;
        }
       }
      }
     }
    }
   }
   curr_timekeep = new_timekeep;
   try {
    Thread.sleep(100);
   }
   catch (Exception e) {}
  }
 }

 /**
  * The test-file paths and the data paths are relative to the working directory; when neither test
  * file exists, Windows separators are used.
  */
 private static void checkPlatform() throws Exception {
  if ((new File(WIN_TESTFILE)).exists()) platform = WIN_PLATFORM;
  else if ((new File(LINUX_TESTFILE)).exists()) platform = LINUX_PLATFORM;
  else platform = WIN_PLATFORM;
  if (platform==WIN_PLATFORM) {
   transmittersListFile = "..\\Sys\\Config\\transmitterList.txt";
   SMTPManagementFile = "..\\Sys\\Config\\SMTPManagement.csv";
   sysDataPath = "..\\Sys\\Data\\";
   sysConfigPath = "..\\Sys\\Config\\";
  } else {
   transmittersListFile = "../Sys/Config/transmitterList.txt";
   SMTPManagementFile = "../Sys/Config/SMTPManagement.csv";
   sysDataPath = "../Sys/Data/";
   sysConfigPath = "../Sys/Config/";
  }
 }

 /**
  * Reads "key,value" lines. Username, Password, SMTPTo and SMTPSubject take every field after the
  * key rejoined with commas, while the other keys take only the second field. Delay and Remind are
  * minutes, so "Delay,5" gives 300,000 ms. A parse error throws out before the Remind handling
  * below, and run ignores it.
  */
 private static void readSMTPManagement() throws Exception {
  long new_reminderInterval = -1;
  if ((new File(SMTPManagementFile)).exists()){
    int cnt = 0;
    int waitcnt = 0;
    while (cnt == 0 && waitcnt<10) {
      BufferedReader mgmBr = new BufferedReader(new FileReader(SMTPManagementFile));
      String mgmBrLine;
      try {
      while ((mgmBrLine = mgmBr.readLine()) != null) {
       //process the line.
       String mgmItems[] = mgmBrLine.split(",", -1);
       if (mgmItems.length>1) {
       String fullString = "";
       for (int i=1; i<mgmItems.length; i++)  fullString += mgmItems[i] + ",";
       if (!fullString.equals("")) fullString=fullString.substring(0, fullString.length()-1);
       if (mgmItems[0].equals("SMTPEnabled")) {
	if (mgmItems[1].equals("Enabled")) SMTPEnabled = true;
        else SMTPEnabled = false;
       }
       else if (mgmItems[0].equals("SMTPServer")) SMTPServer = mgmItems[1];
       else if (mgmItems[0].equals("SMTPPort")) SMTPPort = Integer.parseInt(mgmItems[1]);
       else if (mgmItems[0].equals("Username")) username = fullString;
       else if (mgmItems[0].equals("Password")) password = fullString;
       else if (mgmItems[0].equals("Security")) security = mgmItems[1];
       else if (mgmItems[0].equals("SMTPFrom")) SMTPFrom = mgmItems[1];
       else if (mgmItems[0].equals("SMTPTo"))  SMTPTo = fullString;
       else if (mgmItems[0].equals("SMTPSubject")) SMTPSubject = fullString;
       else if (mgmItems[0].equals("Delay")) alarmDelayInterval  = Long.parseLong(mgmItems[1])*60*1000;
       else if (mgmItems[0].equals("Remind")) {
	// Held back rather than stored directly, so the code below can compare the old and new
	// intervals.
	new_reminderInterval = Long.parseLong(mgmItems[1])*60*1000;
       }
       }
       cnt++;
      }
      } finally {
      mgmBr.close();
      }
      if (cnt == 0) {
        Thread.sleep(5);
       waitcnt++;
      }
    }

    if (cnt==0) System.out.println("alarmMonitor: fail to read SMTPManagement.csv");

    if (new_reminderInterval>=0) {
     // A new interval of 0 parks running reminders, and a change from 0 to positive restarts
     // parked ones. Other changes only replace the interval, and -1 (no Remind line) leaves
     // everything as is.
     if (new_reminderInterval == 0) amlist.stopReminder();
     else if (alarmRemindInterval == 0 && new_reminderInterval >0) {
      amlist.startReminder(new_reminderInterval);
     }
     alarmRemindInterval = new_reminderInterval;
    }
   }

  }
 /**
  * Adds or refreshes every listed transmitter, with the same empty-read retry as the other
  * readers. It returns true whenever the file exists, and run then goes on to check the
  * transmitters.
  */
 private static boolean readTransmitterList() throws Exception {
  if ((new File(transmittersListFile)).exists()) {
   int cnt = 0;
   int waitcnt = 0;
   while (cnt == 0 && waitcnt<10) {
    BufferedReader listBr = new BufferedReader(new FileReader(transmittersListFile));
    String listBrLine;
    try {
    while ((listBrLine = listBr.readLine()) != null) {
     // Each line is "name;label". Lines with an empty name are skipped; a missing label is empty.
     String listItems[]=listBrLine.split(";");
     if (listItems.length>0 && !listItems[0].equals("")) {
      Transmitter t = new Transmitter(listItems[0], listItems.length>1 ? listItems[1] : "");
      amlist.updateTransmitter(t);
     }
     cnt++;
    }
    } finally {
    listBr.close();
    }
    if (cnt == 0) {
     Thread.sleep(5);
     waitcnt++;
    }
   }
   return true;
  } else {
    return false;
  }
 }

 /**
  * Checks one alarm against the transmitter's latest data and, when it fires, stores the text that
  * the mail will carry in addMessage. Alarm types other than reading alarms, LowBattery, Open and
  * Lost never fire.
  */
 private static boolean alarmTriggered(Transmitter t, Alarm a) {
  int index;
  if (a.alarmType.startsWith("reading")) {
   // The eighth character picks the slot: "reading3" gives '3'-'1' = 2. Slots whose state is not 0
   // never fire.
   index = a.alarmType.charAt(7) - '1';
   if (t.last_readingStates[index] == 0) {
    if (a.alarmRangeType.equals("high") || a.alarmRangeType.equals("high/low")) {
     // The high limit is tested first, so with "high/low" a reading above high reports the high
     // setpoint.
     if (a.alarmRangeHigh != null && t.last_readings[index] > a.alarmRangeHigh) {
      a.addMessage = t.label + "'s reading "+t.last_readings[index]+" triggered "+t.alarmLabels[index]+" "+a.alarmRangeType+" alarm setpoint "+a.alarmRangeHigh+" at "+df.format(t.last_time)+".\n";
      return true;
     }
    }
    if (a.alarmRangeType.equals("low") || a.alarmRangeType.equals("high/low")) {
     if (a.alarmRangeLow != null && t.last_readings[index] < a.alarmRangeLow) {
      a.addMessage = t.label + "'s reading "+t.last_readings[index]+" triggered "+t.alarmLabels[index]+" "+a.alarmRangeType+" alarm setpoint "+a.alarmRangeLow+" at "+df.format(t.last_time)+".\n";
      return true;
     }
    }
   }
  } else if (a.alarmType.equals("LowBattery")) {
      if (a.alarmRangeLow != null && t.last_battery < a.alarmRangeLow) {
       a.addMessage = t.label + "'s battery voltage "+t.last_battery+" V triggered low battery alarm at "+df.format(t.last_time)+".\n";
       return true;
      }
  } else if (a.alarmType.equals("Open")) {
   // Any open slot fires the alarm, regardless of how many readings the device has.
   for (int i=0; i< NUMOFREADINGS; i++) {
    if (t.last_readingStates[i] == 1) {
     a.addMessage = t.label + "'s probe was disconnected at "+df.format(t.last_time)+".\n";
     return true;
    }
   }
  } else if (a.alarmType.equals("Lost")) {
    Date curr_time = Calendar.getInstance().getTime();
    // The limit is four report periods but at least 60 seconds: period 30 gives 120,000 ms, and
    // period 10 gives 60,000 ms. It is compared with the time of the last reading.
    int lost_limit = t.last_period * 4;
    lost_limit = (lost_limit < 60) ? 60 : lost_limit;
    lost_limit *=1000;
    if (t.last_time.getTime() + lost_limit < curr_time.getTime()) {
      a.addMessage = t.label + " lost communication since "+df.format(t.last_time)+".\n";
      return true;
    }
  }
  return false;
 }
}
