package com.melratix.recipe

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url
import java.lang.reflect.Type

/**
 * The control API (Constant.URL_V1_*): every call POSTs a JSON body and reads the answer's body.
 */
interface ControlApi {
    @POST
    fun postData(@Url url: String, @Body data: JSONObject): Call<ResponseBody>
}

// Sends a JSONObject body as its JSON text.
object JsonObjectConverterFactory : Converter.Factory() {
    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>, retrofit: Retrofit): Converter<*, RequestBody>? =
        if (type == JSONObject::class.java) Converter<JSONObject, RequestBody> { it.toString().toRequestBody("application/json".toMediaType()) } else null
}

// The answer's handler for a control API call; a call that gets no answer is only logged.
fun callback(onResponse: (Response<ResponseBody>) -> Unit): Callback<ResponseBody> = object : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        onResponse(response)
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        t.printStackTrace()
    }
}
