package com.ixrorix.txdw.ui;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.texture.TextureReader;
import com.ixrorix.txdw.texture2.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads up to three variants of one texture in the background and shows the first one found.
 */
public class TexturePreviewFragment extends Fragment {

    private TextView titleView;

    private ImageView imageView;

    private ProgressBar progressBar;

    /**
     * True from showPreview until a result is shown or the load is cancelled.
     */
    private boolean loading = false;

    private TextureLoadTask loadTask;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_texture, container, false);
        titleView = view.findViewById(R.id.texturepviewtitle);
        imageView = view.findViewById(R.id.texturepviewimage);
        progressBar = view.findViewById(R.id.texturepviewprogress);
        return view;
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }

    public void showPreview(String title, String uri1, String uri2, String uri3, String textureName, int width1, int height1, int width2, int height2, int width3, int height3) {
        titleView.setText(title);
        // Cancelling stops the earlier task's onPostExecute from running, so a slower earlier load
        // can't replace this preview.
        if (loading && loadTask != null)
            loadTask.cancel(true);
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(null);

        loadTask = new TextureLoadTask(uri1, uri2, uri3,  textureName, width1, height1, width2, height2, width3, height3);
        loadTask.execute();
    }

    @Override
    public void b0() {
        // The cancelled task's onPostExecute won't run, so nothing is set on the views after this
        // point.
        if (loading) {
            if (loadTask != null)
                loadTask.cancel(true);
            loading = false;
            progressBar.setVisibility(View.GONE);
        }

        super.b0();
    }

    @Override
    public void c(Bundle bundle) {
        super.c(bundle);
    }

    class TextureLoadTask extends AsyncTask<Void, Void, Void> {

        private List<TextureReader> textures;

        private String dxtUri;

        private String etcUri;

        private String pvrUri;

        private String textureName;

        private int dxtWidth, dxtHeight, etcWidth, etcHeight, pvrWidth, pvrHeight;

        /**
         * Arguments come in DXT, ETC, PVR order: uri1 with width1 and height1, then uri2, then
         * uri3.
         */
        public TextureLoadTask(String uri1, String uri2, String uri3, String textureName, int width1, int height1, int width2, int height2, int width3, int height3) {
            textures = new ArrayList<>();

            dxtUri = uri1;
            etcUri = uri2;
            pvrUri = uri3;

            this.textureName = textureName;

            dxtWidth = width1;
            dxtHeight = height1;
            etcWidth = width2;
            etcHeight = height2;
            pvrWidth = width3;
            pvrHeight = height3;

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // "none" marks an absent variant. The list order stays DXT, ETC, PVR for the ones
            // present.
            if (!dxtUri.equals("none")) {
                Uri uri = Uri.parse(dxtUri);
                textures.add(new TextureReader(textureName, "DXT", dxtWidth, dxtHeight, uri, n()));
            }

            if (!etcUri.equals("none")) {
                Uri uri = Uri.parse(etcUri);
                textures.add(new TextureReader(textureName, "ETC", etcWidth, etcHeight, uri, n()));
            }

            if (!pvrUri.equals("none")) {
                Uri uri = Uri.parse(pvrUri);
                textures.add(new TextureReader(textureName, "PVR", pvrWidth, pvrHeight, uri, n()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {

            if (M()) {
                if (g() != null)
                    g().runOnUiThread(() -> {
                        try {
                            // Only the first loaded variant is shown, so DXT wins when present. If
                            // all three are "none", get(0) throws, the exception is logged, and
                            // the progress bar and loading flag stay as they were.
                            imageView.setImageBitmap(textures.get(0).getBitmap());
                            progressBar.setVisibility(View.GONE);
                            loading = false;
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    });
            }

        }

    }

    /**
     * Cancels any pending load and returns the views to the empty hint state.
     */
    public void resetPreview() {

        if (!M())
            return;

        if (loading) {
            if (loadTask != null)
                loadTask.cancel(true);
            loading = false;
        }

        progressBar.setVisibility(View.GONE);
        imageView.setImageBitmap(null);
        titleView.setText(b(R.string.previewhint));
    }


}
