package com.obsarel.ppycrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.widget.TextView;

import io.flutter.embedding.android.FlutterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** Sound cues, the permission explanation dialog and the second Flutter screen. */
@RunWith(RobolectricTestRunner.class)
public class CuesTest {
    @Test
    public void eachCuePlaysItsSoundAndReusesThePlayer() {
        MainActivity activity = Host.start().get();
        String[] methods = {"jumpToAndroidScanAudio", "jumpToAndroidRuKuPosi", "jumpToAndroidChuKuPosi",
                "jumpToAndroidRuKuGoods", "jumpToAndroidChuKuGoods"};
        int[] sounds = {R.raw.success, R.raw.rukuposi, R.raw.chukuposi, R.raw.rukugoods, R.raw.chugoods};
        String[] players = {"successPlayer", "ruKuPosiPlayer", "chuKuPosiPlayer", "ruKuGoodsPlayer",
                "chuKuGoodsPlayer"};
        for (int i = 0; i < 5; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + activity.getPackageName() + "/" + sounds[i]), new MediaInfo(1000, 0));
        }
        for (int i = 0; i < 5; i++) {
            Host.call(activity, methods[i], null);
            MediaPlayer player = ReflectionHelpers.getField(activity, players[i]);
            assertEquals(sounds[i], shadowOf(player).getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        }
        MediaPlayer first = ReflectionHelpers.getField(activity, "successPlayer");
        Host.run(1100);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(first).getState());
        Host.call(activity, "jumpToAndroidScanAudio", null);
        assertSame(first, ReflectionHelpers.getField(activity, "successPlayer"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
    }

    @Test
    @Config(qualifiers = "zh")
    public void permissionDialogExplainsTheTypeOnlyInChinese() {
        MainActivity activity = Host.start().get();
        Host.call(activity, "openPermissionDialog", Collections.singletonMap("type", "位置"));
        Dialog location = ShadowDialog.getLatestDialog();
        assertTrue(location.isShowing());
        assertEquals("地理位置权限使用说明\n用于给你推荐地理位置相关的订单以及服务,或者帮助你写跟进的时候定位位置",
                ((TextView) location.findViewById(R.id.tv)).getText().toString());
        Host.call(activity, "openPermissionDialog", Collections.singletonMap("type", "位置"));
        assertFalse(location.isShowing());

        Host.call(activity, "openPermissionDialog", Collections.singletonMap("type", "蓝牙"));
        Dialog other = ShadowDialog.getLatestDialog();
        assertTrue(other.isShowing());
        assertEquals("蓝牙", ((TextView) other.findViewById(R.id.tv)).getText().toString());
        Host.call(activity, "closePermissionDialog", null);
        assertFalse(other.isShowing());

        RuntimeEnvironment.setQualifiers("en-rUS");
        Host.call(activity, "openPermissionDialog", Collections.singletonMap("type", "相机"));
        assertSame(other, ShadowDialog.getLatestDialog());
        assertFalse(other.isShowing());
    }

    @Test
    public void secondScreenStartsAsAPlainFlutterScreen() {
        com.obsarel.ppyxiaoqipei.MainActivity screen =
                Robolectric.buildActivity(com.obsarel.ppyxiaoqipei.MainActivity.class).setup().get();
        assertTrue(screen instanceof FlutterActivity);
        assertTrue(screen.getWindow().getDecorView().isAttachedToWindow());
        assertFalse(screen.isFinishing());
    }
}
