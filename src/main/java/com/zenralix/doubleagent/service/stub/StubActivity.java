package com.zenralix.doubleagent.service.stub;

import android.app.Activity;

/**
 * Stub activities, one per stub process (P<n> runs in ":P<n>"). The plugin process's
 * instrumentation creates the plugin's own activity in place of the stub from the intent's
 * extras (ProxyIntentUtils.wrapActivityIntent), so the stub itself has no behaviour.
 */
public class StubActivity extends Activity {

    public static class P0 extends StubActivity {
    }

    public static class P1 extends StubActivity {
    }

    public static class P2 extends StubActivity {
    }

    public static class P3 extends StubActivity {
    }

    public static class P4 extends StubActivity {
    }

    public static class P5 extends StubActivity {
    }

    public static class P6 extends StubActivity {
    }

    public static class P7 extends StubActivity {
    }

    public static class P8 extends StubActivity {
    }

    public static class P9 extends StubActivity {
    }
}
