package xyz.cyritec.backpack.installer

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * React Native module "BackpackInstaller": installs APKs through a PackageInstaller session.
 * install(path, packageName) streams the APK into a session and commits it with a broadcast
 * IntentSender; the promise resolves "installed" or "cancelled", or rejects with
 * "install_<status>". When the system asks for user confirmation, the confirm intent is
 * parked under the package name so JS can re-fire it (reconfirm), drop it (abandon) or
 * list it (awaitingInstalls).
 *
 * Also: signer certificate SHA-256 of installed packages and APK files, streaming sha256
 * of a file, decryption of Backpack-encrypted files, file/tree deletion, launch and uninstall.
 */
class BackpackInstallerModule(private val rc: ReactApplicationContext) :
  ReactContextBaseJavaModule(rc) {

  override fun getName() = "BackpackInstaller"

  @ReactMethod
  fun canInstall(promise: Promise) {
    // Below API 26 there is no per-app install grant to check, so this is always true.
    val ok = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
      rc.packageManager.canRequestPackageInstalls()
    promise.resolve(ok)
  }

  @ReactMethod
  fun openInstallSettings(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
        data = Uri.parse("package:${rc.packageName}")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      rc.startActivity(intent)
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("settings", t.message ?: "failed")
    }
  }

  @ReactMethod
  fun installedVersion(pkg: String, promise: Promise) {
    try {
      val info = rc.packageManager.getPackageInfo(pkg, 0)
      val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
      // Sent as a Double, which is exact for version codes up to 2^53.
      promise.resolve(code.toDouble())
    } catch (t: Throwable) {
      // -1 means not installed or unreadable.
      promise.resolve(-1.0)
    }
  }

  @ReactMethod
  fun launch(pkg: String, promise: Promise) {
    val intent = rc.packageManager.getLaunchIntentForPackage(pkg)
    // Null when the package is absent or has no launcher activity.
    if (intent == null) {
      promise.resolve(false)
      return
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    rc.startActivity(intent)
    promise.resolve(true)
  }

  /** SHA-256 hex of a file, streamed (background thread). */
  @ReactMethod
  fun sha256(path: String, promise: Promise) {
    Thread {
      try {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        java.io.FileInputStream(java.io.File(path)).use { ins ->
          val buf = ByteArray(1 shl 16)
          var n: Int
          // A read of 0 just loops again. Only -1 ends the stream.
          while (ins.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        // Lowercase hex, two digits per byte, 64 characters.
        promise.resolve(md.digest().joinToString("") { "%02x".format(it) })
      } catch (t: Throwable) { promise.reject("sha256", t.message ?: "failed") }
    }.start()
  }

  /** File delete; resolves whether the file was deleted. */
  @ReactMethod
  fun deleteFile(path: String, promise: Promise) {
    // False when the file is missing or is a non-empty directory.
    promise.resolve(java.io.File(path).delete())
  }

  /**
   * Decrypts a Backpack-encrypted (`BPE1`) file chunk by chunk, straight to disk, on a
   * background thread.
   *
   * Writes to `<dst>.part` and renames into place on success; on any failure the
   * partial is deleted. Resolves with the plaintext byte count.
   *
   * Framing: header = "BPE1" magic (4) | uint32 BE chunk size (4, must be 1 MiB) |
   * 8-byte IV prefix; each chunk = AES-256-GCM with a 12-byte IV = 8-byte prefix +
   * uint32 BE index, AAD = one byte (1 for the final chunk, else 0). The final chunk
   * may be shorter but must be at least 16 bytes (the GCM tag). `keyB64u` is the
   * base64url file key.
   */
  @ReactMethod
  fun decryptFile(src: String, dst: String, keyB64u: String, promise: Promise) {
    Thread {
      val dstFile = java.io.File(dst)
      val partFile = java.io.File("$dst.part")
      try {
        val key = android.util.Base64.decode(
          keyB64u, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or
            android.util.Base64.NO_WRAP
        )
        // A 32-byte key selects AES-256. A shorter or longer decode is rejected before any output
        // file is created.
        if (key.size != 32) throw IllegalArgumentException("bad file key")
        val aes = javax.crypto.spec.SecretKeySpec(key, "AES")
        val total = java.io.File(src).length()
        val GCM_TAG = 16
        val plainBytes = java.io.FileInputStream(java.io.File(src)).buffered(1 shl 16).use { input ->
          val header = ByteArray(16)
          if (readFully(input, header) != 16 ||
            String(header, 0, 4, Charsets.US_ASCII) != "BPE1"
          ) {
            throw IllegalArgumentException("not a Backpack encrypted file")
          }
          val chunkSize =
            ((header[4].toInt() and 0xff) shl 24) or ((header[5].toInt() and 0xff) shl 16) or
              ((header[6].toInt() and 0xff) shl 8) or (header[7].toInt() and 0xff)
          // Only 1 MiB is accepted, so a sign bit in the parsed value never matters.
          if (chunkSize != 1 shl 20) throw IllegalArgumentException("unexpected chunk size $chunkSize")
          val ivPre = header.copyOfRange(8, 16)

          val chunk = ByteArray(chunkSize + GCM_TAG) // a full encrypted chunk
          // Offsets start after the 16-byte header. ctLen is derived from the file length, not
          // from the stream.
          var pos = 16L // file offset, for truncation detection
          var index = 0
          var sawFinal = false
          var written = 0L
          java.io.FileOutputStream(partFile).buffered(1 shl 16).use { out ->
            while (pos < total) {
              val ctLen = minOf((chunkSize + GCM_TAG).toLong(), total - pos).toInt()
              // A tail under 16 bytes cannot even hold the GCM tag.
              if (ctLen < GCM_TAG) throw IllegalArgumentException("truncated chunk")
              if (readFully(input, chunk, ctLen) != ctLen) throw IllegalArgumentException("short read")
              pos += ctLen
              // A chunk is final only when it ends exactly at end of file. With 1 MiB chunks, a
              // file of 16 + 1048592 + 100 bytes gives one full chunk, then a final chunk of 100
              // bytes (84 plaintext). A file ending on a chunk boundary makes that full chunk the
              // final one.
              val isFinal = pos == total
              val iv = ByteArray(12)
              ivPre.copyInto(iv)
              // The big-endian chunk index fills IV bytes 8..11, so chunks that are swapped or
              // repeated fail the tag check.
              iv[8] = (index ushr 24).toByte(); iv[9] = (index ushr 16).toByte()
              iv[10] = (index ushr 8).toByte(); iv[11] = index.toByte()
              val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
              cipher.init(
                javax.crypto.Cipher.DECRYPT_MODE, aes,
                javax.crypto.spec.GCMParameterSpec(128, iv)
              )
              // The final flag is authenticated, so a file cut at a chunk boundary fails here: its
              // new last chunk was sealed with AAD 0, not 1.
              cipher.updateAAD(byteArrayOf(if (isFinal) 1.toByte() else 0.toByte()))
              val plain = try {
                cipher.doFinal(chunk, 0, ctLen)
              } catch (e: javax.crypto.AEADBadTagException) {
                // GCM refuses to emit a wrong-key/tampered/truncated chunk — the
                // framing IS the integrity. Surface it as a clean decrypt failure.
                throw IllegalStateException(
                  "chunk $index can't be decrypted (wrong key, damaged or truncated)"
                )
              }
              out.write(plain)
              written += plain.size
              if (isFinal) { sawFinal = true; break }
              index++
            }
          }
          // A header-only file (total == 16) never enters the loop and ends here.
          if (!sawFinal) throw IllegalArgumentException("truncated: no last chunk")
          written
        }
        // Output only appears under dst after every chunk has verified. A failed rename falls to
        // the catch, which removes the .part file.
        if (!partFile.renameTo(dstFile)) throw IllegalStateException("could not move the decrypted file into place")
        // Plaintext length goes back as a Double because the bridge has no long type.
        promise.resolve(plainBytes.toDouble())
      } catch (t: Throwable) {
        partFile.delete()
        promise.reject("decrypt", t.message ?: "failed")
      }
    }.start()
  }

  /** read(2) may return short; fill `buf` up to `len` bytes or EOF → bytes read. */
  private fun readFully(input: java.io.InputStream, buf: ByteArray, len: Int = buf.size): Int {
    var off = 0
    while (off < len) {
      val n = input.read(buf, off, len - off)
      // A short return means end of stream, never a partial chunk that could still grow.
      if (n < 0) break
      off += n
    }
    return off
  }

  private fun certHex(sig: android.content.pm.Signature): String {
    val digest = java.security.MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
    return digest.joinToString("") { "%02x".format(it) }
  }

  /** Unique signer certificate SHA-256 hexes of a package (empty if null). */
  private fun signersOf(pi: android.content.pm.PackageInfo?): List<String> {
    pi ?: return emptyList()
    val hashes = linkedSetOf<String>()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val signingInfo = pi.signingInfo
      if (signingInfo != null) {
        val sigs: Array<android.content.pm.Signature>? =
          if (signingInfo.hasMultipleSigners()) {
            signingInfo.apkContentsSigners
          } else {
            signingInfo.signingCertificateHistory
          }
        sigs?.forEach { hashes.add(certHex(it)) }
      }
    }
    // Legacy signatures are merged in. The linked set drops duplicates and keeps the first-seen
    // order.
    pi.signatures?.forEach { hashes.add(certHex(it)) }
    return hashes.toList()
  }

  private val sigFlags: Int
    @Suppress("DEPRECATION")
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      PackageManager.GET_SIGNATURES
    }

  /** Unique signer certificate SHA-256 hexes of an APK file (empty on parse failure). */
  @ReactMethod
  fun apkSigners(path: String, promise: Promise) {
    Thread {
      try {
        val pi = rc.packageManager.getPackageArchiveInfo(path, sigFlags)
        // archive info comes without source paths; point them at the APK
        val ai = pi?.applicationInfo
        if (ai != null) {
          ai.sourceDir = path
          ai.publicSourceDir = path
        }
        promise.resolve(org.json.JSONArray(signersOf(pi)).toString())
      } catch (t: Throwable) {
        promise.reject("apk_signers", t.message ?: "failed")
      }
    }.start()
  }

  /** {packageName, versionCode} from an APK file; rejects if Android can't parse it. */
  @ReactMethod
  fun apkInfo(path: String, promise: Promise) {
    Thread {
      try {
        val pi = rc.packageManager.getPackageArchiveInfo(path, 0)
          ?: throw IllegalArgumentException("not an APK Android can read")
        val code =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode
          } else {
            @Suppress("DEPRECATION") pi.versionCode.toLong()
          }
        promise.resolve(
          org.json.JSONObject()
            .put("packageName", pi.packageName)
            .put("versionCode", code)
            .toString()
        )
      } catch (t: Throwable) {
        promise.reject("apk_info", t.message ?: "failed")
      }
    }.start()
  }

  /** Unique signer certificate SHA-256 hexes of an installed package (empty if absent). */
  @ReactMethod
  fun installedSigners(pkg: String, promise: Promise) {
    try {
      val pi = rc.packageManager.getPackageInfo(pkg, sigFlags)
      promise.resolve(org.json.JSONArray(signersOf(pi)).toString())
    } catch (t: Throwable) {
      promise.resolve("[]")
    }
  }

  /** Opens the system uninstall dialog for [pkg]. */
  @ReactMethod
  fun uninstall(pkg: String, promise: Promise) {
    try {
      val intent =
        Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:$pkg")).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
      rc.startActivity(intent)
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("uninstall", t.message ?: "failed")
    }
  }

  /**
   * Package that installed [pkg]; "" when unknown or absent. API 30+ uses
   * InstallSourceInfo.installingPackageName; getInstallerPackageName covers API <30.
   */
  @ReactMethod
  fun installerOf(pkg: String, promise: Promise) {
    try {
      val installer =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          rc.packageManager.getInstallSourceInfo(pkg).installingPackageName
        } else {
          @Suppress("DEPRECATION") rc.packageManager.getInstallerPackageName(pkg)
        }
      promise.resolve(installer ?: "")
    } catch (_: Throwable) {
      // An unknown package throws and maps to "".
      promise.resolve("")
    }
  }

  /** Recursive delete of a directory tree, on a background thread. */
  @ReactMethod
  fun deleteTree(path: String, promise: Promise) {
    Thread {
      try {
        // False if any entry could not be removed. Earlier deletions are not undone.
        promise.resolve(java.io.File(path).deleteRecursively())
      } catch (t: Throwable) {
        promise.resolve(false)
      }
    }.start()
  }

  /** Packages with a prompt currently waiting on a user tap (JSON array). */
  @ReactMethod
  fun awaitingInstalls(promise: Promise) {
    promise.resolve(org.json.JSONArray(awaiting.keys.toList()).toString())
  }

  /** Re-launch the confirm dialog for a parked install. */
  @ReactMethod
  fun reconfirm(pkg: String, promise: Promise) {
    val entry = awaiting[pkg]
    val confirm = entry?.confirm
    if (confirm == null) {
      promise.resolve(false)
      return
    }
    try {
      // A copy is started so the parked intent stays unchanged and can be re-fired again. The
      // entry is kept.
      rc.startActivity(Intent(confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.resolve(false)
    }
  }

  /** Abandon a parked session and resolve the waiting promise as cancelled. */
  @ReactMethod
  fun abandon(pkg: String, promise: Promise) {
    // Removing first means a second abandon for the same pkg resolves false.
    val entry = awaiting.remove(pkg)
    if (entry == null) {
      promise.resolve(false)
      return
    }
    try {
      // Abandon and unregister failures are ignored; the session may already be finished or gone.
      rc.packageManager.packageInstaller.abandonSession(entry.sessionId)
    } catch (_: Throwable) {}
    try {
      rc.unregisterReceiver(entry.receiver)
    } catch (_: Throwable) {}
    // This settles the original install promise, not this call's.
    entry.promise.resolve("cancelled")
    promise.resolve(true)
  }

  @ReactMethod
  fun install(path: String, pkg: String, promise: Promise) {
    Thread {
      var sessionId = -1
      try {
        val file = java.io.File(path)
        val pi = rc.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          val installer = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              rc.packageManager.getInstallSourceInfo(pkg).installingPackageName
            } else {
              @Suppress("DEPRECATION") rc.packageManager.getInstallerPackageName(pkg)
            }
          } catch (_: Throwable) { null }
          // On API 31+, the prompt is skipped only when this app is the recorded installer of pkg.
          // A package that is not installed throws, gives null, and so requires user action.
          params.setRequireUserAction(
            if (installer == rc.packageName) {
              PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
            } else {
              PackageInstaller.SessionParams.USER_ACTION_REQUIRED
            }
          )
        }
        sessionId = pi.createSession(params)
        // A random action per call gives each install its own receiver. The session-id check below
        // also filters stray broadcasts.
        val action = "${rc.packageName}.INSTALL_STATUS.${java.util.UUID.randomUUID()}"

        pi.openSession(sessionId).use { session ->
          java.io.FileInputStream(file).use { ins ->
            session.openWrite("base.apk", 0, file.length()).use { out ->
              ins.copyTo(out, 1 shl 16)
              // Data is flushed to disk before commit reads it.
              session.fsync(out)
            }
          }

          // The receiver is registered before commit so the status broadcast cannot arrive
          // unheard.
          val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
              if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId) return
              when (
                val status = intent.getIntExtra(
                  PackageInstaller.EXTRA_STATUS,
                  PackageInstaller.STATUS_FAILURE
                )
              ) {
                PackageInstaller.STATUS_SUCCESS -> {
                  done(ctx)
                  promise.resolve("installed")
                }
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                  // The system may refuse to start the confirm dialog from a
                  // non-activity context; park it so the user can re-fire by tap.
                  val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                  } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                  }
                  confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                  // The receiver stays registered and the promise stays pending; a later status or
                  // abandon settles both. A second pending install of the same pkg overwrites this
                  // entry.
                  awaiting[pkg] = Awaiting(sessionId, confirm, promise, this)
                  if (confirm != null) rc.startActivity(confirm)
                }
                PackageInstaller.STATUS_FAILURE_ABORTED -> {
                  done(ctx)
                  promise.resolve("cancelled")
                }
                else -> {
                  done(ctx)
                  promise.reject(
                    "install_$status",
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                      ?: "install failed ($status)"
                  )
                }
              }
            }

            fun done(ctx: Context) {
              // Removal is by package name, so it drops whichever entry is parked for pkg.
              awaiting.remove(pkg)
              try {
                ctx.unregisterReceiver(this)
              } catch (_: Throwable) {}
            }
          }

          val filter = IntentFilter(action)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Since the broadcast is also pinned to this package via setPackage, only this app can
            // deliver it.
            rc.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
          } else {
            rc.registerReceiver(receiver, filter)
          }

          val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              // On API 31+ the system must add status and session extras to this intent, which
              // requires a mutable PendingIntent.
              PendingIntent.FLAG_MUTABLE
            } else {
              0
            })
          val statusIntent = PendingIntent.getBroadcast(
            rc,
            sessionId,
            Intent(action).setPackage(rc.packageName),
            flags
          )
          session.commit(statusIntent.intentSender)
        }
      } catch (t: Throwable) {
        // A session that failed before or at commit is abandoned so the system drops its storage.
        if (sessionId != -1) {
          try {
            rc.packageManager.packageInstaller.abandonSession(sessionId)
          } catch (_: Throwable) {}
        }
        promise.reject("install", t.message ?: "install failed")
      }
    }.start()
  }

  /**
   * Holds everything abandon needs to tear down a parked install.
   */
  private class Awaiting(
    val sessionId: Int,
    val confirm: Intent?,
    val promise: Promise,
    val receiver: BroadcastReceiver,
  )

  /**
   * Keyed by package name, so at most one prompt per package is parked. Broadcast callbacks and
   * bridge calls touch it from different threads.
   */
  private val awaiting = java.util.concurrent.ConcurrentHashMap<String, Awaiting>()
}
