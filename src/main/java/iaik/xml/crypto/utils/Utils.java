/*
 * Static helpers for defensive list copying, random ID strings and stack-trace text for older
 * runtimes. The copyList overloads all return a new ArrayList filled in source order and reject
 * null or mistyped elements with ClassCastException. The five-argument forms also let the caller
 * choose whether a null or an empty list is an error. randomId builds a string from a fixed
 * 36-character alphabet, and exceptionChainingJDK13 either passes the message through or renders
 * it together with the whole cause chain into a StringWriter.
 */
package iaik.xml.crypto.utils;

import iaik.xml.crypto.XSecProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

/**
 * This class contains some internal utility methods.
 * 
 */
public abstract class Utils {

  /**
   * A null or empty source gives a fresh empty ArrayList, never the source itself, so the caller
   * may always modify the result.
   */
  public static List copyList(List list, Class type) throws ClassCastException {
    if(list==null || list.isEmpty())
      return new ArrayList();
      
    List result = new ArrayList(list.size());
    // Adding through a ListIterator on the empty result appends each element after the previous
    // one, which keeps the source order.
    ListIterator resultItr = result.listIterator();
    
    ListIterator itr = list.listIterator();
    
    Object o = null;
    while(itr.hasNext()){
      o = itr.next();
      
      // Null is rejected together with wrong types because isInstance(null) is false; a failure
      // midway discards the partial copy.
      if(o == null || !type.isInstance(o))
        throw new ClassCastException("List element must be of type " + type.getName());
      
      resultItr.add(o);
    }
    
    return result;
  }
  
  public static List copyList(List list, Class[] types) throws ClassCastException {
    if(list==null || list.isEmpty())
      return new ArrayList();
      
    List result = new ArrayList(list.size());
    ListIterator resultItr = result.listIterator();

    ListIterator itr = list.listIterator();
    
    Object o = null;
    boolean isOk = false;
    
    while(itr.hasNext()) {
    	o = itr.next();
    	
    	if(o == null)
    		throw new ClassCastException("List element must not be null.");
    	
    	isOk = false;

    	// The first matching type ends the search; with an empty types array nothing can match, so
    	// any nonempty list is rejected.
    	for (int i = 0; i < types.length && !isOk; i++)
			isOk = types[i].isInstance(o);
    	
    	// The message names the rejected element's class, for example java.lang.String when only
    	// Integer is allowed.
    	if (!isOk)
    		throw new ClassCastException("List element must not be of type " + o.getClass().getName());
      
    	resultItr.add(o);
    }
    
    return result;
  }

  /**
   * Convenient method that returns a copy of the given list.
   * The list is checked for <code>null</code>, emptiness and element types. 
   * 
   * @param list The list to be copied.
   * @param type The type the list's elements are expected to be of.
   * @param listVarName The variable name of the list, used for exception message.
   * @param nullOk If <code>false</code> and the list is null, a NullPointerException will be thrown.
   * @param emptyOk If <code>false</code> and the list is empty, an IllegalArgumentExeption will be thrown.
   * 
   * @return The copied list.
   */
  public static List copyList(List list, Class type, String listVarName, boolean nullOk, boolean emptyOk) {
    // Null is checked before emptiness; with nullOk true a null list becomes a new empty
    // ArrayList, just like the empty case with emptyOk true.
    if(list==null){
      if(!nullOk)
        throw new NullPointerException("List '" + listVarName + "' must not be null.");
      else
        return new ArrayList();
    }
    if(list.isEmpty()){
      if( !emptyOk )
        throw new IllegalArgumentException("List '" + listVarName + "' must not be empty.");
      else
        return new ArrayList();
    }
    List result = new ArrayList(list.size());
    ListIterator resultItr = result.listIterator();
    ListIterator itr = list.listIterator();
    
    Object o = null;
    while(itr.hasNext()){
      o = itr.next();
      
      if(o == null || !type.isInstance(o))
        throw new ClassCastException("List '" + listVarName + "' may only contain elements of type '" + type.getName() + "'.");
      
      resultItr.add(o);
    }
    
    return result;
  }
  
  /**
   * Convenient method that returns a copy of the given list.
   * The list is checked for <code>null</code>, emptiness and element types. 
   * 
   * @param list The list to be copied.
   * @param types The types one of which the list's elements are expected to be of.
   * @param listVarName The variable name of the list, used for exception message.
   * @param nullOk If <code>false</code> and the list is null, a NullPointerException will be thrown.
   * @param emptyOk If <code>false</code> and the list is empty, an IllegalArgumentExeption will be thrown.
   * 
   * @return The copied list.
   */
  public static List copyList(List list, Class[] types, String listVarName, boolean nullOk, boolean emptyOk)
  	throws ClassCastException {
    
	if(list==null){
      if(!nullOk)
        throw new NullPointerException("List '" + listVarName + "' must not be null.");
      else
        return new ArrayList();
    }
    if(list.isEmpty()){
      if( !emptyOk )
        throw new IllegalArgumentException("List '" + listVarName + "' must not be empty.");
      else
        return new ArrayList();
    }
    
    List result = new ArrayList(list.size());
    ListIterator resultItr = result.listIterator();
    ListIterator itr = list.listIterator();
    
    Object o = null;
    boolean isOk = false;
    while(itr.hasNext()){
      o = itr.next();
      
      if(o == null)
    	throw new ClassCastException("List must not contain null element");
      
      isOk = false;

      for (int i = 0; i < types.length && !isOk; i++)
  		isOk = types[i].isInstance(o);
      	
      if (!isOk)
    	throw new ClassCastException("List element must not be of type " + o.getClass().getName());
      
      resultItr.add(o);
    }
    
    return result;
  }

  /**
   * Returns an arbitrary ID field, as random string based on characters [0..9|A..Z].
   * @param size the number of characters.
   * @return the random string.
   */
  public static String randomId(int size){
    char[] charArr = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    Random rand = new Random();
    String randomString = "";

    // Each of the size positions draws one of 36 symbols uniformly via nextInt(36), so size 8
    // gives 36^8 possible strings; size 0 or less skips the loop and returns a string with no
    // characters.
    for(int i = 0 ; i < size ; i++){
      randomString += charArr[ rand.nextInt( charArr.length ) ];
    }

    return randomString;
  }

  /**
   * Simulates JDK 1.4(+)'s exception chaining for JDK 1.3 runtimes: returns a StringWriter that contains the stack trace(s) for the given message and the throwable chain.
   * 
   * @param errorMessage a message to be printed first.
   * @param nestedThrowable a low level throwable. It's stack trace will generate subsequent output. 
   * 
   * @return a StringWriter where the output has been written to, if the JDK version is below 1.4 and <code>nestedThrowable</code> is not null, <code>errorMessage</code> otherwise.
   */
  public static Object exceptionChainingJDK13(Object errorMessage, Throwable nestedThrowable){
    // The version test is a string comparison, so 1.3.1 sorts below 1.4 and builds the trace text,
    // while 1.4.2 or 1.8.0 return errorMessage unchanged, as does a null nestedThrowable.
    if( nestedThrowable == null || XSecProvider.getSysProperty("java.version").compareTo("1.4") >= 0 )
      return errorMessage;
    else{
      // JDK 1.3: Build a string buffer with all stack traces
      Throwable nt = nestedThrowable;
      StringWriter sw = new StringWriter();
      PrintWriter pw  = new PrintWriter(sw);

      //errorMessage
      if(errorMessage != null)
        pw.println(errorMessage.toString());

      // nested exception
      while( nt != null ){
        // Each link prints a 'Caused by: ' line with its message, which reads null when the
        // throwable has none, followed by its full stack trace.
        pw.print("Caused by: ");
        pw.print(nt.getMessage());
        pw.println();
        nt.printStackTrace(pw);
        try{
          // getCause is looked up by reflection; any failure, including the method being absent on
          // the runtime, ends the walk, as does a null cause.
          nt = (Throwable)nt.getClass().getMethod("getCause", null).invoke(nt, null) ;
        }catch(Throwable t){
          nt = null;
        }
      }

      // Closing the writer flushes it; the StringWriter itself is returned, so callers get an
      // Object whose toString holds the text.
      pw.close();
      return sw;
    } // JDK 1.3
  }
}
