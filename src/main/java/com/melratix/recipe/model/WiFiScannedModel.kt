package com.melratix.recipe.model

/**
 * 와이파이 스캔으로 찾은 네트워크 정보를 저장하기 위한 Model 클래스를 정의한다.
 */
data class WiFiScannedModel(
    val name: String,  // 와이파이 이름
    val wpa: Boolean,  // WPA 보안 사용 여부
    val rssi: Int      // 와이파이 신호 세기
) {
}
