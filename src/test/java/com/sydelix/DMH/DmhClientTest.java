/*
 * Runs a DmhServer on a free port with its DMH admin box armed, plus two clients connected over
 * TCP: a by port number and b by the port written as a group name. The tests check receiving,
 * transactions, counts, the status report, identify, ping, disconnect, tracing and failures. stop
 * disconnects both clients and shuts the server down. The last test replaces the server with a
 * hand-written fake to force a reply time-out and a lost connection.
 */
package com.sydelix.DMH;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Clients connected over TCP to a server, as from other processes. */
public class DmhClientTest {
    DmhServer server;
    int port;
    DmhClient a, b;

    @Before
    public void start() throws Exception {
        port = DmhServerTest.freePort();
        server = new DmhServer();
        server.init(Integer.toString(port));
        server.whenMsg("DMH", server);
        a = new DmhClient();
        a.init("localhost", port);
        b = new DmhClient();
        // A group name made of digits is parsed as the port itself.
        b.init("localhost", Integer.toString(port));
    }

    @After
    public void stop() {
        a.disconnect();
        b.disconnect();
        server.shutdown();
    }

    @Test
    public void connectsByGroupAndByPortAndKnowsItsIdAndGroup() throws Exception {
        assertEquals(7, a.getState());
        assertEquals(server.getMhGroup(), a.getMhGroup());
        assertEquals(server.getMhGroup(), b.getMhGroup());
        assertTrue(a.getClientID(), a.getClientID().matches("localhost_\\d+"));
        assertNotEquals(a.getClientID(), b.getClientID());
        assertNotNull(server.dmh_clients.get(a.getClientID()));
    }

    @Test
    public void whenMsgReceivesInOrderAndDisarmLeavesMessagesWaiting() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        a.whenMsg("BOX", (dmh, data, box, reply) -> {
            dmh.count(box); // a sync call from the receiver reads its reply inline
            dmh.whenMsgAgain(); // before got.add, so the disarm below reaches the server after it
            got.add(box + "|" + data + "|" + reply);
        });
        b.put("BOX", "one");
        b.putr("BOX", "RB", "two");
        // A put without a reply box arrives with an empty reply string.
        assertEquals("BOX|one|", got.poll(5, TimeUnit.SECONDS));
        assertEquals("BOX|two|RB", got.poll(5, TimeUnit.SECONDS));

        a.disarm("BOX");
        a.count("BOX"); // the server has handled the disarm
        b.put("BOX", "three");
        b.put("BOX", "four");
        // Four received, two delivered to the receiver, two waiting, since nothing is armed.
        assertArrayEquals(new int[] { 4, 2, 2 }, b.count("BOX"));
        assertNull(got.poll(200, TimeUnit.MILLISECONDS));
        assertEquals(0, a.whenMsgDump().length);
    }

    @Test
    public void doXactWithDmhWithAnotherClientAndTimingOut() throws Exception {
        assertEquals("echo x y", a.doXact("DMH", "echo x y"));
        b.whenMsg("SVC", (dmh, data, box, reply) -> {
            dmh.put(reply, "re: " + data);
            dmh.whenMsgAgain();
        });
        assertEquals("re: q", a.doXact("SVC", "q"));
        assertEquals("re: q2", a.doXact("SVC", "q2", "MINE", 5000));

        List<String> lines = new CopyOnWriteArrayList<String>();
        server.setTrace((itf, line) -> lines.add(line));
        server.setTraceBits(0x10);
        try {
            a.doXact("NOBODY", "hello?", 300);
            fail("nobody answers");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("timeout"));
        }
        // This sync call is answered only after the earlier async cleanup request, so the trace
        // line exists by now.
        a.count("NOBODY");
        server.setTraceBits(0);
        // Box 3: the DMH and first SVC transactions used 1 and 2, and the MINE one made no
        // temporary box. After the time-out the cleanup is deferred, which the server traces as
        // registered.
        assertTrue(lines.toString(), lines.contains("cleanup for temporary mailbox " + a.id_root + "3 registered."));
        assertFalse(a.serverStatus().contains(a.id_root));
    }

    @Test
    public void countFlushCloseFromAClient() throws Exception {
        DmhServerTest.countFlushClose(a, "CB");
    }

    @Test
    public void serverStatusListsBothClientsAndTheirBoxes() throws Exception {
        a.whenMsg("WA", (dmh, data, box, reply) -> {});
        b.whenMsg("WB", (dmh, data, box, reply) -> {});
        // The sync call makes sure b's arm request has reached the server.
        b.count("WB");
        String status = a.serverStatus();
        assertTrue(status, status.contains("{WA 0 0 0 " + a.getClientID() + "}"));
        assertTrue(status, status.contains("{WB 0 0 0 " + b.getClientID() + "}"));
    }

    @Test
    public void serverIdentifiesPingsAndDisconnectsClients() throws Exception {
        a.setDescription("test client");
        // The answer is a's reply to the dp_hostname request: hostname, a colon, then the
        // description.
        assertEquals(a.getHostname() + ":test client", server.clientIdentify(a.getClientID()));

        server.clientPing(a.getClientID());
        // P was never used, so all counts are zero.
        assertArrayEquals(new int[] { 0, 0, 0 }, a.count("P"));

        BlockingQueue<String> lostClients = new LinkedBlockingQueue<String>();
        server.setLostClient((itf, id, graceful) -> lostClients.add(id));
        b.disconnect();
        assertEquals(b.getClientID(), lostClients.poll(5, TimeUnit.SECONDS));

        BlockingQueue<DmhClientItf> lostServer = new LinkedBlockingQueue<DmhClientItf>();
        a.setLostServer(lostServer::add);
        // Closing a from the server side runs a's lost server handler with a itself and leaves a
        // in state 8.
        server.clientDisconnect(a.getClientID());
        assertSame(a, lostServer.poll(5, TimeUnit.SECONDS));
        assertEquals(a.getClientID(), lostClients.poll(5, TimeUnit.SECONDS));
        assertEquals(8, a.getState());
    }

    @Test(timeout = 10000)
    public void serverCallToAClientThatNeverAnswersTimesOut() throws Exception {
        server.rpc_timeout = 1;
        // A raw socket that never answers packets becomes a fourth entry, beside the server's own
        // entry, a and b.
        try (Socket silent = new Socket("localhost", port)) {
            while (server.dmh_clients.size() < 4)
                Thread.sleep(10);
            String id = null;
            for (String k : server.dmh_clients.keySet())
                if (!k.equals(a.getClientID()) && !k.equals(b.getClientID()) && !k.equals(DmhServer.server_id))
                    id = k;
            assertEquals("TIMEOUT", server.clientIdentify(id));
        }
    }

    @Test
    public void traceHandlerGetsLinesWhileBitsAreSet() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<String>();
        a.setTrace((itf, line) -> lines.add(line));
        // Bit 8 traces async sends, and put is one.
        a.setTraceBits(8);
        a.put("TB", "traced");
        a.setTraceBits(0);
        a.put("TB", "quiet");
        assertEquals("[async send: mbx put TB traced]", lines.toString());
    }

    @Test
    public void initFailsWhereNoServerListens() throws Exception {
        DmhClient c = new DmhClient();
        try {
            // Nothing listens on a port that was just released, so the Socket constructor throws
            // and the state stays 0.
            c.init("localhost", DmhServerTest.freePort());
            fail("connected to nothing");
        } catch (ConnectException e) {
        }
        try {
            c.put("X", "y");
            fail("put without a connection");
        } catch (Exception e) {
            assertEquals("No DMH server connection", e.getMessage());
        }
    }

    @Test
    public void syncCallTimesOutAndFailsWhenTheServerIsLost() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            DmhClient c = new DmhClient();
            // The fake sends the greeting and answers the two setup requests with an id and a
            // group. It then reads two count requests without answering, and leaving the block
            // closes the socket.
            Thread fake = new Thread(() -> {
                try (Socket s = silent.accept()) {
                    OutputStream out = s.getOutputStream();
                    out.write("Connection accepted\n".getBytes());
                    c.packet_read(s);
                    c.packet_write(s, (byte) 114, "me_1");
                    c.packet_read(s);
                    c.packet_write(s, (byte) 114, "fake:1");
                    c.packet_read(s); // first count: no answer
                    c.packet_read(s); // second count: the server goes away
                } catch (Exception e) {
                }
            });
            fake.start();
            assertEquals("fake:1", c.init("localhost", silent.getLocalPort()));
            BlockingQueue<DmhClientItf> lost = new LinkedBlockingQueue<DmhClientItf>();
            c.setLostServer(lost::add);
            // With 300 ms, the first count times out.
            c.setDefaultTimeout(300);
            try {
                c.count("Q");
                fail("no answer");
            } catch (Exception e) {
                assertTrue(e.getMessage().startsWith("timeout waiting"));
            }
            c.setDefaultTimeout(5000);
            long t0 = System.currentTimeMillis();
            try {
                c.count("Q");
                fail("server lost");
            } catch (Exception e) {
                assertTrue(e.getMessage().startsWith("DMH receiving ending"));
            }
            // The lost connection ends the second wait well before its 5000 ms timeout, with the
            // listener's read error as the message.
            assertTrue(System.currentTimeMillis() - t0 < 4000);
            assertSame(c, lost.poll(5, TimeUnit.SECONDS));
            // The handler ran exactly once.
            assertNull(lost.poll(200, TimeUnit.MILLISECONDS));
            assertEquals(8, c.getState());
        }
    }
}
