/*
 * Shows the splash layout full screen and passes the app's versionName to the Splash view. After
 * 2000 ms it runs OpenMainListTask through a Handler created on the main thread.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class SplashScreenActivity extends Activity
{

    public SplashScreenActivity()
    {
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // requestWindowFeature must come before setContentView; Android throws if it is called
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        String version = "";
        try
        {
            // If the package lookup fails, version stays empty and the splash shows no version
            // text.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException namenotfoundexception) { }
        Splash splash = findViewById(0x1010000);
        // If the layout has no view with that id, the splash still shows, just without the
        // version.
        if(splash != null)
            splash.setVersion(version);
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
