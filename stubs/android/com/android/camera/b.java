// Stand-in for the crop library's obfuscated crop-intent builder com.android.camera.b (served by no
// registry), keeping the names the app calls: it builds an Intent for the system crop action
// "com.android.camera.action.CROP" that writes the cropped image to the output Uri.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Crop-intent builder: output size and Uri at construction, the source image through e(Uri), the
 * Intent from h(Context). The crop keeps the output's aspect ratio.
 */
public class b {

    private final int outputX;
    private final int outputY;
    private final Uri output;
    private Uri source;

    public b(int outputX, int outputY, Uri output) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.output = output;
    }

    /** Sets the image to crop. */
    public void e(Uri source) {
        this.source = source;
    }

    /** The Intent to start for a result. */
    public Intent h(Context context) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }
}
