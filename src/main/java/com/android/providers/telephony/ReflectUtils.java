package com.android.providers.telephony;

import android.content.pm.IPackageManager;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils{

	public final static String TAG="ReflectUtils";
	
	/**
	 * Argument types come from the runtime classes of params, so an int argument is looked up as
	 * Integer and will not match a primitive parameter; use the overload with explicit types for
	 * those.
	 */
	public static Object LoadMethod( String cName, Object obj, String MethodName, Object[] params ) throws Exception
	{
		try
		{
			Class cls			    = null;
			Method meth				= null;
			Object retObject		= null;
			Class[] paraTypeClass	= null;
			// A non-null obj decides the class and cName is ignored; getMethod finds only public
			// methods, inherited ones included.
			if( obj != null )
				cls = obj.getClass( );
			else
				cls = Class.forName( cName );
			if( params != null )
			{
				paraTypeClass = getArgsClass(params);
				meth = cls.getMethod( MethodName, paraTypeClass );
				retObject = meth.invoke( obj, params );
			}
			else
			{
				meth = cls.getMethod( MethodName );
				retObject = meth.invoke( obj );
			}

			return retObject;
		} catch( InvocationTargetException e )
		{
			// Logs the exception thrown inside the invoked method, then rethrows the wrapper so
			// callers still see the failure.
			Log.e(TAG,e.getTargetException( ).toString( ));
			throw e;
		} catch( Exception e )
		{
			System.err.println( e );
			throw e;
		}
	}
	
	/*
	 * Invoke a method by reflection.
	 * for example:LoadMethod( "android.os.Environment", null, "getDataDirectory", null, null )
	 * parameter[0]:cName:invoked Class Name, used when obj is null
	 * parameter[1]:obj:invoked Object
	 * obj!=null,if the method is not static
	 * obj==null,if the method is static
	 * parameter[2]:MethodName:called Function Name
	 * parameter[3]:params:invoker parameters
	 * params!=null,if the method has parameters
	 * params==null,if the method has no parameters
	 * parameter[4]:paraTypeClass:declared parameter types of the method
	 */
	public static Object LoadMethod( String cName, Object obj, String MethodName, Object[] params ,Class[] paraTypeClass) throws Exception    
	{
		try
		{
			Class cls			    = null;
			Method meth				= null;
			Object retObject		= null;
			if( obj != null )
				cls = obj.getClass( );
			else
				cls = Class.forName( cName );
			if( params != null )
			{
				// paraTypeClass is read only when params is non-null and must list the declared
				// parameter types in the same order and count as params.
				meth = cls.getMethod( MethodName, paraTypeClass );
				retObject = meth.invoke( obj, params );
			}
			else
			{
				meth = cls.getMethod( MethodName );
				retObject = meth.invoke( obj );
			}

			return retObject;
		} catch( InvocationTargetException e )
		{
			Log.e(TAG,e.getTargetException( ).toString( ));
			throw e;
		} catch( Exception e )
		{
			System.err.println( e );
			throw e;
		}
	}
	
	public static Class[] getArgsClass(Object[] params)
	{
		Class[]  paramTypes = new Class[params.length];
		if(params !=null)
		{
			for ( int i = 0; i < params.length; i++)
			{
				// Every element must be non-null to have a class.
				paramTypes[i]= params[i].getClass();
				Log.d(TAG,"paramTypes["+i+"]="+paramTypes[i].toString());
			}	
		}
		return paramTypes;
	}
	
	/*
	 * Get an instance variable by passing the object and the variable name.
	 * Returns 0 on failure.
	 */
	
	public static Object get_instance_var(Object info, String var)
	{
		try
		{
			Class cls = info.getClass();
			// getDeclaredField finds only fields declared on the exact runtime class, not
			// inherited ones; the boxed 0 on failure cannot be told apart from a field holding 0.
			Field f = cls.getDeclaredField(var);
			f.setAccessible(true);
			return  f.get(info);
		}
		catch (Exception e)
		{

			Log.e(TAG,"get_instance_var  error:"+e);
			e.printStackTrace();
			return 0;
		}

	}
	
	/*
	 * Get a class variable by passing the class name and the variable name.
	 * Returns 0 on failure.
	 */
	public static Object get_class_var(String clsName, String var)
	{
		try
		{
			Class  cls = Class.forName(clsName);
			Field  fld = cls.getDeclaredField(var);
			fld.setAccessible(true);
			// For a static field the argument to get is ignored, so passing the Class works.
			return  fld.get(cls);
		}
		catch (Exception e)
		{
	
			Log.e(TAG,"get_class_var  error:"+e);
			e.printStackTrace();
			return 0;
		}

	}
	
	public static IPackageManager get_IPackageManager()
	{
		IPackageManager pm = null;
		try 
		{
			Class<?> sm =Class.forName("android.os.ServiceManager");
			Method getService = null;
			getService = sm.getMethod("getService", String.class);
			pm = IPackageManager.Stub.asInterface((IBinder) getService.invoke(null, "package")); 
		} 
		catch (Exception e) 
		{
			// Any failure is logged and leaves pm null, so callers must check for null.
			Log.i("PreferredActivities","get_IPackageManager: "+e);
		}
		return pm;
	}

}
