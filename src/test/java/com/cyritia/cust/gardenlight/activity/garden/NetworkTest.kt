/*
 * Robolectric tests of the Network screen, which lists, creates, switches, shares, syncs,
 * downloads, renames and deletes mesh networks through the Manager singleton and the cloud server
 * from CloudTest. open builds the screen into the lateinit screen field and waits for rows, and
 * sheet opens a row's edit dialog, from which each action is clicked. call turns a callback-based
 * Manager cloud call into a blocking one, so the tests can set up accounts and remote copies
 * before the screen opens. Several tests log out and log in as a second account, to check the
 * rules that depend on who owns a network.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import com.cyritia.cust.gardenlight.Lights
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.TestApp.await
import com.cyritia.cust.gardenlight.fragment.MeshTargets
import com.cyritia.cust.gardenlight.utils.UiUtils
import com.oe.luckysdk.framework.CBS
import com.oe.luckysdk.framework.Manager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Network screen's jobs, against the cloud stand-in and the mesh stand-in. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest : CloudTest() {
    /**
     * screen is set only by open, so rows and str fail if they run before it.
     */
    private val m = Manager.inst()
    private lateinit var screen: Network

    @Test
    fun createNetwork() {
        open()
        screen.findViewById<View>(R.id.tv_create).performClick()
        // Idling shows the create dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.edit).setText("Patio")
        d.findViewById<View>(R.id.confirm).performClick()
        // row waits until the new name is listed, then the network must also be current.
        row("Patio")
        assertEquals("Patio", m.currNetInfo.network)
        assertEquals(str(R.string.operation_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun useAnotherShowsItsDevices() {
        // lit is the network holding the light; Garden is expected to show no devices until that
        // network is chosen again.
        val lit = m.currNetInfo.network
        val light = Lights.add(0x7802)
        m.createNetwork("Dark")
        val garden = Robolectric.buildActivity(Garden::class.java).setup().get()
        // The device list is the MeshTargets fragment of type 0; its root view is the
        // RecyclerView.
        val devices = garden.supportFragmentManager.fragments.first { it is MeshTargets && it.type == 0 }.view as RecyclerView
        await("the empty list") { devices.adapter!!.itemCount == 0 }
        open()
        sheet(lit).findViewById<View>(R.id.use).performClick()
        assertEquals(lit, m.currNetInfo.network)
        // Choosing a network both makes it current and records it in the config preferences under
        // the key last.
        assertEquals(lit, UiUtils.getSharedPreferences("config", "last", ""))
        await("the light in the list") { devices.adapter!!.itemCount == 1 }
        // The light's deviceId must come back as the shortId of the first device.
        assertEquals(light.deviceId, m.devices[0].shortId)
    }

    @Test
    fun shareUploadsAndShowsQr() {
        // login registers the account first, so a fresh address works.
        login("share@example.com")
        open()
        val net = m.currNetInfo.network
        sheet(net).findViewById<View>(R.id.rl_share).performClick()
        await("the QR sheet") { ShadowDialog.getLatestDialog().findViewById<View>(R.id.qr_image) != null }
        val qr = ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.qr_image).drawable as BitmapDrawable
        // The QR bitmap is 256 dp wide, converted to pixels.
        assertEquals(UiUtils.dp2px(256f), qr.bitmap.width)
        // Sharing also uploads the network to the account's cloud list.
        assertTrue(remote("share@example.com").contains(net))
    }

    @Test
    fun syncUploadsChangedOwnNetwork() {
        login("sync@example.com")
        // Adding a group changes the network, so the sync has something to upload.
        m.addGroup("Porch")
        open()
        val net = m.currNetInfo.network
        sheet(net).findViewById<View>(R.id.rl_sync).performClick()
        await("the upload") { remote("sync@example.com").contains(net) }
        await("the toast") { ShadowToast.getTextOfLatestToast() == str(R.string.operation_success) }
    }

    @Test
    fun downloadAnotherAccountsSharedNetwork() {
        login("owner@example.com")
        m.createNetwork("Shared")
        // call blocks until the upload has answered, so the cloud copy exists before logout.
        call<String> { m.uploadNetwork("owner@example.com", m.passwordSig, "Shared", it) }
        m.logout()
        login("guest@example.com")
        m.createNetwork("Mine")
        // The owner's local copy is removed, so the screen can only offer Shared for download,
        // hence the down_and_use label.
        m.removeLocalNetConfig("owner@example.com", "Shared")
        open()
        val use = sheet("Shared").findViewById<TextView>(R.id.use)
        assertEquals(str(R.string.down_and_use), use.text)
        use.performClick()
        await("the download") { m.currNetInfo.network == "Shared" }
        assertTrue(m.existLocal("owner@example.com", "Shared"))
        // For a signed-in account, the last key is the account followed by last.
        assertEquals("Shared", UiUtils.getSharedPreferences("config", "guest@example.comlast", ""))
        await("the toast") { ShadowToast.getTextOfLatestToast() == str(R.string.operation_success) }
    }

    @Test
    fun autoSyncDownloadsWithoutSwitching() {
        login("lender@example.com")
        m.createNetwork("Lent")
        call<String> { m.uploadNetwork("lender@example.com", m.passwordSig, "Lent", it) }
        m.logout()
        login("borrower@example.com")
        m.createNetwork("Own")
        var downloaded = false
        // The listener turns the flag on when a network named Lent is created, and the OR keeps it
        // on after later events.
        m.listeners.addLsnr(object : Manager.ManagerLsnr() {
            override fun onNetworkCreate(info: Manager.NetworkInfo) {
                downloaded = downloaded || info.network == "Lent"
            }
        })
        // Once the wait ends, the current network must still be Own, so the download did not
        // switch networks.
        Thread.sleep(60_000) // the SDK syncs a minute after the last change
        await("the auto download") { downloaded }
        assertEquals("Own", m.currNetInfo.network)
    }

    @Test
    fun rename() {
        open()
        val old = m.currNetInfo.network
        sheet(old).findViewById<View>(R.id.rl_modify_name).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // edit searches the dialog's view tree for the first EditText, so no view id is needed.
        edit(d.window!!.decorView)!!.setText("Backyard")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        row("Backyard")
        assertEquals("Backyard", m.currNetInfo.network)
        assertEquals(str(R.string.operation_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyOwnerSharesOrRenames() {
        login("mine@example.com")
        val net = m.currNetInfo.network
        val sig = m.passwordSig
        m.logout()
        login("other@example.com")
        m.createNetwork("Theirs")
        open()
        for (id in intArrayOf(R.id.rl_share, R.id.rl_modify_name)) {
            // The sheet is reopened for each action, because the refusal closes it: the newest
            // dialog must be that sheet, no longer showing.
            val sheet = sheet(net)
            sheet.findViewById<View>(id).performClick()
            await("the refusal") { ShadowToast.getTextOfLatestToast() == str(R.string.admin_permission_req) }
            assertTrue(ShadowDialog.getLatestDialog() === sheet && !sheet.isShowing)
            ShadowToast.reset()
        }
        // sig was kept from before logout, so the first account's cloud list can still be read;
        // the share attempt must not have uploaded net.
        assertFalse(remote("mine@example.com", sig).contains(net))
    }

    @Test
    fun deleteLocalAndRemoteOnly() {
        login("del@example.com")
        val home = m.currNetInfo.network
        // Away ends up only in the cloud after its local copy is deleted, and Spare stays as a
        // network the deletes must not touch.
        m.createNetwork("Away")
        call<String> { m.uploadNetwork("del@example.com", m.passwordSig, "Away", it) }
        m.createNetwork("Spare")
        m.delLocalNetwork("del@example.com", m.passwordSig, "Away")
        open()
        delete(home)
        await("the local delete") { gone(home) }
        assertFalse(m.existLocal("del@example.com", home))
        delete("Away")
        // Deleting a cloud-only network removes it from the account's cloud list as well as from
        // the screen.
        await("the remote delete") { gone("Away") && !remote("del@example.com").contains("Away") }
        assertEquals(str(R.string.delete_success), ShadowToast.getTextOfLatestToast())
        row("Spare")
    }

    @Test
    fun onlyNetworkOfGroupStays() {
        open()
        val net = m.currNetInfo.network
        sheet(net).findViewById<View>(R.id.rl_delete).performClick()
        // With a single network, delete is refused with only_one_net, and no confirmation dialog
        // may be showing.
        await("the toast") { ShadowToast.getTextOfLatestToast() == str(R.string.only_one_net) }
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog && ShadowDialog.getLatestDialog().isShowing)
        assertTrue(m.existLocal(m.account, net))
        row(net)
    }

    private fun open() {
        screen = Robolectric.buildActivity(Network::class.java).setup().get()
        await("the list") { rows().isNotEmpty() }
    }

    /**
     * Keeps only laid-out children that have tv_name, so rows scrolled out of view are not
     * counted.
     */
    private fun rows(): List<View> {
        val list = screen.findViewById<ExpandableListView>(R.id.elv_network)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.tv_name) != null }
    }

    private fun row(name: String): View {
        var found: View? = null
        // found is assigned inside the wait, so the row that met the condition is the one
        // returned.
        await("the row $name") {
            found = rows().firstOrNull { it.findViewById<TextView>(R.id.tv_name).text == name }
            found != null
        }
        return found!!
    }

    /**
     * True when no listed row has the name, and also when the list is empty.
     */
    private fun gone(name: String) = rows().none { it.findViewById<TextView>(R.id.tv_name).text == name }

    /** Opens the edit sheet of a row. */
    private fun sheet(name: String): Dialog {
        // Asserting rl_delete confirms that the newest dialog is the edit sheet and not another
        // dialog.
        row(name).findViewById<View>(R.id.tv_edit).performClick()
        return ShadowDialog.getLatestDialog().also { assertNotNull(it.findViewById(R.id.rl_delete)) }
    }

    private fun delete(name: String) {
        // The positive button of the following AlertDialog confirms the deletion.
        sheet(name).findViewById<View>(R.id.rl_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun str(id: Int) = screen.getString(id)

    private fun login(acc: String) {
        // The register result is ignored, so the account may already exist; only the login must
        // return 0.
        call<Int> { m.register(acc, "secret1", it) }
        assertEquals(0, call<Int> { m.login(acc, "secret1", it) })
    }

    /**
     * Defaults to the current account's signature, so callers pass sig only for another account.
     */
    private fun remote(acc: String, sig: String = m.passwordSig) =
            call<List<Manager.NetworkInfo>> { m.getNetworkList(acc, sig, it) }.map { it.network }

    private fun edit(v: View): EditText? = v as? EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }

    /** Makes a cloud call and waits for its answer. */
    private fun <T> call(c: (CBS.ProcCB1<T>) -> Unit): T {
        // got holds the code and the value; only the value is returned, through an unchecked cast,
        // and the code is dropped.
        var got: Array<Any?>? = null
        c(CBS.ProcCB1 { code, _, v -> got = arrayOf(code, v) })
        await("the cloud") { got != null }
        @Suppress("UNCHECKED_CAST")
        return got!![1] as T
    }
}
