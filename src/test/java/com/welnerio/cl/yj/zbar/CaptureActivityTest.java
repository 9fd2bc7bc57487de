package com.welnerio.cl.yj.zbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.view.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** The pages' scan: CaptureActivity decodes a preview frame and the text goes back to the page. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CaptureActivityTest {

    private static Camera camera(CaptureActivity capture) {
        return ReflectionHelpers.getField(capture, "camera");
    }

    /** An NV21 preview frame of the camera's preview size: white, with the QR code of text (if any) in the Y plane. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, 0, w * h, (byte) 235);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int left = (w - qr.getWidth()) / 2;
            int top = (h - qr.getHeight()) / 2;
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    if (qr.get(x, y)) {
                        nv21[(top + y) * w + left + x] = 16;
                    }
                }
            }
        }
        return nv21;
    }

    @Test
    public void scannedCodeReachesPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpClientFactory.Cookie = "SESSION=scan"; // signed in; Robolectric's CookieManager rejects a null cookie
        Intent open = new Intent(app, WebViewActivity.class).putExtra("Title", "扫一扫").putExtra("URL", "https://portal.example/");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.web_layout)).getChildAt(0);
        ((WebViewActivity.JsInterface) shadowOf(web).getJavascriptInterface("hybrid")).scan();
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(14, started.requestCode);

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        String text = "https://app.example/签到?id=7&n='x'";
        Camera camera = camera(capture);
        shadowOf(camera).invokePreviewCallback(frame(camera, text));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals(text, result.getStringExtra("result"));

        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("javascript:webx.scan_callback('https://app.example/签到?id=7&n=\\'x\\'')", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void blankFrameKeepsScanningAndBackCancels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(app, CaptureActivity.class)).setup().get();
        Camera camera = camera(capture);
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        assertFalse(capture.isFinishing());
        assertSame(camera, camera(capture));

        capture.onBackPressed();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }
}
