package com.sydelix.DMH;

/**
 * Private class holding the items of data for each message 
 * in the Message Box queue.
 * Maintained as a single linked list.
 */
class dmhQmsg {
  /**
   * Set to the queue's marker by append; get and flush check it.
   */
  int            magic;
  dmhQmsg        next;
  String         data;
  String         replyto;
}
//EOF
