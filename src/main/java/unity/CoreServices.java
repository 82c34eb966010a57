package unity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;

public class CoreServices {
  
    public static final int RELEASE = 60006 ;
  
    public static MIDlet midlet;
       
    protected static String langCode = "" ;
        
    public static void init(MIDlet midlet) {
        CoreServices.midlet = midlet;  
        // A missing UNITYLANGUAGE leaves an empty language code, which is still sent.
        langCode = midlet.getAppProperty("UNITYLANGUAGE") ;
        
        if (langCode != null) langCode = langCode.trim() ;
        else langCode = "" ;
    }
    
    public static void init(MIDlet midlet, String langCode) {
        CoreServices.midlet = midlet; 
        CoreServices.langCode = langCode ;
    }
    
    /**
     * UNITYENTRYPOINT must be set; the trimmed property is opened as the connection URL.
     */
    public static HttpConnection getConnection() throws IOException {
        String url = midlet.getAppProperty("UNITYENTRYPOINT").trim();

        HttpConnection httpConnection = (HttpConnection) Connector.open(url);
        
        return httpConnection ;
    }

    /**
     * The server reads these fields in this order: release, user, device ID, game ID, language and
     * request type. Changing the order or types breaks the protocol.
     */
    public static DataOutputStream initClientRequest(HttpConnection conn, int requestType) throws IOException {
        DataOutputStream writer = null ;

        // Set the request method and headers
        conn.setRequestMethod(HttpConnection.POST);
                
        // Content type defaults to "*/*"; "NONE" leaves it unset
        String cType = midlet.getAppProperty("UNITYCONTENTTYPE") ;
        
        if (cType == null) cType = "*/*" ;
        else {
            cType = cType.trim() ;
            if ("NONE".equals(cType)) cType = null ;
        }
        
        if (cType != null) conn.setRequestProperty("content-type", cType) ; 
        
        // Accept anything back from the server:
        conn.setRequestProperty("accept", "*/*") ;
        
        // Output stream
        OutputConnection oConn = (OutputConnection)conn ;
        writer = new DataOutputStream(oConn.openOutputStream());
              
        // Request header identifying the user, device and game
        String userTag = null;
        // UNITYUSERTAG names the app property that holds the user identifier, falling back to
        // UNITYUSERID.
        if (midlet.getAppProperty("UNITYUSERTAG") != null)
		userTag = midlet.getAppProperty("UNITYUSERTAG").trim() ;
	else
		userTag = "UNITYUSERID" ;
		
        // Write request parameters to server
        writer.writeInt(RELEASE);        
        writer.writeUTF(midlet.getAppProperty(userTag).trim());
        // A missing or non-numeric UNITYDEVICEID throws a runtime exception here, not an
        // IOException.
        writer.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim())) ;
        writer.writeInt(getGameID()) ;
        writer.writeUTF(langCode) ; // send language code
        writer.writeInt(requestType) ;
 
        return writer ;
    }

    /**
     * Performs the server comm, and returns the contents of the response in a stream,
     * or null if the response code is not HTTP OK.
     */
    public static DataInputStream makeRequest(HttpConnection conn) throws IOException {
        int responseCode = 0 ;
        DataInputStream reader = null ;
        
        try {
            // A failure to read the status is treated like any non-OK response, so the caller gets
            // null instead of an exception.
            responseCode = conn.getResponseCode() ;
        } catch (java.io.IOException e) {
            responseCode = 0 ;
        }
        
        if (responseCode == HttpConnection.HTTP_OK) {
            InputConnection iConn = (InputConnection)conn ;
            
            reader = iConn.openDataInputStream() ;
            
            int resultStatus = reader.readInt() ;   // Header, but need to read past this
            String inMessage = reader.readUTF() ;   // Header, but need to read past this
            int dataLength = reader.readInt() ;     // Header, but need to read past this
        }
        
        // When not null, the stream is positioned past the three header fields, at the start of
        // the response body.
        return reader ;
    }
    
    public static int getGameID() {
        
        // Stays -1 when UNITYGAMEID is missing or not a number.
        int gameID = -1;
        try {
            String strID = midlet.getAppProperty("UNITYGAMEID");
            if (strID != null) {
				gameID = Integer.parseInt(strID.trim()) ;
            }
        } catch (Exception e) {
            gameID = -1;
        }
        
        return gameID ;
    }
}
