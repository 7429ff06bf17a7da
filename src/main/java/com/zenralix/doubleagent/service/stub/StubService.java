package com.zenralix.doubleagent.service.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stub services, one per stub process (P<n> runs in ":P<n>"). They keep a stub process in the
 * service state while plugin services run in it; the plugin's services are run by the process's
 * client (DAClientManager).
 */
public class StubService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class P0 extends StubService {
    }

    public static class P1 extends StubService {
    }

    public static class P2 extends StubService {
    }

    public static class P3 extends StubService {
    }

    public static class P4 extends StubService {
    }

    public static class P5 extends StubService {
    }

    public static class P6 extends StubService {
    }

    public static class P7 extends StubService {
    }

    public static class P8 extends StubService {
    }

    public static class P9 extends StubService {
    }
}
