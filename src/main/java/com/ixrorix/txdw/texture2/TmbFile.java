package com.ixrorix.txdw.texture2;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ixrorix.txdw.texture.FileSelection;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Index of entries stored back to back in one file. offsets and sizes are parallel lists: entry i
 * spans offsets[i] to offsets[i] + sizes[i].
 */
public class TmbFile {

    private ArrayList<Integer> offsets = new ArrayList<>(),sizes = new ArrayList<>();
    private Uri uri;
    private Context context;
    private int headerSize;
    /**
     * Scans the file once. Platform "SA" means a 16-byte header with a size field; any other
     * platform means an 8-byte header. Any exception ends the scan silently, keeping the entries
     * found so far.
     */
    public TmbFile(Uri fileUri,String platform,Context context){
        this.uri = fileUri;
        this.context = context;
        try{
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
            FileChannel fileChannel = fileInputStream.getChannel();

            int fileLength = (int)fileChannel.size();
            int nextOffset = 0;

            int entrySize = 0;

            if(platform.equals("SA")){
                headerSize = 16;
            }else{
                headerSize = 8;
            }


            while(nextOffset < fileLength){
                fileChannel.position(nextOffset);

                // A short read near the end of the file leaves the rest of this zero-filled buffer
                // at zero.
                ByteBuffer data = ByteBuffer.allocate(16);
                fileChannel.read(data);
                byte[] headdata = data.array();
                int storedLength = 0;
                if(platform.equals("SA")){
                    // For SA, bytes 8–11 hold a little-endian size field that decides the entry
                    // length below.
                    storedLength = ByteBuffer.wrap(new byte[]{headdata[8],headdata[9],headdata[10],headdata[11]}).order(ByteOrder.LITTLE_ENDIAN).getInt();
                }
                entrySize = dataSize(headdata) + headerSize;

                if(platform.equals("SA")){
                    // For SA the result is always storedLength + 12. The computed size only serves
                    // as the comparison.
                    if(entrySize - 12 != storedLength){
                        entrySize =  storedLength + 12;
                    }
                }

                // Stops the scan, because a non-positive size would never advance nextOffset.
                if(entrySize <= 0){
                    break;
                }
                // Clamps the size so the last entry never extends past the end of the file.
                if(entrySize > fileLength - nextOffset){
                    entrySize = fileLength - nextOffset;
                }


                offsets.add(nextOffset);
                sizes.add(entrySize);
                nextOffset = nextOffset + entrySize;

            }
            fileChannel.close();
            fileInputStream.close();
            pfd.close();

        }catch (Exception ex){

        }
    }

    /**
     * The data length of an entry after its header: width (bytes 4-5) times height (bytes 6-7) in
     * the bytes per pixel of its format (bytes 2-3).
     */
    public static int dataSize(byte[] headdata) {
        // Pairs not matched below keep both factors at 1, which means one byte per pixel.
        int image_format = headdata[2] & 0xFF;
        int image_subformat = headdata[3] & 0xFF;
        int bytesPerBlock = 1;
        int pixelsPerBlock = 1;



        //the format bytes decide the divisor and multiplier of the entry size
        if(image_format == 10 && image_subformat == 25){
            bytesPerBlock = 2;
        }
        if(image_format == 243 && image_subformat == 131){
            pixelsPerBlock= 16;
            bytesPerBlock = 16;
        }
        if(image_format == 240 && image_subformat == 131){
            pixelsPerBlock= 16;
            bytesPerBlock = 8;
        }
        if(image_format == 241 && image_subformat == 131){
            pixelsPerBlock= 16;
            bytesPerBlock = 8;
        }
        if(image_format == 100 && image_subformat == 141){
            bytesPerBlock= 8;
            pixelsPerBlock= 16;
        }
        if(image_format == 51 && image_subformat == 128){
            bytesPerBlock = 2;
        }
        if(image_format == 52 && image_subformat == 128){
            bytesPerBlock = 2;
        }
        if(image_format == 1 && image_subformat == 140){
            pixelsPerBlock = 32;
            bytesPerBlock = 8;
        }
        if(image_format == 2 && image_subformat == 140){
            bytesPerBlock= 8;
            pixelsPerBlock= 16;
        }
        if(image_format == 99 && image_subformat == 131){
            pixelsPerBlock = 1;
            bytesPerBlock = 2;
        }

        if(image_format == 1 && image_subformat == 20){
            pixelsPerBlock = 1;
            bytesPerBlock = 4;
        }
        // Width (bytes 4–5) and height (bytes 6–7) are little-endian 16-bit values. The
        // division truncates before the multiply. Example: 64x64 with pair 1/140 gives
        // 4096 / 32 * 8 = 1024.
        return ((headdata[4] & 0xFF | (headdata[5] & 0xFF) << 8)* (headdata[6] & 0xFF | (headdata[7] & 0xFF) << 8) / pixelsPerBlock) * bytesPerBlock;
    }

    /**
     * exclude holds entry indices, not byte offsets. Kept entries stay in file order.
     */
    public FileSelection copyExcluding(List<Integer> exclude){
        List<Integer> new_offsets = new ArrayList<>();
        List<Integer> new_sizes = new ArrayList<>();
        for(int i = 0;i<offsets.size();i++){
            if(!exclude.contains(i)){
                new_offsets.add(offsets.get(i));
                new_sizes.add(sizes.get(i));
            }
        }

        return TextureFileOps.copyChunkRanges(new_offsets,new_sizes,uri,context);

    }
    public void close(){

    }
    public void deleteEntry(int number){
        try{
            TextureFileOps.shiftBytes(offsets.get(number),sizes.get(number),uri,context);
            // remove(int) removes by index. Both lists drop the same position so they stay
            // parallel. The entries after it moved down by its size.
            offsets.remove(number);
            int removed = sizes.remove(number);
            for(int i = number;i<offsets.size();i++){
                offsets.set(i, offsets.get(i) - removed);
            }
        }catch (Exception ex){
            Logger.log("Error while deleting tmb in file ");
        }
    }
    public void renameEntry(int number,byte[] data){
        try{
            // Overwrites bytes starting at the entry's first byte. The recorded size is left
            // unchanged.
            TextureFileOps.writeBytesAt(offsets.get(number),data,uri,context);
        }catch (Exception ex){
            Logger.log("Error while renaming tmb in file ");
        }
    }
    public void appendFile(File file){
        try{
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
            FileChannel fileChannel = fileInputStream.getChannel();

            int fileLength = (int)fileChannel.size();
            // The current file length is where the appended bytes will start, so it is recorded
            // before the append. If the append then fails, the entry is dropped again.
            offsets.add(fileLength); //will be written to the end
            sizes.add( (int)file.length());
            fileChannel.close();
            fileInputStream.close();
            pfd.close();
            if(!TextureFileOps.appendFile(file,uri,context)){
                offsets.remove(offsets.size()-1);
                sizes.remove(sizes.size()-1);
            }
        }catch (Exception ex){

        }
    }
    public void appendBytes(byte[] data){

        try{
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
            FileChannel fileChannel = fileInputStream.getChannel();

            int fileLength = (int)fileChannel.size();
            offsets.add(fileLength);
            sizes.add(data.length);
            fileChannel.close();
            fileInputStream.close();
            pfd.close();
            if(!TextureFileOps.appendBytes(data,uri,context)){
                offsets.remove(offsets.size()-1);
                sizes.remove(sizes.size()-1);
            }
        }catch (Exception ex){

        }
    }
    public int count(){
        return offsets.size();
    }
}
