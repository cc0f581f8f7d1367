/*
 * Runs on the IntentService worker thread. It reads the episode, folder and RingtoneManager type
 * from the extras, then streams the audio through open and copy into the public folder for that
 * type. It then inserts a MediaStore row for the new file and makes that row's uri the default
 * sound. Success and any caught failure both end in one local broadcast.
 */
package com.syratix.raadalkurdy;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an episode into the public Ringtones, Notifications or Alarms folder, makes it the
 * default sound of that kind and broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.syratix.raadalkurdy.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.syratix.raadalkurdy.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.syratix.raadalkurdy.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.syratix.raadalkurdy.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.syratix.raadalkurdy.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.syratix.raadalkurdy.extra.ERROR_MESSAGE";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    /**
     * The type is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra falls back to ringtone, so the file goes to Ringtones and replaces
        // the default ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try
        {
            File file = copy(item, folder, type);
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For type 4 only IS_ALARM is true and the other two are false; an unknown type sets
            // none of the three, though copy still files it under Ringtones.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            Uri uri = resolver.insert(table, values);
            // A null uri means no row was made; throwing here turns that into the ERROR broadcast
            // instead of setting a null default.
            if (uri == null)
                throw new IOException("The media store did not take " + path);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        }
        catch (IOException | RuntimeException e)
        {
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException
    {
        String directory;
        // Type 2 maps to Notifications, 4 to Alarms, and anything else, 1 included, to Ringtones.
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;
        else
            directory = Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The name is the uri's last path segment, e.g. a uri ending in /ep1.mp3 gives ep1.mp3; an
        // earlier copy with that name is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in = open(item, folder);
        try
        {
            // out is opened only after open succeeded, so a source that cannot be read leaves no
            // empty file behind.
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        return file;
    }

    /**
     * Assets are read as "folder/uri" (the uri alone without a folder), remote files over HTTP,
     * anything else as a local file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // For example, folder "clips" and uri "a.mp3" open "clips/a.mp3".
        if (item.isAsset())
        {
            if ((folder != null) && (folder.length() > 0))
                return getAssets().open(folder + "/" + item.uri);
            return getAssets().open(item.uri);
        }
        if (item.isRemote())
            return new URL(item.uri).openStream();
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }
}
