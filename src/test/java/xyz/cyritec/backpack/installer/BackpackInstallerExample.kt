/*
 * Runs a script of bridge calls against the installer module under Robolectric, playing both the
 * JavaScript side and the device. ReactHost dispatches each call line by reflection. Device lines
 * go to Device, which fakes user and system actions on the shadow package manager. DeviceSession
 * records every committed install session in a shared list, and Device.result answers the newest
 * one through its status receiver. awaitUntil pumps the main looper, so each line finishes before
 * the next one runs.
 */
package xyz.cyritec.backpack.installer

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

/**
 * Plays React Native's part for the module under Robolectric, the Android host. Each line of the
 * file given by -Dcalls=FILE is one call as JavaScript makes it (`sha256 /some/path`), or a
 * `device ...` line that plays the device where Robolectric doesn't. Run it with
 * `mvn -B test -Dtest=BackpackInstallerExample -Dcalls=FILE`.
 */
@RunWith(RobolectricTestRunner::class)
class BackpackInstallerExample {
  @Test
  fun run() {
    val calls = File(System.getProperty("calls") ?: error("give the calls file: -Dcalls=FILE"))
    val host = ReactHost()
    // Words are split on spaces, so an argument such as a path can't contain one. Blank lines and
    // lines starting with # are skipped.
    for (line in calls.readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      val words = line.split(" ").filter { it.isNotEmpty() }
      if (words[0] == "device") Device.play(words.drop(1)) else host.call(words[0], words.drop(1))
    }
  }
}

/** A promise as the bridge hands one to a @ReactMethod: prints and keeps how it settled. */
class Call(private val method: String) : PromiseImpl(null, null) {
  /**
   * Volatile so that a settle made on another thread is seen by awaitUntil's polling.
   */
  @Volatile var settled: String? = null

  override fun resolve(value: Any?) = settle("resolved $value")

  // Every other reject overload of PromiseImpl ends here.
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
    settle("rejected $code: $message")

  private fun settle(how: String) {
    println("$method -> $how")
    settled = how
  }
}

/** React Native's side: the context, the module from its package, and calls by method name. */
class ReactHost {
  val context = BridgeReactContext(RuntimeEnvironment.getApplication())
  val module = BackpackInstallerPackage().createNativeModules(context)
    .single { it.name == "BackpackInstaller" } as BackpackInstallerModule

  /** Invokes the @ReactMethod [method] as the bridge does; waits for it to settle, or an install to commit. */
  fun call(method: String, args: List<String>): Call {
    // Looks among the public methods carrying @ReactMethod for one with this name. single() throws
    // if none or more than one matches, so overloaded bridge methods can't be called this way.
    val target = module.javaClass.methods
      .single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    val promise = Call(method)
    val commits = DeviceSession.committed.size
    // Every script word is passed as a String, with the promise last. This works only for methods
    // whose parameters are strings followed by the promise; invoke throws on any other arity or
    // type.
    target.invoke(module, *args.toTypedArray(), promise)
    // An install settles only when a later result line answers it. It therefore counts as done
    // once its session is committed, and the returned promise may still be open.
    awaitUntil { promise.settled != null || (method == "install" && DeviceSession.committed.size > commits) }
    return promise
  }
}

/** Runs the main looper, so broadcasts arrive, until [done] holds. */
fun awaitUntil(done: () -> Boolean) {
  val end = System.currentTimeMillis() + 20_000
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (done()) break
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(2)
  }
  shadowOf(Looper.getMainLooper()).idle()
}

/** The device's package installer keeps what a session writes and who hears its answer. */
@Implements(PackageInstaller.Session::class)
class DeviceSession : ShadowPackageInstaller.ShadowSession() {
  class Committed(val sessionId: Int, val apk: ByteArray, val statusReceiver: IntentSender)

  /**
   * openWrite returns this one buffer for every name and offset, so everything written to a
   * session is concatenated in call order.
   */
  private val written = ByteArrayOutputStream()

  @Implementation
  override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

  @Implementation
  override fun commit(statusReceiver: IntentSender) {
    val id = ReflectionHelpers.getField<Int>(this, "sessionId")
    committed += Committed(id, written.toByteArray(), statusReceiver)
    super.commit(statusReceiver)
  }

  /**
   * Static, so it outlives a single test or host. Callers compare its size or take last() rather
   * than expecting it to be empty.
   */
  companion object {
    val committed = java.util.concurrent.CopyOnWriteArrayList<Committed>()
  }
}

/** What the user and the system do on a device; Robolectric does the rest. */
object Device {
  private val app get() = RuntimeEnvironment.getApplication()
  private val pm get() = shadowOf(app.packageManager)

  /**
   * words[0] picks the action. For "result", an integer status is followed by the remaining words
   * joined into the message, or null if there are none: "result 1 bad apk" gives status 1 and
   * message "bad apk".
   */
  fun play(words: List<String>) {
    when (words[0]) {
      "allow-installs" -> pm.setCanRequestPackageInstalls(true)
      "result" -> result(words[1].toInt(), words.drop(2).joinToString(" ").ifEmpty { null })
      "launcher" -> launcher(words[1])
      "signer" -> signer(words[1], File(words[2]).readBytes())
      else -> error("unknown device line: $words")
    }
  }

  /** The installer answers the newest committed session; on success that session's APK is installed. */
  fun result(status: Int, message: String?, sessionId: Int? = null) {
    // Always answers the newest commit. sessionId only changes the id written into the answer,
    // which lets a test send an answer naming another session.
    val session = DeviceSession.committed.last()
    if (status == PackageInstaller.STATUS_SUCCESS) {
      // getPackageArchiveInfo takes a path, so the bytes are parsed from a temporary copy; !!
      // fails the call if they aren't a readable APK.
      val apk = File.createTempFile("session", ".apk").apply { writeBytes(session.apk) }
      val info = app.packageManager.getPackageArchiveInfo(apk.path, 0)!!
      apk.delete()
      pm.installPackage(info)
      pm.setInstallSourceInfo(info.packageName, app.packageName, app.packageName)
    }
    val answer = Intent()
      .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId ?: session.sessionId)
      .putExtra(PackageInstaller.EXTRA_STATUS, status)
      .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
    // Only a pending-user-action answer carries an intent to start, and the parked-confirmation
    // test sees that intent started.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      answer.putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
    }
    // Sent to the receiver the module gave at commit, then the looper is idled so the answer is
    // delivered before result returns.
    session.statusReceiver.sendIntent(app, 0, answer, null, null)
    shadowOf(Looper.getMainLooper()).idle()
  }

  fun launcher(pkg: String) {
    val activity = ComponentName(pkg, "$pkg.MainActivity")
    pm.addActivityIfNotPresent(activity)
    pm.addIntentFilterForActivity(
      activity,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    )
  }

  /** Signs an APK file, or an installed package, with the DER certificate [der]. */
  fun signer(apkOrPackage: String, der: ByteArray) {
    // A path naming an existing file is treated as an APK. Anything else is taken as an installed
    // package name, which getPackageInfo must find.
    val isFile = File(apkOrPackage).isFile
    val info = if (isFile) app.packageManager.getPackageArchiveInfo(apkOrPackage, 0)!!
    else app.packageManager.getPackageInfo(apkOrPackage, 0)
    @Suppress("DEPRECATION")
    info.signatures = arrayOf(Signature(der))
    // An APK's signed info is stored against its path, so later archive lookups of that path
    // return it. A package is reinstalled with the new signatures.
    if (isFile) pm.setPackageArchiveInfo(apkOrPackage, info) else pm.installPackage(info)
  }
}
