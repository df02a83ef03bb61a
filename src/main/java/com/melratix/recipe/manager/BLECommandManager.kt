package com.melratix.recipe.manager

/**
 * BLE 송신 커맨드 정의
 */

object BLECommandManager {
    /**
     * Codes are matched by substring in BLECallbackManager, so each must stay unique and must not
     * occur inside another's text.
     */
    const val CANCEL = "CMD019" // 요청 취소
    const val GET_COLOR = "CMD023" // 제품 색 요청
    const val GET_SERIAL = "CMD020" // 시리얼 번호 요청
    const val NODE = "CMD040" // 노드 등록 상태 요청
    const val HUB_REGISTER = "CMD014" // 스마트 허브 등록 요청
    const val HUB_REGISTER_RETURN = "CMD013" // 스마트 허브 등록 결과
    const val SCAN_WIFI = "CMD010" // WiFi 스캔 요청
    const val CONNECT_WIFI = "CMD011" // WiFi 연결 요청
    const val WIFI_NAME = "MSG030" // WiFi SSID
    const val WIFI_PASSWORD = "MSG031" // WiFi key(password)
    const val WIFI_ID = "MSG020" // WiFi ID
    const val WIFI_PID = "MSG022" // WiFi PID
    const val WIFI_GID = "MSG023" // WiFi GID
}
