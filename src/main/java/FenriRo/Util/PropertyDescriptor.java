package FenriRo.Util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 *  JavaBean Property Descriptor for properties of beans.
 */
public class PropertyDescriptor {


    private Method writeMethod = null;
    private Method readMethod = null;
    private String name = null;
    private String capitalizedName = null;
    private Class propertyType = null;
    private Class beanClass = null;

    /**
     *  Constructor for PropertyDescriptor.
     *@param  propertyName  Name of the property that this <code>PropertyDescriptor</code> is for.
     *@param  beanClass     <code>Class</code> object of the bean that the property exists in.
     */
    public PropertyDescriptor( String propertyName, Class beanClass ) {
        /* Save Info */
        this.name = propertyName.substring( 0, 1 ).toLowerCase() + propertyName.substring( 1 );
        // Only the first char changes case. "FirstName" gives name "firstName" and accessor suffix
        // "FirstName". An empty name throws StringIndexOutOfBoundsException.
        this.capitalizedName = propertyName.substring( 0, 1 ).toUpperCase() + propertyName.substring( 1 );
        this.beanClass = beanClass;
        /* Update Read Method */
        this.readMethod = parseReadMethod( capitalizedName, this.beanClass );
        /* Update Property Type */
        this.propertyType = readMethod.getReturnType();
        /* Update Write Method */
        try {
            // The setter is optional and must take exactly the getter's return type; otherwise
            // writeMethod stays null.
            this.writeMethod = parseWriteMethod( capitalizedName, this.beanClass, propertyType );
        }
        catch( NoSuchMethodException ex ) {} 
    }
    
    /**
     *  Parse the beanclass and get all the properties and return their property descriptors.
     *@param  beanClass  <code>Class</code> object of the bean class to get property descriptors for.
     *@return            Array of <code>PropertyDescriptor</code> objects for all properties of the bean class.
     */
    public static PropertyDescriptor[] getPropertyDescriptors( Class beanClass ) {
        /* Get list of methods in this bean */
        Method[] methodList = beanClass.getMethods();
        // Only setters start discovery, so getter-only properties are never listed. A setter
        // without a matching getter, or a method named just "set", throws in the constructor and
        // is skipped by the catch below. Overloaded setters give duplicate descriptors, and order
        // follows getMethods().
        List descriptorList = new ArrayList();
        for ( int i = 0; i < methodList.length; i++ ) {
            Method m = methodList[i];
            try {
                /* Check Modifier, must be public */
                if ( ( m.getModifiers() & Modifier.PUBLIC ) != 0 ) {
                    /* Get Only Setters */
                    if ( m.getName().startsWith( "set" ) ) {
                        /* Get Property Name */
                        String propName = m.getName().substring( 3 );
                        descriptorList.add( new PropertyDescriptor( propName, beanClass ) );
                    }
                }
            }
            catch ( Exception ex ) {
                /* Do nothing */
            }
        }
        PropertyDescriptor[] result = new PropertyDescriptor[descriptorList.size()];
        for(int i = 0; i < descriptorList.size(); i++ ) {
            result[i] = (PropertyDescriptor)descriptorList.get( i );
        }
        return result;
    }

    /**
     *  Parse the read accessor (getter) of the specified property of the bean class.
     *  A <code>NoSuchMethodException</code> is rethrown unchecked if no getter exists.
     *@param  name  Name of the property to get the read accessor for.
     *@param  bean  <code>Class</code> object of the bean that the property exists within.
     *@return       <code>Method</code> instance reference for the read accessor method.
     */
    protected static Method parseReadMethod( String name, Class bean ) {
        Method result = null;
        try {
            try {
                // getX is tried before isX, and isX is accepted whatever its return type.
                result = bean.getMethod( "get" + name );
            }
            catch ( NoSuchMethodException ex ) {
                /* Check for boolean types, method might be "is" method */
                try {
                    result = bean.getMethod( "is" + name );
                }
                catch ( NoSuchMethodException ex2 ) {
                    throw ex2;
                }
            }
        }
        catch ( Throwable t ) {
            throw rethrow( t );
        }
        return result;
    }

    /**
     *  Parse the write accesor (setter) for the specified property of the bean class.
     *@param  name  Name of the property to get the write accessor for.
     *@param  bean  <code>Class</code> object of the bean that the property exists within.
     *@return       <code>Method</code> instance refernce for the write accessor method.
     */
    protected static Method parseWriteMethod( String name, Class bean, Class type ) throws NoSuchMethodException {
        return bean.getMethod( "set" + name, new Class[] { type } );
    }

    /**
     *  Get the display name of the property, which is the same as <code>getName()</code>.
     *@return    The displayName value
     */
    public String getDisplayName() {
        return this.name;
    }
    
    /**
     *  Get the name of the property.
     *@return    The name value
     */
    public String getName() {
        return this.name;
    }
    
    /**
     *  Get the beans property type class.
     *@return    The propertyType value
     */
    public Class getPropertyType() {
        return this.propertyType;
    }
    
    /**
     *  Get the read accesor (getter) method for this property.
     *@return    The readMethod value
     */
    public Method getReadMethod() {
        return this.readMethod;
    }
    
    /**
     *  Get the write accessor (setter) method info
     *@return    The writeMethod value
     */
    public Method getWriteMethod() {
        return this.writeMethod;
    }

    /* Throws the given throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
        // The unchecked cast lets a checked exception pass undeclared. The RuntimeException return
        // type lets callers write "throw rethrow(t)" so the compiler sees the path end.
        throw (T) thrown;
    }
        
    
}
