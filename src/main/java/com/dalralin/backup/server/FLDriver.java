/*
 * Runs one file-layer test or key-management operation from the command line. The static
 * initializers fill a table of decoded text and a prefix, and main configures logging and
 * registers the BouncyCastle provider. Main then parses argv, checks system properties in a fixed
 * order and runs the first operation whose selector property is set. Task operations turn paths
 * into a parent directory and a name, build a TestTask subclass and run it through runTimed, which
 * prints the elapsed time. Key operations call CryptoKeys, and before each loadKeyPair they pass
 * the key-pair location through the system property strings[18]. Failures are logged as fatal and
 * end the process with status 1; otherwise it ends with status 0.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.freelist.LayerSetCalculator;
import com.dalralin.backup.server.task.test.BlockGroupTask;
import com.dalralin.backup.server.task.test.FileOperationTask;
import com.dalralin.backup.server.task.test.FileRangeTask;
import com.dalralin.backup.server.task.test.FileReadTask;
import com.dalralin.backup.server.task.test.GroupTask;
import com.dalralin.backup.server.task.test.ReverseFileTask;
import com.dalralin.backup.server.task.test.TestTask;
import com.dalralin.backup.server.task.test.VerifyTask;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherSpec;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Holds one run's settings (buffer size, parsed option definitions and the property snapshot) and
 * exposes each operation as a method that main calls after parsing.
 */
public class FLDriver
{
  //
  // Defaults and Constants
  //

  private static final int DEFAULT_BUFFER_SIZE = 4096; // 4 kbytes
  /**
   * Block size handed to FileOperationTask, ReverseFileTask and FileRangeTask; the other tasks are
   * built without it.
   */
  private static final int BLOCK_SIZE          = 256;
  /**
   * Set once from the first value the string-table initializer produces, before any table entry,
   * and passed to ByteFormat.verifyCommandLine.
   */
  private static final String optionPrefix;

  // The log4j logging service
  static Logger logger;

  /**
   * This initializer appears before the string-table initializer, so the logger exists before any
   * later static code runs.
   */
  static 
  {
    Class fldClass = FLDriver.class;
    // The logger is named after the fully qualified class name, so log4j settings for that name or
    // its package apply to it.
    logger = Logger.getLogger(fldClass.getName());
  }

  //
  // Member variables
  //

  private int             bufferSize;
  /**
   * Null until initOptions runs; parseCommandLine calls initOptions first, then passes this to the
   * parser and the verifier.
   */
  private Options         options;
  /**
   * Long option names handed to ByteFormat.verifyCommandLine together with the argument-taking
   * names below.
   */
  private String[]        requiredOptions;
  /**
   * The four long names whose options take a value (nid, klp, tdx and bsz in initOptions).
   */
  private String[]        requiredArgOptions;
  /**
   * Assigned System.getProperties() in main after parsing; every branch of main's dispatch looks
   * its selector up here.
   */
  private Properties      properties;
  /**
   * 102 entries indexed 0 to 101, used as option long names, system property keys, log text and
   * console messages throughout the class.
   */
  private static final String[] strings;

  // Decodes each string, then stores it according to the current state
  static {
  	// Text decoded on the current pass; every branch except the last resets it before the next
  	// pass.
  	String buffer="";
    String prefix=null;
    // Slots 0 to 101 are filled by states -1 to 100, one slot per pass.
    String[] data=new String[102];
    // State 101 marks the first pass, whose result becomes the prefix instead of a table entry.
    int state=101;
    boolean done=false;
    // One loop pass per decoded value: 103 passes in all, one for the prefix and 102 for the
    // table.
    while( !done ) {
      char[] tmp = buffer.toCharArray();
      // o is the length of the current text and p walks each character position from 0 to o - 1.
      int o=tmp.length, p=0;
      while( p < o ) {
        // Each character is XORed with one of five constants chosen by its position modulo 5; for
        // example, position 7 gives 7 % 5 = 2 and uses 0x32, and position 10 gives 0 and uses
        // 0x5b.
        switch( p % 5 ) {
          case 0:
            tmp[p] ^= 0x5b;
            break;
          case 1:
            tmp[p] ^= 0x53;
            break;
          case 2:
            tmp[p] ^= 0x32;
            break;
          case 3:
            tmp[p] ^= 0x31;
            break;
          default:
            tmp[p] ^= 0x62;
        }
        // Advancing p moves to the next constant in the five-step cycle, so the pattern repeats
        // every five characters.
        p++;
      }
      // Interning makes equal decoded values share one String instance, and the result is what the
      // state switch stores.
      buffer = new String( tmp ).intern();
      // The state names the destination: state 101 stores the prefix, and any state s from -1 to
      // 99 stores data[s + 1] and moves to s + 1; for example, state 4 writes data[5] and moves to
      // 5.
      switch( state ) {
        case 101:
          // The prefix pass moves to state -1, which makes the next pass fill data[0].
          prefix = buffer;
          state = -1; buffer="";
          break;
        case -1:
          // State -1 exists only so the first table slot is index 0 while the states stay one
          // below their slot.
          data[0] = buffer;
          state = 0; buffer="";
          break;
        case 0:
          data[1] = buffer;
          state = 1; buffer="";
          break;
        case 1:
          data[2] = buffer;
          state = 2; buffer="";
          break;
        case 2:
          data[3] = buffer;
          state = 3; buffer="";
          break;
        case 3:
          data[4] = buffer;
          state = 4; buffer="";
          break;
        case 4:
          data[5] = buffer;
          state = 5; buffer="";
          break;
        case 5:
          data[6] = buffer;
          state = 6; buffer="";
          break;
        case 6:
          data[7] = buffer;
          state = 7; buffer="";
          break;
        case 7:
          data[8] = buffer;
          state = 8; buffer="";
          break;
        case 8:
          data[9] = buffer;
          state = 9; buffer="";
          break;
        case 9:
          data[10] = buffer;
          state = 10; buffer="";
          break;
        case 10:
          data[11] = buffer;
          state = 11; buffer="";
          break;
        case 11:
          data[12] = buffer;
          state = 12; buffer="";
          break;
        case 12:
          data[13] = buffer;
          state = 13; buffer="";
          break;
        case 13:
          data[14] = buffer;
          state = 14; buffer="";
          break;
        case 14:
          data[15] = buffer;
          state = 15; buffer="";
          break;
        case 15:
          data[16] = buffer;
          state = 16; buffer="";
          break;
        case 16:
          data[17] = buffer;
          state = 17; buffer="";
          break;
        case 17:
          data[18] = buffer;
          state = 18; buffer="";
          break;
        case 18:
          data[19] = buffer;
          state = 19; buffer="";
          break;
        case 19:
          data[20] = buffer;
          state = 20; buffer="";
          break;
        case 20:
          data[21] = buffer;
          state = 21; buffer="";
          break;
        case 21:
          data[22] = buffer;
          state = 22; buffer="";
          break;
        case 22:
          data[23] = buffer;
          state = 23; buffer="";
          break;
        case 23:
          data[24] = buffer;
          state = 24; buffer="";
          break;
        case 24:
          data[25] = buffer;
          state = 25; buffer="";
          break;
        case 25:
          data[26] = buffer;
          state = 26; buffer="";
          break;
        case 26:
          data[27] = buffer;
          state = 27; buffer="";
          break;
        case 27:
          data[28] = buffer;
          state = 28; buffer="";
          break;
        case 28:
          data[29] = buffer;
          state = 29; buffer="";
          break;
        case 29:
          data[30] = buffer;
          state = 30; buffer="";
          break;
        case 30:
          data[31] = buffer;
          state = 31; buffer="";
          break;
        case 31:
          data[32] = buffer;
          state = 32; buffer="";
          break;
        case 32:
          data[33] = buffer;
          state = 33; buffer="";
          break;
        case 33:
          data[34] = buffer;
          state = 34; buffer="";
          break;
        case 34:
          data[35] = buffer;
          state = 35; buffer="";
          break;
        case 35:
          data[36] = buffer;
          state = 36; buffer="";
          break;
        case 36:
          data[37] = buffer;
          state = 37; buffer="";
          break;
        case 37:
          data[38] = buffer;
          state = 38; buffer="";
          break;
        case 38:
          data[39] = buffer;
          state = 39; buffer="";
          break;
        case 39:
          data[40] = buffer;
          state = 40; buffer="";
          break;
        case 40:
          data[41] = buffer;
          state = 41; buffer="";
          break;
        case 41:
          data[42] = buffer;
          state = 42; buffer="";
          break;
        case 42:
          data[43] = buffer;
          state = 43; buffer="";
          break;
        case 43:
          data[44] = buffer;
          state = 44; buffer="";
          break;
        case 44:
          data[45] = buffer;
          state = 45; buffer="";
          break;
        case 45:
          data[46] = buffer;
          state = 46; buffer="";
          break;
        case 46:
          data[47] = buffer;
          state = 47; buffer="";
          break;
        case 47:
          data[48] = buffer;
          state = 48; buffer="";
          break;
        case 48:
          data[49] = buffer;
          state = 49; buffer="";
          break;
        case 49:
          data[50] = buffer;
          state = 50; buffer="";
          break;
        case 50:
          data[51] = buffer;
          state = 51; buffer="";
          break;
        case 51:
          data[52] = buffer;
          state = 52; buffer="";
          break;
        case 52:
          data[53] = buffer;
          state = 53; buffer="";
          break;
        case 53:
          data[54] = buffer;
          state = 54; buffer="";
          break;
        case 54:
          data[55] = buffer;
          state = 55; buffer="";
          break;
        case 55:
          data[56] = buffer;
          state = 56; buffer="";
          break;
        case 56:
          data[57] = buffer;
          state = 57; buffer="";
          break;
        case 57:
          data[58] = buffer;
          state = 58; buffer="";
          break;
        case 58:
          data[59] = buffer;
          state = 59; buffer="";
          break;
        case 59:
          data[60] = buffer;
          state = 60; buffer="";
          break;
        case 60:
          data[61] = buffer;
          state = 61; buffer="";
          break;
        case 61:
          data[62] = buffer;
          state = 62; buffer="";
          break;
        case 62:
          data[63] = buffer;
          state = 63; buffer="";
          break;
        case 63:
          data[64] = buffer;
          state = 64; buffer="";
          break;
        case 64:
          data[65] = buffer;
          state = 65; buffer="";
          break;
        case 65:
          data[66] = buffer;
          state = 66; buffer="";
          break;
        case 66:
          data[67] = buffer;
          state = 67; buffer="";
          break;
        case 67:
          data[68] = buffer;
          state = 68; buffer="";
          break;
        case 68:
          data[69] = buffer;
          state = 69; buffer="";
          break;
        case 69:
          data[70] = buffer;
          state = 70; buffer="";
          break;
        case 70:
          data[71] = buffer;
          state = 71; buffer="";
          break;
        case 71:
          data[72] = buffer;
          state = 72; buffer="";
          break;
        case 72:
          data[73] = buffer;
          state = 73; buffer="";
          break;
        case 73:
          data[74] = buffer;
          state = 74; buffer="";
          break;
        case 74:
          data[75] = buffer;
          state = 75; buffer="";
          break;
        case 75:
          data[76] = buffer;
          state = 76; buffer="";
          break;
        case 76:
          data[77] = buffer;
          state = 77; buffer="";
          break;
        case 77:
          data[78] = buffer;
          state = 78; buffer="";
          break;
        case 78:
          data[79] = buffer;
          state = 79; buffer="";
          break;
        case 79:
          data[80] = buffer;
          state = 80; buffer="";
          break;
        case 80:
          data[81] = buffer;
          state = 81; buffer="";
          break;
        case 81:
          data[82] = buffer;
          state = 82; buffer="";
          break;
        case 82:
          data[83] = buffer;
          state = 83; buffer="";
          break;
        case 83:
          data[84] = buffer;
          state = 84; buffer="";
          break;
        case 84:
          data[85] = buffer;
          state = 85; buffer="";
          break;
        case 85:
          data[86] = buffer;
          state = 86; buffer="";
          break;
        case 86:
          data[87] = buffer;
          state = 87; buffer="";
          break;
        case 87:
          data[88] = buffer;
          state = 88; buffer="";
          break;
        case 88:
          data[89] = buffer;
          state = 89; buffer="";
          break;
        case 89:
          data[90] = buffer;
          state = 90; buffer="";
          break;
        case 90:
          data[91] = buffer;
          state = 91; buffer="";
          break;
        case 91:
          data[92] = buffer;
          state = 92; buffer="";
          break;
        case 92:
          data[93] = buffer;
          state = 93; buffer="";
          break;
        case 93:
          data[94] = buffer;
          state = 94; buffer="";
          break;
        case 94:
          data[95] = buffer;
          state = 95; buffer="";
          break;
        case 95:
          data[96] = buffer;
          state = 96; buffer="";
          break;
        case 96:
          data[97] = buffer;
          state = 97; buffer="";
          break;
        case 97:
          data[98] = buffer;
          state = 98; buffer="";
          break;
        case 98:
          data[99] = buffer;
          state = 99; buffer="";
          break;
        case 99:
          data[100] = buffer;
          state = 100; buffer="";
          break;
        case 100:
          // The last slot is written without resetting buffer, and setting done stops the outer
          // loop after this pass.
          data[101] = buffer;
          done = true;
          break;
      }
    }
    // Static finals must be assigned exactly once, so the loop fills locals and the finals take
    // them here.
    optionPrefix = prefix;
    strings = data;
  }




  ///////////////////////////////////////////////////////////////////////////////
  //
  // initOptions -- Initializes the option objects to be used
  //
  // Returns:
  //     void
  //
  ///////////////////////////////////////////////////////////////////////////////
  private void initOptions()
  {
    // 18 names: the long names of the 17 flag options built below plus strings[67], the long name
    // of bmx.
    requiredOptions = new String[] {
      strings[ 33 ], strings[ 57 ], strings[ 36 ], strings[ 60 ],
      strings[ 40 ], strings[ 50 ], strings[ 52 ], strings[ 42 ],
      strings[ 62 ], strings[ 54 ], strings[ 64 ], strings[ 58 ],
      strings[ 35 ], strings[ 25 ], strings[ 23 ], strings[ 51 ],
      strings[ 67 ], strings[ 34 ]
    };

    // Same order as the nid, klp, tdx and bsz options; strings[30], strings[27], strings[9] and
    // strings[12] are also read later as system property keys.
    requiredArgOptions = new String[] {
      strings[30], strings[27],
      strings[9], strings[12]
    };

    // Each flag option has an empty short name, a long name and a description from the table, and
    // no argument. The same long names serve as system property keys: strings[33] selects an
    // operation in main, strings[25] is read by readSkipFlag and strings[23] by readNoSyncFlag.
    Option frt = new Option( "", strings[33], false,
                             strings[68] );
    Option rft = new Option( "", strings[57], false,
                             strings[55] );
    Option vft = new Option( "", strings[36], false,
                             strings[48] );
    Option gft = new Option( "", strings[60], false,
                             strings[66] );
    Option fit = new Option( "", strings[40], false,
                             strings[43] );
    Option bmt = new Option( "", strings[50], false,
                             strings[38] );
    Option fft = new Option( "", strings[52], false,
                             strings[46] );
    Option ggt = new Option( "", strings[42], false,
                             strings[53] );
    Option dft = new Option( "", strings[64], false,
                             strings[49] );
    Option eft = new Option( "", strings[62], false,
                             strings[47] );
    Option kft = new Option( "", strings[54], false,
                             strings[37] );
    Option kex = new Option( "", strings[58], false,
                             strings[32] );
    Option pvk = new Option( "", strings[35], false,
                             strings[39] );
    Option bum = new Option( "", strings[25], false,
                             strings[41] );
    Option nsm = new Option( "", strings[23], false,
                             strings[63] );
    Option bmd = new Option( "", strings[51], false,
                             strings[65] );
    Option lgf = new Option( "", strings[34], false,
                             strings[31] );

    // OptionBuilder keeps its settings in static state until create is called, so each chain must
    // finish with create before the next begins, or settings carry into the next option.
    Option nid =
      OptionBuilder.withArgName( strings[30] ).hasArg()
                   .withDescription( strings[56] )
                   .withLongOpt( strings[30] )
                   .create( "" );

    Option klp =
      OptionBuilder.withArgName( strings[27] ).hasArg()
                   .withDescription( strings[61] )
                   .withLongOpt( strings[27] )
                   .create( "" );

    // strings[9] is the key readThreadCount parses into the task's thread count.
    Option tdx =
      OptionBuilder.withArgName( strings[9] ).hasArg()
                   .withDescription( strings[59] )
                   .withLongOpt( strings[9] )
                   .create( "" );

    // strings[12] is the key configureBufferSize parses into bufferSize.
    Option bsz =
      OptionBuilder.withArgName( strings[12] ).hasArg()
                   .withDescription( strings[44] )
                   .withLongOpt( strings[12] )
                   .create( "" );

    // No argument and no short name; main's file-read branch reads strings[67] through
    // Boolean.getBoolean, which is true only when the property's value is "true", ignoring case.
    Option bmx =
      OptionBuilder.withLongOpt( strings[67] )
                   .withDescription( strings[45] )
                   .create();

    // All 22 options are registered here, the 17 flags first and then bmd and bmx among the value
    // options.
    options = new Options();
    options.addOption( frt );
    options.addOption( rft );
    options.addOption( vft );
    options.addOption( gft );
    options.addOption( fit );
    options.addOption( bmt );
    options.addOption( fft );
    options.addOption( ggt );
    options.addOption( dft );
    options.addOption( eft );
    options.addOption( kft );
    options.addOption( kex );
    options.addOption( pvk );
    options.addOption( bum );
    options.addOption( nsm );
    options.addOption( lgf );
    options.addOption( nid );
    options.addOption( klp );
    options.addOption( tdx );
    options.addOption( bsz );
    options.addOption( bmd );
    options.addOption( bmx );
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // parseCommandLine -- Parses the command line to extract the ARGV array
  //
  // Parameters:
  //     String[] argv -- The ARGV of the application
  //
  // Returns:
  //     CommandLine -- The CommandLine object containing the parsed ARGV array
  //
  ///////////////////////////////////////////////////////////////////////////////
  private CommandLine parseCommandLine( String[] argv )
  {
    // Stays null only on failed paths, and those end the process before the return.
    CommandLine        command = null;
    CommandLineParser  parser  = null;

    // Must come first: options and both required-name arrays are null until initOptions fills
    // them.
    initOptions();

    try {
      // PosixParser separates option tokens from leftover positional arguments; main reads the
      // leftovers through getArgs starting at index 1.
      parser = new PosixParser();

      try {
        command = parser.parse( options, argv );
      }
      catch( ParseException pe ) {
        // The parser's message is printed to standard error before rethrowing, because the outer
        // catch exits without printing anything itself.
        System.err.println( strings[ 101 ] + pe.getMessage() );
        // Rethrown into the outer catch so that a parse failure and a verification failure both
        // end the same way.
        throw pe;
      }

      // Verify the command line
      ByteFormat.verifyCommandLine( command, options, requiredOptions,
                                        requiredArgOptions, optionPrefix );

    } catch( Exception e ) {
      // Any exception from parsing or from ByteFormat.verifyCommandLine ends the process with
      // status 1, so callers never receive a null CommandLine.
      System.exit( 1 );
    }

    return( command );
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // configureBufferSize -- Configures the bufferSize member.
  //
  // Returns:
  //     void
  //
  ///////////////////////////////////////////////////////////////////////////////
  private void configureBufferSize() throws FileLayerException
  {
    // The value comes from the system property keyed strings[12], not from the parsed CommandLine.
    String tempString = null;

    // If the buffer size property is not given, use the default
    tempString = System.getProperty( strings[12] );
    // Missing property: the 4096-byte default applies.
    if( tempString == null ) {
      bufferSize = DEFAULT_BUFFER_SIZE;
    }
    else {
      try {
        // For example, "8192" gives 8192; zero and negative values are not rejected here.
        bufferSize = Integer.parseInt( tempString );
      }
      catch( NumberFormatException nfe ) {
        // A non-numeric value such as "8k" fails here; main logs the message as fatal and exits
        // with status 1.
        throw new FileLayerException( strings[11], nfe );
      }
    }

    return;
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // runTimed -- Runs a test task and times it
  //
  // Parameters:
  //     TestTask task -- The task that will be run
  //
  // Returns:
  //     void
  //
  ///////////////////////////////////////////////////////////////////////////////
  private void runTimed( TestTask task ) throws ServerException
  {
    // Times the task by wall clock around a direct call to run, so the call blocks the current
    // thread until the task finishes.
    long startTime;
    long endTime;

    // Initialize variables
    startTime = 0L;
    endTime   = 0L;

    // Call run() method of the task object and manually execute it
    startTime = System.currentTimeMillis();
    // If run throws, the timing line is not printed and the exception goes to the caller.
    task.run();
    // The printed value is the difference in milliseconds; for example, a start of 1000 and an end
    // of 3500 print 2500 between strings[100] and strings[99].
    endTime = System.currentTimeMillis();

    // Output timing results
    System.out.println( strings[100] +
                        new Long(endTime - startTime).toString() +
                        strings[99] );
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // loadKeyFromProperties -- Determines and loads the key from the key
  //                          properties.  Returns null if no key
  //                          properties are set.
  //
  // Returns:
  //     CipherSpec -- The cipher spec created from the key properties or
  //                   null if no suitable key properties are set
  //
  // Throws:
  //     ServerException -- Thrown when the key cannot be built
  //
  ///////////////////////////////////////////////////////////////////////////////
  private CipherSpec loadKeyFromProperties() throws ServerException
  {
    KeyPair   keyPair   = null;
    // Stays null unless strings[30] or strings[27] is set as a system property; the task
    // constructors then receive a null key.
    CipherSpec key       = null;

    // If the key was not given on the command line, do not create it
    if( System.getProperty( strings[30] ) != null || System.getProperty( strings[27] ) != null )
    {
      // If either required property is missing, the program
      // cannot be run.
      if( System.getProperty( strings[30] ) == null )
      {
        // The two properties must come together: with only strings[27] set, this message prints
        // and the process exits with status 1, and with only strings[30] set, strings[29] prints
        // instead.
        System.err.println( strings[28] );
        System.exit( 1 );
      }
      if( System.getProperty( strings[27] ) == null )
      {
        System.err.println( strings[29] );
        System.exit( 1 );
      }

      // Pass the first property on before the key pair is loaded
      System.setProperty( strings[18],
                          System.getProperty( strings[30] ) );

      // Build the cipher using the data given
      try
      {
        // Every call to CryptoKeys.loadKeyPair in this class comes right after strings[18] is set;
        // here it takes the value of strings[30].
        keyPair = CryptoKeys.loadKeyPair();
        // The cipher spec combines the loaded pair with the value of strings[27].
        key = CryptoKeys.createCipherSpec( keyPair,
                                          System.getProperty( strings[27] ) );
      }
      catch( CryptoException ce )
      {
        // CryptoException is wrapped so callers deal with a single exception type.
        throw new ServerException( ce );
      }
    }

    // Before we return the key, print it out as a debugging option
    if( logger.isDebugEnabled() )
    {
      // Only reached with debug logging on; a null key logs strings[26] and a built key logs its
      // text on a new line.
      if( key == null )
      {
        logger.debug( strings[26] );
      } else {
        logger.debug( "\n" + key.toString() );
      }
    }

    return( key );
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // readSkipFlag -- Determines if the skip property is set
  //                 returns 1 if true, 0 if false.
  //
  // Returns:
  //     int -- The skip flag state
  //
  ///////////////////////////////////////////////////////////////////////////////
  private int readSkipFlag()
  {
    // The flag is an int because FileOperationTask receives it as an int along with the no-sync
    // flag.
    int returnValue = 0;

    // Presence alone decides: any value of the property, whatever it is, gives 1.
    if( System.getProperty( strings[25] ) != null )
    {

      returnValue = 1;

      if( logger.isInfoEnabled() )
      {
        // Logged at info only when the flag is on.
        logger.info( strings[24] );
      }
    }

    return( returnValue );
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // readNoSyncFlag -- Determines if the no-sync property is set
  //                 returns 1 if true, 0 if false.
  //
  // Returns:
  //     int -- The no-sync flag state
  //
  ///////////////////////////////////////////////////////////////////////////////
  private int readNoSyncFlag()
  {
    // Same presence rule as readSkipFlag, applied to the property keyed strings[23].
    int returnValue = 0;

    if( System.getProperty( strings[23] ) != null )
    {

      returnValue = 1;

      if( logger.isInfoEnabled() )
      {
        logger.info( strings[22] );
      }
    }

    return( returnValue );
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // readThreadCount -- Determines and returns the thread count
  //
  // Returns:
  //     int -- The thread count
  //
  ///////////////////////////////////////////////////////////////////////////////
  private int readThreadCount()
  {
    // One thread when the property keyed strings[9] is unset.
    int threadCount = 1;

    // Determine the number of threads to run at once
    if( System.getProperty( strings[9] ) != null )
    {
      // Not caught here: a non-numeric value throws NumberFormatException out of runFileOperation,
      // and main's catch of Exception turns it into a fatal log and exit status 1.
      threadCount = Integer.parseInt( System.getProperty( strings[9] ) );
    }

    if( logger.isInfoEnabled() )
    {
      // The chosen count is logged whether it came from the property or from the default.
      logger.info( strings[10] + threadCount + "" );
    }

    return( threadCount );
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // runFileOperation -- Runs a single file operation
  //
  // Parameters:
  //     String srcFileName  -- The source file to read
  //     String destFileName -- The destination file to write
  //
  // Returns:
  //     void
  //
  // Throws:
  //     ServerException     -- Thrown when the file names are null or
  //                            the key cannot be built
  //
  ///////////////////////////////////////////////////////////////////////////////
  public void runFileOperation( String srcFileName,
                                String destFileName )
    throws ServerException, InvalidArgumentException
  {
    // Reads the skip, thread-count and no-sync flags and the key from system properties at call
    // time, so those must be set before the call.
    FileOperationTask task    = null;
    File             srcFile  = null;
    File             destFile = null;
    File             destDir  = null;
    CipherSpec key       = null;
    int              threadCount        = 0;
    int              skipFlagValue      = 0;
    int              noSyncFlagValue    = 0;

    // Init vars
    srcFile  = null;
    destFile = null;

    // Convert the parameters to file's
    try
    {
      // The File constructor throws NullPointerException for a null path, which is turned into a
      // ServerException carrying strings[0].
      srcFile  = new File( srcFileName );
      destFile = new File( destFileName );
    }
    catch( NullPointerException npe )
    {
      throw new ServerException( strings[0], npe );
    }

    // The destination is split into its parent directory and its name; for a bare name such as
    // "out.dat", getParentFile returns null and that null goes to the task.
    destDir = destFile.getParentFile();

    // Read the skip flag from the system properties
    skipFlagValue = readSkipFlag();

    // Read the number of threads that should be run
    threadCount = readThreadCount();

    // Read the no-sync flag from the system properties
    noSyncFlagValue = readNoSyncFlag();

    // Create the key from the key properties
    key = loadKeyFromProperties();

    // Build the file operation task
    task = new FileOperationTask( bufferSize, BLOCK_SIZE, srcFile,
                                   destDir, destFile.getName(), skipFlagValue,
                                   threadCount, noSyncFlagValue, key );
    // bufferSize must already be set by configureBufferSize, which main calls in every branch
    // before the operation; without it the field keeps its default of 0.
    runTimed( task );
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // printBlockMapping -- Prints the block mapping for the given parameters
  //
  // Parameters:
  //    String totalFreeBlocksString  -- The total number of free blocks
  //    String filesystemBlockCountString -- The number of blocks on the FS
  //
  // Returns:
  //     void
  //
  ///////////////////////////////////////////////////////////////////////////////
  public void printBlockMapping( String totalFreeBlocksString,
                                 String filesystemBlockCountString )
    throws ServerException, InvalidArgumentException
  {
    // Parses both counts, asks LayerSetCalculator for a block selection, prints it, then prints
    // the free-block to filesystem-block mapping in ascending key order.
    int totalFreeBlocks = 0;
    int fsBlockCount    = 0;
    int[] mapping = null;
    Map map = null;
    List mapKeys = null;
    Iterator keysIterator = null;
    Integer freeBlock = null;

    // Parse the system arguments
    totalFreeBlocks = Integer.parseInt( totalFreeBlocksString );
    // Integer.parseInt throws an undeclared NumberFormatException on bad input; main's branch
    // catches Exception for this reason.
    fsBlockCount = Integer.parseInt( filesystemBlockCountString );

    // Get the mapping array
    mapping = LayerSetCalculator.selectBlocks( totalFreeBlocks,
                                                          fsBlockCount );

    // Print the selected blocks to standard output
    System.out.println( strings[21] );
    // One selected block per line, printed after the header strings[21].
    for( int count = 0; count < mapping.length; count++ )
    {
      System.out.println( mapping[ count ] );
    }

    // Now get the mapping to print out
    map = LayerSetCalculator.mapBlocks( totalFreeBlocks,
                                                      fsBlockCount,
                                                      mapping );

    // Get the mapping keys and sort them
    mapKeys = new ArrayList( map.keySet() );
    // The keys are sorted so the output order does not depend on the map's iteration order; this
    // requires every key to be an Integer, as the cast below also requires.
    Collections.sort( mapKeys );

    // Now print out all the mapping values
    keysIterator = mapKeys.iterator();
    System.out.println( strings[20] );
    while( keysIterator.hasNext() )
    {
      freeBlock = (Integer) keysIterator.next();
      // Each line is the free block, the separator strings[19] and the block it maps to.
      System.out.println( freeBlock + strings[19] +
                          map.get( freeBlock ) );
    }
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // runReverseFileTask -- Runs the reverse file task
  //
  // Parameters:
  //     String srcFileName  -- Source file name
  //     String destFileName -- Destination file name
  //
  // Returns:
  //     void
  //
  // Throws:
  //     ServerException     -- Thrown when the key cannot be built
  //
  ///////////////////////////////////////////////////////////////////////////////
  public void runReverseFileTask( String srcFileName,
                                  String destFileName )
    throws ServerException
  {
    // Unlike runFileOperation, this task gets no buffer size and no thread or flag settings, only
    // the block size, the two files and the key.
    ReverseFileTask task    = null;
    File             srcFile  = null;
    File             destFile = null;
    CipherSpec key       = null;

    // Init vars
    srcFile  = null;
    destFile = null;

    // Convert the parameters to file's
    try
    {
      srcFile  = new File( srcFileName );
      // The roles are swapped when the task is built: the destination File goes first as a whole,
      // and the source is passed as a parent directory and a name.
      destFile = new File( destFileName );
    }
    catch( NullPointerException npe )
    {
      // A null name fails here, before any key properties are read.
      throw new ServerException( strings[0], npe );
    }

    // Create the key from the key properties
    key = loadKeyFromProperties();

    // Init the object
    task = new ReverseFileTask(
                                      BLOCK_SIZE, destFile,
                                      srcFile.getParentFile(),
                                      srcFile.getName(), key );

    // Run the task and time it
    runTimed( task );
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // runFile -- Runs a file task on the given file
  //
  // Parameters:
  //     String fileString  -- File to read blocks from
  //
  // Throws:
  //     ServerException     -- Thrown when the task fails
  //
  ///////////////////////////////////////////////////////////////////////////////
  public void runFile( String fileString )
    throws ServerException
  {
    // Delegates with offset and length both -1, the same values main uses when they are not given,
    // and with knownRun false.
    runFileWithRange( fileString, -1L, -1L, false );
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // runFileWithRange -- Runs a file task using the given offset and length
  //
  // Parameters:
  //     String fileString  -- File to read blocks from
  //     long   offset      -- Offset into the block group file to start reading
  //     long   length      -- The number of bytes to read
  //
  // Throws:
  //     ServerException     -- Thrown when the task fails
  //
  ///////////////////////////////////////////////////////////////////////////////
  public void runFileWithRange( String blockGroupFileString,
                                long offset,
                                long length,
                                boolean knownRun )
    throws ServerException
  {
    // Passes offset, length and knownRun through to FileReadTask unchanged and uses neither the
    // block size nor a key.
    FileReadTask task    = null;
    File             blockGroupFile = null;

    // Init vars
    blockGroupFile = null;

    // Convert the parameters to file's
    try
    {
      // The file is later split into its parent directory and its name for the task.
      blockGroupFile = new File( blockGroupFileString );
    }
    catch( NullPointerException npe )
    {
      throw new ServerException( strings[0], npe );
    }

    // Init the object
    task = new FileReadTask(
                                      blockGroupFile.getParentFile(),
                                      blockGroupFile.getName(), offset, length, knownRun );

    // Run the task and time it
    runTimed( task );
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // runGroupTask -- Runs a block group task with the given block group file
  //
  // Parameters:
  //     String fileString  -- File to read blocks from
  //
  // Returns:
  //     void
  //
  // Throws:
  //     ServerException     -- Thrown when the task fails
  //
  ///////////////////////////////////////////////////////////////////////////////
  public void runGroupTask( String fileString )
    throws ServerException
  {
    // The group file is passed to GroupTask as a parent directory and a name, with no other
    // settings.
    GroupTask task     = null;
    File             groupFile  = null;

    // Init vars
    groupFile  = null;

    // Convert the parameters to file's
    try
    {
      groupFile  = new File( fileString );
    }
    catch( NullPointerException npe )
    {
      throw new ServerException( strings[0], npe );
    }

    // Init the object
    task = new GroupTask( groupFile.getParentFile(),
                                      groupFile.getName() );

    // Run the task and time it
    runTimed( task );
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // runBlockTask -- Runs a block group task with the given parameters
  //
  // Parameters:
  //     int     freeSpaceBlocks  -- Number of free space blocks on TgtFs
  //     int     totalFsBlocks    -- Total number of blocks on TgtFs
  //     int     desiredBlocks    -- Number of blocks wanted in group
  //     String  fileString       -- Where to write block group file
  //
  // Returns:
  //     void
  //
  // Throws:
  //     ServerException -- Thrown when the task fails
  //
  ///////////////////////////////////////////////////////////////////////////////
  public void runBlockTask( int freeSpaceBlocks,
                            int totalFsBlocks,
                            int desiredBlocks,
                            String fileString )
    throws ServerException
  {
    // The three counts go to BlockGroupTask unchanged, and the output path is split into its
    // directory and its name.
    BlockGroupTask task    = null;
    File             groupFile  = null;

    // Init vars
    groupFile  = null;

    // Convert the parameters to file's
    try
    {
      groupFile  = new File( fileString );
    }
    catch( NullPointerException npe )
    {
      throw new ServerException( strings[0], npe );
    }

    // Init the object
    task = new BlockGroupTask( freeSpaceBlocks,
                                      totalFsBlocks,
                                      desiredBlocks,
                                      groupFile.getParentFile(),
                                      groupFile.getName() );

    // Run the task and time it
    runTimed( task );
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // runFileWithLimits -- Runs a file range task without offset or length
  //
  // Parameters:
  //     String fileString  -- File to read blocks from
  //
  // Returns:
  //     void
  //
  // Throws:
  //     ServerException     -- Thrown when the task fails
  //
  ///////////////////////////////////////////////////////////////////////////////
  public void runFileWithLimits( String fileString )
    throws ServerException
  {
    // Delegates with offset and length both -1, the same values main passes when a range is not
    // given.
    runFileRange( fileString, -1L, -1L );
  }





  ///////////////////////////////////////////////////////////////////////////////
  //
  // runFileRange -- Runs a file task within the given offset and length
  //
  // Parameters:
  //     String fileString  -- File to read blocks from
  //     long   offset      -- Offset into the block group file to start reading
  //     long   length      -- The number of bytes to read
  //
  // Returns:
  //     void
  //
  // Throws:
  //     ServerException     -- Thrown when the task fails
  //
  ///////////////////////////////////////////////////////////////////////////////
  public void runFileRange( String fileString,
                            long offset,
                            long length )
    throws ServerException
  {
    // Like runFileWithRange, except the task also gets BLOCK_SIZE and there is no knownRun
    // argument.
    FileRangeTask task    = null;
    File             file  = null;

    // Init vars
    file  = null;

    // Convert the parameters to file's
    try
    {
      file  = new File( fileString );
    }
    catch( NullPointerException npe )
    {
      throw new ServerException( strings[0], npe );
    }

    // Init the object
    task = new FileRangeTask(
                                      BLOCK_SIZE,
                                      file.getParentFile(),
                                      file.getName(), offset, length );

    // Run the task and time it
    runTimed( task );
  }

  /**
   * Generates a key pair, encodes only its private key as text and writes that text to the file;
   * the key is generated before the file is opened, so a generation failure leaves any existing
   * file unchanged.
   */
  public void generateKeyFile( String file, int length )
    throws ServerException
  {
    KeyPair pair = null;
    File file_fh = null;
    FileOutputStream fstream = null;
    String keyString = null;

    // Check parameters
    try
    {
      file_fh = new File( file );
    }
    catch( NullPointerException npe )
    {
      throw new ServerException( strings[0], npe );
    }

    try
    {
      // Generate a new key
      if( length > 0 )
      {
        // A positive length requests that key size; main passes 0 when no length argument is
        // given, which takes the default branch.
        System.out.println( strings[71] +
                            length + strings[70] );
        pair = CryptoKeys.generateKeyPair( length );
      } else {
        System.out.println( strings[72] );
        pair = CryptoKeys.generateDefaultKeyPair();
      }

      // Encode the private key
      keyString = CryptoKeys.encodePrivateKey( pair.getPrivate() );
    }
    catch( CryptoException ce )
    {
      throw new ServerException( ce );
    }

    // Opening with FileOutputStream replaces any existing contents; the finally block closes the
    // stream whether writing succeeded or not.
    try
    {
      // Open the file
      try
      {
        fstream = new FileOutputStream( file_fh );
      }
      catch( FileNotFoundException fnfe )
      {
        throw new ServerException(
                  strings[15] + file + strings[16], fnfe );
      }
      catch( SecurityException se )
      {
        throw new ServerException(
                  strings[15] + file + strings[16], se );
      }

      // Write the file out
      try
      {
        // getBytes uses the platform default charset to turn the encoded text into bytes.
        fstream.write( keyString.getBytes() );
      }
      catch( IOException ioe )
      {
        throw new ServerException(
                  strings[17] + file + strings[16], ioe );
      }
    } finally
    {
      ByteFormat.closeQuietly( fstream );
    }
  }

  /**
   * Reads a key-pair text file, encrypts its private key with the password and writes the
   * encrypted bytes to the output file.
   */
  public void encryptKeyFile( String inputFile, String outputFile, String password )
    throws ServerException
  {
    File           input_fh    = null;
    File           output_fh   = null;
    FileInputStream     rstream     = null;
    FileOutputStream fstream     = null;
    String            tmp         = null;
    byte[]                 bytes       = null;

    // Check parameters
    try
    {
      input_fh  =  new File( inputFile );
      output_fh = new File( outputFile );
    }
    catch( NullPointerException npe )
    {
      throw new ServerException( strings[0], npe );
    }

    try
    {
      // Open the output file
      try
      {
        // The output is opened, and so emptied, before the input is opened, so an input that fails
        // to open still leaves an empty output file.
        fstream = new FileOutputStream( output_fh );
      }
      catch( FileNotFoundException fnfe )
      {
        throw new ServerException(
                  strings[15] + outputFile + strings[16], fnfe );
      }
      catch( SecurityException se )
      {
        throw new ServerException(
                  strings[15] + outputFile + strings[16], se );
      }

      // Open the input file
      try
      {
        rstream   = new FileInputStream( input_fh );
      }
      catch( FileNotFoundException fnfe )
      {
        throw new ServerException(
                  strings[15] + inputFile + strings[16], fnfe );
      }
      catch( SecurityException se )
      {
        throw new ServerException(
                  strings[15] + inputFile + strings[16], se );
      }

      // Read the available contents of the key file
      try
      {
        // The input is taken as the number of bytes available() reports and filled by a single
        // read call, then decoded with the default charset.
        bytes = new byte[ rstream.available() ];
        rstream.read( bytes ); tmp = new String( bytes );
      }
      catch( IOException ioe )
      {
        throw new ServerException(
                  strings[14] + inputFile + strings[16], ioe );
      }

      // Decode the key pair and protect its private key with the password
      try
      {
        // The text is decoded as a whole key pair, but only its private key is encrypted, using
        // the password's characters.
        bytes = CryptoKeys.encryptPrivateKey
                          ( CryptoKeys.decodeKeyPair( tmp ).getPrivate(),
                            password.toCharArray() );
      }
      catch( CryptoException ce )
      {
        throw new ServerException( ce );
      }

      // Write the file out
      try
      {
        // The encrypted bytes are written raw, not as text.
        fstream.write( bytes );
      }
      catch( IOException ioe )
      {
        throw new ServerException(
                  strings[69] + outputFile + strings[16], ioe );
      }
    } finally
    {
      // Both streams are closed on every path, in the reverse order of their roles: the input
      // first, then the output.
      ByteFormat.closeQuietly( rstream );
      ByteFormat.closeQuietly( fstream );
    }
  }

  /**
   * Reverses encryptKeyFile: it decrypts raw bytes with the password and writes the private key as
   * text through encodePrivateKey, the same encoder generateKeyFile uses.
   */
  public void decryptKeyFile( String inputFile, String outputFile,
                           String password )
    throws ServerException
  {
    File           input_fh    = null;
    File           output_fh   = null;
    FileInputStream     rstream     = null;
    FileOutputStream fstream     = null;
    String            tmp         = null;
    byte[]                 bytes       = null;

    // Check parameters
    try
    {
      input_fh  =  new File( inputFile );
      output_fh = new File( outputFile );
    }
    catch( NullPointerException npe )
    {
      throw new ServerException( strings[0], npe );
    }

    try
    {
      // Open the output file
      try
      {
        // As in encryptKeyFile, the output is opened and emptied before the input is checked.
        fstream = new FileOutputStream( output_fh );
      }
      catch( FileNotFoundException fnfe )
      {
        throw new ServerException(
                  strings[15] + outputFile + strings[16], fnfe );
      }
      catch( SecurityException se )
      {
        throw new ServerException(
                  strings[15] + outputFile + strings[16], se );
      }

      // Open the input file
      try
      {
        rstream   = new FileInputStream( input_fh );
      }
      catch( FileNotFoundException fnfe )
      {
        throw new ServerException(
                  strings[15] + inputFile + strings[16], fnfe );
      }
      catch( SecurityException se )
      {
        throw new ServerException(
                  strings[15] + inputFile + strings[16], se );
      }

      // Read the available contents of the key file
      try
      {
        // The encrypted data stays binary: it is not turned into a String before decryption.
        bytes = new byte[ rstream.available() ];
        rstream.read( bytes );
      }
      catch( IOException ioe )
      {
        throw new ServerException(
                  strings[14] + inputFile + strings[16], ioe );
      }

      // Now decode the private key
      try
      {
        // decryptKeyPair gets the raw bytes and the password characters; only the private key of
        // the result is encoded.
        tmp = CryptoKeys.encodePrivateKey
                 ( CryptoKeys.decryptKeyPair( bytes, password.toCharArray() )
                                      .getPrivate() );
      }
      catch( CryptoException ce )
      {
        throw new ServerException( ce );
      }

      // Write the file out
      try
      {
        // The text goes out through getBytes, in the platform default charset.
        fstream.write( tmp.getBytes() );
      }
      catch( IOException ioe )
      {
        throw new ServerException(
                  strings[13] + outputFile + strings[16], ioe );
      }
    } finally
    {
      ByteFormat.closeQuietly( rstream );
      ByteFormat.closeQuietly( fstream );
    }
  }

  /**
   * keyPair names the pair to load, not key data; it is stored in the system property strings[18]
   * for the rest of the process before the pair is loaded.
   */
  public void exportPublicKey( String keyPair, String file )
    throws ServerException
  {
    File     file_fh = null;
    FileOutputStream fstream = null;
    String   keyString = null;

    // Check parameters
    try
    {
      file_fh = new File( file );
    }
    catch( NullPointerException npe )
    {
      throw new ServerException( strings[0], npe );
    }

    try
    {
      // Open the file
      try
      {
        // The output file is opened before the pair is loaded, so a loading failure still leaves
        // the file emptied.
        fstream = new FileOutputStream( file_fh );
      }
      catch( FileNotFoundException fnfe )
      {
        throw new ServerException(
                  strings[15] + file + strings[16], fnfe );
      }
      catch( SecurityException se )
      {
        throw new ServerException(
                  strings[15] + file + strings[16], se );
      }

      // Grab the public key from the key pair
      System.setProperty( strings[18], keyPair );
      try
      {
        // Only the public half is encoded, as text, through CryptoKeys.encodePublicKey.
        keyString = CryptoKeys.encodePublicKey
                                 ( CryptoKeys.loadKeyPair()
                                                   .getPublic() );
      }
      catch( CryptoException ce )
      {
        throw new ServerException( ce );
      }

      // Write the file out
      try
      {
        fstream.write( keyString.getBytes() );
      }
      catch( IOException ioe )
      {
        throw new ServerException(
                  strings[98] + file + strings[16], ioe );
      }
    } finally
    {
      ByteFormat.closeQuietly( fstream );
    }
  }

  /**
   * Unlike exportPublicKey, this loads the pair before touching the output, so a loading failure
   * leaves the file as it was.
   */
  public void exportEncodedPublicKey( String keyPair, String file )
    throws ServerException
  {
    KeyPair pair = null;
    File file_fh = null;
    FileOutputStream fstream = null;
    byte[] bytes = null;

    // Sets the same strings[18] property as the other key loaders, and it stays set after this
    // method returns.
    System.setProperty( strings[18], keyPair );
    try
    {
      pair = CryptoKeys.loadKeyPair();
    }
    catch( CryptoException ce )
    {
      throw new ServerException( ce );
    }

    // Check parameters
    try
    {
      file_fh = new File( file );
    }
    catch( NullPointerException npe )
    {
      throw new ServerException( strings[0], npe );
    }

    // The public key is encoded to bytes by a CipherSpec built with fixed constructor arguments,
    // not to text.
    try
    {
      // Encode the public key
      bytes = new CipherSpec
                         ( 1, 64 )
                              .encodeKey( pair.getPublic() );
    }
    catch( CryptoException ce )
    {
      throw new ServerException( ce );
    }

    try
    {
      // Open the file
      try
      {
        fstream = new FileOutputStream( file_fh );
      }
      catch( FileNotFoundException fnfe )
      {
        throw new ServerException(
                  strings[15] + file + strings[16], fnfe );
      }
      catch( SecurityException se )
      {
        throw new ServerException(
                  strings[15] + file + strings[16], se );
      }

      // Write the file out
      try
      {
        // The bytes are written as they are; write errors reuse generateKeyFile's message
        // strings[17].
        fstream.write( bytes );
      }
      catch( IOException ioe )
      {
        throw new ServerException(
                  strings[17] + file + strings[16], ioe );
      }
    } finally
    {
      ByteFormat.closeQuietly( fstream );
    }
  }

  /**
   * Builds a CipherSpec from the named pair and the password and prints its text to standard
   * output, the same text loadKeyFromProperties logs at debug level.
   */
  public void printPrivateKey( String keyPair, String password )
    throws ServerException
  {
    CipherSpec key = null;

    System.setProperty( strings[18], keyPair );
    try
    {
      key = CryptoKeys.createCipherSpec
                                ( CryptoKeys.loadKeyPair(), password );
    }
    catch( CryptoException ce )
    {
      throw new ServerException( ce );
    }

    // Reached only after createCipherSpec returns normally, so the failure path prints nothing
    // here.
    System.out.println( key.toString() );
  }

  /**
   * The file is split into its parent directory and its name for VerifyTask, which gets no other
   * settings.
   */
  public void runVerifyTask( String fileString )
    throws ServerException
  {
    VerifyTask task = null;
    File file = null;

    // Check parameters
    try
    {
      file = new File( fileString );
    }
    catch( NullPointerException npe )
    {
      throw new ServerException( strings[0], npe );
    }

    task = new VerifyTask( file.getParentFile(),
                                        file.getName() );
    runTimed( task );
  }

  public static void main( String[] argv )
  {
    CommandLine command = null;
    FLDriver driver  = null;

    // Logging is set from the built-in table first; the later PropertyConfigurator call then
    // configures from the file named by the system property strings[80].
    configureLogging();

    // Init vars
    command = null;
    driver  = null;

    // The instance is created before parsing because parseCommandLine and the operations use its
    // fields.
    driver = new FLDriver();

    // Set the BouncyCastleProvider
    Security.addProvider( new BouncyCastleProvider() );

    // Attempt to start log4j
    PropertyConfigurator.configure
                            ( System.getProperty( strings[80] ) );

    // parseCommandLine exits on any failure, so command is never null past this point.
    command   = driver.parseCommandLine( argv );
    // Operation selectors are read as system properties, not from the CommandLine; the first set
    // key in this order wins: strings[33], [57], [51], [40], [36], [60], [50], [52], [42], [64],
    // [62], [54], [58], [35].
    driver.properties = System.getProperties();

    if( ( driver.properties.getProperty( strings[33] ) != null ) )
    {
      String[] args;

      // Positional arguments are read from index 1 on: this branch needs at least 3 entries, so
      // that args[1] is the source and args[2] the destination.
      args = command.getArgs();
      try
      {
        // Every branch calls configureBufferSize first, so a bad buffer-size property ends the run
        // with status 1 even for operations that never use the buffer size.
        driver.configureBufferSize();
      }
      catch( FileLayerException fle )
      {
        logger.fatal( fle.getMessage() );
        System.exit( 1 );
      }

      //
      // Perform a file operation
      //
      if( args.length < 3 )
      {
        System.err.println( strings[84] );
        System.exit( 1 );
      }
      System.out.println( strings[78] + args[1] + strings[92] +
                          args[2] + "" );
      try
      {
        // Catches Exception rather than ServerException, because runFileOperation also throws
        // InvalidArgumentException and can pass on readThreadCount's NumberFormatException.
        driver.runFileOperation( args[1], args[2] );
      }
      catch( Exception e )
      {
        logger.fatal( e.getMessage(), e );
        System.exit( 1 );
      }

    } else
    if( ( driver.properties.getProperty( strings[57] ) != null ) )
    {
      String[] args;

      // Reverse branch: args[1] and args[2] become the source and the destination of
      // runReverseFileTask.
      args = command.getArgs();
      try
      {
        driver.configureBufferSize();
      }
      catch( FileLayerException fle )
      {
        logger.fatal( fle.getMessage() );
        System.exit( 1 );
      }

      // Perform the reverse file task
      if( args.length < 3 )
      {
        System.err.println( strings[79] );
        System.exit( 1 );
      }
      System.out.println( strings[78] + args[1] +
                          strings[92] + args[2] + "" );
      try
      {
        driver.runReverseFileTask( args[1], args[2] );
      }
      catch( ServerException ce )
      {
        logger.fatal( ce.getMessage(), ce );
        System.exit( 1 );
      }
    } else
    if( ( driver.properties.getProperty( strings[51] ) != null ) )
    {
      String[] args;

      // Block-mapping branch: args[1] is the free-block count and args[2] the filesystem block
      // count, both still as text.
      args = command.getArgs();
      try
      {
        driver.configureBufferSize();
      }
      catch( FileLayerException fle )
      {
        logger.fatal( fle.getMessage() );
        System.exit( 1 );
      }

      // Print the block mapping
      if( args.length < 3 )
      {
        System.err.println( strings[95] );
        System.exit( 1 );
      }
      System.out.println( strings[90] + args[1] + strings[73] +
                          args[2] + "" );
      try
      {
        // Exception is caught here so that a parse failure inside printBlockMapping is also logged
        // and ends with status 1.
        driver.printBlockMapping( args[1], args[2] );
      }
      catch( Exception e )
      {
        logger.fatal( e.getMessage(), e );
        System.exit( 1 );
      }
    } else
    if( ( driver.properties.getProperty( strings[40] ) != null ) )
    {
      // The whole file-read branch sits in one try, so missing arguments and bad numbers become
      // ServerExceptions handled by the same catch.
      try
      {
        String[] args;
        boolean knownFile;
        long    offset;
        long    length;

        // Init vars
        args = command.getArgs();
        knownFile = false;
        offset    = -1L;
        length    = -1L;

        try
        {
          driver.configureBufferSize();
        }
        catch( FileLayerException fle )
        {
          logger.fatal( fle.getMessage() );
          System.exit( 1 );
        }

        // Fewer than 2 entries means there is no file at args[1].
        if( args.length < 2 )
          throw new ServerException( strings[82] );

        // Read the optional offset and length
        if( args.length > 2 )
        {
          try
          {
            // The offset at args[2] and the length at args[3] are optional, and a length is read
            // only after an offset; for example, [x, f, 512] gives offset 512 and length -1.
            offset = Long.parseLong( args[2] );
            if( args.length > 3 )
            {
              length = Long.parseLong( args[3] );
            }
          }
          catch( NumberFormatException nfe )
          {
            throw new ServerException( strings[97], nfe );
          }
        }

        System.out.println( strings[78] + args[1] + "" );
        // Read here rather than from the CommandLine; it is true only when the property
        // strings[67] equals "true", ignoring case.
        knownFile = Boolean.getBoolean( strings[67] );
        driver.runFileWithRange( args[1], offset, length, knownFile );
      }
      catch( ServerException ce )
      {
        // When no appender is attached directly to this logger, the stack trace also goes to
        // standard error before the fatal log call.
        if( !logger.getAllAppenders().hasMoreElements() )
        {
          ce.printStackTrace();
        }
        logger.fatal( ce.getMessage(), ce );
        System.exit( 1 );
      }
    } else
    if( ( driver.properties.getProperty( strings[36] ) != null ) )
    {
      String[] args;

      // Verify branch: only args[1], the file to check, is used.
      args = command.getArgs();
      try
      {
        driver.configureBufferSize();
      }
      catch( FileLayerException fle )
      {
        logger.fatal( fle.getMessage() );
        System.exit( 1 );
      }

      if( args.length < 2 )
      {
        System.err.println( strings[85] );
        System.exit( 1 );
      }
      System.out.println( strings[78] + args[1] + "" );
      try
      {
        driver.runVerifyTask( args[1] );
      }
      catch( ServerException ce )
      {
        logger.fatal( ce.getMessage(), ce );
        System.exit( 1 );
      }
    } else
    if( ( driver.properties.getProperty( strings[60] ) != null ) )
    {
      String[] args;

      // Perform a group task
      args = command.getArgs();
      try
      {
        driver.configureBufferSize();
      }
      catch( FileLayerException fle )
      {
        logger.fatal( fle.getMessage() );
        System.exit( 1 );
      }

      // Verify the argument parameters
      if( args.length < 2 )
      {
        System.err.println( strings[74] );
        System.exit( 1 );
      }
      System.out.println( strings[78] + args[1] + "" );
      try
      {
        driver.runGroupTask( args[1] );
      }
      catch( ServerException ce )
      {
        logger.fatal( ce.getMessage(), ce );
        System.exit( 1 );
      }
    } else
    if( ( driver.properties.getProperty( strings[50] ) != null ) )
    {
      String[] args;
      int      freeSpaceBlocks;
      int      totalFsBlocks;
      int      desiredBlocks;

      freeSpaceBlocks = 0;
      totalFsBlocks = 0;
      desiredBlocks = 0;
      // Block-group branch: needs 5 entries, namely three counts at args[1] to args[3] and the
      // output file at args[4].
      args = command.getArgs();
      try
      {
        driver.configureBufferSize();
      }
      catch( FileLayerException fle )
      {
        logger.fatal( fle.getMessage() );
        System.exit( 1 );
      }

      // Verify the argument parameters
      if( args.length < 5 )
      {
        System.err.println( strings[86] );
        System.exit( 1 );
      }
      try
      {
        try
        {
          // Init free space blocks, total blocks, desired blocks
          freeSpaceBlocks = Integer.parseInt( args[1] );
          // For example, [x, 1000, 5000, 64, g] calls runBlockTask(1000, 5000, 64, "g"); any
          // non-numeric count becomes a ServerException with strings[83].
          totalFsBlocks = Integer.parseInt( args[2] );
          desiredBlocks =   Integer.parseInt( args[3] );
        }
        catch( NumberFormatException nfe )
        {
          throw new ServerException( strings[83], nfe );
        }

        System.out.println( strings[81] + freeSpaceBlocks +
                            strings[75] + totalFsBlocks +
                            strings[91] + desiredBlocks +
                            strings[88] + args[4] + "" );
        driver.runBlockTask( freeSpaceBlocks, totalFsBlocks,
                             desiredBlocks, args[4] );
      }
      catch( ServerException ce )
      {
        logger.fatal( ce.getMessage(), ce );
        System.exit( 1 );
      }
    } else
    if( ( driver.properties.getProperty( strings[52] ) != null ) )
    {
      try
      {
        String[] args;
        long    offset;
        long    length;

        // Same defaults and the same optional offset and length parsing as the file-read branch,
        // but the result goes to runFileRange, without knownRun.
        offset    = -1L;
        length    = -1L;

        // Init vars
        args = command.getArgs();
        try
        {
          driver.configureBufferSize();
        }
        catch( FileLayerException fle )
        {
          logger.fatal( fle.getMessage() );
          System.exit( 1 );
        }

        if( args.length < 2 )
          throw new ServerException( strings[82] );

        // Read the optional offset and length
        if( args.length > 2 )
        {
          try
          {
            offset = Long.parseLong( args[2] );
            if( args.length > 3 )
            {
              length = Long.parseLong( args[3] );
            }
          }
          catch( NumberFormatException nfe )
          {
            throw new ServerException( strings[97], nfe );
          }
        }

        System.out.println( strings[78] + args[1] + "" );
        driver.runFileRange( args[1], offset, length );
      }
      catch( ServerException ce )
      {
        logger.fatal( ce.getMessage(), ce );
        System.exit( 1 );
      }
    } else
    if( ( driver.properties.getProperty( strings[42] ) != null ) )
    {
      String[] args;
      int      length;

      // Key-generation branch: the length stays 0, and so selects the default key size, unless
      // args[2] is given.
      length = 0;
      args = command.getArgs();
      try
      {
        driver.configureBufferSize();
      }
      catch( FileLayerException fle )
      {
        logger.fatal( fle.getMessage() );
        System.exit( 1 );
      }

      // Verify the arguments
      if( args.length < 2 )
      {
        System.err.println( strings[96] );
        System.exit( 1 );
      }
      System.out.println( strings[77] + args[1] + "" );
      if( args.length > 2 )
      {
        // This parse is not inside a try, unlike the other numeric arguments in main.
        length = Integer.parseInt( args[2] );
      }
      try
      {
        driver.generateKeyFile( args[1], length );
      }
      catch( ServerException ce )
      {
        logger.fatal( ce.getMessage(), ce );
        System.exit( 1 );
      }
    } else
    if( ( driver.properties.getProperty( strings[64] ) != null ) )
    {
      String[] args;

      // Branch for encryptKeyFile: args[1], args[2] and args[3] are the input file, the output
      // file and the password, so 4 entries are needed.
      args = command.getArgs();
      try
      {
        driver.configureBufferSize();
      }
      catch( FileLayerException fle )
      {
        logger.fatal( fle.getMessage() );
        System.exit( 1 );
      }

      //
      // Perform an encryptKeyFile
      //
      if( args.length < 4 )
      {
        System.err.println( strings[49] );
        System.exit( 1 );
      }
      System.out.println( strings[78] + args[1] + strings[92] +
                          args[2] + "" );
      try
      {
        driver.encryptKeyFile( args[1], args[2], args[3] );
      }
      catch( ServerException ce )
      {
        logger.fatal( ce.getMessage(), ce );
        System.exit( 1 );
      }
    } else
    if( ( driver.properties.getProperty( strings[62] ) != null ) )
    {
      String[] args;

      // Branch for decryptKeyFile: same argument layout as the encryptKeyFile branch, with the
      // input holding encrypted bytes.
      args = command.getArgs();
      try
      {
        driver.configureBufferSize();
      }
      catch( FileLayerException fle )
      {
        logger.fatal( fle.getMessage() );
        System.exit( 1 );
      }

      //
      // Perform a decryptKeyFile
      //
      if( args.length < 4 )
      {
        System.err.println( strings[89] );
        System.exit( 1 );
      }
      System.out.println( strings[78] + args[1] + strings[92] +
                          args[2] + "" );
      try
      {
        driver.decryptKeyFile( args[1], args[2], args[3] );
      }
      catch( ServerException ce )
      {
        logger.fatal( ce.getMessage(), ce );
        System.exit( 1 );
      }
    } else
    if( ( driver.properties.getProperty( strings[54] ) != null ) )
    {
      String[] args;

      // Branch for exportPublicKey: args[1] is the key-pair location and args[2] the output file.
      args = command.getArgs();
      try
      {
        driver.configureBufferSize();
      }
      catch( FileLayerException fle )
      {
        logger.fatal( fle.getMessage() );
        System.exit( 1 );
      }

      //
      // Perform an exportPublicKey
      //
      if( args.length < 3 )
      {
        System.err.println( strings[37] );
        System.exit( 1 );
      }
      System.out.println( strings[78] + args[1] + strings[92] +
                          args[2] + "" );
      try
      {
        driver.exportPublicKey( args[1], args[2] );
      }
      catch( ServerException ce )
      {
        logger.fatal( ce.getMessage(), ce );
        System.exit( 1 );
      }
    } else
    if( ( driver.properties.getProperty( strings[58] ) != null ) )
    {
      String[] args;

      // Branch for exportEncodedPublicKey: args[1] is the output file, and the key-pair location
      // comes from the system property strings[30], checked below.
      args = command.getArgs();
      try
      {
        driver.configureBufferSize();
      }
      catch( FileLayerException fle )
      {
        logger.fatal( fle.getMessage() );
        System.exit( 1 );
      }

      //
      // Perform an exportEncodedPublicKey
      //
      if( args.length < 2 )
      {
        System.err.println( strings[96] );
        System.exit( 1 );
      }
      // Without strings[30] there is no pair to load, so the branch stops before calling
      // exportEncodedPublicKey.
      if( System.getProperty( strings[30] ) == null )
      {
        System.err.println( strings[93] );
        System.exit( 1 );
      }
      System.out.println( strings[77] + args[1] +
                          strings[87] +
                          System.getProperty( strings[30] ) +
                          strings[16] );
      try
      {
        driver.exportEncodedPublicKey
                                  ( System.getProperty( strings[30] ),
                                    args[1] );
      }
      catch( ServerException ce )
      {
        logger.fatal( ce.getMessage(), ce );
        System.exit( 1 );
      }
    } else
    if( ( driver.properties.getProperty( strings[35] ) != null ) )
    {
      String[] args;

      // Branch for printPrivateKey: args[1] is the password, and the key-pair location again comes
      // from strings[30].
      args = command.getArgs();
      try
      {
        driver.configureBufferSize();
      }
      catch( FileLayerException fle )
      {
        logger.fatal( fle.getMessage() );
        System.exit( 1 );
      }

      //
      // Perform a printPrivateKey
      //
      if( args.length < 2 )
      {
        System.err.println( strings[76] );
        System.exit( 1 );
      }
      if( System.getProperty( strings[30] ) == null )
      {
        System.err.println( strings[93] );
        System.exit( 1 );
      }
      System.out.println( strings[78] + args[1] +
                          strings[87] +
                          System.getProperty( strings[30] ) +
                          strings[16] );
      try
      {
        driver.printPrivateKey( System.getProperty( strings[30] ),
                                args[1] );
      }
      catch( ServerException ce )
      {
        logger.fatal( ce.getMessage(), ce );
        System.exit( 1 );
      }
    } else
    {
       // No selector property was set: a message is printed and the run still ends with status 0.
       System.err.println( strings[94] );
    }

    // Reached after every branch that did not already exit with status 1.
    System.exit( 0 );
  }
  /**
   * Builds four log4j settings, with keys and values taken from the string table, and applies
   * them; main calls this before anything else logs.
   */
  private static void configureLogging() {
     Properties properties = new Properties();
     properties.setProperty(strings[7], strings[8]);
     properties.setProperty(strings[3], strings[2]);
     properties.setProperty(strings[1], strings[5]);
     properties.setProperty(strings[4], strings[6]);
     PropertyConfigurator.configure(properties);
  }

}
