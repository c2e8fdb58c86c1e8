/*
 * These Robolectric tests run with YunbaoApplication as the app and check what its start-up leaves
 * behind. The first test checks the stored identity, the launch state and the registered
 * TimeChangedReceiver, then sends a time-change broadcast and expects it to remove the main
 * refresh time. The second test checks how initFirstLaunchIdentity treats client ids that are
 * flagged invalid.
 */
package com.belvafen.yfbpd

import android.content.Intent
import android.os.Looper
import com.belvafen.yfbpd.common.TimeChangedReceiver
import com.belvafen.yfbpd.storage.MmkvDataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = YunbaoApplication::class)
class YunbaoApplicationTest {

    @Test
    fun startStoresFirstLaunchIdentityAndTimeChangeClearsRefreshTime() {
        // This is the application Robolectric created for the test, and the assertions below read
        // what its onCreate stored.
        val app = RuntimeEnvironment.getApplication() as YunbaoApplication

        // onCreate ran to its end: identity stored, launch state set, receiver registered.
        assertEquals(32, MmkvDataManager.getClientId()!!.length)
        assertNotNull(MmkvDataManager.getInstallTime())
        assertFalse(MmkvDataManager.getUserMmkv()!!.decodeBool("IS_FIRST_LAUNCH", true))
        assertEquals(false, YunbaoApplication.launchStateLiveData.value)
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is TimeChangedReceiver })

        // Any stored value works here, because the test only checks that the key is gone after the
        // broadcast.
        MmkvDataManager.getUserMmkv()!!.encode("MAIN_REFRESH_TIME", 5L)
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        // Broadcast delivery is queued on the main looper, so idling it makes the receiver run
        // before the check below.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(MmkvDataManager.getUserMmkv()!!.containsKey("MAIN_REFRESH_TIME"))
    }

    @Test
    fun invalidClientIdIsStoredOnlyAsTheRandomFallback() {
        RuntimeEnvironment.getApplication()
        assertTrue(MmkvDataManager.isClientIdInvalid("00000000-0000-0000-0000-000000000000"))
        // With the fallback off, a blank id is refused and the call returns false. With it on,
        // "0000" is accepted and getClientId reads it back unchanged.
        assertFalse(MmkvDataManager.initFirstLaunchIdentity(" ", 1L, allowInvalidClientIdFallback = false))
        assertTrue(MmkvDataManager.initFirstLaunchIdentity("0000", 1L, allowInvalidClientIdFallback = true))
        assertEquals("0000", MmkvDataManager.getClientId())
    }
}
