package com.sydelix.DMH;

/**
 * Guts of a result 
 */
class tcl_result {
  int     rc;		/* result code */
  String  result;	/* result data */
}
// EOF
