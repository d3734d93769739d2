package app.truetime;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import localservers.SntpServer;

/** Network time: the client asks the local SNTP server and then tells the time from its cache. */
@RunWith(RobolectricTestRunner.class)
public class TrueTimeTest {
    @Test
    public void nowFollowsTheTimeServer() throws Exception {
        SntpServer server = SntpServer.start();
        try {
            TrueTime trueTime = new TrueTime().setNtpHost(server.getHost()).init2();
            assertTrue(trueTime.isInitialized());
            assertTrue(Math.abs(trueTime.now().getTime() - System.currentTimeMillis()) < 2000);
        } finally {
            server.stop();
        }
    }
}
