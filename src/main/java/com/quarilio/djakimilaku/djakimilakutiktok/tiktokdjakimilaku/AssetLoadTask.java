/*
 * Metadata task that reads an asset's tags on the background thread. Only params[0] is used. The
 * tags go to icyData; on a runtime failure, the exception's text goes to errorMessage instead. The
 * retriever is released whatever happens.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, handed over as an AssetFileDescriptor, which it closes when done.
 */
class AssetLoadTask extends MetadataTask<AssetFileDescriptor> {
	AssetLoadTask(MetadataListener listener) {
		super(listener);
	}

	AssetLoadTask(HttpFetchTask.HttpTaskCallbacks callbacks) {
		super(callbacks);
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit the retriever to the asset's slice of the file the
			// descriptor points into.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			icyData = readTags(retriever);
		} catch (RuntimeException e) {
			errorMessage = e.toString();
		} finally {
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
