package FenriRo.Util;

/**
 *  Interface for finding classes from their type name.
 */
public interface ClassFinder {

    /**
     *  Find the class for the specified type
     *@param  type name of the type to find the class for.
     *@return       <code>Class</code> object for the specified type.
     *@exception  ClassNotFoundException thrown if the class cant be found.
     */
    public Class findClass(String type) throws ClassNotFoundException;

    
}
