/*
 * Static calls to a remote service over HTTP, each built the same way: open a connection with
 * getConnection, get a request stream from initClientRequest, write an operation name and then its
 * arguments, send with makeRequest, and read an int status from the reply. Calls that return a
 * plain value close the request stream, the reply stream and the connection before returning.
 * getHighScoreView and the content calls instead hand back the reply stream still open, positioned
 * just after a non-negative status, for the caller to read and close. Errors are caught and
 * reported only through the return value.
 */
package unity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Provides an API to server hosted services.
 */
public class ClientServices extends CoreServices {
    
    public static int logHighScore(int score, String player, String extraData, StringBuffer statusMessage)
    {
        // Returns -1 when any step throws, otherwise the int the server sent. That int is stored
        // before the message is read, so a failure while reading the message still returns it.
        int ret = -1;
        HttpConnection connection = null;
        DataInputStream in = null;
        DataOutputStream output = null;

        try 
        {
            connection = getConnection();
            output = initClientRequest(connection, 1);
            output.writeUTF("addHighScore");
            output.writeInt(score);
            // Null strings are sent as empty strings, since DataOutputStream.writeUTF throws on
            // null.
            output.writeUTF(player == null ? "" : player);
            output.writeUTF(extraData == null ? "" : extraData);

            in = makeRequest(connection);

            ret = in.readInt();
            // A null buffer skips reading the message text entirely.
            if( statusMessage != null )
            {
                statusMessage.append( in.readUTF() );
            }

        } 
            catch (Exception e) 
        {
        } 
            finally 
        {
            // Each close sits in its own try, so a failure closing one resource still lets the
            // later ones close.
            try{ if( output != null ) output.close(); } catch(IOException e) {}
            try{ if( in != null ) in.close(); } catch(IOException e) {}
            try{ if( connection != null ) connection.close(); } catch(IOException e) {}
        }
        return ret;
    }

    public static DataInputStream getHighScoreView(int from, int range, String player)
    {
        DataInputStream retval = null;

        HttpConnection connection = null;
        DataInputStream in = null;
        DataOutputStream output = null;

        try 
        {
            connection = getConnection();
            output = initClientRequest(connection, 1);
            output.writeUTF("getHighScore");
            output.writeInt(from);
            output.writeInt(range);
            output.writeUTF(player == null ? "" : player);

            in = makeRequest(connection);
            // Only the status int is consumed here; on success the caller owns the returned stream
            // and must close it.
            if(in.readInt() >= 0)
            {
                retval = in;
            }
            else 
            {
                in.close();
                in = null;
            }

        } 
            catch (Exception e) 
        {
            retval = null;
            in = null;
        } 
            finally 
        {
            try{ if( output != null ) output.close(); } catch(IOException e) {}
            // The reply stream is left open. Under the MIDP connection framework, closing a
            // connection while a stream from it is still open keeps the link alive until that
            // stream is closed, so the returned stream stays readable.
            try{ if( connection != null ) connection.close(); } catch(IOException e) {}
        }

        return retval;
    }

    // --- ContentService Support --------------------------------------------------

    public static DataInputStream getContentList(int from, int range, String filter)
    {
        // Mode 2 asks for a page of range items starting at from, matching filter; the content id
        // is sent empty.
        return makeContentRequest(2, "", from, range, filter);
    }

    public static DataInputStream getContentItem(String contentId)
    {
        // Mode 1 asks for one item; the paging fields are sent as 0 and the filter as empty.
        return makeContentRequest(1, contentId, 0, 0, "");
    }

    public static int purchaseItem(String contentId, StringBuffer message)
    {
        int ret = 0;
        HttpConnection connection = null;
        DataInputStream in = null;
        DataOutputStream output = null;

        try 
        {
            connection = getConnection();
            output = initClientRequest(connection, 1);
            output.writeUTF("PurchaseItem");
            output.writeUTF(contentId);

            in = makeRequest(connection);

            // Unlike logHighScore, a null contentId or null message is not guarded; the resulting
            // exception is caught and the method returns 0.
            ret = in.readInt();
            message.append( in.readUTF() );
        } 
        catch (Exception e) 
        {
            ret = 0;
        } 
        finally 
        {
            try{ if( output != null ) output.close(); } catch(IOException e) {}
            try{ if( in != null ) in.close(); } catch(IOException e) {}
            try{ if( connection != null ) connection.close(); } catch(IOException e) {}
        }
        return ret;
    }

    /**
     * Returns the server's int, or 0 when any step throws.
     */
    public static int confirmPurchase(int purchaseId, int fileSize) 
    {
        int ret = 0;
        HttpConnection connection = null;
        DataInputStream in = null;
        DataOutputStream output = null;

        try 
        {
            connection = getConnection();
            output = initClientRequest(connection, 1);
            output.writeUTF("ConfirmPurchase");
            output.writeInt(purchaseId);
            output.writeInt(fileSize);

            in = makeRequest(connection);

            ret = in.readInt();
        } 
        catch (Exception e) 
        {
        } 
        finally 
        {
            try{ if( output != null ) output.close(); } catch(IOException e) {}
            try{ if( in != null ) in.close(); } catch(IOException e) {}
            try{ if( connection != null ) connection.close(); } catch(IOException e) {}
        }

        return ret;
    }

    public static String lookupUserProperty(String name)
    {
        String value = null;

        HttpConnection connection = null;
        DataInputStream in = null;
        DataOutputStream output = null;

        try 
        {
            connection = getConnection();
            output = initClientRequest(connection, 1);
            output.writeUTF("LookupUserProp");
            output.writeUTF(name);

            in = makeRequest(connection);
            // A negative status yields null, as does any exception, so null does not distinguish a
            // missing property from a failed call.
            if(in.readInt() >= 0)
            {
                value = in.readUTF();
            }
            else 
            {
                // Nulled after closing so the finally block does not close it a second time.
                in.close();
                in = null;
            }

        } 
        catch (Exception e) 
        {
        } 
        finally 
        {
            try{ if( output != null ) output.close(); } catch(IOException e) {}
            try{ if( in != null ) in.close(); } catch(IOException e) {}
            try{ if( connection != null ) connection.close(); } catch(IOException e) {}
        }

        return value;
    }

    public static int setUserProperty(String name, String value)
    {
        int ret = 0;
        HttpConnection connection = null;
        DataInputStream in = null;
        DataOutputStream output = null;

        try 
        {
            connection = getConnection();
            output = initClientRequest(connection, 1);
            output.writeUTF("SetUserProp");
            output.writeUTF(name);
            output.writeUTF(value);

            in = makeRequest(connection);

            // A null name or value makes writeUTF throw, and the call then returns 0.
            ret = in.readInt();
        } 
        catch (Exception e) 
        {
        } 
        finally 
        {
            try{ if( output != null ) output.close(); } catch(IOException e) {}
            try{ if( in != null ) in.close(); } catch(IOException e) {}
            try{ if( connection != null ) connection.close(); } catch(IOException e) {}
        }
        return ret;
    }

    // -----------------------------------------------------------------------------

    private static DataInputStream makeContentRequest(int mode, String contentId, int from, int range, String filter)
    {
        DataInputStream retval = null;

        HttpConnection connection = null;
        DataInputStream in = null;
        DataOutputStream output = null;

        try 
        {
            connection = getConnection();
            output = initClientRequest(connection, 1);
            output.writeUTF("ContentService");
            output.writeInt(mode);
            output.writeUTF(contentId);
            output.writeInt(from);
            output.writeInt(range);
            output.writeUTF(filter);

            in = makeRequest(connection);
            // Same status handling as getHighScoreView: after a status of 0 or more, the open
            // stream is returned for the caller to read and close.
            if(in.readInt() >= 0)
            {
                retval = in;
            }
            else 
            {
                in.close();
                in = null;
            }

        } 
        catch (Exception e) 
        {
            retval = null;
            in = null;
        } 
        finally 
        {
            try{ if( output != null ) output.close(); } catch(IOException e) {}
            try{ if( connection != null ) connection.close(); } catch(IOException e) {}
        }

        return retval;
    }
}
