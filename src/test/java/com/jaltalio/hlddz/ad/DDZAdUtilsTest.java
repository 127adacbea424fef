/*
 * Drives DDZAdUtils under Robolectric and checks the order of state codes it sends to Unity as
 * DDZAdComponent.OnAdCallback messages. setUp builds an activity, initialises PrivateInfo and
 * DDZAdUtils with it, and empties UnityPlayer.messages. Each step calls one entry point with a
 * JSON string. states() then runs the main looper so posted callbacks arrive, parses each
 * message's stateType and clears the record, so an assertion sees only that step's codes. The last
 * test decrypts encryptUserData's output with DES/CBC to check its layout.
 */
package com.jaltalio.hlddz.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.qq.e.adnet.ProductConfig;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class DDZAdUtilsTest {
    /**
     * Ad identity shared by LOAD and PLAY, so a play names the ad a load fetched; it is a JSON
     * fragment without braces, so it can be spliced into both objects.
     */
    private static final String IDS = "\"featureName\":\"daily\",\"appId\":\"1101\",\"posId\":\"77\"";
    /**
     * Load request built around IDS; only the state codes it produces are checked, not how each
     * field is used.
     */
    private static final String LOAD = "{" + IDS + ",\"accountAppId\":\"wx1\",\"accountType\":1,"
            + "\"openId\":\"o1\",\"channelId\":10,\"isNewUser\":1,\"hasUserPaied\":0,\"expType\":-1,"
            + "\"expIds\":\"\",\"enableMute\":1,\"rewardDuration\":15,\"waterfallIndex\":0,"
            + "\"indexInWaterfall\":2,\"ecpmLevels\":\"\",\"isCustomAdOn\":0,\"extraRewardFlag\":0,"
            + "\"gdtExtraRewardInfo\":\"\",\"customFlowInfo\":\"coins=5\"}";
    /**
     * Play request for the same ad as LOAD, with enableMute 0 where the load had 1.
     */
    private static final String PLAY = "{" + IDS + ",\"enableMute\":0}";

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrivateInfo.initPrivateInfo(activity);
        // Both arguments are the same activity; this runs before every test, and
        // playBeforeAnyLoadSendsAnError relies on it dropping any loader an earlier test left
        // behind.
        DDZAdUtils.init(activity, activity);
        // Each test starts with an empty message record.
        UnityPlayer.messages.clear();
    }

    /** The state codes that reached DDZAdComponent.OnAdCallback, in order. */
    private static List<Integer> states() throws Exception {
        // Callbacks reach UnityPlayer only when the main looper runs the tasks they were posted
        // as, so without this idle the list could still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> states = new ArrayList<>();
        for (String m : UnityPlayer.messages) {
            // Any message not aimed at OnAdCallback fails the test, with the message as the
            // failure text.
            assertTrue(m, m.startsWith("DDZAdComponent.OnAdCallback("));
            // Takes the text from after the first '(' up to the last character, e.g.
            // "DDZAdComponent.OnAdCallback({...})" gives "{...}", and reads its stateType.
            states.add(new JSONObject(m.substring(m.indexOf('(') + 1, m.length() - 1)).getInt("stateType"));
        }
        // Clearing here makes each call return only the codes that arrived since the previous
        // call.
        UnityPlayer.messages.clear();
        return states;
    }

    @Test
    public void initLoadPlayAndDestroyReachUnityInOrder() throws Exception {
        // After this init the only callback is state 7, and ProductConfig.testAdCgiOn is expected
        // to be on.
        DDZAdUtils.InitGDTSDK("{\"initMode\":0,\"debugMode\":\"1\",\"qimei36\":\"0\"}");
        assertEquals(List.of(7), states());
        assertTrue(ProductConfig.testAdCgiOn);

        DDZAdUtils.LoadGDTAd(LOAD);
        // A fresh load reports 9 and then 1.
        assertEquals(List.of(9, 1), states());
        // A second load of the same ad is answered from the cache.
        DDZAdUtils.LoadGDTAd(LOAD);
        assertEquals(List.of(1), states());

        DDZAdUtils.PlayGDTAd(PLAY);
        // expose, reward (with the custom flow's pass-through), custom flow, complete, closed
        assertEquals(List.of(2, 3, 11, 6, 5), states());

        // The shown ad is no longer valid: playing it again is an error.
        DDZAdUtils.PlayGDTAd(PLAY);
        assertEquals(List.of(4), states());
        // Destroy after the failed replay still reports state 5, the same code that closed the
        // played ad.
        DDZAdUtils.OnGDTDestroy();
        assertEquals(List.of(5), states());
    }

    @Test
    public void aLoadRepeatedBeforeTheAdArrivesIsCachedOnlyWhenAnAdArrives() throws Exception {
        // Both loads are issued before the looper runs, so the first ad has not arrived when the
        // second load starts.
        DDZAdUtils.LoadGDTAd(LOAD);
        DDZAdUtils.LoadGDTAd(LOAD);
        // The second load replaces the first, whose ad then arrives unreported.
        assertEquals(List.of(9, 9, 1), states());
    }

    @Test
    public void playBeforeAnyLoadSendsAnError() throws Exception {
        // init drops any earlier loader, so nothing is loaded here.
        DDZAdUtils.PlayGDTAd(PLAY);
        // Idles directly instead of calling states(), so the whole first message can be read for
        // errorCode and needReport.
        shadowOf(Looper.getMainLooper()).idle();
        String m = UnityPlayer.messages.get(0);
        JSONObject data = new JSONObject(m.substring(m.indexOf('(') + 1, m.length() - 1));
        // In this no-loader case, error state 4 carries errorCode -1 and needReport 0.
        assertEquals(4, data.getInt("stateType"));
        assertEquals(-1, data.getInt("errorCode"));
        assertEquals(0, data.getInt("needReport"));
    }

    @Test
    public void initModeOneHandsDeviceInfoToTheSdk() {
        // With initMode 1 the device model and the qimei36 value end up in GlobalSetting's device
        // info under keys 117 and 701.
        DDZAdUtils.InitGDTSDK("{\"initMode\":1,\"debugMode\":\"0\",\"qimei36\":\"q36\"}");
        assertEquals(Build.MODEL, GlobalSetting.getDeviceInfoSetting().values.get(117));
        assertEquals("q36", GlobalSetting.getDeviceInfoSetting().values.get(701));
    }

    @Test
    public void encryptUserDataDecryptsBack() throws Exception {
        // The Base64 result decodes to a one-byte header equal to 1, followed by the ciphertext.
        byte[] sealed = Base64.decode(DDZAdUtils.encryptUserData("openid=42", "k3y4desX", "iv123456"), Base64.DEFAULT);
        assertEquals(1, sealed[0]);
        // Decrypts with the same key and IV bytes under DES/CBC/PKCS5Padding, skipping the header
        // byte, to show the rest is exactly the ciphertext of the input.
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("k3y4desX".getBytes())),
                new IvParameterSpec("iv123456".getBytes()));
        assertEquals("openid=42", new String(cipher.doFinal(sealed, 1, sealed.length - 1)));
    }
}
