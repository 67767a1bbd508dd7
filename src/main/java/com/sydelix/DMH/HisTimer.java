package com.sydelix.DMH;

/**
 * timer class: calls the target's hisTimeout once the delay
 * has passed, unless the timer thread is interrupted first
 * 
 */

public class HisTimer implements Runnable {
    private long millisecs;
    private HisTimeoutItf itf;


    public HisTimer(long mSecs,HisTimeoutItf itf2) {
	millisecs = mSecs;
	itf = itf2;
	Thread thread = new Thread(this);
	thread.start();
    }

    
    public void run() {
	boolean interrupted = false;
	synchronized (this) {
	    try {wait (millisecs);}
	    catch (InterruptedException e) {interrupted = true;}
	}
	if (!interrupted ) {
	    synchronized (itf) {
		try  {itf.hisTimeout(this);} catch (Exception ee) {ee.printStackTrace();}
	    }
	}
    }     

    public String toString()
    {
	return getClass().getName() + "@"+ hashCode();
    }
 }
