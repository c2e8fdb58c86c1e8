package com.belvafen.yfbpd.ui.line

import com.belvafen.yfbpd.BackendTest
import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.belvafen.yfbpd.R
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.common.CommonDialogFragment
import com.belvafen.yfbpd.model.LineInfo
import com.belvafen.yfbpd.network.ApiProvider
import com.belvafen.yfbpd.repository.LoginRepository
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.ui.MainActivity
import com.belvafen.yfbpd.ui.login.LoginActivity
import com.belvafen.yfbpd.util.RequestHelper
import com.belvafen.yfbpd.util.SpeedTestManager
import com.belvafen.yfbpd.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
@Config(application = YunbaoApplication::class)
class LineNodeTest : BackendTest() {
    /**
     * Opens the line list, after the app's start-up getsys has given this device its trial time
     * (picking a line checks it), and waits for the backend's countries (row 0 is the auto-match row).
     */
    private fun openLineList(): Pair<LineNodeActivity, RecyclerView> {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { MmkvDataManager.localEndTime > Utils.currentTimeSeconds() }
        val activity = Robolectric.buildActivity(LineNodeActivity::class.java).setup().get()
        var list: RecyclerView? = null
        idleUntil {
            list = activity.lineViewPagerAdapter.listFragment?.binding?.recyclerView
            list?.adapter?.itemCount == 4 && list!!.findViewHolderForAdapterPosition(3) != null
        }
        return activity to list!!
    }

    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun lineListShowsTheBackendsLines_pickingOneStoresItsNodeAndReturns() {
        val (activity, list) = openLineList()
        assertEquals(listOf("Japan", "Singapore", "United States"),
            (1..3).map { list.row(it).findViewById<TextView>(R.id.name).text.toString() })

        // Japan has two lines: its row opens a sub-list; pick Tokyo 01 and confirm.
        list.row(1).performClick()
        var sub: RecyclerView? = null
        idleUntil { sub = list.row(1).findViewById(R.id.sub_list); sub?.findViewHolderForAdapterPosition(1) != null }
        assertEquals("Tokyo 02", sub!!.row(1).findViewById<TextView>(R.id.name).text.toString())
        sub!!.row(0).performClick()
        val fm = activity.lineViewPagerAdapter.listFragment!!.childFragmentManager
        idleUntil { fm.findFragmentByTag("ConnectDialogFragment") != null }
        (fm.findFragmentByTag("ConnectDialogFragment") as CommonDialogFragment).dialog!!
            .findViewById<TextView>(R.id.tv_confirm).performClick()

        idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(101, MmkvDataManager.primaryMmkv!!.decodeInt("SELECTED_NODE_ID", 0))
        assertTrue(MmkvDataManager.getSelectedServer()!!.contains("\"port\":${backend.nodePort(1)}"))
        assertEquals("1|Japan|81|Tokyo 01", MmkvDataManager.useServerInfo)
    }

    @Test
    fun aMemberSignedInOnAnotherPhoneIsLoggedOutOnPickingALineAndAskedToLogInAgain() {
        signUp("13800000005")
        val (activity, list) = openLineList()
        // The same account logs in on another phone, which ends this phone's session.
        var other: Result<*>? = null
        LoginRepository.doLogin(RequestHelper.buildCommonParams(activity).also {
            it["uuid"] = "other-phone"; it["username"] = "13800000005"; it["password"] = "secret1"
        }, activity).observeForever { other = it }
        idleUntil { other != null }
        assertTrue(other!!.isSuccess)

        list.row(2).performClick()
        val fm = activity.lineViewPagerAdapter.listFragment!!.childFragmentManager
        idleUntil { fm.findFragmentByTag("ConnectDialogFragment") != null }
        (fm.findFragmentByTag("ConnectDialogFragment") as CommonDialogFragment).dialog!!
            .findViewById<TextView>(R.id.tv_confirm).performClick()
        idleUntil { fm.findFragmentByTag("KickedDialogFragment") != null }
        assertEquals("", MmkvDataManager.getUserToken())
        (fm.findFragmentByTag("KickedDialogFragment") as CommonDialogFragment).dialog!!
            .findViewById<TextView>(R.id.tv_confirm).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRecreatedLineScreenIsTheLoadingHandlerOfTheModelsKeptAcrossIt() {
        val controller = Robolectric.buildActivity(LineNodeActivity::class.java).setup()
        idleUntil { controller.get().lineViewPagerAdapter.listFragment?.view != null }
        controller.recreate()
        val activity = controller.get()
        idleUntil { activity.supportFragmentManager.fragments.filterIsInstance<LineListFragment>().any { it.view != null } }
        val list = activity.supportFragmentManager.fragments.filterIsInstance<LineListFragment>().single()
        // The models (kept, not built anew) show their loading dialog on the screen that is there now.
        assertSame(activity, ViewModelProvider(activity)[LineNodeViewModel::class.java].loadingHandler)
        assertSame(activity, ViewModelProvider(list)[LineNodeViewModel::class.java].loadingHandler)
    }

    @Test
    fun autoMatchRowReturnsWithTriggerSpeedTest() {
        val (activity, list) = openLineList()
        list.row(0).performClick()
        assertTrue(activity.isFinishing)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("trigger_speed_test", false))
        assertTrue(MmkvDataManager.userMmkv!!.decodeBool("AUTO_SELECT_ROUTE", false))
    }

    /** Starts performSpeedTestFlow over the cached lines; the outcome (the node picked, or the error) lands in the array. */
    private fun startSpeedTest(lines: LineInfo.Result): Array<Any?> {
        MmkvDataManager.lineInfoMmkv!!.encode("LINE_INFO_LIST", lines)
        val outcome = arrayOfNulls<Any>(1)
        SpeedTestManager.shared.performSpeedTestFlow(YunbaoApplication.application, object : SpeedTestManager.SpeedTestCallback {
            override fun onSpeedTestStart() {}
            override fun onSpeedTestProgress(progressPercent: Int) {}
            override fun onSpeedTestComplete(fastestLine: SpeedTestManager.LineNodeData?) { outcome[0] = fastestLine }
            override fun onSpeedTestFailed(error: String) { outcome[0] = error }
        })
        return outcome
    }

    /** Runs performSpeedTestFlow over the cached lines and returns the node it picked (null: failed). */
    private fun speedTest(lines: LineInfo.Result): SpeedTestManager.LineNodeData? {
        val outcome = startSpeedTest(lines)
        idleUntil { outcome[0] != null }
        return outcome[0] as? SpeedTestManager.LineNodeData
    }

    private fun backendLines() = Gson().fromJson("{\"vip\":${backend.data["lines"]}}", LineInfo.Result::class.java)

    @Test
    fun speedTestPicksTheFastestAnsweringNode_andKeepsItThreeDays() {
        // Line 1's node answers late: its port is freed in the data and re-opened here with a full
        // accept queue that is only served after 2 s. Line 2's node does not answer at all.
        val data = JsonParser.parseReader(StubBackend.findDataFile().reader()).asJsonObject
        data["lines"].asJsonArray[0].asJsonObject["linelist"].asJsonArray[0].asJsonObject.addProperty("port_closed", true)
        backend.stop()
        serve(StubBackend(File.createTempFile("data", ".json").apply { writeText(data.toString()) }))
        val slow = ServerSocket().apply { bind(InetSocketAddress("127.0.0.1", backend.nodePort(1)!!), 1) }
        val fillers = List(2) { Socket("127.0.0.1", slow.localPort) }
        thread(isDaemon = true) { Thread.sleep(2000); runCatching { while (true) slow.accept() } }

        val fastest = speedTest(backendLines())!!
        assertEquals("3", fastest.lineId)
        assertEquals(103, fastest.nodeId)
        assertEquals(103, MmkvDataManager.encryptedStore.getInt("FASTEST_NODE_ID", 0))

        // Within 3 days the cached node is reused without measuring again.
        val cached = speedTest(backendLines())!!
        assertEquals("-1" to 103, cached.lineId to cached.nodeId)
        slow.close()
        fillers.forEach { it.close() }
    }

    @Test
    fun speedTestTimingOutWhileMeasuringPicksTheFastestNodeMeasuredSoFar() {
        // Tokyo 02's node (its port is free: the data closes it) takes connections and never answers:
        // the port is re-opened here with a full accept queue that is never served.
        val hanging = ServerSocket().apply { bind(InetSocketAddress("127.0.0.1", backend.nodePort(2)!!), 1) }
        val fillers = List(2) { Socket("127.0.0.1", hanging.localPort) }
        // Tokyo 01 answers, then Tokyo 02 is measured until the 45 s total has run out. The main
        // looper's clock stands still, so the measurement keeps its whole budget of real time.
        val outcome = startSpeedTest(LineInfo.Result(backendLines().vip.take(1)))
        repeat(700) { if (outcome[0] == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) } }
        assertEquals(101, (outcome[0] as? SpeedTestManager.LineNodeData)?.nodeId)
        hanging.close()
        fillers.forEach { it.close() }
    }

    @Test
    fun aStoppedSpeedTestThatEndsLateLeavesTheNextOneToReport() {
        // Two API servers that take the app's requests and answer none until they close: the first
        // test's node requests wait on one, the second test's on the other.
        val gates = List(2) { ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")) }
        ApiProvider.setActiveUrls(listOf("http://127.0.0.1:${gates[0].localPort}"))
        startSpeedTest(backendLines())
        Thread.sleep(500)
        SpeedTestManager.shared.stopSpeedTestIfRunning()
        ApiProvider.setActiveUrls(listOf("http://127.0.0.1:${gates[1].localPort}"))
        val next = startSpeedTest(backendLines())
        Thread.sleep(500)
        // The stopped test ends while the next one still waits; then the next one fails to get its nodes.
        gates[0].close()
        Thread.sleep(1000)
        gates[1].close()
        idleUntil { next[0] != null }
        assertTrue(next[0] is String)
    }

    @Test
    fun speedTestFailsWhenNoNodeAnswers() {
        val onlyClosed = backendLines().vip.take(1).map { it.copy(linelist = it.linelist.filter { l -> l.id == 2 }) }
        assertNull(speedTest(LineInfo.Result(onlyClosed)))
        assertEquals(0L, MmkvDataManager.encryptedStore.getLong("FASTEST_NODE_CACHE_TIME", 0L))
    }
}
