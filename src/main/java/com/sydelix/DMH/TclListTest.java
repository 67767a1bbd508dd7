/*
 * Exercises TclList line by line: input comes from the file named by the first argument or else
 * standard input, and output goes to the file named by the second argument or else standard
 * output. For each line it prints nested listElement lookups, a rebuild through lappend, and the
 * results of a fixed run of removes, inserts and a replace on one list. An exception is printed
 * and the loop moves on, so one malformed line does not end the run.
 */
package com.sydelix.DMH;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Java TclList test
 * 
 */

public class TclListTest
{
    public static void main(String [] args)
    {
        boolean fromStdIn;
        if (args.length >= 1)
            fromStdIn = false;
        else
            fromStdIn = true;

        boolean toStdOut;
        if (args.length >= 2)
            toStdOut = false;
        else
            toStdOut = true;
        
        BufferedReader in;
        PrintStream out;
        try
        {
            if (!fromStdIn)
                in = new BufferedReader(new FileReader(args[0]));
            else
                in = new BufferedReader(new InputStreamReader(System.in));

            if (toStdOut)
                out = System.out;
            else
                out = new PrintStream(new FileOutputStream(args[1]));
        }
        catch (Exception e)
        {
            System.out.println("Could not setup IO:" + e);
            return;
        }


        for (;;)
        {
            try
            {
                String inputLine = in.readLine();
                if (inputLine == null)
                    break;

                out.println("input:|" + inputLine + "|");
                out.println("ListElement(s,0)=|"+TclList.listElement(inputLine,0)+"|");
                out.println("ListElement(s,0,0)=|"+TclList.listElement(inputLine,0,0)+"|");
                out.println("ListElement(s,0,0,0)=|"+TclList.listElement(inputLine,0,0,0)+"|");
                out.println("ListElement(s,1)=|"+TclList.listElement(inputLine,1)+"|");
                out.println("ListElement(s,1,0)=|"+TclList.listElement(inputLine,1,0)+"|");
                out.println("ListElement(s,1,0,0)=|"+TclList.listElement(inputLine,1,0,0)+"|");
                // Index 6 probes past the end of short lines, where lookups give empty strings
                // instead of exceptions.
                out.println("ListElement(s,6)=|"+TclList.listElement(inputLine,6)+"|");
                out.println("ListElement(s,6,0)=|"+TclList.listElement(inputLine,6,0)+"|");
                out.println("ListElement(s,6,1)=|"+TclList.listElement(inputLine,6,1)+"|");
                out.println("ListElement(s,6,0,0)=|"+TclList.listElement(inputLine,6,0,0)+"|");
                out.println("ListElement(s,6,0,1)=|"+TclList.listElement(inputLine,6,0,1)+"|");

                TclList z = new TclList(inputLine);
                int llen = z.llength();
                TclList z2 = new TclList();
                // Appending each element to an empty list makes z2 print through join, so its
                // quoting can be compared with the input text.
                for (int ii = 0; ii < llen; ++ii)
                    z2.lappend(z.lindex(ii));
                
                out.println("input=|" + inputLine + "|"
                        + " rebuilt=|" + z2 + "|");

                out.println("llength=" + llen);

                // token0 comes from the cached static lindex and token1 from the instance z.
                String token0 = TclList.lindex(inputLine, 0);
                String token1 = z.lindex(1);
   
                // Two removals at 0 followed by inserting token0 at 0 and token1 at 1 restore the
                // original elements; a line with fewer than two elements throws at one of the
                // removals and skips the rest.
                z.remove(0);

                out.println("remove(0)=|" + z + "|");
                llen = z.llength();
                out.println("llength=" + llen);
                z.remove(0);
                out.println("remove(0) again =|" + z + "|");
                z.linsert(token0, 0);
                out.println("linsert old 0, 1 is missing=|" + z + "|");
                z.linsert(token1, 1);
                out.println("linsert old 1 to restore=|" + z + "|");
                
                int remList[] = new int[2];
                remList[0] = 1;
                // Index 1 and the last index: a b c d becomes a c here, and the replace below
                // turns it into b c.
                remList[1] = z.llength()-1;
                z.remove(remList);
                out.println("removed token1 and last token=|" + z + "|" );

                z.replace(0, token1);
                out.println("replaced token0 with 1=|" + z + "|");
            }
            catch (Exception e)
            {
                out.println("Exception:" +e );
            }
        }
        return;
    }
}
