/*
 * Builds a chooser screen from an intent. Targets named by the caller's initial intents come
 * first, followed by every activity that the package manager, or a supplied list, resolves for the
 * intent. Each entry is kept as a Choice that pairs the intent to launch with the ResolveInfo used
 * to draw its row, and ChoiceAdapter shows them in that same order. Tapping a row turns that
 * choice into an explicit intent, reports the component through onTargetChosen, starts it and
 * closes the chooser.
 */
package com.zenralix.doubleagent.service.proxy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenralix.doubleagent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The chooser screen: lists the activities that can handle an intent, the caller's initial
 * intents first, and starts the one picked.
 */
public class ResolverActivity extends Activity
{
	/**
	 * Pairs the intent a row launches with the ResolveInfo that supplies its label and icon.
	 */
	private static class Choice
	{
		Intent intent;
		ResolveInfo info;
	}

	/**
	 * Filled only in setupResolver; a list position is also the index into this list for both the
	 * adapter and the click listener.
	 */
	private final List<Choice> choices = new ArrayList<Choice>();
	private ListView listView;

	/**
	 * Does what Activity.onCreate would: subclasses call it from their onCreate instead of
	 * super.onCreate. rList, when given, replaces the query for the intent's handlers.
	 */
	protected void setupResolver(Bundle savedInstanceState, Intent intent, CharSequence title, Intent[] initialIntents, List<ResolveInfo> rList, boolean alwaysUseOption)
	{
		super.onCreate(savedInstanceState);
		setTitle(title);
		PackageManager pm = getPackageManager();
		if(initialIntents != null)
		{
			for(Intent initial : initialIntents)
			{
				ActivityInfo ai = initial.resolveActivityInfo(pm, 0);
				// An initial intent that no activity can handle is dropped instead of being shown
				// as a row that starts nothing.
				if(ai == null)
				{
					continue;
				}
				Choice choice = new Choice();
				// A bare ResolveInfo that carries only activityInfo is enough for the row's label
				// and icon and for startChoice.
				choice.info = new ResolveInfo();
				choice.info.activityInfo = ai;
				choice.intent = initial;
				choices.add(choice);
			}
		}
		// MATCH_DEFAULT_ONLY keeps only activities whose filters include CATEGORY_DEFAULT.
		List<ResolveInfo> resolved = rList != null ? rList : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo info : resolved)
		{
			Choice choice = new Choice();
			choice.info = info;
			// Each resolved choice gets its own copy of the intent, while initial choices keep the
			// caller's intent objects.
			choice.intent = new Intent(intent);
			choices.add(choice);
		}

		listView = new ListView(this);
		listView.setAdapter(new ChoiceAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				startChoice(choices.get(position));
			}
		});
		setContentView(listView);
	}

	private void startChoice(Choice choice)
	{
		ActivityInfo ai = choice.info.activityInfo;
		ComponentName component = new ComponentName(ai.packageName, ai.name);
		Intent intent = new Intent(choice.intent);
		// Setting the component makes the start explicit, so it goes straight to the picked
		// activity without resolving again; FORWARD_RESULT passes this chooser's result target on,
		// so a result reaches the activity that opened the chooser.
		intent.setComponent(component);
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		onTargetChosen(component);
		startActivity(intent);
		// Finishing removes the chooser from the back stack once the target has been launched.
		finish();
	}

	/**
	 * Called with the picked component just before it is started.
	 */
	protected void onTargetChosen(ComponentName componentName)
	{
	}

	private class ChoiceAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return choices.size();
		}

		@Override
		public Object getItem(int position)
		{
			return choices.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView != null ? convertView : LayoutInflater.from(ResolverActivity.this).inflate(R.layout.engine_resolve_list_item, parent, false);
			Choice choice = choices.get(position);
			PackageManager pm = getPackageManager();
			CharSequence label = choice.info.loadLabel(pm);
			((TextView) view.findViewById(R.id.text1)).setText(label);
			CharSequence appLabel = choice.info.activityInfo.applicationInfo != null ? choice.info.activityInfo.applicationInfo.loadLabel(pm) : null;
			// The app's name shows under the activity's only when they differ.
			TextView text2 = (TextView) view.findViewById(R.id.text2);
			if(appLabel != null && !appLabel.toString().equals(label.toString()))
			{
				// Both branches set the visibility because recycled rows keep it: a row reused
				// from a "Gallery"/"Photos" pair must hide text2 when its new labels are both
				// "Notes".
				text2.setVisibility(View.VISIBLE);
				text2.setText(appLabel);
			}
			else
			{
				text2.setVisibility(View.GONE);
			}
			((ImageView) view.findViewById(R.id.icon)).setImageDrawable(choice.info.loadIcon(pm));
			return view;
		}
	}
}
