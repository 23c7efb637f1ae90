// Stand-in for Android Browser Helper's LauncherActivity.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) launchTwa();
    }

    protected boolean shouldLaunchImmediately() { return true; }

    protected void launchTwa() {
        Uri uri = getIntent().getData();
        if (uri == null) uri = Uri.parse(new Intent(this, getClass()).resolveActivityInfo(getPackageManager(),
                PackageManager.GET_META_DATA).metaData.getString("android.support.customtabs.trusted.DEFAULT_URL"));
        // This stub fires a plain VIEW intent; the library launches through a browser's Custom
        // Tabs connection.
        startActivity(new Intent(Intent.ACTION_VIEW, uri)
                .putExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", true));
        finish();
    }
}
