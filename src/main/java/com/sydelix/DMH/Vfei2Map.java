package com.sydelix.DMH;

import java.util.Map;

/**
 * Converts a vfei style string to a Map. First obtain a Map
 * (Hashtable, or whatever) and then call Vfei2Map.parse( ) passing the
 * String and the Map.<br>
 * Do with it what you will.<br>
 * <br>
 * Items inside a vfei list (name/L[n]=[...]) are stored under
 * dot-separated keys made from the list name and the item name.
 * Array values (name[n]=[...]) are stored as a single Tcl list.
*/
public class Vfei2Map {

///////////////////////////////////////////////////////////////
/**
 * APP API. Parse a vfei string into a map.
 * Call with an input string, and output map.
 * returns the number of entries added to the map.
 * NB: if a parse fails, you may find that some items have
 * been added to the Hashtable.
 *
 * @param vfei A Bit of VFEI to parse
 * @param map A Map to hold result
 */
static public int parse(String vfei, Map<String,String> map) throws Exception{
     int start, consumed; // number of chars
     int idx;
     int ct0;
      
     // The result counts growth of the map, not items scanned: a key already present, or repeated
     // in the input, is overwritten and adds nothing. A failed parse throws after earlier puts
     // have already landed.
     ct0 = map.size();
     start = 0;
     // Scanning stops once at most one character remains, so an empty string returns 0 without
     // touching the map.
     idx= vfei.length()-1;
      
     while (start < idx) {
          consumed = scanitem(vfei, map, "",
            start, idx);
          // scanitem returns 0 when no name starts here, for example trailing whitespace or a
          // character outside the name set; the rest of the input is then ignored without an
          // error.
          if (consumed<=0) {
            break;
          }
          start += consumed;
     }
      
     return map.size()-ct0;
}
///////////////////////////////////////////////////////////////
//this function is used internally to scan an item off the input
//and build the map.
static private int scanitem(String vfei,
     Map<String,String> map, 
     String istring,
     int start, int last) throws Exception{

     // Returns the number of characters consumed from start, including trailing whitespace.
     // Reading past the end of vfei raises StringIndexOutOfBoundsException from charAt rather than
     // one of the parse messages.
     int start0 = start;
     boolean is_array=false;
     int ct=0;
     String value;
     StringBuffer name=new StringBuffer();
     TclList values = new TclList("");
     
     ct=scanname(vfei, start, last, name);
     if ( ct<=0 ) {
          return 0;
     }
     start += ct;
     while (Character.isWhitespace(vfei.charAt(start))) {
          start++;
     }
     String nstring;
     // Names never contain '.', so the joined key of a list member cannot collide with a top-level
     // name. Nested lists join again: list B inside list A gives keys A.B.x.
     if (istring.length() > 0) {
          nstring = istring + "." + name.toString();
     } else {
          nstring = name.toString();
     }
      
     // A '/' introduces either a nested list (/L) or a type code such as /A, /U4 or /F8; the type
     // is checked and then discarded.
     if (vfei.charAt(start) =='/' ) {
          //skip over '/'
          start++;
          //skip over whitespace
          while (Character.isWhitespace(vfei.charAt(start))) {
               start++;
          }
          //is the next character an 'L' ?
          if (vfei.charAt(start) == 'L') {
               start++;
               //skip over whitespace
               while (Character.isWhitespace(vfei.charAt(start))) {
                    start++;
               }
               //must be [
               if (vfei.charAt(start) != '[') {
                    throw(new Exception("vfei list missing [ for size spec"));
               }
               start++;
               //skip over whitespace
               while (Character.isWhitespace(vfei.charAt(start))) {
                    start++;
               }
               //must be digit
               int s = start;
               while (Character.isDigit(vfei.charAt(start))) {
                    start++;
               }
               if (start==s) {
                    throw(new Exception("vfei list missing size spec"));
               }
               ct = Integer.parseInt(vfei.substring(s,start));
               //skip over whitespace
               while (Character.isWhitespace(vfei.charAt(start))) {
                    start++;
               }
               //must be ]
               if (vfei.charAt(start) != ']') {
                    throw(new Exception("vfei list missing ] for size spec"));
               }
               start++;
               //skip over whitespace
               while (Character.isWhitespace(vfei.charAt(start))) {
                    start++;
               }
               //must be =
               if (vfei.charAt(start) != '=') {
                    throw(new Exception("vfei list missing = for value"));
               }
               start++;
               //skip over whitespace
               while (Character.isWhitespace(vfei.charAt(start))) {
                    start++;
               }
               //must be [
               if (vfei.charAt(start) != '[') {
                    throw(new Exception("vfei list missing [ for item list"));
               }
               start++;
               //next are list items
               // Exactly ct items are read and the closing ] must follow them. Example:
               // A/L[2]=[B=1 C=2] stores A.B=1 and A.C=2, while a third item before ] raises the
               // missing ] error.
               for (int i=1; i<=ct; i++) {
                    s = scanitem(vfei, map, nstring, start, last);
                    if (s<=0) {
                         throw(new Exception("vfei list item was not proper"));
                    }
                    start += s;
               }
               //skip over whitespace
               while (Character.isWhitespace(vfei.charAt(start))) {
                    start++;
               }
               //must be ]
               if (vfei.charAt(start) != ']') {
                    throw(new Exception("vfei list missing ] for item list"));
               }
               start++;
               // A list adds no entry under its own name.
               return(start-start0);
          }
          
          //must be A B U I F
          switch (vfei.charAt(start)) {
               case 'A':
               case 'B':
               case 'U':
               case 'I':
               case 'F':
                    break;
               default:
                    throw(new Exception("Invalid VFEI item type"));
          }
          start++;
          //size? 1248L
          switch (vfei.charAt(start)) {
               case '1':
               case '2':
               case '4':
               case '8':
               case 'L':
                    start++;
                    break;
          }
          //skip over whitespace
          while (Character.isWhitespace(vfei.charAt(start))) {
               start++;
          }
     }
     // A plain item holds one value; a [n] spec turns it into an array of n values.
     ct = 1;
     if (vfei.charAt(start) == '[') {
          //starting a size spec
          start++;
          is_array = true;
          //skip whitespace
          while (Character.isWhitespace(vfei.charAt(start))) {
               start++;
          }
          //expect number
          int s = start;
          while (Character.isDigit(vfei.charAt(start))) {
               start++;
          }
          if (start==s) {
               throw(new Exception("vfei missing size spec"));
          }
          ct = Integer.parseInt(vfei.substring(s,start));
          //skip whitespace
          while (Character.isWhitespace(vfei.charAt(start))) {
               start++;
          }
          //expect ]
          if (vfei.charAt(start) != ']') {
               throw(new Exception("Missing ] on vfei size spec"));
          }
          start++;
     }
      
     //skip whitespace
     while (Character.isWhitespace(vfei.charAt(start))) {
          start++;
     }
  
     if (vfei.charAt(start) != '=') {
          throw(new Exception("Missing = for vfei item"));
     }
     start++;
      
     if (is_array) {
          //skip whitespace
          while (Character.isWhitespace(vfei.charAt(start))) {
               start++;
          }
          if (vfei.charAt(start) != '[') {
               throw(new Exception("Missing [ for vfei item values"));
          }
          start++;
     }
      
     StringBuffer vhold = new StringBuffer();
     // Exactly ct values are read. An unquoted value stops at ']' without consuming it, so too few
     // values yield empty strings: X[3]=[1] stores three values, the last two empty.
     for (int i=0; i<ct; i++) {
          if (i != 0) {
               vhold.setLength(0);
          }
          //skip whitespace
          while (Character.isWhitespace(vfei.charAt(start))) {
               start++;
          }
          //stop at either " space "]"
          if (vfei.charAt(start) == '"') {
               //in quotes
               start++;
               // Inside quotes whitespace and ']' are kept; a backslash before a quote gives the
               // quote, any other backslash pair is kept as both characters.
               char c;
               while (start <= last) {
                    c = vfei.charAt(start);
                    if (c == '"') {
                         break;
                    }
                    if (c == '\\') {
                         if (vfei.charAt(start+1) == '"') {
                              vhold.append('"');
                         } else {
                         	 vhold.append('\\');
                         	 vhold.append(vfei.charAt(start+1));
						}
                         start += 2;
                         continue;
                    }
                    vhold.append(c);
                    start++;
               }
               // An unclosed quote that runs to last throws here.
               if (start > last) {
                    throw(new Exception("premature end of quoted vfei value"));
               }
               //now skip last quote
               start++;
          } else {
               //no quotes
               char c;
               // Outside quotes a backslash and the following character are copied as is, so an
               // escaped space or ] stays in the value.
               while (start <= last) {
                    c = vfei.charAt(start);
                    if (Character.isWhitespace(c)) {
                         break;
                    }
                    if (c == ']') {
                         break;
                    }
                    if (c == '\\') {
                         vhold.append('\\');
                         start++;
                         vhold.append(vfei.charAt(start));
                         start++;
                         continue;
                    }
                    vhold.append(c);
                    start++;
               }
          }
          value = vhold.toString();
          if (is_array) {
          	values.lappend(value);
          } else {
  	  		// For a non-array item ct is 1, so this put runs once.
  	  		map.put(nstring, value);
          }
     }
      
     if (is_array) {
	  	 // The whole array is stored under one key as a single Tcl list string.
	  	 map.put(nstring, values.toString());
         //should end with ]
         //skip whitespace
         while (Character.isWhitespace(vfei.charAt(start))) {
              start++;
         }
         if (vfei.charAt(start) != ']') {
              throw(new Exception("missing ] for item values"));
         }
         start++;
     }
      
     //skip whitespace
     while (start <= last && Character.isWhitespace(vfei.charAt(start))) {
          start++;
     }
  
     return(start-start0);
}

/**
 * Used by scanitem to get names out of the incoming string
*/
static private int scanname(String vfei, int start, int last, StringBuffer name) {
  	int ct=0;

     int start0=start;

     // Returns 0 if only whitespace remains, so the caller treats it as nothing consumed.
     while (Character.isWhitespace(vfei.charAt(start))) {
          start++;
          if (start > last) {
               return(0);
          }
     }

     char c;
     while (start <= last) {
          c = vfei.charAt(start);
          // Allowed name characters; '.', '/', '[', '=' and whitespace end a name, so they act as
          // delimiters for scanitem.
          if ((c >= 'a' && c <= 'z') || 
              (c >= 'A' && c <= 'Z') || 
              (c >= '0' && c <= '9') || 
              (c == '_') || 
              (c == '~') || // tilde 
              (c == '!') ||
              (c == '@') ||
              (c == '&') || // ampersand
              (c == '|') || // vertbar
              (c == ':') || //nb slash is not in the list
              (c == '#') ||
              (c == '?')) {
               name.append(c);
               start++;
 			  ct++;
          } else {
               break;
          }
     }
     // A name needs at least one character, otherwise nothing is consumed.
     if (ct==0) {
          return(0);
     }

  	// The count includes leading whitespace so the caller advances past it too.
  	return (start-start0);
}

}
//EOF
