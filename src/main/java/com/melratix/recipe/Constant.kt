package com.melratix.recipe

/**
 * The control API's addresses and the codes its answers carry. Each call is a POST of a JSON body
 * that names the session (sid) and the device (deviceDDX); the answer's resultCode is 0 on success.
 */
object Constant {
    const val URL_BASE = "https://api.control-cloud.example/"

    const val URL_V1_DEVICE_CONTROL = URL_BASE + "v1/device/control" // 기기 제어
    const val URL_V1_DEVICE_CONTROL_NAME = URL_BASE + "v1/device/control/name" // 기기 이름 변경
    const val URL_V1_DEVICE_SYNC = URL_BASE + "v1/device/sync" // 기기 상태 sync
    const val URL_V1_DEVICE_SYNC_CONNECT = URL_BASE + "v1/device/sync/connect" // 스마트 플러그 등록(검색) 시작
    const val URL_V1_DEVICE_SYNC_CANCEL = URL_BASE + "v1/device/sync/cancel" // 스마트 플러그 등록 취소
    const val URL_V1_DEVICE_SYNC_DISCONNECT = URL_BASE + "v1/device/sync/disconnect" // 스마트 플러그 해제
    const val URL_V1_DEVICE_DELETE = URL_BASE + "v1/device/delete" // 기기 삭제

    const val RESPONSE_CODE_OK = 200 // HTTP OK
    const val RESULT_CODE_HTTP = -1 // an HTTP error whose body has no resultCode

    const val JSON_OBJECT_ACT = "act" // the value of a control key: run that control once
}
