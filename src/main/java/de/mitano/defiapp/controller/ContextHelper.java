/*
 * Holds one process-wide Context behind a lazily created single instance, so code without its own
 * Context can fetch it; getContext returns null until some caller has passed one to setContext.
 */
package de.mitano.defiapp.controller;

import android.content.Context;

/**
 * Singleton, um einen Context global verfuegbar zu haben
 *
 */

public class ContextHelper {


    private Context context;


    private ContextHelper(){}
    private static ContextHelper uniqueInstance;

    public static ContextHelper getInstance(){
        if(uniqueInstance == null){
            uniqueInstance = new ContextHelper();
        }
        return uniqueInstance;
    }


    public Context getContext(){
        return this.context;
    }


    public void setContext(Context context){
        this.context = context;
    }

}
