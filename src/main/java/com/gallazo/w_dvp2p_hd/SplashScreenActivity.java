package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreenActivity extends Activity
{

    public SplashScreenActivity()
    {
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        requestWindowFeature(1);
        setContentView(R.layout.splash);
        getWindow().addFlags(1024);
        getWindow().clearFlags(2048);
        String s = "";
        try
        {
            s = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException namenotfoundexception) { }
        Splash splash = findViewById(0x1010000);
        if(splash != null)
            splash.setVersion(s);
        (new Handler()).postDelayed(new OpenMainListTask(this), 2000L);
        firstLaunch = false;
    }

    protected void onStart()
    {
        super.onStart();
    }

    protected void onStop()
    {
        super.onStop();
    }

    private static boolean firstLaunch = true;

}
