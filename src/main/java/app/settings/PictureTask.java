package app.settings;

import android.content.Intent;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Runnable for SiteFragment: scroll to top or take a picture with the camera
 */
public final class PictureTask implements Runnable
{
    public final SiteFragment owner;
    public final int mode; // 0 ... scroll to top; otherwise ... capture picture into a temp file

    public PictureTask(SiteFragment fragment, final int mode)
    {
        this.mode = mode;
        this.owner = fragment;
    }

    @Override
    public final void run()
    {
        File tempFile;
        Intent intent;

        switch (mode)
        {
            case 0:
                // Mode 0 only scrolls and touches no files.
                owner.scrollView.smoothScrollTo(0, 0);
                return;
            default:
                intent = new Intent("android.media.action.IMAGE_CAPTURE");
                try
                {
                    tempFile = File.createTempFile("tempPic", ".png", owner.requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                    // The authority, package name plus ".provider", must match the FileProvider
                    // authority declared for the app.
                    intent.putExtra("output", FileProvider.getUriForFile(owner.requireContext(), owner.requireContext().getPackageName() + ".provider", tempFile));
                    // The result handler in mode 1 decodes the picture from this path.
                    owner.pendingPicturePath = tempFile.getAbsolutePath();
                }
                catch (IOException e) { }
                // The camera is launched even if the file could not be created; then the intent
                // has no output extra and pendingPicturePath keeps its earlier value.
                owner.captureLauncher.launch(intent);
        }
    }
}
