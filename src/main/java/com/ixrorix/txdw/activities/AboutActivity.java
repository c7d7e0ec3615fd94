/*
 * Fills an about screen with fixed credit text, the installed package's version name and the
 * device's Android ID, and wires a tap handler to each row, all inside onCreate. The toolbar's
 * navigation icon closes the screen. One row opens a web profile, and two rows open non-cancelable
 * dialogs whose text is read whole from raw resources. The ID row copies the ID to the clipboard.
 * The deviceId field is shared between the ID lookup and that copy handler, which reads it at tap
 * time.
 */
package com.ixrorix.txdw.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.texture2.Logger;

import java.io.InputStream;

public class AboutActivity extends BaseActivity{
    /**
     * Starts as the literal text "null", so the ID row and the clipboard copy still get a string
     * when the lookup below throws.
     */
    private String deviceId="null";

    /**
     * Lint flags reading ANDROID_ID as a hardware identifier; the annotation silences that warning
     * for this method.
     */
    @SuppressLint("HardwareIds")
    @Override
protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    setTitle(R.string.title_activity_about);
    PreferenceManager.getDefaultSharedPreferences(this);
    setContentView(R.layout.activity_about);
    Toolbar toolbar = findViewById(R.id.toolbar);
    applyToolbarTheme(toolbar);
    setSupportActionBar(toolbar);

    // Finishing returns the user to whichever screen started this one.
    toolbar.setNavigationOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
            finish();
        }
    });
    // Any exception from the lookup is only logged, and deviceId keeps its initial value.
    try {
        deviceId = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }catch (Exception ex){
        Logger.logError("Unable to show device id");
    }

    LinearLayout about1root = findViewById(R.id.about1root);
    LinearLayout about2root = findViewById(R.id.about2root);
    LinearLayout about3root = findViewById(R.id.about3root);
    LinearLayout about4root = findViewById(R.id.about4root);
    LinearLayout about5root = findViewById(R.id.about5root);
    LinearLayout about6root = findViewById(R.id.about6root);
    LinearLayout about7root = findViewById(R.id.about7root);
    LinearLayout aboutidroot = findViewById(R.id.aboutidroot);
    TextView about1 = findViewById(R.id.about1);
    TextView about2 = findViewById(R.id.about2);
    TextView about3 = findViewById(R.id.about3);
    TextView about4 = findViewById(R.id.about4);
    TextView aboutId = findViewById(R.id.aboutid);
    // Stays empty if the package lookup fails, so the version row then shows nothing.
    String version="";
    try {
        // Flags of 0 ask for the basic package info only, which already includes versionName.
        PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        version = pInfo.versionName;
    }catch (PackageManager.NameNotFoundException ex){
        Logger.logError("Unable to load application version");
    }
    about1.setText("\u00a9 Sample Studio, 2017-2020. All rights reserved.");
    about2.setText("Jane Doe");
    about3.setText(version);
    about4.setText("22.01.2020.R1");
    aboutId.setText(deviceId);
    about1root.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){

        }
    });
    // Hands the profile address to any app that handles ACTION_VIEW for web links.
    about2root.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://profile.example/developer"));
            startActivity(myIntent);
        }
    });
    about3root.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){

        }
    });
    about4root.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){

        }
    });
    // Shows the license agreement in a dialog that cannot be cancelled by back or outside taps, so
    // only the OK button closes it.
    about5root.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.license_dialog, null);
            TextView eulat = view.findViewById(R.id.licensetext);
            AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
            builder.setView(view);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.licenseagreement));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                }
            });
            // The dialog is created before the text is loaded; that works because the dialog shows
            // the same inflated view whose TextView is filled below.
            Dialog dialog = builder.create();
            try {
                // Sizes the buffer from available(), reads the whole raw file in one call and
                // decodes it with the platform default charset.
                InputStream in = getResources().openRawResource(R.raw.eula);
                int size = in.available();
                byte[] buffer = new byte[size];
                in.read(buffer);
                in.close();
                String filecontent = new String(buffer);
                eulat.setText(filecontent);
            } catch (Exception e) {
                eulat.setText("Error: can't show EULA.");
            }
            dialog.show();
        }
    });
    // Shows the open-source license texts: eleven TextViews in one inflated layout, each filled
    // from its own raw resource in the same order.
    about6root.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.osl_dialog, null);
            TextView osl1t1 = view.findViewById(R.id.osl1);
            TextView osl1t2 = view.findViewById(R.id.osl2);
            TextView osl1t3 = view.findViewById(R.id.osl3);
            TextView osl1t4 = view.findViewById(R.id.osl4);
            TextView osl1t5 = view.findViewById(R.id.osl5);
            TextView osl1t6 = view.findViewById(R.id.osl6);
            TextView osl1t7 = view.findViewById(R.id.osl7);
            TextView osl1t8 = view.findViewById(R.id.osl8);
            TextView osl1t9 = view.findViewById(R.id.osl9);
            TextView osl1t10 = view.findViewById(R.id.osl10);
            TextView osl1t11 = view.findViewById(R.id.osl11);
            AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
            builder.setView(view);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.osl));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                }
            });
            Dialog dialog = builder.create();
            // All eleven reads share this one try block. If one read throws, the remaining views
            // keep whatever text the layout gives them, the exception is logged, and the dialog is
            // still shown.
            try {
                Resources res = getResources();
                InputStream in = res.openRawResource(R.raw.kotlin);
                int size = in.available();
                byte[] buffer = new byte[size];
                in.read(buffer);
                in.close();
                String filecontent1 = new String(buffer);
                osl1t1.setText(filecontent1);

                InputStream in2 = res.openRawResource(R.raw.jetpack);
                int size2 = in2.available();
                byte[] buffer2 = new byte[size2];
                in2.read(buffer2);
                in2.close();
                String filecontent2 = new String(buffer2);
                osl1t2.setText(filecontent2);

                InputStream in3 = res.openRawResource(R.raw.firebase);
                int size3 = in3.available();
                byte[] buffer3 = new byte[size3];
                in3.read(buffer3);
                in3.close();
                String filecontent3 = new String(buffer3);
                osl1t3.setText(filecontent3);

                InputStream in4 = res.openRawResource(R.raw.glide);
                int size4 = in4.available();
                byte[] buffer4 = new byte[size4];
                in4.read(buffer4);
                in4.close();
                String filecontent4 = new String(buffer4);
                osl1t4.setText(filecontent4);

                InputStream in5 = res.openRawResource(R.raw.gson);
                int size5 = in5.available();
                byte[] buffer5 = new byte[size5];
                in5.read(buffer5);
                in5.close();
                String filecontent5 = new String(buffer5);
                osl1t5.setText(filecontent5);

                InputStream in6 = res.openRawResource(R.raw.acra);
                int size6 = in6.available();
                byte[] buffer6 = new byte[size6];
                in6.read(buffer6);
                in6.close();
                String filecontent6 = new String(buffer6);
                osl1t6.setText(filecontent6);

                InputStream in7 = res.openRawResource(R.raw.recyclerviewfastscroll);
                int size7 = in7.available();
                byte[] buffer7 = new byte[size7];
                in7.read(buffer7);
                in7.close();
                String filecontent7 = new String(buffer7);
                osl1t7.setText(filecontent7);

                InputStream in8 = res.openRawResource(R.raw.checker);
                int size8 = in8.available();
                byte[] buffer8 = new byte[size8];
                in8.read(buffer8);
                in8.close();
                String filecontent8 = new String(buffer8);
                osl1t8.setText(filecontent8);

                InputStream in9 = res.openRawResource(R.raw.libsquish);
                int size9 = in9.available();
                byte[] buffer9 = new byte[size9];
                in9.read(buffer9);
                in9.close();
                String filecontent9 = new String(buffer9);
                osl1t9.setText(filecontent9);

                InputStream in10 = res.openRawResource(R.raw.rgetc1);
                int size10 = in10.available();
                byte[] buffer10 = new byte[size10];
                in10.read(buffer10);
                in10.close();
                String filecontent10 = new String(buffer10);
                osl1t10.setText(filecontent10);

                // Unlike the ten reads above, this one closes its stream after setting the text,
                // which changes nothing for the view.
                InputStream in11 = res.openRawResource(R.raw.fastc);
                int size11 = in11.available();
                byte[] buffer11 = new byte[size11];
                in11.read(buffer11);
                String filecontent11 = new String(buffer11);
                osl1t11.setText(filecontent11);

                in11.close();
            } catch (Exception e) {
                Logger.logError(e);
            }
            dialog.show();
        }
    });
    about7root.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
            try {
                startActivity(myIntent);
            } catch (ActivityNotFoundException e) {
                // No app opens the empty address, so the tap does nothing.
            }
        }
    });
    // Copies the ID read in onCreate under the clip label "Device id" and confirms the copy with a
    // short toast.
    aboutidroot.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Device id", deviceId);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), getString(R.string.devidcopy), Toast.LENGTH_SHORT).show();
        }
    });
    }
}
