/*
 * Checks two proxy components that answer a plugin without any engine or plugin process behind
 * them. InAppBillingProxy is called through the IInAppBillingService interface, as a plugin's
 * billing calls would come, and ChooserActivity is started with a chooser Intent whose two
 * handlers come from Robolectric's package manager.
 */
package com.zenralix.doubleagent.service.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.zenralix.doubleagent.InAppBillingProxy;
import com.zenralix.doubleagent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine's proxy components that answer a plugin on their own: the billing proxy and the
 * chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyComponentsTest {

    @Test
    public void billingProxyAnswersUnpaid() throws Exception {
        IInAppBillingService billing = IInAppBillingService.Stub.asInterface(new InAppBillingProxy());

        // A buy request gets a non-zero RESPONSE_CODE, which the billing protocol reads as
        // failure, so no purchase flow starts.
        Bundle buy = billing.getBuyIntent(3, "com.example.game", "gems_100", "inapp", "");
        assertNotEquals(0, buy.getInt("RESPONSE_CODE"));
        // Purchases come back with code 0 and an empty item list: the call succeeds and nothing is
        // owned.
        Bundle owned = billing.getPurchases(3, "com.example.game", "inapp", null);
        assertEquals(0, owned.getInt("RESPONSE_CODE"));
        assertTrue(owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    /**
     * The label goes in nonLocalizedLabel, which ResolveInfo.loadLabel returns directly without
     * looking up resources.
     */
    private static ResolveInfo handler(String packageName, String className, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = className;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void chooserShowsBothChoicesAndStartsThePickedOne() {
        Intent target = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(target,
                handler("com.example.mail", "com.example.mail.Compose", "Mail"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(target,
                handler("com.example.chat", "com.example.chat.Send", "Chat"));
        // createChooser wraps the target and the title; setClass then sends the chooser Intent to
        // ChooserActivity instead of the system chooser.
        Intent chooser = Intent.createChooser(target, "Share with");
        chooser.setClass(RuntimeEnvironment.getApplication(), ChooserActivity.class);

        ChooserActivity activity = Robolectric.buildActivity(ChooserActivity.class, chooser).setup().get();

        assertEquals("Share with", activity.getTitle().toString());
        // The activity's list is expected to be the first child of the content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter build a new row for each position.
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Mail", ((TextView) first.findViewById(R.id.text1)).getText().toString());
        assertEquals("Chat", ((TextView) second.findViewById(R.id.text1)).getText().toString());

        // Picking position 1 must start Chat's component and keep the target's extras.
        list.performItemClick(second, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.chat", "com.example.chat.Send"), started.getComponent());
        assertEquals("hi", started.getStringExtra(Intent.EXTRA_TEXT));
        // The chooser finishes once a choice is started.
        assertTrue(activity.isFinishing());
    }
}
