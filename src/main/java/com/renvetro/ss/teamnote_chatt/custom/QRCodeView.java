/*
 * An ImageView that draws its content description as a QR code. Each non-empty description,
 * including one given in XML, is encoded by ZXing at error-correction level M. The result is
 * rendered to a bit matrix with one pixel per module plus a 4-module quiet zone, painted black on
 * white, and scaled to 480 by 480 pixels. If encoding fails, the image is set to null.
 */
package com.renvetro.ss.teamnote_chatt.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.EnumMap;
import java.util.Map;

public class QRCodeView extends AppCompatImageView {
    /**
     * Stays 0 until init runs, which blocks QR generation during the superclass constructor.
     */
    private int size = 0x0;

    public QRCodeView(Context context) {
        super(context);
        init();
    }

    public QRCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        // The superclass constructor already applied the XML description while size was 0, so
        // nothing was drawn. Setting it again after init renders the code.
        setContentDescription(getContentDescription());
    }

    private void init() {
        this.size = 480;
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        super.setContentDescription(contentDescription);

        // An empty description leaves the previous image in place.
        if (!TextUtils.isEmpty(contentDescription) && this.size > 0) {
            Bitmap bitmap = generateQRCode(contentDescription.toString(), this.size);
            setImageBitmap(bitmap);
        }
    }

    @Nullable
    private static Bitmap generateQRCode(@NonNull String text,
                                         int size) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // The hints map is empty, so the encoder chooses its default character set and QR
            // version.
            QRCode code = Encoder.encode(text, ErrorCorrectionLevel.M, hints);
            // Adds a 4-module quiet zone on every side.
            Bitmap bitmap = toBitmap(renderResult(code, 4));
            if (bitmap == null) {
                return null;
            }

            // Scaling without filtering keeps module edges hard. For example, a 21-module code
            // becomes 29 pixels with the quiet zone and is stretched to 480, about 16.6 pixels per
            // module, so module widths differ by a pixel.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, false);
            bitmap.recycle();
            return scaled;
        } catch (Exception e) {
            // Any failure returns null, including text too long for a QR code;
            // setImageBitmap(null) then clears the image.
            return null;
        }
    }

    private static Bitmap toBitmap(@NonNull BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set bits become opaque black, all others opaque white.
                pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static BitMatrix renderResult(QRCode code, int quietZone) {
        ByteMatrix matrix = code.getMatrix();
        if (matrix == null) {
            // Caught by generateQRCode's catch, which then returns null.
            throw new IllegalStateException();
        }

        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();

        // Since quietZone is not negative, the output size is always the matrix size plus the two
        // quiet zones.
        int outputWidth = Math.max(matrixWidth, matrixWidth + 2 * quietZone);
        int outputHeight = Math.max(matrixHeight, matrixHeight + 2 * quietZone);

        // With the sizes above, both quotients equal 1. For a 21-module matrix: 29/29 = 1, and
        // padding = (29 - 21) / 2 = 4.
        int multiple = Math.min(outputWidth / (matrixWidth + 2 * quietZone), outputHeight / (matrixHeight + 2 * quietZone));
        int leftPadding = (outputWidth - matrixWidth * multiple) / 2;
        int topPadding = (outputHeight - matrixHeight * multiple) / 2;

        BitMatrix bitMatrix = new BitMatrix(outputWidth, outputHeight);

        for (int inputY = 0, outputY = topPadding; inputY < matrixHeight; inputY++, outputY += multiple) {
            // Write the contents of this row of the bytematrix
            for (int inputX = 0, outputX = leftPadding; inputX < matrixWidth; inputX++, outputX += multiple) {
                if (matrix.get(inputX, inputY) == 1) {
                    // Each dark module fills a multiple-by-multiple square, here a single pixel.
                    bitMatrix.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }
        return bitMatrix;
    }
}
