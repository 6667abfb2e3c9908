package com.ZalmeLix.UnrealEngine3;

import android.os.AsyncTask;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.concurrent.Executor;

/**
 * AsyncTaskのラッパークラス.
 */
abstract class WrapperAsyncTask<Params, Progress, Result>
extends AsyncTask<Params, Progress, Result> {

    /**
     * Use this instead of execute(). From API 11 execute() runs tasks one at a time, so the thread
     * pool executor is used; reflection avoids a compile-time reference to executeOnExecutor.
     */
    public final AsyncTask<Params, Progress, Result> executeEX(Params... params) {

    	try
    	{
    		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ){
    			Logger.LogOut("[WrapperAsyncTask] executeEX - Below API Level 11");
    			execute(params);
    		}else{
    			Logger.LogOut("[WrapperAsyncTask] executeEX - Above API Level 11");
    			/*
    			 * executeOnExecutor()メソッドをリフレクションを利用して呼び出し、
    			 * THREAD_POOL_EXECUTORで実行する。
    			 */
    			Method execMethod =
    					super.getClass().getMethod(
    							"executeOnExecutor",
    							new Class[]{Executor.class, Object[].class});
    			Executor exec = (Executor)super.getClass().getField("THREAD_POOL_EXECUTOR").get(null);
    			execMethod.invoke(this, new Object[]{exec, params});
    		}
    	} catch (Exception e){}
 
        return this;
    }

}
