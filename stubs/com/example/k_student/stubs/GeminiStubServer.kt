// Stand-in for the Gemini server (it can't be reached here): a plain local HTTP server that answers
// generateContent with a reply built from the request's last "User:" line. Point GeminiAiService at
// it with the system property kstudent.gemini.url = url().
package com.example.k_student.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class GeminiStubServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        // Answers every model with status 200 and no key check, unlike the Gemini API, which
        // refuses requests lacking a valid API key.
        server.createContext("/v1beta/models/") { exchange ->
            val prompt = JSONObject(exchange.requestBody.readBytes().decodeToString())
                .getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(0).getString("text")
            val question = prompt.lines().lastOrNull { it.startsWith("User: ") }?.removePrefix("User: ").orEmpty()
            val reply = "K-Bot (máy chủ thử nghiệm) đã nhận: \"$question\""
            val body = JSONObject().put(
                "candidates", JSONArray().put(
                    JSONObject().put("content", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", reply))))
                )
            ).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun url(): String = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}
