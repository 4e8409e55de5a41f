// Publisher helper (shared_preferences library), obfuscated base of the JSON-object configs:
// a() gives the config as JSON text, b(json) applies a JSON object.
package com.ixtafen.shared_preferences

import org.json.JSONObject

abstract class b_2 {
    abstract fun a(): String

    abstract fun b(json: JSONObject)
}
