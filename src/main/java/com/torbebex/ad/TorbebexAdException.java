/*
 * Gives one shared instance that is created on first use and reports a readiness flag and a fixed
 * version string.
 */
package com.torbebex.ad;

public final class TorbebexAdException {
    private  boolean ready =false;
    private static volatile TorbebexAdException adException;

    public static TorbebexAdException adException(){
        // The volatile field lets later calls skip the lock. The second check under the lock stops
        // two threads from both creating an instance.
        if(adException==null){
            synchronized (TorbebexAdException.class){
                if(adException==null){
                    adException=new TorbebexAdException();
                }
            }
        }
        return adException;
    }
    public boolean isReady(){
        return this.ready;
    }
    public String getVersion(){
        String adVersion ="1.0.0";
        return adVersion;
    }
}
