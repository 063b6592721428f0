/*
 * Drives CakeMania's static media entry points inside a Robolectric activity and checks what
 * reaches disk, the platform shadows or the share manager. The cases are picking and cropping an
 * album photo into two avatar sizes, recording, copying and playing voice clips, sharing to two
 * platforms, and taking a position from the system location provider. Before each test, start
 * nulls the static location fields and builds a fresh activity; after each, end destroys the
 * OperateCenter singleton. Much of the work goes through the main looper, so each step idles it,
 * sometimes for a set span of time, before asserting. The field helper reads private statics by
 * reflection, giving the assertions the recorder and player the game holds.
 */
package com.netease.h3;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.netease.ntsharesdk.ShareArgs;
import com.netease.ntsharesdk.ShareMgr;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import cn.m4399.operate.OperateCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * The activity built fresh for each test; every file used is resolved under its files
     * directory.
     */
    private CakeMania game;

    /** The game's init started the SDK; it ends here, so its statistics threads don't outlive the test. */
    @After
    public void end() {
        OperateCenter.getInstance().destroy();
    }

    @Before
    public void start() {
        CakeMania.mSysLocationMgr = null; // statics outlive the previous test's app
        CakeMania.mSysProvider = null;
        // setup() takes the activity through create, start and resume, so the game's init,
        // including the location setup the last test checks, has run before any test body.
        game = Robolectric.buildActivity(CakeMania.class).setup().get();
    }

    /**
     * Runs only tasks already due on the main looper; delayed work needs idleFor, as the cropping
     * and recording steps use.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a black size-by-size PNG into the files directory and returns the file, so the game's
     * decoders get a real image; an existing file of that name is overwritten.
     */
    private File png(String name, int size) throws Exception {
        File f = new File(game.getFilesDir(), name);
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /**
     * Reads a static field of CakeMania by name, private or not; get(null) works only for static
     * fields.
     */
    private static Object field(String name) throws Exception {
        Field f = CakeMania.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void portraitFromAlbumIsCroppedAndSavedInTwoSizes() throws Exception {
        // The avatar lives in a head subfolder, and the final asserts expect the large copy beside
        // it as avatar_big.png.
        File avatar = new File(game.getFilesDir(), "head/avatar.png");
        CakeMania.onStartMakeImage(avatar.getPath());
        idle();
        // Item 0 of the chooser dialog is the album choice, which leads to the GET_CONTENT pick
        // asserted next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // Answering the pick with an 800-pixel album image makes the game start the crop activity
        // for a result.
        shadowOf(game).receiveResult(pick.intent, CakeMania.RESULT_OK,
                new Intent().setData(Uri.fromFile(png("album.png", 800))));
        IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);

        // The crop screen itself never runs: the test writes a 600-pixel image to the output URI
        // the game asked for and returns that URI, as the crop screen would.
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "png", new File(out.getPath()));
        shadowOf(game).receiveResult(crop.intent, CakeMania.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        // Looper time is advanced 200 ms so that delayed work after the crop result has run before
        // the files are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The large file keeps the cropped 600-pixel width, while the avatar path itself gets the
        // 120-pixel copy.
        assertEquals(600, BitmapFactory.decodeFile(game.getFilesDir() + "/head/avatar_big.png").getWidth());
        assertEquals(120, BitmapFactory.decodeFile(avatar.getPath()).getWidth());
    }

    @Test
    public void voiceIsRecordedCopiedAndPlayed() throws Exception {
        File voice = new File(game.getFilesDir(), "v1.amr");
        CakeMania.startRecording(voice.getPath());
        // The recorder is read from the game's private static, so its shadow shows the state and
        // settings the game chose: AMR narrow band at 8000 Hz.
        ShadowMediaRecorder rec = shadowOf((MediaRecorder) field("mAudioRecord"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, rec.getOutputFormat());
        assertEquals(8000, rec.getAudioSamplingRate());
        // The bytes only need to round-trip: stopRecording must copy whatever sits at the
        // recorder's output path to the requested file, byte for byte.
        byte[] sound = "#!AMR\n-some-frames".getBytes("UTF-8");
        Files.write(new File(rec.getOutputPath()).toPath(), sound); // the microphone's part
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // volume is polled meanwhile
        CakeMania.stopRecording();
        assertArrayEquals(sound, Files.readAllBytes(voice.toPath()));

        // A second recording stopped at once, with no looper time in between, counts as too short,
        // and no file is left at the requested path.
        File tooShort = new File(game.getFilesDir(), "v2.amr");
        CakeMania.startRecording(tooShort.getPath());
        CakeMania.stopRecording();
        assertFalse(tooShort.exists());

        String url = "http://voice.example/v3.amr";
        // ShadowMediaPlayer needs media info for each data source before it can prepare; both
        // sources get a 1000 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = (MediaPlayer) field("audioPlayer");
        // The local file exists, so playAudio plays it and leaves the URL unused.
        CakeMania.playAudio(voice.getPath(), url);
        idle();
        assertEquals(DataSource.toDataSource(voice.getPath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // Running 1100 ms, past the 1000 ms length, lets playback complete, and the player is
        // expected back in IDLE afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());

        // When the local file is missing, playAudio falls back to the URL as its data source.
        CakeMania.playAudio(new File(game.getFilesDir(), "none.amr").getPath(), url);
        idle();
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        CakeMania.stopAudio();
        assertFalse(player.isPlaying());
    }

    @Test
    public void shareReachesPlatformAndAnswerIsShown() throws Exception {
        // ShareMgr keeps each share as a pair of platform name and ShareArgs; clearing the list
        // first makes index 0 this test's first share.
        ShareMgr.getInst().shared.clear();
        // The call with an image and a thumbnail lands with to_blog set to 1, the text passed
        // through, and both image values present.
        CakeMania.ngShareHome(1, 1, png("shot.png", 64).getPath(), png("thumb.png", 16).getPath(), "", "my cakes");
        Object[] moments = ShareMgr.getInst().shared.get(0);
        ShareArgs args = (ShareArgs) moments[1];
        assertEquals("Weixin", moments[0]);
        assertEquals("1", args.getValue("to_blog"));
        assertEquals("my cakes", args.getValue("text"));
        assertNotNull(args.getValue("img_data"));
        assertNotNull(args.getValue("thumb_data"));
        // The share is still recorded, but the game also shows an alert, whose message is checked.
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未安装微信软件,无法进行分享", shadowOf(missing).getMessage());

        // This package is installed into the shadow package manager before the second share; this
        // time the platform's answer is shown as a toast.
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(game.getPackageManager()).installPackage(weibo);
        // With empty image paths and a link, the link is passed on as the url argument.
        CakeMania.ngShareHome(2, 0, "", "", "http://cake.example/s", "my cakes");
        Object[] blog = ShareMgr.getInst().shared.get(1);
        assertEquals("Weibo", blog[0]);
        assertEquals("http://cake.example/s", ((ShareArgs) blog[1]).getValue("url"));
        assertEquals("平台:微博 提示:no", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemLocationAnswersWhenBaiduHasNoFix() {
        // start nulled these statics, so a non-null provider shows that the game's init chose a
        // system provider again.
        assertNotNull(CakeMania.mSysProvider);
        Location here = new Location(CakeMania.mSysProvider);
        here.setLatitude(31.25);
        here.setLongitude(121.5);
        here.setTime(System.currentTimeMillis());
        // Once the looper runs, the game writes the simulated system fix to strLocation as
        // latitude, comma, longitude.
        shadowOf(game.getSystemService(LocationManager.class)).simulateLocation(here);
        idle();
        assertEquals("31.25,121.5", CakeMania.strLocation);
    }
}
