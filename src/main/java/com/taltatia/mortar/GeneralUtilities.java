package com.taltatia.mortar;

import android.util.Log;

import java.lang.reflect.Method;

//! Contains utility functions that aim to encapsulate logic
//! detection across applications.
class GeneralUtilities {

	/* Call a method on object, with method name 'methodName' and parameters 'params'. 
	 *  and return a Boolean result.
	 */
	public static boolean CallClassMethodSimple(Object object, String methodName, Object... params) {
		// Uses the object's runtime class, so object must be non-null; the NullPointerException
		// from getClass() is not caught.
		return CallClassMethod(object, object.getClass(), methodName, params);
	}
	
	/**
	 * Returns null rather than throwing when the class is missing; both failure kinds are logged.
	 */
	private static Class ClassFromName(String className) {
		try {
			return Class.forName(className);
		} 
		catch (ClassNotFoundException ex) {
            Log.w("GeneralUtilities.ClassFromName", "Class not found! " + ex.toString());
        }
		catch (NoClassDefFoundError ex)	{
			Log.e("GeneralUtilities.ClassFromName", "Class not found! (NotClassDefFoundError) " + ex.toString());
		}
		return null;
	} 

	/* Call a method in className object, with method name 'methodName' and parameters 'params'. 
	 * The first half of the parameters are the parameter types (as Class), the second half the values.
	 * eg) CallClassMethod(object,classPath,methodname,String.class,Integer.class,"Y",1)
	 * is equivalent to object.methodname("Y",1);
	 */
	public static boolean CallClassMethod(Object object, String className, String methodName, Object... params) {
		Class classType = ClassFromName(className);
		if (classType == null) {
			return false;
		}
		return CallClassMethod(object, classType, methodName, params);
	}
	
	/**
	 * The method's return value is discarded; any exception is reported only as false.
	 */
	public static boolean CallClassMethod(Object object, Class classType, String methodName, Object... params) {
		try {
			CallClassMethodAndReturn(object, classType, methodName, params);
			return true;
		} 
		catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Null is returned for a missing class, a failed call, a void method or a method that returns
	 * null; callers cannot tell these apart.
	 */
	public static Object CallClassMethodAndReturn(Object callingClass, String className, String methodName,Object... params) {
		try {
			Class classType = ClassFromName(className);
			if (classType == null) {
				return null;
			}
			return CallClassMethodAndReturn(callingClass, classType,methodName,params);
			} 
		catch (Exception ex) {
            Log.e("GeneralUtilities.public.CallClassMethodAndReturn", "Can't call " + methodName + " for class " + className + " : " + ex.toString());
            return null;
		}
	}

	/* Call a method in classType, with method name 'methodName' and parameters 'params'. 
	 * The first half of the parameters are the parameter types (as Class), the second half the values.
	 * eg) CallClassMethodAndReturn(object,classType,methodname,String.class,Integer.class,"Y",1)
	 * is equivalent to object.methodname("Y",1);
	 */
	private static Object CallClassMethodAndReturn(Object callingClass, Class classType, String methodName,Object... params) throws Exception,ClassNotFoundException,NoSuchMethodException,IllegalAccessException {
		// Parameters are split in half, e.g. (String.class, Integer.class, "Y", 1): length 4,
		// types from params[0..1], values from params[2..3].
		try {
			Class[] objectTypes = null;
			Object[] realParameters = null;

			
			// we have parameters
			if (params != null) {
				// parameters must be even for this to work as designed
				if (params.length % 2 != 0) {
					throw new Exception("Parameter list doesn't contain an even number of items - MUST be even (matching types against input)");
				}
				
				
				objectTypes = new Class[params.length/2];
				realParameters = new Object[params.length/2];
				
				for(int i = 0; i < params.length/2 ; i++) {
					// A non-Class entry leaves a null in objectTypes at that slot.
					if (Class.class.isInstance(params[i])) {
						objectTypes[i] = (Class)params[i];
					}
	 				else { // not a Class: its type slot is left null
	 					Log.w("GeneralUtilities.private.CallClassMethodAndReturn", "Parameter #" + i + " is not of type Class! : " + params[i].toString()); 
	 				}
				}
				for(int i = params.length/2; i < params.length; i++) {
					realParameters[i-params.length/2] = params[i];
				}

				// getMethod finds only public methods, including inherited ones, and types must
				// match exactly: Integer.class does not match an int parameter.
				Method method = classType.getMethod(methodName, objectTypes);
				// callingClass is null for static methods; an exception thrown by the target
				// arrives wrapped in InvocationTargetException.
				return method.invoke(callingClass, realParameters);
			}
			else { //no parameters
				Method method = classType.getMethod(methodName);
				if (method == null) { Log.d("GeneralUtilities.private.CallClassMethodAndReturn", "method is null!"); }
				Object returnValue = method.invoke(callingClass);
				if (returnValue == null) { Log.d("GeneralUtilities.private.CallClassMethodAndReturn", "returnValue is null!"); }
				return returnValue;
			}
		}
		catch (ClassNotFoundException ex) {
			Log.w("GeneralUtilities.private.CallClassMethodAndReturn", "Class not found! " + ex.toString());
			throw ex;
		} 
		catch (NoSuchMethodException ex) {
			Log.w("GeneralUtilities.private.CallClassMethodAndReturn", "Method " + methodName + " not found! " + ex.toString()); 
			throw ex;
		}
		catch (IllegalAccessException ex) {
			Log.w("GeneralUtilities.private.CallClassMethodAndReturn", "The method " + methodName + " is unaccessable! " + ex.toString()); 
			throw ex;
		}
	}
	
	//! just a wrapper
	public static boolean CallClassMethodReturnBool(Object callingClass, String className,String methodName, boolean defaultValue, Object... params) {
		try {
			Class classType = ClassFromName(className);
			if (classType != null) {
				// A null or non-Boolean result throws during the cast or unboxing, is caught, and
				// the default is kept.
				defaultValue = (Boolean)CallClassMethodAndReturn(callingClass, classType,methodName,params);
			}
		}
		catch ( Exception ex) {
            Log.e("GeneralUtilities.CallClassMethod", "Can't call " + methodName + " for class " + className + " : " + ex.toString());
		}
		return defaultValue;
	}

	//! just a wrapper
	public static String CallClassMethodReturnString(Object callingClass, String className,String methodName, String defaultValue, Object... params) {
		try {
			// A null result replaces defaultValue, so void or null-returning methods give null,
			// not the default.
			defaultValue = (String)CallClassMethodAndReturn(callingClass, Class.forName(className),methodName,params);
		}
		catch (ClassNotFoundException ex) {
		  	Log.w("GeneralUtilities.CallClassMethod", "Class not found! " + ex.toString());
		}
		catch ( Exception ex) {
            Log.e("GeneralUtilities.CallClassMethod", "Can't call " + methodName + " for class " + className + " : " + ex.toString());
		}
		return defaultValue;
	}
	
	
	
	/**
	 * Passes a null object, so only static methods succeed; an instance method fails and returns
	 * false.
	 */
	public static boolean CallStaticClassMethod(String className, String methodName, Object...params) {
		// eg) CallStaticClassMethod(classPath,methodname,String.class,Integer.class,"Y",1) is equivalent to classPath.methodname("Y",1);
		return CallClassMethod(null, className, methodName, params);
	}
}
