/*
 * Uploads a file that the user picked for the chat. The picked content URI is resolved to a file
 * path, stored as the chat's pending file path, and handed to the chat's uploader together with
 * the upload address and post key.
 */
package arki.freddy.myanmartalkrevolution;

import android.content.Intent;
import android.net.Uri;

class ImageUploadTask implements Runnable
{
    final ChatActivity activity;
    private final Intent intent;

    ImageUploadTask(ChatActivity chatActivity, Intent data)
    {
        activity = chatActivity;
        intent = data;
    }

    @Override
    public void run()
    {
        Uri uri = intent.getData();
        String pathFromUri = activity.getPathFromUri(activity, uri);
        activity.pendingFilePath = pathFromUri;
        activity.fileUploader.upload(activity.alertDialog, activity.pendingFilePath, activity.serverUrl
                + activity.uploadApiPath, activity.uploadPostKey, pathFromUri);
    }
}
