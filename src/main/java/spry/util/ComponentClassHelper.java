package spry.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Logger;

public class ComponentClassHelper {

    private static Logger logger = Logger.getLogger("spry.ui");

    /**
     * Returns null when a) the class name of the component cannot be found or b) when either
     * the component or the field is not found.  The first case should be handled by warnings in the
     * invoking class.
     *
     * Static fields are read from the class itself; instance fields are read from a new instance of it.
     */
    public static Object getPropertyClassProperty(Properties props, String propertyName, String propertyOfClassName,
                                                  boolean isStatic){

        Object o = null;
        Class<?> cl = null;

        if (!isStatic) {
            o = getPropertiesClassInstance(props, propertyName);
            if (o != null) cl = o.getClass();
        }
        else {
            cl = getPropClass(props, propertyName);
        }


        if (cl != null) {
            try {
                Field field = cl.getField(propertyOfClassName);
                Object value = field.get(o);
                return value;

            }
            catch (NoSuchFieldException nsf) {
                logger.info(nsf.toString());
                return null;
            }
            catch (IllegalAccessException iae) {
                logger.info(iae.toString());
                return null;
            }
        }
        else return null;

    }


    public static Method getPropertyClassMethod(Properties props, String className, String methodName) {

        Class<?> cl = getPropClass(props, className);

        if (cl != null) {

            try {
                return cl.getMethod(methodName, String.class);
            }
            catch (NoSuchMethodException iae) {
                logger.info(iae.toString());
                return null;
            }

        }
        else return null;
    }

    /**
     * Invokes the named method, which takes a single String argument, on the class named under className.
     *
     * If isStatic is not set, a new instance of that class is created to invoke the method on.
     */
    public static Object invokeMethodForOneArg(Properties props, String className, String methodName,
                                               boolean isStatic, Object arg) {
        //TODO handle more than one arg

        Method method = getPropertyClassMethod(props, className, methodName);

        if (method == null) return null;

        Object obj = null;

        if (!isStatic) {
            obj = getPropertiesClassInstance(props, className);
        }

        try {
            return method.invoke(obj, arg);
        } catch (InvocationTargetException ite) {
            logger.info(ite.toString());
        } catch (IllegalAccessException iae) {
            logger.info(iae.toString());
        }


        return null;

    }


    public static Object invokeConstructorForThreeArgs(Properties props, String className, Object arg1, Object arg2,
                                                       Object arg3, Class<?>[] argTypes){

        Class<?> cl = getPropClass(props, className);

        if (cl != null) {

            try {

                Constructor<?> ctor = cl.getDeclaredConstructor(argTypes);

                if (ctor == null) {
                    return null;
                }

                try {
                    return ctor.newInstance(arg1, arg2, arg3);
                }
                catch (InvocationTargetException ite) {
                    logger.info(ite.toString());
                    return null;
                }
                catch (IllegalAccessException iae) {
                    logger.info(iae.toString());
                    return null;
                }
                catch (InstantiationException ie) {
                    logger.info(ie.toString());
                    return null;
                }

            }
            catch (NoSuchMethodException nme) {
                logger.info(nme.toString());
                nme.printStackTrace();
                return null;
            }

        }
        else return null;




    }

    public static Object invokeConstructorForOneArg(Properties props, String className, Object arg1, Class<?>[] argTypes){

        Class<?> cl = getPropClass(props, className);

        if (cl != null) {

            try {

                Constructor<?> ctor = cl.getDeclaredConstructor(argTypes);

                if (ctor == null) {
                    return null;
                }

                try {
                    return ctor.newInstance(arg1);
                }
                catch (InvocationTargetException ite) {
                    logger.info(ite.toString());
                    return null;
                }
                catch (IllegalAccessException iae) {
                    logger.info(iae.toString());
                    return null;
                }
                catch (InstantiationException ie) {
                    logger.info(ie.toString());
                    return null;
                }

            }
            catch (NoSuchMethodException nme) {
                logger.info(nme.toString());
                return null;
            }

        }
        else return null;




    }


    /**
     * Looks up the class name stored under the given key and loads that class.
     * If properties is null, the key is looked up in the NewOptionsManager options instead.
     */
    public static Class<?> getPropClass(Properties props, String className) {


        String value = (props == null) ?
                (String) NewOptionsManager.getInstance().getOption(className) : props.getProperty(className);
        if (value == null) return null;


        try {
            return Class.forName(value);
        }       catch (ClassNotFoundException cfe) {
            logger.fine(cfe.toString());
            return null;
        }
    }


    /**
     * Retrieves an instance of the object class named in the given properties under the given property string.
     *
     * @param props The Properties file
     * @param propName The property to use to find the class name
     * @return The instantiated class
     */
    public static Object getPropertiesClassInstance(Properties props, String propName){
        Class<?> c = getPropClass(props, propName);

        if (c != null) {
            try {
                return c.newInstance();
            }
            catch (IllegalAccessException iae) {
                logger.info(iae.toString());
                return null;
            }
            catch (InstantiationException ie) {
                logger.info(ie.toString());
                return null;
            }
        }
        else return null;
    }




}
