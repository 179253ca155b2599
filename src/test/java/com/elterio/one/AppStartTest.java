/*
 * Starts the app with no launching intent before each test and closes it after. It then checks
 * that the bridge has the recorder plugin registered by name, and that a status call sent through
 * the page's message path answers with an idle status.
 */
package com.elterio.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elterio.one.stubs.Phone;
import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Phone(null);
    }

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void bridgeStartsWithThePluginRegistered() {
        assertNotNull(phone.activity.getBridge().getPlugin("StereoRecorderPlugin"));
    }

    @Test
    public void getRecordingStatusIsAnsweredThroughTheMessageHandler() throws Exception {
        // With nothing recorded yet, the status reads not recording and a zero time formatted as
        // minutes and seconds.
        JSObject answer = phone.call("getRecordingStatus", new JSObject());
        assertTrue(answer.getBool("success"));
        JSObject status = answer.getJSObject("data");
        assertFalse(status.getBool("isRecording"));
        assertEquals("00:00", status.getString("formattedTime"));
    }
}
