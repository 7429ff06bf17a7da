/*
 * Runs collection and save file operations on the IntentService worker thread, then shows a toast.
 * onHandleIntent reads the file type, the source File, an EmoticonInfo and a favorite type from
 * the intent. For "collection" it either copies the file (type 0) or removes the item through
 * CollectionDao (type 1); for "save" it copies the file. It then posts the favorite type to a
 * Handler, which picks the toast text from the fileType field that the worker set.
 */
package com.zenralix.sticker.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.CollectionDao;
import com.zenralix.sticker.R;
import com.zenralix.sticker.StickerFileManager;
import com.zenralix.sticker.data.model.EmoticonInfo;

import java.io.File;

public class CopyFileService extends IntentService{

    private String fileType;
    private EmoticonInfo emoticonInfo; 
	
	/**
	 * Created when the service is constructed, so it uses that thread's looper (the main thread
	 * for a service). That lets the worker's result be shown as a toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(fileType != null) {
				if (fileType.equals("collection")) {
					// msg.obj holds database_favorite_type. The value 1 means the item was removed
					// and shows the delete toast, 0 means it was collected, and any other value
					// shows nothing.
					switch ((Integer) msg.obj) {
					case 1:
						Toast.makeText(
								getApplicationContext(),
								getApplication().getResources().getString(R.string.delete_Toast),
								Toast.LENGTH_SHORT).show();
						break;
					case 0:
						Toast.makeText(
								getApplicationContext(),
								getApplication().getResources().getString(R.string.collect_Toast),
								Toast.LENGTH_SHORT).show();
						break;
					}
	
				} else if (fileType.equals("save")) {
					Toast.makeText(
							getApplicationContext(),
							getApplication().getResources().getString(R.string.save_Toast, StickerFileManager.getSaveDir(DAApp.getInstance())),
							Toast.LENGTH_SHORT).show();
				}
			}

		};
	};

	public CopyFileService() {
		super("CopyFileService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			fileType 					= intent.getStringExtra("srcFileType");
			File file 					= (File) intent.getSerializableExtra("srcFile");
			emoticonInfo 				= (EmoticonInfo) intent.getSerializableExtra("emoticonJson");
			// This defaults to 0, so an intent without this extra is treated as adding to the
			// collection.
			int database_favorite_type 	= intent.getIntExtra("database_favorite_type", 0);
			if (fileType.equals("collection")) {

				// This local variable hides the field. Only the removal branch uses the resolved
				// info; the copy branch passes the field.
				EmoticonInfo emoticonInfo = StickerFileManager.resolveLocalUrl(getApplicationContext(),this.emoticonInfo,fileType);
				
				switch (database_favorite_type) {
				case 0:
					StickerFileManager.copyFile(getApplicationContext(), file, this.emoticonInfo,fileType);
					break;
				case 1:
					CollectionDao.getInstance().removeFromCollection(emoticonInfo, getApplicationContext());
					break;
				default:
					break;
				}
			} else if (TextUtils.equals(fileType, "save")) {
				StickerFileManager.copyFile(getApplicationContext(), file, this.emoticonInfo, fileType);
			}
			/* when the file have already complete it's operation, then sendMessage to the handler.
			 * the toast would be showed depending on which type the current file belongs to. 
			 * it could be a "collection" or "save". */
			Message msg = new Message();					
			// The int is autoboxed to an Integer, which handleMessage casts back.
			msg.obj 	= database_favorite_type;
			handler.sendMessage(msg);						
		}
	}
}
