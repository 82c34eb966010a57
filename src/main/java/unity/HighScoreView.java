/*
 * Reads a high-score table from a data stream into parallel arrays: a description, the maximum
 * ranking, the user's rank and ranked score, then a count followed by that many rank, name, score
 * and metadata entries. init fills the arrays through growArrays as entries arrive and closes the
 * stream on every path.
 */
package unity;

import java.io.DataInputStream;
import java.io.IOException;

public class HighScoreView {
  public int maxRanking;
  public int usersRanking;
  public int usersRankedScore;
  public int nScores;
  public int rank[];
  public String name[];
  public int score[];
  public String desc;
  public String[] metaData ;
  
  public int init(DataInputStream iStream) {
    int status = 0 ;
    
    try {
        desc = iStream.readUTF();
        maxRanking = iStream.readInt();
        usersRanking = iStream.readInt();
        usersRankedScore = iStream.readInt();
        
        int newnScores = iStream.readInt();
        
        if (newnScores < 0) {
            throw new IOException("Negative score count");
        }
        
        // Arrays grow as entries are actually read from the stream
        nScores = 0;
        for (int i = 0; i < newnScores; i++) {
            if (rank == null || i >= rank.length) {
                // Capacity doubles but is capped at the announced count: for 5 entries, i=0 gives
                // 1, i=1 gives 2, i=2 gives 4, i=4 gives 5. Arrays from an earlier call are reused
                // without shrinking.
                growArrays(Math.min(newnScores, Math.max(i + 1, 2 * i)));
            }
            rank[i] = iStream.readInt();
            name[i] = iStream.readUTF();
            score[i]  = iStream.readInt();
            metaData[i] = iStream.readUTF();
            nScores = i + 1;
        }
        // On success the number of scores is returned
        status = nScores ;
        
     } catch (IOException ex) {
        // nScores still counts the entries read before the failure.
        status = -1 ;
    } finally {
        try {
            if (iStream != null) {
                iStream.close() ;
            }
        } catch (java.io.IOException e) {
            // Do nothing
        }
    }
    
     return status ;
  }
  
  /**
   * Copies at most capacity existing entries into the new arrays.
   */
  private void growArrays(int capacity) {
    int[] newRank = new int[capacity];
    String[] newName = new String[capacity];
    int[] newScore = new int[capacity];
    String[] newMetaData = new String[capacity];
    if (rank != null) {
        int n = Math.min(rank.length, capacity);
        System.arraycopy(rank, 0, newRank, 0, n);
        System.arraycopy(name, 0, newName, 0, n);
        System.arraycopy(score, 0, newScore, 0, n);
        System.arraycopy(metaData, 0, newMetaData, 0, n);
    }
    rank = newRank;
    name = newName;
    score = newScore;
    metaData = newMetaData;
  }
  
}
