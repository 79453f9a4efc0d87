package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.library;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single instance, built when the class loads; the constructor is private.
 */
public class dfESPlibrary implements library {

   private dfESPlibrary() {
      _LOGGER = Logger.getLogger ( dfESPlibrary.class.getName() );
      // This order is the search order of the config directories, and so of fileFind.
      _install_tails = new ArrayList<String>();
      _install_tails.add("INSTALL.tk");
      _install_tails.add("INSTALL.secure");
      _install_tails.add("INSTALL.con-ex");
      _install_tails.add("INSTALL.con-db");
      _install_tails.add("INSTALL.con-base");
      _install_tails.add("INSTALL.base");
      _config_dirs = new ArrayList<String>();
      build_config_dirs();
   }
   
   /**
    * Return major version number of class.
    * <p>
    *
    * @return integer corresponding to the major version number
    */
   public static int getMajorV() {
      return 5;
   }

   /**
    * Return minor version number of class.
    * <p>
    *
    * @return integer corresponding to the minor version number
    */
   public static int getMinorV() {
      return 2;
   }

   /**
    * Returns the single library instance.
    * <p>
    *
    * @return reference to the dfESPlibrary object
    */
   public static dfESPlibrary getInstance() {
      return _instance;
   }

   /* (non-Javadoc)
    * @see com.ralnoro.esp.api.server.library#clientInitialize(java.util.logging.Level)
    */
   @Override
   public boolean clientInitialize(Level level) {
      _LOGGER.setLevel ( level );
      return true;
   }
   
   /* (non-Javadoc)
    * @see com.ralnoro.esp.api.server.library#clientShutdown()
    */
   @Override
   public void clientShutdown() {
      // nothing
   }

   /**
    * Modify default date format for printing and parsing functions in the
    * library class.
    * <p>
    *
    * @param dateFormat new date format object
    */
   public synchronized static void setDateFormat(SimpleDateFormat dateFormat) {
      // Both fields refer to the same object, so timestamps and dates share one pattern. The time
      // zone is set on the caller's object itself.
      _tsDateFormat = dateFormat;
      _tsDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      _dtDateFormat = dateFormat;
      _dtDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
   }

   /** returns a String representing this time stamp
    *
    * Without a date format the value is printed in microseconds.
    *
    * @param  tsDate  time stamp value
    *
    * @return a String representing this time stamp
    */
   public synchronized static String formatTsDateFormat(Date tsDate) {
      if (_tsDateFormat != null) {
         String sTsDateFormat = _tsDateFormat.toPattern();
         String tsString = _tsDateFormat.format(tsDate);
         // The pattern has seconds but no 'S' field, so a fraction is appended.
         if ((sTsDateFormat.indexOf('S')==-1) && (sTsDateFormat.indexOf('s')!=-1)) {
            // format has seconds but no fraction: append a six digit
            // microsecond fraction built from the milliseconds
            SimpleDateFormat fmtAll = new SimpleDateFormat("S");
            // The "S" field gives milliseconds from 0 to 999. Times 1000 and padded to six digits,
            // 45 ms becomes "045000".
            long milliSecs = Long.parseLong(fmtAll.format(tsDate));
            String tsFracString = Long.toString(milliSecs*1000L);
            while (tsFracString.length() < 6) {
               tsFracString = "0" + tsFracString;
            }
            // The fraction goes right after the seconds field of the formatted
            // string; anything after that field is kept as a suffix.
            // Example formatted string 2010-06-08 12:08:17-0400
            // 1 - format the pattern up to the end of its seconds field
            int sub_end = sTsDateFormat.indexOf('s');
            while ((sub_end + 1 < sTsDateFormat.length()) && 's' == sTsDateFormat.charAt(sub_end + 1)) {
               sub_end++;
            }
            SimpleDateFormat fmtSecs = (SimpleDateFormat) _tsDateFormat.clone();
            fmtSecs.applyPattern(sTsDateFormat.substring(0, sub_end + 1));
            int ix = fmtSecs.format(tsDate).length();
            // 2 - split there
            String before_sub_sec = tsString.substring(0, ix);
            String after_sub_sec = tsString.substring(ix);
            // 3 - construct proper output number
            return before_sub_sec + "." + tsFracString + after_sub_sec;
         } else
            return tsString;
      } else
         return Long.toString(tsDate.getTime()*1000L);
   }

   /** returns a String representing this date
    *
    * Without a date format the value is printed in seconds.
    *
    * @param  dtDate date value
    *
    * @return a String representing this date
    */
   public synchronized static String  formatDtDateFormat (Date dtDate) {
      if (_dtDateFormat != null)
         return _dtDateFormat.format(dtDate);
      else
         return Long.toString(dtDate.getTime()/1000L);
   }

   /** parses the given string as a time stamp
    *
    * Without a date format the string is read as microseconds.
    * Example valid date string: 2016-09-15 04:04:22.000000-0400
    *
    * @param  dateStr string to parse
    * @param  recNumber number of record containing string (for error messsages)
    * @param  fieldName name of field containing string (for error messsages)
    *
    * @return the parsed date
    * @throws dfESPException if the string cannot be parsed
    */
   public synchronized static Date parseTsDateFormat(String dateStr, int recNumber, String fieldName) throws dfESPException{
      if (_tsDateFormat != null) {
         // Starts as the shared format and is replaced by a new object only when the fraction is
         // rewritten, so the shared format is never altered here.
         SimpleDateFormat tmpDateFormat = _tsDateFormat;
         String pattern = tmpDateFormat.toPattern();
         int start_sub_sec = pattern.indexOf('s');
         if ((pattern.indexOf('S')==-1) && (start_sub_sec != -1)) { // fraction of a sec is part of format
            // Without a dot the string is parsed with the unmodified pattern.
            int prnt_ix = dateStr.lastIndexOf('.');
            if (prnt_ix != -1) {
               // The digits after the last dot are a microsecond fraction;
               // they are replaced by the milliseconds value.
               String before_sub_sec = dateStr.substring(0, prnt_ix + 1); // include dot.

               int eoix = prnt_ix;
               while (  (eoix + 1) < dateStr.length()
                     && Character.isDigit(dateStr.charAt(eoix + 1))) {
                  eoix++;
               }
               String after_sub_sec = dateStr.substring(eoix + 1);

               String sub_sec = dateStr.substring(prnt_ix + 1, eoix + 1);

               // strip leading zeros
               while (0 < sub_sec.length() && '0' == sub_sec.charAt(0)) {
                  sub_sec = sub_sec.substring(1);
               }
               long ms = 0L;

               if (0 < sub_sec.length()) {
                  long microSecs = Long.parseLong(sub_sec);
                  // The digits are taken as microseconds: ".045000" gives 45000, which is 45 ms. A
                  // short fraction such as ".5" is read as 5 microseconds, which is 0 ms. An
                  // all-zero fraction strips to empty and stays 0.
                  ms = microSecs/1000L;
               }

               String msStr = Long.toString(ms);
               dateStr = before_sub_sec + msStr + after_sub_sec;

               // insert a ".S" field after the seconds in the pattern
               int sub_start = pattern.indexOf('s');
               int sub_end = sub_start;
               while (  (sub_end + 1 < pattern.length())
                  && 's' == pattern.charAt(sub_end + 1)) {
                  sub_end++;
               }

               pattern = pattern.substring(0, sub_end + 1) + ".S" + pattern.substring(sub_end + 1);
               tmpDateFormat = new SimpleDateFormat(pattern);
               // UTC, matching the zone set by setDateFormat.
               tmpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
         }

         try {
            return tmpDateFormat.parse(dateStr);
         } catch (ParseException pe) {
            String msg = logMessage(dfESPmessages.Server_0010,
               "dfESPlibrary::parseTsDateFormat()", dateStr, recNumber, fieldName);
            throw new dfESPException(msg);
         }
      } else {
         // Microseconds since the epoch. A non-numeric string throws NumberFormatException, not
         // dfESPException.
         long microSecs = Long.parseLong(dateStr);
         return new Date(microSecs/1000L);
      }
   }

   /** parses the given string as a date
    *
    * Without a date format the string is read as seconds.
    *
    * @param  dateStr string to parse
    * @param  recNumber number of record containing string (for error messsages)
    * @param  fieldName name of field containing string (for error messsages)
    *
    * @return the parsed date
    * @throws dfESPException if the string cannot be parsed
    */
   public synchronized static Date parseDtDateFormat(String dateStr, int recNumber, String fieldName) throws dfESPException {
      if (_dtDateFormat != null) {
         try {
            return _dtDateFormat.parse(dateStr);
         } catch (ParseException pe) {
            String msg = logMessage(dfESPmessages.Server_0010,
               "dfESPlibrary::parseDtDateFormat()", dateStr, recNumber, fieldName);
            throw new dfESPException(msg);
         }
      } else {
         // Seconds since the epoch. A non-numeric string throws NumberFormatException.
         long secs = Long.parseLong(dateStr);
         return new Date(secs*1000L);
      }
   }


   /** log the requested messages
    *
    * @param  msgid message id
    * @param  msgParms optional message parameters
    *
    * @return the formatted message
    */
   public static String logMessage(dfESPmessages msgid, Object ... msgParms) {
       // The formatted text is encoded as ISO-8859-1 and decoded as UTF-8. Characters outside
       // Latin-1 become '?' on encoding, and invalid UTF-8 sequences become replacement
       // characters.
       byte [] buf = String.format(msgid.msg, msgParms).getBytes(StandardCharsets.ISO_8859_1);
       String sbuf = new String(buf, StandardCharsets.UTF_8);
       _LOGGER.log(msgid.level, sbuf);
       return sbuf;
   }

   /**
    * Attempts to find a file in the ESP configuration directories.
    *<p>
    * If $DFESP_RUNTIME is defined, the directories are
    * $DFESP_HOME/INSTALL.*\/SASEventStreamProcessingEngine/int.int/etc
    * else
    * the SASEventStreamProcessingEngine config directory named by
    * $DFESP_CONFIG (or "default"), if it exists, otherwise
    * $DFESP_HOME/etc
    *
    * @param fileName
    * @return The full path and file name
    *         OR null if not found
    */
   public static String fileFind(String fileName) {
      // Accept if file is found anywhere in config dirs
      if (System.getenv("DFESP_HOME") == null)
         return null;
      // The first regular file found, in _config_dirs order, wins.
      for (int ix = 0; _config_dirs.size() > ix; ix += 1) {
         String fileFullPath =
                           _config_dirs.get(ix)
                       + File.separator
                       + fileName;
         File nFile = new File(fileFullPath);
         if (   nFile.exists()
             && (false == nFile.isDirectory() )) {
            return fileFullPath;
         }
      }
      return null;
   }

   public static String getFirstConfigDir() {
      // Throws IndexOutOfBoundsException when the list is empty, e.g. when DFESP_HOME was unset at
      // startup.
      return _config_dirs.get(0) + File.separator;
   }

   private void build_config_dirs() {
      String ESPhomeDir = System.getenv("DFESP_HOME");
      // With DFESP_HOME unset the list stays empty.
      if (ESPhomeDir == null)
         return;
      if (System.getenv("DFESP_RUNTIME") != null) {
         // Gives "5.2" from getMajorV and getMinorV.
         String version = Integer.toString(getMajorV()) + "." + Integer.toString(getMinorV());
         String SEMDir = "SASEventStreamProcessingEngine"
                           + File.separator
                           + version;
         for (int ix = 0; _install_tails.size() > ix; ix += 1) {
            String nDir = ESPhomeDir
                     + File.separator
                     + _install_tails.get(ix)
                     + File.separator
                     + SEMDir
                     + File.separator
                     + "etc";
            File nFile = new File(nDir);
            // Only existing directories are added, so this branch can leave the list empty.
            if (   nFile.exists()
                && nFile.isDirectory()) {
               _config_dirs.add(nDir);
            }
         }
      } else {
         String nDir = "";
         if (System.getProperty("os.name").contains("Windows")) {
            nDir = System.getenv("ProgramData")
                     + File.separator + "SAS"
                     + File.separator + "Viya"
                     ;
         } else {
            // Three levels above DFESP_HOME, e.g. /a/b/c/d gives /a, then /a/config/etc. getParent
            // returns null when there are too few levels.
            nDir = Paths.get(ESPhomeDir).getParent().getParent().getParent().toString();
            nDir += File.separator
                     + "config"
                     + File.separator
                     + "etc"
                     ;
         }
         String nSEM = nDir + File.separator + "SASEventStreamProcessingEngine"
                              + File.separator;

         if(System.getenv("DFESP_CONFIG") != null ) {
            nDir = nSEM + System.getenv("DFESP_CONFIG");
         } else {
            nDir = nSEM + "default";
         }
         File nFile = new File(nDir);
         if (   nFile.exists()
             && nFile.isDirectory()) {
            _config_dirs.add(nDir);
         } else {
            // This fallback is added without checking that it exists, so this branch always adds
            // exactly one entry.
            nDir = ESPhomeDir + File.separator + "etc";
            _config_dirs.add(nDir);
         }
      }
   }

   private static Logger               _LOGGER           = null;
   /**
    * Static initializers run in textual order, and the constructor assigns _LOGGER, _config_dirs
    * and _install_tails. _LOGGER must stay above this line. An initializer added below it for
    * those fields would overwrite what the constructor built.
    */
   private static final dfESPlibrary   _instance         = new dfESPlibrary();
   private static SimpleDateFormat     _tsDateFormat     = null;
   private static SimpleDateFormat     _dtDateFormat     = null;
   private static List<String> _config_dirs ;
   private static List<String> _install_tails ;
}
