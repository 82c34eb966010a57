/*
 * Reads one item record from a reply stream into public fields. A leading int of -1 means no item;
 * otherwise the record holds id, title, description, version, an updatedOn long, a count of
 * name/value string pairs and a data size. init hands back the same stream, still open after the
 * size field, or null once it has closed it.
 */
package unity;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Describes a single file item that you can inspect for updates 
 * on the server.
 */
public class ContentItem {
    public String contentId;
    
    public String title;
    public String description;

    public int version;
    public long updatedOn;

    /** These are other assets associated with this file. Use them for 
     * multi-file items.
     */
    public Hashtable properties = null;

    public int dataSize;

    public DataInputStream init(DataInputStream in)
    {
        try 
        {
            if(in.readInt() != -1)
            {
                contentId = in.readUTF();
                title = in.readUTF();
                description = in.readUTF();
                version = in.readInt();
                updatedOn = in.readLong();

                int count = in.readInt();
                // The properties table is reused across calls and cleared, so pairs from a
                // previous item do not remain; a repeated name keeps the last value read.
                if(properties == null)
                {
                    properties = new Hashtable();
                }
                else 
                {
                    properties.clear();
                }
                for(int i = 0; i < count; ++i)
                {
                    String propName = in.readUTF();
                    String propValue = in.readUTF();
                    properties.put(propName, propValue);
                }
                dataSize = in.readInt();
            }
            else 
            {
                in.close();
                in = null;
            }
        }
        catch(Exception e) 
        {
            try{ in.close(); } catch(IOException e2) {}
            in = null;
        }
        return in;
    }
}
