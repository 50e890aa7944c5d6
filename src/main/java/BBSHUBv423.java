/*
 * Runs a Processing sketch that links local TCP clients, an AGW-style packet modem (TNC) reached
 * over TCP, and a built-in mailbox BBS. setup reads config.txt, may send all output to a log file,
 * creates the BBS, opens the local server, connects to AGW and registers the BBS callsign there.
 * Each draw pass reads waiting bytes, cuts them into frames that have a 36-byte header, and routes
 * each frame by its callsigns to the BBS, to a local client, to AGW or to every client. Routing
 * relies on ConnectionList, which ties each socket to the callsign it registered, and on
 * messageDB, a JSON index saved as messages.json with each message body kept in its own msgN.txt
 * file.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;

import processing.core.PApplet;
import processing.data.JSONObject;
import processing.net.Client;
import processing.net.Server;

/*
 BBSHUB :  Packet / Amateur Radio BBS Messaging Hub

 KEY: 
 x - unregister (TNC).  120  
 X - register   88
 
 */

public class BBSHUBv423 extends PApplet {
  // BBSHUB variables
  String strProd = "BBSHUB" ;
  /**
   * Shown in the window title bar.
   */
  String strTitle = strProd + " (ver 0.423)" ;
  /**
   * Used only in log text; the local Server is opened with MyServerPort alone.
   */
  String MyServerIP = "127.0.0.1" ;
  /**
   * Default listening port for local clients, replaced by HUBPORT from config.txt.
   */
  int MyServerPort = 8010 ;
  /**
   * Default TNC address and port, replaced by TNCIP and TNCPORT from config.txt.
   */
  String AgwIP = "127.0.0.1" ;
  int AgwPort = 8000 ;
  /**
   * Counts draw frames while AGW is down; a reconnect is tried at 500, which is about eight
   * seconds at Processing's default 60 frames per second.
   */
  int timeout = 0 ;
  Server MyServer ;
  Client AgwClient;
  BBS myBBS = null ;

  /**
   * Stored in Connection.connectedFrom to record which side a connection came from.
   */
  private static int FROMLOC = 2 ;
  private static int FROMAGW = 3 ;

  public void setup() {
    
    println( "Starting", strProd ) ;
    // Must run first: initLogfile reads LOGTOFILE and the BBS constructor reads configBBSCall, and
    // both are set here.
    loadConfigValues() ;  // from file

    surface.setResizable(true);

    background(0) ;        
    surface.setTitle( strTitle ) ;
    
    // Runs before the remaining println calls so that, when logging is on, they land in the file.
    initLogfile() ;

    println( "starting BBS" );
    // Created after the config load so that its constructor can pick up BBSCALL.
    myBBS = new BBS() ;

    try {
      // The Server constructor throws when the port is already bound, and the catch below treats
      // that as a second copy of the program running.
      MyServer = new Server(this, MyServerPort);
      if(MyServer.active()) {
        println( "server listening on " + MyServerIP + ":" + MyServerPort ); 
      } else {
        println( "Error: server failed " + MyServerIP + ":" + MyServerPort ); 
      } 

    } catch (Exception e) { 
      println( "Error: another instance of programm is already running") ;
      JOptionPane.showMessageDialog(null, "Error: cannot run multiple instances", strProd + " - Alert", JOptionPane.ERROR_MESSAGE);
      // noLoop and exit together keep draw from running against a null MyServer.
      noLoop();
      exit() ;
    }
    AgwClient = new Client(this, AgwIP, AgwPort);
    if (AgwClient.active()) { 
      println( "connected to agw on " + AgwIP + ":" + AgwPort ) ;
      println( "registering BBS callsign with AGW" ) ;
      // Registration frame: kind 'X', the BBS callsign as sender, an empty destination, pid 0 and
      // no data. AGW's answer comes back through processAgwRequest into BBS.handleInput, which
      // sets connectedToAGW.
      sendFrame( AgwClient, myBBS.BBSCallSign, "", PApplet.parseByte('X'), PApplet.parseByte(0), "" ) ;  // register bbs call

    } else {
      println( "ERROR: not connected to agw on " + AgwIP + ":" + AgwPort ) ;
      // When this first connection fails, draw keeps retrying through its timeout counter.
      JOptionPane.showMessageDialog(null, "Error: while connecting to Packet Modem\r\nPlease check packet modem & config file", strProd + " - Alert", JOptionPane.ERROR_MESSAGE);
    }

    // Loads or creates messages.json; the BBS reads message counts only once a station connects.
    initMessageDB() ; // messages
  }

  public void draw() {
    // look for new client connections
    if (MyServer.active()) {
      // Server.available hands back one client with unread bytes, so at most one local client is
      // served per frame and the rest wait for later frames.
      Client lclClient = MyServer.available();
      if (lclClient!=null) {
        if (lclClient.available() > 0) {
          handleIncoming(lclClient, false);
        }
      }
    }

    // look for new data from agw
    if (AgwClient.active()) { 
      if (AgwClient.available() > 0) {
        // The flag picks processAgwRequest over processClientRequest for every frame cut from
        // these bytes.
        handleIncoming( AgwClient, true ); // need to distinguish between client & agw
      }
    } else {
      timeout++;
      if (timeout >= 500) {
        println( "trying to reconnect to agw") ;
        // A fresh Client replaces the dead one. Whenever it connects, the BBS callsign is
        // registered again, because the TNC lost the earlier registration.
        AgwClient = new Client( this, AgwIP, AgwPort );
        if (AgwClient.active()) {
          println( "agw re-connected, re-registering BBS with TNC" ) ;
          sendFrame( AgwClient, myBBS.BBSCallSign, "", PApplet.parseByte('X'), PApplet.parseByte(0), "" ) ; // register bbs call
        }
        timeout = 0 ;
      }
    }

    // The whole status window is redrawn on every frame.
    updateScreen() ;
  }

  //============================================================  
  // interface event handlers
  //============================================================  

  public void serverEvent(Server someServer, Client someClient) {
    // Processing calls this for each new socket. The Connection starts with an empty callsign,
    // which sendToAGW fills in when the client sends an 'X' registration.
    if (someClient == AgwClient) {
      Connection conn = new Connection( someClient, "", FROMAGW );
      ConnectionList.add( conn );
      println( "\r\received new connection from agw, added to list, count=", ConnectionList.size() );
    } else {
      Connection conn = new Connection( someClient, "", FROMLOC );
      ConnectionList.add( conn );
      print( "\r\nreceived new connection from local client, list count=", ConnectionList.size() );
    }
  }


  /**
   * Processing calls this when a socket closes. Its Connection is dropped here so that callsign
   * lookups stop finding it.
   */
  public void disconnectEvent(Client someClient) {
    if (someClient == AgwClient) {
      println( "\r\n\r\nagw disconnected" );
      JOptionPane.showMessageDialog(null, "WARNING: TNC disconnected", strProd + " - Alert", JOptionPane.WARNING_MESSAGE);
      // Only the BBS-wide flag is cleared. updateScreen reads the live AgwClient state, and draw
      // starts reconnecting on its own.
      myBBS.connectedToAGW = false ;
    } else {
      println( "\r\n\r\nclient disconnected" );
    }
    // for each entry in ConnectionList, if cliID matches, remove it
    for ( Connection conn : ConnectionList ) { // a snapshot: other clients' threads may change the list meanwhile
      if ( conn.cliID == someClient ) {
        if ( conn.connectedToAGW && conn.cliCall.length() > 0 ) {
          // Tells AGW to drop the departed client's callsign, but only if AGW confirmed the
          // registration and a callsign was recorded.
          unregCallsign( conn.cliCall );
        }
        // Removing inside the loop is allowed because a CopyOnWriteArrayList iterator walks a
        // fixed snapshot.
        ConnectionList.remove(conn);  // remove from list
        println("list count=", ConnectionList.size());
      }
    }
  }

  public void mouseClicked() {
    // A right-click offers to add the five sample messages from createDummyMessages.
    if (mouseButton == RIGHT ) { //LEFT RIGHT
      int ans = JOptionPane.showConfirmDialog(null, "Create Sample Messages?", strProd + " - Alert", JOptionPane.YES_NO_OPTION);
      if ( ans == JOptionPane.YES_OPTION ) {
        createDummyMessages() ;
      }
    }
  }

  //============================================================  
  // regular events handlers
  //============================================================  

  HashMap<Client, byte[]> pendingInput = new HashMap<Client, byte[]>() ; // part of a frame, kept until the rest comes

  /**
   * Reads every waiting byte, puts any leftover partial frame in front, then takes complete frames
   * off the front and routes each one. Example: 50 bytes whose header gives 20 data bytes need 56,
   * so all 50 are parked in pendingInput; the next read of 10 bytes makes 60, one 56-byte frame is
   * handled, and the last 4 bytes are parked again.
   */
  public void handleIncoming( Client cli, boolean fromagw ) {
    int n = cli.available() ;
    byte[] buffer = new byte[n] ; 
    n = cli.readBytes( buffer );
    if ( pendingInput.containsKey( cli ) ) buffer = concat( pendingInput.remove( cli ), buffer ) ;
    while (buffer.length > 0) {
      // The first test makes sure the header is present before getDataLen reads offsets 28 to 31.
      if ( buffer.length >= HDRSIZE && buffer.length >= HDRSIZE + getDataLen( buffer ) ) {
        int len =  getDataLen( buffer ) ;
        byte[] buf2 = subset( buffer, 0, HDRSIZE + len ) ;
        // n is the byte count of the whole read, not the size of this frame.
        println( "\r\n\r\nreceived from " + (fromagw ? "agw " : "client ") + n );
        printar( buf2 ) ;
        // What is left after the frame goes round the loop again; an empty remainder ends the loop
        // with nothing parked.
        buffer = subset( buffer, HDRSIZE + len ) ;
        if ( fromagw ) {
          processAgwRequest( cli, buf2 ) ;
        } else {
          processClientRequest( cli, buf2 ) ;
        }
      } else {
        println( "waiting for more bytes..." ) ;
        pendingInput.put( cli, buffer ) ;
        return ;
      }
    }
  }

  /**
   * Routes a frame from a local client. If it is addressed to the BBS, the BBS gets it; otherwise
   * it goes to the local client registered under the destination callsign, and if there is none,
   * to AGW.
   */
  public void processClientRequest( Client cli, byte[] buf ) {
    byte dataKind = buf[DATAKIND] ;
    String callFrom = getCall( buf, CALLFROM ) ;
    // Callsigns are uppercased because the BBS callsign and every recorded client callsign are
    // stored in uppercase, and the lookups compare with equals.
    callFrom = callFrom.toUpperCase() ;  // force to uppercase
    String callTo = getCall( buf, CALLTO ) ;
    callTo = callTo.toUpperCase() ; // force to uppercase
    Client cid = null ;

    if ( callTo.equals( myBBS.BBSCallSign )  ) {
      // send to bbs
      println( "    pass thru to bbs" ) ;
      myBBS.handleInput( cli, callFrom, dataKind, buf ) ;
    } else {
      cid = getClientForCall(callTo) ;
      if ( cid != null ) {
        // pass thru to client
        println( "    pass thru to local client" ) ;
        // The raw frame is forwarded untouched, including the callsign case the sender used.
        cid.write( buf ) ;
      } else {
        // pass thru to agw
        println( "    pass thru to agw" ) ;
        sendToAGW( cli, dataKind, callFrom, callTo, buf ) ;
      }
    }

  }

  /**
   * Routes a frame from AGW in this order: the BBS, when it is the sender or the destination; the
   * client registered as the destination; the client registered as the sender, which covers AGW's
   * answers to that client's own requests; otherwise every local client.
   */
  public void processAgwRequest( Client cli, byte[] buf ) {
    byte dataKind = buf[DATAKIND] ;
    String callFrom = getCall( buf, CALLFROM ) ;
    callFrom = callFrom.toUpperCase() ; // force to uppercase
    String callTo = getCall( buf, CALLTO ) ;
    callTo = callTo.toUpperCase() ; // force to uppercase
    Client cid = null ;

    // Matching the sender too catches AGW's answers to the BBS's own registration, which carry the
    // BBS callsign as callFrom.
    if ( callTo.equals( myBBS.BBSCallSign ) || callFrom.equals( myBBS.BBSCallSign )  ) {
      // send to bbs
      println( "    pass thru to bbs" ) ;
      myBBS.handleInput( cli, callFrom, dataKind, buf ) ;

    } else {

      cid = getClientForCall(callTo) ;
      if ( cid != null ) {
        // pass thru to client
        println( "    pass thru to callTo", callTo ) ;
        cid.write( buf ) ;

      } else {

        cid = getClientForCall(callFrom) ;
        if ( cid != null ) { 
          if ( cid.active() ) {

            println( "    pass thru to callFrom", callFrom ) ;  
            // Registration answers also update the connection's connectedToAGW flag, which
            // disconnectEvent and the Connections panel read.
            if ( dataKind == 88 ) { // 'X'
              if ( buf[DATABLOC] == 1 ) { 
                // registration successfully completed, remember this for tracking only
                println("    registration success for", callFrom ) ;
                getConnectionForClient(cid).connectedToAGW = true ;
              } else {
                // registration failed (already registered)
                println("    WARNING: registration fail for", callFrom ) ;
                getConnectionForClient(cid).connectedToAGW = false ;
              }
            }
            cid.write( buf ) ; // after the above: the client may close as soon as it has its answer

          } else {
            println( "    ERROR: pass thru failed, connection inactive", callFrom  ) ;
          }

        } else {
          // An 'x' answer whose callsign is no longer registered is only logged and never
          // broadcast.
          if ( dataKind == 120 ) { // 'x'
            println( "    WARNING: client not found for 'x'", callFrom, callTo ) ;

          } else {  
            println( "    passing thru to all clients", callFrom, callTo, PApplet.parseChar( dataKind ) ) ;
            // Server.write sends the frame to every client connected to the local server.
            MyServer.write( buf ); // pass thru to all connected clients
          }
        }
      }
    }
  }

  /**
   * Keeps the connection's state in step with a local client's registration requests, then
   * forwards the frame to AGW unchanged. The callsign recorded for 'X' is what lets
   * getClientForCall route AGW's later frames back to this socket.
   */
  public void sendToAGW( Client cli, byte dataKind, String callFrom, String callTo, byte[] buf ) {
    // if registration request, remember callFrom
    if ( dataKind == 88 ) { // 'X'
      // assign call to client connection for agw, so we can respond
      Connection conn = getConnectionForClient(cli) ;
      if ( conn != null ) {
        // From here on, frames from AGW addressed to or from this callsign reach this client.
        conn.cliCall = callFrom ;
      }
    } else if ( dataKind == 120 ) { // 'x'
      // unregister this call for this connection
      Connection conn = getConnectionForClient(cli) ;
      // An 'x' clears the callsign and both flags, so lookups no longer find this connection.
      conn.cliCall = "" ;
      conn.connectedToAGW = false ;
      conn.connectedToBBS = false ;
    }
    if (AgwClient != null  ) {
      AgwClient.write( buf );   // write bytes to agw
    } 
  }

  // look thru connection list and get client ID for this callsign
  public Client getClientForCall( String callsign ) {
    // Returns the socket of the first connection whose recorded callsign equals the argument. An
    // empty argument returns null at once, so connections that never registered are never matched.
    Client retval = null ;
    if (callsign.length() > 0 ) {
      Iterator iterator = ConnectionList.iterator();
      while (iterator.hasNext()) {
        Connection connObj = (Connection)iterator.next();
        if ( connObj.cliCall.equals( callsign ) ) {
          retval = connObj.cliID ;
          break ;
        }
      }
    }
    return retval ;
  }

  /**
   * Like getClientForCall, but returns the whole Connection; entries with an empty callsign are
   * skipped, so an empty argument finds nothing.
   */
  public Connection getConnectionForCall( String callsign ) {
    Connection retval = null ;
    Iterator iterator = ConnectionList.iterator();
    while (iterator.hasNext()) {
      Connection connObj = (Connection)iterator.next();
      if ( connObj.cliCall.length() > 0 ) {
        if ( connObj.cliCall.equals( callsign ) ) {
          retval = connObj ;
          break ;
        }
      }
    }
    return retval ;
  }

  /**
   * Matches by object identity against the socket stored when the Connection was created; null
   * means no entry exists.
   */
  public Connection getConnectionForClient( Client cli ) {
    Connection retval = null ;
    Iterator iterator = ConnectionList.iterator();
    while (iterator.hasNext()) {
      Connection connObj = (Connection)iterator.next();
      if ( connObj.cliID == cli ) {
        retval = connObj ;
        break ;
      } 
    }
    return retval ;
  }

  /**
   * True only when a non-null socket has an entry in ConnectionList.
   */
  public boolean isConnected( Client cli ) {
    boolean retval = false ;
    if (cli != null) {
      Iterator iterator = ConnectionList.iterator();
      while (iterator.hasNext()) {
        Connection connObj = (Connection)iterator.next();
        if ( connObj.cliID == cli ) {
          retval = true ;  
          break ;
        }
      }
    }
    return retval ;
  }

  // send registration packet to agw so it will relay data to us
  public void regCallsign( String cs ) {
    // The limit of 9 matches setCall, which writes at most 9 characters into the 10-byte callsign
    // field and keeps the last byte for the terminator.
    if (cs.length() <= 9 ) {
      byte dataKind = PApplet.parseByte('X') ;
      sendFrame( AgwClient, cs, "", dataKind, PApplet.parseByte(0), "" ) ;
    } else {
      println( "    WARNING: callsign too long" ) ;
    }
  }

  /**
   * Same limit and frame layout as regCallsign, with kind 'x' to undo a registration.
   */
  public void unregCallsign( String cs ) {
    if (cs.length() <= 9 ) {
      byte dataKind = PApplet.parseByte('x') ;
      sendFrame( AgwClient, cs, "", dataKind, PApplet.parseByte(0), "" ) ;
    } else {
      println( "    WARNING: callsign too long" ) ;
    }
  }

  //============================================================  
  // BBS class  
  //============================================================  

  String EOL = "\r" ;
  /**
   * The %s is filled with a callsign by String.format before sending.
   */
  String strConnected = "*** CONNECTED To Station %s" + EOL ;
  String strDisConnected = "*** DISCONNECTED From Station %s" + EOL ;
  /**
   * loadConfigValues can insert a BBSPREFIX in front of strProd here.
   */
  String strWelcome1 = "[" + strProd + "v0.001]" + EOL ;
  String strWelcome2 = "Welcome To '" + strProd + "' Software PBBS" + EOL ;
  /**
   * Replaced by BBSPROMPT from config.txt, with EOL added.
   */
  String strPrompt = "ENTER COMMAND: B,K,L,R,S or Help >" + EOL ;
  String strHelp = "BBS Commands:" + EOL +
    "B             Disconnect from PBBS" + EOL +
    "H             List of BBS Commands" + EOL +
    "K n           Delete Message Number n" + EOL +
    "KM            Delete All My Read Messages" + EOL +
    "L             List Messages I Can Read" + EOL + 
    "LB            List Bulletins" + EOL + 
    "LM            List My Unread Messages" + EOL + 
    "R n           Display Message Number n" + EOL + 
    "RM            Read All MyMessages" + EOL + 
    "S|SP callsign Send Private Message to Call" + EOL + 
    "SB callsign   Send Bulletin Message to Call" + EOL ;

  /**
   * The mailbox side of the hub. handleInput receives every frame routed to the BBS and queues it
   * in the sender's Connection; processRequest takes one frame off that queue, parseRequest acts
   * on its kind, and procBBSCmds runs the typed commands. Composing a message is a per-connection
   * state machine in createMessage and populateMessage.
   */
  class BBS {

    /**
     * The BBSCALL config value replaces this, already uppercased and cut to 9 characters.
     */
    String BBSCallSign = "N0ABC-2" ;
    /**
     * Set from AGW's answers to the BBS's own 'X' and 'x' frames.
     */
    boolean connectedToAGW = false ;

    BBS() {
      if (configBBSCall.length() > 0)
        BBSCallSign = configBBSCall ;
    }

    /**
     * Frames whose sender is the BBS callsign are AGW's answers to the BBS and only change or log
     * state. Every other frame is queued on the sender's Connection and processed at once.
     */
    public void handleInput( Client cli, String callFrom, byte dataKind, byte[] buf ) {
      if ( callFrom.equals( BBSCallSign ) ) {
        // response from agw, proces some functions
        if ( dataKind == 88 ) { // 'X'
          println( "    bbs registered with agw successfully" ) ;
          connectedToAGW = true ;
        } else if ( dataKind == 120 ) { // 'x'
          println( "    bbs unregistered from agw" ) ;
          connectedToAGW = false ;
        } else if ( dataKind == 100 ) { // disconnection ack for bbs
          println( "    disconnection ack for bbs received from agw" ) ;
        } else {
          println("    WARNING: ignoring message to bbs, kind", PApplet.parseChar( dataKind ) ) ;
        } 
      } else {
        // normal flow, data from client
        Connection conn = getConnectionForCall( callFrom ) ;
        if ( conn != null ) {
          // The frame is queued and then taken straight off by processRequest, so the buffer
          // normally holds one frame at a time.
          conn.appendInput( buf );  // append to input buffer
          processRequest( conn ) ;
        } else {
          // handle connection request from agw
          if ( dataKind == 67 && cli == AgwClient ) {
            conn = new Connection( cli, callFrom, FROMAGW );
            ConnectionList.add( conn );
            println( "\r\nreceived connection request from agw, added to list, list count=", ConnectionList.size() ) ;
            conn.appendInput( buf );  // append to input buffer
            processRequest( conn ) ;
          } else {
            // error, not found (2nd try)
            println( "ERROR: connection object not found for ", callFrom ) ;
          }
        }
      }
    }

    /**
     * Removes the first frame from the head of the connection's buffer, if a full header is there,
     * and parses it. Example: szInBuffer 41 with a header giving 5 data bytes gives framelen 41,
     * so the frame is cut out, the remaining bytes move to the front and szInBuffer drops to 0.
     */
    public void processRequest( Connection conn ) {
      if ( conn.szInBuffer >= HDRSIZE ) {
        int datalen =  getDataLen( conn.inBuffer ) ; 
        int framelen = HDRSIZE + datalen ;
        byte[] buf = subset( conn.inBuffer, 0, framelen) ;
        // shift contents of inBuffer to beginning of buffer
        for (int i = 0; i < conn.inBuffer.length - framelen ; i++) 
          conn.inBuffer[i] = conn.inBuffer[i + framelen] ;
        // The frame is copied out before this call, so the shift above cannot disturb it.
        parseRequest( buf ) ;
        conn.szInBuffer -= framelen ;
      }
    }

    /**
     * Acts on a frame addressed to the BBS according to its kind: connect, data or disconnect. The
     * caller's Connection is found by its trimmed, uppercased callsign.
     */
    private void parseRequest( byte[] buffer ) {
      byte dataKind = buffer[DATAKIND] ;
      String callFrom = getCall( buffer, CALLFROM ) ;
      callFrom = trim( callFrom ) ;
      callFrom = callFrom.toUpperCase() ;
      String callTo = getCall( buffer, CALLTO ) ;
      callTo = trim( callTo ) ;
      callTo = callTo.toUpperCase() ;
      Connection conn = getConnectionForCall( callFrom ) ; 
      if ( callTo.equals( BBSCallSign ) ) {
        // process requests
        switch( dataKind ) {
        case 'C': //dataKind ok
        case 'v': // v for connect
          // A second connect only repeats the prompt instead of the welcome.
          if ( !conn.connectedToBBS ) {
            // connect to bbs
            println( "    connecting to BBS", callTo, callFrom ) ;
            conn.connectedToBBS = true ; 
            sendWelcome( conn ) ;
          } else { // already connected
            println( "    re-connecting to bbs" ) ;
            sendBBSPrompt( conn ) ;
          }
          break ;

        case 'D' : // data to bbs
          if ( conn.connectedToBBS ) {
            String strData = getDataBlock( buffer ) ;
            // A state above 0 means the station is composing a message, so its text goes to the
            // state machine and not to the command parser.
            if (conn.MESSAGE_STATE > 0 )
              createMessage( conn, "", strData ) ;
            else {
              String strCmd = "" ;
              // The first space splits the command from its arguments. Example: "R 12\r" gives
              // command "R" and arguments "12\r"; "L\r" has no space and is trimmed to "L".
              int n = strData.indexOf(" ") ;
              if ( n == -1) {  
                strCmd = trim( strData ) ;
                strData = "" ; // no command arguments
              } else {
                strCmd = trim( strData.substring(0, n) ) ;
                strData = strData.substring(n+1) ; // command arguments
              }
              procBBSCmds( conn, trim(strCmd), strData ) ;
            }
          } 
          break ;

        case 'd' : // disconnected from 3rd party
          if (conn != null) {
            conn.connectedToBBS = false ;
            // The notice names the station's own callsign, not the BBS callsign.
            sendAX25Disconnected( conn ) ;
          }
          break ;

        default :
          println( "    WARNING: request not processed ", PApplet.parseChar( dataKind ) );
        }

      } else if (callFrom.equals( BBSCallSign ) && dataKind == 88 ) { // 'X'
        // filter some messages from agw to bbs
        println( "    WARNING: registration ack received (2)") ;
      } else {
        println( "    ERROR: message dropped for callFrom", callFrom, "callTo", callTo, "datakind", dataKind ) ;
      }  
    }

    /**
     * Runs one typed command. Each case sends its reply and then the prompt, except S, SP and SB,
     * which start message entry and leave prompting to createMessage. Unknown commands drop out of
     * the switch, are logged and get the prompt again.
     */
    private void procBBSCmds( Connection conn, String strCmd, String strData ) {
      strCmd = trim( strCmd.toUpperCase() ) ;
      int msgNum = 0 ;
      String strResponse = "" ;
      switch ( strCmd ) {

      case "B":
        // disconnect
        sendBBSDisconnected( conn ) ;
        // The flag is cleared after the disconnect frame goes out; from then on parseRequest
        // ignores 'D' frames from this station until it connects again.
        conn.connectedToBBS = false ; // mark as disconnected
        return ;

      case "H":
        // send help
        strResponse = strHelp ;
        sendResponse( conn.cliID, myBBS.BBSCallSign, conn.cliCall, PApplet.parseByte('D'), PApplet.parseByte(240), strResponse ) ;
        sendBBSPrompt( conn ) ;
        return ; 

      case "K" :
        if ( !strData.equals("") ) { // get message number
          // PApplet.parseInt returns 0 for text that is not a number, and delMessage answers
          // number 0 with "There is no message #0".
          msgNum = PApplet.parseInt( trim(strData) ) ;
          strResponse = delMessage( conn.cliCall, msgNum ) ;
          sendResponse( conn.cliID, myBBS.BBSCallSign, conn.cliCall, PApplet.parseByte('D'), PApplet.parseByte(240), strResponse ) ;
        } 
        sendBBSPrompt( conn ) ;
        return ; 

      case "L" :
        strResponse = listMessages( strCmd, conn.cliCall ) ;
        sendResponse( conn.cliID, myBBS.BBSCallSign, conn.cliCall, PApplet.parseByte('D'), PApplet.parseByte(240), strResponse ) ;
        sendBBSPrompt( conn ) ;
        return ;

      case "R" : 
        if ( !strData.equals("") ) { // get message number
          msgNum = PApplet.parseInt( trim(strData) ) ;
          strResponse = getMessage( conn.cliCall, msgNum ) + EOL ;
          sendResponse( conn.cliID, myBBS.BBSCallSign, conn.cliCall, PApplet.parseByte('D'), PApplet.parseByte(240), strResponse ) ;
        } 
        sendBBSPrompt( conn ) ;
        return ;

      case "S":
        createMessage( conn, "P", strData ) ; // 'P' for private message
        return ;

      case "SP":
        createMessage( conn, "P", strData ) ; // 'P' for private message
        return ;

      case "SB":
        createMessage( conn, "B", strData ) ; // 'B' for bulletin message
        return ;

      case "LB":
        strResponse = listMessages( strCmd, conn.cliCall ) ;
        sendResponse( conn.cliID, myBBS.BBSCallSign, conn.cliCall, PApplet.parseByte('D'), PApplet.parseByte(240), strResponse ) ;
        sendBBSPrompt( conn ) ;
        return ;

      case "LM":
        strResponse = listMessages( strCmd, conn.cliCall ) ;
        sendResponse( conn.cliID, myBBS.BBSCallSign, conn.cliCall, PApplet.parseByte('D'), PApplet.parseByte(240), strResponse ) ;
        sendBBSPrompt( conn ) ;
        return ;

      case "KM":
        // delete all my read messages
        for ( int intNum : getMyMessageNums( conn.cliCall, true ) )
          strResponse += delMessage( conn.cliCall, intNum ) ;
        sendResponse( conn.cliID, myBBS.BBSCallSign, conn.cliCall, PApplet.parseByte('D'), PApplet.parseByte(240), strResponse ) ;
        sendBBSPrompt( conn ) ;
        return ;

      case "RM":
        // read all my messages
        for ( int intNum : getMyMessageNums( conn.cliCall, false ) )
          strResponse += getMessage( conn.cliCall, intNum ) + EOL ;
        sendResponse( conn.cliID, myBBS.BBSCallSign, conn.cliCall, PApplet.parseByte('D'), PApplet.parseByte(240), strResponse ) ;
        sendBBSPrompt( conn ) ;
        return ;
      }

      println( "    WARNING: unhandled bbs command", strCmd ) ;
      sendBBSPrompt( conn ) ;
    }

    // handle user input for new messages
    private void createMessage( Connection conn, String strTyp, String strIn ) {
      String strResponse = "" ;
      NewMessage newMsg = null ;
      if ( conn.MESSAGE_STATE == 0 ) {
        newMsg = new NewMessage() ;   
        // The counter is advanced and saved now, so a message that is never finished still uses up
        // its number.
        newMsg.msgNum = getNewMessageNum() ;
        newMsg.strFrom = conn.cliCall ;
        newMsg.strSts = strTyp + (strTyp.equals("P")? "N" : "") ;  // N for Unread private, blank for bulletin
        conn.newMsg = newMsg ; 
        conn.MESSAGE_STATE = 1 ;
      } 
      // populate the message
      strResponse = populateMessage( conn, conn.newMsg, strIn ) ;
      if ( strResponse.length() > 0 ) {
        sendResponse( conn.cliID, myBBS.BBSCallSign, conn.cliCall, PApplet.parseByte('D'), PApplet.parseByte(240), strResponse ) ;
      }
      if ( conn.MESSAGE_STATE == 4 ) { 
        sendBBSPrompt( conn ) ;
        conn.MESSAGE_STATE = 0 ; // go to beginning of state machine
      } 
    }

    // input is kept out of inBuffer at this point, no need to shift buffer
    public String populateMessage( Connection conn, NewMessage newMsg, String strIn ) {
      String strResponse = "" ;
      strIn = strIn.replace( "\n", "" ) ;
      String[] strArray = split( strIn, "\r" ) ;
      for (int i=0; i < strArray.length; i++) {
        String strLine = strArray[i] ;
        switch ( conn.MESSAGE_STATE ) {
        case 1: // get To callsign
          int len = trim(strLine).length() ;
          if ( len > 0 && len <= 8 ) {
            newMsg.strTo = trim( strLine.toUpperCase() ) ;
            conn.MESSAGE_STATE = 2 ;
            strResponse = "Enter Subject: " ;
          } else {
            conn.MESSAGE_STATE = 1 ;
            strResponse = "Enter Callsign: " ;
          }
          break ;
        case 2: // enter subject
          if ( trim(strLine).length() > 0 ) {
            newMsg.strSubj = trim( strLine ) ; 
            conn.MESSAGE_STATE = 3 ;
            strResponse = "Enter Message, End With '/EX' On A Line By Itself" + EOL ;
          } else {
            conn.MESSAGE_STATE = 2 ;
            strResponse = "Enter Subject: " ;
          }
          break ;
        case 3: // enter message body

          // Byte 26 is Ctrl+Z; a line holding only that character ends the message just as /EX
          // does.
          boolean isCtrlZ = (strLine.length() == 1 && PApplet.parseByte( strLine.charAt(0) ) == 26) ;
          if ( strArray[i].equalsIgnoreCase("/EX") || isCtrlZ ) { // [Ctrl+Z]
            // Saving here writes the index entry and the body file, since saveNewMessage calls
            // addMessage.
            saveNewMessage( newMsg ) ;
            conn.MESSAGE_STATE = 4 ; // done
            strResponse = "Message Saved" + EOL ;
          } else {
            if ( i == strArray.length - 1 && strLine.length() == 0 ) { // empty piece after the final EOL, nothing to add
              break ;
            }
            newMsg.strBody += strLine + EOL ;
            conn.MESSAGE_STATE = 3 ;
            strResponse = "" ;
          }
          break ;
        default: // should never happen
          println( "    WARNING: message creation sequence went wrong" ) ;
        }
      }
      return strResponse ;
    }

    /**
     * Stamps the message with the current local time as MM/DD/YYYY HH:MM:SS, which is 19
     * characters and fills the DATE column of listMessages exactly, then stores it.
     */
    public void saveNewMessage( NewMessage newMsg ) {
      String strTimeFormat = "%02d/%02d/%4d %02d:%02d:%02d" ;
      newMsg.strTime = String.format(strTimeFormat, 
        month(), day(), year(), hour(), minute(), second() ) ;  // populate time
      addMessage( newMsg.msgNum, newMsg.strSts, newMsg.strTo, newMsg.strFrom, newMsg.strTime, newMsg.strSubj, newMsg.strBody ) ;
    }

    //============================================================  
    // info message responses
    //============================================================  
    public void sendWelcome( Connection conn ) {
      // SENDCONNECT in config.txt decides whether a 'C' connected notice comes before the welcome.
      if ( SENDCONNECTED ) {
        sendBBSConnected( conn ) ;
      }
      // Processing's delay pauses the sketch thread for half a second before the welcome is sent.
      delay(500) ;  // don't send messages too close together
      sendBBSWelcome( conn ) ;
    }

    private void sendBBSWelcome( Connection conn ) {
      // send welcome message + prompt
      println( "\r\n\r\nsending from bbs - welcome message") ;
      int nBytes = 1000000 ;
      int nBlocks = getMsgBlocks() ;
      int nMsgs = getNumMessages() ;
      int n1 = getMinMsgNum() ;
      int n2 = getLastMessageNum() ;

      // None of the three default strings has a format specifier, so String.format returns them as
      // they are and ignores the five counts; a configured prompt or prefix containing one would
      // use them.
      String strResponse = String.format(strWelcome1 + strWelcome2 + strPrompt, 
        nBytes, nBlocks, nMsgs, n1, n2 ) ;

      sendResponse( conn.cliID, BBSCallSign, conn.cliCall, PApplet.parseByte('D'), PApplet.parseByte(240), strResponse ) ;
    }

    private void sendBBSPrompt( Connection conn ) {
      println( "\r\n\r\nsending from bbs - bbs prompt") ;
      // The prompt goes as a 'D' data frame with pid 240, like every other BBS text reply.
      sendResponse( conn.cliID, BBSCallSign, conn.cliCall, PApplet.parseByte('D'), PApplet.parseByte(240), strPrompt ) ;
    }


    private void sendBBSConnected( Connection conn ) {
      println( "\r\n\r\nsending from bbs - connection ack") ;
      String strResponse = String.format(strConnected, BBSCallSign) ;
      // Kind 'C' with pid 0 goes back to the station as the connect notice.
      sendResponse( conn.cliID, BBSCallSign, conn.cliCall, PApplet.parseByte('C'), PApplet.parseByte(0), strResponse ) ;
    }


    private void sendBBSDisconnected( Connection conn ) {
      println( "\r\n\r\nsending from bbs - bbs disconnect to", conn.cliCall ) ;
      String strResponse = String.format(strDisConnected, BBSCallSign) ;
      // Kind 'd' tells the station the BBS has ended the session.
      sendResponse( conn.cliID, BBSCallSign, conn.cliCall, PApplet.parseByte('d'), PApplet.parseByte(0), strResponse ) ;
    }

    private void sendAX25Disconnected( Connection conn ) {
      println( "\r\n\r\nsending from bbs - ax.25 disconnect to", conn.cliCall ) ;
      String strResponse = String.format(strDisConnected, conn.cliCall) ;
      sendResponse( conn.cliID, BBSCallSign, conn.cliCall, PApplet.parseByte('d'), PApplet.parseByte(0), strResponse ) ;
    }

    /**
     * Same lookup as the outer getConnectionForCall; calls made inside BBS use this copy.
     */
    public Connection getConnectionForCall( String callsign ) {
      Connection retval = null ;
      Iterator iterator = ConnectionList.iterator();
      while (iterator.hasNext()) {
        Connection connObj = (Connection)iterator.next();
        if ( connObj.cliCall.length() > 0 ) {
          if ( connObj.cliCall.equals( callsign ) ) {
            retval = connObj ;
            break ;
          }
        }
      }
      return retval ;
    }
  }

  //============================================================  
  // BBS connection class
  //============================================================  

  CopyOnWriteArrayList<Connection> ConnectionList = new CopyOnWriteArrayList<Connection>(); // connections, changed by the network threads too

  /**
   * State kept for one socket, or for one station reached through AGW: the callsign it registered,
   * its registration and BBS session flags, its queue of unprocessed frame bytes, and any message
   * it is composing.
   */
  class Connection {

    Client cliID = null ;
    String cliCall = "";
    int connectedFrom = 0;   // 2-from local client, 3-from agw
    boolean connectedToBBS = false;
    boolean connectedToAGW = false;
    /**
     * Fixed 1024-byte queue: appendInput writes at szInBuffer and processRequest removes one frame
     * from the front.
     */
    byte[] inBuffer = new byte[1024] ;  
    /**
     * Number of valid bytes at the start of inBuffer.
     */
    int szInBuffer = 0 ;
    /**
     * The message being composed, created by createMessage when MESSAGE_STATE leaves 0.
     */
    private NewMessage newMsg = null ;
    /**
     * 1 waits for the destination, 2 for the subject, 3 for body lines; 4 means saved, and
     * createMessage then sets it back to 0.
     */
    private int MESSAGE_STATE = 0 ; // beginning of input flow

    Connection( Client c, String cs, int from ) {
      cliID = c ;
      cliCall = cs ;
      connectedFrom = from ;
    }

    /**
     * Only clears the flags; the entry stays in ConnectionList.
     */
    public void Disconnect() {
      connectedToBBS = false;
      connectedToAGW = false;
    }

    /**
     * Copies the bytes of src to the end of the queued data and advances szInBuffer by src.length.
     */
    public void appendInput( byte[] src ) {
      if ( inBuffer != null ) {
        for (int i = 0; i < src.length; i++) 
          inBuffer[ szInBuffer + i] = src[i] ; 
        szInBuffer += src.length ;
      } else {
        println( "    Error: inBuffer is null" ) ;
      }
    }
  }

  /**
   * Fills the given object with callsign-to-status pairs for the Connections panel. When both
   * flags are set the BBS status overwrites the TNC status under the same key, and repeated
   * callsigns collapse into one entry.
   */
  public void getConnections( JSONObject conn ) {
    if ( ConnectionList != null && ConnectionList.size() > 0 ) {
      // iterate list and add callsigns for connections
      Iterator iterator = ConnectionList.iterator();
      while (iterator.hasNext()) {
        Connection connObj = (Connection)iterator.next();
        if ( connObj.cliCall.length() > 0 ) {
          if ( connObj.connectedToAGW ) {
            conn.setString( connObj.cliCall, "Connected to TNC" ) ;
          }
          if ( connObj.connectedToBBS ) {
            conn.setString( connObj.cliCall, "Connected to BBS" ) ;
          }
        }
      } 
    }
  }

  //============================================================  
  // Frame - messages & utility functions
  //============================================================  

  /* agw frame header structure - 36 bytes
   0  byte    portnum,        //KH pas a zero si RAW
   3  byte    filler[3],      //must be zero
   4  char    DataKind,       //kind
   5  byte    filler1[1],     
   6  byte    pid,
   7  byte    filler2[1],     //must be zero
   8  char    callfrom[10],   //In Call
   18  char    callto[10],     //out call
   28  ulong   len,            //len of data
   32  byte    user[4],        //from flatnet, not used
   36  char    data[];
   } ;
   */

  int HDRSIZE = 36 ; 
  /**
   * Byte offsets into the AGW header; sendFrame always writes 0 into the port byte.
   */
  int AGWPORT = 0 ;
  int DATAKIND = 4 ;
  int PID = 6 ;
  /**
   * Each callsign field holds 10 bytes, which is why CALLTO starts 10 bytes after CALLFROM.
   */
  int CALLFROM = 8 ;
  int CALLTO = 18 ;
  /**
   * Four bytes of data length, lowest byte first.
   */
  int DATALEN = 28 ;
  /**
   * Offset of the reserved user field; nothing in this sketch reads or writes it.
   */
  int USERRESV = 32 ;  
  /**
   * Data begins right after the 36-byte header.
   */
  int DATABLOC = HDRSIZE ; 
  /**
   * sendResponse cuts replies into pieces of at most this many characters, one frame per piece.
   */
  int MAXDATALEN = 127 ;
 
  /**
   * Reads up to 9 bytes from the field and stops at the first zero byte, so a full 9-character
   * callsign has no terminator inside those 9 bytes.
   */
  public String getCall( byte[] frame, int offset ) {
    String cs = "" ;
    for ( int i=offset; i < offset + 9 && frame[i] != 0; i++) {
      cs += PApplet.parseChar( frame[i] ) ;
    }
    return cs ;
  }

  /**
   * Writes up to 9 characters, pads the rest with zero and always zeroes the tenth byte; a longer
   * callsign is cut to 9.
   */
  public void setCall( byte[] frame, int offset, String cs ) {
    if (cs == null) cs = "" ;
    for ( int i=0; i < 9; i++) {
      if ( i < cs.length() )
        frame[offset + i] = PApplet.parseByte( cs.charAt(i) ) ;
      else
        frame[offset + i] = 0 ;
    }
    frame[offset+9] = 0; //terminate string
  }

  /**
   * Builds a hex string from bytes 31 down to 28 and parses it, which reads the length lowest byte
   * first. Example: bytes 05 01 00 00 give "00000105", which is 261.
   */
  public int getDataLen( byte[] frame ) {
    String s ="";
    for (int i =3; i >=0; i--) 
      s=s+String.format("%02X", (frame[DATALEN+i]));  //hex string equivalent to int
    int dataLen=unhex(s);  //return the int equivalent of hex4
    return dataLen;
  }

  /**
   * Example: 261 is written as 05 01 00 00.
   */
  public void setDataLen( byte[] frame, int dataLen ) {
    for (int i = 0; i <= 3; i++) { 
      frame[DATALEN + i] = (byte) ( dataLen & 255 ) ; // lowest byte first
      dataLen = dataLen >> 8 ;  // shift one byte to the right
    }
  }

  /**
   * Reads the header's length and turns that many bytes after offset 36 into characters one by
   * one, so the caller must pass a complete frame.
   */
  public String getDataBlock( byte[] frame ) {
    int dataLen = getDataLen( frame ) ;
    String strData = ""  ;
    for (int i = 0; i < dataLen; i++) 
      strData += PApplet.parseChar( frame[DATABLOC + i] ) ;
    return strData ;
  }

  /**
   * Each character is cast to one byte, so characters above 255 keep only their low 8 bits.
   */
  public void setDataBlock( byte[] frame, String strData ) {
    for (int i = 0; i < strData.length(); i++) 
      frame[DATABLOC + i] = PApplet.parseByte( strData.charAt(i) ) ;
  }

  /**
   * Sends text as consecutive frames of at most 127 characters, pausing 100 ms after each one.
   * Example: 300 characters go out as 127, 127 and 46. If the socket is null or inactive, each
   * piece is logged and dropped while the loop still runs through the whole string.
   */
  public void sendResponse( Client cli, String callFrom, String callTo, byte kind, byte pid, String strResp ) {
    while ( strResp.length() > 0 ) {
      String strSend = "" ;
      if ( strResp.length() > MAXDATALEN) {
        strSend = strResp.substring(0, MAXDATALEN)  ;
        strResp = strResp.substring( MAXDATALEN )  ;
      } else {
        strSend = strResp ;
        strResp = "" ;
      }

      if ( cli != null && cli.active() ) {
        sendFrame( cli, callFrom, callTo, kind, pid, strSend ) ;
        delay(100) ;
      } else {
        if ( cli == null ) { 
          println("ERROR: cli is null in sendResponse") ;
        } else if ( !cli.active() ) {
          println("ERROR: cli is not active in sendResponse") ;
        }
      }
    }
  }
  /**
   * Builds a frame of 36 bytes plus one byte per data character, sets the kind, pid, both
   * callsigns and the length, logs a hex dump, and writes it only to an active socket.
   */
  public void sendFrame( Client cli, String callFrom, String callTo, byte kind, byte pid, String strData ) {
    int dlen = strData.length() ;
    byte[] frame = new byte[HDRSIZE + dlen] ;
    for (int i = 0; i < frame.length; i++) {
      frame[i] = 0 ;
    }
    frame[AGWPORT] = 0 ; 
    frame[DATAKIND] = kind ;
    frame[PID] = pid ;
    setCall( frame, CALLFROM, callFrom ) ; // call from
    setCall( frame, CALLTO, callTo );  // call to
    setDataLen( frame, dlen ) ; // dataLen    
    if (strData.length() > 0 ) {
      setDataBlock( frame, strData ) ; // data
    }
    printar( frame ) ;
    if ( cli != null && cli.active() ) {
      cli.write( frame ) ;
    } else {
      if ( cli == null ) { 
        println("ERROR: cli is null, unable to write frame") ;
      } else if ( !cli.active() ) {
        println("ERROR: cli is not active, unable to write frame") ;
      }
    }
  }

  //============================================================  
  // log & config file 
  //============================================================ 

  boolean SENDCONNECTED = false ;
  /**
   * Set by LOGGING in config.txt and read once by initLogfile.
   */
  boolean LOGTOFILE = false ;
  String logfilename = "" ;
  /**
   * BBSPREFIX from config.txt, cut to 6 characters.
   */
  String configBBSPfx = "" ;
  /**
   * BBSCALL from config.txt, uppercased and cut to 9 characters, the most the callsign field
   * holds.
   */
  String configBBSCall = "" ;

  /**
   * Reads config.txt in the sketch folder as a JSON object; every key is optional, and a missing
   * key keeps the default. Any exception while loading shows an error dialog, and values applied
   * before it remain.
   */
  public void loadConfigValues() {
    try {
      JSONObject config = loadJSONObject( sketchPath("config.txt") );
      println( "loading config values " + config.size() ) ;

      if ( config.isNull( "LOGGING" ) == false ) LOGTOFILE = config.getBoolean( "LOGGING" ) ; 

      if ( config.isNull( "HUBPORT" ) == false ) {
        // Port numbers are read as strings and converted with PApplet.parseInt.
        MyServerPort = PApplet.parseInt( config.getString( "HUBPORT" ) ) ;
      }

      if ( config.isNull( "TNCPORT" ) == false ) {
        AgwPort = PApplet.parseInt( config.getString( "TNCPORT" ) ) ;
      }

      if ( config.isNull( "TNCIP" ) == false ) {
        AgwIP = config.getString( "TNCIP" ) ;
      }

      if ( config.isNull( "BBSCALL" ) == false ) {
        configBBSCall = config.getString( "BBSCALL" ).toUpperCase() ;
        if ( configBBSCall.length() > 9 ) {
          configBBSCall = configBBSCall.substring(0, 9) ; // callsign can be no more than 9 characters
          JOptionPane.showMessageDialog(null, 
            "WARNING: BBSCALL TRUNCATED,\r\nIt cannot be more than 9 characyers long,\r\nPlease update Config file and restart program.", 
            strProd + " - Alert", 
            JOptionPane.WARNING_MESSAGE);
        }
      }

      if ( config.isNull( "BBSPREFIX" ) == false ) {
        configBBSPfx = config.getString( "BBSPREFIX" ) ;
        if ( configBBSPfx.length() > 6 ) {
          configBBSPfx = configBBSPfx.substring(0, 6) ; // prefix can be no more than 6 characters
        }
        if (configBBSPfx.length() > 0 )
          strWelcome1 =  strWelcome1.replace( strProd, configBBSPfx + "-" + strProd) ;
      }

      if ( config.isNull( "BBSPROMPT" ) == false ) {
        strPrompt = config.getString( "BBSPROMPT" ) + EOL ;
      }

      if ( config.isNull( "SENDCONNECT" ) == false ) {
        SENDCONNECTED = config.getBoolean( "SENDCONNECT" ) ; 
      }

      if ( config.isNull( "LOGGING" ) == false ) {
        LOGTOFILE = config.getBoolean( "LOGGING" ) ; 
      }

    } catch ( Exception e ) {
      println( "Error: while reading config file" ) ;
      JOptionPane.showMessageDialog(null, "Error: while reading config file" + e, strProd + " - Alert", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * When LOGGING is on, makes a log file named after the current date and time under log in the
   * sketch folder, then points System.out at it so all later println output goes to the file and
   * not the console.
   */
  public void initLogfile() {
    if (LOGTOFILE) {
      // setup printing to log file
      logfilename = String.format( sketchPath() + "/log/bbshub_" +
        "%4d%02d%02d_%02d%02d%02d.log", year(), month(), day(), hour(), minute(), second() ) ; 
      println( "redirecting to log file: " ) ;  
      try {
        PrintWriter f;
        // This writer creates the empty file before the PrintStream opens it.
        f = createWriter(sketchPath( logfilename ));
        if ( f != null ) {
          f.write( "" ) ;
          f.flush();
          f.close();
        }

        PrintStream psLog = new PrintStream( new File( logfilename ) );
        // Processing's println writes through System.out, so changing it here redirects every
        // later log line.
        System.setOut( psLog );  
      } 
      catch (Exception e) {
        println( "Error: Unable to open log File", e ) ;
        JOptionPane.showMessageDialog(null, "Error: Unable to open log File " + e, strProd + " - Alert", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Prints bytes as hex, 16 per line, then one line with every byte in the printable range 32 to
   * 126 shown as itself and every other byte as a dot.
   */
  public void printar( byte[] ar ) {
    int n = ar.length ;
    if (n > 0) {
      String s1 = "" ;
      String s2 = "" ;
      for (int i = 0; i < n; i++) {
        // True for every nonzero multiple of 16, which starts a new line of hex.
        if ( i > 0 && (i / 16 * 16) == i) {
          s1 += "\r\n" ;
        }
        s1 +=  hex( ar[i], 2 ) + " "  ;
        if ( ar[i] >= 32 && ar[i] <= 126) {
          s2 +=  PApplet.parseChar(ar[i]) ;
        } else {
          s2 +=  '.' ;
        }
      }
      println( s1 + "\r\n" + s2 ) ;
    }
  }

  /**
   * Prints each character's code as two hex digits on a single line.
   */
  public void printHex( String str ) {
    for (int i = 0; i < str.length(); i++) { 
      print( hex(str.charAt(i), 2) + " " ) ;
    }
    println() ;
  }

  //============================================================  
  // messages file 
  //============================================================  

  JSONObject messageDB = new JSONObject() ;
  /**
   * Index file stored through dataPath; each message body sits beside it as msgN.txt.
   */
  String filename = "messages.json" ;
  /**
   * Key inside entry "0" that holds the last number handed out; messages are stored under their
   * number as a string key.
   */
  String LASTMSGNUM = "LASTMSGNUM" ;
  // messages structure
  class NewMessage {
    int msgNum = 0 ;
    String strTime = "" ;
    String strFrom = "" ;
    String strTo = "" ;
    String strSts = "" ;
    String strSubj = "" ;
    String strBody = "" ;
  }
  String strTimeFormat = "" ;

  /**
   * With no file yet, the index starts with only entry "0", whose counter is 0, and is saved at
   * once so later loads find it.
   */
  public void initMessageDB() {  // load messages
    File f = new File(dataPath( filename ) ) ;
    if ( !f.exists()) {
      JSONObject obj = new JSONObject() ;
      obj.setInt( LASTMSGNUM, 0 ) ;
      messageDB.setJSONObject( "0", obj) ;  
      saveMessagesJSON() ;
    } else {
      loadMessagesJSON() ;
    }
  }

  public void loadMessagesJSON() {
    messageDB = loadJSONObject( filename ) ;
  }

  public void saveMessagesJSON() {
    saveJSONObject( messageDB, dataPath( filename ) ) ;
  }

  /**
   * The count includes entry "0", so it is one more than the number of stored messages.
   */
  public int getNumMessages() {
    return messageDB.size() ;
  }

  /**
   * Zero stands for "not set yet", so key "0" never counts as the smallest. Example: keys "0", "3"
   * and "5" give 3; an index holding only "0" gives 0.
   */
  public int getMinMsgNum() {
    int minKey=0, intKey ;
    String k ;
    if (messageDB != null) {
      if ( messageDB.size() > 0) {
        Iterator<String> keys = messageDB.keyIterator();
        while( keys.hasNext() ) {
          k = keys.next() ; 
          intKey = PApplet.parseInt( k ) ;
          if (minKey == 0 ) minKey = intKey ;
          else {
            if (intKey < minKey)
              minKey = intKey ;
          }
        }
      }
    }
    return minKey ;
  }

  /**
   * Same scan as getMinMsgNum, keeping the largest key instead.
   */
  public int getMaxMsgNum() {
    int maxKey = 0 ;
    String k ;
    int intKey ;
    if (messageDB != null) {
      if ( messageDB.size() > 0) {
        Iterator<String> keys = messageDB.keyIterator();
        while( keys.hasNext() ) {
          k = keys.next() ;
          intKey = PApplet.parseInt( k ) ;
          if (maxKey == 0 ) maxKey = intKey ;
          else {
            if (intKey > maxKey)
              maxKey = intKey ;
          }
        }
      }
    }
    return maxKey ;
  }

  /**
   * A fixed value passed to the welcome text's format call.
   */
  public int getMsgBlocks() {
    return 999 ;
  }

  /**
   * Reads the counter from entry "0"; gives 0 when that entry is missing or not an object.
   */
  public int getLastMessageNum() {
    String strNum = "0" ;
    JSONObject msg ;
    int intResp = 0 ;
    if (messageDB != null) {
      if ( messageDB.size() > 0) {
        if (  messageDB.get( strNum ) instanceof JSONObject ) {
          msg = messageDB.getJSONObject(strNum) ;
          intResp = msg.getInt(LASTMSGNUM);
        }
      }
    } 
    return intResp ;
  }

  /**
   * Replaces entry "0" and rewrites the whole index file.
   */
  public void setLastMessageNum( int intNum ) {
    JSONObject obj = new JSONObject() ;
    obj.setInt( LASTMSGNUM, intNum ) ;
    messageDB.setJSONObject( "0", obj) ;
    saveMessagesJSON() ;
  }

  /**
   * The counter is increased and saved before the number is used, so numbers are not reused after
   * deletions. Example: with the counter at 5 and message 5 deleted, the next message is still 6.
   */
  public int getNewMessageNum() {
    int intNum = getLastMessageNum() ;
    intNum += 1 ;
    setLastMessageNum( intNum ) ;
    return intNum ;
  }

  /**
   * Counts the stored messages per destination callsign for the screen, skipping entry "0" and
   * adding to any counts already in numMsgs.
   */
  public void getMsgCounts( JSONObject numMsgs ) {
    String k, strTo ;
    int n ;
    JSONObject msg ;
    if (messageDB != null) {
      if ( messageDB.size() > 0) {
        Iterator<String> keys = messageDB.keyIterator();
        while( keys.hasNext() ) {

          k = keys.next() ;
          if ( !k.equals("0") ) {  // don't process key 0
            if ( messageDB.get( k ) instanceof JSONObject ) {
              msg = messageDB.getJSONObject(k) ;
              strTo = msg.getString("to") ;
              if( !numMsgs.isNull(strTo) ) {
                n = numMsgs.getInt(strTo ) ;
                numMsgs.setInt(strTo, n+1) ;
              } else {
                numMsgs.setInt(strTo, 1) ;
              }
            }
          }
        } 
      }
    }
  }

  /**
   * Builds a table of messages visible to cs. "L" shows those to or from cs or to ALL, "LM" shows
   * unread private ones to cs, and "LB" shows bulletins to cs or ALL. The header row is added only
   * before the first match, so with no matches the reply is a single EOL.
   */
  public String listMessages( String req, String cs ) {
    JSONObject msg ;
    String  strFmt = "%-5s %-2s %-6s %-9s %-9s %-19s  %s" + EOL ;
    String strTitles = String.format( strFmt,
    "MSG#", "ST", "SIZE", "TO", "FROM", "DATE", "SUBJECT" ) ;
    String strResp = EOL ;
    if (messageDB != null) {
      if ( messageDB.size() > 0) {
        String k, strSts, strSize, strTo, strFrom, strTime, strSubj ;
        boolean cond ;
        Iterator<String> keys = messageDB.keyIterator();
        while( keys.hasNext() ) {
          k = keys.next() ;
          if ( !k.equals("0") ) { // don't process key 0
            if ( messageDB.get( k ) instanceof JSONObject ) {
              msg = messageDB.getJSONObject(k) ;
              strSts = msg.getString("st") ;
              strSize = msg.getString("sz") ;
              strTo = msg.getString("to") ;
              strFrom = msg.getString("fr") ;
              strTime = msg.getString("tm") ;
              strSubj = msg.getString("sb") ;
              cond = false ;
              if (req.equals("L")) {  // L = all messages unread or old
                cond = (strFrom.equals( cs ) || strTo.equals( cs ) || strTo.equals( "ALL" ) ) ;
              } else if (req.equals("LM")) {  // LM = unread private messages
                cond = ( strTo.equals( cs ) && strSts.equals("PN") ) ;
              } else if (req.equals("LB")) {  // LB = all bulletins
                cond = ( (strTo.equals( cs ) || strTo.equals( "ALL" ) ) && strSts.charAt(0) == 'B') ;
              }
              if (cond) {
                if (strResp.equals(EOL) ) strResp += strTitles ;
                strResp += String.format( strFmt, k, strSts, strSize, strTo, strFrom, strTime, strSubj ) ;
              }
            }
          }
        } 
      }
    }
    return strResp ; 
  }

  // numbers of the messages to cs, in messageDB order (read ones only when onlyRead)
  public ArrayList<Integer> getMyMessageNums( String cs, boolean onlyRead ) {
    ArrayList<Integer> nums = new ArrayList<Integer>() ;
    Iterator<String> keys = messageDB.keyIterator();
    while( keys.hasNext() ) {
      String k = keys.next() ;
      if ( !k.equals("0") && messageDB.get( k ) instanceof JSONObject ) { // don't process key 0
        JSONObject msg = messageDB.getJSONObject(k) ;
        // A status ending in N marks an unread message, as set for private messages in
        // createMessage.
        if ( msg.getString("to").equals( cs ) && !( onlyRead && msg.getString("st").endsWith("N") ) )
          nums.add( PApplet.parseInt( k ) ) ;
      }
    }
    return nums ;
  }

  /**
   * Formats one message if it is to ALL, from cs or to cs, reading the body from msgN.txt and
   * putting the BBS callsign in the PATH line. When cs is the destination, an unread status loses
   * its N and the index is saved.
   */
  public String getMessage( String cs, int num ) { // get whole message
    String strNum = "" + num ;
    String strResp = "" ;
    String strFmt = EOL + "MSG#%s %s FROM %s TO %s" + EOL + 
      "SUBJECT: %s" + EOL + "PATH: %s" + EOL +
      "%s" ;
    JSONObject msg ;
    if (messageDB != null && messageDB.size() > 0) {
      // Number 0 is refused because key "0" holds the counter, not a message.
      if ( num != 0 && messageDB.get( strNum ) instanceof JSONObject ) {
        msg = messageDB.getJSONObject(strNum) ;
        String strTo = msg.getString("to") ;
        String strFrom = msg.getString("fr") ;
        String strTime = msg.getString("tm") ;
        String strSubj = msg.getString("sb") ;
        String strSts = msg.getString("st") ;
        if ( strTo.equals("ALL") || strFrom.equals( cs ) || strTo.equals( cs ) ) { // this message is to me, so I can read it
          // read the body from the file
          String strBody = readMsgFile("msg" + strNum + ".txt" ) ;
          strResp = String.format(strFmt, strNum, strTime, strFrom, strTo, strSubj, myBBS.BBSCallSign, strBody) ;

          if ( strTo.equals( cs ) ) {  // update status to 'read' (set P,B status)
            if ( strSts.equals("PN")) msg.setString("st", "P" ) ; 
            if ( strSts.equals("BN")) msg.setString("st", "B" ) ; 
            messageDB.setJSONObject( strNum, msg) ; // update our collection with new data
            saveMessagesJSON() ;
          }
        } else {
          strResp = "Cannot read message #" + num + EOL ;
        }
      } else {
        strResp = "There is no message #" + num + EOL ;
      }
    } else {
      strResp = "There are no messages" + EOL ;
    }
    return strResp ;
  }

  /**
   * Stores the metadata under the message number in the index, saves it, and writes the body to
   * msgN.txt. The size saved is the body's character count as text.
   */
  public void addMessage( int iNum, String strSts, String strTo, String strFrom, String strTime, String strSubj, String strBody ) {
    String strSize = String.format("%s", strBody.length() ) ;
    JSONObject msg = new JSONObject() ;
    msg.setString("st", strSts) ;  // P = private, B = bulletin
    msg.setString("sz", strSize) ;
    msg.setString("fr", strFrom) ;
    msg.setString("to", strTo) ;
    msg.setString("sb", strSubj) ;
    msg.setString("tm", strTime) ;
    String strNum = "" + iNum ;
    messageDB.setJSONObject(strNum, msg) ;
    saveMessagesJSON() ;

    String strFName = "msg" + iNum + ".txt" ;
    writeMsgFile( dataPath( strFName ), strBody ) ;
  }

  /**
   * Deletes a message only for its sender or its destination, removing both the index entry and
   * the body file, and returns a confirmation or the reason it was refused.
   */
  public String delMessage( String myCall, int num ) {
    print( "    deleteing message", num ) ;
    String strFmt = EOL + "MSG#%d %s FROM %s TO %s" + EOL + 
      "MESSAGE DELETED" + EOL ;
    String strNum = "" + num ;
    String strResp = "" ;
    JSONObject msg ;
    if (messageDB != null && messageDB.size() > 0) {
      if ( num != 0 && messageDB.get( strNum ) instanceof JSONObject ) {
        msg = messageDB.getJSONObject(strNum) ;
        String strTo = msg.getString("to") ;
        String strFrom = msg.getString("fr") ;
        String strTime = msg.getString("tm") ;

        // Unlike reading, messages to ALL cannot be deleted through the ALL address; only the
        // sender or a named destination can remove them.
        if ( strFrom.equals( myCall ) || strTo.equals ( myCall ) ) { // only delete messages to or from me
          strResp = String.format(strFmt, num, strTime, strFrom, strTo) ;
          messageDB.remove(strNum) ;
          saveMessagesJSON() ;
          String strFName = "msg" + num + ".txt" ;
          deleteMsgFile( strFName ) ;
        } else {
          strResp = "Cannot Deleted Message #" + strNum + EOL ;
        }
      } else {
        strResp = "There is no message #" + strNum + EOL ;
      }
    } else {
      strResp = "There are no messages" + EOL ;
    }
    return strResp ;
  }

  /**
   * Writes the body in full with createWriter and closes the file; a null writer writes nothing.
   */
  public void writeMsgFile( String fname, String body ) {
    PrintWriter f;
    f = createWriter( dataPath( fname ) );
    if ( f != null ) {
      f.write( body ) ;
      f.flush();
      f.close();
    }
  }

  /**
   * Rebuilds the body one line at a time and ends each line with EOL; if the file cannot be opened
   * or read, the returned text is an error line and not the body.
   */
  public String readMsgFile( String fname ) {
    String strBody = "" ;
    String strLine = null ;
    BufferedReader f;
    f = createReader( dataPath( fname ) );
    if ( f != null ) {
      try {
        while ( (strLine = f.readLine()) != null) {
          strBody += strLine + EOL ;
        }
        f.close();
      } catch (IOException e) {
        strBody = "ERROR reading message: " + fname ;
        e.printStackTrace();
      }
    } else {
      strBody = "ERROR: message " + fname + " not found"  ;
    }
    return strBody ;
  }

  /**
   * Only logs when File.delete reports failure.
   */
  public void deleteMsgFile( String fname ) {
    File f = new File( dataPath( fname ) ) ;
    if (!f.delete()) {
      println( "Error: Message file deletion failed");
    }
  }

  /**
   * Adds five sample messages, each under the next number from the counter, to ALL and to sample
   * callsigns, with private and bulletin statuses.
   */
  public void createDummyMessages() {

    addMessage( getNewMessageNum(), "PN", "ALL", "TESTER", "03/21/2019 14:30:04", "test 1", "This is test 1" ) ;
    addMessage( getNewMessageNum(), "B", "ALL", "TESTER", "03/21/2019 14:30:04", "test 2", "This is test 2" ) ;
    addMessage( getNewMessageNum(), "PN", "FREC", "TESTER", "03/22/2019 15:31:04", "test 3", "This is test 3" ) ;
    addMessage( getNewMessageNum(), "PN", "N0ABC", "TESTER", "03/23/2019 16:32:04", "test 4", "This is test 4" ) ;
    addMessage( getNewMessageNum(), "B", "FREC", "TESTER", "03/23/2019 16:32:04", "test 5", "This is test 5" ) ;
  }

  int marginTop = 20 ;
  int marginLeft = 10 ;
  /**
   * Redraws the whole 320 by 320 window each frame: title, local port and BBS callsign, TNC port
   * and link state, messages per destination callsign, and the current connections. yoffset moves
   * down after each row.
   */
  public void updateScreen() {
    int yoffset = marginTop;

    background(0) ;
    textSize(20);
    text( strProd + ", Packet Software", marginLeft, yoffset ) ;
    yoffset += 15 ;
    textSize(12);
    text( "Developed by Jane Doe (N0ABC), Apr 2019", marginLeft, yoffset ) ;
    yoffset += 10 ;
    stroke(255) ;
    strokeWeight(1) ;
    line( 0, yoffset, 320, yoffset );

    yoffset += 18;
    textSize(12);
    // The ERROR label shows only when the server object was never created.
    text( (MyServer != null ? "BBS Port:" : "ERROR:") + MyServerPort, 
    marginLeft, yoffset ) ;
    text( "BBS Call: " + myBBS.BBSCallSign, marginLeft + 120, yoffset ) ;
    // Y or N shows whether the connected notice is sent before the welcome.
    text( (SENDCONNECTED ? "Y" : "N"), marginLeft + 290, yoffset ) ;

    yoffset += 15 ;
    textSize(12);
    text( "TNC Port:" + AgwPort, marginLeft, yoffset ) ;
    text( (AgwClient.active() ?  "STATUS: CONNECTED" : "ERROR: NOT CONNECTED") , 
    marginLeft + 120, yoffset ) ;

    yoffset += 10 ;
    stroke(255) ;
    strokeWeight(1) ;
    line( 0, yoffset, 320, yoffset );

    yoffset += 20 ;
    textSize(14);
    text( "CallSigns    Messages", marginLeft, yoffset ) ;
    JSONObject numMsgs = new JSONObject();
    getMsgCounts( numMsgs ) ;
    textSize(12);
    if (numMsgs.size() > 0) {
      Iterator<String> keys = numMsgs.keyIterator();
      String k ;
      while( keys.hasNext() ) {
        k = keys.next() ;
        int n = numMsgs.getInt( k ) ;
        // List rows are drawn at marginTop plus yoffset, so they sit 20 pixels lower than the
        // running offset used for headings and rules.
        text( k, marginLeft, marginTop + yoffset ) ;
        text( n, marginLeft + 100, marginTop + yoffset ) ;
        yoffset += 20 ;
      }
    }
    yoffset += 10 ;
    stroke(255) ;
    strokeWeight(1) ;
    line( 0, yoffset, 320, yoffset );

    yoffset += 20 ;
    textSize(14);
    text( "Connections", marginLeft, yoffset ) ;
    JSONObject connList = new JSONObject();
    getConnections( connList ) ;
    textSize(12);
    if (connList.size() > 0) {
      Iterator<String> keys = connList.keyIterator();
      String k, s ;
      while( keys.hasNext() ) {
        k = keys.next() ;
        s = connList.getString( k ) ;
        text( k, marginLeft, marginTop + yoffset ) ;
        text( s, marginLeft + 100, marginTop + yoffset ) ;
        yoffset += 20 ;
      }
    }
  } 


  public void settings() {  
    // A PApplet started from main must set its size in settings rather than setup.
    size( 320, 320);
  }

  static public void main(String[] passedArgs) {
    // PApplet.main starts the sketch by class name; any command-line arguments are added after it.
    String[] appletArgs = new String[] { "BBSHUBv423" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
