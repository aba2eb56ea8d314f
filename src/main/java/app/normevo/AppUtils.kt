/*
 * Collects app-wide helpers: a registration dialog whose four text fields are prefilled from
 * default shared preferences, string escaping driven by parallel character and replacement tables,
 * device identifiers drawn from telephony, network hardware addresses or build properties and
 * shortened with MD5, installed-package checks, asset reading and copying built on readFully,
 * preference reads, a backward cost sum over a route cost list, and coroutine thread-context
 * bookkeeping keyed by Symbol sentinels. The only shared mutable state is dialogTextView, which
 * createNvDialog sets, and newApiFlag, which getDeviceId sets. The asset and preference helpers
 * need the application context getter to return non-null.
 */
@file:JvmName("AppUtils")

package app.normevo

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import btools.router.r_2
import de.dortetia.aftrack.AFTrack
import de.dortetia.aftrack.lite.R
import screen.ScreenOffset
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.math.BigInteger
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Collections
import app.ui.DialogClickHandler
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.internal.ThreadState
import kotlin.coroutines.CoroutineContext
import app.ui2.PermissionHelper
import app.ui2.SubmitClickListener
import util.StringUtils
import app.paths.AppPaths
import app.log.Log2
import app.gps.NoopCallback

val STATE_RESUME_TOKEN: Symbol = Symbol("RESUME_TOKEN")
val sCryptoUserNull: Symbol = Symbol("NULL")
/**
 * XML_ESCAPE_CHARS and XML_ESCAPE_CODES form one table: escapeChars replaces the char at index j
 * with the string at the same index j, so both arrays must keep the same length and order.
 */
val XML_ESCAPE_CHARS: CharArray = charArrayOf('&', '<', '>', '\'', '\"', '\t', '\n', '\r')
val XML_ESCAPE_CODES: Array<String> = arrayOf("&amp;", "&lt;", "&gt;", "&apos;", "&quot;", "&#x9;", "&#xA;", "&#xD;")
/**
 * Same parallel-index rule as the XML pair: a quote, double quote, backslash or slash is prefixed
 * with a backslash.
 */
val JAVASCRIPT_ESCAPE_CHARS: CharArray = charArrayOf('\'', '\"', '\\', '/')
val JAVASCRIPT_ESCAPE_CODES: Array<String> = arrayOf("\\\'", "\\\"", "\\\\", "\\/")
@JvmField val mbTilesSpec10: NoopCallback = NoopCallback(3)
@JvmField val mbTilesSpec11: NoopCallback = NoopCallback(4)
@JvmField val mbTilesSpec12: NoopCallback = NoopCallback(5)
val STATE_NONE: Symbol = Symbol("NONE")
val STATE_PENDING: Symbol = Symbol("PENDING")
/**
 * resumeValueOf returns this sentinel when a context has zero elements, and restoreThreadContext
 * takes it to mean there is nothing to restore.
 */
val sThreadLocalVAlue: Symbol = Symbol("NO_THREAD_ELEMENTS")
/**
 * Each createNvDialog call overwrites this with the textView1 of the newest dialog, so it always
 * points at the most recently built dialog.
 */
@JvmField var dialogTextView: TextView? = null
/**
 * getDeviceId sets this to false before the permission check on API 23 and above, and then to true
 * on every path before it returns.
 */
var newApiFlag: Boolean = false
// table of numeric id pairs
val RANGES: Array<ScreenOffset> = arrayOf(ScreenOffset(1115, 83), ScreenOffset(1137, 1642), ScreenOffset(1161, 57344), ScreenOffset(1161, 57347),
    ScreenOffset(1861, 4096), ScreenOffset(2118, 4352), ScreenOffset(2278, 21761), ScreenOffset(2301, 10), ScreenOffset(3053, 4352),
    ScreenOffset(3053, 4353), ScreenOffset(4047, 4099), ScreenOffset(4047, 4100), ScreenOffset(4047, 4102), ScreenOffset(4062, 51717),
    ScreenOffset(4262, 43558), ScreenOffset(4267, 4293), ScreenOffset(4277, 44144), ScreenOffset(4292, 3985), ScreenOffset(4292, 4353),
    ScreenOffset(4292, 5633), ScreenOffset(4292, 32778), ScreenOffset(4292, 32827), ScreenOffset(4292, 32836), ScreenOffset(4292, 32846),
    ScreenOffset(4292, 32851), ScreenOffset(4292, 32852), ScreenOffset(4292, 32870), ScreenOffset(4292, 32879),
    ScreenOffset(4292, 32890), ScreenOffset(4292, 32964), ScreenOffset(4292, 32970), ScreenOffset(4292, 32989),
    ScreenOffset(4292, 33014), ScreenOffset(4292, 33045), ScreenOffset(4292, 33085), ScreenOffset(4292, 33087),
    ScreenOffset(4292, 33098), ScreenOffset(4292, 33099), ScreenOffset(9221, 3), ScreenOffset(4292, 33110), ScreenOffset(4292, 33118),
    ScreenOffset(4292, 33119), ScreenOffset(4292, 33163), ScreenOffset(4292, 33183), ScreenOffset(4292, 33190),
    ScreenOffset(4292, 33193), ScreenOffset(4292, 33196), ScreenOffset(4292, 33197), ScreenOffset(4292, 33224),
    ScreenOffset(4292, 33250), ScreenOffset(4292, 33255), ScreenOffset(4292, 33256), ScreenOffset(4292, 33266),
    ScreenOffset(4292, 33304), ScreenOffset(4292, 33323), ScreenOffset(4292, 33387), ScreenOffset(4292, 33409),
    ScreenOffset(4292, 33427), ScreenOffset(4292, 33529), ScreenOffset(4292, 33601), ScreenOffset(4292, 33666),
    ScreenOffset(4292, 33704), ScreenOffset(4292, 33752), ScreenOffset(4292, 33809), ScreenOffset(4292, 33816),
    ScreenOffset(4292, 33902), ScreenOffset(4292, 33911), ScreenOffset(4292, 34282), ScreenOffset(4292, 34283),
    ScreenOffset(4292, 34296), ScreenOffset(4292, 34404), ScreenOffset(4292, 34405), ScreenOffset(4292, 34980),
    ScreenOffset(4292, 34981), ScreenOffset(4292, 60000), ScreenOffset(4292, 60001), ScreenOffset(4292, 60016),
    ScreenOffset(4292, 60032), ScreenOffset(4292, 60017), ScreenOffset(4292, 61441), ScreenOffset(4292, 61442),
    ScreenOffset(4292, 61443), ScreenOffset(4292, 61444), ScreenOffset(4293, 60001), ScreenOffset(4302, 60010),
    ScreenOffset(5037, 39321), ScreenOffset(5461, 4), ScreenOffset(5738, 513), ScreenOffset(5738, 769), ScreenOffset(5738, 771),
    ScreenOffset(5738, 772), ScreenOffset(5738, 773), ScreenOffset(5738, 1025), ScreenOffset(5738, 257), ScreenOffset(5846, 1),
    ScreenOffset(5852, 16), ScreenOffset(5852, 17), ScreenOffset(5852, 18), ScreenOffset(5852, 21), ScreenOffset(6056, 1),
    ScreenOffset(6056, 5), ScreenOffset(6132, 43690), ScreenOffset(6211, 512), ScreenOffset(6383, 57359), ScreenOffset(6875, 1),
    ScreenOffset(7139, 1958), ScreenOffset(7721, 258), ScreenOffset(7721, 1281), ScreenOffset(8121, 256), ScreenOffset(8121, 512),
    ScreenOffset(8121, 513), ScreenOffset(8121, 514), ScreenOffset(8121, 515), ScreenOffset(8121, 768), ScreenOffset(8121, 769),
    ScreenOffset(8121, 770), ScreenOffset(8121, 771), ScreenOffset(8121, 1024), ScreenOffset(8121, 1025), ScreenOffset(8121, 1026),
    ScreenOffset(8121, 1027), ScreenOffset(8121, 1028), ScreenOffset(8121, 1536), ScreenOffset(8121, 1537), ScreenOffset(8121, 1538),
    ScreenOffset(8121, 1792), ScreenOffset(8121, 1793), ScreenOffset(12693, 61840), ScreenOffset(12693, 62080),
    ScreenOffset(12693, 62081), ScreenOffset(16700, 38144))
/**
 * The context must be an Activity, because it is cast for setRequestedOrientation. The dialog is
 * returned unshown, so the caller must call show().
 */
fun createNvDialog(context: Context?): AlertDialog? {
    val oInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
    val dialogBuilder = AlertDialog.Builder(context)
    // Only ORIENTATION_PORTRAIT locks the activity to portrait. Every other value, including
    // undefined, locks it to landscape, which pins the activity to its current orientation family.
    val orientation = context.getResources().getConfiguration().orientation
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        (context as Activity?)!!.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    } else {
        (context as Activity?)!!.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
    }
    dialogBuilder.setTitle("NV-Digital")
    // The layout is inflated without a parent. setView then places it inside the dialog's own
    // container.
    val lay = oInflater!!.inflate(R.layout.dialog_normevo_entry, null)
    lay.setMinimumWidth(400)
    dialogBuilder.setView(lay)
    val editViewName = lay.findViewById<EditText>(R.id.name1_edit) as EditText?
    val editViewName2 = lay.findViewById<EditText>(R.id.name2_edit) as EditText?
    val editViewEMail = lay.findViewById<EditText>(R.id.mail_edit) as EditText?
    val editViewCdNo = lay.findViewById<EditText>(R.id.cd_edit) as EditText?
    dialogTextView = lay.findViewById<TextView>(R.id.textView1)
    // Each field is prefilled from its own preference key, and it shows an empty string when the
    // key has never been stored.
    editViewName!!.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("nvc_name1", ""))
    editViewName2!!.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("nvc_name2", ""))
    editViewEMail!!.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("nvc_mail", ""))
    editViewCdNo!!.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("nvc_cd", ""))
    // Both buttons use the same listener class with the same fields. Only the last argument
    // differs, 0 for button1 and 1 for button2.
    lay.findViewById<Button>(R.id.button1)!!.setOnClickListener(SubmitClickListener(editViewCdNo, context, editViewName, editViewName2, editViewEMail, 0))
    lay.findViewById<Button>(R.id.button2)!!.setOnClickListener(SubmitClickListener(editViewCdNo, context, editViewName, editViewName2, editViewEMail, 1))
    // The cancel handler gets the same four fields as the submit listeners, in name, name2, mail,
    // cd order, unlike the submit constructor, which takes cd first.
    dialogBuilder.setNegativeButton(R.string.cancel, DialogClickHandler(context, editViewName, editViewName2, editViewEMail, editViewCdNo))
    return dialogBuilder.create()
}

/**
 * Returns null when no handler is given. Otherwise the proxy implements only `type`, which must be
 * an interface, or Proxy.newProxyInstance throws IllegalArgumentException.
 */
fun <T> newProxy(type: Class<T>, aHandler: InvocationHandler?): T? {
    // the proxy is defined in the class loader of this file's classes
    return if (aHandler != null) type.cast(Proxy.newProxyInstance(object {}.javaClass.classLoader, arrayOf(type), aHandler)) else null
}

/**
 * Compares thread identity, so it is true only on the thread that owns the main Looper.
 */
fun isMainThread(): Boolean {
    return Looper.getMainLooper().getThread() === Thread.currentThread()
}

// replaces each char found in chars by the string at the same index in escaped
fun escapeChars(`string`: String?, chars: CharArray?, escaped: Array<String>?) : String? {
    // sb stays null until the first match. An input with no matching char is therefore returned as
    // the same instance, and on the first match the unmatched prefix [0, i) is copied in one step.
    // Example with the XML tables: "a<b" gives i=0 'a' with no match and nothing appended, i=1 '<'
    // matching j=1 so sb becomes "a&lt;", and i=2 'b' appended, which yields "a&lt;b".
    var sb: StringBuilder? = null
    `string`.let {
        var i = 0
        // A null string or a null chars array throws NullPointerException through !!. escaped is
        // dereferenced only when a match occurs.
        while (i < it!!.length) {
            val char = it.get(i)
            chars.let {
                var j = 0
                while (j < it!!.size) {
                    if (char == it.get(j)) {
                        if (sb == null) {
                            sb = StringBuilder(`string`!!.substring(0, i))
                        }
                        sb!!.append(escaped!!.get(j))
                        break
                    }
                    ++j
                }
                // j equals the array size only when the inner loop finished without a break, so
                // each unmatched char is appended once, and only after copying has started.
                if (sb != null && j == it!!.size) {
                    sb!!.append(char)
                }
            }
            ++i
        }
        return if (sb != null) sb.toString() else it
    }
}

/**
 * On API 23 and above this triggers the phone-state permission check, but the returned id never
 * depends on its outcome. Every path returns getBuildDeviceId().
 */
fun getDeviceId(context: Context?) : String? {
    if (Build.VERSION.SDK_INT >= 23) {
        newApiFlag = false
        PermissionHelper.checkPhoneStatePermission(context)
    }
    newApiFlag = true
    return getBuildDeviceId()
}

// "35" followed by one digit per build property (its length modulo 10)
fun getBuildDeviceId(): String {
    // Gives 2 + 13 = 15 digits. A property of length 7 contributes "7", and one of length 12
    // contributes "2".
    return "35" + (Build.BOARD.length % 10) + (Build.BRAND.length % 10) + (Build.CPU_ABI.length % 10) + (Build.DEVICE.length % 10) + (Build.DISPLAY.length % 10) + (Build.HOST.length % 10) + (Build.ID.length % 10) + (Build.MANUFACTURER.length % 10) + (Build.MODEL.length % 10) + (Build.PRODUCT.length % 10) + (Build.TAGS.length % 10) + (Build.TYPE.length % 10) + (Build.USER.length % 10)
}

/**
 * Priority order: the id stored in nv-old-id.txt is returned as read, otherwise the telephony id,
 * then the Wi-Fi MAC, then the eth0 hardware address, then build-property digits; everything
 * except the stored id is then shortened through MD5. If the file exists but is empty or
 * unreadable, no fallback runs and the empty string is hashed.
 */
fun getHashedDeviceId(context: Context?): String? {
    var oResult = ""
    val oFile = File(StringUtils.concat(StringBuilder(), AppPaths.dataDir, "nv-old-id.txt"))
    if (oFile.exists()) {
        try {
            var fr = BufferedReader(FileReader(oFile))
            // use closes the reader after the first line is read. The later close() calls act on
            // an already closed BufferedReader, which does nothing.
            val line = fr.use { it.readLine() }
            if (line == null) {
                fr.close()
            } else {
                oResult = line.trim().toString()
                fr.close()
                // a stored id is returned without hashing
                return oResult
            }
        } catch (e: IOException) {
        }
    } else {
        var tManager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        if (tManager!=null) {
            try {
                // The telephony id is rejected when it is null, fifteen zeros, or contains
                // "12345678". A SecurityException or any other throw from the manager leaves the
                // result empty, so the next source is tried.
                if (tManager.getDeviceId() != null && !tManager.getDeviceId().equals("000000000000000") && !tManager.getDeviceId().contains("12345678")) oResult = tManager.getDeviceId()
                else oResult = ""
            } catch (e: Exception) {
                oResult = ""
            }

        } else oResult = ""

        if (oResult.length<=0) {
            var wifiManager = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager?
            if (wifiManager != null && wifiManager.getConnectionInfo().getMacAddress() != null) oResult = wifiManager.getConnectionInfo().getMacAddress() else oResult = ""
            // Colons are stripped so the MAC becomes plain hex, for example "AA:BB:CC" becomes
            // "AABBCC".
            oResult = oResult.replace(":", "")
        }
        if (oResult.length<=0) {
            try {
                // Only an interface named eth0, ignoring case, is used. If its hardware address is
                // null, the loop stops and the result stays empty.
                for (intf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!intf.getName().equals("eth0", ignoreCase = true)) continue
                    val mac = intf.getHardwareAddress() ?: break
                    val buf = StringBuilder()
                    // %02X on a Byte prints its unsigned value, so the bytes 0x00, 0x1A, 0xFF give
                    // "00:1A:FF:". The trailing colon is removed next, and the colons are stripped
                    // after the loop, which gives "001AFF".
                    for (idx in mac.indices) buf.append(String.format("%02X:", mac[idx]))
                    if (buf.length > 0) buf.deleteCharAt(buf.length - 1)
                    oResult = buf.toString()
                    break
                }
            } catch (e: Exception) { oResult = "" }
            oResult = oResult.replace(":", "")
        }
        // The last fallback uses seven digits, each a build property length modulo 10. This is a
        // shorter set than getBuildDeviceId uses and has no "35" prefix.
        if (oResult.length<=0) oResult = "" + (Build.BOARD.length % 10) + (Build.BRAND.length % 10) + (Build.CPU_ABI.length % 10) + (Build.DEVICE.length % 10) + (Build.MANUFACTURER.length % 10) + (Build.MODEL.length % 10) + (Build.PRODUCT.length % 10)

    }

    try {
        val md = MessageDigest.getInstance("MD5")
        md.reset()

        md.update(oResult.toByteArray(charset("UTF-8")))
        // Signum 1 keeps the number non-negative. toString(16) drops leading zero nibbles, so a
        // digest starting 0a1b... yields a string starting "a1b", and the first 8 of those chars
        // are kept. If MD5 or UTF-8 is unavailable, the raw unhashed id is returned.
        oResult = BigInteger(1, md.digest()).toString(16).substring(0, 8)
    } catch (e: NoSuchAlgorithmException) {
    } catch (e: UnsupportedEncodingException) {
    }

    return oResult
}

fun isAppInstalled(context: Context?, aPackageName: String?): Boolean {
    // On API 30 (R) and above, the installed-applications list is scanned for an exact name match,
    // and the result covers only packages visible to the app under the platform's
    // package-visibility rules. Any exception is logged and yields false, and a null name matches
    // nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        try {
            val packages = context!!.getPackageManager().getInstalledApplications(0)
            for (packageInfo in packages) {
                if (packageInfo.packageName.equals(aPackageName)) {
                    return true
                }
            }
            return false
        } catch (e: ActivityNotFoundException) {
            Log2.error("AFTrack-Lite", "Error " + e.getLocalizedMessage())
        } catch (e: Exception) {
            Log2.error("AFTrack-Lite", "Error " + e.getLocalizedMessage())
        }
        return false;
    } else {
        try {
            // Below API 30, lookup succeeds only if the package exists and throws
            // NameNotFoundException otherwise. A null name throws NullPointerException through !!,
            // which is not caught.
            context!!.getPackageManager().getPackageInfo(aPackageName!!, PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }
}

fun readAssetText (aFileName: String?): String? {
    val appContext : Context? = AFTrack.getAppContext()
    var oResult : String?
    val buffer : ByteArray
    var istream : InputStream?
    try {
        istream = appContext!!.assets.open(aFileName!!)
        // The buffer size is taken from available(), and readFully then fills it. Bytes are
        // decoded with the platform default charset, and any IOException yields "" instead of
        // null.
        val size = istream.available()
        buffer = ByteArray(size)
        istream.use { readFully(it, buffer) }
        istream.close()
        oResult = String(buffer)
    } catch (e : IOException) {
        e.printStackTrace()
        oResult = ""
    }
    return oResult!!
}

/**
 * One read may return fewer bytes than asked, so the loop repeats until the buffer is full or EOF
 * is reached. Example: for a 10-byte buffer, reads returning 6 and then 4 give n=6 and then n=10,
 * and the loop stops. An early EOF leaves the tail zero-filled.
 */
private fun readFully(istream: InputStream, buffer: ByteArray) {
    var n = 0
    while (n < buffer.size) {
        val r = istream.read(buffer, n, buffer.size - n)
        if (r < 0) break
        n += r
    }
}

// Both read the default shared preferences of the app context.
fun getBooleanPreference(key: String?, defValue: Boolean): Boolean {
    return PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getBoolean(key, defValue)
}

fun getStringPreference(key: String?, defValue: String?): String? {
    return PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).getString(key, defValue)
}

fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    // Returns without action when oldState is the sentinel that resumeValueOf gives for a context
    // with no elements.
    if (oldState !== sThreadLocalVAlue) {
        if (oldState is ThreadState) {
            val it: ThreadState = oldState
            val index = it.elements.size - 1
            if (index >= 0) {
                val elem = it.elements.get(index)
                throw NullPointerException()
            }
        } else {
            val findOne = context.fold<CoroutineContext.Element?>(null) { prev, upper -> prev ?: upper }
            if (findOne != null) {
                StringUtils.castFailed(findOne)
                throw NullPointerException()
            } else {
                throw NullPointerException("null cannot be cast to non-null type kotlinx.coroutines.ThreadContextElement<kotlin.Any?>")
            }
        }
    }
}

fun copyAsset(aAssetName: String?, toFileName: String?) {
    val appContext : Context? = AFTrack.getAppContext()
    val buffer : ByteArray
    var istream : InputStream?
    var fop : FileOutputStream?
    try {
        // Reads the asset the same way readAssetText does, then writes the whole buffer to
        // toFileName, which creates or truncates that file.
        istream = appContext!!.assets.open(aAssetName!!)
        val size = istream.available()
        buffer = ByteArray(size)
        istream.use { readFully(it, buffer) }
        istream.close()

        fop = FileOutputStream(File(toFileName!!))
        fop.use { it.write(buffer) }
        fop.close()
    } catch (e : IOException) {
        // Failures are only printed, so a caller cannot tell whether the copy happened, and a
        // write that fails midway can leave a partial file.
        e.printStackTrace()
    }

}

/**
 * Walks backward from aCurrStart toward index 0, adding each entry's f.l to the cost and f.a to a
 * running distance. It stops at index 0, once the distance reaches 2.0, or at an entry whose k is
 * already set. Each summed entry gets k set, so later calls stop where this one began. Example: a
 * values 0.8, 0.9 and 0.5 at indices 5, 4 and 3 give running distances 0.8, 1.7 and 2.2, so three
 * entries are summed. A negative start returns 0.
 */
fun sumLeadingCosts(aCostList: ArrayList<*>?, aCurrStart: Int): Float {
    var i: Int
    var sumCost = 0.0f
    var sumCrookDist = 0.0
    i = aCurrStart
    while (i >= 0 && sumCrookDist < 2.0) {
        val cr = aCostList!!.get(i) as r_2
        if (cr.k) {
            break
        }
        val seg = cr.f
        sumCost += seg.l
        val crookDist = seg.a
        sumCrookDist += crookDist
        cr.k = true
        i--
    }
    return sumCost
}

/**
 * Counts context elements by folding, so a context holding a Job and a dispatcher yields 2.
 */
fun initialResumeValue(context: CoroutineContext): Any {
    return context.fold(0) { result, upperContext -> result + 1 } as Int
}

/**
 * A null value is replaced by the element count. A count of 0 returns the sentinel, and a non-Int
 * value reports a cast failure and throws. Otherwise a ThreadState sized by the count is returned,
 * and the fold hands that state through unchanged.
 */
fun resumeValueOf(context: CoroutineContext, value: Any?): Any {
    var value = value
    if (value == null) value = initialResumeValue(context)
    if (value === 0) return sThreadLocalVAlue
    if (value !is Int) {
        StringUtils.castFailed(value)
        throw NullPointerException()
    }
    return context.fold(ThreadState(context, (value as Int).toInt())) {
        oldState, upperContext -> oldState as ThreadState } as Any
}
