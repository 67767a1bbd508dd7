/*
 * Stores a Tcl-style list either as text or as a Vector of element strings and converts lazily
 * between the two. Readers of elements and all mutators call parse while parsed is 0, and every
 * mutator then sets text to null. join and toString then rebuild the text, with scan_element
 * choosing each element's quoting and convert_element applying it. The static lindex and split
 * remember only the most recently parsed text in class fields, guarded by the class lock.
 */
package com.sydelix.DMH;

import java.io.Serializable;
import java.util.Vector;

/**
 * Java implementation of a TCL List
 * 
 */

public class TclList implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    // parse state of the elements:
    // 0=not parsed yet
    // 1=parsed
    // 2=invalid
    String text;
    /**
     * Holds the list only once parsed is 1; while parsed is 0 it is empty and text is the only
     * copy.
     */
    Vector<String> elements;
    int parsed;

    /*
     * cache of the last list parsed by the static lindex and split
     */

    static String cachedText;
    /**
     * Shared by all callers of the static lindex and split and replaced on every miss, so only the
     * last distinct text is remembered.
     */
    static String cachedElements[];
    static int cachedParsed;

    public TclList() {
        text = "";
        parsed = 1;
        elements = new Vector<String>(10);
    }

    /**
     * Only keeps the string; a malformed list throws later, from the first method that parses it.
     */
    public TclList(String string) {
        text = string;
        parsed = 0;
        elements = new Vector<String>(10);
    }

    /**
     * Returns the stored text while it is valid; otherwise it builds a new string on every call
     * without storing it back.
     */
    public synchronized String join() {
        // return the string form of the array
        if (text != null)
            return this.text;

        StringBuffer r = new StringBuffer(1000);

        int mark_len = elements.size();
        for (int ii = 0; ii < mark_len; ii++) {
            String element = elements.elementAt(ii);

            if (element != null) {
                // Quoting is chosen per element: a, "b c" and an empty string come out as a {b c}
                // {}.
                int flags = scan_element(element);
                r.append(convert_element(element, flags));
            } else {
                r.append("{}");
            }

            if (ii < mark_len - 1)
                r.append(' ');
        }

        return r.toString();
    }
    
    /**
     * Negative or past-the-end indexes give the empty string; the first call parses and throws on
     * a malformed list.
     */
    public synchronized String lindex(int ii) throws Exception {
        // return element n of the list
        if (ii < 0)
            return "";

        if (parsed == 0)
            parse();

        if (ii >= elements.size())
            return "";

        return elements.elementAt(ii);
    }

    /** 
     * cached for performance: reuses the last parsed list
     */
    public static String lindex(final String text, final int ii) throws Exception
    {
	if (ii < 0 || text == null) return "";
	if (cachedElements == null) cachedElements = new String[1];
	synchronized (TclList.class) {
	    // Cache hit: the same text as the last static call reuses its elements, and an index past
	    // the end gives the empty string.
	    if (text.equals(cachedText)) {
		if (cachedParsed == 2) {
		    throw new Exception("invalid list: " + cachedText);
		} 
		return (ii >= cachedElements.length) ? "" : cachedElements[ii];
	    }
	    // Cache miss: parsing a fresh list throws on malformed text before the cache changes, then
	    // its elements and text become the new cache.
	    final TclList list = new TclList(text);
	    list.parse();
	    cachedElements = new String[list.llength()];
	    list.elements.copyInto(cachedElements);
	    cachedText = text;
	    cachedParsed = list.parsed;
	    return list.lindex(ii);
	}
    }

    /**
     * Parses first so elements already in the text are kept, then adds arg and drops text; the
     * other overloads do the same with their arguments in order.
     */
    public synchronized void lappend(String arg) throws Exception {
        if (parsed == 0)
            parse();
        elements.addElement(arg);
        text = null;
    }

    public synchronized void lappend(String arg1,String arg2) throws Exception {
        if (parsed == 0)
            parse();
        elements.addElement(arg1);
        elements.addElement(arg2);
        text = null;
    }

    public synchronized void lappend(String arg1,String arg2,String arg3) throws Exception {
        if (parsed == 0)
            parse();
        elements.addElement(arg1);
        elements.addElement(arg2);
        elements.addElement(arg3);
        text = null;
    }

    public synchronized void lappend(String arg1,String arg2,String arg3, String arg4) throws Exception {
        if (parsed == 0)
            parse();
        elements.addElement(arg1);
        elements.addElement(arg2);
        elements.addElement(arg3);
        elements.addElement(arg4);
        text = null;
    }

    /**
     * pos follows Vector.insertElementAt: 0 prepends, llength() appends, and a negative pos or one
     * past the size throws ArrayIndexOutOfBoundsException.
     */
    public synchronized void linsert(String value, int pos) throws Exception {
        if (parsed == 0)
            parse();
        elements.insertElementAt(value, pos);
        text = null;
    }

    public static String listElement(String s, int i) throws Exception
    {
	return lindex (s, i);
    }
    
    public static String listElement(String s, int i, int j) throws Exception
    {
        return listElement(s, i, j, -1);
    }

    /**
     * Walks nested lists: listElement("a {b {c d}}", 1, 1, 0) takes "b {c d}", then "c d", then
     * "c"; a negative j or k stops one level earlier.
     */
    public static String listElement( String s, int i, int j, int k ) throws Exception
    {
        if (i < 0) return "";
        if (j < 0) return lindex( s, i );

        TclList l1 = new TclList(s);
        TclList l2 = new TclList(l1.lindex(i));
        return (k<0) ? l2.lindex(j) : TclList.lindex(l2.lindex(j), k);
    }

    public synchronized int llength() throws Exception {
        if (parsed == 0)
            parse();
        return elements.size();
    }

    public synchronized void remove(int ii) throws Exception {
        if (parsed == 0)
            parse();
        text = null;
        elements.removeElementAt(ii);
    }
    
    /**
     * Marks survivors and compacts in place, so every index refers to the list before removal and
     * a repeated index is harmless: removing {1, 3} from a b c d leaves a c.
     */
    public synchronized void remove(int ii[] ) throws Exception {
        if (parsed == 0)
            parse();
        text = null;

        boolean mark[] = new boolean[elements.size() ];
        int ii2;

        for (ii2 = 0; ii2 < elements.size(); ++ii2)
            mark[ii2] = true;
        for (ii2 = 0; ii2 < ii.length; ++ii2) {
            // Every index is checked before any element moves, so a bad one leaves the elements
            // intact.
            if ( (ii[ii2] < 0) || (ii[ii2] >= elements.size()) ) {
                throw new ArrayIndexOutOfBoundsException();
            }
            mark[ii[ii2]] = false;
        }

        int pout = 0;
        for (ii2 = 0; ii2 < elements.size(); ++ii2) {
            if (mark[ii2]) {
                elements.setElementAt(elements.elementAt(ii2), pout++);
            }
        }
        elements.setSize(pout);
    }

    public synchronized void replace(int pos, String value) throws Exception {
        if (parsed == 0)
            parse();
        text = null;
        elements.setElementAt(value, pos);
    }

    public synchronized String [] split() throws Exception {
        if (parsed == 0)
            parse();
        String r[] = new String[elements.size() ];
        elements.copyInto(r);
        return r;
    }

    /** 
     * cached for performance: reuses the last parsed list
     */
    public static String[] split(final String text) throws Exception
    {
	if (cachedElements == null) cachedElements = new String[1];
	synchronized (TclList.class) {
	    // Hands out a clone so a caller changing the result cannot alter the array later lindex
	    // and split calls use.
	    if (text.equals(cachedText)) {
		if (cachedParsed == 2) {
		    throw new Exception("invalid list: " + cachedText);
		} 
		return cachedElements.clone();
	    }
	    final TclList list = new TclList(text);
	    list.parse();
	    cachedElements = new String[list.llength()];
	    list.elements.copyInto(cachedElements);
	    cachedText = text;
	    cachedParsed = list.parsed;
	    return cachedElements.clone();
	}
    }
    
    public synchronized String toString() {
        // return the string form of the array
        if (text != null)
            return this.text;
        return join();
    }

    /**
     * Bit flags from scan_element read by convert_element: USE_BRACES asks for brace quoting,
     * DONT_USE_BRACES vetoes it, and BRACES_UNMATCHED makes every brace backslash-escaped.
     */
    final static int DONT_USE_BRACES = 1;
    final static int BRACES_UNMATCHED = 4;
    final static int USE_BRACES = 2;

    /**
     * Braces when scan_element asked for them and did not veto them, otherwise backslash escapes:
     * "x y" becomes {x y}, while a}b, whose brace is unmatched, becomes a\}b, which parse reads
     * back as a}b.
     */
    String convert_element(String element, int flags) {
        //note: use flags out of scan_element

        if (element.length() == 0) {
            return "{}";
        }
        int mark = 0;
        int max = element.length();
        StringBuffer r = new StringBuffer(2 * element.length() + 2);

        // See if we should use the brace quoting style
        if (((flags & USE_BRACES) == USE_BRACES)
                && ((flags & DONT_USE_BRACES) == 0)) {
            r.append('{');
            r.append(element);
            r.append('}');
        } else {
            // Escape contents of the element as required

            if (element.charAt(mark) == '{') {
                r.append('\\');
                r.append('{');
                flags |= BRACES_UNMATCHED;
                mark++;
            }

            for (;; ++mark) {
                if (mark == max)
                    break;

                char lookAt = element.charAt(mark);
                switch (lookAt) {
                // Characters that would end or change a bare word get a backslash; control
                // characters become the letters f, n, r and t, which unescape maps back.
                case ']':
                case '[':
                case '$':
                case ';':
                case ' ':
                case '\\':
                case '"':
                    r.append('\\');
                    r.append(lookAt);
                    break;

                case '}':
                case '{':
                    // Balanced braces stay bare when no flag says otherwise: a{b}c is written
                    // unchanged, and parse treats a brace inside a bare word as an ordinary
                    // character.
                    if ((flags & BRACES_UNMATCHED) != 0)
                        r.append('\\');
                    r.append(lookAt);
                    break;

                case '\f':
                    r.append('\\');
                    r.append('f');
                    break;
                case '\n':
                    r.append('\\');
                    r.append('n');
                    break;
                case '\r':
                    r.append('\\');
                    r.append('r');
                    break;
                case '\t':
                    r.append('\\');
                    r.append('t');
                    break;
                default:
                    r.append(lookAt);
                    break;
                }
            }
        }

        return r.toString();
    }

    /**
     * Scans text once with cindex as cursor: each element is a braced run kept verbatim with
     * nesting counted, a quoted run, or a bare word ended by whitespace; only the last two pass
     * through unescape.
     */
    synchronized void parse() throws Exception {
        int in_braces = 0;
        boolean in_quotes = false;

        int cindex = 0;
        int start = 0;
        if (parsed != 0) {
            /* already parsed */
            throw new Exception("invalid list: " + text);
        }
        if (text == null) {
            /* null list */
            text = "";
            parsed = 1;
            return;
        }
        // Marked invalid before scanning, so any exception below leaves parsed at 2, and a second
        // parse call throws at the check above.
        parsed = 2;

        int tclistMax = text.length();

        for (;;) {
            boolean element_done = false;

            // Skip spaces leading up to an element, watch for EOL

            for (;;) {
                if (cindex == tclistMax) {
                    break;
                }

                if (Character.isWhitespace(text.charAt(cindex))) {
                    cindex++;
                    continue;
                }
                break;
            }

            if (cindex == tclistMax) {
                break;
            }

            // Is element braced or quoted or not

            if (text.charAt(cindex) == '{') {
                in_braces = 1;
                cindex++;
            } else {
                if (text.charAt(cindex) == '"') {
                    in_quotes = true;
                    cindex++;
                }
            }
            start = cindex;

            //
            // cindex == tclistMax means the last element ends
            // the list, and we do the right thing with it
            //

            for (;;) {
                if (cindex >= tclistMax) {
                    break;
                }

                char lookAt = text.charAt(cindex);

                switch (lookAt) {
                case '{':
                    if (in_braces != 0) {
                        /* nested brace */
                        in_braces++;
                    }
                    cindex++;
                    break;
                case '}':
                    if (in_braces > 1) {
                        in_braces--;
                        cindex++;
                    } else if (in_braces == 1) {
                        // closing brace ends the element
                        elements.addElement(text.substring(start, cindex));
                        element_done = true;
                        in_braces--;
                        cindex++;

                        // A closing brace must be followed by whitespace or the end: {a}b throws
                        // instead of giving two elements.
                        if (cindex < tclistMax
                                && !Character.isWhitespace(text.charAt(cindex))) {
                            throw new Exception(
                                    "list element in braces followed by non-whitespace: "
                                            + text.substring(cindex));
                        }

                    } else {
                        cindex++;
                    }
                    break;
                // The escaped character skips the brace, quote and whitespace cases, so a\ b stays
                // one element and unescapes to a b.
                case '\\':
                    // skip the escaped character, if there is one
                    cindex++;
                    if (cindex < tclistMax)
                        cindex++;
                    break;

                case ' ':
                case '\f':
                case '\n':
                case '\r':
                case '\t':
                    if (in_braces == 0 && !in_quotes) {
                        elements.addElement(unescape(text.substring(start, cindex)));
                        element_done = true;
                    }
                    cindex++;
                    break;

                case '"':
                    if (in_quotes) {
                        // closing quote ends the element
                        elements.addElement(unescape(text.substring(start, cindex)));
                        element_done = true;
                        in_quotes = false;
                        cindex++;
                        if (cindex < tclistMax
                                && !Character.isWhitespace(text.charAt(cindex))) {
                            throw new Exception(
                                    "list element in quotes followed by non-whitespace: "
                                            + text.substring(cindex));
                        }
                    } else {
                        cindex++;
                    }
                    break;
                default:
                    cindex++;
                    break;
                }
                // The end of text finishes a bare element no whitespace ended; an open brace or
                // quote is left for the checks after the loop.
                if ((cindex == tclistMax) && !element_done && !in_quotes
                        && in_braces == 0) {
                    elements.addElement(unescape(text.substring(start, cindex)));
                    element_done = true;
                }

                if (element_done) {
                    break;
                }
            }

            // Eat the white space between this element and the next
            for (;;) {
                if (cindex == tclistMax)
                    break;

                if (Character.isWhitespace(text.charAt(cindex))) {
                    cindex++;
                    continue;
                }
                break;
            }

        }

        // start - 1 is the opening quote or brace, so the message shows the unterminated element
        // from its opener: a {b c reports "unmatched open brace in list: {b c".
        if (in_quotes)
            throw new Exception("unmatched open quote in list: "
                    + text.substring(start - 1));

        if (in_braces != 0)
            throw new Exception("unmatched open brace in list: "
                    + text.substring(start - 1));

        parsed = 1;
        return;
    }

    // backslash substitution of an element not in braces: undoes convert_element
    static String unescape(String element) {
        if (element.indexOf('\\') < 0)
            return element;
        StringBuffer r = new StringBuffer(element.length());
        for (int mark = 0; mark < element.length(); mark++) {
            char lookAt = element.charAt(mark);
            // A backslash before f, n, r or t gives that control character, before any other
            // character gives the character itself, and a trailing backslash is kept.
            if (lookAt == '\\' && mark + 1 < element.length()) {
                lookAt = element.charAt(++mark);
                switch (lookAt) {
                case 'f':
                    lookAt = '\f';
                    break;
                case 'n':
                    lookAt = '\n';
                    break;
                case 'r':
                    lookAt = '\r';
                    break;
                case 't':
                    lookAt = '\t';
                    break;
                }
            }
            r.append(lookAt);
        }
        return r.toString();
    }

    /**
     * An empty element, a leading brace or quote, a backslash pair, whitespace, ';', '[' or '$'
     * asks for braces; an unbalanced brace, or a backslash at the end or before a newline, sets
     * BRACES_UNMATCHED plus DONT_USE_BRACES.
     */
    int scan_element(String element) {
        int braced = 0;
        int mark = 0;
        int max = element.length();

        int flags = 0;

        if (mark == max)
            return USE_BRACES;

        char lookAt = element.charAt(mark);

        if (lookAt == '{' || lookAt == '"')
            flags |= USE_BRACES;

        for (;;) {
            if (mark == max) {
                break;
            }

            switch (element.charAt(mark)) {
            case '\\':
                if ((mark + 1 == max) || (element.charAt(mark + 1) == '\n')) {
                    flags = BRACES_UNMATCHED + DONT_USE_BRACES;
                    break;
                }
                mark++;
                flags |= USE_BRACES;
                break;
            case ';':
            case ' ':
            case '[':
            case '$':
            case '\f':
            case '\n':
            case '\r':
            case '\t':
                flags |= USE_BRACES;
                break;
            case '{':
                braced++;
                break;
            case '}':
                // The count going negative flags an unmatched brace even if it balances later: }{
                // ends with braced back at 0 yet keeps DONT_USE_BRACES.
                if (braced-- <= 0) {
                    flags |= (BRACES_UNMATCHED + DONT_USE_BRACES);
                }
                break;
            }
            mark++;
        }
        if (braced != 0) {
            flags = BRACES_UNMATCHED + DONT_USE_BRACES;
        }

        return flags;
    }

}
