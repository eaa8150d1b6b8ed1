/*
 * Static helpers in one companion: precondition checks that throw with messages built by Guava's
 * Strings.lenientFormat, integer rounding, duration encoding into a tagged Long, reduce and filter
 * over script arrays, and thin Okio, OkHttp, LiveData and WorkManager adapters. startVpnConnection
 * is the one flow with side effects: it pulls repositories from the Koin global context, fills and
 * validates the selected config, marks a connection pending, logs a summary, enqueues workers and
 * starts the launcher for the config's mode. badPositionIndex supplies messages to the position
 * checks, and durationOfInt defers large units to durationOfLong, which ends in encodeNanos or
 * encodeMillis.
 */
package app.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.text.Spanned
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import account.UserAccount
import cdn.LocalCdnRepository
import configuration.LocalConfigRepository
import app.defaults.DefaultsRepository
import app.log.LogRepository
import app.config.ConfigModel
import app.text.LocalTextRepository
import app.text.AppUtils
import app.tunnel.EngineStarter
import app.tunnel.TunnelRequest
import com.google.common.base.Strings
import com.hysteria.service.HysteriaService
import com.quatanix.framework.worker.DeviceRegistrationWorker
import com.quatanix.framework.worker.FcmTokenSyncWorker
import com.velrifen.service.VpnServiceManager
import com.quatanix.framework.service.LimiterAndroidService
import com.google.android.gms.internal.measurement.ScriptArguments
import com.google.android.gms.internal.measurement.ScriptArray
import com.google.android.gms.internal.measurement.ScriptCallback
import com.google.android.gms.internal.measurement.ScriptFailure
import com.google.android.gms.internal.measurement.ScriptFunction
import com.google.android.gms.internal.measurement.ScriptNumber
import com.google.android.gms.internal.measurement.ScriptScope
import com.google.android.gms.internal.measurement.ScriptValue
import java.io.IOException
import java.math.RoundingMode
import java.net.Socket
import java.util.Arrays
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.abs
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit
import kotlinx.coroutines.flow.Flow
import model.ConfigMap
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.Sink
import okio.Source
import okio.buffer as okioBuffer
import okio.sink
import okio.source
import org.koin.core.context.GlobalContext

abstract class AppHelpers {

    companion object {
        /**
         * Returns a copy of the response whose body is an empty Buffer that still reports the
         * original content type and length, so headers survive but reading the body yields no
         * bytes. The !! throws NullPointerException for a response without a body.
         */
        @JvmStatic
        fun stripBody(response: Response): Response {
            val builder = response.newBuilder()
            val body = response.body!!
            builder.body(Buffer().asResponseBody(body.contentType(), body.contentLength()))
            return builder.build()
        }

        /**
         * Units up to SECONDS are converted straight to nanoseconds, since any Int count of them
         * fits in a Long of nanoseconds; 5 SECONDS becomes 5_000_000_000 ns and encodes to
         * 10_000_000_000. Larger units go through the range check in durationOfLong.
         */
        @JvmStatic
        fun durationOfInt(value: Int, unit: DurationUnit): Long {
            return if (unit.compareTo(DurationUnit.SECONDS) <= 0) {
                encodeNanos(DurationUnit.NANOSECONDS.toTimeUnit().convert(value.toLong(), unit.toTimeUnit()))
            } else {
                durationOfLong(value.toLong(), unit)
            }
        }

        /**
         * limit is the nanosecond bound expressed in the caller's unit, so a value inside plus or
         * minus limit is stored exactly as nanoseconds; anything beyond is converted to
         * milliseconds and clamped before encoding, trading precision for range.
         */
        @JvmStatic
        fun durationOfLong(value: Long, unit: DurationUnit): Long {
            val nanos = DurationUnit.NANOSECONDS
            val limit = unit.toTimeUnit().convert(4611686018426999999L, nanos.toTimeUnit())
            val range = -limit..limit

            return if (value in range) {
                val durationNs = nanos.toTimeUnit().convert(value, unit.toTimeUnit())
                encodeNanos(durationNs)
            } else {
                val durationMs = DurationUnit.MILLISECONDS.toTimeUnit().convert(value, unit.toTimeUnit())
                encodeMillis(durationMs.coerceIn(-4611686018427387903L, 4611686018427387903L))
            }
        }

        /**
         * Shifts left and sets the low bit, so the low bit of an encoded value tells milliseconds
         * (1) from nanoseconds (0): 3 ms encodes to 7.
         */
        @JvmStatic
        fun encodeMillis(value: Long): Long {
            return (value shl 1) + 1L
        }

        /**
         * Leaves the low bit 0 to mark nanoseconds: 250 ns encodes to 500.
         */
        @JvmStatic
        fun encodeNanos(value: Long): Long {
            return value shl 1
        }

        /**
         * Implements a script-level reduce: args holds the callback and an optional initial value,
         * both evaluated in scope, and forward picks left-to-right or right-to-left order. Without
         * an initial value the first visited element seeds the accumulator; an empty array without
         * one throws.
         */
        @JvmStatic
        fun reduceArray(
            array: ScriptArray,
            scope: ScriptScope,
            args: ArrayList<ScriptValue>,
            forward: Boolean
        ): ScriptValue? {
            var accumulator: ScriptValue?
            ScriptArguments.requireAtLeast("reduce", 1, args)
            ScriptArguments.requireAtMost("reduce", 2, args)
            val callbackArg = args[0]
            val callbackValue = scope.evaluator.evaluate(scope, callbackArg)

            if (callbackValue !is ScriptFunction) {
                throw IllegalArgumentException("Callback should be a method")
            }
            if (args.size == 2) {
                val initialArg = args[1]
                accumulator = scope.evaluator.evaluate(scope, initialArg)
                if (accumulator is ScriptFailure) {
                    throw IllegalArgumentException("Failed to parse initial value")
                }
            } else if (array.size() != 0) {
                accumulator = null
            } else {
                throw IllegalStateException("Empty array with no initial value error")
            }
            val size = array.size()
            // For size 3, forward walks 0 to 2 with step 1 and backward walks 2 to 0 with step -1;
            // the loop test (end - index) * step >= 0 covers both directions with one expression.
            var index = if (forward) 0 else size - 1
            val end = if (forward) size - 1 else 0
            val step = if (forward) 1 else -1
            // With no initial value the element at the start index becomes the accumulator and
            // iteration begins one step further, so for forward with size 3 the callback sees only
            // indices 1 and 2.
            if (accumulator == null) {
                accumulator = array.get(index)
                index += step
            }
            while ((end - index) * step >= 0) {
                // Indices where has() is false are skipped. The callback receives the accumulator,
                // the element, the index as a Double and the array.
                if (array.has(index)) {
                    val element = array.get(index)
                    val position = index.toDouble()
                    accumulator = callbackValue.call(scope, Arrays.asList(accumulator, element, ScriptNumber(position), array))
                    // A result of type ScriptFailure aborts the whole reduce.
                    if (accumulator is ScriptFailure) {
                        throw IllegalStateException("Reduce operation failed")
                    }
                }
                index += step
            }
            return accumulator
        }

        /**
         * Calls callback with (element, index, array) for each present index in the order
         * elementIndices yields. When stopValue is set, the first result whose boolean equals it
         * ends the loop before being stored; a null keepValue keeps every result, otherwise only
         * matching ones. The callback result, not the element, is stored at the element's original
         * index.
         */
        @JvmStatic
        fun filterArray(array: ScriptArray, scope: ScriptScope, callback: ScriptCallback, stopValue: Boolean?, keepValue: Boolean?): ScriptArray {
            val filtered = ScriptArray()
            val iterator = array.elementIndices()
            while (iterator.hasNext()) {
                val intValue = iterator.next()
                if (!array.has(intValue)) continue
                val element = array.get(intValue)
                val position = intValue.toDouble()
                val result = callback.call(scope, Arrays.asList(element, ScriptNumber(position), array))

                // Check break condition
                if (stopValue != null && result.toBoolean() == stopValue) break

                // Check include condition
                if (keepValue == null || result.toBoolean() == keepValue) {
                    filtered.set(intValue, result)
                }
            }
            return filtered
        }

        /**
         * Builds the message for a position index outside 0..size. A negative index is reported
         * first; otherwise the index is taken to exceed size, and a negative size throws instead.
         * Index 7, desc "index", size 5 gives "index (7) must not be greater than size (5)".
         */
        @JvmStatic
        fun badPositionIndex(index: Int, desc: String?, size: Int): String {
            return if (index < 0) {
                Strings.lenientFormat("%s (%s) must not be negative", desc, index)
            } else if (size >= 0) {
                Strings.lenientFormat("%s (%s) must not be greater than size (%s)", desc, index, size)
            } else {
                throw IllegalArgumentException("negative size: " + size)
            }
        }

        /**
         * The aliased import makes this call Okio's own buffer extension rather than this method,
         * so it does not recurse; the Sink version below works the same way.
         */
        @JvmStatic
        fun Source.buffer(): BufferedSource {
            return okioBuffer()
        }

        @JvmStatic
        fun Sink.buffer(): BufferedSink {
            return okioBuffer()
        }

        /**
         * The checkArgument and checkState variants only build a message when expression is false;
         * lenientFormat puts value into the template's %s, so "size %s" with 4 becomes "size 4".
         */
        @JvmStatic
        fun checkArgumentInt(value: Int, template: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(Strings.lenientFormat(template, value))
            }
        }

        @JvmStatic
        fun checkArgumentLong(value: Long, template: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(Strings.lenientFormat(template, value))
            }
        }

        @JvmStatic
        fun checkArgumentObject(value: Any?, template: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(Strings.lenientFormat(template, value))
            }
        }

        @JvmStatic
        fun checkArgumentMessage(errorMessage: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(errorMessage)
            }
        }

        @JvmStatic
        fun checkArgument(expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException()
            }
        }

        /**
         * Valid element indices are 0 until size, so index == size fails here while
         * checkPositionIndex accepts it. For a negative size with a non-negative index the message
         * builder throws IllegalArgumentException, which replaces the IndexOutOfBoundsException.
         */
        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            if (index < 0 || index >= size) {
                throw IndexOutOfBoundsException(
                    if (index < 0) {
                        Strings.lenientFormat("%s (%s) must not be negative", "index", index)
                    } else if (size < 0) {
                        throw IllegalArgumentException("negative size: " + size)
                    } else {
                        Strings.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size)
                    }
                )
            }
        }

        @JvmStatic
        fun checkNotNull(errorMessage: String?, reference: Any?) {
            if (reference == null) {
                throw NullPointerException(errorMessage)
            }
        }

        /**
         * Positions run from 0 to size inclusive: index 5 with size 5 passes, index 6 throws.
         */
        @JvmStatic
        fun checkPositionIndex(index: Int, size: Int) {
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException(badPositionIndex(index, "index", size))
            }
        }

        /**
         * Checks that start..end is a sub-range of 0..size. The message names the first bound
         * found out of range; only when both are in range but end precedes start is the ordering
         * reported, so start 4, end 2, size 5 gives "end index (2) must not be less than start
         * index (4)".
         */
        @JvmStatic
        fun checkPositionIndexes(start: Int, end: Int, size: Int) {
            val message: String
            if (start < 0 || end < start || end > size) {
                message = if (start < 0 || start > size) {
                    badPositionIndex(start, "start index", size)
                } else if (end < 0 || end > size) {
                    badPositionIndex(end, "end index", size)
                } else {
                    Strings.lenientFormat("end index (%s) must not be less than start index (%s)", end, start)
                }
                throw IndexOutOfBoundsException(message)
            }
        }

        @JvmStatic
        fun checkStateObject(value: Any?, template: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalStateException(Strings.lenientFormat(template, value))
            }
        }

        /**
         * A null message becomes the text "null" through toString.
         */
        @JvmStatic
        fun checkStateMessage(errorMessage: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalStateException(errorMessage.toString())
            }
        }

        /**
         * Divides rounding toward positive infinity; mode is fixed to CEILING, so the result comes
         * from the CEILING branch. sign is 1 when p and q share a sign and -1 otherwise, and the
         * truncated quotient is raised only when sign is positive and a remainder exists. 7/2: div
         * 3, rem 1, sign 1, result 4; -7/2: div -3, rem -1, sign -1, result -3.
         */
        @JvmStatic
        fun ceilDivide(p: Int, q: Int): Int {
            val mode = RoundingMode.CEILING
            if (q == 0) throw ArithmeticException("/ by zero")
            val div = p / q
            val rem = p - q * div
            if (rem == 0) return div
            val sign = ((p xor q) shr 31) or 1
            when (mode) {
                RoundingMode.UNNECESSARY -> {
                    if (rem == 0) return div
                    else throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
                }
                RoundingMode.DOWN -> {
                    return div
                }
                RoundingMode.FLOOR -> {
                    if (sign >= 0) {
                        return div
                    } else {
                        return div + sign
                    }
                }
                RoundingMode.UP -> return div + sign
                RoundingMode.CEILING -> if (sign > 0) {
                    return div + sign
                } else {
                    return div
                }
                RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                    val absRem = abs(rem)
                    val cmpRemToHalfDivisor = absRem - (abs(q) - absRem)
                    if (cmpRemToHalfDivisor == 0) {
                        return div
                    } else if (cmpRemToHalfDivisor < 0) {
                        return div
                    } else return div + sign
                }
                else -> throw AssertionError()
            }
        }

        /**
         * Calls setText only when the text would change. The same reference, null over empty text
         * or an equal Spanned return early; other sequences are compared character by character,
         * so a String and a StringBuilder holding the same characters count as unchanged.
         */
        @JvmStatic
        fun setTextIfChanged(textView: TextView, charSequence: CharSequence?) {
            val oldText = textView.text

            if (charSequence === oldText || charSequence == null && oldText.isEmpty()) {
                return
            }

            if (charSequence is Spanned) {
                if (charSequence == oldText) {
                    return
                }
            } else if ((charSequence == null) == (oldText == null)) {
                if (charSequence == null) {
                    return
                }
                if (charSequence.length == oldText.length &&
                    (0 until charSequence.length).all { charSequence[it] == oldText[it] }) {
                    return
                }
            }
            textView.setText(charSequence)
        }

        /**
         * Validates the selected config and starts the tunnel for its mode; each failed check
         * shows a message from the text repository, falling back to the built-in default when the
         * key is missing, and returns without starting anything.
         */
        @JvmStatic
        fun startVpnConnection(context: Context) {
            val configRepo = GlobalContext.get().get<LocalConfigRepository>()
            val cdnRepo = GlobalContext.get().get<LocalCdnRepository>()
            val stringsRepo = GlobalContext.get().get<LocalTextRepository>()
            val flagsRepo = GlobalContext.get().get<ConfigModel>()
            val appDefaultsRepo = GlobalContext.get().get<DefaultsRepository>()
            val logRepo = GlobalContext.get().get<LogRepository>()

            val strings = stringsRepo.stringResources()
            val selectedConfig = configRepo.getCurrentConfig()
            val cdnList = cdnRepo.getCdns().map { it.address }
            // Missing remote flags are treated as an empty map, so every flag read below falls
            // back to its default.
            val flags = flagsRepo.configMap.value ?: ConfigMap(emptyMap())
            val defaults = appDefaultsRepo.getDefaults()

            if (selectedConfig == null) {
                AppUtils.showMessage(context, strings.getOrDefault("LBL_CONFIG_NOT_SELECTED", "Nenhuma configuração selecionada").value.toString())
                return
            }

            // Empty credentials fall back to the app defaults
            val credentials = selectedConfig.credentials
            if (credentials.username.isNullOrEmpty()) credentials.username = defaults.username
            if (credentials.password.isNullOrEmpty()) credentials.password = defaults.password
            if (credentials.uuid.isNullOrEmpty()) credentials.uuid = defaults.uuid

            // The validity checks run on the credentials after the defaults are filled in, and
            // stop at the first failure in the order username, password, UUID.
            if (selectedConfig.isUsernameInvalid()) {
                AppUtils.showMessage(context, strings.getOrDefault("LBL_USERNAME_INVALID", "Nome de usuário inválido").value.toString())
                return
            } else if (selectedConfig.isPasswordInvalid()) {
                AppUtils.showMessage(context, strings.getOrDefault("LBL_PASSWORD_INVALID", "Senha inválida").value.toString())
                return
            } else if (selectedConfig.isUuidInvalid()) {
                AppUtils.showMessage(context, strings.getOrDefault("LBL_UUID_INVALID", "UUID inválido").value.toString())
                return
            } else {
                // VpnService.prepare returns an Intent while the user has not yet granted VPN
                // permission to this app; here only a message is shown and that Intent is not
                // launched.
                val prepareIntent = VpnService.prepare(context)
                if (prepareIntent != null) {
                    AppUtils.showMessage(context, strings.getOrDefault("LBL_VPN_NOT_PREPARED", "VPN não preparada").value.toString())
                    return
                }

                // The checks passed: from here a connection is pending (a refused start leaves none).
                GlobalContext.get().get<app.config.VpnModel>().pendingConnection.value = true

                logRepo.clear()
                // padStart(2) right-aligns the count in two characters, so 3 CDNs log as " 3".
                logRepo.append("<b>➤ CDN: " + cdnList.size.toString().padStart(2) + "</b>")

                // The summary is built with leading indentation, trimmed by trimIndent and its
                // line breaks turned into <br> for the HTML log; an empty or null description
                // shows as N/A.
                logRepo.append("<b>\u27a4 " + ("\n            Config:" +
                        "\n            \u251c\u2500 \ud83c\udd94 ID: " + selectedConfig.id +
                        "\n            \u251c\u2500 \ud83c\udff7\ufe0f Name: " + selectedConfig.name +
                        "\n            \u251c\u2500 \ud83d\udcdd Description: " + (selectedConfig.description?.ifEmpty { null } ?: "N/A") +
                        "\n            \u251c\u2500 \ud83d\udd04 Mode: " + selectedConfig.modeLabel() +
                        "\n            \u251c\u2500 \ud83d\udd10 TLS Version: " + selectedConfig.tlsVersion +
                        "\n            \u251c\u2500 \ud83d\udce1 DNS: " + selectedConfig.dns.primary + " | " + selectedConfig.dns.secondary +
                        "\n            \u251c\u2500 \ud83d\udee1\ufe0f Hysteria: v" + selectedConfig.hysteriaVersion +
                        "\n            \u251c\u2500 \ud83d\udee1\ufe0f V2Ray Config: " + (if (!selectedConfig.v2rayConfig.isNullOrEmpty()) "\u2705 Yes" else "\u274c No") +
                        "\n            \u2514\u2500 \ud83d\udee1\ufe0f OpenVPN Config: " + (if (!selectedConfig.openVpnConfig.isNullOrEmpty()) "\u2705 Yes" else "\u274c No") +
                        "\n        ").trimIndent().split("\n").joinToString("<br>") + "</b>")

                // Comparing value with true treats a missing flag, false or any non-Boolean value
                // as off.
                val pingEnabled = flags.getOrDefault("APP_PING_SERVICE_ENABLED", false).value == true
                val limiterMode = flags.getOrDefault("APP_CONNECTION_LIMITER", false).value == true

                // The user connects under this name; the workers register the device and its push token for them.
                UserAccount.userId = credentials.username
                // KEEP leaves an already enqueued device registration in place, while REPLACE
                // cancels any pending token sync and enqueues a fresh one on every connect.
                enqueueUniqueWork(context, "DeviceRegistrationWorker", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(DeviceRegistrationWorker::class.java))
                enqueueUniqueWork(context, "FcmTokenSyncWorker", ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(FcmTokenSyncWorker::class.java))
                // The mode string picks the launcher: the SSH and SSL modes go to
                // VpnServiceManager with the request as JSON, V2RAY and the OVPN modes go through
                // EngineStarter with different numeric arguments, and the remaining mode starts
                // its own service with a config string as an extra. Any other mode throws
                // IllegalArgumentException to the caller.
                when (selectedConfig.mode) {
                    "SSH_DIRECT", "SSL_PROXY", "SSL_DIRECT", "SSH_DNSTT", "SSH_PROXY" -> {
                        VpnServiceManager.start(context, TunnelRequest(selectedConfig, cdnList, pingEnabled).toJson())
                    }
                    "V2RAY" -> {
                        EngineStarter(24).start(context, TunnelRequest(selectedConfig, cdnList, pingEnabled))
                    }
                    "HYSTERIA" -> {
                        context.startService(Intent(context, HysteriaService::class.java).putExtra(HysteriaService.EXTRA_CONFIG, TunnelRequest(selectedConfig, cdnList, pingEnabled).hysteriaConfig()))
                    }
                    "OVPN_SSL_PROXY", "OVPN_SSL", "OVPN_PROXY" -> {
                        EngineStarter(23).start(context, TunnelRequest(selectedConfig, cdnList, pingEnabled))
                    }
                    else -> throw IllegalArgumentException("Unknown mode: ${selectedConfig.mode}")
                }

                val limiterState = LimiterAndroidService.state

                // The limiter service is started only when the connection-limiter flag is on and
                // getRunningServices does not already list it.
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val isLimiterServiceRunning =
                    activityManager.getRunningServices(Int.MAX_VALUE).any {
                        it.service.className == LimiterAndroidService::class.java.name
                    }

                if (!isLimiterServiceRunning && limiterMode) {
                    // runCatching discards any exception from starting the service, so a refused
                    // start leaves the tunnel launched above running. From Android O on it is
                    // started with startForegroundService.
                    runCatching {
                        Intent(context, LimiterAndroidService::class.java)
                            .apply {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    context.startForegroundService(this)
                                } else {
                                    context.startService(this)
                                }
                            }
                    }
                }
            }
        }

        /**
         * Null arguments take the defaults: an empty coroutine context and a 5000 ms timeout,
         * which is how long the LiveData keeps collecting the flow after its last active observer
         * goes away.
         */
        @JvmStatic
        fun <T> asLiveData(
            flow: Flow<T>,
            context: CoroutineContext?,
            timeoutInMs: Long?
        ): LiveData<T> {
            return flow.asLiveData(context ?: EmptyCoroutineContext, timeoutInMs ?: 5000L)
        }

        /**
         * Produces one config line for keyword. A null fileName gives a "file missing" line; a
         * name beginning with [[INLINE]] or [[NAME]] is wrapped in keyword tags after removing
         * everything up to and including the first [[INLINE]]; any other name follows the keyword,
         * escaped and quoted by escapeAndQuote where needed.
         */
        @JvmStatic
        fun formatEntry(keyword: String?, fileName: String?): String {
            return when {
                fileName == null -> {
                    String.format("%s %s\n", keyword, "file missing in config profile")
                }

                fileName.startsWith("[[INLINE]]") || fileName.startsWith("[[NAME]]") -> {
                    // Remove everything before and including "[[INLINE]]" if present
                    val processedName = if (fileName.contains("[[INLINE]]")) {
                        val inlineIndex = fileName.indexOf("[[INLINE]]")
                        // 10 is the length of "[[INLINE]]", so "[[INLINE]]abc" with keyword "ca"
                        // yields "<ca>\nabc\n</ca>\n".
                        fileName.substring(inlineIndex + 10)
                    } else {
                        fileName
                    }
                    // Wrap content in the keyword tags
                    String.format(Locale.ENGLISH, "<%s>\n%s\n</%s>\n", keyword, processedName, keyword)
                }

                else -> {
                    String.format(Locale.ENGLISH, "%s %s\n", keyword, fileName.escapeAndQuote())
                }
            }
        }

        /**
         * mode is fixed to UNNECESSARY, so only exact powers of two succeed, since x and (x - 1)
         * is 0 only for them. For x = 8 numberOfLeadingZeros is 28 and the result is 31 - 28 = 3;
         * x = 6 throws ArithmeticException and x <= 0 throws IllegalArgumentException.
         */
        @JvmStatic
        fun log2Exact(x: Int): Int {
            val mode = RoundingMode.UNNECESSARY
            if (x <= 0) {
                throw IllegalArgumentException("x ($x) must be > 0")
            }
            when (mode) {
                RoundingMode.UNNECESSARY -> {
                    if (!(x > 0 && (x and (x - 1)) == 0)) {
                        throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
                    }
                    return 31 - Integer.numberOfLeadingZeros(x)
                }
                RoundingMode.DOWN, RoundingMode.FLOOR -> return 31 - Integer.numberOfLeadingZeros(x)
                RoundingMode.UP, RoundingMode.CEILING -> return 32 - Integer.numberOfLeadingZeros(x - 1)
                RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                    val leadingZeros = Integer.numberOfLeadingZeros(x)
                    // -1257966797 is 0xB504F333, about sqrt(2) * 2^31
                    val cmp = (-1257966797 ushr leadingZeros) - x
                    return 31 - leadingZeros + (cmp ushr 31)
                }
                else -> throw AssertionError()
            }
        }

        /**
         * Returns the input unchanged only if escaping altered nothing and it is non-empty with no
         * space, # or ;, otherwise the escaped text in double quotes. abc stays abc, my file
         * becomes "my file", a"b becomes "a\"b", and the empty string becomes two quote
         * characters; null stays null.
         */
        @JvmStatic
        fun String?.escapeAndQuote(): String? {
            if (this == null) return null

            val result = this.replace("\\", "\\\\") // Escape backslashes
                .replace("\"", "\\\"") // Escape double quotes
                .replace("\n", "\\n") // Escape newlines

            // If result is same as input and has no special sequences, return original
            if (result == this && !result.contains(" ") && !result.contains("#") && !result.contains(";") && result != "") {
                return this
            }

            // Otherwise quote the result
            return "\"$result\""
        }

        /**
         * Wraps the socket's output as an Okio Sink; socketSource below does the same for its
         * input, and both pass on IOException from opening the streams.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun socketSink(socket: Socket): Sink {
            return socket.sink()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun socketSource(socket: Socket): Source {
            return socket.source()
        }

        /**
         * Unique work allows one chain per name, and policy decides what happens to work already
         * queued under uniqueWorkName.
         */
        fun enqueueUniqueWork(context: Context, uniqueWorkName: String, policy: ExistingWorkPolicy, work: OneTimeWorkRequest) {
            WorkManager.getInstance(context).enqueueUniqueWork(uniqueWorkName, policy, work)
        }
    }

}
