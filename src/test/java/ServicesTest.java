/*
 * Starts HighScoreServer on a free loopback port with a content folder, and points the game's
 * UNITYENTRYPOINT at it. The test then calls each public ClientServices call and decodes the
 * replies through HighScoreView, ContentList, ContentItem and connected. Other players' entries
 * are filed directly through post. Finally it stops the server and checks each call's failure
 * value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import unity.ClientServices;
import unity.ContentItem;
import unity.ContentList;
import unity.HighScoreView;

/**
 * Job 20: the unity public calls as a caller makes them, once the game has started them through
 * the host, against the high-score server stand-in on a free loopback port.
 */
public class ServicesTest {

    @Test
    public void aCallerUsesTheOnlineServices() throws Exception {
        File folder = new File("stubs/server/content");
        // Port 0 lets the system pick a port, read back with port().
        HighScoreServer server = HighScoreServer.start(0, folder);
        Host.start("UNITYENTRYPOINT: http://localhost:" + server.port() + "/");
        // another player already leads the ladder
        server.post("2002", "", 900, "BOB");

        // Properties start empty, so the lookup gives null until SetUserProp stores one.
        assertNull(ClientServices.lookupUserProperty("nickname"));
        assertEquals(0, ClientServices.setUserProperty("nickname", "ACE"));
        assertEquals("ACE", ClientServices.lookupUserProperty("nickname"));

        StringBuffer message = new StringBuffer();
        // The ladder ranks the highest score first, so 500 falls below 900 and gets rank 2.
        assertEquals(2, ClientServices.logHighScore(500, "", "ACE", message));
        assertEquals("Rank 2 on the ladder", message.toString());

        HighScoreView view = new HighScoreView();
        // From 0 with range 5 covers both entries. usersRankedScore is 1, the caller's entry's
        // index in this view.
        assertEquals(2, view.init(ClientServices.getHighScoreView(0, 5, "")));
        assertEquals(2, view.maxRanking);
        assertEquals(2, view.usersRanking);
        assertEquals(1, view.usersRankedScore);
        // BOB's poster has no nickname, so the user id is shown; the caller appears as ACE.
        assertEquals("2002", view.name[0]);
        assertEquals(900, view.score[0]);
        assertEquals(2, view.rank[1]);
        assertEquals("ACE", view.name[1]);
        assertEquals("ACE", view.metaData[1]);

        connected.load_hiscore();
        // The leading name is padded with spaces to NETWORK_NAME_LENGTH.
        assertEquals("2002      ", new String(connected.network_hiscore_name, 0, connected.NETWORK_NAME_LENGTH));
        assertEquals(900, connected.hiscore);
        assertEquals(2, connected.user_rank);
        assertEquals(2, connected.last_status);

        ContentList list = new ContentList();
        // Properties files are left out and ids are sorted by name.
        assertEquals(2, list.init(ClientServices.getContentList(0, 10, "")));
        assertEquals(2, list.masterListSize);
        assertEquals("level.bin", list.contentId[0]);
        assertEquals("news.txt", list.contentId[1]);
        assertEquals("News", list.title[1]);
        assertEquals("What is new this week", list.description[1]);
        assertEquals(2, list.version[1]);
        assertEquals(41, list.size[1]);

        ContentItem item = new ContentItem();
        // Title and type come from news.txt.properties; its keys other than title, description,
        // version and cost become item properties.
        DataInputStream data = item.init(ClientServices.getContentItem("news.txt"));
        assertNotNull(data);
        assertEquals("News", item.title);
        assertEquals("text/plain", item.properties.get("type"));
        byte[] bytes = new byte[item.dataSize];
        data.readFully(bytes);
        data.close();
        assertArrayEquals(Files.readAllBytes(new File(folder, "news.txt").toPath()), bytes);
        // An unknown id answers -1, which init turns into null.
        assertNull(item.init(ClientServices.getContentItem("missing")));

        // billing is not there: the purchase is answered unpaid, and nothing can be confirmed
        message.setLength(0);
        assertEquals(-1, ClientServices.purchaseItem("news.txt", message));
        assertEquals("Not paid: billing is not available", message.toString());
        assertEquals(-1, ClientServices.confirmPurchase(1, 41));

        // with no server answering, each call gives its failure value
        server.stop();
        assertEquals(-1, ClientServices.logHighScore(500, "", "ACE", null));
        assertNull(ClientServices.getHighScoreView(0, 5, ""));
        assertNull(ClientServices.getContentList(0, 10, ""));
        connected.load_hiscore();
        assertEquals(-1, connected.last_status);
    }
}
