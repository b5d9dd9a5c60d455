package com.raldaro.adk.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Library of support functions which assist in reflecting on objects.
 */
public abstract class ReflectLib {

    /**
     * Creates a Proxy that implements the given interface and simply returns a
     * 0 for hash code, false for equals (unless it is to itself), and null for
     * everything else.
     */
    public static <T> T createNullObject(Class<T> interfaceToImplement)
    {
        // The proxy uses the interface's own class loader. Methods other than hashCode and equals
        // get null: toString returns null, and a method with any other primitive return type
        // throws NullPointerException through the Proxy.
        return interfaceToImplement.cast(Proxy.newProxyInstance(interfaceToImplement.getClassLoader(),
                new Class[] {interfaceToImplement}, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] arguments)
                    {
                        // Matching is by name only, so any interface method called hashCode or
                        // equals gets these answers, whatever its parameters.
                        if (method.getName().equals("hashCode")) return 0;
                        if (method.getName().equals("equals"))
                            return (arguments != null && arguments.length == 1
                                    && arguments[0] == proxy);
                        return null;
                    }
                }));
    }

    /**
     * Creates a Proxy that implements the given interface and simply returns a
     * 0 for hash code, false for equals (unless it is to itself), and null for
     * everything else.
     */
    public static Object createNullObject(Class<?>[] interfacesToImplement)
    {
        // The first interface's class loader must see all the others. An empty array throws
        // ArrayIndexOutOfBoundsException.
        return Proxy.newProxyInstance(interfacesToImplement[0].getClassLoader(),
                interfacesToImplement, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] arguments)
                    {
                        if (method.getName().equals("hashCode")) return 0;
                        if (method.getName().equals("equals"))
                            return (arguments != null && arguments.length == 1
                                    && arguments[0] == proxy);
                        return null;
                    }
                });
    }
    
    /**
     * Searches for a field with the given name on the given class.
     * 
     * @param clazz the class to search within.
     * @param fieldName the name of the field to retrieve.
     * @return the field with the given name from the given class, or
     *         <code>null</code> if the field cannot be found.
     */
    public static Field findField(Class<?> clazz, String fieldName)
    {
        // Only fields declared on clazz itself are searched, not inherited ones. A null class, or
        // a null or empty name, gives null.
        Field f = null;
        if (clazz != null)
        {
            if (!Strings.isNullOrEmpty(fieldName))
            {
                try
                {
                    f = clazz.getDeclaredField(fieldName);
                }
                catch (VirtualMachineError vme)
                {
                    // VM errors such as OutOfMemoryError propagate; every other Error or Exception
                    // leads to a null result.
                    throw vme;
                }
                catch (Error ignoreError)
                {
                    // If the Error class doesn't find the field just ignore it
                    // as the null value will just be returned.
                }
                catch (Exception ignoreException)
                {
                    // If the Exception class doesn't find the field just ignore
                    // it as the null value will just be returned.
                }
            }
        }
        return f;
    }

    /**
     * Creates an object given the name of the class.
     * 
     * @param className to instantiate.
     * @return an instance of the class or <code>null</code> if the class
     *         cannot be loaded or instantiated
     */
    public static Object createObject(String className)
    {
        // This needs an accessible no-argument constructor. A missing class, failed construction
        // or null name all give null.
        try
        {
            Class<?> c = Class.forName(className);
            if (c == null)
            {
                return null;
            } else
            {
                return c.newInstance();
            }
        } catch (Exception e)
        {
            return null;
        }
    }
      
    /**
     * Determines whether or not the given class implements a particular interface
     * anywhere in its class tree (super-classes & interfaces).
     * 
     * @param cls the class that we want to check.
     * @param intf the interface we want to see if the specified class implements.
     * @return true if the given class implements given interface.
     */
    public static boolean implementsInterface(Class<?> cls, Class<?> intf) {
        // primary check
        if (intf.isAssignableFrom(cls)) return true;
        // isAssignableFrom also accepts classes, so intf need not be an interface. The recursion
        // below walks interfaces and superclasses, stopping when the superclass is null.
        if (intf.equals(cls)) return true;

        // check all the interfaces
        Class<?>[] interfaces = cls.getInterfaces();
        for (int i = 0; i < interfaces.length; i++)
        {
            if (implementsInterface(interfaces[i], intf)) return true;
        }
        // check all the super classes if present
        if (cls.getSuperclass() != null && implementsInterface(cls.getSuperclass(), intf)) return true;
        return false;
    }
}
