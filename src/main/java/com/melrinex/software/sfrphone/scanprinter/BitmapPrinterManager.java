/*
 * Turns an Android Bitmap into a byte stream for a receipt or label printer. The constructor reads
 * the line width in characters and the printer language from StartBaseClass, then derives pixel
 * sizes and the print width, keeping several of them in static fields shared by all instances.
 * convertBitmapByte shrinks an over-wide image to the print width and packs it into a one-bit GS v
 * 0 raster. It then either sends that raster whole or strips its header and wraps the rows in CPCL
 * or TSPL text, with ByteArrayBuilder collecting the pieces.
 */
package com.melrinex.software.sfrphone.scanprinter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class BitmapPrinterManager {

    private static final String TAG = "BitmapPrinterManager";
    private static final int WIDTH_58MM = 384;
    private static final int WIDTH_80MM = 576;
    public static final float INCH_TO_MM = 25.4f;
    /**
     * Upper bound for image width in pixels; the constructor sets it to the print width, so wider
     * bitmaps are scaled down to the paper and not to 80 mm.
     */
    private int MAX_WIDTH = WIDTH_80MM;
    protected int printerDpi = 203;
    protected int printerCharSizeWidthPx;
    /**
     * Static, so each new instance overwrites these values for every other user of the class.
     */
    public static  int printerWidthPx;
    public static  int printerHeigthPx;
    protected float printerWidthMM = 72;
    protected float printerHeigthMM = 3276;
    public static int charsOnLine;

    private int WIDTH_PRINT;
    public static PrinterTypeDetector.PrinterType printType=PrinterTypeDetector.PrinterType.ESC_POS;

    /**
     * setCharsOnLine must run first because mmToPx reads printerWidthMM, which it sets: 48
     * characters gives 72 mm, which is 575 px at 203 dpi; any other value gives 48 mm, which is
     * 384 px.
     */
    public BitmapPrinterManager() {
        setCharsOnLine();
        printerWidthPx = mmToPx(printerWidthMM);
        printerHeigthPx = mmToPx(printerHeigthMM);
        // Only exactly 48 characters selects 576 dots; every other value falls back to 384.
        WIDTH_PRINT= charsOnLine==48?WIDTH_80MM:WIDTH_58MM;
        MAX_WIDTH = WIDTH_PRINT; // шире бумаги - сжимаем до ширины печати, а не до 80 мм

        // A non-empty stored name must match a PrinterType constant exactly, since Enum.valueOf
        // throws IllegalArgumentException otherwise; an empty one gives UNKNOWN.
        printType=!StartBaseClass.getPrinterType().equals("")?
               PrinterTypeDetector.PrinterType.valueOf(StartBaseClass.getPrinterType()) :PrinterTypeDetector.PrinterType.UNKNOWN;
    }

    public int getCharsOnLine() {
        return charsOnLine;
    }

    public void setCharsOnLine() {
        charsOnLine = StartBaseClass.getPrintWidth();
        printerWidthMM = charsOnLine == 48 ? 72 : 48;
    }

    /**
     * Rounds dpi times millimetres over 25.4, e.g. 203 * 3276 / 25.4 ≈ 26182.2, giving 26182 px
     * for the height.
     */
    public  int mmToPx(float mmSize) {
        return Math.round((printerDpi * mmSize / INCH_TO_MM));
    }

    /**
     * Bitmaps no wider than MAX_WIDTH come back unchanged and are never enlarged. Wider ones are
     * scaled keeping their aspect ratio, e.g. 800x600 at a 384 limit gives scale 0.48 and height
     * 288. In that case the input is recycled, so callers must not touch the original after a
     * scaling call.
     */
    private Bitmap prepareBitmapFormat(Bitmap original) {
        Log.d(TAG + " " + Jon.logWithLineNumber() + ": ", "original.getWidth() " + original.getWidth() + " maxWidth " + MAX_WIDTH);
        Bitmap scaledBM;
        if (original.getWidth() > MAX_WIDTH) {
            float scale = (float) MAX_WIDTH / original.getWidth();
            int newHeight = (int) (original.getHeight() * scale);

            if (WIDTH_PRINT == WIDTH_58MM) {
                scaledBM = Bitmap.createBitmap(Bitmap.createScaledBitmap(original, MAX_WIDTH, newHeight, true),
                        0, 0, WIDTH_58MM, newHeight);
            } else {
                scaledBM = Bitmap.createScaledBitmap(original, MAX_WIDTH, newHeight, true);
            }

            original.recycle();
            return scaledBM;
        }
        return original;
    }

    /**
     * The ESC/POS raster is built once and reused: the CPCL and TSPL branches copy it from offset
     * 8 to keep only the packed rows. Any exception inside the switch is logged, and the bytes
     * appended so far are still returned.
     */
    public byte[] convertBitmapByte(Bitmap bitmap) {
        Bitmap BMformat = prepareBitmapFormat(bitmap);
        byte[] imageData = convertBitmapToEscPos(BMformat);
        ByteArrayBuilder builderMax2 = new ByteArrayBuilder();

        try {
            int width = BMformat.getWidth();
            int height = BMformat.getHeight();
            // The static printType set by the latest constructor picks the command language;
            // UNKNOWN and any other value take the default branch, which sends the raster with its
            // header.
            switch (printType) {
                case ESC_POS:
                    builderMax2.append(new byte[]{});
                    builderMax2.append(new byte[]{});
                    builderMax2.append(imageData);
                    builderMax2.append(new byte[]{});
                     byte[] feed = {};
                    builderMax2.append(feed);
                    builderMax2.append(new byte[]{});
                    break;
                case CPCL:
                    StringBuilder cpcl = new StringBuilder();
                    cpcl.append("").append(height).append(" 1\n");
                    cpcl.append("").append(width).append("\n");
                    cpcl.append("BITMAP 0 0 ").append(width).append(" ").append(height).append(" 0 ");
                    builderMax2.append(cpcl.toString().getBytes());
                    // растр без 8 байт заголовка ESC/POS (GS v 0, ширина и высота)
                    builderMax2.append(Arrays.copyOfRange(imageData, 8, imageData.length));
                    builderMax2.append("\nFORM\nPRINT\n".getBytes());
                    break;
                case TSPL:
                    StringBuilder tspl = new StringBuilder();
                    tspl.append("SIZE ").append(width / 8).append("").append(height / 8).append("");
                    tspl.append("");
                    // The BITMAP width argument is written in bytes per row, hence width / 8,
                    // while the height stays in dots.
                    tspl.append("BITMAP").append(" ").append("0").append(",").append("0").append(",").append(width / 8).append(",").append(height).append(",0,");

                    builderMax2.append(tspl.toString().getBytes());
                    builderMax2.append(Arrays.copyOfRange(imageData, 8, imageData.length));
                    builderMax2.append("\nPRINT 1,1\n".getBytes());
                    break;
                default:
                    builderMax2.append(new byte[]{});
                    builderMax2.append(new byte[]{});
                    builderMax2.append(imageData);
                    builderMax2.append(new byte[]{});
                    builderMax2.append(new byte[]{});
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Printing failed: " + e.getMessage());
        }


        return builderMax2.toByteArray();
    }


    private byte[] convertBitmapToEscPos(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up, so a 383-pixel row still takes 48 bytes and its unused low bits stay 0.
        int widthBytes = (width + 7) / 8;
        byte[] rasterData = new byte[widthBytes * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Convertim la monocrom
                int gray = (int) (Color.red(pixel) * 0.299 +
                        Color.green(pixel) * 0.587 +
                        Color.blue(pixel) * 0.114);
                // Punem biți
                if (gray < 128 && Color.alpha(pixel) >= 128) { // прозрачная точка - фон, не печатаем
                    // The leftmost pixel sits in the most significant bit: x = 10, y = 2 with 48
                    // bytes per row sets bit 0x20 of byte 97.
                    int byteIndex = y * widthBytes + x / 8;
                    rasterData[byteIndex] |= (1 << (7 - x % 8));
                }
            }
        }

        // Construim comanda finală
        ByteArrayBuilder builder = new ByteArrayBuilder();
        builder.append(new byte[]{0x1D, 0x76, 0x30, 0x00}); // GS v 0: растровая картинка, далее ширина в байтах и высота
        // Width in bytes and height follow low byte first, e.g. 72 bytes and 300 rows give 0x48
        // 0x00 0x2C 0x01.
        builder.append((byte) (widthBytes & 0xFF));
        builder.append((byte) ((widthBytes >> 8) & 0xFF));
        builder.append((byte) (height & 0xFF));
        builder.append((byte) ((height >> 8) & 0xFF));
        builder.append(rasterData);

        return builder.toByteArray();
    }

    public class ByteArrayBuilder {
        private ByteArrayOutputStream outputStream;

        public ByteArrayBuilder() {
            this.outputStream = new ByteArrayOutputStream();
        }

        /**
         * Catches the IOException that OutputStream.write(byte[]) declares and only prints its
         * stack trace, so a failed write leaves the data out without telling the caller.
         */
        public void append(byte[] data) {
            try {
                outputStream.write(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes the low 8 bits of the value; ByteArrayOutputStream.write(int) declares no checked
         * exception, so no try is needed here.
         */
        public void append(byte data) {
            this.outputStream.write(data);
        }

        public byte[] toByteArray() {
            return outputStream.toByteArray();
        }
    }
}
