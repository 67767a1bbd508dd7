package com.sydelix.DMH;

/**
 * DMH message queue 
 */
class dmhQ {
    /**
     * Holds DmhServer.DMH_MAGIC while the queue is usable; finalize clears it so later calls
     * fail the check.
     */
    int            magic;
    String         boxname;
    int            msgs_in;
    int            msgs_out = 0;
    dmhQmsg        first;
    dmhQmsg        last ;

/**
 * Create Queue
 * @param aQueuename String
 */
public dmhQ(String aQueuename) {
  msgs_in=0;
  last = null;
  first = null;
  boxname = aQueuename;
  magic=DmhServer.DMH_MAGIC;
}
/**
 * Finalize
 */
protected void finalize() {
  magic=0;
}
/**
 * Return #messages received, #consumed, #waiting
 */
synchronized int[] mh_count() {
  if (magic != DmhServer.DMH_MAGIC) {
    DmhServer.panic();
    }
  int res[] = new int[3];
  res[0] = msgs_in;
  res[1] = msgs_out;
  // Waiting is received minus consumed, e.g. 5 in and 3 out leaves 2.
  res[2] = msgs_in - msgs_out;
  return (res);
  }
/**
 * Append a message.
 */
synchronized void append(String data, String replyto) {
  if (magic != DmhServer.DMH_MAGIC) {
    DmhServer.panic();
    return;
    }

  dmhQmsg mp = new dmhQmsg();
  mp.magic = DmhServer.DMH_MAGIC;
  mp.next = null;
  mp.data = data;
  mp.replyto = replyto;
  if (first == null) {
    first = mp;
    } else {
      if (last != null) {
      	last.next = mp;
      	}
     }
  last = mp;
  msgs_in++;
}//mh_append
/**
 * Remove all messages and return the number removed
 */
synchronized int flush() {
  if (magic != DmhServer.DMH_MAGIC) {
    return (0);
    }

  dmhQmsg cp,np;
  int ct = 0;
  for (cp=first; cp!=null; cp=np) {
    if (cp.magic != DmhServer.DMH_MAGIC) {
      DmhServer.panic();
      return (ct);
      }
    np = cp.next;
    cp.next = null;
    cp.data = null;
    cp.replyto = null;
    // Flushed messages count as consumed, so waiting drops to 0.
    msgs_out++;
    ct++;
    }
  last=null;
  first=null;
  return (ct);
}//mh_flush

/**
 * dmhQ get first msg from head
 *
 * @return dmhQmsg
 **/
synchronized dmhQmsg get() {
  dmhQmsg rptr;

  if (magic != DmhServer.DMH_MAGIC) {
    DmhServer.panic();
    }
  rptr = first;
  if (rptr == null) {
    return (rptr);
    }
  if (rptr.magic != DmhServer.DMH_MAGIC) {
    DmhServer.panic();
    }
  /* we are about to remove entry from the list so we have to keep the */
  /* last pointer pointing to the last item that is in the list. */
  if (last == first) {
    // Removing the only message: last takes the null next, so both ends go null together.
    last = rptr.next;
    }
  first = rptr.next;
  msgs_out++;
  return (rptr);
}//mh_get
/**
 * Place a message at the front.
 */
synchronized void prepend(dmhQmsg mp) {
  mp.next = first;
  first = mp;
  if (last==null) {
    last = mp;
    }
  // Undoes the increment from get, so a message pushed back counts as waiting again.
  msgs_out--;
}//mh_prepend

} //EOF
