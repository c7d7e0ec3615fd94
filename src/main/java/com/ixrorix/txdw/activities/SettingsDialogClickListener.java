package com.ixrorix.txdw.activities;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Switch;

import com.ixrorix.txdw.texture.TextureDescriptor;

/**
 * Carries a dialog's input views and target item, so the dialog's button can hand all of them to
 * the activity in one call.
 */
public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * The views are stored, not their text, so the activity receives the live widgets as they are
     * when the button is pressed.
     */
    private final EditText publicSize, publicWidth, publicHeight, publicDepth, publicMipMaps, publicName, publicPath, publicExtraText;
    private final TextureDescriptor settings;
    private final Switch flagSwitchA, flagSwitchB, flagSwitchC, flagSwitchD, flagSwitchE, flagSwitchF;
    private final MainContentActivity activity;
    private final int position;

    public SettingsDialogClickListener(final MainContentActivity mainContentActivity ,
                                final EditText size, final EditText width, final EditText height,
                                final EditText depth, final EditText mipmaps, final EditText name,
                                final EditText path, final EditText extraText, final TextureDescriptor item,
                                final Switch alpha, final Switch tiling, final Switch integration,
                                final Switch compressed, final Switch encrypted, final Switch mask,
                                final int position) {

        this.activity = mainContentActivity;

        this.publicSize = size;
        this.publicWidth = width;
        this.publicHeight = height;
        this.publicDepth = depth;
        this.publicMipMaps = mipmaps;
        this.publicName = name;
        this.publicPath = path;
        this.publicExtraText = extraText;
        this.settings = item;

        // The switches map in parameter order: alpha, tiling, integration, compressed, encrypted,
        // mask become A to F. That order must match what applyBatchProperties expects.
        this.flagSwitchA = alpha;
        this.flagSwitchB = tiling;
        this.flagSwitchC = integration;
        this.flagSwitchD = compressed;
        this.flagSwitchE = encrypted;
        this.flagSwitchF = mask;

        this.position = position;

    }

    /**
     * typePosition is the index the dialog reports for the press. It is passed on unchanged,
     * together with the dialog itself.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int typePosition) {
        this.activity.applyBatchProperties(this.publicSize, this.publicWidth, this.publicHeight,
                this.publicDepth, this.publicMipMaps, this.publicName, this.publicPath,
                this.publicExtraText, this.settings, this.flagSwitchA, this.flagSwitchB,
                this.flagSwitchC, this.flagSwitchD, this.flagSwitchE, this.flagSwitchF,
                this.position, dialogInterface, typePosition);
    }

}
