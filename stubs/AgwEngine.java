/*
 AgwEngine : stand-in for the TNC, an AGW packet engine whose radio channel is its own TCP clients.
 Not a real engine and no radio: each TCP client is a station on one shared channel.
 Run: java stubs/AgwEngine.java [port]   (port 8000 when none is given, loopback only)

 Takes only the frame kinds BBSHUB sends or reads:
 X - register callfrom, answered with one data byte: 1 free (now held by the sender), 0 held by another
 x - unregister callfrom
 C - connect callfrom to callto,  D - data between linked stations,  d - disconnect
 */

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AgwEngine {
  static int HDRSIZE = 36 ;
  static int DATAKIND = 4 ;
  static int CALLFROM = 8 ;
  static int CALLTO = 18 ;
  static int DATALEN = 28 ;

  static Map<String, Socket> holders = new HashMap<String, Socket>() ; // callsign -> client that holds it
  static Set<String> links = new HashSet<String>() ; // linked pairs of callsigns

  public static void main( String[] args ) throws IOException {
    int intPort = args.length > 0 ? Integer.parseInt( args[0] ) : 8000 ;
    ServerSocket server = new ServerSocket( intPort, 50, InetAddress.getLoopbackAddress() ) ;
    System.out.println( "AgwEngine (TNC stand-in) listening on 127.0.0.1:" + intPort ) ;
    while ( true ) {
      Socket cli = server.accept() ;
      new Thread( () -> serve( cli ) ).start() ;
    }
  }

  // read whole frames, however they arrive (several in one read, or split)
  static void serve( Socket cli ) {
    try {
      DataInputStream din = new DataInputStream( cli.getInputStream() ) ;
      while ( true ) {
        byte[] hdr = new byte[HDRSIZE] ;
        din.readFully( hdr ) ;
        int intLen = (hdr[DATALEN] & 255) | (hdr[DATALEN + 1] & 255) << 8 | (hdr[DATALEN + 2] & 255) << 16 | (hdr[DATALEN + 3] & 255) << 24 ;
        byte[] frame = new byte[HDRSIZE + intLen] ;
        System.arraycopy( hdr, 0, frame, 0, HDRSIZE ) ;
        din.readFully( frame, HDRSIZE, intLen ) ;
        take( cli, frame ) ;
      }
    } catch ( IOException e ) {
      drop( cli ) ;
    }
  }

  static synchronized void take( Socket cli, byte[] frame ) {
    // The radio port byte at offset 0 is never read, unlike AGWPE, which picks the radio port by
    // it.
    char kind = (char) frame[DATAKIND] ;
    String callFrom = getCall( frame, CALLFROM ) ;
    String callTo = getCall( frame, CALLTO ) ;
    System.out.println( "frame " + kind + " from " + callFrom + " to " + callTo ) ;
    Socket holder = holders.get( callTo ) ;
    String strLink = linkName( callFrom, callTo ) ;
    switch ( kind ) {
    case 'X' :
      boolean free = holders.get( callFrom ) == null || holders.get( callFrom ) == cli ;
      if ( free ) holders.put( callFrom, cli ) ;
      send( cli, makeFrame( 'X', callFrom, "", new byte[] { (byte) (free ? 1 : 0) } ) ) ;
      System.out.println( "  " + callFrom + (free ? " registered" : " already held by another client") ) ;
      break ;
    case 'x' :
      if ( holders.get( callFrom ) == cli ) {
        holders.remove( callFrom ) ;
        System.out.println( "  " + callFrom + " unregistered" ) ;
      }
      break ;
    case 'C' :
      if ( holder == null ) {
        send( cli, makeFrame( 'd', callTo, callFrom, text( "*** DISCONNECTED From Station " + callTo + "\r" ) ) ) ;
      } else if ( links.add( strLink ) ) {
        send( holder, makeFrame( 'C', callFrom, callTo, text( "*** CONNECTED To Station " + callFrom + "\r" ) ) ) ;
        send( cli, makeFrame( 'C', callTo, callFrom, text( "*** CONNECTED With Station " + callTo + "\r" ) ) ) ;
      }
      break ;
    case 'D' :
      if ( holder != null && links.contains( strLink ) ) send( holder, frame ) ;
      break ;
    case 'd' :
      if ( links.remove( strLink ) && holder != null ) {
        send( holder, makeFrame( 'd', callFrom, callTo, text( "*** DISCONNECTED From Station " + callFrom + "\r" ) ) ) ;
      }
      break ;
    // Other kinds get no answer in this stub, unlike AGWPE, which answers 'R' with its version and
    // 'G' with its list of ports.
    default :
      System.out.println( "  not taken" ) ;
    }
  }

  // a client whose connection closes loses its calls and links
  static synchronized void drop( Socket cli ) {
    System.out.println( "client closed" ) ;
    for ( String call : new HashSet<String>( holders.keySet() ) ) {
      if ( holders.get( call ) == cli ) {
        holders.remove( call ) ;
        links.removeIf( l -> l.startsWith( call + " " ) || l.endsWith( " " + call ) ) ;
      }
    }
  }

  static String linkName( String a, String b ) {
    return a.compareTo( b ) < 0 ? a + " " + b : b + " " + a ;
  }

  static String getCall( byte[] frame, int offset ) {
    int n = 0 ;
    while ( n < 10 && frame[offset + n] != 0 ) n++ ;
    return new String( frame, offset, n, StandardCharsets.ISO_8859_1 ) ;
  }

  static byte[] text( String s ) {
    return s.getBytes( StandardCharsets.ISO_8859_1 ) ;
  }

  static byte[] makeFrame( char kind, String callFrom, String callTo, byte[] data ) {
    byte[] frame = new byte[HDRSIZE + data.length] ;
    frame[DATAKIND] = (byte) kind ;
    byte[] from = text( callFrom ) ;
    byte[] to = text( callTo ) ;
    System.arraycopy( from, 0, frame, CALLFROM, Math.min( from.length, 9 ) ) ;
    System.arraycopy( to, 0, frame, CALLTO, Math.min( to.length, 9 ) ) ;
    for ( int i = 0 ; i < 4 ; i++ ) frame[DATALEN + i] = (byte) (data.length >> (8 * i)) ;
    System.arraycopy( data, 0, frame, HDRSIZE, data.length ) ;
    return frame ;
  }

  static void send( Socket cli, byte[] frame ) {
    try {
      cli.getOutputStream().write( frame ) ;
    } catch ( IOException e ) {
      System.out.println( "  write failed: " + e.getMessage() ) ;
    }
  }
}
