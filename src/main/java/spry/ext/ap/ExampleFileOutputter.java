/*
 * Polls a directory for STDF files and reads each new file once through StdfReader. For every file
 * it writes a matching CSV file in the output directory, with one line per tested part. The reader
 * calls processRecord for each record. MIR and SDR records fill the lot fields, PIR opens a Part
 * for its head and site, and failing PTRs attach to that Part. PRR closes the Part into a pending
 * list, which considerWriting flushes in batches, and finish flushes the rest. readFile resets the
 * shared per-file state (reader, lotInfo, prefixStr, currentParts, output), so files are processed
 * one after another on the calling thread.
 */
package spry.ext.ap;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfReader;
import spry.stdf.StdfFileFilter;

/**
 * This is just an example of how to read STDF records from a STDF
 * file and write them out as CSV.
 */
public class ExampleFileOutputter implements RecordUser {
  
  /** 
   * API key passed to the STDF reader.
   */
  private final static BigInteger trialApiKey = new BigInteger("0");
  
  StdfReader reader = null;
  File stdfDir;
  File outputDir;
  LotInfo lotInfo;
  BufferedWriter output;
  
  /**
   * Time when the current file started being read; each CSV line reports part end minus this
   * value.
   */
  private long start;
  
  /**
   * Creates the output directory if needed and starts watching
   * the STDF directory.
   */
  public ExampleFileOutputter(String dir, String outputDirName) throws IOException {
    stdfDir = new File(dir);
    outputDir = new File(outputDirName);
    // mkdir creates only the last directory level, so the parent of the output directory must
    // already exist.
    if( !outputDir.exists() ) {
      outputDir.mkdir();
    }
    
    if( stdfDir.exists() ) {
      watchDir();
    }
    else {
      System.out.println("Directory " + dir + " does not exist");
    }
  }
  
  public void run() {
    watchDir();
  }
  
  /**
   * Watch a directory for STDF file changes.
   */
  private void watchDir() {
    try {      
      StdfFileFilter filter = new StdfFileFilter();
      // Holds every file already attempted, including ones that threw, so each path is read at
      // most once per process.
      Set<File> readFiles = new TreeSet<File>();
        
      while( true ) {
        boolean foundFile = false;
        lotInfo = null;

        // listFiles returns null when stdfDir is not a readable directory, which the null check
        // below tolerates.
        File[] children = stdfDir.listFiles( filter );

        if( children != null ) {
          for( int i=0; i<children.length; ++i ) {
            if( !readFiles.contains( children[i]) ) {
              try {
                readFile( children[i] );
              }
              catch( Throwable t ) {
                t.printStackTrace();
              }
              // Recorded after the attempt whatever its outcome, so a file that failed to parse is
              // not retried on later polls.
              readFiles.add( children[i] );
              foundFile = true;
            }
          }
        }

        // The loop sleeps only after a poll with no new files, so a batch of new files is handled
        // back to back.
        if( !foundFile ) {
          try {
            Thread.sleep( 2000 );
          }
          catch( InterruptedException ie ) {
          }
        }
      }
    }
    catch( Throwable t ) {
      t.printStackTrace();
    }
  }
  
  /**
   * Sets up fresh reader and lot state, parses the whole file synchronously, and closes the stream
   * and the CSV writer after parsing returns.
   */
  private void readFile( File f ) throws Exception {
    start = System.currentTimeMillis();
    
    reader = new StdfReader();
    lotInfo = new LotInfo();
    prefixStr = null;
    // Indexed by head number, then site number; STDF stores both as one unsigned byte, so 256
    // covers every value.
    currentParts = new Part[256][256];
    reader.addRecordUser( this );
    StdfReader.setApiKey( trialApiKey );
    
    DataFile df = new DataFile( f );    
    
    InputStream stream = new BufferedInputStream( new FileInputStream( f ) ); 
    
    File outputFile = new File(outputDir, f.getName()+".csv" ); 
    output = new BufferedWriter( new FileWriter( outputFile ) );
    
    
    // processRecord and the writes it triggers happen inside this call, so output must stay open
    // until it returns.
    reader.readFile( stream, df );
    stream.close();
    output.close();

    System.out.println("Wrote " + outputFile.getAbsolutePath() );
  }
      
  /**
   * For every record you read you get this callback
   * 
   * This is an implementation of RecordUser, you get the record in base form
   * which is DataRecord.  If you want to do something specific with the record
   * then test it's type and cast it.
   * 
   * StdfReader creates each record type as a class.
   * 
   * @param record The record you read, the base type is DataRecord.
   */
  @Override
  public void processRecord( DataRecord record, long offset ) {
    if( record instanceof PIR) {
      long ts = System.currentTimeMillis();
      PIR pir = (PIR)record;
      
      Part newPart = new Part();
      // A later PIR on the same head and site replaces the earlier Part, and a Part that never got
      // its PRR is dropped.
      currentParts[pir.getHead_num()][ pir.getSite_num() ] = newPart;
      newPart.head = pir.getHead_num();
      newPart.site = pir.getSite_num();
      newPart.partStart = ts;
    }
    else if( record instanceof PRR ) {
      long ts = System.currentTimeMillis();
      PRR prr = (PRR)record;
      
      Part part = currentParts[ prr.getHead_num()][ prr.getSite_num() ];
      // A PRR with no preceding PIR for its head and site is ignored.
      if( part != null ) {
        part.partEnd = ts;
        part.bin = prr.getHard_bin();
        part.xLoc = prr.getX_coord();
        part.yLoc = prr.getY_coord();
        // In STDF, -32768 marks a missing X coordinate. For example, xLoc 12 switches the file to
        // the probe layout for all later lines, while -32768 leaves it unchanged.
        if( !lotInfo.useX && part.xLoc > -32768  ) {
          lotInfo.useX = true;
          System.out.println("Set useX true for " + part.xLoc);
        }
        lotInfo.parts.add( part );
        
        try {
          considerWriting();
        }
        catch( Throwable t ) {
          t.printStackTrace();
        }
      }
      
    }
    
    else if (record instanceof MIR ) {
      MIR mir =(MIR)record;
      
      // These values are frozen into prefixStr at the first write, so a MIR that arrives later
      // does not change the output.
      lotInfo.program = mir.getJob_nam();
      lotInfo.lotid = mir.getLot_id();
      lotInfo.flowid = mir.getFlow_id();
      lotInfo.tester = mir.getNode_nam();
      lotInfo.temp = mir.getTst_temp();
      lotInfo.testCode = mir.getTest_cod();
      lotInfo.testMode = mir.getMode_cod();
      lotInfo.subLot = mir.getSblot_id();

    }
    
    else if( record instanceof SDR ) {
      SDR sdr = (SDR)record;
      
      lotInfo.handler = sdr.getHand_id();
    }
    
    /**
     * This record is actually not required for this test, it is
     * here only as example code
     */
    else if( record instanceof PTR ) {
      PTR ptr = (PTR) record;
      if( ptr.isFailed() && !ptr.isFailedInvalid() ) {
        Part part = currentParts[ptr.getHead_num()][ ptr.getSite_num() ];
        if( part != null ) {
          part.failedTests.add( ptr );
        }
      }
    }
  }

  private void considerWriting() throws IOException {
    // The first five finished parts are held back; the sixth makes size 6 > 5 and all six are
    // written. After that, startedWriting makes every later PRR write its part at once. Holding
    // back gives MIR, SDR and the first coordinates time to arrive before the layout and prefix
    // are fixed.
    if( lotInfo.startedWriting || lotInfo.parts.size() > 5 ) {
      if( prefixStr == null ) {
        makePrefixStr();
      }
      
      if( lotInfo.useX ) {
        writeProbe();
      }
      else {
        writeTest();
      }
      
      lotInfo.startedWriting = true;
      
      // Clearing prevents the same parts from being written again on the next flush.
      lotInfo.parts.clear();
    }
  }
  
  /**
   * This is the callback for when the STDF file has ended,
   * the parts still held are written
   */
  @Override
  public void finish() {
    // Forcing this flag makes considerWriting flush a remainder of five or fewer parts that never
    // reached the threshold.
    lotInfo.startedWriting = true;
    try {
      considerWriting();
    }
    catch( Throwable t ) {
      t.printStackTrace();
    }
  }
  
  
  /********************************  OUTPUT ***********************************/
  String prefixStr = null;
  
  private void writeProbe() throws IOException {
    
    for( int i=0; i<lotInfo.parts.size(); ++i ) {
      Part part = lotInfo.parts.get( i );
      
      StringBuilder sb = new StringBuilder();
      // Columns are the fixed ip, then the nine lot fields (each already followed by a comma),
      // then the formatted start time. Next come the part's duration in milliseconds and the
      // milliseconds since the file started.
      sb.append( ip ).append(",").append( prefixStr ).append( dateFormat.format( part.partStart ) ).append(",");
      sb.append( part.partEnd-part.partStart ).append(",").append( part.partEnd-start );
      sb.append( ",8,NONE,NONE," ).append(part.xLoc).append(",").append(part.yLoc);
      
      // Each site slot is "bin,x,y". For site 2 this gives two filler groups, then the part's own
      // group, then six more for postSite 2 through 7.
      for( int preSite=0; preSite<part.site; ++preSite ) {
        sb.append(",0,x,y");
      }
      // The part's own slot holds its hard bin followed by the literal text x,y; the real
      // coordinates were already written above.
      sb.append(",").append(part.bin).append(",").append("x,y");
      
      for( int postSite=part.site; postSite<8; ++postSite ) {
        sb.append( ",0,x,y" );
      }
      
      output.write( sb.toString() );
      output.newLine();
    }
  }
  
  private void writeTest() throws IOException {
    for( int i=0; i<lotInfo.parts.size(); ++i ) {
      Part part = lotInfo.parts.get( i );
      
      StringBuilder sb = new StringBuilder();
      sb.append( ip ).append(",").append( prefixStr ).append( dateFormat.format( part.partStart ) ).append(",");
      sb.append( part.partEnd-part.partStart ).append(",").append( part.partEnd-start );
      sb.append( ",8,NONE,NONE" );
      
      // Same slot scheme as writeProbe, with one bin column per slot and no coordinates. For site
      // 0 the part's bin comes first, followed by eight zeros.
      for( int preSite=0; preSite<part.site; ++preSite ) {
        sb.append(",0");
      }
      sb.append(",").append(part.bin);
      
      for( int postSite=part.site; postSite<8; ++postSite ) {
        sb.append( ",0" );
      }
      
      output.write( sb.toString() );
      output.newLine();
    }
  }
  
  /**
   * A null value still yields its trailing comma, so the column count stays fixed when a MIR or
   * SDR field is missing.
   */
  private void addValue( String value, StringBuilder sb ) {
    if( value != null ) {
      sb.append( value );
    }
    sb.append(",");
  }
  
  /**
   * Built once per file from whatever lot fields are set at the first flush, in this fixed column
   * order.
   */
  private void makePrefixStr() {
    StringBuilder sb = new StringBuilder();
    addValue( lotInfo.program, sb );
    addValue( lotInfo.lotid, sb );
    addValue( lotInfo.flowid, sb );
    addValue( lotInfo.tester, sb );
    addValue( lotInfo.temp, sb );
    addValue( lotInfo.handler, sb );
    addValue( lotInfo.testCode, sb );
    addValue( lotInfo.testMode, sb );
    addValue( lotInfo.subLot, sb );
    
    prefixStr = sb.toString();
  }
  
  public static void main( String[] args ) {
    
    // The first argument is the directory to watch and the second is where the CSV files go.
    if( args.length < 2 ) {
      System.out.println("Usage ExampleFileOutputter <stdf directory> <output directory");
      System.exit( 1 );
    }
    
    try {
      ExampleFileOutputter pfo = new ExampleFileOutputter( args[0], args[1] );
      pfo.run();
    }
    catch( Throwable t ) {
      t.printStackTrace();
    }
  }
  
  /**
   * Shared static formatter, used only from the polling thread, which formats in the default time
   * zone with milliseconds.
   */
  private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH::mm:ss:SSS");
  private static String ip = "192.168.0.1";
  
   /**
    * Holds the part currently open between PIR and PRR for each head and site; it is replaced for
    * every file.
    */
   Part[][] currentParts;
  
  class Part {
    long partStart;
    long partEnd;
    short head;
    short site;
    int bin;
    
    int xLoc;
    int yLoc;
    
    /**
     * Filled only with PTRs that failed and whose fail flag is valid; no CSV column reads this
     * list.
     */
    List<PTR> failedTests = new ArrayList<PTR>();
    
  }
  
  /**
   * Lot-level header values plus the list of finished parts awaiting output. useX picks the CSV
   * layout and startedWriting turns batching off.
   */
  private class LotInfo {
    String program;
    String lotid;
    String flowid;
    String tester;
    String temp;
    String handler;
    String testCode;
    String testMode;
    String subLot;
    
    List<Part> parts = new ArrayList<Part>();
    
    boolean useX = false;
    boolean startedWriting = false;
  }
}
