/*
 * Unit tests that fix the observable behaviour of the shared helpers: Dcc string coding, the
 * TclList parser and its Swing model TclListModel, the Vfei2Map item parser and the dmhQ message
 * queue. Each test builds its input from literal strings, drives one helper through its public
 * calls and checks results with JUnit asserts. Tests share no state except TclList's static
 * methods, which one test calls from several threads at once.
 */
package com.sydelix.DMH;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

/** The helpers the server and its callers rest on. */
public class HelpersTest {

    @Test
    public void dccRoundTripsWithAndWithoutAKey() {
        assertEquals("61646D696E", Dcc.encode("admin"));
        // The decoder gets the lowercase form of the encoder's uppercase output, so it must accept
        // either case.
        assertEquals("admin", Dcc.decode("61646d696e"));
        String coded = Dcc.encode("PokeyJoe", "k3y");
        // A keyed result must differ from the keyless one, yet decoding with the same key restores
        // the input.
        assertNotEquals(Dcc.encode("PokeyJoe"), coded);
        assertEquals("PokeyJoe", Dcc.decode(coded, "k3y"));
    }

    @Test
    public void tclListModelServesAJListAndAJComboBox() throws Exception {
        TclListModel model = new TclListModel("a {b c} d");
        JList list = new JList(model);
        assertEquals(3, list.getModel().getSize());
        assertEquals("b c", list.getModel().getElementAt(1));
        int[] added = new int[1];
        model.addListDataListener(new ListDataListener() {
            // Records the first index of the added interval; appending to a three-element list
            // must report 3.
            public void intervalAdded(ListDataEvent e) { added[0] = e.getIndex0(); }
            public void intervalRemoved(ListDataEvent e) {}
            public void contentsChanged(ListDataEvent e) {}
        });
        model.addElement("e f");
        assertEquals(3, added[0]);
        // join braces elements that contain spaces, so the added "e f" comes back as {e f}.
        assertEquals("a {b c} d {e f}", model.join());

        JComboBox combo = new JComboBox(model);
        combo.setSelectedItem("d");
        assertEquals("d", combo.getSelectedItem());
        assertEquals(4, combo.getItemCount());

        // the list's own elements, not the inherited empty store
        assertTrue(model.contains("d"));
        assertEquals(3, model.indexOf("e f"));
        model.removeElement("a");
        assertEquals("{b c} d {e f}", model.join());
        model.clear();
        // clear must reach the combo box through the model, leaving no items and an empty join.
        assertEquals(0, combo.getItemCount());
        assertEquals("", model.join());
        try {
            model.remove(5);
            fail("index out of range");
        } catch (RuntimeException e) {
        }
    }

    @Test
    public void tclListParsesQuotesBracesAndNesting() throws Exception {
        // Covers space and tab separators, a quoted element, a nested group kept verbatim and an
        // empty {} element.
        TclList l = new TclList(" x \"y z\" {p {q r}}\t{} ");
        assertArrayEquals(new String[] { "x", "y z", "p {q r}", "" }, l.split());
        // Each extra index descends one level: 1 gives "p {q r}", the next 1 gives "q r", another
        // gives "r".
        assertEquals("q r", TclList.listElement("x {p {q r}}", 1, 1));
        assertEquals("r", TclList.listElement("x {p {q r}}", 1, 1, 1));
        // An index past the end yields an empty string, not an exception.
        assertEquals("", l.lindex(9));

        TclList built = new TclList();
        built.lappend("plain", "two words", "");
        built.lappend("{open");
        // Spaced or empty elements get braces, while a lone open brace is backslash-escaped.
        assertEquals("plain {two words} {} \\{open", built.join());
        // Both indices refer to the list before removal, so "plain" and the empty element go.
        built.remove(new int[] { 0, 2 });
        assertEquals("{two words} \\{open", built.toString());
        try {
            built.remove(new int[] { 5 });
            fail("index out of range");
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        // escaped elements come back as they were put in
        String[] odd = { "a\"b", "{open", "close}", "end\\", "tab\t{x", "" };
        TclList escaped = new TclList();
        for (String e : odd)
            escaped.lappend(e);
        // Joining and reparsing must return each element exactly, including quotes, unbalanced
        // braces and a trailing backslash.
        assertArrayEquals(odd, new TclList(escaped.join()).split());
    }

    @Test
    public void tclListStaticCacheServesThreadsAtOnce() throws Exception {
        AtomicInteger wrong = new AtomicInteger();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // For t = 1 the list is "1a 1b 1c"; substring(6) is "1c" and substring(3, 5) is "1b",
            // so each thread knows its own answers.
            String list = t + "a " + t + "b " + t + "c";
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 100000; i++)
                        if (!TclList.lindex(list, 2).equals(list.substring(6)) || !TclList.split(list)[1].equals(list.substring(3, 5)))
                            wrong.incrementAndGet();
                } catch (Exception e) {
                    wrong.incrementAndGet();
                }
            });
            threads[t].start();
        }
        for (Thread t : threads)
            t.join();
        assertEquals(0, wrong.get());
    }

    @Test
    public void tclListRejectsMalformedLists() {
        // Unclosed braces or quotes, and a closing one followed directly by text, must fail with a
        // message naming the fault.
        for (String bad : new String[] { "a {b", "a \"b", "{a}b", "\"a\"b" }) {
            try {
                new TclList(bad).llength();
                fail(bad);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().matches(".*(unmatched|followed by non-whitespace).*"));
            }
        }
    }

    @Test
    public void vfei2MapParsesItemsListsAndArrays() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        // Six items: A, quoted B, list L stored as L.X and L.Y, array Z and array W declared with
        // two slots but given one.
        int n = Vfei2Map.parse("A=1 B/A=\"two \\\"words\\\"\" L/L[2]=[X=1 Y/U4=2] Z[3]=[a b c] W[2]=[1]", map);
        assertEquals(6, n);
        assertEquals("1", map.get("A"));
        assertEquals("two \"words\"", map.get("B"));
        assertEquals("1", map.get("L.X"));
        assertEquals("2", map.get("L.Y"));
        // A list item stores only its dotted children, never a value under its own name.
        assertNull(map.get("L"));
        assertEquals("a b c", map.get("Z"));
        // W's missing second slot is filled with an empty element, joined as {}.
        assertEquals("1 {}", map.get("W"));
        // The value is overwritten, yet the count is 0 though one item was read.
        assertEquals(0, Vfei2Map.parse("A=9", map));
        assertEquals("9", map.get("A"));
    }

    @Test
    public void vfei2MapRejectsMalformedItems() {
        // Each case pairs bad input with the exact message expected, so rewording a message fails
        // here.
        String[][] cases = {
            { "A/Q=1", "Invalid VFEI item type" },
            { "L/L[2]=[X=1 Y=2 Z=3]", "vfei list missing ] for item list" },
            { "L/L=[X=1]", "vfei list missing [ for size spec" },
            { "A 1", "Missing = for vfei item" },
            { "A[2]=1 2", "Missing [ for vfei item values" },
            { "A=\"open", "premature end of quoted vfei value" },
        };
        for (String[] c : cases) {
            try {
                Vfei2Map.parse(c[0], new HashMap<String, String>());
                fail(c[0]);
            } catch (Exception e) {
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
    }

    @Test
    public void dmhQCountsGetPrependAndFlush() {
        dmhQ q = new dmhQ("Q");
        q.append("1", "");
        q.append("2", "r");
        dmhQmsg m = q.get();
        assertEquals("1", m.data);
        // After two appends and one get the counters read 2, 1, 1.
        assertArrayEquals(new int[] { 2, 1, 1 }, q.mh_count());
        q.prepend(m);
        // Putting the message back lowers the middle counter and raises the last.
        assertArrayEquals(new int[] { 2, 0, 2 }, q.mh_count());
        assertEquals("1", q.get().data);
        assertEquals("r", q.get().replyto);
        // An empty queue gives null rather than blocking or throwing.
        assertNull(q.get());
        q.append("3", "");
        // flush returns how many it discarded; afterwards the counters read 3, 3, 0.
        assertEquals(1, q.flush());
        assertArrayEquals(new int[] { 3, 3, 0 }, q.mh_count());
        q.append("4", "");
        assertEquals("4", q.get().data);
    }
}
