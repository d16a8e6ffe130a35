/*
 * Robolectric checks of speech input. jumpToAndroidAudio must start MicrophoneService in the
 * foreground with the microphone type, and jumpToAndroidCloseAudio must answer later with the
 * words heard since the matching start, joined without spaces; a second session must answer only
 * its own words. A separate test checks that AudioUtils.parseIatResult joins the first candidate
 * of each word.
 */
package com.obsarel.ppycrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    @Test
    public void closeAnswersTheWordsHeardInTheSession() throws Exception {
        Host.grantManifestPermissions();
        MainActivity activity = Host.start().get();

        Host.call(activity, "jumpToAndroidAudio", null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MicrophoneService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the test builds MicrophoneService from that
        // intent and runs create and startCommand itself.
        MicrophoneService service = Robolectric.buildService(MicrophoneService.class, started).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        assertNotNull(shadow.getLastForegroundNotification());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());

        Host.run(100);
        SpeechRecognizer.hostSpeaks("今天", "天气", "很好");
        Host.Reply first = Host.call(activity, "jumpToAndroidCloseAudio", null);
        // The reply must still be open after Host.run(400), so the answer is expected only later;
        // Host.await then allows 1000 for it.
        Host.run(400);
        assertFalse(first.done);
        assertEquals("今天天气很好", Host.await(first, 1000).value);

        Host.call(activity, "jumpToAndroidAudio", null);
        Host.run(100);
        SpeechRecognizer.hostSpeaks("入库");
        Host.Reply second = Host.call(activity, "jumpToAndroidCloseAudio", null);
        // Only 入库 is expected, so words from the first session must not carry over.
        assertEquals("入库", Host.await(second, 1000).value);
    }

    @Test
    public void parseIatResultJoinsTheFirstCandidateOfEachWord() {
        // The first ws entry has two candidates, 扫描 and 扫瞄, and the second has only 货位; taking the
        // first of each gives 扫描货位.
        String words = "{\"sn\":1,\"ls\":false,\"ws\":[{\"bg\":0,\"cw\":[{\"sc\":0.0,\"w\":\"扫描\"},{\"sc\":0.0,\"w\":\"扫瞄\"}]},"
                + "{\"bg\":0,\"cw\":[{\"sc\":0.0,\"w\":\"货位\"}]}]}";
        assertEquals("扫描货位", AudioUtils.parseIatResult(words));
        // An empty ws list yields the empty string, not null.
        assertEquals("", AudioUtils.parseIatResult("{\"sn\":2,\"ls\":true,\"ws\":[]}"));
    }
}
