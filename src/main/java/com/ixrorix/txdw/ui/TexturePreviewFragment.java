/*
 * Shows a preview of one texture chosen by the host, loading it in the background from up to three
 * .dat files. showPreview sets the title, cancels any load still running, shows the progress bar
 * and starts a TextureLoadTask. The task builds a TextureReader for each URI that isn't "none",
 * and when it completes it shows the first reader's bitmap and hides the bar. loading and loadTask
 * are shared by showPreview, resetPreview, onDestroyView and the task, and mark whether a pending
 * load can be cancelled. showPreview uses the views, so it needs onCreateView to have run.
 */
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

public class TexturePreviewFragment extends Fragment {

    private TextView titleView;

    private ImageView imageView;

    private ProgressBar progressBar;

    /**
     * True from showPreview until the task finishes or one of the three cancelling methods runs.
     */
    private boolean loading = false;

    private TextureLoadTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_texture, container, false);
        titleView = view.findViewById(R.id.texturepviewtitle);
        imageView = view.findViewById(R.id.texturepviewimage);
        progressBar = view.findViewById(R.id.texturepviewprogress);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * dxtUri, etcUri and pvrUri are the DXT, ETC and PVR .dat files ("none" when absent); each
     * offset and size locate the texture's entry in its file, as TextureReader takes them with the
     * game.
     */
    public void showPreview(String title, String dxtUri, String etcUri, String pvrUri, String game, int dxtOffset, int dxtSize, int etcOffset, int etcSize, int pvrOffset, int pvrSize) {
        titleView.setText(title);
        // A cancelled AsyncTask doesn't get onPostExecute, so an older load can't overwrite the
        // new preview.
        if (loading && loadTask != null)
            loadTask.cancel(true);
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        // Clears the previous image so it isn't shown under the new title while loading.
        imageView.setImageBitmap(null);

        loadTask = new TextureLoadTask(dxtUri, etcUri, pvrUri,  game, dxtOffset, dxtSize, etcOffset, etcSize, pvrOffset, pvrSize);
        loadTask.execute();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a pending load from reporting after the views are gone.
        if (loading) {
            if (loadTask != null)
                loadTask.cancel(true);
            loading = false;
            progressBar.setVisibility(View.GONE);
        }

        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    class TextureLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled in DXT, ETC, PVR order, so index 0 holds the first variant present.
         */
        private List<TextureReader> textures;

        private String dxtUri;

        private String etcUri;

        private String pvrUri;

        private String game;

        private int dxtOffset, dxtSize, etcOffset, etcSize, pvrOffset, pvrSize;

        public TextureLoadTask(String dxtUri, String etcUri, String pvrUri, String game, int dxtOffset, int dxtSize, int etcOffset, int etcSize, int pvrOffset, int pvrSize) {
            textures = new ArrayList<>();

            this.dxtUri = dxtUri;
            this.etcUri = etcUri;
            this.pvrUri = pvrUri;

            this.game = game;

            this.dxtOffset = dxtOffset;
            this.dxtSize = dxtSize;
            this.etcOffset = etcOffset;
            this.etcSize = etcSize;
            this.pvrOffset = pvrOffset;
            this.pvrSize = pvrSize;

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Each URI must be non-null, since equals is called on it; "none" marks an absent
            // file.
            if (!dxtUri.equals("none")) {
                Uri uri = Uri.parse(dxtUri);
                textures.add(new TextureReader(game, "DXT", dxtOffset, dxtSize, uri, getContext()));
            }

            if (!etcUri.equals("none")) {
                Uri uri = Uri.parse(etcUri);
                textures.add(new TextureReader(game, "ETC", etcOffset, etcSize, uri, getContext()));
            }

            if (!pvrUri.equals("none")) {
                Uri uri = Uri.parse(pvrUri);
                textures.add(new TextureReader(game, "PVR", pvrOffset, pvrSize, uri, getContext()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {

            // Once the fragment is no longer added, the result is dropped and the views are left
            // untouched.
            if (isAdded()) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        try {
                            // Only the first loaded variant is shown, so DXT wins when present. If
                            // all three are "none", get(0) throws, the exception is logged, and
                            // the progress bar is hidden with no image shown.
                            imageView.setImageBitmap(textures.get(0).getBitmap());
                            progressBar.setVisibility(View.GONE);
                            loading = false;
                        } catch (Exception e) {
                            // Any failure, whether from the lookup or from getBitmap, is logged
                            // and still ends the loading state.
                            Logger.logException(e);
                            progressBar.setVisibility(View.GONE);
                            loading = false;
                        }
                    });
            }

        }

    }

    public void resetPreview() {

        // Returns early when detached, because the views may not exist.
        if (!isAdded())
            return;

        if (loading) {
            if (loadTask != null)
                loadTask.cancel(true);
            loading = false;
        }

        // Unlike onDestroyView, this hides the bar even when no load was running.
        progressBar.setVisibility(View.GONE);
        imageView.setImageBitmap(null);
        titleView.setText(getString(R.string.previewhint));
    }


}
