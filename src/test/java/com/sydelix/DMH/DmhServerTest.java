/*
 * Runs a DmhServer inside the test's own process, with its DMH admin box armed, and uses the
 * server as a client of its own mailboxes. The tests cover the admin commands, receiving and
 * transactions in the embedding program, counts, null names and aliases, the TRACE box, the status
 * report, repeated shutdown and init, and the mailbox name rules. countFlushClose is shared with
 * DmhClientTest, so the same box steps are run both locally and over TCP.
 */
package com.sydelix.DMH;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The server embedded in a program, joined as DmhServer.main joins it. */
public class DmhServerTest {
    DmhServer server;
    int port;

    /**
     * Binds an ephemeral port and then releases it, so the number is free only until something
     * else takes it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Before
    public void start() throws Exception {
        port = freePort();
        server = new DmhServer();
        server.init(Integer.toString(port));
        server.whenMsg("DMH", server);
    }

    @After
    public void stop() {
        // Skipped when the server is already down, as after the admin box's shutdown command.
        if (server.serversocket != null)
            server.shutdown();
    }

    @Test
    public void mainServesItsGroupAndASecondServerOnItFails() throws Exception {
        String group = Integer.toString(freePort());
        // main serves the group, so a second server on the same port cannot bind.
        DmhServer.main(new String[] { group });
        DmhClient client = new DmhClient();
        client.init("localhost", group);
        assertEquals("echo hi", client.doXact("DMH", "echo hi", 5000));
        client.disconnect();
        try {
            new DmhServer().init(group);
            fail("second server on the same group");
        } catch (java.net.BindException e) {
            assertTrue(e.getMessage().contains("in use"));
        }
    }

    @Test
    public void adminBoxAnswersEachMessageInTheReplyBox() throws Exception {
        assertEquals("echo a b", server.doXact("DMH", "echo a b"));
        assertEquals("other", server.doXact("DMH", "addAlias other"));
        assertEquals("other", server.doXact("DMH", "getAliases"));
        // __me__ is the server's own client id, and the status report shows it as the owner of
        // DMH.
        assertEquals("__me__", server.doXact("DMH", "getClientID"));
        server.put("R", "read me");
        server.timedReceive("R", 5000);
        assertEquals("read me", server.doXact("DMH", "lastRead R"));
        server.put("W", "m1");
        server.putr("W", "back", "m 2");
        // Waiting messages come as pairs of data and reply box, with a missing reply shown as {}.
        assertEquals("{m1 {}} {{m 2} back}", server.doXact("DMH", "mh_msgs W"));
        assertEquals("16", server.doXact("DMH", "set tracebits 16"));
        assertEquals(16, server.getTraceBits());
        server.setTraceBits(0);
        // Without a value, set reads back the current bits.
        assertEquals("0", server.doXact("DMH", "set tracebits"));
        assertTrue(server.doXact("DMH", "what").startsWith("DMH Messages Understood:\naddAlias <name>"));

        DmhClient client = new DmhClient();
        client.init("localhost", port);
        assertEquals("//c 0 SHUTDOWN: shutdown of DMH initiated", client.doXact("DMH", "shutdown", 5000));
        // The shutdown runs after the reply, so the test polls for up to 5 s until the listening
        // socket is gone.
        for (int i = 0; i < 50 && server.serversocket != null; i++)
            Thread.sleep(100);
        assertNull(server.serversocket);
    }

    @Test
    public void doXactAndTimedReceiveInTheEmbeddingProgram() throws Exception {
        assertEquals("echo hi", server.doXact("DMH", "echo hi"));
        server.put("T", "waiting");
        assertEquals("waiting", server.timedReceive("T", 5000));
        long t0 = System.currentTimeMillis();
        try {
            server.timedReceive("T", 300);
            fail("no message came");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("timeout"));
        }
        // The failed receive waited at least its full timeout.
        assertTrue(System.currentTimeMillis() - t0 >= 300);
        // the admin box still answers after the server's own transactions
        assertEquals("echo again", server.doXact("DMH", "echo again"));
    }

    // count, flush and close of a box, by the server itself or by a client
    static void countFlushClose(DmhClientItf dmh, String box) throws Exception {
        dmh.put(box, "1");
        dmh.put(box, "2");
        // Two puts and no receiver leave both messages waiting.
        assertArrayEquals(new int[] { 2, 0, 2 }, dmh.count(box));
        dmh.flush(box);
        // Flushing counts the waiting messages as delivered.
        assertArrayEquals(new int[] { 2, 2, 0 }, dmh.count(box));
        dmh.close(box);
        // After close the box starts again from zero.
        assertArrayEquals(new int[] { 0, 0, 0 }, dmh.count(box));
    }

    @Test
    public void countFlushCloseAndTheNamesAPutResolves() throws Exception {
        countFlushClose(server, "D");

        int in = server.mh_msgs_in;
        server.put("NULL", "gone");
        server.put("", "gone");
        // Null names are dropped before sending, so the server's inbound total stays the same.
        assertEquals(in, server.mh_msgs_in);

        server.addAlias("al");
        server.put("E@" + server.getMhGroup(), "1");
        server.put("E@al", "2");
        // Both the group name and the alias resolve to the local box E.
        assertArrayEquals(new int[] { 2, 0, 2 }, server.count("E"));
    }

    @Test
    public void traceBoxGoesToTheHandlerOrIsPrintedWithATimeStamp() throws Exception {
        List<String> got = new ArrayList<String>();
        server.setTraceMsg((dmh, data, box, reply) -> got.add(box + ":" + data + ":" + reply));
        server.putr("TRACE", "r", "hello");
        assertEquals("[TRACE:hello:r]", got.toString());

        server.setTraceMsg(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            server.put("TRACE", "printed");
        } finally {
            System.setOut(old);
        }
        // Without a handler, the printed line is the box name, the date and time to the
        // millisecond, and then the data.
        assertTrue(out.toString(), out.toString().matches(
            "TRACE \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} printed\\s*"));
    }

    @Test
    public void serverStatusListsGroupCountsAndBoxes() throws Exception {
        server.put("F", "1");
        server.put("F", "2");
        server.timedReceive("F", 5000);
        String status = server.serverStatus();
        TclList rows = new TclList(status);
        // The first row starts with the group, and the counts after it match two puts and one
        // receive.
        assertEquals(server.getMhGroup() + " 2 1 1 8.3", rows.lindex(0));
        assertTrue(status, status.contains("{DMH 0 0 0 __me__}"));
        assertTrue(status, status.contains("{F 2 1 1}"));
    }

    @Test
    public void shutdownClosesTheListeningSocketAndInitWorksAgain() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Ten shutdown and init rounds on one port show that the port is released each time.
            server.shutdown();
            server.init(Integer.toString(port));
            server.whenMsg("DMH", server);
        }
        assertEquals("echo back", server.doXact("DMH", "echo back", 5000));
        DmhClient client = new DmhClient();
        client.init("localhost", port);
        assertEquals("echo remote", client.doXact("DMH", "echo remote", 5000));
        client.disconnect();
    }

    @Test
    public void mailboxNameRules() throws Exception {
        // \p{L} admits any letter, so Ä is accepted.
        for (String ok : new String[] { "a", "_x", "9-b!c:d.e", "box@grp", "Ärger" })
            server.check_boxname(ok);
        for (String bad : new String[] { "", "-a", "a b", "{}", "a/b", null }) {
            try {
                server.check_boxname(bad);
                fail(bad);
            } catch (Exception e) {
                assertTrue(e.getMessage().contains("not a proper DMH mailbox name"));
            }
        }
        try {
            server.put("a b", "x");
            fail("put to a bad name");
        } catch (Exception e) {
        }
        // A bad name yields null rather than an exception.
        assertNull(server.mh_msgqueue_new("a b"));
        assertNull(server.mh_msgqueue_new("-a"));

        for (String none : new String[] { "", "{}", "NULL", "NULL@g", "@g" }) {
            assertTrue(none, server.boxname_is_null(none));
            assertEquals(none, "", server.mh_filterbox(none));
        }
        assertFalse(server.boxname_is_null("NULLX"));
        server.addAlias("al");
        assertEquals("b", server.mh_filterbox("b@" + server.getMhGroup()));
        assertEquals("b", server.mh_filterbox("b@al"));
        // A box in another group keeps its suffix.
        assertEquals("b@elsewhere", server.mh_filterbox("b@elsewhere"));

        assertEquals(4711, server.groupnamePort("4711"));
        // "mbx" sums to 7907 mod 20000, giving port 17907, while a digit string is the port
        // itself.
        assertEquals(17907, server.groupnamePort("mbx"));
    }
}
