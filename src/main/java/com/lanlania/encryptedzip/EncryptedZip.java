/*
 * Exposes a Cordova action, "create", that packs a list of files into one password-protected zip
 * archive. execute stores the callback in a field, reads the paths, zip path and password from the
 * JSON arguments, and hands them to zipFile. zipFile builds AES-256 encrypted, maximum-deflate
 * parameters with zip4j and writes the archive. It then asks the media scanner to index the new
 * file and reports the zip path as success. A ZipException is reported as an error message.
 */
package com.lanlania.encryptedzip;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class EncryptedZip extends CordovaPlugin {

    private CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // zipFile reports through this field rather than a parameter, so it must be set before
        // zipFile runs.
        mCallbackContext = callbackContext;

        // Arguments are positional: index 0 is a JSON array of file paths, 1 the zip path, 2 the
        // password; a missing or mistyped entry throws JSONException out to Cordova.
        if (action.equals("create")) {
            JSONArray files = data.getJSONArray(0);
            String zipName = data.getString(1);
            String password = data.getString(2);

            zipFile(files, zipName, password);
            return true;
        }

        // Returning false tells Cordova the action name is not handled here.
        return false;
    }

    private void zipFile(JSONArray files, String zipName, String passwort) throws JSONException {
        try {
            // Only binds the path; nothing is written until createZipFile.
            ZipFile zipFile = new ZipFile(zipName);
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            zipParameters.setPassword(passwort);
            // For a listed folder, its contents are added without the folder's own name as an
            // entry prefix.
            zipParameters.setIncludeRootFolder(false);
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_MAXIMUM);
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            ArrayList<File> filesToAdd = new ArrayList<File>();
            for (int i = 0; i < files.length(); i++) {
                File file = new File(files.getString(i));
                filesToAdd.add(file);
            }
            zipFile.createZipFile(filesToAdd, zipParameters);
            File zip = new File(zipName);
            // The scan broadcast makes the new archive visible to apps that browse media storage.
            cordova.getActivity().getApplicationContext()
                    .sendBroadcast(
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(zip)));
            mCallbackContext.success(zip.toString());
        } catch (ZipException e) {
            // Only zip4j failures reach this handler; JSONException from reading paths propagates
            // to the caller.
            mCallbackContext.error(e.getMessage());
            e.printStackTrace();
        }
    }
}
