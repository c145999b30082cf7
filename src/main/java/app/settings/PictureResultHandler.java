/*
 * Receives activity results for a SiteFragment and routes them by the mode fixed at construction.
 * The picture menu choice either opens the image picker or starts a permission request that leads
 * to camera capture. A camera result is decoded from the file path the fragment holds, and a
 * picker result is loaded from its content Uri. Every path that produces a bitmap passes it to
 * owner.savePicture, and load failures are posted to the status line and logged.
 */
package app.settings;

import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.pelsavik.android.tss.TSSActivity;

import app.math.PermissionRequester;

/**
 * Result handler for the picture menu (0), camera capture (1) and image picker (otherwise)
 */
public final class PictureResultHandler implements ActivityResultCallback
{
    /**
     * Must match the launcher this handler is registered with: modes 0 and 1 cast the result
     * object to ActivityResult, and every other mode casts it to Uri.
     */
    public final int mode;
    public final SiteFragment owner;

    public PictureResultHandler(SiteFragment owner, final int mode) { this.mode = mode; this.owner = owner; }

    @Override
    public final void onActivityResult(Object o)
    {
        Bitmap picture;
        Intent data;
        Uri uri;
        ActivityResult result;

        switch (mode)
        {
            case 0:
                result = (ActivityResult) o;
                data = result.getData();
                // A cancelled menu, or one that returns no data, does nothing.
                if (data != null && result.getResultCode() == RESULT_OK)
                {
                    // MenuItem defaults to 0 when absent, which matches neither entry and does
                    // nothing. Item 1 opens the image picker, item 2 takes a picture.
                    int selection = data.getIntExtra("MenuItem", 0);
                    if (selection == 1)
                    {
                        PickVisualMediaRequest mediaRequest = new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build();
                        owner.pickerLauncher.launch(mediaRequest);
                    }
                    else if (selection == 2)
                    {
                        // Camera capture starts only through the permission request; PictureTask
                        // mode 1 runs once it is granted.
                        PermissionRequester request = TSSActivity.current.noPermission;
                        request.onGranted = new PictureTask(owner, 1);
                        request.requestMissing();
                    }
                }
                break;
            case 1:
                result = (ActivityResult) o;
                // Any result code other than RESULT_OK, such as a cancelled capture, saves
                // nothing.
                if (result.getResultCode() == RESULT_OK)
                {
                    // The file path was stored by PictureTask before the camera was launched.
                    try { picture = BitmapFactory.decodeFile(owner.pendingPicturePath); }
                    catch (Exception e)
                    {
                        TSSActivity.postMessage("Error loading image from file", true);
                        Log.e("ImageCapture", e.getMessage());
                        // On a decode exception the thumbnail in the "data" extra is used instead;
                        // with no result data nothing is saved.
                        data = result.getData();
                        if (data == null)
                            break;
                        picture = (Bitmap)data.getExtras().get("data");
                    }
                    // Reached with either the decoded file or the thumbnail from the fallback; the
                    // break above skips it when there is no result data.
                    owner.savePicture(picture);
                }
                break;
            default:
                // The picker delivers a Uri; null means nothing was chosen.
                uri = (Uri) o;
                if (uri == null)
                    Log.d("PhotoPicker", "No media selected");
                else
                {
                    try
                    {
                        // Load errors are shown in the status line and logged, and nothing is
                        // saved.
                        picture = MediaStore.Images.Media.getBitmap(owner.requireContext().getContentResolver(), uri);
                        // Runs only when getBitmap returned without throwing.
                        owner.savePicture(picture);
                    }
                    catch (Exception e)
                    {
                        TSSActivity.postMessage("Error loading picture", true);
                        Log.e("PickPicture", e.getMessage());
                    }
                }
        }
    }
}
