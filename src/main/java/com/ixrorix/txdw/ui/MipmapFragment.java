/*
 * Shows one texture's properties (dimensions, format name, pixel data size in bytes, RLE and
 * mipmap flags) and its image, and lets the user switch which mipmap level is displayed. The host
 * must call setTexture, and normally setSizes and setBackgroundColor, before the view is created,
 * because onCreateView reads all three directly. Picking a different spinner entry stores the
 * level in selectedMipmap, shows a blocking progress dialog and starts MipmapLoadTask. That task
 * decodes the level off the UI thread, puts the bitmap into the shared imageView and dismisses the
 * dialog. refreshBackground reapplies the stored colour after the view exists.
 */
package com.ixrorix.txdw.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.texture.MipmapLevel;
import com.ixrorix.txdw.texture.TextureReader;

import java.util.ArrayList;
import java.util.List;

public class MipmapFragment extends Fragment {

    private TextureReader texture;

    private ImageView imageView;

    /**
     * Pixel sizes for the image view's long and short side; both stay 0 unless setSizes is called
     * before the view is built.
     */
    private int largeSize = 0;
    private int smallSize = 0;

    private int backgroundColor = Color.WHITE;

    private ProgressDialog progressDialog;

    /**
     * Starts at 0, the spinner's first position, so the initial selection callback for position 0
     * starts no decode.
     */
    private int selectedMipmap = 0;

    AdapterView.OnItemSelectedListener mipmapSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Only a changed position starts a decode, so reselecting the level already shown does
            // nothing.
            if (pos != selectedMipmap) {
                selectedMipmap = pos;
                // A fresh dialog goes into the shared field for each load, and the task dismisses
                // whichever dialog is stored there when it finishes.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();

                new MipmapLoadTask().execute();

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stays false if the preference can't be read, since the catch below swallows any failure
        // and the view still builds in the light style.
        boolean darkMode = false;

        try {
            Activity activity = getActivity();
            // Prefers the application context; with no activity it falls back to getContext, which
            // can also be null, hence the null check.
            Context context = activity == null ? getContext() : activity.getApplicationContext();
            darkMode = context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("darktheme", false);

        } catch (Throwable t) {
            // Fall back to the light theme
        }

        View rootView = inflater.inflate(R.layout.fragment_mipmap, container, false);

        imageView = rootView.findViewById(R.id.textureviewimage);
        TextView sizeTextView = rootView.findViewById(R.id.textureviewsize);
        TextView typeTextView = rootView.findViewById(R.id.textureviewtype);
        TextView rleTextView = rootView.findViewById(R.id.textureviewrle);
        TextView mipMapsLabel = rootView.findViewById(R.id.textureviewmipmaps);
        TextView bytesTextView = rootView.findViewById(R.id.textureviebytes);

        // setTexture must have been called before this point, because the texture is read here
        // with no null check.
        int textureWidth = texture.getWidth();
        int textureHeight = texture.getHeight();

        sizeTextView.setText(textureWidth + "x" + textureHeight);
        typeTextView.setText(texture.getFormatName());

        bytesTextView.setText(texture.getPixelDataSize() + " " + requireContext().getResources().getString(R.string.bytes));

        if (texture.isRleCompressed())
            rleTextView.setText(R.string.rle);
        else
            rleTextView.setText(R.string.withoutrle);

        if (texture.hasMipmaps())
            mipMapsLabel.setText(R.string.mipmaps);
        else
            mipMapsLabel.setText(R.string.withoutmipmaps);

        // Exactly one branch runs: a square texture gets largeSize on both sides, a 256x128
        // texture gets width smallSize and height largeSize, and a 128x256 texture gets the
        // reverse.
        if (textureWidth == textureHeight) {
            imageView.requestLayout();
            imageView.getLayoutParams().width = largeSize;
            imageView.getLayoutParams().height = largeSize;
        }

        if (textureWidth > textureHeight) {
            imageView.requestLayout();
            imageView.getLayoutParams().width = smallSize;
            imageView.getLayoutParams().height = largeSize;
        }

        if (textureWidth < textureHeight) {
            imageView.requestLayout();
            imageView.getLayoutParams().width = largeSize;
            imageView.getLayoutParams().height = smallSize;
        }

        if (texture.hasFailed()) {
            imageView.setImageResource(R.drawable.ic_image_error);
            imageView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            imageView.setImageBitmap(texture.getBitmap());
            // In dark mode only the default white is swapped for transparent; any other chosen
            // colour is kept.
            if (darkMode && backgroundColor == Color.WHITE)
                imageView.setBackgroundColor(Color.TRANSPARENT);
            else
                imageView.setBackgroundColor(backgroundColor);
        }

        Spinner spinner = rootView.findViewById(R.id.miplevels);

        if (texture.hasMipmaps()) {

            List<MipmapLevel> levels = texture.getSubTextures();
            int i = 0;
            List<String> items = new ArrayList<>();

            // Labels follow list order, so spinner position equals the index later passed to
            // decodeLevel; a 64x32 level at index 1 reads "Mipmap #1 64x32".
            for (MipmapLevel level : levels) {
                items.add("Mipmap #" + i + " " +  level.getWidth() + "x" + level.getHeight());
                i++;
            }

            ArrayAdapter<String> levelAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
            levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(levelAdapter);
            spinner.setOnItemSelectedListener(mipmapSelectedListener);

        } else {
            // Without mipmaps the spinner is hidden, so the image shown here never changes.
            spinner.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Must run before onCreateView; getTextureName and refreshBackground also read this field.
     */
    public void setTexture(TextureReader texture) {
        this.texture = texture;
    }

    public void setSizes(int largeSize, int smallSize) {
        this.largeSize = largeSize;
        this.smallSize = smallSize;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Reads selectedMipmap when it runs in the background, so it decodes whatever level is stored
     * at that moment.
     */
    class MipmapLoadTask extends AsyncTask<Void, Void, Void> {

        private Bitmap bitmap;

        @Override
        protected Void doInBackground(Void... voids) {

            Log.i("TXD_Tool", "Processing mipmap");
            bitmap = texture.decodeLevel(selectedMipmap);

            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {

            // onPostExecute already runs on the UI thread, so runOnUiThread runs the Runnable at
            // once, and it reads bitmap before the field is cleared below.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bitmap);
                    progressDialog.dismiss();
                }
            });

            bitmap = null;

        }
    }


    public String getTextureName() {
        return texture.getLabel();
    }

    /**
     * Needs the view to exist. Unlike onCreateView, it applies the colour as is, even white in
     * dark mode.
     */
    public void refreshBackground() {
        if (!texture.hasFailed())
            imageView.setBackgroundColor(backgroundColor);

    }

}
