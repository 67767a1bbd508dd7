package com.sydelix.DMH;

/**
 * Guts of a result 
 */
class tcl_result {
  /**
   * No constructor: rc starts at 0 and result at null.
   */
  int     rc;		/* result code */
  String  result;	/* result data */
}
// EOF
