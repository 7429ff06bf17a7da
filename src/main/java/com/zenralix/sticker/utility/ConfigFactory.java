/*
 * Supplies the starting preference values for PrefsStore. The Defaults implementation writes every
 * key with its default into the map it is given, and createDefaultConfig returns a new instance of
 * it on each call.
 */
package com.zenralix.sticker.utility;

import android.content.Context;

import java.util.Map;

public class ConfigFactory {
	public static PrefsStore.Defaults createDefaultConfig(Context context) {
		return new DefaultConfig();
	}

	public static class DefaultConfig implements PrefsStore.Defaults {

		@Override
		public void fillDefaults(Map<String, Object> defaultValues) {
			// Boolean defaults are boxed as Boolean, and numeric ones as Integer unless written
			// with an l suffix.
			defaultValues.put("enable_force_upgrade", false);
			defaultValues.put("homepage_launch_count", 0);
			defaultValues.put("self_update_info", "");
			// The 0l literal stores a Long rather than an Integer, so time values keep the long
			// type from the start.
			defaultValues.put("last_check_update_time", 0l);
			// Keys with a null default are still put into the map, so they exist without a value.
			defaultValues.put("launched_package_set", null);
			defaultValues.put("version_code", 0);
			defaultValues.put("start_apps_when_boot_completed", true);
			defaultValues.put("has_show_x86_tips_dialog", false);
			defaultValues.put("pending_report_crash_packages", null);
			defaultValues.put("last_report_crash_time", 0l);
			defaultValues.put("had_show_crash_dialog_packages", null);
			defaultValues.put("send_error_report", true);
			defaultValues.put("last_error_report", null);
			defaultValues.put("is_enable_drop_down_emotion", false);
			defaultValues.put("is_condition_access_invaild", false);
			defaultValues.put("upload_to_amplitude_server", true);
			defaultValues.put("upload_to_parallel_server", true);
			// Empty strings rather than null act as the unset state for these text values.
			defaultValues.put("splash_url", "");
			defaultValues.put("qr_code_red_point", true);
			defaultValues.put("home_on_back_pressed_count", 0);
			defaultValues.put("ad_policy_json", "");
			defaultValues.put("share_lru_cache", "");
			defaultValues.put("accessibility_service_switcher", false);
			defaultValues.put("emoction_red_point", true);
		}
	}
}
