package com.weldania.lguipankterbaruofln;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start command (see README): starts the app as the system would and prints what the track
 * grid shows. The app's files are kept in target/device-files between runs, as a device keeps
 * them, so a second run loads the playlist that the first one saved.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        File device = new File("target/device-files");
        Host.reset();
        copy(device, app.getFilesDir());
        AudioplayerActivity activity = Host.launch();
        System.out.println("Playlist " + PlaylistManager.getStatus(app) + ": " + Host.shownTitles(activity));
        copy(app.getFilesDir(), device);
    }

    private static void copy(File from, File to) throws Exception
    {
        to.mkdirs();
        File[] files = from.listFiles();
        for(int i = 0; files != null && i < files.length; i++)
            if(files[i].isFile())
                Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
