/*
 * Reads a listing from a reply stream into parallel arrays, one slot per item, and closes the
 * stream before returning. The stream holds a master list size, then an item count (-1 for none)
 * and that many records. init returns that count, or -1 on an IOException.
 */
package unity;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * a listing of items.
 */
public class ContentList {
    public int count;
    public int masterListSize;
    
    public String[] title;
    public String[] contentId;
    public String[] description;
    public int[] version;
    public long[] updatedOn;
    public String[] cost;
    public int[] size;

    public int init(DataInputStream in)
    {
        int readCount = 0;
        try
        { 
            masterListSize = in.readInt();

            readCount = in.readInt();
            if( readCount != -1 )
            {
                count = 0;

                for(int i = 0; i < readCount; ++i)
                {
                    if( title == null || i >= title.length )
                    {
                        // Capacity doubles but never past readCount: with 5 items, resize runs at
                        // i = 0, 1, 2 and 4, giving lengths 1, 2, 4 and 5. Arrays from an earlier
                        // call are reused when they are long enough.
                        resize( i, Math.min( readCount, Math.max( i + 1, i * 2 ) ) );
                    }
                    contentId[ i ] = in.readUTF();
                    title[ i ] = in.readUTF();
                    description[ i ] = in.readUTF();
                    version[ i ] = in.readInt();
                    updatedOn[ i ] = in.readLong();
                    cost[ i ] = in.readUTF();
                    size[ i ] = in.readInt();
                    // Updated per item, so if a read fails midway, count still gives the number of
                    // whole records stored.
                    count = i + 1;
                }
                count = readCount;
            }

        } catch (IOException e) {
            readCount = -1;
        }
        finally 
        {
            try{ if( in != null ) in.close(); } catch(IOException e2) {}
        }
        return readCount;
    }

    private void resize(int used, int length)
    {
        String[] newTitle = new String[length];
        String[] newContentId = new String[length];
        String[] newDescription = new String[length];
        int[] newVersion = new int[length];
        long[] newUpdatedOn = new long[length];
        String[] newCost = new String[length];
        int[] newSize = new int[length];
        // With nothing used the old arrays may still be null, so copying is skipped. resize gives
        // all seven arrays the same length, which is why title alone is checked for capacity.
        if( used > 0 )
        {
            System.arraycopy(title, 0, newTitle, 0, used);
            System.arraycopy(contentId, 0, newContentId, 0, used);
            System.arraycopy(description, 0, newDescription, 0, used);
            System.arraycopy(version, 0, newVersion, 0, used);
            System.arraycopy(updatedOn, 0, newUpdatedOn, 0, used);
            System.arraycopy(cost, 0, newCost, 0, used);
            System.arraycopy(size, 0, newSize, 0, used);
        }
        title = newTitle;
        contentId = newContentId;
        description = newDescription;
        version = newVersion;
        updatedOn = newUpdatedOn;
        cost = newCost;
        size = newSize;
    }
}
