/*
 * Translates file paths in the media DATA column in both directions for content provider query and
 * insert calls. registerHooks adds to the hooks the parent class installs. A Cursor returned by
 * query is wrapped so every string read of the DATA column goes through IOUtils.toOriginalPath. An
 * insert into one of the six audio, video or image media tables has its DATA value replaced by
 * IOUtils.redirectPath before the call goes on.
 */
package com.zenralix.doubleagent;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;
import android.os.IInterface;
import android.provider.MediaStore;

import com.zenralix.doubleagent.client.IOUtils;
import com.zenralix.doubleagent.config.LBELog;

import java.lang.reflect.Method;

public class ContentResolverHook extends ContentProviderHook {

	public ContentResolverHook(Context context, IInterface base) {
		super(context, base);
	}

	@Override
	protected void registerHooks() {
		// The parent's hooks are registered first, so the query and insert entries put here
		// replace any it set under the same names.
		super.registerHooks();
		// CrossProcessCursorWrapper exists only from API 15, so older devices get the plain
		// CursorWrapper version with the same logic.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			methodHooks.put("query", new QueryCrossProcessHook());
		} else {
			methodHooks.put("query", new QueryHook());
		}
		methodHooks.put("insert", new InsertHook());
	}

	@Override
	protected boolean isEnabled() {
		return true;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private static class CrossProcessPathCursor extends
			CrossProcessCursorWrapper {
		/**
		 * Looked up once at construction. It is -1 when the result has no DATA column, and the
		 * index checks then never match.
		 */
		private int dataColumnIndex;

		public CrossProcessPathCursor(Cursor cursor) {
			super(cursor);
			dataColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		}

		@Override
		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
			// Other columns, a missing DATA column or a null buffer go to the wrapped cursor
			// unchanged. DATA reads are rebuilt from the overridden getString so buffer readers
			// and string readers see the same path.
			if (columnIndex < 0 || columnIndex != dataColumnIndex || buffer == null) {
				super.copyStringToBuffer(columnIndex, buffer);
			} else {
				String string = getString(columnIndex);
				if (string != null) {
					char[] src = string.toCharArray();
					int length = src.length;
					// The caller's array is reused when it is large enough and replaced otherwise.
					// For example, a 20-char path in a 64-char array sets sizeCopied to 20 and
					// leaves the rest of the array untouched.
					if (buffer.data == null || buffer.data.length < length) {
						buffer.data = new char[length];
					}
					System.arraycopy(src, 0, buffer.data, 0, length);
					buffer.sizeCopied = length;
				} else {
					super.copyStringToBuffer(columnIndex, buffer);
				}
			}
		}

		@Override
		public String getString(int columnIndex) {
			String string;
			if (columnIndex < 0 || columnIndex != dataColumnIndex) {
				string = super.getString(columnIndex);
			} else {
				string = super.getString(columnIndex);
				// A null value is also passed through IOUtils.toOriginalPath and logged.
				string = IOUtils.toOriginalPath(string);
				LBELog.i("redirected path=%s", string);
			}
			return string;
		}
	}
	
	private static class PathCursor extends CursorWrapper {
		private int dataColumnIndex;

		public PathCursor(Cursor cursor) {
			super(cursor);
			dataColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		}

		@Override
		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
			if (columnIndex < 0 || columnIndex != dataColumnIndex || buffer == null) {
				super.copyStringToBuffer(columnIndex, buffer);
			} else {
				String string = getString(columnIndex);
				if (string != null) {
					char[] src = string.toCharArray();
					int length = src.length;
					if (buffer.data == null || buffer.data.length < length) {
						buffer.data = new char[length];
					}
					System.arraycopy(src, 0, buffer.data, 0, length);
					buffer.sizeCopied = length;
				} else {
					super.copyStringToBuffer(columnIndex, buffer);
				}
			}
		}

		@Override
		public String getString(int columnIndex) {
			String string;
			if (columnIndex < 0 || columnIndex != dataColumnIndex) {
				string = super.getString(columnIndex);
			} else {
				string = super.getString(columnIndex);
				string = IOUtils.toOriginalPath(string);
				LBELog.i("redirected path=%s", string);
			}
			return string;
		}
	}

	private static class QueryHook extends BaseInvocationHandler {
		
		BaseInvocationHandler delegate = BaseInvocationHandler.passThrough();

		@Override
		protected boolean beforeInvoke(Object proxy, Method method,
				Object[] args, Context context) {

			delegate.beforeInvoke(proxy, method, args, context);
			return super.beforeInvoke(proxy, method, args, context);
		}

		@Override
		protected Object afterInvoke(Object proxy, Method method,
				Object[] args, Object object, Context context) {
			// Only Cursor results are wrapped; null and any other result are returned unchanged.
			return object instanceof Cursor ? new PathCursor((Cursor) object) : object;
		}
	}
	
	private static class QueryCrossProcessHook extends BaseInvocationHandler {

		BaseInvocationHandler delegate = BaseInvocationHandler.passThrough();

		@Override
		protected boolean beforeInvoke(Object proxy, Method method,
				Object[] args, Context context) {

			delegate.beforeInvoke(proxy, method, args, context);
			return super.beforeInvoke(proxy, method, args, context);
		}

		@Override
		protected Object afterInvoke(Object proxy, Method method,
				Object[] args, Object object, Context context) {
			return object instanceof Cursor ? new CrossProcessPathCursor((Cursor) object) : object;
		}
	}
	
	private static class InsertHook extends BaseInvocationHandler {
		
		BaseInvocationHandler delegate = BaseInvocationHandler.passThrough();
		
		@Override
		protected boolean beforeInvoke(Object proxy, Method method,
				Object[] args, Context context) {
			delegate.beforeInvoke(proxy, method, args, context);
			
			// indexOfArg finds the Uri and ContentValues by type from index 0. If either is
			// absent, the index is negative and the values pass on untouched.
			if (args != null && args.length > 0) {
				int uriIndex = indexOfArg(args, Uri.class, 0);
				int contentValuesIndex = indexOfArg(args, ContentValues.class, 0);
				if (uriIndex >= 0 && contentValuesIndex >= 0) {
					Uri uri = (Uri) args[uriIndex];
					ContentValues values = (ContentValues) args[contentValuesIndex];
					// Only the six table URIs themselves match. An item URI such as one ending in
					// /media/5 is not equal to any of them and is skipped.
					if (MediaStore.Audio.Media.INTERNAL_CONTENT_URI.equals(uri) 
							|| MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)
							|| MediaStore.Video.Media.INTERNAL_CONTENT_URI.equals(uri)
							|| MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(uri)
							|| MediaStore.Images.Media.INTERNAL_CONTENT_URI.equals(uri)
							|| MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
						Object path = values.get(MediaStore.MediaColumns.DATA);
						if (path instanceof String) {
							String converted = IOUtils.redirectPath((String) path);
							// DATA is overwritten only when redirectPath returns a non-null result
							// that is not the same String instance. The log line runs even when
							// nothing was replaced.
							if (converted != null && converted != path)
								values.put(MediaStore.MediaColumns.DATA, converted);
							LBELog.i("redirected path=%s", converted);
						}
					}
				}
			}
			return super.beforeInvoke(proxy, method, args, context);
		}
	}
}
