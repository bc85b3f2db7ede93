// Stand-in for the host's binder interface that data components implement; the build turns it into Java with aidl.
package com.htc.dcs;

import android.os.Bundle;

interface DCSServiceComponent {
    Bundle[] fetchData(int forceRefreshFlag, in Bundle[] dataBundles, int cacheVersion);
    Bundle[] fetch(long localTimeStamp, int DCSSetting, in Bundle extraSetting, in Bundle[] paramsBundle);
}
