/*
 * Supplies a photo as extended-auth data. prepareAuthData casts the stored authData to image bytes
 * and passes them through preparePhoto, which caps the longer side at 1024 pixels, then returns
 * the result as a Base64 string. Images already within the limit pass through byte for byte, with
 * no re-encoding.
 */
package tech.brisavik.sdk.v5;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.ByteArrayOutputStream;

class PCOzBiometryExtendedAuth extends PCExtendedAuth
{
    private byte[] preparePhoto(byte[] photo)
    {
        int MAX_SIDE = 1024;
        int w, h;
        float scaleFactor = 1f;
        Matrix matrix;
        Bitmap srcBitmap;
        srcBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        w = srcBitmap.getWidth();
        h = srcBitmap.getHeight();
        Log.i("OzBiometry", "preparePhoto::w = "+ w + ", h = " + h);

        boolean resizeNeeded = false;
        // For a 2048x1536 image, w is the longer side, so scaleFactor = 1024/2048 = 0.5, giving
        // 1024x768; square images take the second branch through h >= w.
        if (w > h && w > MAX_SIDE){
            resizeNeeded = true;
            scaleFactor = (float) MAX_SIDE / (float) w;
        }
        else if (h >= w && h > MAX_SIDE){
            resizeNeeded = true;
            scaleFactor = (float) MAX_SIDE / (float) h;
        }

        if (!resizeNeeded)
        {
            return photo;
        }

        matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);
        // Filtering is off, so scaling does no bilinear smoothing.
        Bitmap scaledBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, w, h, matrix, false);
        // Each bitmap is recycled once it is no longer needed, and must not be touched afterwards.
        srcBitmap.recycle();
        Log.i("OzBiometry", "preparePhoto::new bitmap::w = "+ scaledBitmap.getWidth() + ", h = " + scaledBitmap.getHeight());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A resized image is always re-encoded as JPEG at quality 100, whatever the input format.
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] imageBytes = bos.toByteArray();
        scaledBitmap.recycle();

        return imageBytes;
    }


    @Override
    protected PCUser.ExtendedAuthMethods getMethod()
    {
        return PCUser.ExtendedAuthMethods.PC_OZ_BIOMETRY;
    }

    @Override
    String prepareAuthData()
    {
        // A missing photo yields null rather than an empty string.
        if(authData == null)
        {
            return null;
        }
        byte[] preparedData = preparePhoto((byte[])authData);
        return ByteConverter.byteToBase64String(preparedData);
    }
}
