/*
 * Bridges the engine's MethodHook to two methods a subclass overrides: shouldOverride, false by
 * default, and onMethodResult, which by default returns the result it received. The private
 * adapter extends MethodHook and forwards both calls unchanged to the enclosing instance.
 */
package com.zenralix.multidroid.client.hook;

import android.content.Context;
import android.support.annotation.Keep;

import com.zenralix.doubleagent.MethodHook;

import java.lang.reflect.Method;

public class OverrideMethodHandler {

	@Keep
	private class MethodHookAdapter extends MethodHook
	{


		@Override
		protected void attach(Object targetObject)
		{
			// Adds nothing beyond calling super.
			super.attach(targetObject);
		}

		@Override
		protected boolean shouldOverride(Object targetObject, Method method, Object[] args, Context context)
		{
			return OverrideMethodHandler.this.shouldOverride(targetObject, method, args, context);
		}


		@Override
		protected Object onMethodResult(Object targetObject, Method method, Object[] args, Object result, Context context)
		{
			return OverrideMethodHandler.this.onMethodResult(targetObject, method, args, result, context);
		}

	}

	protected boolean shouldOverride(Object targetObject, Method method, Object[] args, Context context)
	{
		return false;
	}

	/**
	 * An override receives the target, the method, its arguments and the produced result, and
	 * returns the value to use in place of that result.
	 */
	protected Object onMethodResult(Object targetObject, Method method, Object[] args, Object result, Context context)
	{
		return result;
	}
}
