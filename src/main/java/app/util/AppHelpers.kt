package app.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.text.Spanned
import android.widget.TextView
import androidx.lifecycle.Q_2
import app.cdn.CdnRepository
import app.config.ConfigRepository
import app.defaults.DefaultsRepository
import app.log.LogRepository
import app.settings.SettingsRepository
import app.strings.StringsRepository
import app.text.AppUtils
import app.tunnel.TunnelRequest
import com.quatanix.framework.service.LimiterAndroidService
import com.google.android.gms.internal.measurement.d_2
import com.google.android.gms.internal.measurement.f_2
import com.google.android.gms.internal.measurement.g_2
import com.google.android.gms.internal.measurement.h_2
import com.google.android.gms.internal.measurement.m_2
import com.google.android.gms.internal.measurement.n_2
import com.google.android.gms.internal.measurement.t_2
import java.io.IOException
import java.math.RoundingMode
import java.net.Socket
import java.util.Arrays
import java.util.Locale
import kotlin.math.abs

abstract class AppHelpers {

    companion object {
        @JvmStatic
        fun wrapRequestBody(body: X5.s_2): X5.s_2 {
            val temp = body.a()
            val tempBody = body.r
            temp.g = Y5.a_2(tempBody.c(), tempBody.a())
            return temp.a()
        }

        @JvmStatic
        fun durationOfInt(value: Int, unit: A5.c_2): Long {
            return if (unit.compareTo(A5.c_2.SECONDS) <= 0) {
                encodeNanos(L2.a_2.g(value.toLong(), unit, A5.c_2.NANOSECONDS))
            } else {
                durationOfLong(value.toLong(), unit)
            }
        }

        @JvmStatic
        fun durationOfLong(value: Long, unit: A5.c_2): Long {
            val nanos = A5.c_2.NANOSECONDS
            val limit = L2.a_2.g(4611686018426999999L, nanos, unit)
            val range = -limit..limit

            return if (value in range) {
                val durationNs = L2.a_2.g(value, unit, nanos)
                encodeNanos(durationNs)
            } else {
                val durationMs = L2.a_2.f(value, unit, A5.c_2.MILLISECONDS)
                encodeMillis(Z0.b_2.a(durationMs, -4611686018427387903L, 4611686018427387903L))
            }
        }

        @JvmStatic
        fun encodeMillis(value: Long): Long {
            val durationState = A5.a_2.o
            val durationJvmState = A5.b_2.a
            return (value shl 1) + 1L
        }

        @JvmStatic
        fun encodeNanos(value: Long): Long {
            val durationState = A5.a_2.o
            val durationJvmState = A5.b_2.a
            return value shl 1
        }

        @JvmStatic
        fun reduceArray(
            array: d_2,
            scope: W3.u_2,
            args: ArrayList<n_2>,
            forward: Boolean
        ): n_2? {
            // args hold the callback and an optional initial value. With no initial value, an
            // empty array throws and the first visited element seeds the accumulator. That element
            // is the last one when forward is false.
            var accumulator: n_2?
            N2.g_2.A("reduce", 1, args)
            N2.g_2.B("reduce", 2, args)
            val callbackArg = args[0]
            val callbackValue = (scope.n as t_2).c(scope, callbackArg)

            if (callbackValue !is h_2) {
                throw IllegalArgumentException("Callback should be a method")
            }
            if (args.size == 2) {
                val initialArg = args[1]
                accumulator = (scope.n as t_2).c(scope, initialArg)
                if (accumulator is f_2) {
                    throw IllegalArgumentException("Failed to parse initial value")
                }
            } else if (array.s() != 0) {
                accumulator = null
            } else {
                throw IllegalStateException("Empty array with no initial value error")
            }
            val callback = callbackValue
            val size = array.s()
            var index = if (forward) 0 else size - 1
            val end = if (forward) size - 1 else 0
            val step = if (forward) 1 else -1
            if (accumulator == null) {
                accumulator = array.t(index)
                index += step
            }
            // The loop runs until index passes end in the direction of step. Backward over 3
            // elements with no initial value: index 2 seeds the accumulator, then 1 and 0 are
            // visited, and the loop stops at -1.
            while ((end - index) * step >= 0) {
                // Indices where v() is false are skipped. The callback receives the accumulator,
                // the element, the index as a Double and the array.
                if (array.v(index)) {
                    val element = array.t(index)
                    val position = index.toDouble()
                    accumulator = callback.c(scope, Arrays.asList(accumulator, element, g_2(position), array))
                    // A result of type f_2 aborts the whole reduce.
                    if (accumulator is f_2) {
                        throw IllegalStateException("Reduce operation failed")
                    }
                }
                index += step
            }
            return accumulator
        }

        @JvmStatic
        fun filterArray(array: d_2, scope: W3.u_2, callback: m_2, stopValue: Boolean?, keepValue: Boolean?): d_2 {
            val filtered = d_2()
            // The iterator yields indices, not elements.
            val iterator = array.r()
            while (iterator.hasNext()) {
                val intValue = (iterator.next() as Int).toInt()
                if (!array.v(intValue)) continue
                val element = array.t(intValue)
                val position = intValue.toDouble()
                // stopValue is checked before keepValue, so the element that triggers the stop is
                // never kept. A null stopValue or keepValue turns that check off.
                val result = callback.c(scope, Arrays.asList(element, g_2(position), array))

                // Check break condition
                if (stopValue != null && result.a() == stopValue) break

                // Check include condition
                if (keepValue == null || result.a() == keepValue) {
                    // The callback result is stored, not the element, under the original index, so
                    // kept entries keep their positions.
                    filtered.u(intValue, result)
                }
            }
            return filtered
        }

        @JvmStatic
        fun badPositionIndex(index: Int, desc: String?, size: Int): String {
            return if (index < 0) {
                L2.a_2.l("%s (%s) must not be negative", desc, index)
            } else if (size >= 0) {
                L2.a_2.l("%s (%s) must not be greater than size (%s)", desc, index, Integer.valueOf(size))
            } else {
                throw IllegalArgumentException(h1.i.d(size, "negative size: "))
            }
        }

        @JvmStatic
        fun o6.B_2.buffer(): o6.v_2 {
            return o6.v_2(this)
        }

        @JvmStatic
        fun o6.C_2.buffer(): o6.x_2 {
            return o6.x_2(this)
        }

        @JvmStatic
        fun checkArgumentInt(value: Int, template: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(L2.a_2.l(template, value))
            }
        }

        @JvmStatic
        fun checkArgumentLong(value: Long, template: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(L2.a_2.l(template, value))
            }
        }

        @JvmStatic
        fun checkArgumentObject(value: Any?, template: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(L2.a_2.l(template, value))
            }
        }

        @JvmStatic
        fun checkArgumentMessage(str: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(str)
            }
        }

        @JvmStatic
        fun checkArgument(expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException()
            }
        }

        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            if (index < 0 || index >= size) {
                throw IndexOutOfBoundsException(
                    if (index < 0) {
                        L2.a_2.l("%s (%s) must not be negative", "index", index)
                    } else if (size < 0) {
                        throw IllegalArgumentException(h1.i.d(size, "negative size: "))
                    } else {
                        L2.a_2.l("%s (%s) must be less than size (%s)", "index", index, size)
                    }
                )
            }
        }

        @JvmStatic
        fun checkNotNull(str: String?, obj: Any?) {
            if (obj == null) {
                throw NullPointerException(str)
            }
        }

        @JvmStatic
        fun checkPositionIndex(index: Int, size: Int) {
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException(badPositionIndex(index, "index", size))
            }
        }

        @JvmStatic
        fun checkPositionIndexes(start: Int, end: Int, size: Int) {
            val badPositionIndex: String
            // Start problems are reported before end problems. Start 2, end 1, size 5 gives "end
            // index (1) must not be less than start index (2)".
            if (start < 0 || end < start || end > size) {
                badPositionIndex = if (start < 0 || start > size) {
                    badPositionIndex(start, "start index", size)
                } else if (end < 0 || end > size) {
                    badPositionIndex(end, "end index", size)
                } else {
                    L2.a_2.l("end index (%s) must not be less than start index (%s)", Integer.valueOf(end), Integer.valueOf(start))
                }
                throw IndexOutOfBoundsException(badPositionIndex)
            }
        }

        @JvmStatic
        fun checkStateObject(value: Any?, template: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalStateException(L2.a_2.l(template, value))
            }
        }

        @JvmStatic
        fun checkStateMessage(str: String?, expression: Boolean) {
            if (!expression) {
                // A null message becomes the text "null".
                throw IllegalStateException(str.toString())
            }
        }

        @JvmStatic
        fun ceilDivide(p: Int, q: Int): Int {
            val mode = RoundingMode.CEILING
            if (q == 0) throw ArithmeticException("/ by zero")
            val div = p / q
            val rem = p - q * div
            if (rem == 0) return div
            // sign is 1 when p and q have the same sign and -1 otherwise.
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

        @JvmStatic
        fun setTextIfChanged(textView: TextView, charSequence: CharSequence?) {
            val oldText = textView.text

            if (charSequence === oldText || charSequence == null && oldText.isEmpty()) {
                return
            }

            // Spanned text is compared with equals, so a change in spans still triggers a set.
            // Plain text is compared char by char.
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

        @JvmStatic
        fun startVpnConnection(context: Context) {
            val configRepo = (K1.j_2(0).b as e5.c_2).value as ConfigRepository
            val cdnRepo = (K1.j_2(1).b as e5.c_2).value as CdnRepository
            val stringsRepo = (K1.j_2(2).b as e5.c_2).value as StringsRepository
            val flagsRepo = (K1.j_2(3).b as e5.c_2).value as SettingsRepository
            val appDefaultsRepo = (K1.j_2(4).b as e5.c_2).value as DefaultsRepository
            val logRepo = (K1.j_2(5).b as e5.c_2).value as LogRepository

            val strings = stringsRepo.getStrings()
            val selectedConfig = configRepo.getSelected()
            val cdnList = cdnRepo.getAll().map { it.address }
            val flags = flagsRepo.getSettings()
            val defaults = appDefaultsRepo.getDefaults()

            if (selectedConfig == null) {
                AppUtils.showMessage(context, strings.get("LBL_CONFIG_NOT_SELECTED", "Nenhuma configuração selecionada").text())
                return
            }

            // Empty credentials fall back to the app defaults
            val credentials = selectedConfig.credentials
            // Defaults are written into the selected config itself before validation, so the
            // checks below see the filled-in values.
            if (credentials.username.isNullOrEmpty()) credentials.username = defaults.username
            if (credentials.password.isNullOrEmpty()) credentials.password = defaults.password
            if (credentials.uuid.isNullOrEmpty()) credentials.uuid = defaults.uuid

            if (selectedConfig.isUsernameInvalid()) {
                AppUtils.showMessage(context, strings.get("LBL_USERNAME_INVALID", "Nome de usuário inválido").text())
                return
            } else if (selectedConfig.isPasswordInvalid()) {
                AppUtils.showMessage(context, strings.get("LBL_PASSWORD_INVALID", "Senha inválida").text())
                return
            } else if (selectedConfig.isUuidInvalid()) {
                AppUtils.showMessage(context, strings.get("LBL_UUID_INVALID", "UUID inválido").text())
                return
            } else {
                // prepare returns a non-null Intent while the user has not yet granted VPN
                // consent. Here that only shows a message; the Intent is not launched.
                val prepareIntent = VpnService.prepare(context)
                if (prepareIntent != null) {
                    AppUtils.showMessage(context, strings.get("LBL_VPN_NOT_PREPARED", "VPN não preparada").text())
                    return
                }

                // The log is cleared so it holds only this session. padStart(2) pads a single
                // digit, so 5 CDNs log as " 5".
                logRepo.clear()
                logRepo.append("<b>➤ CDN: " + cdnList.size.toString().padStart(2) + "</b>")

                // trimIndent strips the shared indent, then each line break becomes <br> for HTML
                // display.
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

                // Only an exact true turns each flag on.
                val connectionMode = flags.get("APP_PING_SERVICE_ENABLED", false).value == true
                val limiterMode = flags.get("APP_CONNECTION_LIMITER", false).value == true

                when (selectedConfig.mode) {
                    "SSH_DIRECT", "SSL_PROXY", "SSL_DIRECT", "SSH_DNSTT", "SSH_PROXY" -> {
                        val ops = Y2.D_2(23)
                        ops.start(context, TunnelRequest(selectedConfig, cdnList, connectionMode))
                    }
                    "V2RAY" -> {
                        val ops = Y2.C_2(24)
                        ops.start(context, TunnelRequest(selectedConfig, cdnList, connectionMode))
                    }
                    "HYSTERIA" -> {
                        val ops = Y2.D_2(22)
                        ops.start(context, TunnelRequest(selectedConfig, cdnList, connectionMode))
                    }
                    "OVPN_SSL_PROXY", "OVPN_SSL", "OVPN_PROXY" -> {
                        val ops = Y2.C_2(23)
                        ops.start(context, TunnelRequest(selectedConfig, cdnList, connectionMode))
                    }
                    else -> throw IllegalArgumentException("Unknown mode: ${selectedConfig.mode}")
                }

                val limiterState = LimiterAndroidService.state

                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Since Android O, getRunningServices returns only the caller's own services,
                // which is enough to find LimiterAndroidService.
                val isLimiterServiceRunning =
                    activityManager.getRunningServices(Int.MAX_VALUE).any {
                        it.service.className == LimiterAndroidService::class.java.name
                    }

                // The limiter starts only when it is enabled and not already running. runCatching
                // drops any failure to start it, so the tunnel started above is unaffected.
                if (!isLimiterServiceRunning && limiterMode) {
                    runCatching {
                        Intent(context, LimiterAndroidService::class.java)
                            .apply {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    C2.e_2.x(context, this)
                                } else {
                                    context.startService(this)
                                }
                            }
                    }
                }
            }
        }

        @JvmStatic
        fun asLiveData(
            flow: f0.s_2,
            context: G6.a_2?,
            timeoutInMs: t5.e_2?,
            block: s5.a_2?
        ): Q_2 {
            return a.a_2.h(i6.h_2.d(flow), context, B0.h_2(19, flow), timeoutInMs, block)
        }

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
                        // 10 is the length of "[[INLINE]]". A [[NAME]] value is wrapped whole,
                        // marker included, unless it also contains [[INLINE]].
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

        @JvmStatic
        fun ceilLog2(x: Int): Int {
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

        @JvmStatic
        @Throws(IOException::class)
        fun socketSink(socket: Socket): o6.b_2 {
            val ts = p6.f_2(socket)
            val out = o6.b_2(socket.getOutputStream(), ts)
            return o6.b_2(ts, out)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun socketSource(socket: Socket): o6.c_2 {
            val ts = p6.f_2(socket)
            val out = o6.c_2(socket.getInputStream(), 1, ts)
            return o6.c_2(ts, 0, out)
        }

    }

    fun enqueueUniqueWork(uniqueWorkName: String?, policy: Int, work: B_2) {
        h1.i.k(policy, "existingWorkPolicy")
        val listOf = l3.b_2.j(work)
        L0.p_2(this as L0.t_2, uniqueWorkName, policy, listOf).p()
    }

}
