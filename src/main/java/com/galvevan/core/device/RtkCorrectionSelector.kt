/*
 * Turns the user's correction config into a decision without any network work. decide branches on
 * the mode; each branch builds the engine config from the raw fields and returns Invalid with a
 * FailureReason at the first failed check. For the relay mode, parseRelayBaseUrl first splits the
 * base address into TLS flag, host, port and path.
 */
package com.galvevan.core.device

import com.galvevan.core.common.FailureReason
import com.galvevan.core.rtk.api.NtripConfig
import com.galvevan.core.rtk.api.RelayConfig

/**
 * 把 [RtkCorrectionConfig] 投影进唯一激活模式的 [RtkCorrectionDecision]，并校验对应配置，不发起任何网络：
 * - [RtkCorrectionMode.NONE] → [RtkCorrectionDecision.Disabled]。
 * - [RtkCorrectionMode.DIRECT_NTRIP] → 用 [NtripConfig.validate] 校验；合法则得出直连决策。
 * - [RtkCorrectionMode.SERVER_RELAY] → 要求中继 token 非空、中继基地址可解析，并用 [RelayConfig.validate]
 *   校验；合法则得出中继决策。
 */
object RtkCorrectionSelector {

    /** 中继基地址未显式写端口时按协议回退的默认端口（http / https）。 */
    private const val HTTP_PORT = 80
    private const val HTTPS_PORT = 443
    /**
     * Used when the base address has no path, or when the part after the first slash is blank.
     */
    private const val DEFAULT_RELAY_PATH = "/rtcm"

    /**
     * The when has no else branch, so a new RtkCorrectionMode value must be handled here before
     * the code compiles.
     */
    fun decide(config: RtkCorrectionConfig): RtkCorrectionDecision = when (config.mode) {
        RtkCorrectionMode.NONE -> RtkCorrectionDecision.Disabled
        RtkCorrectionMode.DIRECT_NTRIP -> decideNtrip(config)
        RtkCorrectionMode.SERVER_RELAY -> decideRelay(config)
    }

    // --- NTRIP 直连 ---

    private fun decideNtrip(config: RtkCorrectionConfig): RtkCorrectionDecision {
        // Host and mount point are trimmed, and a null value becomes an empty string that still
        // goes to validate. The user name is trimmed and the password is not; an empty value for
        // either becomes null.
        val caster = NtripConfig(
            host = config.ntripHost?.trim() ?: "",
            port = config.ntripPort,
            mountpoint = config.ntripMountPoint?.trim() ?: "",
            username = config.ntripUser?.trim()?.takeIf { it.isNotEmpty() },
            password = config.ntripPassword?.takeIf { it.isNotEmpty() },
            protocol = config.ntripProtocol,
            sendGga = config.sendGga,
            ggaIntervalMs = config.ggaIntervalMs,
            reconnectBaseDelayMs = config.reconnectBaseDelayMs,
            reconnectMaxDelayMs = config.reconnectMaxDelayMs,
        )
        // 校验通过才得出直连决策，否则返回失败原因。
        val problem = caster.validate()
        if (problem != null) return RtkCorrectionDecision.Invalid(problem)
        return RtkCorrectionDecision.DirectNtrip(caster)
    }

    // --- 服务端中继 ---

    /**
     * 要求中继 token 非空且中继基地址可解析，再用 [RelayConfig.validate] 校验；任一失败都得出
     * [RtkCorrectionDecision.Invalid]。
     */
    private fun decideRelay(config: RtkCorrectionConfig): RtkCorrectionDecision {
        // The token is trimmed first, so a null, empty or whitespace-only token is rejected before
        // the address is parsed.
        val token = config.relayToken?.trim() ?: ""
        if (token.isEmpty()) {
            return RtkCorrectionDecision.Invalid(FailureReason("InvalidConfig", "中继 token 不能为空"))
        }
        val relay = parseRelayBaseUrl(config.relayBaseUrl, token)
        if (relay == null) {
            // The message shows the raw address as entered, or a placeholder when it is null or
            // blank.
            val shown = config.relayBaseUrl?.takeIf { !it.isBlank() } ?: "（空）"
            return RtkCorrectionDecision.Invalid(FailureReason("InvalidConfig", "中继地址无效：$shown"))
        }
        val problem = relay.validate()
        if (problem != null) return RtkCorrectionDecision.Invalid(problem)
        return RtkCorrectionDecision.ServerRelay(relay)
    }

    /**
     * 解析中继基地址 `[scheme://]host[:port][/path]`。仅 `https` 协议启用 TLS；未写端口时按协议回退，
     * 未写路径时用默认路径。地址或主机为空时返回 null。
     */
    internal fun parseRelayBaseUrl(raw: String?, token: String): RelayConfig? {
        var rest = raw?.trim() ?: ""
        if (rest.isEmpty()) return null
        val schemeEnd = rest.indexOf("://")
        // The scheme is compared case-insensitively, and any scheme other than https, or no scheme
        // at all, gives a non-TLS config.
        val https = schemeEnd >= 0 && rest.substring(0, schemeEnd).equals("https", ignoreCase = true)
        if (schemeEnd >= 0) rest = rest.substring(schemeEnd + 3)
        val slash = rest.indexOf('/')
        val hostPort = if (slash < 0) rest else rest.substring(0, slash)
        // The path keeps its leading slash, so "h/x" gives "/x" and "h/" gives the default path.
        val path = if (slash >= 0 && rest.substring(slash + 1).isNotBlank()) rest.substring(slash) else DEFAULT_RELAY_PATH
        if (hostPort.isBlank()) return null
        val defaultPort = if (https) HTTPS_PORT else HTTP_PORT
        // 只把位于 IPv6 方括号之后的冒号视为端口分隔符。
        val colon = hostPort.lastIndexOf(':')
        val host: String
        val port: Int
        // With "[::1]:2101" the last colon comes after ']', so the host is "[::1]" and the port is
        // 2101. With "[::1]" the colon comes before ']', so the whole text is the host. A missing
        // or non-numeric port such as "h:" or "h:abc" falls back to the default port, and the
        // range is not checked here.
        if (colon >= 0 && hostPort.indexOf(']') < colon) {
            host = hostPort.substring(0, colon)
            port = hostPort.substring(colon + 1).toIntOrNull() ?: defaultPort
        } else {
            host = hostPort
            port = defaultPort
        }
        // This rejects input such as ":2101", where only a port is given.
        if (host.isBlank()) return null
        return RelayConfig(host, port, path, token, https)
    }
}
