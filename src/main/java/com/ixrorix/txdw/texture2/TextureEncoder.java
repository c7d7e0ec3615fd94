/*
 * Turns an Android Bitmap into texture byte arrays in seven pixel formats, each as a single level,
 * a full mip chain or a thumbnail of at most 8x8. The constructor fixes the state every encode
 * method reads: the source bitmap and stated size, a 10x10 thumbnail, the DXT quality and ETC mode
 * numbers, a Base64 digest of the package's first signing certificate, two name bytes from
 * txdt.GetTexName, and the platform string. Each encode method builds a header (swapped name
 * bytes, two tag bytes, little-endian width and height), copies RGBA bytes out of a bitmap, and
 * writes them after the header. The data goes through a txdt compressor, through packRgb565 or
 * packRgba4444, or is copied raw. Mip-chain methods size their array with calcDataSize and replace
 * the bitmap field level by level, so a later call on the same instance starts from the last
 * level.
 */
package com.ixrorix.txdw.texture2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.ixrorix.txdw.txdt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

/**
 * Builds texture blobs: an 8-byte header, or 16 bytes when platform is "SA", followed by pixel data.
 * The data is DXT1, DXT5, ETC1, PVRTC4, RGB565, RGBA4444 or RGBA8888, written as a single level, a
 * mip chain, or a thumbnail of at most 8x8.
 */
public class TextureEncoder {
    private boolean useMipmaps;
    private boolean etcDithering;
    /**
     * Source image for the full-size encoders. The single-level methods size their RGBA buffer
     * from this bitmap's own dimensions but copy width*height-based byte counts, so it must
     * already be width x height. The mip-chain methods and encodePvr2 overwrite it with scaled
     * copies.
     */
    private Bitmap bitmap;
    private int width;
    private int height;
    /**
     * 10x10 copy of the source, made once in the constructor. Every Thumb method scales from this
     * field rather than from bitmap, so thumbnails do not depend on earlier mip-chain or PVRTC
     * calls.
     */
    private Bitmap thumbnail;
    /**
     * DXT quality number: 16, 8 or 64 for the settings "1", "2" and "3"; any other setting leaves
     * it at 0. The DXT1 paths pass quality + 1 to txdt.CompressDXT, and the DXT5 paths pass
     * quality + 4.
     */
    private int quality;
    /**
     * ETC mode 1, 2 or 3 for the settings "1" to "3", otherwise 0. It is passed unchanged to
     * txdt.CompressETC together with etcDithering and is not used by any other format.
     */
    private int etcMode;
    private Context context;
    /**
     * Base64 text sent with every txdt call, including GetTexName. The constructor replaces it
     * with the signing-certificate digest, and it keeps this initial text if that step throws.
     */
    private String signature = "dxt";
    /**
     * Two bytes obtained from txdt.GetTexName. Every header stores them in reverse order,
     * texName[1] then texName[0], as bytes 0 and 1.
     */
    private byte[] texName = new byte[2];
    /**
     * Selects the header layout. Only an exact, case-sensitive "SA" gives the 16-byte header with
     * a length field; any other value gives the bare 8-byte header.
     */
    private String platform = "SA";




    /**
     * Stores the inputs and derives the shared settings in a fixed order: thumbnail, quality, ETC
     * mode, certificate digest, name bytes, then the platform default. qualityFactor and
     * etcQualityFactor must be non-null, because a switch on a null String throws
     * NullPointerException. tName must be non-null for getBytes.
     */
    public TextureEncoder(String tName,Bitmap bmp,int w, int h,boolean useRle,boolean useMipmaps,boolean etcDithering, String qualityFactor, String etcQualityFactor, String platform , Context ctx){
        context = ctx;
        bitmap = bmp;
        width = w;
        height = h;
        this.useMipmaps = useMipmaps;
        this.etcDithering = etcDithering;


        BitmapScaler scaler = new BitmapScaler(context);
        // Made here once, before any mip-chain method can replace bitmap, so the thumbnail always
        // reflects the image passed in.
        thumbnail = scaler.scale(bmp, 10, 10);

        int qualityIdx = -1;

        // Two steps: the setting string picks an index, and the index picks the number. Example:
        // "2" gives index 1 and quality 8, so encodeDxt1 passes 9 to the compressor and encodeDxt5
        // passes 12.
        switch(qualityFactor){
            case "1": qualityIdx = 0;break;
            case "2": qualityIdx = 1;break;
            case "3": qualityIdx = 2;break;
        }
        switch (qualityIdx){
            case 0: quality = 16;break;
            case 1: quality = 8;break;
            case 2: quality = 64;break;
        }

        int etcIdx = -1;

        // Same two-step mapping as quality: "3" gives index 2 and etcMode 3. An unrecognised
        // string leaves etcIdx at -1, and etcMode stays 0.
        switch(etcQualityFactor){
            case "1": etcIdx = 0;break;
            case "2": etcIdx = 1;break;
            case "3": etcIdx = 2;break;
        }
        switch (etcIdx){
            case 0: etcMode = 1;break;
            case 1: etcMode = 2;break;
            case 2: etcMode = 3;break;
        }

        // Reads this package's signing certificates with GET_SIGNATURES and hashes them with
        // MessageDigest "SHA", the JCA alias for SHA-1. Base64.DEFAULT output carries line
        // terminators, and those characters stay part of signature.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature1 : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature1.toByteArray());
                signature = (Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
            // Whatever the loop stored, the field ends up as the Base64 SHA-1 digest of the first
            // certificate. If the signatures array is empty, the index throws, the catch swallows
            // it, and signature keeps its earlier value.
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(info.signatures[0].toByteArray());
            signature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        } catch (Exception e) {

        }

        this.platform = platform;
        // tName.getBytes() uses the platform default charset. The returned array needs at least
        // two entries, since every header reads texName[0] and texName[1].
        texName = txdt.GetTexName(tName.getBytes(),signature,context);

        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("betaengine",false);
        
        // This check runs after GetTexName, so a null platform changes only the header layout, not the
        // name.
        if(this.platform == null){
            this.platform = "SA";
        }
    }

    /**
     * Sums the byte size of every mip level from w x h down to 1x1. Both sides halve per level,
     * and a side that reaches 0 is put back to 1. Each level costs a*b/divisor*pixelSize bytes,
     * raised to minBlockSize. Example, square DXT1 16x16: 128 + 32 + 8 + 8 (2x2 gives 0, raised to
     * 8) + 8 = 184. The mip-chain encoders allocate exactly this total after the header, so their
     * per-level rules must stay in step with this one.
     */
    private int calcDataSize(String fmt, int w, int h){
        int size = 0;
        int formatIdx = -1;

        // Only these seven exact names are accepted. Any other string leaves divisor at 0, and the
        // first division in either loop throws ArithmeticException.
        switch(fmt){
            case "DXT5": formatIdx = 0;break;
            case "DXT1": formatIdx = 1;break;
            case "ETC1": formatIdx = 2;break;
            case "PVRTC4": formatIdx = 3;break;
            case "RGBA4444": formatIdx = 4;break;
            case "RGB565": formatIdx = 5;break;
            case "RGBA8888": formatIdx = 6;break;
        }
        int minBlockSize = 0;
        int pixelSize = 0;
        int divisor = 0;

        // With divisor 16, the block formats charge per 16 pixels. For PVRTC4 the 32-byte minimum
        // means every level of 8x8 or smaller costs 32 bytes, which matches the 8x8 floor in
        // encodePvr2Mipmaps.
        switch (formatIdx){
            case 0: minBlockSize = 16;pixelSize = 16;divisor = 16;break;
            case 1: minBlockSize = 8;pixelSize = 8;divisor = 16;break;
            case 2: minBlockSize = 8;pixelSize = 8;divisor = 16;break;
            case 3: minBlockSize = 32;pixelSize = 8;divisor = 16;break;
            case 4: minBlockSize = 2;pixelSize = 2;divisor = 1;break;
            case 5: minBlockSize = 2;pixelSize = 2;divisor = 1;break;
            case 6: minBlockSize = 4;pixelSize = 4;divisor = 1;break;
        }

        // non-square block formats keep every level at least 4 pixels wide and high
        if((fmt.equals("DXT1") || fmt.equals("DXT5") || fmt.equals("ETC1")) && w != h ){
            int first = 0;int a = w;int b = h;

            while (a >= 1 || b >= 1) {
                if (a < 1) a = 1;
                if (b < 1) b = 1;
                // Widening happens only once the level holds at least divisor pixels, so a 4x2
                // level stays 4x2 and is charged the minimum instead. Example, DXT1 64x16: 512 +
                // 128 + 32 + 16 (8x2 becomes 8x4) + 8 + 8 + 8 = 712 bytes, the same total
                // encodeDxt1Mipmaps writes.
                if (a * b >= divisor && a < 4) a = 4;
                if (a * b >= divisor && b < 4) b = 4;
                int datasize = a * b / divisor * pixelSize;
                if (datasize < minBlockSize)
                    datasize = minBlockSize;

                if (first == 0) {
                    first = datasize;
                }

                size = size + datasize;

                a = a / 2;
                b = b / 2;
            }
            return size;
        }


        // Square block inputs and every non-block format take this path. For a square level, a*b
        // >= 16 already means both sides are at least 4, so widening would change nothing and the
        // totals agree with the encoders.
        int first = 0;int a = w;int b = h;

        // The loop stops only when both sides have halved to 0. A 256x1 input therefore still
        // yields 9 levels, with the short side held at 1.
        while (a >= 1 || b >= 1) {
            if (a < 1) a = 1;
            if (b < 1) b = 1;
            int datasize = a * b / divisor * pixelSize;
            if (datasize < minBlockSize)
                datasize = minBlockSize;

            if (first == 0) {
                first = datasize;
            }

            size = size + datasize;

            a = a / 2;
            b = b / 2;
        }

        return size;
    }
    /**
     * Packs RGBA8888 bytes into 16-bit RGBA4444 values by keeping the top four bits of each
     * channel: R in bits 12-15, G in 8-11, B in 4-7, A in 0-3, written low byte first. The input
     * length must be a multiple of 4, and the output is half as long. Example: (255, 128, 0, 255)
     * gives 0xF80F, stored as 0x0F, 0xF8.
     */
    private byte[] packRgba4444(byte[] in){
        int idx_out=0;
        byte[] out = new byte[(in.length/2)];
        for(int i=0; i<in.length; i+=4){
            int b4444 = (((in[i]&0xFF)>>4)<<12)
                    | (((in[i+1]&0xFF)>>4)<<8)
                    | (((in[i+2]&0xFF)>>4)<<4)
                    | (((in[i+3]&0xFF)>>4));
            out[idx_out] = (byte)(b4444&0xFF);
            idx_out++;
            out[idx_out] = (byte)((b4444>>8)&0xFF);
            idx_out++;
        }
        return out;
    }
    /**
     * Packs RGBA8888 bytes into RGB565: the top 5 bits of R at bit 11, the top 6 of G at bit 5,
     * the top 5 of B at bit 0, alpha dropped, low byte first. The output is 2 bytes per 4-byte
     * pixel. Example: (255, 128, 0) gives 0xF800 | 0x0400 = 0xFC00, stored as 0x00, 0xFC.
     */
    private byte[] packRgb565(byte[] in){
        int idx_out=0;
        byte[] out = new byte[(in.length/2)];
        for(int i=0; i<in.length; i+=4){
            int b565 = (((in[i]&0xFF)>>3)<<11)
                    | (((in[i+1]&0xFF)>>2)<<5)
                    | (((in[i+2]&0xFF)>>3));
            out[idx_out] = (byte)(b565&0xFF);
            idx_out++;
            out[idx_out] = (byte)((b565>>8)&0xFF);
            idx_out++;
        }
        return out;
    }

    /**
     * Encodes the whole bitmap as one DXT1 level of width*height/16*8 bytes after the header, with
     * alpha forced to 255 before compression. Example: 64x64 on "SA" gives 2048 data bytes in a
     * 2064-byte array.
     */
    public  byte[] encodeDxt1() {
        int wbytes = width;
        int hbytes = height;
        // Integer division counts whole 16-pixel groups. A 6x6 image gives 36/16 = 2, so 16 data
        // bytes.
        int datasize = (wbytes * hbytes / 16) * 8;
        byte[] headerBytes;

        int data_mark = 0;

        // data_mark is the offset where pixel data starts: 16 after the "SA" header, 8 otherwise.
        // The same choice opens every encode method.
        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        // DXT1 tag pair. encodeDxt1Mipmaps and a DXT1 thumbnail of at least 4x4 write the same two
        // bytes.
        headerBytes[2] = (byte) 240;
        headerBytes[3] = (byte) 131;

        // Width and height are stored as 16-bit little-endian values, low byte first. Example: 300
        // is stored as 0x2C, 0x01.
        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) (hbytes & 0xFF);
        headerBytes[7] = (byte) ((hbytes >> 8) & 0xFF);

        // Sized from the bitmap's own dimensions, not from width and height, so the bitmap must
        // already be width x height for the later copy to line up.
        byte[] precompressed = new byte[this.bitmap.getWidth() * this.bitmap.getHeight() * 4];
        byte[] out = new byte[datasize + data_mark];
        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        int y = 0;
        for (int i = 0; i < pixels.length; i++) {
            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);

            precompressed[y] = (byte) R;
            precompressed[y + 1] = (byte) G;
            precompressed[y + 2] = (byte) B;
            // DXT1 input gets opaque alpha. Only the DXT5, RGB565, RGBA4444 and RGBA8888 methods,
            // plus encodePvr2Mipmaps, pass the bitmap's own alpha on.
            precompressed[y + 3] = (byte) 255;
            y = y + 4;
        }

        byte[] indata = precompressed;
        byte[] outdata = new byte[datasize];
        // The size limit passed is datasize + 64. The array txdt.CompressDXT returns must hold at
        // least datasize bytes, because all of them are copied next.
        byte[] imgdata = txdt.CompressDXT(indata, outdata, wbytes, hbytes, quality + 1,
                signature, datasize + 64, context);


        y = 0;
        // Copies exactly datasize bytes, that is out.length minus the header. A shorter returned
        // array makes this loop throw ArrayIndexOutOfBoundsException.
        for (int i = data_mark; i < out.length; i++) {
            out[i] = imgdata[y];
            y++;
        }

        // SA header: payload length counted from byte 12, then four zero bytes
        if (platform.equals("SA")) {
            // The length counts everything after the first 12 bytes, which is the four zero bytes
            // plus the data. For 64x64 DXT1 that is 2064 - 12 = 2052, written as 04 08 00 00.
            y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        // The 8 common header bytes go in last. Nothing earlier wrote out[0..7], so their order
        // relative to the SA fields does not matter.
        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * Encodes a DXT1 mip chain. Each level is scaled from the previous one, compressed on its own,
     * and laid end to end after the header. Level sizes use the same widening rule and 8-byte
     * minimum as calcDataSize, so the total fills the array exactly.
     */
    public byte[] encodeDxt1Mipmaps() {
        int size = 0;

        int wbytes = width;
        int hbytes = height;

        // The total chain size. The loop below writes exactly this many bytes because its
        // per-level rule mirrors calcDataSize for DXT1.
        size = calcDataSize("DXT1", width, height);


        byte[] headerBytes = null;

        int data_mark = 0;

        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        headerBytes[2] = (byte) 240;
        headerBytes[3] = (byte) 131;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        // height is stored with bit 15 set
        headerBytes[6] = (byte) ((hbytes + 32768) & 0xFF);
        // Adding 32768 sets bit 15 of the 16-bit height, marking the chained layout. Example: 256
        // becomes 0x8100, stored as 0x00, 0x81. Width is stored plainly.
        headerBytes[7] = (byte) ((hbytes + 32768 >> 8) & 0xFF);

        byte[] out = new byte[size + data_mark];
        int a = wbytes;
        int b = hbytes;

        // Each pass handles one level. a and b are the level's nominal size after the 1 and 4
        // clamps; w and h are the size actually scaled and compressed.
        while (a >= 1 || b >= 1) {
            if (a < 1) a = 1;
            if (b < 1) b = 1;
            if (a * b >= 16 && a < 4) a = 4;
            if (a * b >= 16 && b < 4) b = 4;

            int w = a;
            int h = b;
            int datasize = (w * h / 16) * 8;

            // Levels smaller than one block, such as 2x2 or 4x1, are rendered at 4x4 and cost 8
            // bytes, the same minimum calcDataSize charges.
            if (datasize < 8) {
                w = 4;
                h = 4;
                datasize = 8;
            }

            // Scales from the previous level, not from the original, and stores the result in the
            // field. After the chain this.bitmap holds the last 4x4 image, which later
            // single-level calls on this instance would read.
            this.bitmap = new BitmapScaler(context).scale(this.bitmap, w, h);

            byte[] precompressed = new byte[this.bitmap.getWidth() * this.bitmap.getHeight() * 4];

            int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            int y = 0;
            for (int i = 0; i < pixels.length; i++) {
                int R = Color.red(pixels[i]);
                int G = Color.green(pixels[i]);
                int B = Color.blue(pixels[i]);

                precompressed[y] = (byte) R;
                precompressed[y + 1] = (byte) G;
                precompressed[y + 2] = (byte) B;
                precompressed[y + 3] = (byte) 255;
                y = y + 4;
            }

            byte[] indata = precompressed;
            byte[] outdata = new byte[datasize];
            byte[] imgdata = txdt.CompressDXT(indata, outdata, w, h, quality + 1, signature, datasize + 64,
                    context);


            y = 0;
            // Writes this level right after the previous one. data_mark then advances by datasize,
            // so levels never overlap.
            for (int i = data_mark; i < data_mark + datasize; i++) {
                out[i] = imgdata[y];
                y++;
            }

            data_mark = data_mark + datasize;

            a = a / 2;
            b = b / 2;


        }

        // The length field is written after all levels, so it covers the whole chain. Example:
        // 16x16 on "SA" gives 16 + 184 - 12 = 188.
        if (platform.equals("SA")) {
            int y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * Encodes a thumbnail of at most 8x8 from the thumbnail field. If either clamped side is under
     * 4, the data is stored uncompressed as RGBA bytes under the 0x01, 0x14 tag that
     * encodeRgba8888 writes; otherwise it is one DXT1 level. Example: 512x2 becomes 8x2, stored
     * raw in 64 bytes. 512x512 becomes 8x8, compressed into 32 bytes.
     */
    public byte[] encodeDxt1Thumb() {
        int wbytes = width;
        int hbytes = height;
        byte[] headerBytes;

        int data_mark = 0;

        // Each side is capped separately, so the aspect ratio is not kept: 1024x4 gives an 8x4
        // thumbnail.
        if (wbytes > 8)
            wbytes = 8;
        if (hbytes > 8)
            hbytes = 8;

        int datasize = (wbytes * hbytes / 16) * 8;
        // too small to compress: stored as raw RGBA
        if (wbytes < 4 || hbytes < 4) {
            datasize = (wbytes * hbytes) * 4;
        }

        // Scaled from thumbnail, so the result does not depend on bitmap or on earlier mip-chain
        // calls.
        Bitmap resized_bitmap = new BitmapScaler(context).scale(this.thumbnail, wbytes, hbytes);

        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        // The tag uses the same test as the size choice above, so the header always matches the
        // kind of data that follows.
        if (wbytes >= 4 && hbytes >= 4) {
            headerBytes[2] = (byte) 240;
            headerBytes[3] = (byte) 131;
        } else {
            headerBytes[2] = 0x01;
            headerBytes[3] = 0x14;
        }

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) (((wbytes >> 8)) & 0xFF);
        headerBytes[6] = (byte) (hbytes & 0xFF);
        headerBytes[7] = (byte) ((hbytes >> 8) & 0xFF);

        byte[] precompressed = new byte[resized_bitmap.getWidth() * resized_bitmap.getHeight() * 4];
        byte[] out = new byte[datasize + data_mark];
        int[] pixels = new int[resized_bitmap.getHeight() * resized_bitmap.getWidth()];
        resized_bitmap.getPixels(pixels, 0, resized_bitmap.getWidth(), 0, 0, resized_bitmap.getWidth(), resized_bitmap.getHeight());

        // imgdata starts as the raw RGBA bytes. When compression is skipped below, this is exactly
        // what gets written.
        byte[] imgdata = precompressed;
        int y = 0;
        for (int i = 0; i < pixels.length; i++) {
            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);

            precompressed[y] = (byte) R;
            precompressed[y + 1] = (byte) G;
            precompressed[y + 2] = (byte) B;
            precompressed[y + 3] = (byte) 255;
            y = y + 4;
        }

        if (wbytes >= 4 && hbytes >= 4) {
            byte[] indata = precompressed;
            byte[] outdata = new byte[datasize];


            imgdata = txdt.CompressDXT(indata, outdata, wbytes, hbytes, quality + 1,
                    signature, datasize + 64, context);
        }

        y = 0;
        for (int i = data_mark; i < out.length; i++) {
            out[i] = imgdata[y];
            y++;
        }

        if (platform.equals("SA")) {
            y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * Encodes one DXT5 level at 16 bytes per 4x4 block, keeping each pixel's alpha. Example:
     * 128x64 gives 128*64/16*16 = 8192 data bytes.
     */
    public  byte[] encodeDxt5() {
        int wbytes = width;
        int hbytes = height;
        int datasize = (wbytes * hbytes / 16) * 16;
        byte[] headerBytes;

        int data_mark = 0;

        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        // DXT5 tag pair. It differs from the DXT1 pair only in byte 2 and is shared by the DXT5
        // chain and a compressed DXT5 thumbnail.
        headerBytes[2] = (byte) 243;
        headerBytes[3] = (byte) 131;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) (hbytes & 0xFF);
        headerBytes[7] = (byte) ((hbytes >> 8) & 0xFF);

        byte[] precompressed = new byte[this.bitmap.getWidth() * this.bitmap.getHeight() * 4];
        byte[] out = new byte[datasize + data_mark];
        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        int y = 0;
        for (int i = 0; i < pixels.length; i++) {
            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);
            int A = Color.alpha(pixels[i]);

            precompressed[y] = (byte) R;
            precompressed[y + 1] = (byte) G;
            precompressed[y + 2] = (byte) B;
            precompressed[y + 3] = (byte) A;
            y = y + 4;
        }

        byte[] indata = precompressed;
        byte[] outdata = new byte[datasize];
        // quality + 4 here, where DXT1 uses quality + 1. With setting "1" the compressor gets 20;
        // with an unknown setting it gets 4.
        byte[] imgdata = txdt.CompressDXT(indata, outdata, wbytes, hbytes, quality + 4,
                signature, datasize + 64, context);


        y = 0;
        for (int i = data_mark; i < out.length; i++) {
            out[i] = imgdata[y];
            y++;
        }

        if (platform.equals("SA")) {
            y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * DXT5 counterpart of encodeDxt1Mipmaps. It uses the same level loop and widening rule, but
     * each level costs 16 bytes per block with a 16-byte minimum, alpha is kept, and the
     * compressor gets quality + 4. Example: 8x8 gives 64 + 16 (4x4) + 16 (2x2 raised) + 16 (1x1
     * raised) = 112 data bytes.
     */
    public byte[] encodeDxt5Mipmaps() {
        int size = 0;

        int wbytes = width;
        int hbytes = height;

        size = calcDataSize("DXT5", width, height);


        byte[] headerBytes = null;

        int data_mark = 0;

        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        headerBytes[2] = (byte) 243;
        headerBytes[3] = (byte) 131;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) ((hbytes + 32768) & 0xFF);
        headerBytes[7] = (byte) ((hbytes + 32768 >> 8) & 0xFF);

        byte[] out = new byte[size + data_mark];
        int a = wbytes;
        int b = hbytes;

        while (a >= 1 || b >= 1) {
            if (a < 1) a = 1;
            if (b < 1) b = 1;
            if (a * b >= 16 && a < 4) a = 4;
            if (a * b >= 16 && b < 4) b = 4;

            int w = a;
            int h = b;
            int datasize = (w * h / 16) * 16;

            // Sub-block levels are rendered at 4x4, so the compressor always gets a whole block.
            // This matches the 16-byte DXT5 minimum in calcDataSize.
            if (datasize < 16) {
                w = 4;
                h = 4;
                datasize = 16;
            }

            // Replaces the bitmap field level by level, as in the DXT1 chain, so the field ends at
            // 4x4.
            this.bitmap = new BitmapScaler(context).scale(this.bitmap, w, h);

            byte[] precompressed = new byte[this.bitmap.getWidth() * this.bitmap.getHeight() * 4];

            int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            int y = 0;
            for (int i = 0; i < pixels.length; i++) {
                int R = Color.red(pixels[i]);
                int G = Color.green(pixels[i]);
                int B = Color.blue(pixels[i]);
                int A = Color.alpha(pixels[i]);

                precompressed[y] = (byte) R;
                precompressed[y + 1] = (byte) G;
                precompressed[y + 2] = (byte) B;
                precompressed[y + 3] = (byte) A;
                y = y + 4;
            }

            byte[] indata = precompressed;
            byte[] outdata = new byte[datasize];
            byte[] imgdata = txdt.CompressDXT(indata, outdata, w, h, quality + 4, signature, datasize + 64,
                    context);


            y = 0;
            for (int i = data_mark; i < data_mark + datasize; i++) {
                out[i] = imgdata[y];
                y++;
            }

            data_mark = data_mark + datasize;

            a = a / 2;
            b = b / 2;


        }

        if (platform.equals("SA")) {
            int y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * Same clamping and raw fallback as encodeDxt1Thumb, but with 16 bytes per block and alpha
     * kept. An 8x8 thumbnail compresses to 64 bytes; a 3x8 one is stored raw in 96 bytes.
     */
    public byte[] encodeDxt5Thumb() {
        int wbytes = width;
        int hbytes = height;
        byte[] headerBytes;

        int data_mark = 0;

        if (wbytes > 8)
            wbytes = 8;
        if (hbytes > 8)
            hbytes = 8;

        int datasize = (wbytes * hbytes / 16) * 16;
        // too small to compress: stored as raw RGBA
        if (wbytes < 4 || hbytes < 4) {
            datasize = (wbytes * hbytes) * 4;
        }

        Bitmap resized_bitmap = new BitmapScaler(context).scale(this.thumbnail, wbytes, hbytes);


        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        // The DXT5 tag goes in only when the data is compressed. The raw fallback gets the 0x01,
        // 0x14 pair instead.
        if (wbytes >= 4 && hbytes >= 4) {
            headerBytes[2] = (byte) 243;
            headerBytes[3] = (byte) 131;
        } else {
            headerBytes[2] = (byte) 0x01;
            headerBytes[3] = (byte) 0x14;
        }

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) (hbytes & 0xFF);
        headerBytes[7] = (byte) ((hbytes >> 8) & 0xFF);

        byte[] precompressed = new byte[resized_bitmap.getWidth() * resized_bitmap.getHeight() * 4];
        byte[] out = new byte[datasize + data_mark];
        int[] pixels = new int[resized_bitmap.getHeight() * resized_bitmap.getWidth()];
        resized_bitmap.getPixels(pixels, 0, resized_bitmap.getWidth(), 0, 0, resized_bitmap.getWidth(), resized_bitmap.getHeight());

        byte[] imgdata = precompressed;
        int y = 0;
        for (int i = 0; i < pixels.length; i++) {
            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);
            int A = Color.alpha(pixels[i]);

            precompressed[y] = (byte) R;
            precompressed[y + 1] = (byte) G;
            precompressed[y + 2] = (byte) B;
            precompressed[y + 3] = (byte) A;
            y = y + 4;
        }

        if (wbytes >= 4 && hbytes >= 4) {
            byte[] indata = precompressed;
            byte[] outdata = new byte[datasize];


            imgdata = txdt.CompressDXT(indata, outdata, wbytes, hbytes, quality + 4,
                    signature, datasize + 64, context);
        }

        y = 0;
        for (int i = data_mark; i < out.length; i++) {
            out[i] = imgdata[y];
            y++;
        }

        if (platform.equals("SA")) {
            y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * Encodes one ETC1 level at 8 bytes per 4x4 block, with alpha forced to 255. etcMode and
     * etcDithering go to the compressor.
     */
    public byte[] encodeEtc1() {
        int wbytes = width;
        int hbytes = height;
        // 8 bytes per 4x4 block. Example: 64x32 gives 64*32/16*8 = 1024 data bytes.
        int datasize = (wbytes * hbytes / 16) * 8;
        byte[] headerBytes;

        int data_mark = 0;

        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        // ETC1 tag pair, also used by encodeEtc1Mipmaps and a compressed ETC1 thumbnail.
        headerBytes[2] = (byte) 100;
        headerBytes[3] = (byte) 141;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) (hbytes & 0xFF);
        headerBytes[7] = (byte) ((hbytes >> 8) & 0xFF);

        byte[] precompressed = new byte[this.bitmap.getWidth() * this.bitmap.getHeight() * 4];
        byte[] out = new byte[datasize + data_mark];
        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        int y = 0;
        for (int i = 0; i < pixels.length; i++) {
            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);

            precompressed[y] = (byte) R;
            precompressed[y + 1] = (byte) G;
            precompressed[y + 2] = (byte) B;
            precompressed[y + 3] = (byte) 255;
            y = y + 4;
        }

        byte[] indata = precompressed;
        byte[] outdata = new byte[datasize];
        // quality plays no part in the ETC paths; etcMode and etcDithering are passed instead,
        // alongside the same datasize + 64 limit.
        byte[] imgdata = txdt.CompressETC(indata, outdata, wbytes, hbytes,
                etcMode, etcDithering, signature, datasize + 64, context);


        y = 0;
        for (int i = data_mark; i < out.length; i++) {
            out[i] = imgdata[y];
            y++;
        }

        if (platform.equals("SA")) {
            y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * ETC1 mip chain. It uses the same loop, widening rule and 8-byte minimum as
     * encodeDxt1Mipmaps, so calcDataSize gives equal totals for "ETC1" and "DXT1". Each level goes
     * through txdt.CompressETC with etcMode and etcDithering, and alpha is forced to 255.
     */
    public byte[] encodeEtc1Mipmaps() {
        int size = 0;

        int wbytes = width;
        int hbytes = height;

        size = calcDataSize("ETC1", width, height);


        byte[] headerBytes = null;

        int data_mark = 0;

        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        headerBytes[2] = 100;
        headerBytes[3] = (byte) 141;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) ((hbytes + 32768) & 0xFF);
        headerBytes[7] = (byte) ((hbytes + 32768 >> 8) & 0xFF);

        byte[] out = new byte[size + data_mark];
        int a = wbytes;
        int b = hbytes;

        while (a >= 1 || b >= 1) {
            if (a < 1) a = 1;
            if (b < 1) b = 1;
            if (a * b >= 16 && a < 4) a = 4;
            if (a * b >= 16 && b < 4) b = 4;

            int w = a;
            int h = b;
            int datasize = (w * h / 16) * 8;

            // A 2x1 level, for example, is scaled to 4x4 and costs one 8-byte block.
            if (datasize < 8) {
                w = 4;
                h = 4;
                datasize = 8;
            }

            // The bitmap field is replaced by each level, as in the other chains.
            this.bitmap = new BitmapScaler(context).scale(this.bitmap, w, h);

            byte[] precompressed = new byte[this.bitmap.getWidth() * this.bitmap.getHeight() * 4];

            int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            int y = 0;
            for (int i = 0; i < pixels.length; i++) {
                int R = Color.red(pixels[i]);
                int G = Color.green(pixels[i]);
                int B = Color.blue(pixels[i]);

                precompressed[y] = (byte) R;
                precompressed[y + 1] = (byte) G;
                precompressed[y + 2] = (byte) B;
                precompressed[y + 3] = (byte) 255;
                y = y + 4;
            }

            byte[] indata = precompressed;
            byte[] outdata = new byte[datasize];
            byte[] imgdata = txdt.CompressETC(indata, outdata, w, h,
                    etcMode, etcDithering, signature, datasize + 64, context);


            y = 0;
            for (int i = data_mark; i < data_mark + datasize; i++) {
                out[i] = imgdata[y];
                y++;
            }

            data_mark = data_mark + datasize;

            a = a / 2;
            b = b / 2;


        }

        if (platform.equals("SA")) {
            int y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * ETC1 thumbnail of at most 8x8 from the thumbnail field. When a side is under 4, it stores
     * raw RGBA with the 0x01, 0x14 tag; otherwise it writes one ETC1 level with the ETC1 tag.
     * Example: 8x6 gives 48/16*8 = 24 bytes.
     */
    public byte[] encodeEtc1Thumb() {
        int wbytes = width;
        int hbytes = height;
        byte[] headerBytes;

        int data_mark = 0;

        if (wbytes > 8)
            wbytes = 8;
        if (hbytes > 8)
            hbytes = 8;

        int datasize = (wbytes * hbytes / 16) * 8;
        // too small to compress: stored as raw RGBA
        if (wbytes < 4 || hbytes < 4) {
            datasize = (wbytes * hbytes) * 4;
        }

        Bitmap resized_bitmap = new BitmapScaler(context).scale(this.thumbnail, wbytes, hbytes);


        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        if (wbytes >= 4 && hbytes >= 4) {
            headerBytes[2] = (byte) 100;
            headerBytes[3] = (byte) 141;
        } else {
            headerBytes[2] = (byte) 0x01;
            headerBytes[3] = (byte) 0x14;
        }

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) (hbytes & 0xFF);
        headerBytes[7] = (byte) ((hbytes >> 8) & 0xFF);

        byte[] precompressed = new byte[resized_bitmap.getWidth() * resized_bitmap.getHeight() * 4];
        byte[] out = new byte[datasize + data_mark];
        int[] pixels = new int[resized_bitmap.getHeight() * resized_bitmap.getWidth()];
        resized_bitmap.getPixels(pixels, 0, resized_bitmap.getWidth(), 0, 0, resized_bitmap.getWidth(), resized_bitmap.getHeight());

        byte[] imgdata = precompressed;
        int y = 0;
        for (int i = 0; i < pixels.length; i++) {
            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);

            precompressed[y] = (byte) R;
            precompressed[y + 1] = (byte) G;
            precompressed[y + 2] = (byte) B;
            precompressed[y + 3] = (byte) 255;
            y = y + 4;
        }

        if (wbytes >= 4 && hbytes >= 4) {
            byte[] indata = precompressed;
            byte[] outdata = new byte[datasize];

            imgdata = txdt.CompressETC(indata, outdata, wbytes, hbytes, etcMode, etcDithering,
                    signature, datasize + 64, context);
        }

        y = 0;
        for (int i = data_mark; i < out.length; i++) {
            out[i] = imgdata[y];
            y++;
        }

        if (platform.equals("SA")) {
            y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * Encodes one PVRTC level at 8 bytes per 16 pixels, with alpha forced to 255. A non-square
     * image is first cut to a square of its shorter side. Example: 256x128 becomes 128x128, with
     * 8192 data bytes and 128 written for both sides.
     */
    public byte[] encodePvr2() {
        int wbytes = width;
        int hbytes = height;
        // PVRTC needs a square texture: shrink to the smaller side
        if (width != height) {
            int size = width;
            if (size > height)
                size = height;

            Bitmap temp = new BitmapScaler(context).scale(bitmap, size, size);
            // The square copy replaces the bitmap field. Only the local sizes become square; the
            // width and height fields keep the values given to the constructor.
            this.bitmap = temp;
            wbytes = size;
            hbytes = size;
        }
        int datasize = (wbytes * hbytes / 16) * 8;
        byte[] headerBytes;

        int data_mark = 0;

        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        // PVRTC tag pair, shared with encodePvr2Mipmaps and a compressed PVRTC thumbnail.
        headerBytes[2] = (byte) 2;
        headerBytes[3] = (byte) 140;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) (hbytes & 0xFF);
        headerBytes[7] = (byte) ((hbytes >> 8) & 0xFF);

        byte[] precompressed = new byte[this.bitmap.getWidth() * this.bitmap.getHeight() * 4];
        byte[] out = new byte[datasize + data_mark];
        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        int y = 0;
        for (int i = 0; i < pixels.length; i++) {
            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);

            precompressed[y] = (byte) R;
            precompressed[y + 1] = (byte) G;
            precompressed[y + 2] = (byte) B;
            precompressed[y + 3] = (byte) 255;
            y = y + 4;
        }

        // This preallocated array is replaced by the return value of txdt.CompressPVR. The copy
        // below reads whatever that call returns.
        byte[] imgdata = new byte[datasize];

        byte[] indata = precompressed;
        byte[] outdata = new byte[datasize];

        imgdata = txdt.CompressPVR(indata, outdata, wbytes, hbytes, 0, wbytes,
                0, hbytes, signature, datasize + 64, context);

        y = 0;
        for (int i = data_mark; i < out.length; i++) {
            out[i] = imgdata[y];
            y++;
        }

        if (platform.equals("SA")) {
            y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * PVRTC mip chain on the square of the shorter side. Any level under 32 bytes (8x8 and
     * smaller) is rendered at 8x8 and costs 32 bytes, which matches calcDataSize("PVRTC4").
     * Example: 16x16 gives 128 + 32 + 32 + 32 + 32 = 256 data bytes over 5 levels.
     */
    public byte[] encodePvr2Mipmaps() {
        int size = 0;

        int wbytes = width;
        int hbytes = height;

        // PVRTC needs a square texture: use the smaller side
        if (wbytes != hbytes) {
            if (wbytes > hbytes) {
                wbytes = hbytes;
            } else {
                hbytes = wbytes;
            }
        }

        // Sized from the squared sides, not from the width and height fields. The first scale in
        // the loop also brings the bitmap to that square.
        size = calcDataSize("PVRTC4", wbytes, hbytes);


        byte[] headerBytes = null;

        int data_mark = 0;

        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        headerBytes[2] = 2;
        headerBytes[3] = (byte) 140;
        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) ((hbytes + 32768) & 0xFF);
        headerBytes[7] = (byte) ((hbytes + 32768 >> 8) & 0xFF);

        // Filled level by level and then used directly as out; no second array is made.
        byte[] pre_out = new byte[size + data_mark];
        int a = wbytes;
        int b = hbytes;

        // There is no widening step here. The sides start equal, so halving keeps every level
        // square.
        while (a >= 1 || b >= 1) {
            if (a < 1) a = 1;
            if (b < 1) b = 1;

            int w = a;
            int h = b;
            int datasize = (w * h / 16) * 8;

            // The 8x8 floor gives the compressor a 64-pixel image for every small level, which is
            // the 32 bytes calcDataSize charges.
            if (datasize < 32) {
                w = 8;
                h = 8;
                datasize = 32;
            }
            this.bitmap = new BitmapScaler(context).scale(this.bitmap, w, h);

            byte[] precompressed = new byte[this.bitmap.getWidth() * this.bitmap.getHeight() * 4];

            int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            int y = 0;
            for (int i = 0; i < pixels.length; i++) {
                int R = Color.red(pixels[i]);
                int G = Color.green(pixels[i]);
                int B = Color.blue(pixels[i]);
                // Unlike encodePvr2 and the PVRTC thumbnail, the chain passes each pixel's alpha
                // to the compressor.
                int A = Color.alpha(pixels[i]);

                precompressed[y] = (byte) R;
                precompressed[y + 1] = (byte) G;
                precompressed[y + 2] = (byte) B;
                precompressed[y + 3] = (byte) A;
                y = y + 4;
            }

            byte[] imgdata;

            byte[] indata = precompressed;
            byte[] outdata = new byte[datasize];
            imgdata = txdt.CompressPVR(indata, outdata, w, h, 0, w,
                    0, h, signature, datasize + 64, context);

            y = 0;
            for (int i = data_mark; i < data_mark + datasize; i++) {
                pre_out[i] = imgdata[y];
                y++;
            }

            data_mark = data_mark + datasize;

            a = a / 2;
            b = b / 2;


        }

        byte[] out = pre_out;

        if (platform.equals("SA")) {
            int y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * PVRTC thumbnail capped at 8x8 from the thumbnail field. It is stored raw with the 0x01, 0x14
     * tag when a side is under 4; otherwise it is compressed at 8 bytes per 16 pixels, 32 bytes
     * for 8x8. No squaring step runs here, so 8x4 is compressed as 8x4 into 16 bytes.
     */
    public byte[] encodePvr2Thumb() {
        int wbytes = width;
        int hbytes = height;
        byte[] headerBytes;

        int data_mark = 0;

        if (wbytes > 8)
            wbytes = 8;
        if (hbytes > 8)
            hbytes = 8;

        int datasize = (wbytes * hbytes / 16) * 8;
        // too small to compress: stored as raw RGBA
        if (wbytes < 4 || hbytes < 4) {
            datasize = (wbytes * hbytes) * 4;
        }

        Bitmap resized_bitmap = new BitmapScaler(context).scale(this.thumbnail, wbytes, hbytes);


        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        if (wbytes >= 4 && hbytes >= 4) {
            headerBytes[2] = (byte) 2;
            headerBytes[3] = (byte) 140;
        } else {
            headerBytes[2] = (byte) 0x01;
            headerBytes[3] = (byte) 0x14;
        }

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) (hbytes & 0xFF);
        headerBytes[7] = (byte) ((hbytes >> 8) & 0xFF);

        byte[] precompressed = new byte[resized_bitmap.getWidth() * resized_bitmap.getHeight() * 4];
        byte[] out = new byte[datasize + data_mark];
        int[] pixels = new int[resized_bitmap.getHeight() * resized_bitmap.getWidth()];
        resized_bitmap.getPixels(pixels, 0, resized_bitmap.getWidth(), 0, 0, resized_bitmap.getWidth(), resized_bitmap.getHeight());

        byte[] imgdata = precompressed;
        int y = 0;
        for (int i = 0; i < pixels.length; i++) {
            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);

            precompressed[y] = (byte) R;
            precompressed[y + 1] = (byte) G;
            precompressed[y + 2] = (byte) B;
            precompressed[y + 3] = (byte) 255;
            y = y + 4;
        }

        if (wbytes >= 4 && hbytes >= 4) {
            byte[] indata = precompressed;
            byte[] outdata = new byte[datasize];

            imgdata = txdt.CompressPVR(indata, outdata, wbytes, hbytes, 0, wbytes,
                    0, hbytes, signature, datasize + 64, context);
        }

        y = 0;
        for (int i = data_mark; i < out.length; i++) {
            out[i] = imgdata[y];
            y++;
        }

        if (platform.equals("SA")) {
            y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * Stores the bitmap uncompressed at 2 bytes per pixel via packRgb565, with alpha dropped.
     * Example: 32x32 gives 2048 data bytes.
     */
    public byte[] encodeRgb565() {
        int wbytes = width;
        int hbytes = height;
        int datasize = (wbytes * hbytes / 1) * 2;
        byte[] headerBytes;

        int data_mark = 0;

        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        // RGB565 tag pair, written by all three RGB565 methods.
        headerBytes[2] = (byte) 99;
        headerBytes[3] = (byte) 131;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) (hbytes & 0xFF);
        headerBytes[7] = (byte) ((hbytes >> 8) & 0xFF);

        byte[] precompressed = new byte[this.bitmap.getWidth() * this.bitmap.getHeight() * 4];
        byte[] out = new byte[datasize + data_mark];
        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        int y = 0;
        for (int i = 0; i < pixels.length; i++) {
            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);
            int A = Color.alpha(pixels[i]);

            precompressed[y] = (byte) R;
            precompressed[y + 1] = (byte) G;
            precompressed[y + 2] = (byte) B;
            precompressed[y + 3] = (byte) A;
            y = y + 4;
        }

        byte[] imgdata = new byte[datasize];

        byte[] indata = precompressed;
        byte[] outdata = new byte[datasize];
        // packRgb565 returns the bitmap's width*height*2 bytes, and the copy takes width*height*2
        // from the fields. The bitmap must therefore match the stored size.
        imgdata = packRgb565(indata);

        y = 0;
        for (int i = data_mark; i < out.length; i++) {
            out[i] = imgdata[y];
            y++;
        }

        if (platform.equals("SA")) {
            y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * RGB565 mip chain with no block rounding. Each level is w*h*2 bytes, down to 1x1, scaled from
     * the previous level. Example: 4x2 gives 16 + 4 + 2 = 22 bytes, as calcDataSize computes.
     */
    public byte[] encodeRgb565Mipmaps() {
        int size = 0;

        int wbytes = width;
        int hbytes = height;

        size = calcDataSize("RGB565", width, height);


        byte[] headerBytes = null;

        int data_mark = 0;

        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        headerBytes[2] = 99;
        headerBytes[3] = (byte) 131;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) ((hbytes + 32768) & 0xFF);
        headerBytes[7] = (byte) ((hbytes + 32768 >> 8) & 0xFF);

        byte[] out = new byte[size + data_mark];
        int a = wbytes;
        int b = hbytes;

        while (a >= 1 || b >= 1) {
            if (a < 1) a = 1;
            if (b < 1) b = 1;

            int w = a;
            int h = b;
            int datasize = (w * h / 1) * 2;
            if (datasize < 2) {
                w = 1;
                h = 1;
            }

            // The bitmap field is replaced by each level, so it ends at 1x1.
            this.bitmap = new BitmapScaler(context).scale(this.bitmap, w, h);

            byte[] precompressed = new byte[this.bitmap.getWidth() * this.bitmap.getHeight() * 4];
            byte[] imgdata = new byte[datasize];

            int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            int y = 0;
            for (int i = 0; i < pixels.length; i++) {
                int R = Color.red(pixels[i]);
                int G = Color.green(pixels[i]);
                int B = Color.blue(pixels[i]);
                int A = Color.alpha(pixels[i]);

                precompressed[y] = (byte) R;
                precompressed[y + 1] = (byte) G;
                precompressed[y + 2] = (byte) B;
                precompressed[y + 3] = (byte) A;
                y = y + 4;
            }

            byte[] indata = precompressed;
            byte[] outdata = new byte[datasize];

            // The output length is the scaled bitmap's area times 2, which equals datasize when
            // the scaler returns exactly w x h.
            imgdata = packRgb565(indata);

            y = 0;
            for (int i = data_mark; i < data_mark + datasize; i++) {
                out[i] = imgdata[y];
                y++;
            }

            data_mark = data_mark + datasize;

            a = a / 2;
            b = b / 2;


        }

        if (platform.equals("SA")) {
            int y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * RGB565 thumbnail of at most 8x8 from the thumbnail field. Unlike the block formats it has no
     * raw fallback, so even 8x2 is packed, into 32 bytes.
     */
    public byte[] encodeRgb565Thumb() {
        int wbytes = width;
        int hbytes = height;
        byte[] headerBytes;

        int data_mark = 0;

        if (wbytes > 8)
            wbytes = 8;
        if (hbytes > 8)
            hbytes = 8;

        int datasize = (wbytes * hbytes / 1) * 2;
        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        Bitmap resized_bitmap = new BitmapScaler(context).scale(this.thumbnail, wbytes, hbytes);

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        headerBytes[2] = 99;
        headerBytes[3] = (byte) 131;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) (hbytes & 0xFF);
        headerBytes[7] = (byte) ((hbytes >> 8) & 0xFF);

        byte[] precompressed = new byte[resized_bitmap.getWidth() * resized_bitmap.getHeight() * 4];
        byte[] out = new byte[datasize + data_mark];
        int[] pixels = new int[resized_bitmap.getHeight() * resized_bitmap.getWidth()];
        resized_bitmap.getPixels(pixels, 0, resized_bitmap.getWidth(), 0, 0, resized_bitmap.getWidth(), resized_bitmap.getHeight());

        byte[] imgdata = new byte[datasize];


        int y = 0;
        for (int i = 0; i < pixels.length; i++) {
            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);
            int A = Color.alpha(pixels[i]);

            precompressed[y] = (byte) R;
            precompressed[y + 1] = (byte) G;
            precompressed[y + 2] = (byte) B;
            precompressed[y + 3] = (byte) A;
            y = y + 4;
        }


        byte[] indata = precompressed;
        byte[] outdata = new byte[datasize];
        imgdata = packRgb565(indata);

        y = 0;
        for (int i = data_mark; i < out.length; i++) {
            out[i] = imgdata[y];
            y++;
        }

        if (platform.equals("SA")) {
            y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * Stores the bitmap at 2 bytes per pixel via packRgba4444, keeping 4 bits of each channel
     * including alpha. Example: 16x16 gives 512 data bytes.
     */
    public byte[] encodeRgba4444() {
        int wbytes = width;
        int hbytes = height;
        int datasize = (wbytes * hbytes / 1) * 2;
        byte[] headerBytes;

        int data_mark = 0;

        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        // RGBA4444 tag pair, written by all three RGBA4444 methods.
        headerBytes[2] = 51;
        headerBytes[3] = (byte) 128;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) (hbytes & 0xFF);
        headerBytes[7] = (byte) ((hbytes >> 8) & 0xFF);

        byte[] precompressed = new byte[this.bitmap.getWidth() * this.bitmap.getHeight() * 4];
        byte[] out = new byte[datasize + data_mark];
        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        int y = 0;
        for (int i = 0; i < pixels.length; i++) {
            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);
            int A = Color.alpha(pixels[i]);

            precompressed[y] = (byte) R;
            precompressed[y + 1] = (byte) G;
            precompressed[y + 2] = (byte) B;
            precompressed[y + 3] = (byte) A;
            y = y + 4;
        }

        byte[] imgdata = new byte[datasize];

        byte[] indata = precompressed;
        byte[] outdata = new byte[datasize];
        // Returns the bitmap's width*height*2 bytes. The copy takes width*height*2 from the
        // fields, so the two agree only when the bitmap matches width and height.
        imgdata = packRgba4444(indata);

        y = 0;
        for (int i = data_mark; i < out.length; i++) {
            out[i] = imgdata[y];
            y++;
        }

        if (platform.equals("SA")) {
            y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * RGBA4444 chain built like encodeRgb565Mipmaps, at 2 bytes per pixel per level. Example: an
     * 8x8 input gives 128 + 32 + 8 + 2 = 170 data bytes.
     */
    public byte[] encodeRgba4444Mipmaps() {
        int size = 0;

        int wbytes = width;
        int hbytes = height;

        size = calcDataSize("RGBA4444", width, height);


        byte[] headerBytes = null;

        int data_mark = 0;

        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        headerBytes[2] = 51;
        headerBytes[3] = (byte) 128;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) ((hbytes + 32768) & 0xFF);
        headerBytes[7] = (byte) ((hbytes + 32768 >> 8) & 0xFF);

        byte[] out = new byte[size + data_mark];
        int a = wbytes;
        int b = hbytes;

        while (a >= 1 || b >= 1) {
            if (a < 1) a = 1;
            if (b < 1) b = 1;

            int w = a;
            int h = b;
            int datasize = (w * h / 1) * 2;
            if (datasize < 2) {
                w = 1;
                h = 1;
            }

            // Each level is scaled from the previous one and stored back into the field.
            this.bitmap = new BitmapScaler(context).scale(this.bitmap, w, h);

            byte[] precompressed = new byte[this.bitmap.getWidth() * this.bitmap.getHeight() * 4];
            byte[] imgdata = new byte[datasize];

            int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            int y = 0;
            for (int i = 0; i < pixels.length; i++) {
                int R = Color.red(pixels[i]);
                int G = Color.green(pixels[i]);
                int B = Color.blue(pixels[i]);
                int A = Color.alpha(pixels[i]);

                precompressed[y] = (byte) R;
                precompressed[y + 1] = (byte) G;
                precompressed[y + 2] = (byte) B;
                precompressed[y + 3] = (byte) A;
                y = y + 4;
            }

            byte[] indata = precompressed;
            byte[] outdata = new byte[datasize];

            imgdata = packRgba4444(indata);

            y = 0;
            for (int i = data_mark; i < data_mark + datasize; i++) {
                out[i] = imgdata[y];
                y++;
            }

            data_mark = data_mark + datasize;

            a = a / 2;
            b = b / 2;


        }

        if (platform.equals("SA")) {
            int y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * RGBA4444 thumbnail of up to 8x8, always packed with no raw fallback. Example: 8x8 gives 128
     * data bytes.
     */
    public byte[] encodeRgba4444Thumb() {
        int wbytes = width;
        int hbytes = height;
        byte[] headerBytes;

        int data_mark = 0;

        if (wbytes > 8)
            wbytes = 8;
        if (hbytes > 8)
            hbytes = 8;

        int datasize = (wbytes * hbytes / 1) * 2;
        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        Bitmap resized_bitmap = new BitmapScaler(context).scale(this.thumbnail, wbytes, hbytes);

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        headerBytes[2] = 51;
        headerBytes[3] = (byte) 128;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) (hbytes & 0xFF);
        headerBytes[7] = (byte) ((hbytes >> 8) & 0xFF);

        byte[] precompressed = new byte[resized_bitmap.getWidth() * resized_bitmap.getHeight() * 4];
        byte[] out = new byte[datasize + data_mark];
        int[] pixels = new int[resized_bitmap.getHeight() * resized_bitmap.getWidth()];
        resized_bitmap.getPixels(pixels, 0, resized_bitmap.getWidth(), 0, 0, resized_bitmap.getWidth(), resized_bitmap.getHeight());

        byte[] imgdata = new byte[datasize];


        int y = 0;
        for (int i = 0; i < pixels.length; i++) {
            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);
            int A = Color.alpha(pixels[i]);

            precompressed[y] = (byte) R;
            precompressed[y + 1] = (byte) G;
            precompressed[y + 2] = (byte) B;
            precompressed[y + 3] = (byte) A;
            y = y + 4;
        }


        byte[] indata = precompressed;
        byte[] outdata = new byte[datasize];
        imgdata = packRgba4444(indata);

        y = 0;
        for (int i = data_mark; i < out.length; i++) {
            out[i] = imgdata[y];
            y++;
        }

        if (platform.equals("SA")) {
            y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * Writes the bitmap's RGBA bytes unchanged, 4 per pixel in R, G, B, A order. Example: 16x8
     * gives 512 data bytes.
     */
    public byte[] encodeRgba8888() {
        int wbytes = width;
        int hbytes = height;
        int datasize = (wbytes * hbytes / 1) * 4;
        byte[] headerBytes;

        int data_mark = 0;

        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        // This tag pair is also what the block-format thumbnails write for their raw fallback,
        // which carries these same RGBA bytes.
        headerBytes[2] = 0x01;
        headerBytes[3] = (byte) 0x14;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) (hbytes & 0xFF);
        headerBytes[7] = (byte) ((hbytes >> 8) & 0xFF);

        byte[] precompressed = new byte[this.bitmap.getWidth() * this.bitmap.getHeight() * 4];
        byte[] out = new byte[datasize + data_mark];
        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        int y = 0;
        for (int i = 0; i < pixels.length; i++) {
            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);
            int A = Color.alpha(pixels[i]);

            precompressed[y] = (byte) R;
            precompressed[y + 1] = (byte) G;
            precompressed[y + 2] = (byte) B;
            precompressed[y + 3] = (byte) A;
            y = y + 4;
        }

        byte[] imgdata = new byte[datasize];

        byte[] indata = precompressed;
        byte[] outdata = new byte[datasize];
        // No conversion: the RGBA bytes built above are the pixel data as written.
        imgdata = indata;

        y = 0;
        for (int i = data_mark; i < out.length; i++) {
            out[i] = imgdata[y];
            y++;
        }

        if (platform.equals("SA")) {
            y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * Raw RGBA mip chain at 4 bytes per pixel per level. Example: 4x4 gives 64 + 16 + 4 = 84 data
     * bytes.
     */
    public byte[] encodeRgba8888Mipmaps() {
        int size = 0;

        int wbytes = width;
        int hbytes = height;

        size = calcDataSize("RGBA8888", width, height);


        byte[] headerBytes = null;

        int data_mark = 0;

        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        // The same tag as encodeRgba8888, written here as decimal 1 and 20.
        headerBytes[2] = 1;
        headerBytes[3] = (byte) 20;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) ((hbytes + 32768) & 0xFF);
        headerBytes[7] = (byte) ((hbytes + 32768 >> 8) & 0xFF);

        byte[] out = new byte[size + data_mark];
        int a = wbytes;
        int b = hbytes;

        while (a >= 1 || b >= 1) {
            if (a < 1) a = 1;
            if (b < 1) b = 1;

            int w = a;
            int h = b;
            int datasize = (w * h / 1) * 4;
            if (datasize < 4) {
                w = 1;
                h = 1;
            }

            // The bitmap field is replaced level by level and ends at 1x1.
            this.bitmap = new BitmapScaler(context).scale(this.bitmap, w, h);

            byte[] precompressed = new byte[this.bitmap.getWidth() * this.bitmap.getHeight() * 4];
            byte[] imgdata = new byte[datasize];

            int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            int y = 0;
            for (int i = 0; i < pixels.length; i++) {
                int R = Color.red(pixels[i]);
                int G = Color.green(pixels[i]);
                int B = Color.blue(pixels[i]);
                int A = Color.alpha(pixels[i]);

                precompressed[y] = (byte) R;
                precompressed[y + 1] = (byte) G;
                precompressed[y + 2] = (byte) B;
                precompressed[y + 3] = (byte) A;
                y = y + 4;
            }

            byte[] indata = precompressed;
            byte[] outdata = new byte[datasize];

            imgdata = indata;

            y = 0;
            // Copies datasize bytes of this level's RGBA array, whose length is the scaled
            // bitmap's area times 4.
            for (int i = data_mark; i < data_mark + datasize; i++) {
                out[i] = imgdata[y];
                y++;
            }

            data_mark = data_mark + datasize;

            a = a / 2;
            b = b / 2;


        }

        if (platform.equals("SA")) {
            int y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
    /**
     * Raw RGBA thumbnail of up to 8x8 from the thumbnail field. Example: 8x8 gives 256 data bytes
     * and, on "SA", a length field of 16 + 256 - 12 = 260.
     */
    public byte[] encodeRgba8888Thumb() {
        int wbytes = width;
        int hbytes = height;
        byte[] headerBytes;

        int data_mark = 0;

        if (wbytes > 8)
            wbytes = 8;
        if (hbytes > 8)
            hbytes = 8;

        int datasize = (wbytes * hbytes / 1) * 4;
        if (platform.equals("SA")) {
            headerBytes = new byte[16];
            data_mark = 16;
        } else {
            headerBytes = new byte[8];
            data_mark = 8;
        }

        Bitmap resized_bitmap = new BitmapScaler(context).scale(this.thumbnail, wbytes, hbytes);

        headerBytes[0] = texName[1];
        headerBytes[1] = texName[0];
        headerBytes[2] = 1;
        headerBytes[3] = (byte) 20;

        headerBytes[4] = (byte) (wbytes & 0xFF);
        headerBytes[5] = (byte) ((wbytes >> 8) & 0xFF);
        headerBytes[6] = (byte) (hbytes & 0xFF);
        headerBytes[7] = (byte) ((hbytes >> 8) & 0xFF);

        byte[] precompressed = new byte[resized_bitmap.getWidth() * resized_bitmap.getHeight() * 4];
        byte[] out = new byte[datasize + data_mark];
        int[] pixels = new int[resized_bitmap.getHeight() * resized_bitmap.getWidth()];
        resized_bitmap.getPixels(pixels, 0, resized_bitmap.getWidth(), 0, 0, resized_bitmap.getWidth(), resized_bitmap.getHeight());

        byte[] imgdata = new byte[datasize];


        int y = 0;
        for (int i = 0; i < pixels.length; i++) {
            int R = Color.red(pixels[i]);
            int G = Color.green(pixels[i]);
            int B = Color.blue(pixels[i]);
            int A = Color.alpha(pixels[i]);

            precompressed[y] = (byte) R;
            precompressed[y + 1] = (byte) G;
            precompressed[y + 2] = (byte) B;
            precompressed[y + 3] = (byte) A;
            y = y + 4;
        }


        byte[] indata = precompressed;
        byte[] outdata = new byte[datasize];

        imgdata = indata;

        y = 0;
        for (int i = data_mark; i < out.length; i++) {
            out[i] = imgdata[y];
            y++;
        }

        if (platform.equals("SA")) {
            y = out.length - 12;

            byte[] x = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(y).array();

            out[8] = x[0];
            out[9] = x[1];
            out[10] = x[2];
            out[11] = x[3];
            out[12] = 0;
            out[13] = 0;
            out[14] = 0;
            out[15] = 0;
        }

        for (int i = 0; i < 8; i++) {
            out[i] = headerBytes[i];
        }

        return out;
    }
}
