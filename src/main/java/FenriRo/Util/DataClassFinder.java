package FenriRo.Util;

import java.util.List;

/**
 *  Default implementation of ClassFinder for finding classes. This class is a subclass of <code>ClassLoader</code> 
 *  and searchs all loaded packages for the specifiec type name. Also, packaging info for the package containing the 
 *  root object can be specified and this package is searched first for the specified name. 
 */
public class DataClassFinder extends ClassLoader implements ClassFinder {

    private Package basePackage = null;

    public DataClassFinder() {
        super( getDefaultClassLoader() );
    }
    
    public DataClassFinder( Package basePackage ) {
        super( getDefaultClassLoader() );
        this.basePackage = basePackage;
    }

    /**
     *  Find out if the specified class implements the specified interface and return the result.
     *@param  type         <code>Class</code> object of the type to test.
     *@param  interType    <code>Class</code> object of the interface to test.
     *@return              <code>true</code> if the <code>type</code> <code>Class</code> object implements 
     *                     the interface otherwise <code>false</code>.
     */
    public static boolean IsInterfaceType( Class type, Class interType ) {
        // Classes are matched by name, not identity, so same-named types from different class
        // loaders count as equal.
        boolean result = false;
        if ( type.isInterface() && type.getName().equals( interType.getName() ) ) {
            result = true;
        }
        else {
            // Only interfaces named directly in the implements clause of type are checked. Those
            // inherited from a superclass or a superinterface are not, so a subclass of ArrayList
            // that does not redeclare List is not seen as a List.
            Class[] interList = type.getInterfaces();
            boolean found = false;
            for ( int i = 0; ! found && i < interList.length; i++ ) {
                if ( interList[i].getName().equals( interType.getName() ) ) {
                    found = true;
                }
            }
            if ( found ) result = true;
        }
        return result;
    }

    /**
     *  Static function to test if the specified class is a <code>java.util.List</code> class.
     *@param  type <code>Class</code> object of the class to test.
     *@return      <code>true</code> if the <code>Class</code> object is a class that implemement <code>java.util.List</code>
     */
    public static boolean IsList( Class type ) {
        return IsInterfaceType( type, List.class);
    }

    /**
     *  Get the default classloader from the system for the current environment.
     *@return    Classloader for current environment.
     */
    public static ClassLoader getDefaultClassLoader() {
        ClassLoader cl = null;
        // Reading the context loader may throw, for example under a security manager. Any
        // Throwable is swallowed so the fallback below still applies.
        try {
            cl =  Thread.currentThread().getContextClassLoader();
        }
        catch ( Throwable ex ) {
            // Cannot access thread context ClassLoader - fall back to class loader of this class
        }
        if ( cl == null ) {
            // No thread context class loader -> use class loader of this class.
            cl = DataClassFinder.class.getClassLoader();
        }
        return cl;
    }
  
    /**
     *  Find Class via specified name. This method will search all currently loaded packages for 
     *  the specified name. If the packaging information for the root object was specified 
     *  when this <code>ClassFinder</code> was created, first the basePackage is searched using 
     *  the name specified. After searching the basePackage, all loaded packages are searched.
     *@param  name Name of the class to search for.
     *@return      <code>Class</code> object of the specified name.
     */
    @Override
    public Class findClass( String name ) {
        Class c = null;
        try {
            // A name with no dot, or one starting with a dot, is treated as unqualified and
            // prefixed with basePackage when one is set.
            if ( name.indexOf( "." ) <= 0 ) {
                if ( this.basePackage != null ) {
                    c = getParent().loadClass( basePackage.getName()+ "." + name );
                }
                else {
                	c = getParent().loadClass( name );
                }
            }
            else {
                c = getParent().loadClass( name );
            }
        }
        catch ( ClassNotFoundException ex ) {
            /* Not there or in root package */
            Package[] pkgList = getPackages();
            for ( int i = 0; i < pkgList.length; i++ ) {
                try {
                    c = getParent().loadClass( pkgList[i].getName()+"."+name );
                    if ( c != null ) break;
                }
                catch ( ClassNotFoundException ex2 ) {
                    /* Do nothing */
                }
            }
        }
        // Null when no attempt finds the class; no ClassNotFoundException reaches the caller.
        return c;
    }

}
