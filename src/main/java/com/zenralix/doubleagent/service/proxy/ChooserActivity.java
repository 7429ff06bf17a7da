/*
 * Stands in for the system chooser. It recognises chooser intents, unpacks the target intent,
 * title and initial intents from the standard extras, and hands them to the resolver's setup. When
 * the resolver reports a choice, the chosen component is sent back through the caller's
 * IntentSender if one was supplied.
 */
package com.zenralix.doubleagent.service.proxy;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.zenralix.doubleagent.R;

public class ChooserActivity extends ResolverActivity
{
    public static String chooserAction;
    private IntentSender chosenComponentSender;
    
    /**
     * Caches the action of an empty Intent.createChooser result on first use, so later checks
     * compare against the action the platform itself produces; any exception, such as from a null
     * intent, answers false.
     */
    public static boolean isChooserIntent(final Intent intent) {
        try {
            if (TextUtils.isEmpty(ChooserActivity.chooserAction)) {
                final Intent chooser = Intent.createChooser(new Intent(), "");
                if (chooser != null) {
                    ChooserActivity.chooserAction = chooser.getAction();
                }
            }
            // Falls back to the standard chooser action when it could not be determined
            String action = ChooserActivity.chooserAction;
            if (TextUtils.isEmpty(ChooserActivity.chooserAction)) {
                action = "android.intent.action.CHOOSER";
            }
            return TextUtils.equals(action, intent.getAction());
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Does not call super.onCreate. A target extra that is missing or is not an Intent logs a
     * warning and finishes without showing anything.
     */
    @Override
    @SuppressLint({ "MissingSuperCall" })
    protected void onCreate(final Bundle savedInstanceState) {
        final Intent intent = this.getIntent();
        this.chosenComponentSender = intent.getParcelableExtra("android.intent.extra.CHOSEN_COMPONENT_INTENT_SENDER");
        final Parcelable targetParcelable = intent.getParcelableExtra("android.intent.extra.INTENT");
        if (!(targetParcelable instanceof Intent)) {
            Log.w("ChooseActivity", "Target is not an intent: " + targetParcelable);
            this.finish();
            return;
        }
        final Intent target = (Intent)targetParcelable;
        CharSequence title;
        if ((title = intent.getCharSequenceExtra("android.intent.extra.TITLE")) == null) {
            title = this.getResources().getText(R.string.chooseActivity);
        }
        // Every initial intent must really be an Intent; one bad entry, say #2 of three, finishes
        // the activity rather than showing a partial list. Without the extra, initialIntents stays
        // null.
        final Parcelable[] initialIntentExtras = intent.getParcelableArrayExtra("android.intent.extra.INITIAL_INTENTS");
        Intent[] initialIntents = null;
        if (initialIntentExtras != null) {
            initialIntents = new Intent[initialIntentExtras.length];
            for (int i = 0; i < initialIntentExtras.length; ++i) {
                if (!(initialIntentExtras[i] instanceof Intent)) {
                    Log.w("ChooseActivity", "Initial intent #" + i + " not an Intent: " + initialIntentExtras[i]);
                    this.finish();
                    return;
                }
                initialIntents[i] = (Intent)initialIntentExtras[i];
            }
        }
        super.setupResolver(savedInstanceState, target, title, initialIntents, null, false);
    }
    
    @Override
    protected void onTargetChosen(final ComponentName componentName) {
        // Nothing is reported when the caller gave no IntentSender or no component came back; a
        // failed send is only logged.
        if (this.chosenComponentSender != null && componentName != null) {
            try {
                this.chosenComponentSender.sendIntent(this, -1, new Intent().putExtra("android.intent.extra.CHOSEN_COMPONENT", componentName), null, null);
            }
            catch (IntentSender.SendIntentException ex) {
                Log.e("ChooseActivity", "Unable to launch supplied IntentSender to report the chosen component: " + ex);
            }
        }
    }
}
