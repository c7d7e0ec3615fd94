/*
 * Bridges a settings dialog button press to MainContentActivity.applyBatchProperties. The
 * constructor stores the dialog's eight text fields, six switches, the texture descriptor and the
 * list position. onClick hands all of them over, together with the dialog and the button code.
 * Only widget references are kept, so whatever the user typed or toggled is read by the activity
 * when the button is pressed, not when the listener was built.
 */
package com.ixrorix.txdw.activities;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Switch;

import com.ixrorix.txdw.texture.TextureDescriptor;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Text inputs of the dialog, passed on in the order alphaMode, cat, detailTile, format,
     * hasBias, hasDetail, isDetail, streamMode.
     */
    private final EditText alphaMode, cat, detailTile, format, hasBias, hasDetail, isDetail, streamMode;
    private final TextureDescriptor item;
    private final Switch camNorm, decalZ, forceZ, hasSibling, mipMode, noAlphaTest;
    private final MainContentActivity activity;
    /**
     * Position of the edited entry, passed through unchanged for the activity to use.
     */
    private final int position;

    public SettingsDialogClickListener(final MainContentActivity mainContentActivity ,
                                final EditText alphaMode, final EditText cat, final EditText detailTile,
                                final EditText format, final EditText hasBias, final EditText hasDetail,
                                final EditText isDetail, final EditText streamMode, final TextureDescriptor item,
                                final Switch camNorm, final Switch decalZ, final Switch forceZ,
                                final Switch hasSibling, final Switch mipMode, final Switch noAlphaTest,
                                final int position) {

        this.activity = mainContentActivity;

        this.alphaMode = alphaMode;
        this.cat = cat;
        this.detailTile = detailTile;
        this.format = format;
        this.hasBias = hasBias;
        this.hasDetail = hasDetail;
        this.isDetail = isDetail;
        this.streamMode = streamMode;
        this.item = item;

        // The switches are kept in parameter order: camNorm, decalZ, forceZ, hasSibling, mipMode,
        // noAlphaTest. That order must match what applyBatchProperties expects.
        this.camNorm = camNorm;
        this.decalZ = decalZ;
        this.forceZ = forceZ;
        this.hasSibling = hasSibling;
        this.mipMode = mipMode;
        this.noAlphaTest = noAlphaTest;

        this.position = position;

    }

    /**
     * which is the button the dialog reports for the press. It is passed on unchanged,
     * together with the dialog itself.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Arguments go in this order: the text fields, then the item, then the switches, then
        // position, dialog and button. Any change to the applyBatchProperties signature must be
        // mirrored here.
        this.activity.applyBatchProperties(this.alphaMode, this.cat, this.detailTile,
                this.format, this.hasBias, this.hasDetail, this.isDetail,
                this.streamMode, this.item, this.camNorm, this.decalZ,
                this.forceZ, this.hasSibling, this.mipMode, this.noAlphaTest,
                this.position, dialogInterface, which);
    }

}
