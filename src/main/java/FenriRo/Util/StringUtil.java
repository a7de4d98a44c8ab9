package FenriRo.Util;

/**
 *  General String utility methods.
 */
public class StringUtil {

  /**
   *  Search a <CODE>String</CODE> for the first occurrence of any of the <code>char</code>'s 
   * of a <code>char[]</code>. 
   * This is the general form of the <code>indexof()</code> function when more than one 
   * <code>char</code> is required. The search is started at the specified index. 
   * @param  text  <code>String</code> to search.
   * @param  separator Array of <code>char</code>'s to search for.
   * @param start Index of character to start search at. 
   * @return       the index of the first occurence of any of the <code>char</code>'s in the string, 
   * otherwise -1
   */
  public static int IndexOfAny(String text, char[] separator, int start) {
     int pos = -1;
     // Null or empty text gives -1 before separator is read. Otherwise a null separator throws
     // NullPointerException, and a negative start makes charAt throw.
     if ( text == null  || text.length() == 0 ) {
    	 return pos;
     }
     // A start at or beyond the end finds nothing. IndexOfAny("a,b;c", {';', ','}, 2) returns 3.
     for ( int i = start; i < text.length(); i++ ) {
         char c = text.charAt( i );
         boolean foundc = false;
         for ( int j = 0; j < separator.length; j++ ) {
             if ( separator[j] == c ) {
                 foundc = true;
                 break;
             }
         }
         if ( foundc ) {
             pos = i;
             break;
         }
         else continue;
     }
  
      return pos;
  }
}
