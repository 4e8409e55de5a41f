// Publisher helper (shared_preferences library), obfuscated base of the JSON-array configs:
// a() gives the config as JSON text, b(array) applies a JSON array.
package com.ixtafen.shared_preferences

import org.json.JSONArray

abstract class a_2 {
    abstract fun a(): String

    abstract fun b(array: JSONArray)
}
