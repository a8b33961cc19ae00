/*
 * Checks the installer module's bridge methods end to end under Robolectric. It calls them through
 * ReactHost and compares how each promise settled, as printed text. Package state is staged on the
 * shadow package manager and files in a temporary folder, while installs are answered through
 * Device.result. Numbers come back as doubles and lists as JSON strings, which is why expectations
 * read like "resolved 42.0". bpe1 builds encrypted inputs in the layout the decrypt tests need.
 */
package xyz.cyritec.backpack.installer

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class BackpackInstallerModuleTest {
  @get:Rule val tmp = TemporaryFolder()

  /**
   * JUnit makes a new instance per test, so each test gets a fresh host and module;
   * DeviceSession.committed is still shared.
   */
  private val host = ReactHost()
  private val app = RuntimeEnvironment.getApplication()
  private val pm get() = shadowOf(app.packageManager)
  /**
   * Fixed bytes used as certificate contents; only their SHA-256 is compared.
   */
  private val cert = byteArrayOf(0x30, 0x03, 0x02, 0x01, 0x07)
  private val key = ByteArray(32) { it.toByte() }
  private val apk = "src/test/resources/hello.apk"

  /**
   * Yields the printed settlement, or null while the promise is still open.
   */
  private fun call(method: String, vararg args: String) = host.call(method, args.toList()).settled

  /**
   * Lowercase hex SHA-256, the form in which signers are reported.
   */
  private fun hex(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private fun install(pkg: String, setUp: PackageInfo.() -> Unit = {}) =
    pm.installPackage(PackageInfo().apply { packageName = pkg; setUp() })

  /** Encrypts [plain] as the module's comment frames BPE1: 1 MiB chunks, the last with AAD 1. */
  private fun bpe1(plain: ByteArray): ByteArray {
    // Layout: a 16-byte header ("BPE1", the big-endian chunk size, an 8-byte nonce prefix), then
    // each chunk as ciphertext plus a 16-byte tag.
    val size = 1 shl 20
    val prefix = ByteArray(8) { (it + 100).toByte() }
    val out = ByteArrayOutputStream()
    out.write("BPE1".toByteArray() + ByteBuffer.allocate(4).putInt(size).array() + prefix)
    // Ceiling division: 1 MiB + 100 bytes gives (1048676 + 1048575) / 1048576 = 2 chunks, the
    // second holding 100 bytes.
    val chunks = (plain.size + size - 1) / size
    for (i in 0 until chunks) {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // The 12-byte nonce is the prefix followed by the big-endian chunk index, so no two chunks
      // share one.
      val iv = prefix + ByteBuffer.allocate(4).putInt(i).array()
      cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
      // The AAD byte marks the last chunk, so dropping trailing chunks changes what the new final
      // chunk must authenticate against.
      cipher.updateAAD(byteArrayOf(if (i == chunks - 1) 1 else 0))
      out.write(cipher.doFinal(plain, i * size, minOf(size, plain.size - i * size)))
    }
    return out.toByteArray()
  }

  private fun b64u(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

  @Test
  fun installPermission() {
    assertEquals("resolved false", call("canInstall"))
    pm.setCanRequestPackageInstalls(true)
    assertEquals("resolved true", call("canInstall"))

    assertEquals("resolved true", call("openInstallSettings"))
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
    assertEquals("package:${app.packageName}", opened.dataString)
  }

  @Test
  fun installedApps() {
    install("com.example.app") { longVersionCode = 42; signatures = arrayOf(Signature(cert)) }
    pm.setInstallSourceInfo("com.example.app", "com.example.store", "com.example.store")

    assertEquals("resolved 42.0", call("installedVersion", "com.example.app"))
    // Absent packages settle normally rather than rejecting: -1 as the version, an empty list, and
    // an empty installer name.
    assertEquals("resolved -1.0", call("installedVersion", "com.example.absent"))
    assertEquals("resolved [\"${hex(cert)}\"]", call("installedSigners", "com.example.app"))
    assertEquals("resolved []", call("installedSigners", "com.example.absent"))
    assertEquals("resolved com.example.store", call("installerOf", "com.example.app"))
    assertEquals("resolved ", call("installerOf", "com.example.absent"))
  }

  @Test
  fun signersAreUniqueAcrossSigningInfoAndLegacySignatures() {
    val other = byteArrayOf(0x30, 0x03, 0x02, 0x01, 0x09)
    // One certificate sits in both signingInfo and the legacy array. It is expected once, ahead of
    // the legacy-only one.
    val signing = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(cert))) }
    install("com.example.app") { signingInfo = signing; signatures = arrayOf(Signature(other), Signature(cert)) }

    assertEquals("resolved [\"${hex(cert)}\",\"${hex(other)}\"]", call("installedSigners", "com.example.app"))
  }

  @Test
  fun apkFiles() {
    assertEquals("resolved {\"packageName\":\"com.example.hello\",\"versionCode\":7}", call("apkInfo", apk))
    // A fresh temporary file is empty, so Android can't read it as an APK.
    assertEquals("rejected apk_info: not an APK Android can read", call("apkInfo", tmp.newFile().path))

    Device.signer(apk, cert)
    assertEquals("resolved [\"${hex(cert)}\"]", call("apkSigners", apk))
  }

  @Test
  fun sha256OfAFile() {
    val file = tmp.newFile().apply { writeText("abc") }
    assertEquals(
      "resolved ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
      call("sha256", file.path)
    )
  }

  @Test
  fun decryptsAFileOfMoreThanOneChunk() {
    // Runs 100 bytes past one chunk, so decryption must cross a chunk boundary and finish on a
    // short final chunk.
    val plain = ByteArray((1 shl 20) + 100) { (it * 31).toByte() }
    val src = tmp.newFile().apply { writeBytes(bpe1(plain)) }
    val dst = File(tmp.root, "plain")

    assertEquals("resolved ${plain.size.toDouble()}", call("decryptFile", src.path, dst.path, b64u(key)))
    assertArrayEquals(plain, dst.readBytes())
  }

  @Test
  fun decryptRefusesBadFilesAndKeysLeavingNoOutput() {
    val good = bpe1(ByteArray((1 shl 20) + 100))
    // Header plus the first chunk and its tag, 16 + 1048576 + 16 bytes: the offset where the
    // second chunk would start.
    val fullChunkEnd = 16 + (1 shl 20) + 16
    val damaged = "decrypt: chunk 0 can't be decrypted (wrong key, damaged or truncated)"
    // In the 64 KiB case, the size field at offset 4 changes from 00 10 00 00 to 00 01 00 00,
    // which is 65536. Cutting at the boundary leaves chunk 0, sealed with AAD 0, as the last
    // chunk. The short-tail case leaves 10 bytes where a chunk needs at least 16.
    val cases = listOf(
      Triple("wrong key", good, b64u(ByteArray(32))) to damaged,
      Triple("short key", good, b64u(ByteArray(16))) to "decrypt: bad file key",
      Triple("bad magic", good.copyOf().also { it[0] = 'X'.code.toByte() }, b64u(key))
        to "decrypt: not a Backpack encrypted file",
      Triple("64 KiB chunks", good.copyOf().also { it[5] = 1; it[6] = 0 }, b64u(key))
        to "decrypt: unexpected chunk size 65536",
      Triple("cut at a chunk boundary", good.copyOf(fullChunkEnd), b64u(key)) to damaged,
      Triple("tail shorter than the tag", good.copyOf(fullChunkEnd + 10), b64u(key)) to "decrypt: truncated chunk",
    )
    for ((case, expected) in cases) {
      val (name, bytes, fileKey) = case
      val src = tmp.newFile().apply { writeBytes(bytes) }
      val dst = File(tmp.root, "plain")
      assertEquals(name, "rejected $expected", call("decryptFile", src.path, dst.path, fileKey))
      // Every failure must leave neither the destination nor its .part file behind.
      assertFalse(name, dst.exists())
      assertFalse(name, File("$dst.part").exists())
    }
  }

  @Test
  fun deletesFilesAndTrees() {
    val file = tmp.newFile()
    val tree = tmp.newFolder("tree")
    File(tree, "sub").mkdir()
    File(tree, "sub/leaf").writeText("x")

    assertEquals("resolved true", call("deleteFile", file.path))
    assertFalse(file.exists())
    assertEquals("resolved true", call("deleteTree", tree.path))
    assertFalse(tree.exists())
  }

  @Test
  fun launchStartsTheLauncherActivityInANewTask() {
    install("com.example.app")
    // With no launcher activity, launch settles false rather than rejecting.
    assertEquals("resolved false", call("launch", "com.example.app"))

    Device.launcher("com.example.app")
    assertEquals("resolved true", call("launch", "com.example.app"))
    val started = shadowOf(app).nextStartedActivity
    assertEquals("com.example.app", started.component?.packageName)
    // The start comes from an application context rather than an activity, so it must carry
    // FLAG_ACTIVITY_NEW_TASK.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun uninstallOpensTheSystemDialog() {
    // Resolves true once the system dialog is started, even though the package isn't installed.
    assertEquals("resolved true", call("uninstall", "com.example.app"))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, started.action)
    assertEquals("package:com.example.app", started.dataString)
  }

  @Test
  fun installSettlesWithTheInstallersAnswer() {
    // An APK that can't be read fails the install and leaves no session with the system.
    assertTrue(call("install", "missing.apk", "com.example.hello")!!.startsWith("rejected install: "))
    // A failed read must not leave a session open with the system.
    assertEquals(0, app.packageManager.packageInstaller.allSessions.size)

    val installed = host.call("install", listOf(apk, "com.example.hello"))
    val session = DeviceSession.committed.last()
    assertArrayEquals(File(apk).readBytes(), session.apk)
    // An answer for another session is not this install's.
    Device.result(PackageInstaller.STATUS_SUCCESS, null, sessionId = session.sessionId + 1)
    assertNull(installed.settled)
    // Device.result also installs the committed APK, then the promise resolves "installed".
    Device.result(PackageInstaller.STATUS_SUCCESS, null)
    assertEquals("resolved installed", installed.settled)

    val aborted = host.call("install", listOf(apk, "com.example.hello"))
    Device.result(PackageInstaller.STATUS_FAILURE_ABORTED, null)
    assertEquals("resolved cancelled", aborted.settled)

    val failed = host.call("install", listOf(apk, "com.example.hello"))
    Device.result(PackageInstaller.STATUS_FAILURE_INVALID, "INSTALL_FAILED_INVALID_APK")
    // The rejection code is install_ followed by the status value, with the status message as its
    // text.
    assertEquals("rejected install_4: INSTALL_FAILED_INVALID_APK", failed.settled)
  }

  @Test
  fun parkedConfirmationCanBeListedRefiredAndAbandoned() {
    val install = host.call("install", listOf(apk, "com.example.hello"))
    // Pending user action starts the confirmation activity and leaves the install promise open.
    Device.result(PackageInstaller.STATUS_PENDING_USER_ACTION, null)
    val confirm = shadowOf(app).nextStartedActivity
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.action)
    assertNull(install.settled)

    // The parked install is listed by package name, and reconfirm starts the same confirmation
    // again.
    assertEquals("resolved [\"com.example.hello\"]", call("awaitingInstalls"))
    assertEquals("resolved true", call("reconfirm", "com.example.hello"))
    assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)

    // Abandoning settles the parked promise as cancelled; a second abandon finds nothing and
    // resolves false.
    assertEquals("resolved true", call("abandon", "com.example.hello"))
    assertEquals("resolved cancelled", install.settled)
    assertEquals("resolved false", call("abandon", "com.example.hello"))
  }
}
