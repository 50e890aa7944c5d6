import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.awt.PSurfaceAWT;
import processing.core.PApplet;
import processing.data.JSONObject;
import processing.event.MouseEvent;

// Runs the real sketch against the TNC stand-in (stubs/AgwEngine.java) and talks AGW frames to both.
public class BBSHUBv423Test {
  static final String PROMPT = "ENTER COMMAND: B,K,L,R,S or Help >\r" ;
  static final int TIMEOUT = 15000 ;

  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder() ;
  static Process engine ;
  static int tncPort ;
  static int hubPort ;
  static File hubDir ;
  static ScreenSketch hub ;

  // the sketch as it runs, keeping the text that each frame of the window draws
  public static class ScreenSketch extends BBSHUBv423 {
    volatile String screen = "" ;
    StringBuilder drawing = new StringBuilder() ;
    public void draw() {
      drawing = new StringBuilder() ;
      super.draw() ;
      screen = drawing.toString() ;
    }
    public void text( String str, float x, float y ) {
      drawing.append( str ).append( '\n' ) ;
      super.text( str, x, y ) ;
    }
    public void text( int num, float x, float y ) {
      text( "" + num, x, y ) ;
    }
  }

  @BeforeClass public static void startEngineAndHub() throws Exception {
    tncPort = freePort() ;
    engine = new ProcessBuilder( "java", "stubs/AgwEngine.java", "" + tncPort )
      .redirectErrorStream( true ).redirectOutput( new File( "target/agw-engine.log" ) ).start() ;
    waitFor( "the TNC stand-in to listen", () -> {
      try ( Socket s = new Socket( "127.0.0.1", tncPort ) ) { return true ; } catch ( IOException e ) { return false ; }
    } ) ;
    hubPort = freePort() ;
    hubDir = tmp.newFolder() ;
    hub = startHub( hubDir, hubPort, "N0ABC-2", "" ) ;
  }

  @AfterClass public static void stopEngine() {
    engine.destroy() ;
  }

  @Test public void startOpensWindowListensAndRegistersBbsCall() throws Exception {
    Frame frame = ((PSurfaceAWT.SmoothCanvas) hub.getSurface().getNative()).getFrame() ;
    assertEquals( "BBSHUB (ver 0.423)", frame.getTitle() ) ;
    assertEquals( 320, hub.width ) ;
    assertEquals( 320, hub.height ) ;
    assertTrue( hub.screen.contains( "STATUS: CONNECTED" ) ) ;
    try ( Station other = new Station( tncPort, "N0ABC-2" ) ) {
      assertFalse( "the hub holds its BBS call at the TNC", other.register() ) ;
    }
  }

  // no TNC, and a BBSCALL over 9 characters
  @Test public void startWithoutTncWarnsAndShowsNotConnected() throws Exception {
    ScreenSketch lone = startHub( tmp.newFolder(), freePort(), "n0abcdefghij", "", freePort(),
      "WARNING: BBSCALL TRUNCATED", "Error: while connecting to Packet Modem" ) ;
    assertEquals( "N0ABCDEFG", lone.myBBS.BBSCallSign ) ;
    waitFor( "the screen", () -> lone.screen.contains( "ERROR: NOT CONNECTED" ) ) ;
  }

  @Test public void settingsChangeWelcomePromptConnectFrameAndLog() throws Exception {
    File dir = tmp.newFolder() ;
    int port = freePort() ;
    PrintStream out = System.out ;
    try {
      startHub( dir, port, "n0xyz-1", ",\"BBSPREFIX\":\"TST\",\"BBSPROMPT\":\"CMD>\",\"SENDCONNECT\":true,\"LOGGING\":true" ) ;
    } finally {
      System.setOut( out ) ;
    }
    File[] logs = new File( dir, "log" ).listFiles() ;
    assertEquals( 1, logs.length ) ;
    assertTrue( logs[0].getName().matches( "bbshub_\\d{8}_\\d{6}\\.log" ) ) ;
    assertTrue( new String( Files.readAllBytes( logs[0].toPath() ) ).contains( "starting BBS" ) ) ;
    try ( Station st = new Station( port, "N2SET" ) ) {
      st.bbs = "N0XYZ-1" ;
      assertTrue( st.register() ) ;
      st.send( 'C', st.bbs, "" ) ;
      assertEquals( "*** CONNECTED To Station N0XYZ-1\r", st.frame( "C N0XYZ-1>N2SET" ) ) ;
      assertEquals( "[TST-BBSHUBv0.001]\rWelcome To 'BBSHUB' Software PBBS\rCMD>\r", st.until( "CMD>\r" ) ) ;
    }
  }

  @Test public void localProgramsReachTncStationsAndEachOther() throws Exception {
    try ( Station a = new Station( hubPort, "N3AAA" ) ; Station b = new Station( hubPort, "N3BBB" ) ;
          Station air = new Station( tncPort, "N3AIR" ) ) {
      assertTrue( "the TNC's answer comes back to the program", a.register() ) ;
      assertTrue( b.register() ) ;
      assertTrue( air.register() ) ;
      a.send( 'C', "N3AIR", "" ) ;
      assertEquals( "*** CONNECTED To Station N3AAA\r", air.frame( "C N3AAA>N3AIR" ) ) ;
      assertEquals( "*** CONNECTED With Station N3AIR\r", a.frame( "C N3AIR>N3AAA" ) ) ;
      air.send( 'D', "N3AAA", "from the air\r" ) ;
      a.until( "from the air\r" ) ;
      a.send( 'D', "N3AIR", "to the air\r" ) ;
      air.until( "to the air\r" ) ;
      a.send( 'D', "N3BBB", "next door\r" ) ;
      assertEquals( "next door\r", b.frame( "D N3AAA>N3BBB" ) ) ;
    }
  }

  @Test public void programThatDisconnectsIsUnregisteredAtTnc() throws Exception {
    try ( Station air = new Station( tncPort, "N3UUU" ) ) {
      try ( Station a = new Station( hubPort, "N3UUU" ) ) {
        assertTrue( a.register() ) ;
        assertFalse( air.register() ) ;
      }
      waitFor( "the hub to unregister N3UUU", () -> {
        try { return air.register() ; } catch ( IOException e ) { throw new RuntimeException( e ) ; }
      } ) ;
    }
  }

  @Test public void localProgramBbsSession() throws Exception {
    try ( Station st = local( "N4AAA" ) ) {
      st.send( 'C', st.bbs, "" ) ;
      assertEquals( "[BBSHUBv0.001]\rWelcome To 'BBSHUB' Software PBBS\r" + PROMPT, st.until( PROMPT ) ) ;
      st.send( 'v', st.bbs, "" ) ;
      assertEquals( PROMPT, st.until( PROMPT ) ) ;
      st.send( 'd', st.bbs, "" ) ;
      assertEquals( "*** DISCONNECTED From Station N4AAA\r", st.frame( "d N0ABC-2>N4AAA" ) ) ;
    }
  }

  @Test public void stationOnTheAirBbsSession() throws Exception {
    try ( Station st = new Station( tncPort, "N5AIR" ) ) {
      assertTrue( st.register() ) ;
      st.send( 'C', st.bbs, "" ) ;
      assertTrue( st.until( PROMPT ).contains( "Welcome To 'BBSHUB'" ) ) ;
      assertTrue( st.bbs( "H" ).startsWith( "BBS Commands:\rB             Disconnect from PBBS\r" ) ) ;
      assertEquals( PROMPT, st.bbs( "NOSUCH" ) ) ;
      st.send( 'D', st.bbs, "B\r" ) ;
      assertEquals( "*** DISCONNECTED From Station N0ABC-2\r", st.frame( "d N0ABC-2>N5AIR" ) ) ;
    }
  }

  @Test public void sendStoresPrivateAndBulletinMessages() throws Exception {
    try ( Station st = session( "N7AAA" ) ) {
      sendMessage( st, "SP n7bbb", "private 7", "line one\rline two" ) ;
      sendMessage( st, "SB ALL", "bulletin 7", "all of you" ) ;
    }
    JSONObject db = messages( hubDir ) ;
    int n = msgNum( hubDir, "private 7" ) ;
    JSONObject msg = db.getJSONObject( "" + n ) ;
    assertEquals( "PN", msg.getString( "st" ) ) ;
    assertEquals( "N7BBB", msg.getString( "to" ) ) ;
    assertEquals( "N7AAA", msg.getString( "fr" ) ) ;
    assertEquals( "line one\rline two\r", new String( Files.readAllBytes( new File( hubDir, "data/msg" + n + ".txt" ).toPath() ) ) ) ;
    assertEquals( "B", db.getJSONObject( "" + msgNum( hubDir, "bulletin 7" ) ).getString( "st" ) ) ;
    assertTrue( db.getJSONObject( "0" ).getInt( "LASTMSGNUM" ) >= n + 1 ) ;
  }

  // each entry step of a new message
  @Test public void messageEntryAsksAgainUntilValidAndEndsOnCtrlZ() throws Exception {
    try ( Station st = session( "N7CCC" ) ) {
      assertEquals( "Enter Callsign: ", st.say( "S", "Enter Callsign: " ) ) ;
      st.say( "", "Enter Callsign: " ) ;
      st.say( "N7TOOLONG", "Enter Callsign: " ) ;
      st.say( "N7DDDDDD", "Enter Subject: " ) ;
      st.say( " ", "Enter Subject: " ) ;
      st.say( "ctrl z", "End With '/EX' On A Line By Itself\r" ) ;
      assertEquals( "Message Saved\r" + PROMPT, st.bbs( "body\r\u001A" ) ) ;
    }
    assertEquals( "N7DDDDDD", messages( hubDir ).getJSONObject( "" + msgNum( hubDir, "ctrl z" ) ).getString( "to" ) ) ;
  }

  @Test public void listsShowTheirOwnMessages() throws Exception {
    try ( Station me = session( "N8ME" ) ; Station other = session( "N8OTHER" ) ) {
      sendMessage( other, "S N8ME", "unread 8", "x" ) ;
      sendMessage( other, "S N8ME", "read 8", "x" ) ;
      sendMessage( other, "SB ALL", "bulletin 8", "x" ) ;
      sendMessage( other, "S N8THIRD", "not mine 8", "x" ) ;
      sendMessage( me, "S N8OTHER", "mine 8", "x" ) ;
      me.bbs( "R " + msgNum( hubDir, "read 8" ) ) ;
      String all = me.bbs( "L" ) ;
      assertTrue( all.startsWith( "\rMSG#  ST SIZE   TO        FROM      DATE                 SUBJECT\r" ) ) ;
      assertTrue( all.contains( String.format( "%-5s PN 2      N8ME      N8OTHER   ", msgNum( hubDir, "unread 8" ) ) ) ) ;
      assertSubjects( all, "unread 8,read 8,bulletin 8,mine 8", "not mine 8" ) ;
      assertSubjects( me.bbs( "LM" ), "unread 8", "read 8,bulletin 8,mine 8,not mine 8" ) ;
      assertSubjects( me.bbs( "LB" ), "bulletin 8", "unread 8,read 8,mine 8,not mine 8" ) ;
    }
  }

  @Test public void readShowsMessageAndMarksItRead() throws Exception {
    try ( Station me = session( "N9ME" ) ; Station other = session( "N9OTHER" ) ) {
      sendMessage( other, "S N9ME", "first 9", "body one" ) ;
      sendMessage( other, "S N9ME", "second 9", "body two" ) ;
      int n = msgNum( hubDir, "first 9" ) ;
      String msg = me.bbs( "R " + n ) ;
      assertTrue( msg.matches( "(?s)\rMSG#" + n + " \\S+ \\S+ FROM N9OTHER TO N9ME\rSUBJECT: first 9\rPATH: N0ABC-2\rbody one\r\r.*" ) ) ;
      assertEquals( "P", messages( hubDir ).getJSONObject( "" + n ).getString( "st" ) ) ;
      String mine = me.bbs( "RM" ) ;
      assertTrue( mine.contains( "body one\r" ) && mine.contains( "body two\r" ) ) ;
      assertEquals( "P", messages( hubDir ).getJSONObject( "" + msgNum( hubDir, "second 9" ) ).getString( "st" ) ) ;
    }
  }

  @Test public void deleteRemovesMineAndKillsMyReadOnes() throws Exception {
    try ( Station me = session( "N10ME" ) ; Station other = session( "N10OTHER" ) ) {
      sendMessage( other, "S N10ME", "gone 10", "x" ) ;
      sendMessage( other, "S N10ME", "read 10", "x" ) ;
      sendMessage( other, "S N10ME", "unread 10", "x" ) ;
      int n = msgNum( hubDir, "gone 10" ) ;
      assertTrue( me.bbs( "K " + n ).contains( "FROM N10OTHER TO N10ME\rMESSAGE DELETED\r" ) ) ;
      assertFalse( messages( hubDir ).hasKey( "" + n ) ) ;
      assertFalse( new File( hubDir, "data/msg" + n + ".txt" ).exists() ) ;
      int read = msgNum( hubDir, "read 10" ) ;
      me.bbs( "R " + read ) ;
      assertTrue( me.bbs( "KM" ).startsWith( "\rMSG#" + read + " " ) ) ;
      assertEquals( 0, msgNum( hubDir, "read 10" ) ) ;
      assertTrue( msgNum( hubDir, "unread 10" ) > 0 ) ;
    }
  }

  // who may read and delete, and numbers that are no message
  @Test public void readAndDeleteKeepToTheirOwnersAndRealNumbers() throws Exception {
    try ( Station me = session( "N11ME" ) ; Station other = session( "N11OTHER" ) ) {
      sendMessage( other, "S N11THIRD", "private 11", "x" ) ;
      sendMessage( other, "SB ALL", "bulletin 11", "for all" ) ;
      int n = msgNum( hubDir, "private 11" ) ;
      int all = msgNum( hubDir, "bulletin 11" ) ;
      assertEquals( "Cannot read message #" + n + "\r\r" + PROMPT, me.bbs( "R " + n ) ) ;
      assertEquals( "Cannot Deleted Message #" + n + "\r" + PROMPT, me.bbs( "K " + n ) ) ;
      assertTrue( me.bbs( "R " + all ).contains( "for all" ) ) ;
      assertEquals( "Cannot Deleted Message #" + all + "\r" + PROMPT, me.bbs( "K " + all ) ) ;
      assertEquals( "There is no message #0\r\r" + PROMPT, me.bbs( "R 0" ) ) ;
      assertEquals( "There is no message #0\r\r" + PROMPT, me.bbs( "R abc" ) ) ;
      assertEquals( "There is no message #0\r" + PROMPT, me.bbs( "K 0" ) ) ;
      assertEquals( "There is no message #99999\r" + PROMPT, me.bbs( "K 99999" ) ) ;
      assertTrue( other.bbs( "K " + n ).contains( "MESSAGE DELETED" ) ) ;
    }
  }

  @Test public void messagesLoadAfterRestartAndNumbersGoOn() throws Exception {
    try ( Station st = session( "N12ME" ) ) {
      sendMessage( st, "S N12YOU", "kept 12", "still here" ) ;
    }
    File dir = tmp.newFolder() ;
    copyFolder( new File( hubDir, "data" ), new File( dir, "data" ) ) ;
    int last = messages( dir ).getJSONObject( "0" ).getInt( "LASTMSGNUM" ) ;
    int port = freePort() ;
    startHub( dir, port, "N0ABC-3", "" ) ;
    try ( Station st = new Station( port, "N12YOU" ) ) {
      st.bbs = "N0ABC-3" ;
      st.register() ;
      st.send( 'C', st.bbs, "" ) ;
      st.until( PROMPT ) ;
      assertTrue( st.bbs( "R " + msgNum( dir, "kept 12" ) ).contains( "still here" ) ) ;
      sendMessage( st, "S N12ME", "new 12", "x" ) ;
    }
    assertEquals( last + 1, msgNum( dir, "new 12" ) ) ;
  }

  @Test public void rightClickCreatesFiveSampleMessages() throws Exception {
    int last = messages( hubDir ).getJSONObject( "0" ).getInt( "LASTMSGNUM" ) ;
    hub.postEvent( new MouseEvent( null, hub.millis(), MouseEvent.CLICK, 0, 10, 10, PApplet.RIGHT, 1 ) ) ;
    answerDialog( "Create Sample Messages?", JOptionPane.YES_OPTION ) ;
    int drawn = hub.frameCount ; // the sketch adds them before its next frame
    waitFor( "the hub to draw again", () -> hub.frameCount > drawn ) ;
    JSONObject db = messages( hubDir ) ;
    assertEquals( last + 5, db.getJSONObject( "0" ).getInt( "LASTMSGNUM" ) ) ;
    for ( int i = 1 ; i <= 5 ; i++ ) {
      assertEquals( "test " + i, db.getJSONObject( "" + (last + i) ).getString( "sb" ) ) ;
    }
  }

  @Test public void statusScreenShowsPortsCallsCountsAndConnections() throws Exception {
    try ( Station tnc = local( "N13TNC" ) ; Station bbs = session( "N13BBS" ) ) {
      sendMessage( bbs, "S N13TO", "count 13", "x" ) ;
      sendMessage( bbs, "S N13TO", "count 13 again", "x" ) ;
      waitFor( "the screen", () -> hub.screen.contains( "N13TO\n2\n" ) ) ;
      String screen = hub.screen ;
      assertTrue( screen.contains( "BBS Port:" + hubPort + "\nBBS Call: N0ABC-2\nN\nTNC Port:" + tncPort + "\nSTATUS: CONNECTED\n" ) ) ;
      assertTrue( screen.contains( "N13TNC\nConnected to TNC\n" ) ) ;
      assertTrue( screen.contains( "N13BBS\nConnected to BBS\n" ) ) ;
    }
  }

  // frames of any length, several in one read or one in several
  @Test public void framesSplitByTheirLengthWhenSeveralComeInOneRead() throws Exception {
    String line = new String( new char[300] ).replace( '\0', 'a' ) ;
    try ( Station st = session( "N14ME" ) ) {
      ByteArrayOutputStream frames = new ByteArrayOutputStream() ;
      frames.write( st.frameBytes( 'D', st.bbs, "S N14YOU\r" ) ) ;
      frames.write( st.frameBytes( 'D', st.bbs, "long 14\r" ) ) ;
      frames.write( st.frameBytes( 'D', st.bbs, line + "\r/EX\r" ) ) ;
      st.sock.getOutputStream().write( frames.toByteArray() ) ;
      assertTrue( st.until( PROMPT ).contains( "Message Saved" ) ) ;
      assertTrue( st.bbs( "R " + msgNum( hubDir, "long 14" ) ).contains( line + "\r" ) ) ;
      // a frame that comes in pieces, one shorter than a header and one cut in its data, waits for the rest
      byte[] frame = st.frameBytes( 'D', st.bbs, "R " + msgNum( hubDir, "long 14" ) + "\r" ) ;
      for ( int[] cut : new int[][] { { 0, 10 }, { 10, 38 }, { 38, frame.length } } ) {
        int drawn = hub.frameCount ;
        st.sock.getOutputStream().write( frame, cut[0], cut[1] - cut[0] ) ;
        waitFor( "the hub to read a piece", () -> hub.frameCount > drawn + 5 ) ;
      }
      assertTrue( st.until( PROMPT ).contains( line + "\r" ) ) ;
    }
  }

  //============================================================
  // helpers
  //============================================================

  static ScreenSketch startHub( File dir, int port, String call, String settings ) throws Exception {
    return startHub( dir, port, call, settings, tncPort ) ;
  }

  // writes config.txt, starts the sketch there and answers the dialogs it is to show
  static ScreenSketch startHub( File dir, int port, String call, String settings, int tnc, String... dialogs ) throws Exception {
    String config = "{\"HUBPORT\":\"" + port + "\",\"TNCIP\":\"127.0.0.1\",\"TNCPORT\":\"" + tnc + "\",\"BBSCALL\":\"" + call + "\"" + settings + "}" ;
    Files.write( new File( dir, "config.txt" ).toPath(), config.getBytes() ) ;
    ScreenSketch sketch = new ScreenSketch() ;
    PApplet.runSketch( new String[] { "--sketch-path=" + dir, "BBSHUBv423" }, sketch ) ;
    for ( String text : dialogs ) answerDialog( text, JOptionPane.OK_OPTION ) ;
    waitFor( "the window", () -> sketch.screen.contains( "BBS Call:" ) ) ;
    return sketch ;
  }

  // answers the modal dialog that shows this text, until it closes (a dialog just shown resets its answer)
  static void answerDialog( String text, int answer ) {
    int[] polls = { 0 } ;
    waitFor( "a dialog: " + text, () -> {
      for ( Window w : Window.getWindows() ) {
        if ( w instanceof JDialog && w.isShowing() ) {
          JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent( 0 ) ;
          if ( ("" + pane.getMessage()).contains( text ) ) {
            if ( polls[0]++ > 0 ) SwingUtilities.invokeLater( () -> pane.setValue( answer ) ) ;
            return false ;
          }
        }
      }
      return polls[0] > 1 ;
    } ) ;
  }

  static void waitFor( String what, BooleanSupplier cond ) {
    long end = System.currentTimeMillis() + TIMEOUT ;
    while ( !cond.getAsBoolean() ) {
      if ( System.currentTimeMillis() > end ) fail( "timed out waiting for " + what ) ;
      try { Thread.sleep( 50 ) ; } catch ( InterruptedException e ) { throw new RuntimeException( e ) ; }
    }
  }

  static int freePort() throws IOException {
    try ( ServerSocket s = new ServerSocket( 0 ) ) { return s.getLocalPort() ; }
  }

  static void copyFolder( File from, File to ) throws IOException {
    to.mkdirs() ;
    for ( File f : from.listFiles() ) Files.copy( f.toPath(), new File( to, f.getName() ).toPath() ) ;
  }

  static JSONObject messages( File dir ) {
    return PApplet.loadJSONObject( new File( dir, "data/messages.json" ) ) ;
  }

  // number of the message with this subject, 0 when there is none
  static int msgNum( File dir, String subject ) {
    JSONObject db = messages( dir ) ;
    for ( Object k : db.keys() ) {
      if ( subject.equals( db.getJSONObject( (String) k ).getString( "sb" ) ) ) return Integer.parseInt( (String) k ) ;
    }
    return 0 ;
  }

  static void assertSubjects( String list, String shown, String hidden ) {
    for ( String s : shown.split( "," ) ) assertTrue( s + " in " + list, list.contains( "  " + s + "\r" ) ) ;
    for ( String s : hidden.split( "," ) ) assertFalse( s + " in " + list, list.contains( "  " + s + "\r" ) ) ;
  }

  // a local program registered through the hub
  static Station local( String call ) throws IOException {
    Station st = new Station( hubPort, call ) ;
    assertTrue( st.register() ) ;
    return st ;
  }

  // a local program registered through the hub, in a BBS session
  static Station session( String call ) throws IOException {
    Station st = local( call ) ;
    st.send( 'C', st.bbs, "" ) ;
    st.until( PROMPT ) ;
    return st ;
  }

  // in a BBS session: S/SP/SB line, subject, then the body ended by /EX
  static void sendMessage( Station st, String cmd, String subject, String body ) throws IOException {
    st.say( cmd, "Enter Subject: " ) ;
    st.say( subject, "On A Line By Itself\r" ) ;
    assertEquals( "Message Saved\r" + PROMPT, st.bbs( body + "\r/EX" ) ) ;
  }

  // an AGW client: a program on the hub's port, or a station on the stand-in's channel
  static class Station implements AutoCloseable {
    final String call ;
    final Socket sock ;
    final DataInputStream in ;
    String bbs = "N0ABC-2" ;
    StringBuilder text = new StringBuilder() ; // data of the frames read and not yet taken by until()

    Station( int port, String call ) throws IOException {
      this.call = call ;
      sock = new Socket( "127.0.0.1", port ) ;
      sock.setSoTimeout( TIMEOUT ) ;
      in = new DataInputStream( sock.getInputStream() ) ;
    }

    byte[] frameBytes( char kind, String to, String data ) {
      byte[] d = data.getBytes( StandardCharsets.ISO_8859_1 ) ;
      ByteBuffer b = ByteBuffer.allocate( 36 + d.length ).order( ByteOrder.LITTLE_ENDIAN ) ;
      b.put( 4, (byte) kind ).putInt( 28, d.length ) ;
      b.position( 8 ) ;
      b.put( call.getBytes() ) ;
      b.position( 18 ) ;
      b.put( to.getBytes() ) ;
      b.position( 36 ) ;
      b.put( d ) ;
      return b.array() ;
    }

    void send( char kind, String to, String data ) throws IOException {
      sock.getOutputStream().write( frameBytes( kind, to, data ) ) ;
    }

    // reads one frame: adds its data to text, returns "kind from>to"
    String read() throws IOException {
      byte[] hdr = new byte[36] ;
      in.readFully( hdr ) ;
      byte[] data = new byte[ByteBuffer.wrap( hdr ).order( ByteOrder.LITTLE_ENDIAN ).getInt( 28 )] ;
      in.readFully( data ) ;
      text.append( new String( data, StandardCharsets.ISO_8859_1 ) ) ;
      return (char) hdr[4] + " " + call( hdr, 8 ) + ">" + call( hdr, 18 ) ;
    }

    static String call( byte[] hdr, int at ) {
      int n = 0 ;
      while ( n < 10 && hdr[at + n] != 0 ) n++ ;
      return new String( hdr, at, n, StandardCharsets.ISO_8859_1 ) ;
    }

    // reads frames until one with this head comes; returns its data, leaving the rest in text
    String frame( String head ) throws IOException {
      while ( true ) {
        int from = text.length() ;
        if ( read().equals( head ) ) {
          String data = text.substring( from ) ;
          text.setLength( from ) ;
          return data ;
        }
      }
    }

    // reads frames until the data read holds s; returns it up to s, leaving the rest in text
    String until( String s ) throws IOException {
      while ( text.indexOf( s ) < 0 ) read() ;
      String all = text.substring( 0, text.indexOf( s ) + s.length() ) ;
      text.delete( 0, all.length() ) ;
      return all ;
    }

    String say( String line, String answer ) throws IOException {
      send( 'D', bbs, line + "\r" ) ;
      return until( answer ) ;
    }

    String bbs( String line ) throws IOException {
      return say( line, PROMPT ) ;
    }

    boolean register() throws IOException {
      send( 'X', "", "" ) ;
      return frame( "X " + call + ">" ).equals( "\u0001" ) ;
    }

    public void close() throws IOException {
      sock.close() ;
    }
  }
}
