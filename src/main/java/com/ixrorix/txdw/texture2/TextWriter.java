/*
 * Writes each model definition's line, then each texture descriptor's line, as text to the
 * document behind a content Uri, one entry per line. A failure on a single line is logged and that
 * entry skipped. A failure opening or flushing is logged and ends the write, and the stream is
 * still closed in finally.
 */
package com.ixrorix.txdw.texture2;

import android.net.Uri;
import android.os.Build;

import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.texture.ModelDefinition;
import com.ixrorix.txdw.texture.TextureDescriptor;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Objects;

public final class TextWriter {
    public static void  writeLines(Uri file, List<ModelDefinition> models, List<TextureDescriptor> textures){
        OutputStream outputStream = null;
        try {

            // From Android Q on, mode "rwt" truncates the document, so a shorter new text leaves
            // no old bytes behind.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                outputStream = TXD_Tool.getInstance().getContentResolver().openOutputStream(file, "rwt");
            }else{
                outputStream = TXD_Tool.getInstance().getContentResolver().openOutputStream(file);
            }
            // A null stream throws here and reaches the outer catch, so nothing is written.
            Objects.requireNonNull(outputStream);

            // The writer encodes with the platform default charset.
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            for(ModelDefinition def: models){
                // The per-line try lets one failing getLine or write be skipped while later
                // entries are still written.
                try{
                    bufferedWriter.write(def.getLine());
                    bufferedWriter.newLine();
                }catch (Exception ex){
                    Logger.log("error while writing txt line");
                    Logger.logException(ex);
                }
            }
            for(TextureDescriptor descriptor: textures){
                try{
                    bufferedWriter.write(descriptor.getLine());
                    bufferedWriter.newLine();
                }catch (Exception ex){
                    Logger.log("error while writing txt line");
                    Logger.logException(ex);
                }
            }

            bufferedWriter.flush();
            bufferedWriter.close();
        }catch (Exception ex){
            Logger.log("error while writing txt");
            Logger.logException(ex);
        }finally {
            // A failed flush skips the close above, so the stream is closed here as well.
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception ignored) {
            }
        }
    }
}
