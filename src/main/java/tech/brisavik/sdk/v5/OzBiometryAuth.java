/*
 * Turns the raw photo bytes held in authData into the authorization payload for the biometric
 * extended-auth method. getAuthorizeData passes those bytes to scalePhotoToJpeg, which shrinks the
 * image only when its longer side exceeds 1024 pixels. The result, either re-encoded or left as it
 * was, is returned as a Base64 string.
 */
package tech.brisavik.sdk.v5;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.ByteArrayOutputStream;

class OzBiometryAuth extends PCExtendedAuth {
    /**
     * Decodes the image and, when the longer side is over 1024, scales both sides by one factor so
     * that side becomes 1024, then re-encodes as JPEG at quality 100. Example: 4000x3000 gives
     * scale 0.256 and a 1024x768 bitmap. Smaller images come back as the input array unchanged, in
     * whatever format they arrived.
     */
    private byte[] scalePhotoToJpeg(byte[] data) {
        Bitmap srcBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();
        int maxSize = 1024;
        Bitmap outBit;
        Matrix matrix;
        boolean needResize = false;

        Log.i("OzBiometry", "preparePhoto::w = " + w + ", h = " + h);

        if (w > h && w > maxSize) {
            float scale = maxSize / (float) w;
            matrix = new Matrix();
            matrix.postScale(scale, scale);
            outBit = Bitmap.createBitmap(srcBitmap, 0, 0, w, h, matrix, false);
            srcBitmap.recycle();
            needResize = true;
        } else if (h >= w && h > maxSize) {
            float scale = maxSize / (float) h;
            matrix = new Matrix();
            matrix.postScale(scale, scale);
            outBit = Bitmap.createBitmap(srcBitmap, 0, 0, w, h, matrix, false);
            srcBitmap.recycle();
            needResize = true;
        } else outBit = srcBitmap;

        // Only a scaled bitmap is re-encoded, so a small photo keeps its original bytes and
        // compression.
        if (needResize) {
            Log.i("OzBiometry", "preparePhoto::new bitmap::w = " + outBit.getWidth() + ", h = " + outBit.getHeight());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            outBit.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] byteArray = baos.toByteArray();
            outBit.recycle();
            return byteArray;
        } else return data;
    }

    @Override
    protected PCUser.ExtendedAuthMethods getAuthMethod() {
        return PCUser.ExtendedAuthMethods.PC_OZ_BIOMETRY;
    }

    @Override
    String getAuthorizeData(int userType) {
        if (authData == null)
            return null;

        // authData must hold a byte array at this point; any other type makes the cast throw.
        byte[] photoUncompressed = (byte[]) authData;
        byte[] photoCompressed = scalePhotoToJpeg(photoUncompressed);
        return ByteConverter.byteToBase64String(photoCompressed);
    }
}
