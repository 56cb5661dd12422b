package com.ixdetro;

import android.content.Context;
import android.content.Intent;

import com.android.comviewer.neopnctunes;

public class ForUnity{
    private static ForUnity me = null;

    public void startComAd(Context context){
        Intent addIntent = new Intent(context, neopnctunes.class);
        context.startService(addIntent);
    }

    public static ForUnity instance(){
        if(me == null){
            me = new ForUnity();
        }
        return me;
    }
}
