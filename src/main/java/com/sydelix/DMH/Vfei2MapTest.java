/*
 * Reads lines from standard input, or from the file named by the first argument, and writes to
 * standard output, or to a file named by the second. Each line is parsed by Vfei2Map.parse into a
 * cleared Hashtable, then the count of added entries and each key/value pair are printed between
 * bars until end of input.
 */
package com.sydelix.DMH;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Test harness for Vfei2Map
*/
public class Vfei2MapTest {
    
public static void main(String args[]) {
	BufferedReader ins=null;
    PrintStream outs = null;
	boolean fromstdin=true;
    boolean tostdout=true;
    
    if (args.length>=1) {
    	fromstdin=false;
    }
	if (args.length>=2) {
    	tostdout=false;
    }
    
    try{
    	if (fromstdin) {
    		ins = new BufferedReader(
		    	new InputStreamReader(System.in));
        } else {
        	ins = new BufferedReader(
        		new FileReader(args[0]));
            }
        if (tostdout){
        	outs = System.out;
		} else {
        	outs = new PrintStream(
            	new FileOutputStream(args[1]));
        	}
    }catch(Exception ex){
      System.out.println("Could not setup IO:"+ex);
      return;
    }

	Hashtable<String,String> nvp = new Hashtable<String,String>();  //this is set up in response to each input line.
    String input;

    while(true) {
        try {
          input = ins.readLine();
          if (input == null) { //EOF
              break;
              }
          // Clearing per line makes the count and listing cover only this line, including entries
          // left by a parse that failed.
          nvp.clear();
          outs.println("input:|"+input+"|");
          int ct1 = Vfei2Map.parse(input, nvp);
          outs.println("ct="+ct1);
          // Hashtable keys come back in no set order, so pairs may print out of input order.
          Enumeration<String> vars = nvp.keys();
          String key, val;
          while (vars.hasMoreElements()) {
          	key = vars.nextElement();
          	val = nvp.get(key);
          	outs.println("|"+key+"|=|"+val+"|");
          }      	
		  } catch(Exception ex) {
		  // Read and parse errors are printed here, and the loop then reads again.
		  outs.println("Exception:"+ex);
		  }
      }
}

}
//EOF
